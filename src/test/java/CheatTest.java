import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cheat codes typed on the keypad ("* # * #", then a code's digits), from the main menu and in
 * a running game.
 */
public class CheatTest
{
    /**
     * These are the character codes of '*' and '#', which keyPressed takes as the key codes of
     * those keys.
     */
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
        // The array of key sequences is indexed by code number. Each sequence's "active" flag says
        // whether the code is on.
        return (Boolean) game.get(((Object[]) game.call("AppHost", "getKeySequences"))[code], "active");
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
        // Only DOWN is pressed, so this assumes the options list starts at or above item 6.
        while (StartTest.selected(game) < 6)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        assertTrue("the main menu", game.waitFor(15000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
        // Kept to check that ending code entry restores the mode slots.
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
        // The last digit must not leave the focused item pressed, or the menu would act on
        // release.
        assertFalse("the '5' left no item held down", (Boolean) game.get(game.get("Sprite", "focus"), "pressed"));

        // a wrong code does nothing and ends the entry at its first wrong digit
        type(game, STAR, HASH, STAR, HASH, '9', '9');
        assertFalse(entering(game));
        // Codes 0 to 23 are checked: the wrong code switched nothing on, and 15 stayed on.
        for (int code = 0; code < 24; code++)
        {
            assertEquals("code " + code, code == 15, on(game, code));
        }

        // a partial code is cancelled after 3 s without a key; its last digit then does nothing
        type(game, STAR, HASH, STAR, HASH, '0', '0', '0');
        assertTrue(entering(game));
        // 3.5 s is half a second past the 3 s timeout.
        Thread.sleep(3500);
        assertFalse(entering(game));
        assertEquals(mode, game.get("GameLogic", "modeSlots"));
        // With entry cancelled, '7' is an ordinary key and switches code 7 on only if wrongly
        // counted as a digit.
        type(game, '7');
        assertFalse(on(game, 7));
    }

    @Test
    public void codesActOnTheRunningGame() throws Exception
    {
        final GameTest g = new GameTest();
        final Emulator game = g.game = Emulator.start("Force-Locale: en");
        assertTrue(game.waitFor(20000, () -> g.showing(13)));
        g.choose(6);
        assertTrue("main menu", game.waitFor(15000, () -> g.showing(GameTest.MAIN_MENU)));
        // with no game running a code for the game changes nothing more
        type(game, STAR, HASH, STAR, HASH, '0', '0', '1', '7', '1', '0', '3', '1');
        assertTrue(!entering(game) && g.showing(GameTest.MAIN_MENU) && g.battle() == null && g.machine() == null);
        // a game of two human players
        g.choose(2);
        assertTrue("the set-up", game.waitFor(5000, () -> g.showing(GameTest.SETUP)));
        g.choose(2);
        assertTrue("the mode screen", game.waitFor(5000, () -> g.showing(GameTest.MODE)));
        g.choose(0);
        assertTrue("the game scene", game.waitFor(10000, () -> g.showing(GameTest.SCENE) && g.machine() != null));
        // seen is reset after each fire so that idle() restarts its 2.5 s wait for the next state.
        while (g.next() != GameTest.MOVE)
        {
            game.key(Emulator.FIRE);
            g.seen = -1;
        }
        // 16 with 3 while the paths are offered: the player's index becomes 3, the paths are
        // offered again
        type(game, STAR, HASH, STAR, HASH, '0', '0', '1', '6', '3');
        assertTrue("16", game.waitFor(10000, () -> (Integer) game.get(g.player(), "index") == 3
                && g.state() == GameTest.MOVE && (Integer) game.get(g.battle(), "target") >= 0));
        // 17 with 1031: player 1 stands on square 31, and the only path offered from there (the
        // move's steps are used up) stays on it
        type(game, STAR, HASH, STAR, HASH, '0', '0', '1', '7', '1', '0', '3', '1');
        assertTrue("17", game.waitFor(10000, () -> g.state() == GameTest.MOVE
                && (Short) game.get(game.call(g.battle(), "getSlot", 0), "currentStep") == 31
                && (Integer) game.get(g.battle(), "resultCode") == 1
                && (Short) game.call("GameLogic", "lastCharOf", game.call(g.battle(), "currentPath")) == 31));
        // 17 with 1000: player 1 goes onto the hub, where a player without every wedge is asked a
        // question of one of the six categories (answered by 18 below)
        type(game, STAR, HASH, STAR, HASH, '0', '0', '1', '7', '1', '0', '0', '0');
        assertTrue("17 to the hub", game.waitFor(10000, () -> g.state() == GameTest.MOVE
                && (Short) game.get(game.call(g.battle(), "getSlot", 0), "currentStep") == 0));
        // The characters '8' and '9' complete codes 18 and 19.
        for (char code = '8'; code <= '9'; code++)
        {
            // At most 20 presses are used to reach an unrevealed question.
            for (int i = 0; i < 20 && g.next() != GameTest.ANSWER; i++)
            {
                game.key(Emulator.FIRE);
                g.seen = -1;
            }
            assertTrue("a question", g.state() == GameTest.ANSWER && (Integer) game.get(g.turn(), "id") < 6);
            // 18 presses the right answer, 19 a wrong one (which passes the turn)
            type(game, STAR, HASH, STAR, HASH, '0', '0', '1', code);
            final boolean right = code == '8';
            // A right answer leaves the turn at index 0 with the selection on the answer. A wrong
            // one passes it to index 1.
            assertTrue("1" + code, game.waitFor(15000, () -> (Boolean) game.get(g.turn(), "revealed")
                    && g.active() == (right ? 0 : 1)
                    && right == game.get(g.turn(), "selection").equals(game.get(g.turn(), "answer"))));
            g.seen = -1;
        }
    }
}
