/**
 * Builds the shared GameData when constructed and exposes its fields through static getters, so
 * other code reaches settings, controllers, the player, both purchase managers and services
 * through AppHost. Every getter dereferences GameLogic.gameData, so the constructor must run
 * before any of them. The instance callbacks react to host events. onTick resets the session once
 * the pending object is ready, and onSoundChanged compares the cached sound flag with the
 * preference and sends a code to the sound controller. handleEvent takes a refresh event and a
 * conditional repaint and leaves every other event to the caller.
 */
public final class AppHost extends SelectMenu
{
    public AppHost()
    {
        GameLogic.gameData = new GameData();
        // setup runs before anything else reads gameData, so the getters below see initialised
        // fields.
        GameLogic.gameData.setup();
        // The preference is cached here so that the first onSoundChanged has a previous state to
        // compare against.
        GameLogic.gameData.soundOn = AppHost.isSoundOn();
        this.init();
    }

    public final void onTick( int time, int dt )
    {
        // Polled on every tick; clearing pending after the reset makes the reset run once for each
        // pending object instead of on every tick.
        if( GameController.isReady( GameLogic.gameData.pending ) )
        {
            this.resetSession();
            GameLogic.gameData.pending = null;
        }
    }

    public static Settings getSettings()
    {
        return GameLogic.gameData.settings;
    }

    public static void setSettings( Settings settings )
    {
        GameLogic.gameData.settings = settings;
    }

    public static GameController getPanel()
    {
        return GameLogic.gameData.panel;
    }

    public static GameController getRoot()
    {
        return GameLogic.gameData.root;
    }

    public static GameController getPages()
    {
        return GameLogic.gameData.pages;
    }

    public static GameController getTimer()
    {
        return GameLogic.gameData.timer;
    }

    public static GameController getMenu()
    {
        return GameLogic.gameData.menu;
    }

    public static GameController getSoundController()
    {
        return GameLogic.gameData.soundController;
    }

    public static GameController getLevel()
    {
        return GameLogic.gameData.level;
    }

    public static Actor getPlayer()
    {
        return GameLogic.gameData.player;
    }

    public static KeySequence[] getKeySequences()
    {
        return GameLogic.gameData.keySequences;
    }

    public final void onEnter()
    {
        // The menu page is reset and saved only while the player is not finished; otherwise the
        // saved pages stay as they are.
        if( !AppHost.getPlayer().isFinished() )
        {
            GameLogic.gameData.pages.resetMenuPage();
            GameLogic.gameData.pages.saveMenuPages();
        }
    }

    public final void onResumed()
    {
        // -83 goes to the root controller: it opens the in-game menu on the shown screen stack
        AppHost.getRoot().handle( -83 );
    }

    public final void onSoundChanged()
    {
        GameController controller = AppHost.getSoundController();
        boolean wasSoundOn = GameLogic.gameData.soundOn;
        boolean soundOn = AppHost.isSoundOn();
        // The new state is stored before dispatching, so the next change compares against this
        // one.
        GameLogic.gameData.soundOn = soundOn;

        // Three codes cover four cases: on to on and off to off both send -62, on to off sends
        // -93, and off to on sends -94.
        if( wasSoundOn && soundOn )
        {
            controller.handle( -62 );
        }
        else
        {
            if( wasSoundOn && !soundOn )
            {
                controller.handle( -93 );
            }
            else
            {
                if( !wasSoundOn && soundOn )
                {
                    controller.handle( -94 );
                }
                else
                {
                    controller.handle( -62 );
                }
            }
        }
    }

    public static void advanceMenu()
    {
        // reload returns the menu to use from now on, and it replaces the stored reference.
        GameLogic.gameData.menu = GameLogic.gameData.menu.reload();
    }

    public static void reloadStartup()
    {
        GameLogic.gameData.reloadStartup();
    }

    public final void refreshAll()
    {
        // The menu is hidden and the pages are reset before the repaint, so the repaint shows the
        // updated state.
        this.hideMenu();
        this.onEnter();
        GameLogic.repaintPanel();
    }

    public static Session getSession()
    {
        return GameLogic.gameData.session;
    }

    public final boolean handleEvent( Sprite source, int event, int value )
    {
        boolean handled;

        // -103 is always handled. -121 is handled only with value 6, and only when something is
        // pending or the top screen has flag 8. Every other event returns false so the caller can
        // process it.
        if( event == -103 )
        {
            this.refreshAll();
            handled = true;
        }
        else
        {
            if( event != -121 || ( value != 6 ) )
            {
                handled = false;
            }
            else
            {
                Screen top = GameController.topScreen( GameLogic.gameData.screens );

                // With nothing pending and no screen shown, the event is left unhandled; for
                // example, top == null and pending == null give false.
                if( !AppHost.hasPending() && ( top == null || ( !top.hasFlag( 8 ) ) ) )
                {
                    handled = false;
                }
                else
                {
                    GameLogic.repaintPanel();
                    handled = true;
                }
            }
        }

        return handled;
    }

    private static boolean hasPending()
    {
        return GameLogic.gameData.pending != null ? true : false;
    }

    public static TimerSet getTimers()
    {
        return GameLogic.gameData.timers;
    }

    public static Counter getOptionsRecord()
    {
        return GameLogic.gameData.optionsRecord;
    }

    public static LocaleInfo getLocaleInfo()
    {
        return GameLogic.gameData.localeInfo;
    }

    public static Effects getEffects()
    {
        return GameLogic.gameData.effects;
    }

    public static PurchaseManager getStore()
    {
        // getStore and getPurchases return two different fields, catalog and purchases, so they
        // are separate PurchaseManager instances.
        return GameLogic.gameData.catalog;
    }

    public static PurchaseManager getPurchases()
    {
        return GameLogic.gameData.purchases;
    }

    public static Screen getTopScreen()
    {
        return GameController.topScreen( GameLogic.gameData.screens );
    }

    public static boolean isSoundOn()
    {
        // Reads preference flag 0 on every call; gameData.soundOn holds the last value seen by the
        // constructor or onSoundChanged.
        return GameLogic.preferences().isEnabled( (byte) 0 );
    }

    public static AudioManager audioManager()
    {
        return GameLogic.gameData.audio;
    }

    public static Service service()
    {
        return GameLogic.gameData.service;
    }

    public static ResourceLoader getResourceLoader()
    {
        return GameLogic.gameData.loader;
    }
}
