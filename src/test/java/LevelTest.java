/*
 * Plays the level mode end to end by polling the game's state machine and pressing keys to suit
 * each state. playLevel is the core driver: it answers questions right or wrong as told, dismisses
 * the intro popup, moves the piece, and returns once the results page leads into the next intro.
 * The level and its target are read from the battle state, and a level's best comes from the
 * player's stored counters. Each test gets its own LevelTest, and so its own emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level mode. From the main menu a level game starts with the level's intro; a level is
 * won by coming back to the centre close to the level's target (the next level follows) and
 * failed otherwise (the level is played again); the best result of each level is kept in the
 * profile and shows in the level's HUD the next time.
 */
public class LevelTest
{
    static final int LEVEL_MODE = 28 * 8193, LEVEL_SCENE = 27 * 8193, IN_GAME_MENU = 10 * 8193;
    /**
     * These are values of the state machine's current field that playLevel and the timeout test
     * react to.
     */
    static final int CONFIRM = 12 * 8193, INTRO = 0, MOVE = 4, QUESTION = 8, LEVEL_END = 11;

    final Emulator game;

    /**
     * JUnit builds a new instance for each test method, so every test starts a fresh emulator.
     */
    public LevelTest() throws Exception
    {
        this.game = Emulator.start("Force-Locale: en");
    }

    Object battle() throws Exception
    {
        return game.get("GameLogic", "battleState");
    }

    int level() throws Exception
    {
        // The index is zero-based: the first level reads 0 and the second 1.
        return (Integer) game.call(battle(), "getCellX");
    }

    int state() throws Exception
    {
        return (Integer) game.get(game.get(game.get("GameLogic", "gameData"), "machine"), "current");
    }

    boolean popupOpen() throws Exception
    {
        return (Boolean) game.get(game.get(game.call("GameController", "screen"), "popup"), "open");
    }

    String text(Object textBox) throws Exception
    {
        return (String) game.call("GameController", "toJavaString", game.get(textBox, "text"));
    }

    int best(int level) throws Exception
    {
        // Returns the best result stored in the player's data for level index level.
        return (Integer) game.call(game.call(game.call("AppHost", "getPlayer"), "getMotion"), "getCounter", level);
    }

    void select(int index) throws Exception
    {
        while (StartTest.selected(game) < index)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
    }

