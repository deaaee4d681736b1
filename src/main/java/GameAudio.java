/**
 * Opens a web link (the more-games catalogue or buy URL) through the MIDlet's platformRequest.
 * When the device can only follow the link after the MIDlet has ended and the player already
 * agreed to leave the game (leave), the game quits; otherwise the link is opened when the game
 * ends.
 */
public final class GameAudio
{
    /** true when the request was accepted by the device. */
    public final boolean accepts(CharString url, boolean leave)
    {
        try
        {
            // platformRequest returns true when the device can follow the link only after the
            // MIDlet exits.
            final boolean mustExit = GameLogic.app.platformRequest(GameController.toJavaString(url));
            if (mustExit && leave)
            {
                GameLogic.quitGame();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
