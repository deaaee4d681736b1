import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: registers itself for the property, link and vibration calls, then creates the game
 * canvas, the root host and the main loop on the first start.
 */
public final class GameMIDlet extends MIDlet
{
    public GameView view;

    public GameMIDlet()
    {
        // Set first, so anything that runs from startApp on can reach the MIDlet.
        GameLogic.app = this;
        GameLogic.secondaryApp = this;
    }

    public final void startApp()
    {
        // startApp runs again after each pauseApp; only the first call builds the canvas and the
        // loop.
        if (this.view != null)
        {
            GameLogic.events.resume();
            // back from pauseApp: as when the canvas is shown again (the in-game menu comes up)
            GameLogic.events.post((short) 7);
            return;
        }
        GameLogic.events = new EventLoop();
        GameLogic.keyState = new KeyState();
        this.view = new GameView();
        // the key mapping asks this canvas for game actions (GameLogic.mapKeyCode)
        GameLogic.gameView = this.view;
        Display.getDisplay(this).setCurrent(this.view);
        GameController.newSelectMenu();
        GameLogic.events.start(this.view);
    }

    public final void pauseApp()
    {
        GameLogic.events.pause();
        GameLogic.events.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        // what the exit path wrote into the save sections (-14: the game) goes to the record store
        if (GameLogic.gameData != null)
        {
            AppHost.getPages().savePageRecord();
        }
        if (GameLogic.events != null)
        {
            GameLogic.events.stop();
        }
    }

    /** Ends the loop and tells the host that the MIDlet is done. */
    public final void quit()
    {
        // The platform does not call destroyApp after notifyDestroyed, so saving and stopping
        // happen here first.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
