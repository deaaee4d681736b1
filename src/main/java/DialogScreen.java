public class DialogScreen
extends DialogBase {
    public int savedIndex;
    public ListMenu menuList;

    /**
     * On -106 the selected item's action id is dispatched through this method. Any code unhandled
     * here falls through to the base class.
     */
    public boolean applyEffect(int n) {
        boolean bl = n == -106 ? this.applyEffect(this.menuList.getItem(this.menuList.selected).actionId) : false;
        if (bl || super.applyEffect(n)) {
            return true;
        }
        return false;
    }

    @Override
    public final void initContent() {
        super.initContent();
        this.menuList = GameLogic.findList(this.content, -1);
    }

    public DialogScreen(int n, int n2) {
        super(n, n2);
        this.flags |= 32;
    }

    @Override
    public ScreenDisplay createDisplay() {
        return GameController.newDisplay();
    }

    public static ScreenDisplay createDefaultDisplay() {
        return GameController.newDefaultDisplay();
    }

    /**
     * The selection is saved before the list is dropped, so activateSelected can restore it later.
     */
    @Override
    public void releaseList() {
        if (this.menuList != null) {
            this.savedIndex = this.menuList.selected;
            this.menuList = null;
        }
        super.releaseList();
    }

    /**
     * Restores the saved selection only for a non-empty list. savedIndex must still lie within the
     * list.
     */
    @Override
    public final void activateSelected() {
        super.activateSelected();
        if (this.menuList.getCount() > 0) {
            Sprite sprite = this.menuList.getItem(this.savedIndex);
            this.menuList.selectIndex(this.savedIndex, true);
            sprite.activate();
        }
    }
}
