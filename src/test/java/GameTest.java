import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start a game from the main menu's set-up and play it to its end. Two players play the
 * classic board by keys and taps: they roll, pick the path a computer would pick (once another
 * path, by taps on its end square) and answer (right, by a tap once, and each wrong once, so the
 * turn passes).
 */
public class GameTest
{
    /**
     * Screen chunk numbers. showing() compares them as chunk × 8193.
     */
    static final int MAIN_MENU = 7, SETUP = 24, MODE = 26, SCENE = 25;
    static final int ROLL = 18, MOVE = 4, ANSWER = 8, GAME_OVER = 11;

    Emulator game;

    Object screen() throws Exception
    {
        return game.call("ScreenDispatcher", "current");
    }

    boolean showing(int chunk) throws Exception
    {
        // A screen counts as shown only once its phase is 6, not merely when its key matches.
        return (Integer) game.get(screen(), "key") == chunk * 8193 && (Integer) game.get(screen(), "phase") == 6;
    }

    void choose(int index) throws Exception
    {
        Object list = game.get(screen(), "menuList");
        // One key per step until the list reaches the index. An index the list cannot select never
        // ends the loop.
        while ((Integer) game.get(list, "selected") != index)
        {
            game.key((Integer) game.get(list, "selected") < index ? Emulator.DOWN : Emulator.UP);
        }
        game.key(Emulator.FIRE);
    }

    Object battle() throws Exception
    {
        return game.get("GameLogic", "battleState");
    }

    Object machine() throws Exception
    {
        return game.get(game.get("GameLogic", "gameData"), "machine");
    }

    int state() throws Exception
    {
        return (Integer) game.get(machine(), "current");
    }

    Object player() throws Exception
    {
        return game.call(battle(), "getCurrentSlot");
    }

    int active() throws Exception
    {
        return (Integer) game.get(battle(), "activeIndex");
    }

    /** Waits until the player has something to do, or the game is over. */
    int next() throws Exception
    {
        // Waits up to 90 s. MOVE counts unless movePhase is 1, and ANSWER only in trial mode
        // before the reveal. Any other state counts after 2.5 s unchanged.
        assertTrue("the game goes on", game.waitFor(90000, () -> state() == GAME_OVER
                || state() == ROLL || state() == MOVE && (Integer) game.get(current(), "movePhase") != 1
                || state() == ANSWER && (Boolean) game.call("BoardScreen", "isTrialMode") && !(Boolean) game.get(turn(), "revealed")
                || state() != ROLL && state() != MOVE && state() != ANSWER && idle()));
        return state();
    }

    long since;
    int seen = -1;

    /** Another state of the human's turn that waits for fire (a popup or the category chooser). */
    boolean idle() throws Exception
    {
        // The timer restarts when the state changes. Callers set seen to -1 after acting so a
        // repeated state waits again.
        if (state() != seen)
        {
            seen = state();
            since = System.currentTimeMillis();
        }
        return System.currentTimeMillis() - since > 2500;
    }

    Object current() throws Exception
    {
        return ((Object[]) game.get(machine(), "states"))[state()];
    }

    Object turn() throws Exception
    {
        return game.get(battle(), "counters");
    }

    /** A point of a group's content on the screen, found from the group's place in the tree. */
    int[] onScreen(Object group, int x, int y) throws Exception
    {
        for (Object s = group; s != null; s = game.get(s, "parent"))
        {
            // Each ancestor adds its place minus its scroll offset.
            x += (Short) game.get(s, "x") - (Short) game.get(s, "offsetX");
            y += (Short) game.get(s, "y") - (Short) game.get(s, "offsetY");
        }
        return new int[] {x, y};
    }

    /** Where a square of the board is on the screen, or null when it is not on view. */
    int[] spot(Object board, Object square) throws Exception
    {
        int point = (Integer) game.call(board, "positionOf", square);
        // positionOf packs x in the high 16 bits and a signed y in the low 16. For example,
        // 0x006400C8 gives x 100, y 200.
        int[] at = onScreen(board, point >> 16, (short) point);
        // above the menu button
        return at[0] >= 0 && at[0] < 360 && at[1] >= 0 && at[1] < 560 ? at : null;
    }

