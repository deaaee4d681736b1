/*
 * Starts the game with more-games properties that name two products, one with only a buy link and
 * one with only a catalogue link. Each entry is followed from the main menu through the leave
 * confirmation. A message listener registered before the start collects what the host is told, and
 * the test polls those texts for each product's link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** With the more-games properties set, the list opens, an entry asks to leave, the host gets the link. */
public class MoreGamesTest
{
    static final int LIST = 15 * 8193, CONFIRM = 12 * 8193;

    @Test
    public void aChosenGameOpensItsLinkAfterTheConfirmation() throws Exception
    {
        // Vector's methods are synchronized, since the listener may add texts from another thread
        // while the test reads them.
        final List<String> requests = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.add(text));
        final Emulator game = Emulator.start("Force-Locale: en", "MG_PRODUCTS: game4, game2",
                "MG_BUYURI_game4: http://example.com/buy/4", "MG_CATURI_game2: http://example.com/cat/2");
        assertTrue(game.waitFor(20000, () -> InfoTest.showing(game, StartTest.OPTIONS)));
        while (StartTest.selected(game) < 6)
        {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(15000, () -> InfoTest.showing(game, InfoTest.MAIN_MENU)));

        InfoTest.choose(game, -42);
        assertTrue("the more-games list opens", game.waitFor(5000, () -> InfoTest.showing(game, LIST)));
        Object screen = InfoTest.screen(game);
        // The two products in MG_PRODUCTS give itemCount 2, with game4 first as listed.
        assertEquals("the list holds the JAD's products in its order", 2, game.get(screen, "itemCount"));
        Object[] items = (Object[]) game.get(screen, "items");
        assertEquals("game4", game.call("GameController", "toJavaString", game.get(items[0], "sku")));

        // game4 has only a buy link: one button, which asks to leave the game first
        Object buttons = game.call("GameLogic", "listAt", game.get(screen, "content"), 4);
        assertEquals(1, game.get(buttons, "count"));
        assertTrue((Boolean) game.get(game.call(buttons, "itemAt", 0), "visible"));
        game.key(Emulator.FIRE);
        assertTrue("leave the game?", game.waitFor(5000, () -> InfoTest.showing(game, CONFIRM)));
        game.key(Emulator.FIRE);
        assertTrue("the host is asked to open the link",
                game.waitFor(5000, () -> requests.toString().contains("http://example.com/buy/4")));

        // game2 has only a catalogue link
        game.key(-7);
        // Back returns from the confirmed request to the list, where DOWN then moves to game2.
        assertTrue(game.waitFor(5000, () -> InfoTest.showing(game, LIST)));
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(5000, () -> InfoTest.showing(game, CONFIRM)));
        game.key(Emulator.FIRE);
        assertTrue(game.waitFor(5000, () -> requests.toString().contains("http://example.com/cat/2")));
    }
}
