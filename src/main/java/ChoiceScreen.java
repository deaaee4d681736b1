/**
 * Prompt with a list of choices: up to three texts of the chunk (title, text and help, in the
 * first three text sprites), the choice selected at first, the number of rows the list shows at
 * once and the command of the back key. The items run their own action ids.
 */
public class ChoiceScreen extends DialogScreen
{
    public int titleId;
    public int textId;
    public int initial;
    public int rows;
    public int backCommand;
    public int helpId;

    public ChoiceScreen(int type, int key, int titleId, int textId, int initial, int rows, int backCommand, int helpId)
    {
        super(type, key);
        this.titleId = titleId;
        this.textId = textId;
        this.initial = initial;
        this.rows = rows;
        this.backCommand = backCommand;
        this.helpId = helpId;
        // The list starts on the initial choice.
        this.savedIndex = initial;
    }

    public void refresh()
    {
        super.refresh();
        // An id that is negative or past the chunk's slots leaves that text sprite unchanged.
        ConfirmScreen.showText(this.content, this.titleId, 0);
        ConfirmScreen.showText(this.content, this.textId, 1);
        ConfirmScreen.showText(this.content, this.helpId, 2);
        // A rows value of 0 or less keeps the list's own page count.
        if (this.menuList != null && this.rows > 0)
        {
            this.menuList.setPageCount(this.rows);
        }
    }

    public boolean applyEffect(int command)
    {
        // The back key, while the screen is active, cancels first and then runs backCommand in
        // place of back.
        if (command == -107 && this.isActive())
        {
            this.onCancel();
            return super.applyEffect(this.backCommand);
        }
        return super.applyEffect(command);
    }
}
