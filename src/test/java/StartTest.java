import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start the game and reach the main menu. */
public class StartTest
{
    static final int OPTIONS = 13 * 8193, LOGO = 5 * 8193, SPLASH = 3 * 8193, MAIN_MENU = 7 * 8193;

    /**
     * Only phase 6 counts, so a wait goes on while the screen with the key is in any other phase.
     */
    static boolean showing(Emulator game, int key) throws Exception
    {
        Object screen = game.call("ScreenDispatcher", "current");
        return (Integer) game.get(screen, "key") == key && (Integer) game.get(screen, "phase") == 6;
    }

    static int selected(Emulator game) throws Exception
    {
        return (Integer) game.get(game.get(game.call("ScreenDispatcher", "current"), "menuList"), "selected");
    }

    @Test
    public void startsThroughTheStartScreensToTheMainMenu() throws Exception
    {
        final Emulator game = Emulator.start("Force-Locale: en");
        assertTrue("the options prompt comes first", game.waitFor(20000, () -> showing(game, OPTIONS)));
        // The selection starts at index 0; one DOWN moves it to 1.
        game.key(Emulator.DOWN);
        assertEquals(1, selected(game));
        // Index 6 is the item pressed to leave the options.
        while (selected(game) < 6)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        // Each wait begins only after the previous one succeeds, so these check the order logo,
        // splash, main menu.
        assertTrue("then the logo", game.waitFor(5000, () -> showing(game, LOGO)));
        assertTrue("then the splash", game.waitFor(5000, () -> showing(game, SPLASH)));
        assertTrue("then the main menu", game.waitFor(5000, () -> showing(game, MAIN_MENU)));
        game.key(Emulator.DOWN);
        assertEquals(1, selected(game));
        // a tap on an item runs it: "Custom game" opens the set-up
        game.tap(180, 214);
        assertTrue("a tap on a menu item", game.waitFor(5000, () -> showing(game, 24 * 8193)));
    }

    static int width(Emulator game, Object font, String text) throws Exception
    {
        // From index 0 to the end, with -1 as the end as drawText below takes it.
        return (Integer) game.call(font, "textWidth", game.call("GameController", "fromJavaString", text), 0, -1);
    }

    /** The texts of the screens are measured as they are drawn, in the style of a menu item. */
    @Test
    public void textIsMeasuredAsItIsDrawn() throws Exception
    {
        final Emulator game = Emulator.start("Force-Locale: en");
        assertTrue(game.waitFor(20000, () -> showing(game, OPTIONS)));
        Object list = game.get(game.call("ScreenDispatcher", "current"), "menuList");
        // The font of the first item's first child, so text is measured in a menu item's style.
        Object font = game.get(game.call(game.call(list, "itemAt", 0), "childAtIndex", 0), "font");
        // drawn to the end from the end: nothing to draw, so no painter is needed
        game.call(font, "drawText", null, game.call("GameController", "fromJavaString", "Ab"), 2, -1, (short) 0, (short) 0);
        assertEquals("a trailing soft hyphen is drawn as '-'", width(game, font, "Ab-"), width(game, font, "Ab\u00ad"));
    }
}
