/**
 * The main menu (chunk 7; GameController.buildItem -32): a menu list with the highlight box
 * following the selected entry, the back key asks to exit (-39), and the more-games entry
 * (command -42) is taken out of the list while the store is off.
 */
public final class LevelScreen extends MenuBase
{
    public LevelScreen(int type, int key)
    {
        super(type, key, -39, true);
    }

    public void refresh()
    {
        ListView list = this.menuList;
        if (list != null && !AppHost.getStore().isActive())
        {
            // Walks backwards, so removing an entry does not shift the entries still to be
            // checked.
            for (int i = list.size() - 1; i >= 0; i--)
            {
                if (list.itemAt(i).state == -42)
                {
                    GameController.removeItem(list, i);
                }
            }
        }
        // Runs after the removal, so the base refresh sees the shortened list.
        super.refresh();
    }
}
