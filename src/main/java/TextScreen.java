/**
 * The language list (chunk 6; GameController.buildItem -28 from the menus, -27 at start-up):
 * item i of the list stands for the supported language GameLogic.localeCodes[i] (de, en, es,
 * fr, it). Choosing an item stores that language (written to the settings record at once) and goes back to
 * the screen below (-79), which is then built from the packs of the new language.
 */
public final class TextScreen extends DialogScreen
{
    public TextScreen(int type, int key)
    {
        super(type, key);
    }

    public final boolean applyEffect(int command)
    {
        if (command == -106 && this.menuList != null && this.isActive())
        {
            int index = this.menuList.selected;
            // Only an index within the code list whose code is above 2 changes the language; the
            // screen goes back either way.
            if (index >= 0 && index < GameController.codeCount() && GameLogic.localeCodes[index] > 2)
            {
                Counter.setLanguage(GameLogic.localeCodes[index]);
                // the choice goes into the settings record at once, so it holds after a restart
                AppHost.getPages().saveMenuPages();
                AppHost.getPages().savePageRecord();
            }
            return super.applyEffect(-79);
        }
        return super.applyEffect(command);
    }
}
