/**
 * Yes/no prompt: the question is text slot `textId` of the chunk, shown in the first text sprite
 * of the layout; item 0 of the list runs yesCommand, any other item and back run noCommand.
 */
public class ConfirmScreen extends DialogScreen
{
    public int yesCommand;
    public int noCommand;
    public int textId;

    public ConfirmScreen(int type, int key, int yesCommand, int noCommand, int textId)
    {
        super(type, key);
        this.yesCommand = yesCommand;
        this.noCommand = noCommand;
        this.textId = textId;
    }

    public void refresh()
    {
        super.refresh();
        ConfirmScreen.showText(this.content, this.textId, 0);
    }

    /** Puts text slot textId of the chunk into the n-th text sprite of the layout. */
    public static void showText(GameState content, int textId, int n)
    {
        // With no chunk, or an id outside 0..slotCount - 1, nothing is shown and the sprite keeps
        // its earlier text.
        if (content == null || textId < 0 || textId >= content.slotCount)
        {
            return;
        }
        Object value = content.getSlot(textId);
        // Only a CharString slot is shown; a slot of any other type is ignored.
        if (value instanceof CharString)
        {
            Screen.putText(content, new CharString((CharString) value, 0), n);
        }
    }

    public boolean applyEffect(int command)
    {
        if (command == -106 && this.menuList != null && this.isActive())
        {
            // The select command picks by position: item 0 runs yesCommand, and every other item
            // runs noCommand.
            return super.applyEffect(this.menuList.selected == 0 ? this.yesCommand : this.noCommand);
        }
        if (command == -107 && this.isActive())
        {
            // onCancel runs before noCommand, the same as in ChoiceScreen.
            this.onCancel();
            return super.applyEffect(this.noCommand);
        }
        return super.applyEffect(command);
    }
}
