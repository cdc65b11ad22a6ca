/*
 * Plays levels through key presses and direct calls into BrickLevel, then checks lives, level
 * state, messages, and paddle and ball fields. The helpers fetch the paddle and balls from
 * BrickLevel, and they count a ball as in play when its flag 2 is clear. Power-ups are applied
 * only while the pause menu is open, so the change lands while the level's update waits in that
 * menu. The tests cover launching and losing balls through to game over and retry, each power-up's
 * effect and message, the pause menu's continue and quit, and saving after a cleared level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Play as a user plays it: a level, power-ups, the pause menu, level complete. */
public class PlayTest
{
    @After
    public void tearDown()
    {
        Emu.stop();
    }

    private static Object paddle()
    {
        return Emu.get("BrickLevel", "paddle");
    }

    private static Object[] balls()
    {
        return (Object[]) Emu.get("BrickLevel", "balls");
    }

    private static int ballsInPlay()
    {
        int n = 0;
        for (Object ball : balls())
            if (!Emu.flag(ball, 2))
                n++;
        return n;
    }

    /** Loses every ball, the way power-up 14 does, while the game is paused. */
    private static void loseTheBall() throws Exception
    {
        // Power-up 14 takes every ball out of play; the first test below shows that this costs a
        // life just as a missed ball would.
        Emu.pause();
        Emu.call("BrickLevel", "applyPowerUp", 14);
        Emu.resume();
    }

    @Test
    public void aLevelMovesThePaddleBreaksBricksAndEndsInGameOver() throws Exception
    {
        Emu.toTitle();
        // SELECT on the first title entry opens a 2-row continue or new game menu, and the second
        // SELECT takes its first row.
        Emu.key("SELECT");
        Emu.await("continue or new game", () -> Emu.isMenu(2));
        Emu.key("SELECT");
        // The message must be the very titleText array, compared by identity, and must not be
        // null.
        Emu.await("the level's title", () -> Emu.get("BrickLevel", "message") == Emu.get("BrickLevel", "titleText")
                && Emu.get("BrickLevel", "message") != null);
        Emu.awaitBallOnPaddle();
        assertEquals(3, Emu.getInt("BrickLevel", "lives"));

        int x = ((int[]) Emu.get(paddle(), "position"))[0];
        Emu.hold("LEFT", 300);
        assertTrue(((int[]) Emu.get(paddle(), "position"))[0] < x);
        // After a further 3000 ms hold, the paddle must rest against the wall, with its left edge
        // equal to cellBounds[0][0].
        Emu.hold("LEFT", 3000);
        assertEquals("stopped at the left wall", ((int[][]) Emu.get("BrickLevel", "cellBounds"))[0][0],
                (int) (Integer) Emu.call(paddle(), "getLeft"));
        // SELECT launches the held ball. The paddle lets go of it, and the ball's y velocity turns
        // negative, toward the bricks.
        Emu.key("SELECT");
        assertNull(Emu.get(paddle(), "heldBall"));
        assertTrue(((int[]) Emu.get(balls()[0], "velocity"))[1] < 0);
        Emu.await("a brick breaks", () -> Emu.getInt("BrickLevel", "brokenCount") > 0);

        loseTheBall();
        Emu.awaitBallOnPaddle();
        assertEquals("a lost ball costs a life", 2, Emu.getInt("BrickLevel", "lives"));

        // With lives at 0, one more loss ends the game: state 4, lives -1 and message 1.
        Emu.set("BrickLevel", "lives", 0);
        loseTheBall();
        Emu.await("game over", () -> Emu.getInt("BrickLevel", "state") == 4);
        assertEquals(-1, Emu.getInt("BrickLevel", "lives"));
        assertEquals((short) 1, ((short[]) Emu.get("BrickLevel", "message"))[0]);
        // SELECT retries the level with the saved lives, 3 here, rather than the -1 left over.
        Emu.key("SELECT");
        Emu.awaitBallOnPaddle();
        assertEquals("a retry starts again with the saved lives", 3, Emu.getInt("BrickLevel", "lives"));

        Emu.set("BrickLevel", "lives", 0);
        loseTheBall();
        Emu.await("game over", () -> Emu.getInt("BrickLevel", "state") == 4);
        Emu.key("SOFT2");
        Emu.await("left to the title", Emu::isTitle);
    }

