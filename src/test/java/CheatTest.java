import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: cheat codes typed on the keypad ("* # * #", then a code's digits) from the main menu. */
public class CheatTest
{
    static final int STAR = 42, HASH = 35;

    static void type(Emulator game, int... keys) throws Exception
    {
        for (int key : keys)
        {
            game.key(key);
        }
    }

    static boolean on(Emulator game, int code) throws Exception
    {
        return (Boolean) game.get(((Object[]) game.call("AppHost", "getSprites"))[code], "active");
    }

    static boolean entering(Emulator game) throws Exception
    {
        return (Boolean) game.get(game.get(game.get("GameLogic", "gameData"), "detector"), "matching");
    }

    @Test
    public void codesTypedFromTheMainMenu() throws Exception
    {
        final Emulator game = Emulator.start("Force-Locale: en");
        assertTrue(game.waitFor(20000, () -> StartTest.showing(game, StartTest.OPTIONS)));
        while (StartTest.selected(game) < 6)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        assertTrue("the main menu", game.waitFor(15000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
        final int mode = (Integer) game.get("GameLogic", "modeSlots");

        // the trigger opens code entry: the root controller's mode slots are swapped to 0
        type(game, STAR, HASH, STAR, HASH);
        assertTrue(entering(game));
        assertEquals(0, game.get("GameLogic", "modeSlots"));
        // code 15 ("0 0 1 5", the turn-skip switch StateMachine reads) toggles on; entry ends
        type(game, '0', '0', '1', '5');
        assertTrue("code 15 is in effect", on(game, 15));
        assertFalse(entering(game));
        assertEquals(mode, game.get("GameLogic", "modeSlots"));
        assertTrue("the menu did not act on the digits", StartTest.showing(game, StartTest.MAIN_MENU));
        assertFalse("the '5' left no item held down", (Boolean) game.get(game.get("Sprite", "focus"), "pressed"));

        // a wrong code does nothing and ends the entry at its first wrong digit
        type(game, STAR, HASH, STAR, HASH, '9', '9');
        assertFalse(entering(game));
        for (int code = 0; code < 24; code++)
        {
            assertEquals("code " + code, code == 15, on(game, code));
        }

        // a partial code is cancelled after 3 s without a key; its last digit then does nothing
        type(game, STAR, HASH, STAR, HASH, '0', '0', '0');
        assertTrue(entering(game));
        Thread.sleep(3500);
        assertFalse(entering(game));
        assertEquals(mode, game.get("GameLogic", "modeSlots"));
        type(game, '7');
        assertFalse(on(game, 7));
    }
}
