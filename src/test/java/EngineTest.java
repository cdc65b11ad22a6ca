/*
 * Drives the running game through Emu and checks three engine behaviours. A modal run started with
 * Game.startMenu ends on its timeout or on a flag set from another thread, and it leaves the
 * earlier screen showing. A held key steps a menu once but keeps the paddle moving. The view
 * position stays clamped inside the level. Each test starts from the title screen, and tearDown
 * calls Emu.stop after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Game, the engine: modal runs, key bits pressed versus held, the camera inside the level. */
public class EngineTest
{
    @After
    public void tearDown()
    {
        Emu.stop();
    }

    @Test
    public void modalRunsEndOnTheirFlagOrTimeoutAndPutThePreviousNodeBack() throws Exception
    {
        Emu.toTitle();
        Object title = Emu.screen();
        Object node = Emu.make("Node");
        long start = System.currentTimeMillis();
        // The last argument is 300, and the run must block for at least that many milliseconds;
        // afterwards the title must be the screen again.
        Emu.call("Game", "startMenu", node, 20, 1, 300);
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertSame(title, Emu.screen());

        Object flagged = Emu.make("Node");
        // A second thread sets flag 1 on the node after 200 ms. With a timeout of 0, the startMenu
        // call below is expected to return only through that flag.
        new Thread(() -> {
            try {
                Thread.sleep(200);
                Emu.call(flagged, "setFlag", 1, true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        Emu.call("Game", "startMenu", flagged, 20, 1, 0);
        assertSame(title, Emu.screen());

        // The pause menu runs inside the level's update and hands the screen back to it.
        Object level = Emu.play();
        Emu.pause();
        Emu.resume();
        assertSame(level, Emu.screen());
    }

    @Test
    public void aHeldKeyStepsAMenuOnceButKeepsThePaddleMoving() throws Exception
    {
        Emu.toTitle();
        Object strip = Emu.screen();
        Emu.hold("RIGHT", 700);
        Thread.sleep(200);
        // Holding RIGHT for 700 ms must move the strip by a single entry, to tile 23, as one press
        // would.
        assertEquals("pressed once: one step", 23, Emu.tile(strip));

        // LEFT undoes that step, so the strip is back where it started before play begins.
        Emu.key("LEFT");
        Emu.play();
        Object paddle = Emu.get("BrickLevel", "paddle");
        int x = ((int[]) Emu.get(paddle, "position"))[0];
        Emu.hold("RIGHT", 600);
        // The assertion counts 256 position units per pixel, so it asks for more than 20 pixels of
        // travel across the 600 ms hold.
        assertTrue("held: the paddle moved more than a few pixels", ((int[]) Emu.get(paddle, "position"))[0] - x > 20 * 256);
        Thread.sleep(300);
        assertEquals("released: it stops", 0, ((int[]) Emu.get(paddle, "velocity"))[0]);
    }

    @Test
    public void theCameraStaysInsideTheLevel() throws Exception
    {
        Emu.toTitle();
        Emu.call("BrickLevel", "startLevel", true);
        Emu.call("BrickLevel", "loadLevel", 11);
        Object level = Emu.get("BrickLevel", "current");
        int spareX = (Integer) Emu.call(level, "getPixelWidth") - Emu.getInt("Game", "viewWidth");
        int spareY = (Integer) Emu.call(level, "getPixelHeight") - Emu.getInt("Game", "viewHeight");
        assertTrue(spareX > 0 && spareY > 0);
        // A huge negative move clamps both coordinates to 0, the level's top-left corner.
        Emu.call("Game", "moveCursor", -10000000, -10000000, true);
        assertEquals(0, Emu.getInt("Game", "posX"));
        assertEquals(0, Emu.getInt("Game", "posY"));

        Object far = Emu.make("Node");
        Emu.call(far, "setPosition", 10000000, 10000000);
        Emu.set("Game", "cameraTarget", far);
        // A target far past the bottom-right corner must pull the view to exactly the spare width
        // and height. These are the largest positions that keep the view inside level 11.
        Emu.await("the view follows the target", () -> Emu.getInt("Game", "posX") == spareX);
        assertEquals(spareY, Emu.getInt("Game", "posY"));
        Emu.set("Game", "cameraTarget", null);

        Emu.call("BrickLevel", "loadLevel", 0);
        Emu.call("Game", "resetView");
        int narrow = (Integer) Emu.call(level, "getPixelWidth") - Emu.getInt("Game", "viewWidth");
        // The message says level 0 is narrow, so narrow is negative and posX must be half of it.
        // For example, a 40-pixel shortfall gives narrow -40 and posX -20.
        assertEquals("a narrow level is centred", narrow >> 1, Emu.getInt("Game", "posX"));
        assertEquals(0, Emu.getInt("Game", "posY"));
    }
}
