/**
 * A list screen that tells a SelectionListener which item was chosen (flag 2; see
 * GameController.onSpriteEvent).
 */
public class ListenerScreen extends DialogScreen
{
    public SelectionListener listener;

    public ListenerScreen(int type, int key, SelectionListener listener)
    {
        super(type, key);
        this.listener = listener;
        // Flag 2 marks the screen for GameController.onSpriteEvent to report choices to the
        // listener.
        this.addFlag(2);
    }
}
