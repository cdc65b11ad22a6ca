/*
 * Walks the title menus with key presses and checks what they change in stored state. It covers
 * settings toggles that last through a restart and a confirmed reset, a wrong-length options
 * record falling back to defaults, and the shorter pause settings menu. It also covers help
 * scrolling and animation, the about rows, and the exit prompt that saves before the MIDlet ends.
 * Menus are recognised by Emu.isMenu with a row count, and each change is waited for with
 * Emu.await rather than read at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The menus as a user runs them: settings, pause settings, help, about, exit. */
public class MenuTest
{
    @After
    public void tearDown()
    {
        Emu.stop();
    }

    /**
     * Reads option i from ResourceTable.optionValues as it stands at the moment of the call, which
     * is why callers poll it inside await.
     */
    private static byte option(int i)
    {
        return ((byte[]) Emu.get("ResourceTable", "optionValues"))[i];
    }

    /** From the title strip, steps right to an entry and opens it. */
    private static void open(int steps) throws Exception
    {
        // The tests here use these positions: 2 steps reach settings, 3 reach help, 4 reach about,
        // and exit is one step LEFT.
        for (int i = 0; i < steps; i++)
            Emu.key("RIGHT");
        Emu.key("SELECT");
    }

    @Test
    public void settingsAreStoredKeptAcrossARestartAndResetAfterConfirming() throws Exception
    {
        Emu.toTitle();
        open(2);
        Emu.await("settings", () -> Emu.isMenu(4));
        // RIGHT cycles the highlighted row's value, so two presses take sound from 0 to 1 and back
        // to 0.
        Emu.key("RIGHT");
        Emu.await("sound off", () -> option(0) == 1);
        Emu.key("RIGHT");
        Emu.await("sound on again", () -> option(0) == 0);
        Emu.key("DOWN");
        Emu.key("DOWN");
        Emu.key("RIGHT");
        Emu.await("vibration off", () -> option(2) == 1);
        // Restarting with version 1.0.0 must reload option 2 as 1 from storage.
        Emu.stop();

        Emu.toTitle("1.0.0", false);
        assertEquals("kept across a restart", 1, option(2));
        open(2);
        Emu.await("settings", () -> Emu.isMenu(4));
        Emu.key("DOWN");
        Emu.key("DOWN");
        // The fourth row is the reset entry. At its prompt, SOFT2 declines and SOFT1 confirms.
        Emu.key("DOWN");
        Emu.key("SELECT");
        Emu.await("reset prompt", () -> Emu.isMenu(1));
        Emu.key("SOFT2");
        Emu.await("settings again", () -> Emu.isMenu(4));
        assertEquals("declined: nothing reset", 1, option(2));
        Emu.key("SELECT");
        Emu.await("reset prompt", () -> Emu.isMenu(1));
        Emu.key("SOFT1");
        Emu.await("settings again", () -> Emu.isMenu(4));
        assertEquals("reset to the default", 0, option(2));
    }

    @Test
    public void theStoredOptionsOfTheWrongLengthFallBackToTheDefaults() throws Exception
    {
        Emu.toTitle();
        Emu.call("ResourceTable", "setOption", 2, 1);
        // setOption wrote a 5-byte record 1 into this store. Replacing it with 3 bytes gives it
        // the wrong length, so after the restart option 2 must read the default 0 instead of the
        // stored 1.
        RecordStore store = RecordStore.openRecordStore("o", false);
        assertEquals(5, store.getRecord(1).length);
        store.setRecord(1, new byte[] { 0, 0, 1 }, 0, 3);
        store.closeRecordStore();
        Emu.stop();
        Emu.toTitle("1.0.0", false);
        assertEquals(0, option(2));
    }

    @Test
    public void thePauseMenuShowsOnlyTheFirstThreeSettings() throws Exception
    {
        Emu.toTitle();
        Emu.play();
        Emu.pause();
        // One RIGHT then SELECT in the pause menu opens its settings, which must have 3 rows
        // against the title's 4.
        Emu.key("RIGHT");
        Emu.key("SELECT");
        Emu.await("three settings rows", () -> Emu.isMenu(3));
    }

    @Test
    public void helpScrollsAndItsCapsulesAnimate() throws Exception
    {
        Emu.toTitle();
        open(3);
        Emu.await("help", () -> Emu.isMenu(23));
        Object help = Emu.screen();
        Object[] rows = (Object[]) Emu.get(help, "items");
        // The third help row holds a capsule, and its payload sprite's frameIndex must change over
        // time.
        Object capsule = ((Object[]) Emu.get(rows[2], "payload"))[0];
        Object sprite = Emu.get(capsule, "payload");
        byte first = (Byte) Emu.get(sprite, "frameIndex");
        Emu.await("the capsule animates", () -> (Byte) Emu.get(sprite, "frameIndex") != first);
        Emu.key("DOWN");
        // Scrolling is checked through targetPos[5] going below 0 after one DOWN. SOFT2 then
        // leaves help for the title.
        Emu.await("scrolled", () -> ((int[]) Emu.get(help, "targetPos"))[5] < 0);
        Emu.key("SOFT2");
        Emu.await("title", Emu::isTitle);
    }

    @Test
    public void aboutShowsTheJadNameAndVersionAndText5() throws Exception
    {
        Emu.toTitle();
        open(4);
        Emu.await("about", () -> Emu.isMenu(3));
        Object[] rows = (Object[]) Emu.get(Emu.screen(), "items");
        // Row 0 must equal the encoded name Bricks exactly. Row 1 only has to contain the encoded
        // version as a contiguous run, found by matching Arrays.toString text with the brackets
        // stripped.
        assertArrayEquals((byte[]) Emu.call("TextLoader", "encodeString", "Bricks", null, 0), (byte[]) Emu.get(rows[0], "payload"));
        byte[] version = (byte[]) Emu.call("TextLoader", "encodeString", "1.0.0", null, 0);
        String row1 = Arrays.toString((byte[]) Emu.get(rows[1], "payload"));
        assertTrue(row1.contains(Arrays.toString(version).replace("[", "").replace("]", "")));
        // Row 2 holds text index 5 rather than encoded bytes.
        assertEquals((short) 5, Emu.get(rows[2], "index"));
    }

    @Test
    public void exitAsksFirstThenSavesAndEnds() throws Exception
    {
        Emu.toTitle();
        // LEFT from the first entry reaches exit. SOFT2 at the prompt goes back to the title
        // without ending the MIDlet.
        Emu.key("LEFT");
        Emu.key("SELECT");
        Emu.await("exit prompt", () -> Emu.isMenu(1));
        Emu.key("SOFT2");
        Emu.await("title again", Emu::isTitle);
        assertFalse(Emu.destroyed());

        // The cursor is still on exit, so SELECT alone reopens the prompt. The progress saved here
        // must be readable after the restart, which shows that leaving through exit stores it.
        Emu.call("BrickLevel", "saveProgress", 2, 3);
        Emu.key("SELECT");
        Emu.await("exit prompt", () -> Emu.isMenu(1));
        Emu.key("SOFT1");
        Emu.await("the MIDlet ends", Emu::destroyed);
        Emu.toTitle("1.0.0", false);
        assertEquals("saved on the way out", 2, Emu.getInt("BrickLevel", "selectedLevel"));
        assertNotEquals(null, Emu.call("ResourceTable", "getData", 0));
    }
}
