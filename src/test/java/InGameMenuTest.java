import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu (Back in a game) and coming back to the game after it was hidden. */
public class InGameMenuTest
{
    /**
     * Screen keys as StartTest.showing compares them; BACK is the key code the game takes as Back.
     */
    static final int GAME = 25 * 8193, PAUSE_MENU = 10 * 8193, CONFIRM = 12 * 8193, BACK = -7;

    /** From a fresh start through the options prompt to the main menu, or straight to it. */
    static void toMainMenu(final Emulator game) throws Exception
    {
        // The options prompt may or may not come before the main menu, so either screen counts as
        // started.
        assertTrue(game.waitFor(20000, () -> StartTest.showing(game, StartTest.OPTIONS) || StartTest.showing(game, StartTest.MAIN_MENU)));
        if (StartTest.showing(game, StartTest.OPTIONS))
        {
            // Entry 6 of the options list goes on to the main menu; the selection is stepped down
            // until it reaches it.
            while (StartTest.selected(game) < 6)
            {
                game.key(Emulator.DOWN);
            }
            game.key(Emulator.FIRE);
        }
        assertTrue("the main menu", game.waitFor(15000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
    }

    static Object battle(Emulator game) throws Exception
    {
        return game.get("GameLogic", "battleState");
    }

    /**
     * Plays the current turn with fire, answering wrong (a right one keeps the turn), until the
     * turn count moves on.
     */
    static void playTurn(final Emulator game) throws Exception
    {
        // The count before this turn; the loop ends once it moves on, or after 40 s.
        final int turn = (Integer) game.get(battle(game), "turnCount");
        long end = System.currentTimeMillis() + 40000;
        while ((Integer) game.get(battle(game), "turnCount") == turn && System.currentTimeMillis() < end)
        {
            final Object question = game.get(battle(game), "counters");
            // State 8 with the answer still hidden is an open question; a right answer would keep
            // the turn, so a wrong one is steered to.
            if ((Integer) game.get(game.get(game.get("GameLogic", "gameData"), "machine"), "current") == 8
                    && !(Boolean) game.get(question, "revealed"))
            {
                // The choice after the right one, wrapping round: answer 2 of 3 choices gives 0.
                // With more than one choice it never equals the answer.
                final int wrong = ((Integer) game.get(question, "answer") + 1) % (Integer) game.get(question, "choiceCount");
                if ((Integer) game.get(question, "selection") != wrong)
                {
                    // One step toward the wrong choice, then the selection is read again before
                    // fire.
                    game.key((Integer) game.get(question, "selection") < wrong ? Emulator.DOWN : Emulator.UP);
                    continue;
                }
            }
            // Anywhere else fire moves the turn on; the pause gives the game time to react before
            // the count is read.
            game.key(Emulator.FIRE);
            Thread.sleep(600);
        }
        assertEquals("a turn was played", turn + 1, game.get(battle(game), "turnCount"));
    }

    /** Picks entry n of the list on view. */
    static void choose(Emulator game, int n) throws Exception
    {
        while (StartTest.selected(game) < n)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
    }

    @Test
    public void menuInAGameAndBackAfterHiding() throws Exception
    {
        final Emulator game = Emulator.start("Force-Locale: en");
        toMainMenu(game);
        game.key(Emulator.FIRE);   // classic
        game.key(Emulator.FIRE);   // start
        assertTrue("the game", game.waitFor(10000, () -> StartTest.showing(game, GAME)));

        // Back opens the in-game menu; its first entry closes it and the game plays on
        game.key(BACK);
        assertTrue("the in-game menu", game.waitFor(5000, () -> StartTest.showing(game, PAUSE_MENU)));
        game.key(Emulator.FIRE);
        assertTrue("back in the game", game.waitFor(5000, () -> StartTest.showing(game, GAME)));
        playTurn(game);

        // a tap on the scene's menu button opens it too (touch screens have no Back key)
        game.tap(40, 590);
        assertTrue("the menu button", game.waitFor(5000, () -> StartTest.showing(game, PAUSE_MENU)));

        // restart, after the confirmation: the piece is back on the start square
        final Object piece = ((Object[]) game.get(battle(game), "slots"))[0];
        // playTurn moved the piece off the start square, so the reset below can be seen.
        assertTrue((Short) game.get(piece, "currentStep") != 0);
        // Entry 1 of the in-game menu restarts, after a confirmation.
        choose(game, 1);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, CONFIRM)));
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, GAME)));
        // The piece read before the restart is checked, so restart has to reset that same object.
        assertEquals((short) 0, game.get(piece, "currentStep"));

        // hidden and shown again (canvas, then the MIDlet): the game comes back paused on the menu
        Object view = game.get(game.midlet, "view");
        // Hidden first, then shown, in the order the platform calls them.
        game.call(view, "hideNotify");
        game.call(view, "showNotify");
        assertTrue("the menu after showNotify", game.waitFor(5000, () -> StartTest.showing(game, PAUSE_MENU)));
        assertNotNull("the game is under it", battle(game));
        // Back also closes the menu, as entry 0 did above.
        game.key(BACK);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, GAME)));
        // The same round trip through the MIDlet lifecycle must also come back paused on the menu.
        game.call(game.midlet, "pauseApp");
        game.call(game.midlet, "startApp");
        assertTrue("the menu after startApp", game.waitFor(5000, () -> StartTest.showing(game, PAUSE_MENU)));

        // go to the main menu (without saving), after the confirmation
        choose(game, 3);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, CONFIRM)));
        game.key(Emulator.FIRE);
        assertTrue("the main menu", game.waitFor(5000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
    }
}