    /**
     * The first of the given offered paths whose end square is on view and holds still there (no
     * pan runs, and two reads a short while apart agree), as {path, x, y}; null when none is by
     * the bound.
     */
    int[] steadyEnd(Object b, int... paths) throws Exception
    {
        Object board = game.get(game.get(game.call("GameController", "screen"), "field"), "board");
        Object[] allPaths = (Object[]) game.get(b, "paths");
        int[][] found = new int[1][];
        // Up to 8 s. Each try reads every end square twice, 300 ms apart.
        game.waitFor(8000, () -> {
            int[][] before = new int[paths.length][];
            for (int k = 0; k < paths.length; k++)
            {
                before[k] = spot(board, game.call("GameLogic", "lastCharOf", allPaths[paths[k]]));
            }
            Thread.sleep(300);
            found[0] = null;
            for (int k = 0; k < paths.length && found[0] == null; k++)
            {
                int[] at = spot(board, game.call("GameLogic", "lastCharOf", allPaths[paths[k]]));
                // A spot counts only if both reads agree and no path mover runs, so a tap hits
                // where the square stays.
                if (at != null && java.util.Arrays.equals(at, before[k]) && !(Boolean) game.call("PathMover", "isMoving"))
                {
                    found[0] = new int[] {paths[k], at[0], at[1]};
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Picks another offered path by a tap on its end square, and takes it by a second tap; false
     * when no other path's end, or the picked path's end after the view moves, comes on view (the
     * path is then taken by fire).
     */
    boolean tapPath(Object b) throws Exception
    {
        int from = (Integer) game.get(b, "target");
        // The candidates are paths 0 to resultCode − 1 other than the one currently targeted.
        int[] end = steadyEnd(b, java.util.stream.IntStream.range(0, (Integer) game.get(b, "resultCode")).filter(i -> i != from).toArray());
        if (end == null)
        {
            return false;
        }
        game.tap(end[1], end[2]);
        int picked = end[0];
        assertTrue("a tap on the end square of a path picks it", game.waitFor(5000, () -> (Integer) game.get(b, "target") == picked));
        end = steadyEnd(b, picked);
        if (end == null)
        {
            return false;
        }
        game.tap(end[1], end[2]);
        assertTrue("a second tap takes it", game.waitFor(5000, () -> state() != MOVE
                || (Integer) game.get(current(), "movePhase") == 1));
        return true;
    }

    void answer(boolean right, boolean byTap) throws Exception
    {
        int correct = (Integer) game.get(turn(), "answer");
        // A wrong answer is the next index after the right one, wrapping: right 2 of 3 choices
        // gives 0.
        int want = right ? correct : (correct + 1) % (Integer) game.get(turn(), "choiceCount");
        if (byTap)
        {
            Object cell = ((Object[]) game.get(game.get(game.call("GameController", "screen"), "boardView"), "slots"))[want];
            // Taps the centre of the answer's cell.
            int[] at = onScreen(cell, (Short) game.get(cell, "width") / 2, (Short) game.get(cell, "height") / 2);
            game.tap(at[0], at[1]);
            return;
        }
        while ((Integer) game.get(turn(), "selection") != want)
        {
            game.key((Integer) game.get(turn(), "selection") < want ? Emulator.DOWN : Emulator.UP);
        }
        game.key(Emulator.FIRE);
    }

    @Test
    public void playsAGameFromTheSetUpToItsEnd() throws Exception
    {
        game = Emulator.start("Force-Locale: en");
        assertTrue(game.waitFor(20000, () -> showing(13)));
        choose(6);
        assertTrue("main menu", game.waitFor(15000, () -> showing(MAIN_MENU)));
        choose(2);
        assertTrue("the set-up", game.waitFor(5000, () -> showing(SETUP)));
        Object players = game.call("GameLogic", "listAt", game.call("GameController", "openState", SETUP * 8193), 5);
        game.key(Emulator.DOWN);
        game.key(Emulator.RIGHT);
        // Index 0 of the players' list is 2 players and index 1 is 3.
        assertEquals("right on the players' row picks 3 players", 1, (int) (Integer) game.get(players, "selected"));
        game.key(Emulator.LEFT);
        assertEquals("left goes back to 2", 0, (int) (Integer) game.get(players, "selected"));
        choose(2);
        assertTrue("the mode screen", game.waitFor(5000, () -> showing(MODE)));
        Object setup = game.call("GameController", "currentActor");
        assertEquals("two players", 2, (int) (Integer) game.call(setup, "countMask", 1));
        // a game of 2 wedges (the set-up's wedge count, 6 by default) keeps the test short
        game.call(setup, "setPending", 2);
        choose(0);
        assertTrue("the game scene", game.waitFor(10000, () -> showing(SCENE) && machine() != null));

        boolean[] wrongDone = new boolean[2];
        boolean tappedAnswer = false, tappedPath = false;
        // The whole game must finish within 420 s.
        long end = System.currentTimeMillis() + 420000;
        while (next() != GAME_OVER)
        {
            assertTrue("the game ends in time (state " + state() + ", square " + game.get(player(), "currentStep") + ", wedges "
                    + java.util.Arrays.toString((boolean[]) game.get(player(), "done")) + ")", System.currentTimeMillis() < end);
            Object player = player();
            int state = state();
            int p = active();
            if (state == MOVE)
            {
                Object b = battle();
                int best = (Integer) game.call("GameLogic", "bestOptionIndex", game.get(b, "resultCode"),
                        game.get(b, "paths"), game.get(b, "board"), player);
                // A tap is tried on each move until one path is taken by tap. After that, and
                // whenever the tap fails, keys pick the best path.
                if (tappedPath || !(tappedPath = tapPath(b)))
                {
                    // At most 14 RIGHT presses. Fire is pressed even if the best path was not
                    // reached.
                    for (int i = 0; i < 14 && (Integer) game.get(b, "target") != best; i++)
                    {
                        game.key(Emulator.RIGHT);
                    }
                    game.key(Emulator.FIRE);
                }
            }
            else if (state == ANSWER)
            {
                int category = (Integer) game.get(turn(), "id");
                short square = (Short) game.get(player, "currentStep");
                boolean wedgeSquare = (Integer) game.call("GameLogic", "slotType", square) == 1
                        && !(Boolean) game.call(player, "isDone", category);
                // Each player's first answer is wrong, so the turn passes and both players play.
                if (!wrongDone[p])
                {
                    wrongDone[p] = true;
                    answer(false, false);
                    assertTrue("a wrong answer passes the turn", game.waitFor(15000, () -> active() == 1 - p));
                    continue;
                }
                // Only the first right answer is given by tap. Later ones use keys.
                answer(true, !tappedAnswer);
                tappedAnswer = true;
                if (wedgeSquare)
                {
                    assertTrue("a right answer on a wedge square of a missing category wins it",
                            game.waitFor(15000, () -> (Boolean) game.call(player, "isDone", category)));
                }
                else
                {
                    // 1.5 s is allowed for a turn pass to show before checking that the turn was
                    // kept.
                    Thread.sleep(1500);
                    assertEquals("a right answer keeps the turn", p, active());
                }
            }
            else
            {
                game.key(Emulator.FIRE);
            }
            // Resets idle() so the next state gets its full wait.
            seen = -1;
        }
        assertTrue("both players took turns", wrongDone[0] && wrongDone[1]);
        assertTrue("a path was picked by a tap", tappedPath);
        Object winner = player();
        assertTrue("the winner holds every wedge", (Boolean) game.call(winner, "isExhausted"));
        // Square 0 is the hub.
        assertEquals("and stands on the hub", 0, (short) (Short) game.get(winner, "currentStep"));
        Object results = game.get(game.call("GameController", "screen"), "results");
        assertTrue("the results page opens", game.waitFor(5000, () -> (Boolean) game.get(results, "open")));
        String caption = (String) game.call("GameController", "toJavaString", game.get(game.get(results, "title"), "text"));
        assertTrue("with a caption", caption.length() > 0);
        Thread.sleep(1000);
        assertEquals("the game stays over", GAME_OVER, state());
        game.key(Emulator.FIRE);
        assertTrue("fire starts a new game", game.waitFor(10000, () -> !(Boolean) game.get(results, "open")
                && state() != GAME_OVER && !(Boolean) game.call(player(), "isExhausted")));
        // Key code -7 is the back key here.
        game.key(-7);
        assertTrue("back opens the in-game menu", game.waitFor(10000, () -> showing(10)));
    }
}
