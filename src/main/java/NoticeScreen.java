/**
 * About screen (chunk 8; GameController.buildItem -38): the scrolling text of an InfoScreen and
 * the version text of GameLogic.versionCheck (major.minor.build of the code, "-Error" added when
 * the descriptor's MIDlet-Version differs) in the second text sprite of the chunk's slots.
 */
public class NoticeScreen extends InfoScreen
{
    public NoticeScreen(int type, int key)
    {
        super(type, key);
    }

    public void refresh()
    {
        super.refresh();
        // This runs after super.refresh(), so the version text replaces whatever the refresh left
        // in text slot 1.
        Screen.putText(this.content, GameLogic.versionCheck(), 1);
    }
}
