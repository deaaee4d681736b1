/**
 * A screen built around one list view taken from its content, whose selected position survives the
 * list being released. Command -106 re-runs applyEffect with the selected item's state value, and
 * the base Screen handles the command only when that returns false. releaseList stores the
 * selection in savedIndex, and activateSelected selects and activates the item at savedIndex when
 * the list has entries. The constructor adds flag bit 32, and the display comes from the
 * controller's alternate player.
 */
public class DialogScreen
extends Screen {
    public int savedIndex;
    public ListView menuList;

    public boolean applyEffect(int command) {
        boolean handled = command == -106 ? this.applyEffect(this.menuList.itemAt(this.menuList.selected).state) : false;
        if (handled || super.applyEffect(command)) {
            return true;
        }
        return false;
    }

    @Override
    public final void initContent() {
        super.initContent();
        this.menuList = GameLogic.listAt(this.content, -1);
    }

    public DialogScreen(int type, int key) {
        super(type, key);
        this.flags |= 32;
    }

    @Override
    public MediaPlayer createDisplay() {
        return GameController.getAltPlayer();
    }

    public static MediaPlayer createDefaultDisplay() {
        return GameController.getDefaultPlayer();
    }

    @Override
    public void releaseList() {
        if (this.menuList != null) {
            this.savedIndex = this.menuList.selected;
            this.menuList = null;
        }
        super.releaseList();
    }

    @Override
    public final void activateSelected() {
        super.activateSelected();
        if (this.menuList.size() > 0) {
            Sprite sprite = this.menuList.itemAt(this.savedIndex);
            this.menuList.setSelection(this.savedIndex, true);
            sprite.activate();
        }
    }
}
