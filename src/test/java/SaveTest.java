/*
 * Checks that a saved game survives a restart, using two emulator runs that share file-based
 * storage under a fresh temporary home directory. The first run switches vibration off, plays a
 * turn, changes the first player's done and flag values, records the battle state and profile, and
 * exits with saving. The second run checks that the settings and profile were kept, accepts the
 * resume question and compares the restored battle with the recorded one. It then leaves without
 * saving, declines the question, and checks that the next new game no longer asks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Leave a game with saving, start the program again and resume it (or decline). */
public class SaveTest
{
    static final int MODE_SCREEN = 26 * 8193;

    /**
     * Reads the current battle again on every call, so it returns the first slot of whichever
     * emulator run is passed in.
     */
    static Object player(Emulator game) throws Exception
    {
        return ((Object[]) game.get(InGameMenuTest.battle(game), "slots"))[0];
    }

    /**
     * Joins the battle and first-slot fields into one string, so a single assertEquals compares
     * the whole saved and restored state and prints every field on a mismatch.
     */
    static String state(Emulator game) throws Exception
    {
        Object battle = InGameMenuTest.battle(game);
        return "players " + game.get(battle, "slotCount") + " turn " + game.get(battle, "turnCount")
                + " active " + game.get(battle, "activeIndex") + " square " + game.get(player(game), "currentStep")
                + " score " + game.get(player(game), "flagBits");
    }

    /**
     * The two arrays are turned into text with Arrays.toString, so the profiles of the two runs
     * are compared by their contents rather than by object identity.
     */
    static String profile(Emulator game) throws Exception
    {
        Object stats = game.get(game.call("AppHost", "getPlayer"), "motion");
        return java.util.Arrays.toString((int[]) game.get(stats, "counters")) + java.util.Arrays.toString((int[]) game.get(stats, "summary"));
    }

    /**
     * The CONFIRM key alone is not enough here: the current screen's type must also be 27 for this
     * to count as the resume question.
     */
    static boolean asked(Emulator game) throws Exception
    {
        return StartTest.showing(game, InGameMenuTest.CONFIRM) && (Integer) game.get(game.call("ScreenDispatcher", "current"), "type") == 27;
    }

    @Test
    public void savedGameIsResumedAfterARestart() throws Exception
    {
        // The temporary home directory and the file storage mode are both set before the first
        // start, so the second start below reads what the first one wrote.
        File home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        Emulator.rms = "file";
        final Emulator first = Emulator.start("Force-Locale: en");
        assertTrue(first.waitFor(20000, () -> StartTest.showing(first, StartTest.OPTIONS)));
        InGameMenuTest.choose(first, 3);   // vibration off
        InGameMenuTest.choose(first, 6);   // ok
        assertTrue(first.waitFor(15000, () -> StartTest.showing(first, StartTest.MAIN_MENU)));
        first.key(Emulator.FIRE);
        first.key(Emulator.FIRE);
        assertTrue(first.waitFor(10000, () -> StartTest.showing(first, InGameMenuTest.GAME)));
        InGameMenuTest.playTurn(first);
        first.call(player(first), "markDone", 3);   // as if the wedge of category 3 was won
        first.call(player(first), "setFlags", 200);   // a score over 127 is kept in its byte
        String saved = state(first);
        // The done array is copied, so anything the first run does to it later cannot change the
        // expected value.
        boolean[] wedges = ((boolean[]) first.get(player(first), "done")).clone();
        String profile = profile(first);

        // exit with saving, after the confirmation; the program ends
        first.key(InGameMenuTest.BACK);
        InGameMenuTest.choose(first, 4);
        first.key(Emulator.FIRE);

        // No properties are reset, so this run starts on the same home directory and file storage.
        final Emulator game = Emulator.start("Force-Locale: en");
        InGameMenuTest.toMainMenu(game);
        assertEquals("the settings are kept", false, game.call(game.call("GameLogic", "preferences"), "isEnabled", (byte) 1));
        assertEquals("the profile is kept", profile, profile(game));
        game.key(Emulator.FIRE);
        assertTrue("asks whether to resume", game.waitFor(5000, () -> asked(game)));
        // Accepts the question with the item it opens on, which resumes the saved game.
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(10000, () -> StartTest.showing(game, InGameMenuTest.GAME)));
        assertEquals(saved, state(game));
        assertArrayEquals(wedges, (boolean[]) game.get(player(game), "done"));

        // leave without saving: the save is still there; declining drops it
        game.key(InGameMenuTest.BACK);
        InGameMenuTest.choose(game, 3);
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(5000, () -> asked(game)));
        // Moves off the default answer to decline, so a new game starts at its mode screen.
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        assertTrue("a new game's mode screen", game.waitFor(5000, () -> StartTest.showing(game, MODE_SCREEN)));
        game.key(InGameMenuTest.BACK);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
        // Starting again goes straight to the mode screen, which shows that declining removed the
        // save.
        game.key(Emulator.FIRE);
        assertTrue("no more question", game.waitFor(5000, () -> StartTest.showing(game, MODE_SCREEN)));
    }
}
