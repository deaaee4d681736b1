/*
 * Records five answers straight into the local player's statistics, then checks the figures the
 * statistics screen derives from them. It then resets the statistics from the options, confirms,
 * and checks that the same statistics object and the screen both read zero. Menu items are found
 * by their state value rather than by their position, and each label is read from its character
 * array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Answers are counted in the profile's statistics, shown by the statistics screen and cleared by the reset. */
public class StatisticsTest
{
    static final int STATISTICS = 23 * 8193, CONFIRM = 12 * 8193, MAIN_MENU = 7 * 8193;

    /** The text of a text box of the screen on view (content slot). */
    static String label(Emulator game, int slot) throws Exception
    {
        Object content = game.get(game.call("ScreenDispatcher", "current"), "content");
        short[] chars = (short[]) game.get(game.get(game.call("GameLogic", "labelAt", content, slot), "text"), "chars");
        StringBuilder text = new StringBuilder();
        // Stops at the first zero or at the end of the array, whichever comes first.
        for (int i = 0; i < chars.length && chars[i] != 0; i++)
        {
            text.append((char) chars[i]);
        }
        return text.toString();
    }

    /** Moves the selection of the menu on view to the item that runs command, and runs it. */
    static void choose(Emulator game, int command) throws Exception
    {
        Object list = game.get(game.call("ScreenDispatcher", "current"), "menuList");
        int target = 0;
        while ((Short) game.get(game.call(list, "itemAt", target), "state") != command)
        {
            target++;
        }
        // Presses at most 20 keys and stops early once the selection reaches the target item.
        for (int i = 0; i < 20 && (Integer) game.get(list, "selected") != target; i++)
        {
            game.key((Integer) game.get(list, "selected") < target ? Emulator.DOWN : Emulator.UP);
        }
        game.key(Emulator.FIRE);
    }

    /** One answer, recorded in the profile as BattleState.startTurn does when the local player (0) answers. */
    static void answer(Emulator game, int category, boolean right) throws Exception
    {
        Object stats = game.call(game.call("GameController", "getActor"), "getMotion");
        // Passes the right flag twice, once as the answer's result and once as the last argument's
        // neighbour, with 0 and false for the rest.
        game.call(stats, "recordRound", right, category, right, 0, false);
    }

    @Test
    public void answersAreCountedShownAndReset() throws Exception
    {
        final Emulator game = Emulator.start("Force-Locale: en");
        assertTrue(game.waitFor(20000, () -> StartTest.showing(game, StartTest.OPTIONS)));
        choose(game, -79);
        assertTrue("the main menu", game.waitFor(15000, () -> StartTest.showing(game, MAIN_MENU)));

        // Three of the five answers are right: category 0 gets two of three, category 4 one of one
        // and category 2 none of one, so the rate is 3 * 100 / 5 = 60.
        answer(game, 0, true);
        answer(game, 0, true);
        answer(game, 0, false);
        answer(game, 4, true);
        answer(game, 2, false);
        choose(game, -7);
        assertTrue("the statistics", game.waitFor(5000, () -> StartTest.showing(game, STATISTICS)));
        Object tallies = game.get(game.call("GameController", "getActorStats"), "current");
        assertEquals((short) 60, game.call(tallies, "getRate"));
        assertEquals("2 / 3", label(game, 2));
        assertEquals("0 / 1", label(game, 4));
        assertEquals("1 / 1", label(game, 6));
        assertEquals("5", label(game, 8));
        assertEquals("3", label(game, 9));
        assertEquals("60%", label(game, 10));
        // The first two answers form the longest unbroken run of right answers, so the best streak
        // is 2.
        assertEquals("best streak", "2", label(game, 11));
        assertEquals("Nature & Science", label(game, 12));
        assertEquals("Past Times", label(game, 13));

        choose(game, -79);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, MAIN_MENU)));
        choose(game, -30);
        assertTrue("the options", game.waitFor(5000, () -> StartTest.showing(game, StartTest.OPTIONS)));
        choose(game, -122);
        assertTrue("the reset asks first", game.waitFor(5000, () -> StartTest.showing(game, CONFIRM)));
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, MAIN_MENU)));
        // Reads the tallies object fetched before the reset, so this checks that this same object
        // was cleared.
        assertEquals((short) 0, game.call(tallies, "getTotalAttempts"));
        choose(game, -7);
        assertTrue(game.waitFor(5000, () -> StartTest.showing(game, STATISTICS)));
        assertEquals("0 / 0", label(game, 2));
        assertEquals("0%", label(game, 10));
        assertEquals("0", label(game, 11));
        // With no answers recorded, the category label shows a dash instead of a name.
        assertEquals("-", label(game, 12));
    }
}
