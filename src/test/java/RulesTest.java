/*
 * Exercises game rules by calling the program's own classes directly. One game is started for the
 * whole class, and its level is opened once with startLevel(true). Because that state is shared,
 * tests put back what they change: the launched ball leaves the sprite list, the list is trimmed
 * after painting, ball speed returns to 1300, and the option and data slot are restored. Most
 * tests load a level first, and firstBrick scans the cell grid for a brick to aim at.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, called through the running program's own classes while its thread
 * waits in the title menu: resources, brick tracing and hits, ball and paddle bounces, sprite
 * depth order, power-up picking, options and saved slots, text measuring and wrapping, sprite files.
 */
public class RulesTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Emu.toTitle();
        Emu.call("BrickLevel", "startLevel", true);
    }

    @AfterClass
    public static void stopGame()
    {
        Emu.stop();
    }

    private static void load(int level) throws Exception
    {
        Emu.call("BrickLevel", "loadLevel", level);
    }

    private static int[] firstBrick(int wantedType, boolean unbreakable)
    {
        // In each grid value, bit 0x8000000 is compared with the unbreakable argument and bits 16
        // to 20 with wantedType. Bits 8 to 15 and 0 to 7 give the cell x and y returned at indexes
        // 2 and 3.
        int[][] grid = (int[][]) Emu.get("BrickLevel", "cellGrid");
        // The scan runs row by row, and the first match wins. A negative wantedType accepts any
        // type, and an AssertionError is thrown when nothing matches.
        for (int l = 0; l < grid.length; l++)
            for (int b = 0; b < grid[l].length; b++)
                if (((grid[l][b] & 0x8000000) != 0) == unbreakable && (wantedType < 0 || (grid[l][b] >> 16 & 0x1F) == wantedType))
                    return new int[] { l, b, grid[l][b] >> 8 & 0xFF, grid[l][b] & 0xFF };
        throw new AssertionError("no brick");
    }

    @Test
    public void everyResourceLoadsThroughItsReader() throws Exception
    {
        // Each sprite sheet is paired with its expected frame count, and its first image must be
        // loaded.
        String[] sheets = { "/ball.s2", "/paddle.s2", "/items.s2", "/arrows.s2", "/help.s2", "/hud.s2", "/splash.s2", "/handson.s2" };
        int[] frames = { 6, 5, 32, 4, 4, 5, 2, 1 };
        for (int i = 0; i < sheets.length; i++) {
            Object font = Emu.call("Font", "load", sheets[i], null);
            assertEquals(sheets[i], frames[i], Emu.getInt(font, "frameCount"));
            assertTrue(sheets[i], Emu.get(font, "images") != null && ((Object[]) Emu.get(font, "images"))[0] != null);
        }
        assertEquals(16, ((byte[][]) Emu.get(Emu.get("BrickLevel", "capsuleSprites"), "poses")).length);
        Object title = Emu.call("ResourceTable", "load", "/title", null, null, 0);
        assertTrue(Emu.call(title, "getFont", 0) != null);

        for (int level = 0; level < 12; level++) {
            // Each of the 12 level entries is read from /lvls. Each must contain at least one
            // breakable brick and be no more than 64 cells wide.
            InputStream in = (InputStream) Emu.call("ResourceTable", "openEntry", "/lvls", level, true);
            Emu.call("BrickLevel", "readLevel", in);
            in.close();
            assertTrue("level " + level, Emu.getInt("BrickLevel", "breakableCount") > 0);
            assertTrue(Emu.getInt("BrickLevel", "mapWidth") <= 64);
        }
        for (int theme = 0; theme < 4; theme++) {
            // Theme t loads brick sprites 3t+1 to 3t+3, so theme 3 loads 10, 11 and 12. Each set
            // must have three sprites, and the third must have a second image.
            Emu.call("BrickLevel", "loadBricks", (byte) (3 * theme + 1), (byte) (3 * theme + 2), (byte) (3 * theme + 3));
            Object[] bricks = (Object[]) Emu.get("BrickLevel", "brickSprites");
            assertEquals(3, bricks.length);
            assertTrue(((Object[]) Emu.get(bricks[2], "images"))[1] != null);
        }
        assertArrayEquals(new byte[] { 0, 2, 3, 1, 4, 2, 2 }, (byte[]) Emu.get("BrickLevel", "brickCellW"));

        // Languages are loaded 1 then 0, so later tests run with language 0 loaded. String 0's
        // maximum width must equal the measured width of that language's value.
        for (int language = 1; language >= 0; language--) {
            Emu.call("TextLoader", "loadText", language);
            assertEquals(Emu.call("TextLoader", "measureLine", ((Object[]) Emu.get("TextLoader", "values"))[language]),
                    Emu.call("TextLoader", "getMaxWidth", 0));
        }
        assertNotEquals(((Object[]) Emu.get("TextLoader", "values"))[0], ((Object[]) Emu.get("TextLoader", "values"))[1]);
    }

    @Test
    public void aTraceUpwardStopsAtTheFirstBrickAndHitsBreakOnlyBreakableBricks() throws Exception
    {
        load(3);
        // The first breakable brick in scan order need not be the lowest in its column. So the
        // trace is only checked to stop on an occupied cell with nothing occupied below it.
        int[] brick = firstBrick(-1, false);
        int cell = (Integer) Emu.get("BrickLevel", "cellSize");
        // The trace starts at the centre of the brick's column on the bottom row and runs straight
        // up to y 0.
        int x = (Integer) Emu.call("BrickLevel", "fromCellX", brick[2]) + cell / 2;
        int rows = Emu.getInt("BrickLevel", "mapHeight");
        int bottom = (Integer) Emu.call("BrickLevel", "fromCellY", rows - 1);
        long[] occupancy = (long[]) Emu.get("BrickLevel", "occupancy");
        assertTrue((Boolean) Emu.call("BrickLevel", "traceBricks", x, bottom, x, 0));
        int hitY = Emu.getInt("BrickLevel", "pathCellY");
        assertEquals(brick[2], Emu.getInt("BrickLevel", "pathCellX"));
        assertEquals("crossing a row upward", 3, Emu.getInt("BrickLevel", "pathDirection"));
        assertTrue((Boolean) Emu.call("BrickLevel", "isCellSet", occupancy, brick[2], hitY));
        for (int y = hitY + 1; y < rows; y++)
            assertFalse("nothing is passed through", (Boolean) Emu.call("BrickLevel", "isCellSet", occupancy, brick[2], y));
        // A trace only one cell long, upward from the bottom row, must end before meeting any
        // brick.
        assertFalse("a short segment ends first", (Boolean) Emu.call("BrickLevel", "traceBricks", x, bottom, x, bottom - cell));

        int broken = Emu.getInt("BrickLevel", "brokenCount");
        assertTrue((Boolean) Emu.call("BrickLevel", "hitBrick", brick[2], brick[3]));
        assertEquals(broken + 1, Emu.getInt("BrickLevel", "brokenCount"));
        assertFalse((Boolean) Emu.call("BrickLevel", "isCellSet", occupancy, brick[2], brick[3]));
        // hitBrick reports true once, clears the occupancy bit and counts the break. A second hit
        // on the emptied cell reports false.
        assertFalse("a broken brick is not hit again", (Boolean) Emu.call("BrickLevel", "hitBrick", brick[2], brick[3]));

        int[] hard = firstBrick(5, true);
        // An unbreakable type 5 brick reports false and keeps its occupancy bit, the count stays
        // the same, and its grid value must have both top bits (0xC0000000) set.
        assertFalse((Boolean) Emu.call("BrickLevel", "hitBrick", hard[2], hard[3]));
        int[][] grid = (int[][]) Emu.get("BrickLevel", "cellGrid");
        assertEquals("an unbreakable brick flashes", 0xC0000000, grid[hard[0]][hard[1]] & 0xC0000000);
        assertEquals(broken + 1, Emu.getInt("BrickLevel", "brokenCount"));
        assertTrue((Boolean) Emu.call("BrickLevel", "isCellSet", occupancy, hard[2], hard[3]));
    }

    @Test
    public void ballsBounceOffWallsAndThePaddleByWhereTheyHit() throws Exception
    {
        load(0);
        Object[] balls = (Object[]) Emu.get("BrickLevel", "balls");
        Object ball = balls[1];
        int[][] bounds = (int[][]) Emu.get("BrickLevel", "cellBounds");
        int half = Emu.getInt("Ball", "halfSize");
        Emu.call(ball, "reset");
        // The ball starts 100 units past the wall's inner edge plus its half size and moves left
        // at 1000, so one update reaches the wall. That update must turn it right.
        Emu.call(ball, "launch", bounds[0][0] + half + 100, bounds[1][1] / 2, -1000, 10);
        Emu.call(ball, "update");
        assertTrue("the left wall turns it right", ((int[]) Emu.get(ball, "velocity"))[0] > 0);

        Object paddle = Emu.get("BrickLevel", "paddle");
        Emu.call(paddle, "setFlag", 2, false);
        int[] p = (int[]) Emu.get(paddle, "position");
        short[] off = (short[]) Emu.get(paddle, "offsets");
        // Paddle offsets are scaled by 256 into position units. Taking off half the ball size puts
        // top where the ball's centre meets the paddle's top edge.
        int top = p[1] + off[1] * 256 - half;
        int width = off[2] * 256;
        int[] sides = { -1, 1 };
        for (int i = 0; i < 2; i++) {
            // Aims a third of the paddle width left or right of its centre. For example, a
            // 30-pixel paddle is 7680 units wide, giving 2560 units to each side.
            int x = p[0] + off[0] * 256 + width / 2 + sides[i] * width / 3;
            Emu.call(ball, "reset");
            // Starting 300 units above the paddle and falling at 1000, the ball reaches the paddle
            // within one update.
            Emu.call(ball, "launch", x, top - 300, 0, 1000);
            Emu.call(ball, "update");
            int[] v = (int[]) Emu.get(ball, "velocity");
            assertTrue("it goes back up", v[1] < 0);
            assertEquals("the side of the hit sets the angle", sides[i], Integer.signum(v[0]));
        }
        ((Vector<?>) Emu.get("BrickLevel", "sprites")).removeElement(ball);

        int[] far = { 768000, 1024000 };
        // The vector is a 3-4-5 triangle of length 1280000, so scaling it to 1300 gives 780 and
        // 1040. Its components are large enough that their squares exceed the int range.
        Emu.call("Node", "normalize", far, 1300);
        assertArrayEquals("a vector across a level gets the length", new int[] { 780, 1040 }, far);
    }

    @Test
    public void onePaintOfALevelSortsItsSpritesByDepth() throws Exception
    {
        load(0);
        Vector<Object> sprites = (Vector<Object>) Emu.get("BrickLevel", "sprites");
        Object paddle = Emu.get("BrickLevel", "paddle");
        // The paddle is moved behind two new nodes, so a depth sort, not insertion order, has to
        // bring it to the front.
        sprites.removeElement(paddle);
        sprites.addElement(Emu.make("Node"));
        sprites.addElement(Emu.make("Node"));
        sprites.addElement(paddle);
        Object image = Emu.call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        // Paints once into the Graphics of a 240 by 320 image, and the sprite order is checked
        // right after.
        Emu.call(Emu.get("BrickLevel", "current"), "paint", Emu.call(image, "getGraphics"));
        assertSame("the paddle goes before the two met first", paddle, sprites.firstElement());
        // Keeps only the first element, the paddle, which drops the two added nodes for later
        // tests.
        sprites.setSize(1);
    }

    @Test
    public void powerUpPicksNeverRepeatAndSkipWhatWouldChangeNothing() throws Exception
    {
        load(0);
        // With five lives and speed 900, the extra life (7) and slower ball (8) would change
        // nothing, so neither may be picked.
        Emu.set("BrickLevel", "lives", 5);
        Emu.set("Ball", "speed", 900);
        int last = -1;
        // Three hundred draws in the range 1 to 16 at rarity 256 must never give the same type
        // twice in a row.
        for (int i = 0; i < 300; i++) {
            int pick = (Integer) Emu.call("BrickLevel", "pickPowerUp", 256, 1, 16);
            assertTrue(pick >= 1 && pick <= 16);
            assertNotEquals(last, pick);
            assertNotEquals("no extra life at 5 lives", 7, pick);
            assertNotEquals("no slower ball at the slowest", 8, pick);
            last = pick;
        }
        assertEquals("rarity 0 drops nothing", 0, Emu.call("BrickLevel", "pickPowerUp", 0, 1, 16));
        // A range holding only type 7 returns 7, even though extra life is otherwise excluded at
        // these lives.
        assertEquals("a one-type range ignores the rules", 7, Emu.call("BrickLevel", "pickPowerUp", 256, 7, 7));
        // Puts back the speed of 1300 that the faster ball power-up also sets, because later tests
        // share this game.
        Emu.set("Ball", "speed", 1300);
    }

    @Test
    public void optionsAcceptOnlyTheirChoicesWrapAndSaveInTheirSlots() throws Exception
    {
        short[][] choices = (short[][]) Emu.get("ResourceTable", "optionChoices");
        // Option 0 refuses 2, which is not one of its choices. Option 2 takes 1 and must then
        // refuse the same 1 a second time.
        assertFalse((Boolean) Emu.call("ResourceTable", "setOption", 0, 2));
        assertTrue((Boolean) Emu.call("ResourceTable", "setOption", 2, 1));
        assertFalse("16 means off", (Boolean) Emu.call("ResourceTable", "isOptionActive", 2));
        assertFalse("an unchanged value is refused", (Boolean) Emu.call("ResourceTable", "setOption", 2, 1));
        // Puts option 2 back to 0 for later tests.
        assertTrue((Boolean) Emu.call("ResourceTable", "setOption", 2, 0));
        // On choices[0], stepping from 1 wraps to 0, and stepping from 0 with the flag true gives
        // 1.
        assertEquals(0, Emu.call("ResourceTable", "nextChoice", choices[0], 1, false));
        assertEquals(1, Emu.call("ResourceTable", "nextChoice", choices[0], 0, true));
        assertEquals(0, Emu.call("ResourceTable", "nextChoice", choices[1], 0, false));
        assertFalse("a -100 range holds one value", (Boolean) Emu.call("ResourceTable", "isValidChoice", choices[1], 1));
        // On choices[3], stepping from 0 gives 1, yet option 3 must still report inactive, as its
        // message states.
        assertEquals(1, Emu.call("ResourceTable", "nextChoice", choices[3], 0, false));
        assertFalse("type 0 is never active", (Boolean) Emu.call("ResourceTable", "isOptionActive", 3));
        assertTrue("no choice list: active", (Boolean) Emu.call("ResourceTable", "isOptionActive", 4));

        // setData stores 2 bytes from offset 1 of {9, 8, 7}, so slot 1 reads back {8, 7}. Clearing
        // and syncing afterwards leaves the slot empty for later tests.
        Emu.call("ResourceTable", "setData", 1, new byte[] { 9, 8, 7 }, 1, 2);
        Emu.call("ResourceTable", "syncData");
        assertArrayEquals(new byte[] { 8, 7 }, (byte[]) Emu.call("ResourceTable", "getData", 1));
        Emu.call("ResourceTable", "clearData", 1);
        assertEquals(null, Emu.call("ResourceTable", "getData", 1));
        Emu.call("ResourceTable", "syncData");
    }

    @Test
    public void textIsMeasuredInGlyphsAndWrappedToTheMenuWidth() throws Exception
    {
        // The smaller language after the larger one reads its own bytes only.
        InputStream next = (InputStream) Emu.call("ResourceTable", "openEntry", "/txt", 1, true);
        Emu.call("TextLoader", "readHeader", next);
        next.close();
        next = (InputStream) Emu.call("ResourceTable", "openEntry", "/txt", 1, true);
        // The first byte of entry 1 is kept, to compare with what entry 0's stream yields right
        // after its header.
        int first = next.read();
        next.close();
        InputStream in = (InputStream) Emu.call("ResourceTable", "openEntry", "/txt", 0, true);
        Emu.call("TextLoader", "readHeader", in);
        assertEquals("the next entry follows", first, in.read());
        in.close();
        Emu.call("TextLoader", "loadText", 0);
        Object ab = Emu.call("TextLoader", "encodeString", "ab", null, 0);
        // With language 0 loaded, "ab" measures 11 and "a b" measures 13, so the space adds 2.
        assertEquals("two glyphs and one spacing", 11, Emu.call("TextLoader", "measureLine", ab));
        Object spaced = Emu.call("TextLoader", "encodeString", "a b", null, 0);
        assertEquals("a space is half the space width", 13, Emu.call("TextLoader", "measureLine", spaced));
        Object number = Emu.call("TextLoader", "encodeNumber", -7, 2, null, 0);
        assertArrayEquals(new byte[] { 0x11, 1, 8 }, (byte[]) number);

        int wrap = (Integer) Emu.call("Menu", "getWrapWidth");
        for (int id = 0; id < 61; id++) {
            int width = (Integer) Emu.call("TextLoader", "getMaxWidth", id);
            // Height is counted in 9-unit lines. Any string that takes more than one line must be
            // no wider than the menu's wrap width.
            int lines = (Integer) Emu.call("TextLoader", "getHeight", id, true) / 9;
            assertTrue("string " + id, lines >= 1);
            if (lines > 1)
                assertTrue("string " + id + " fits its width", width <= wrap);
        }
        assertTrue("the longest help text wraps", (Integer) Emu.call("TextLoader", "getHeight", 60, true) > 9);
    }

    @Test
    public void aSpriteFileGivesItsFrameRectsAndSequences() throws Exception
    {
        Object ball = Emu.call("Font", "load", "/ball.s2", null);
        assertArrayEquals(new short[] { 0, 0, 6, 6 }, (short[]) Emu.call(ball, "getFrameRect", 1));
        assertArrayEquals("a trimmed frame keeps its place", new short[] { 0, 1, 6, 4 }, (short[]) Emu.call(ball, "getFrameRect", -2));
        // assertEquals compares arrays with Object.equals, so frame 0 must return the very
        // emptyRect array rather than an equal one.
        assertEquals("frame 0 is empty", Emu.get("Game", "emptyRect"), Emu.call(ball, "getFrameRect", 0));
        assertArrayEquals(new byte[] { 4, 5, 6 }, ((byte[][]) Emu.get(ball, "poses"))[1]);

        Object font = ((Object[]) Emu.get("TextLoader", "fonts"))[0];
        // Glyph 17 is read from font 0 of the text currently loaded, which is language 0 after the
        // earlier tests.
        assertArrayEquals("glyph 17 sits in the atlas's second row", new short[] { 0, 7, 5, 7 }, (short[]) Emu.call(font, "getGlyph", 17));
    }
}
