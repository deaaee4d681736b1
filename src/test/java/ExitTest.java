import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu: declining the prompt goes back, confirming ends the MIDlet with the settings saved. */
public class ExitTest
{
    /**
     * Chunk 12 in the chunk × 8193 key form that screens are compared by.
     */
    static final int CONFIRM = 12 * 8193;

    @Test
    public void declinesThenConfirmsTheExit() throws Exception
    {
        final Emulator game = Emulator.start("Force-Locale: en");
        assertTrue(game.waitFor(20000, () -> StartTest.showing(game, StartTest.OPTIONS)));
        LanguageTest.choose(game, -77);
        LanguageTest.choose(game, -79);
        assertTrue(game.waitFor(15000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));

        LanguageTest.choose(game, -39);
        assertTrue("the exit prompt", game.waitFor(5000, () -> StartTest.showing(game, CONFIRM)));
        // DOWN then FIRE picks the second choice of the prompt, which declines.
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        assertTrue("no: back to the main menu", game.waitFor(5000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
        assertFalse((Boolean) game.get(game.midlet, "destroyed"));

        // Fetched while the game runs. Its name is the record read after the exit.
        Object page = game.get(game.call("AppHost", "getPages"), "menuPage");
        LanguageTest.choose(game, -39);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, CONFIRM)));
        game.key(Emulator.FIRE);
        // notifyDestroyed marks the MIDlet destroyed, and MicroEmulator puts its launcher in its place
        assertTrue("yes: the MIDlet is destroyed", game.waitFor(5000, () -> (Boolean) game.get(game.midlet, "destroyed")));
        assertNotSame(game.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        // The game's own loop must stop too, not only the MIDlet be marked destroyed.
        assertFalse("the main loop ended", (Boolean) game.get(game.get("GameLogic", "events"), "running"));

        // the settings record holds the vibration choice made at the start (language short, sound, vibration)
        byte[] record = (byte[]) game.call("GameController", "loadRecordBytes", game.get(page, "name"));
        // Bytes 12 and 13 are read as one big-endian short, the language. Byte 15 is vibration.
        assertEquals(11, record[12] << 8 | record[13]);
        assertEquals(0, record[15]);
    }
}
