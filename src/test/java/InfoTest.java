/*
 * Drives the emulated game through its main menu into the help and about screens, checking texts,
 * scrolling, the Back key and the version shown. A screen is recognised by polling the
 * dispatcher's current screen, and menu entries are picked by the command in their item state
 * rather than by position. The version is checked twice: once with the descriptor the game started
 * with, and once after the test rewrites MIDlet-Version inside the running emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help and about screens show their texts, scroll long ones, go back, show the version. */
public class InfoTest
{
    /**
     * These screen keys are compared with the current screen's key field; MoreGamesTest uses
     * MAIN_MENU too.
     */
    static final int MAIN_MENU = 7 * 8193, ABOUT = 8 * 8193, HELP = 9 * 8193;

    static Object screen(Emulator game) throws Exception
    {
        return game.call("ScreenDispatcher", "current");
    }

    static boolean showing(Emulator game, int key) throws Exception
    {
        // A screen counts as shown only when its key matches and its phase is 6; a matching key at
        // any other phase does not count.
        return (Integer) game.get(screen(game), "key") == key && (Integer) game.get(screen(game), "phase") == 6;
    }

    /** Chooses the main menu entry that runs the command. */
    static void choose(Emulator game, int command) throws Exception
    {
        Object list = game.get(screen(game), "menuList");
        // Presses DOWN until the selected item's state equals command, with no limit, so the
        // command must be one the list holds.
        while ((Short) game.get(game.call(list, "itemAt", game.get(list, "selected")), "state") != command)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
    }

    static String text(Emulator game, Object textBox) throws Exception
    {
        return (String) game.call("GameController", "toJavaString", game.get(textBox, "text"));
    }

    static String version(Emulator game) throws Exception
    {
        return text(game, game.call(game.get(screen(game), "content"), "getSlot", 3));
    }

    static void openAbout(final Emulator game) throws Exception
    {
        choose(game, -38);
        assertTrue("the about screen opens", game.waitFor(5000, () -> showing(game, ABOUT)));
    }

    static void back(final Emulator game) throws Exception
    {
        game.key(-7);
        assertTrue("back to the main menu", game.waitFor(5000, () -> showing(game, MAIN_MENU)));
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception
    {
        final Emulator game = Emulator.start("Force-Locale: en", "MIDlet-Version: 1.0.0");
        assertTrue(game.waitFor(20000, () -> showing(game, StartTest.OPTIONS)));
        while (StartTest.selected(game) < 6)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(15000, () -> showing(game, MAIN_MENU)));

        // MG_PRODUCTS is NULL in the JAD: the more-games entry is not in the main menu
        Object menu = game.get(screen(game), "menuList");
        // count is read again on every pass, and no entry may carry -42, the command MoreGamesTest
        // uses to open the more-games list.
        for (int i = 0; i < (Integer) game.get(menu, "count"); i++)
        {
            assertFalse((Short) game.get(game.call(menu, "itemAt", i), "state") == -42);
        }

        choose(game, -37);
        assertTrue("the help screen opens", game.waitFor(5000, () -> showing(game, HELP)));
        Object view = game.call(screen(game), "textView");
        Object viewport = game.get(view, "viewport");
        assertTrue("the long help text shows its arrows", (Boolean) game.get(game.get(view, "nextArrow"), "visible"));
        assertTrue(text(game, game.call(view, "contentAt", 0)).startsWith("Roll the die"));
        game.key(Emulator.DOWN);
        game.key(Emulator.DOWN);
        short line = (Short) game.call(game.call(view, "contentAt", 0), "lineHeight");
        // Two DOWN presses from the top: with a line height of 12 the viewport's offsetY must read
        // 24, and the one UP below brings it back to 12.
        assertEquals("down scrolls the text by a line a key", 2 * line, (short) (Short) game.get(viewport, "offsetY"));
        game.key(Emulator.UP);
        assertEquals("up scrolls back", line, (short) (Short) game.get(viewport, "offsetY"));
        back(game);

        openAbout(game);
        assertEquals("the code's version, the same as the JAD's", "1.0.0", version(game));
        back(game);

        // another MIDlet-Version in the descriptor
        java.lang.reflect.Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
        // getDeclaredField together with setAccessible reaches the field whatever its access, so
        // the emulator's descriptor can be changed while the game runs.
        jad.setAccessible(true);
        ((java.util.jar.Manifest) jad.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes()
                .putValue("MIDlet-Version", "1.2.0");
        openAbout(game);
        // With the descriptor now at 1.2.0, the screen keeps the code's own version and adds
        // -Error to it.
        assertEquals("1.0.0-Error", version(game));
    }
}
