/*
 * Checks language selection across two emulator runs that share one file-backed record store. The
 * first run picks German from the start-up list, then Italian from the main menu, and checks each
 * switch through a screen title and the stored language code. The second run, forced to an English
 * locale, must still come up in Italian.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Choose the language at start-up (-27) and later from the main menu (-28); the choice holds after a restart. */
public class LanguageTest
{
    static final int LANGUAGES = 6 * 8193, DE = 9, IT = 19;

    static Object screen(Emulator game) throws Exception
    {
        return game.call("ScreenDispatcher", "current");
    }

    /** Moves down to the list entry that runs the command (a language entry: its code) and chooses it. */
    static void choose(Emulator game, int command) throws Exception
    {
        Object list = game.get(screen(game), "menuList");
        // Walks at most 12 entries, so an absent command fails the assertion instead of pressing
        // DOWN forever.
        for (int i = 0; (Short) game.get(game.call(list, "itemAt", game.get(list, "selected")), "state") != command; i++)
        {
            assertTrue("an entry runs " + command, i < 12);
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
    }

    /** The title the screen shows: the first text of its root group. */
    static String title(Emulator game) throws Exception
    {
        Object root = game.call(game.get(screen(game), "content"), "getSlot", 0);
        // Reads the first child of slot 0 and turns its game-side text into a Java String.
        return (String) game.call("GameController", "toJavaString", game.get(game.call(root, "childAtIndex", 0), "text"));
    }

    static short language(Emulator game) throws Exception
    {
        return (Short) game.call("Counter", "getLanguage");
    }

    @Test
    public void choosesTheLanguageAtStartAndFromTheMenu() throws Exception
    {
        // A new temporary user.home and the file record store give this run storage that no
        // earlier run touched, and the second start then reads it.
        System.setProperty("user.home", Files.createTempDirectory("rms").toFile().getPath());
        Emulator.rms = "file";
        final Emulator first = Emulator.start("Force-Locale: menu");
        assertTrue("the language list comes first", first.waitFor(20000, () -> StartTest.showing(first, LANGUAGES)));
        choose(first, DE);
        assertTrue(first.waitFor(5000, () -> StartTest.showing(first, StartTest.OPTIONS)));
        assertEquals("Optionen", title(first));
        assertEquals(DE, language(first));
        // Here -79 leaves the options for the main menu, as it does again in the second run.
        choose(first, -79);
        assertTrue(first.waitFor(15000, () -> StartTest.showing(first, StartTest.MAIN_MENU)));
        assertEquals("Hauptmenü", title(first));

        choose(first, -28);
        assertTrue(first.waitFor(5000, () -> StartTest.showing(first, LANGUAGES)));
        choose(first, IT);
        assertTrue(first.waitFor(5000, () -> StartTest.showing(first, StartTest.MAIN_MENU)));
        assertEquals("Menu principale", title(first));
        assertEquals(IT, language(first));

        // a new start on an English device keeps the chosen language
        choose(first, -39);
        first.key(Emulator.FIRE);
        final Emulator game = Emulator.start("Force-Locale: auto-en");
        // The second run may show the options or go straight to the main menu, so both are
        // accepted.
        assertTrue(game.waitFor(20000, () -> StartTest.showing(game, StartTest.OPTIONS) || StartTest.showing(game, StartTest.MAIN_MENU)));
        if (StartTest.showing(game, StartTest.OPTIONS))
        {
            choose(game, -79);
        }
        assertTrue(game.waitFor(15000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
        assertEquals("Menu principale", title(game));
        assertEquals(IT, language(game));
    }
}