    /** Plays the turns of the running level until it ends; answers[i] says how question i is answered. */
    void playLevel(boolean... answers) throws Exception
    {
        final int level = level();
        int asked = 0;
        // Allows 90 s for the whole level; when time runs out the loop falls through to the
        // AssertionError below.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end)
        {
            // state is read once per pass. MOVE always gets FIRE, but the intro gets FIRE only
            // while its popup is open and nothing has been answered yet, because && binds tighter
            // than ||.
            final int state = state();
            if (state == QUESTION && !(Boolean) game.get(game.call(battle(), "getCounters"), "revealed"))
            {
                final Object turn = game.call(battle(), "getCounters");
                final int answer = (Integer) game.get(turn, "answer");
                // Past the end of answers the last flag is reused. A wrong choice is the next
                // index modulo 3, so answer 2 becomes 0 and answer 0 becomes 1.
                final int want = answers[Math.min(asked, answers.length - 1)] ? answer : (answer + 1) % 3;
                final int selected = (Integer) game.get(turn, "selection");
                // Only one key is pressed per pass and the state is read again each time, so the
                // selection is checked afresh before FIRE.
                if (selected < want || selected > 2)
                {
                    game.key(Emulator.DOWN);
                }
                else if (selected > want)
                {
                    game.key(Emulator.UP);
                }
                else
                {
                    game.key(Emulator.FIRE);
                    asked++;
                    // Waiting for the state to leave QUESTION keeps the next pass from answering
                    // the same question and counting it twice.
                    assertTrue(game.waitFor(5000, () -> state() != QUESTION));
                }
            }
            else if (state == LEVEL_END)
            {
                final Object results = game.get(game.call("GameController", "screen"), "results");
                assertTrue("the results page", game.waitFor(3000, () -> (Boolean) game.get(results, "open")));
                game.key(Emulator.FIRE);
                // A won level and a failed one both end here; the caller tells them apart through
                // level().
                assertTrue("the next level's intro", game.waitFor(5000, () -> state() == INTRO));
                return;
            }
            else if (state == MOVE || state == INTRO && popupOpen() && asked == 0)
            {
                // the player takes the path the game offers
                game.key(Emulator.FIRE);
            }
            else
            {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("level " + level + " did not end");
    }

    void startLevelMode() throws Exception
    {
        assertTrue("the main menu", game.waitFor(8000, () -> StartTest.showing(game, StartTest.MAIN_MENU)));
        select(1);
        assertTrue("the level mode screen", game.waitFor(5000, () -> StartTest.showing(game, LEVEL_MODE)));
        select(0);
        assertTrue("the level scene", game.waitFor(8000, () -> StartTest.showing(game, LEVEL_SCENE)));
        // playLevel expects to begin in the intro state with its popup open.
        assertTrue("the intro", game.waitFor(5000, () -> state() == INTRO && popupOpen()));
    }

    @Test
    public void winsALevelFailsTheNextAndSeesTheBestNextTime() throws Exception
    {
        assertTrue(game.waitFor(20000, () -> StartTest.showing(game, StartTest.OPTIONS)));
        // Entry 6 of the options list leads on to the main menu, as in the other tests.
        select(6);
        startLevelMode();
        final Object scene = game.call("GameController", "screen");
        assertEquals("Level 1: reach the centre and answer the final question!",
                text(game.get(game.get(scene, "popup"), "message")));
        assertEquals("level 1's target", 3, game.call(battle(), "getCellY"));

        // a wrong answer at the centre sends the piece out; right answers bring it back
        playLevel(false, true);
        // With false then true, the first question is answered wrong and every later one right;
        // index 1 here means level 1 was won.
        assertEquals("won: level 2 follows", 1, level());
        assertTrue("the result is level 1's best", best(0) >= 1 && best(0) <= 5);

        // a right answer at once ends the level with no question counted: too far from the target
        playLevel(true);
        assertEquals("failed: level 2 again", 1, level());

        // leave the game and start the level mode again: level 1's HUD shows its best
        game.key(-7);
        // Key -7 opens the in-game menu. Its entry 3 leaves for the main menu, and entry 0 of the
        // confirmation agrees.
        assertTrue("the in-game menu", game.waitFor(5000, () -> StartTest.showing(game, IN_GAME_MENU)));
        select(3);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, CONFIRM)));
        select(0);
        startLevelMode();
        assertEquals(0, level());
        // Polled for up to 8 s: label 43 of the level scene must come to show level 1's best as
        // plain digits.
        assertTrue(game.waitFor(8000, () -> text(game.call("GameLogic", "labelAt", game.call("GameController", "openState", LEVEL_SCENE), 43))
                .equals(String.valueOf(best(0)))));
        assertTrue("with the best caption", (Boolean) game.get(game.call("GameLogic", "labelAt", game.call("GameController", "openState", LEVEL_SCENE), 44), "visible"));
    }

    @Test
    public void aQuestionLeftUnansweredRunsOutOfTime() throws Exception
    {
        assertTrue(game.waitFor(20000, () -> StartTest.showing(game, StartTest.OPTIONS)));
        select(6);
        startLevelMode();
        final long end = System.currentTimeMillis() + 20000;
        while (state() != QUESTION)
        {
            assertTrue("the first question", System.currentTimeMillis() < end);
            if (state() == MOVE || state() == INTRO && popupOpen())
            {
                game.key(Emulator.FIRE);
            }
            Thread.sleep(200);
        }
        final Object aux = game.call(game.call(battle(), "getSlot", 0), "getAux");
        final short asked = (Short) game.call(aux, "getTotalAttempts"), right = (Short) game.call(aux, "totalSuccesses");
        final long start = System.currentTimeMillis();
        assertTrue("no answer: the question ends by itself", game.waitFor(20000, () -> state() != QUESTION));
        // Only a lower bound of 10 s is checked, which leaves room under the 12 s limit.
        assertTrue("after the 12 s limit", System.currentTimeMillis() - start > 10000);
        // Attempts and successes were read before the wait, so the timeout must add exactly one
        // attempt and no success.
        assertEquals("it counts as an answer", asked + 1, (short) (Short) game.call(aux, "getTotalAttempts"));
        assertEquals("a wrong one", right, (short) (Short) game.call(aux, "totalSuccesses"));
    }
}