    @Test
    public void capsulesFallAndEachPowerUpActs() throws Exception
    {
        Emu.toTitle();
        Emu.play();
        Emu.key("SELECT");
        Emu.pause();
        // Capsule type 7 is placed 10 pixels (10 * 256 units) above the paddle and added to the
        // sprite list, so once resumed it falls onto the paddle. Catching it raises lives from 3
        // to 4 and shows message 34, which is 27 + 7 as in apply.
        Object capsule = Emu.call("BrickLevel", "acquireCapsule", 7);
        Object paddle = paddle();
        int[] p = (int[]) Emu.get(paddle, "position");
        Emu.call(capsule, "setPosition", p[0], p[1] - 10 * 256);
        ((Vector<Object>) Emu.get("BrickLevel", "sprites")).addElement(capsule);
        Emu.resume();
        Emu.await("the capsule is caught", () -> Emu.getInt("BrickLevel", "lives") == 4);
        assertEquals((short) 34, ((short[]) Emu.get("BrickLevel", "message"))[0]);

        Emu.pause();
        // Each apply below runs while paused, and apply also checks that message 27 + type is
        // showing.
        apply(1);
        assertTrue("laser", Emu.flag(paddle, 2048));
        apply(2);
        assertEquals("wider", 2, Emu.getInt(paddle, "segments"));
        apply(12);
        assertEquals("narrower", 1, Emu.getInt(paddle, "segments"));
        apply(3);
        assertEquals("more balls", 2, ballsInPlay());
        apply(4);
        assertEquals("bottom shield", 1, Emu.getInt("BrickLevel", "meterValue"));
        apply(5);
        assertTrue("aim line", Emu.flag(Emu.get("BrickLevel", "current"), 8192));
        apply(6);
        assertEquals("bomb ball", 1, Emu.getInt("BrickLevel", "bombRange"));
        apply(7);
        assertEquals("extra life", 5, Emu.getInt("BrickLevel", "lives"));
        apply(8);
        // Type 8 sets Ball.speed to 900 and rescales the ball already moving, whose vector length
        // must be 900 within 4.
        assertEquals("slower ball", 900, Emu.getInt("Ball", "speed"));
        int[] v = (int[]) Emu.get(balls()[0], "velocity");
        assertEquals(900, Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]), 4);
        apply(15);
        assertEquals("faster ball", 1300, Emu.getInt("Ball", "speed"));
        // Paddle speed goes from 1 to 2 with type 9 and back to 1 with type 16. Type 13 then sets
        // paddle flag 256, and type 10 clears it.
        apply(9);
        assertEquals("faster paddle", 2, Emu.getInt(paddle, "speedLevel"));
        apply(16);
        assertEquals("slower paddle", 1, Emu.getInt(paddle, "speedLevel"));
        apply(13);
        assertTrue("reversed controls", Emu.flag(paddle, 256));
        apply(10);
        assertFalse("back to normal", Emu.flag(paddle, 256));
        apply(11);
        assertTrue("catch", Emu.flag(paddle, 128));

        // Laser (1) and catch (11) are still on. After resume, SELECT must send at least one of
        // the two laser shots out, and more bricks must break.
        int broken = Emu.getInt("BrickLevel", "brokenCount");
        Emu.resume();
        Emu.key("SELECT");
        Object[] shots = (Object[]) Emu.get(paddle, "lasers");
        assertFalse("laser shots fly", Emu.flag(shots[0], 2) && Emu.flag(shots[1], 2));
        Emu.await("bricks break", () -> Emu.getInt("BrickLevel", "brokenCount") > broken);

        Emu.pause();
        // Power-up 14 must leave no ball in play and none held by the paddle.
        apply(14);
        assertEquals("lose the ball", 0, ballsInPlay());
        assertNull(Emu.get(paddle, "heldBall"));
    }

    /**
     * Applies one power-up type and checks that it set message 27 + type, for example 34 for type
     * 7.
     */
    private static void apply(int type) throws Exception
    {
        Emu.call("BrickLevel", "applyPowerUp", type);
        assertEquals("the message of power-up " + type, (short) (27 + type), ((short[]) Emu.get("BrickLevel", "message"))[0]);
    }

    @Test
    public void thePauseMenuContinuesAndQuitsOnlyAfterConfirming() throws Exception
    {
        Emu.toTitle();
        Object level = Emu.play();
        Emu.pause();
        Emu.resume();
        assertSame(level, Emu.screen());
        Emu.pause();
        // Three RIGHT presses reach the pause menu's quit entry. SOFT2 returns to the 4-row pause
        // menu, and SOFT1 quits to the title with BrickLevel.current cleared.
        for (int i = 0; i < 3; i++)
            Emu.key("RIGHT");
        Emu.key("SELECT");
        Emu.await("quit prompt", () -> Emu.isMenu(1));
        Emu.key("SOFT2");
        Emu.await("pause menu again", () -> Emu.isMenu(4));
        Emu.key("SELECT");
        Emu.await("quit prompt", () -> Emu.isMenu(1));
        Emu.key("SOFT1");
        Emu.await("the title", Emu::isTitle);
        assertNull(Emu.get("BrickLevel", "current"));
    }

    @Test
    public void aCompleteLevelSavesAndTheNextFollowsUntilTheDemoStops() throws Exception
    {
        Emu.toTitle();
        Emu.play();
        // Clearing level 0 must load level 1 after SELECT and store 1 in byte 1 of data record 0.
        Emu.clearLevel();
        Emu.key("SELECT");
        Emu.awaitBallOnPaddle();
        assertEquals(1, Emu.getInt("BrickLevel", "loadedLevel"));
        assertEquals("the next level is saved", 1, ((byte[]) Emu.call("ResourceTable", "getData", 0))[1]);

        Emu.pause();
        // Set while paused, so the next cleared level is index 2, the third. The demo then returns
        // to the title with selectedLevel 3.
        Emu.set("BrickLevel", "loadedLevel", 2);
        Emu.resume();
        Emu.clearLevel();
        Emu.await("the demo goes back to the title after level 3", Emu::isTitle);
        assertEquals(3, Emu.getInt("BrickLevel", "selectedLevel"));

        // Level 11 is the last of the 12 levels that RulesTest reads. Clearing it must reach state
        // 3, and the saved progress starts over at level 0.
        Emu.call("BrickLevel", "saveProgress", 11, 3);
        Emu.play();
        Emu.clearLevel();
        Emu.key("SELECT");
        Emu.await("all levels done", () -> Emu.getInt("BrickLevel", "state") == 3);
        assertEquals("the save starts over", 0, Emu.getInt("BrickLevel", "selectedLevel"));
        Emu.key("SELECT");
        Emu.await("the title", Emu::isTitle);
    }
}
