/*
 * Checks how saved progress decides where play starts. Continuing loads the saved level and lives,
 * while an empty record gives level 0 with 3 lives. A confirmed new game erases the record and
 * passes through the hands-on splash screen. The level picker cycles only the unlocked levels and
 * records best times. The record survives a restart with the same version but not with a new one.
 * The save helper pairs saveProgress with syncData before anything reads or restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Progress: continue or new game, the level picker, saved progress. */
public class ProgressTest
{
    @After
    public void tearDown()
    {
        Emu.stop();
    }

    private static void save(int level, int lives) throws Exception
    {
        Emu.call("BrickLevel", "saveProgress", level, lives);
        Emu.call("ResourceTable", "syncData");
    }

    @Test
    public void continueResumesTheSavedLevelWithTheSavedLives() throws Exception
    {
        Emu.toTitle();
        save(4, 2);
        Emu.play();
        assertEquals(4, Emu.getInt("BrickLevel", "loadedLevel"));
        assertEquals(2, Emu.getInt("BrickLevel", "lives"));
    }

    @Test
    public void aMissingRecordStartsAtLevel1With3Lives() throws Exception
    {
        Emu.toTitle();
        // No progress record exists at this point, so play must start at level index 0 with 3
        // lives.
        assertNull(Emu.call("ResourceTable", "getData", 0));
        Emu.play();
        assertEquals(0, Emu.getInt("BrickLevel", "loadedLevel"));
        assertEquals(3, Emu.getInt("BrickLevel", "lives"));
    }

    @Test
    public void aNewGameAsksErasesShowsTheHandsOnScreenAndStartsLevel1() throws Exception
    {
        Emu.toTitle();
        save(4, 2);
        Emu.key("SELECT");
        Emu.await("continue or new game", () -> Emu.isMenu(2));
        // DOWN moves to new game, the second row. Confirming with SOFT1 must show SplashScreen in
        // state 8 and have already erased record 0.
        Emu.key("DOWN");
        Emu.key("SELECT");
        Emu.await("new game prompt", () -> Emu.isMenu(1));
        Emu.key("SOFT1");
        Emu.await("hands-on screen", () -> Emu.screen().getClass().getName().equals("SplashScreen")
                && Emu.getInt(Emu.screen(), "state") == 8);
        assertNull("the saved progress is erased", Emu.call("ResourceTable", "getData", 0));
        // SELECT is sent only once inputArmed is true; a press made earlier is not expected to
        // start the level.
        Emu.await("keys released", () -> (Boolean) Emu.get("Game", "inputArmed"));
        Emu.key("SELECT");
        Emu.awaitBallOnPaddle();
        assertEquals(0, Emu.getInt("BrickLevel", "loadedLevel"));
        assertEquals(3, Emu.getInt("BrickLevel", "lives"));
    }

    @Test
    public void thePickerCyclesTheUnlockedLevelsAndComesBackAfterALevel() throws Exception
    {
        Emu.toTitle();
        // Saving level 2 unlocks indices 0 to 2. A best time is planted for index 1 so that its
        // text can be measured when that level is picked.
        save(2, 3);
        ((int[]) Emu.get("BrickLevel", "bestTimes"))[1] = 500;
        Emu.key("RIGHT");
        Emu.key("SELECT");
        Emu.await("the picker", () -> Emu.screen() == Emu.get("BrickLevel", "current") && Emu.getInt("BrickLevel", "state") == 0);
        assertEquals(2, Emu.getInt("BrickLevel", "currentLevel"));
        // UP steps forward and wraps among the three unlocked levels, going from 2 to 0 and then
        // from 0 to 1. The two DOWN presses below go from 1 to 0 and then to 2.
        Emu.key("UP");
        Emu.await("wraps to level 1", () -> Emu.getInt("BrickLevel", "currentLevel") == 0);
        Emu.key("UP");
        Emu.await("level 2", () -> Emu.getInt("BrickLevel", "currentLevel") == 1);
        // Widths are compared rather than bytes, so only the width of the shown time is checked
        // against that of 0:31:04.
        assertEquals("its best time", Emu.call("TextLoader", "measureLine", Emu.call("TextLoader", "encodeString", "0:31:04", null, 0)),
                Emu.call("TextLoader", "measureLine", Emu.get("BrickLevel", "bestTimeText")));
        Emu.key("DOWN");
        Emu.key("DOWN");
        Emu.await("back to level 3", () -> Emu.getInt("BrickLevel", "currentLevel") == 2);
        Emu.key("SELECT");
        Emu.awaitBallOnPaddle();
        assertEquals(2, Emu.getInt("BrickLevel", "loadedLevel"));

        Emu.clearLevel();
        int time = ((int[]) Emu.get("BrickLevel", "bestTimes"))[2];
        // Level 2 had no best time before, so the time of this first clear must become its best.
        assertTrue("a first time is the best time", time > 0 && time == Emu.getInt("BrickLevel", "levelTime"));
        byte[] record = (byte[]) Emu.call("ResourceTable", "getData", 0);
        // Record 0 keeps best times as 4-byte ints after 3 leading bytes, so level 2's time sits
        // at offset 3 + 2 * 4 = 11.
        assertEquals(time, Emu.call("ResourceTable", "readInt", record, 3 + 2 * 4));
        Emu.key("SELECT");
        Emu.await("the picker again", () -> Emu.getInt("BrickLevel", "state") == 0);
        Emu.key("SOFT2");
        Emu.await("the title", Emu::isTitle);
    }

    @Test
    public void progressSurvivesARestartAndANewVersionWipesIt() throws Exception
    {
        Emu.toTitle();
        save(5, 2);
        ((int[]) Emu.get("BrickLevel", "bestTimes"))[0] = 77;
        // Saved again after editing bestTimes[0], so the stored record holds 77.
        save(5, 2);
        Emu.stop();

        Emu.toTitle("1.0.0", false);
        assertEquals(5, Emu.getInt("BrickLevel", "unlockedLevels"));
        assertEquals(5, Emu.getInt("BrickLevel", "selectedLevel"));
        assertEquals(2, Emu.getInt("BrickLevel", "savedLives"));
        assertEquals(77, ((int[]) Emu.get("BrickLevel", "bestTimes"))[0]);
        Emu.stop();

        // Starting with version 1.1.0 must reset level, lives and best times to 0, 3 and 0.
        Emu.toTitle("1.1.0", false);
        assertEquals(0, Emu.getInt("BrickLevel", "selectedLevel"));
        assertEquals(3, Emu.getInt("BrickLevel", "savedLives"));
        assertEquals(0, ((int[]) Emu.get("BrickLevel", "bestTimes"))[0]);
    }
}
