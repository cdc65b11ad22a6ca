/*
 * Drives the emulator through startup by pressing keys and waiting on each screen state, checking
 * game fields read by class and field name along the way, then checks that the title strip wraps
 * both ways; Emu.start must come first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start, from the splash through the language list and sound prompt to the title. */
public class StartTest
{
    @After
    public void tearDown()
    {
        // JUnit runs this even after a failed assertion.
        Emu.stop();
    }

    @Test
    public void startReachesTheTitleMenuWithTheChosenLanguageAndSound() throws Exception
    {
        Emu.start("1.0.0", true);
        Emu.await("language list", () -> Emu.isMenu(2));
        assertEquals(2, Emu.getInt("TextLoader", "languageCount"));
        // Moves to the second of the two languages.
        Emu.key("DOWN");
        Emu.key("SELECT");
        Emu.await("sound prompt", () -> Emu.isMenu(1));
        assertEquals(1, ((byte[]) Emu.get("ResourceTable", "optionValues"))[3]);
        Emu.key("SOFT2");
        Emu.await("title menu", Emu::isTitle);
        assertEquals(1, ((byte[]) Emu.get("ResourceTable", "optionValues"))[0]);

        Object strip = Emu.screen();
        assertEquals(24, Emu.tile(strip));
        Emu.key("LEFT");
        // From tile 24, LEFT wraps round to tile 7, and RIGHT returns it to 24.
        Emu.await("strip wraps to exit", () -> Emu.tile(strip) == 7);
        Emu.key("RIGHT");
        Emu.await("strip back on play", () -> Emu.tile(strip) == 24);
    }
}
