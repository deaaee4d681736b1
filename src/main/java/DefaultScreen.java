/**
 * The footer of a screen: the soft-key strip that is shown while the screen takes input. It also
 * listens to the screen's arrow buttons and moves the selection with them; registered as a watcher
 * it keeps its visibility in step with the screen.
 */
public class DefaultScreen extends Sprite
{
    public Screen screen;
    public boolean shown = true;

    public DefaultScreen(Screen screen)
    {
        this.screen = screen;
        // Hidden until setShown or the first onEvent finds the screen active.
        this.visible = false;
    }

    public final void setShown(boolean shown)
    {
        this.shown = shown;
        // Visible only while shown and the screen is active; either one false hides it.
        this.setVisible(shown && this.screen.isActive());
    }

    public void onEvent(int time, int dt)
    {
        this.setVisible(this.shown && this.screen.isActive());
    }

    /**
     * A press (or repeat) of one of the screen's arrow buttons moves the selection of the focused
     * list: up when the button lies above the focused item, down otherwise.
     */
    public boolean handleEvent(Sprite source, int event, int value)
    {
        if (!this.shown || !this.screen.isActive() || source == null)
        {
            return false;
        }
        Sprite item = Sprite.focus;
        // Reacts only to event -125 with value 1 or 2 (press or repeat), and only while an item
        // has focus.
        if (event == -125 && (value == 1 || value == 2) && item != null)
        {
            // A button at the same height as the focused item counts as below and moves down.
            return Screen.moveSelection(item, source.y < item.y ? 1 : 2);
        }
        return false;
    }
}
