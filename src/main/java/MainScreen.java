/**
 * Screen with a two-entry button group and a list view; the list view is owned by the button
 * group.
 */
public final class MainScreen extends CellListener {

    public ButtonGroup menuList;
    public ListMenu   view;

    public final void dispose() {
        clearAll();
    }
    
    public MainScreen() {
        menuList = new ButtonGroup(2);
        // Fills the full 360x612 screen area.
        setBounds((short) 0, (short) 0, (short) 360, (short) 612);
        // Must run before addLabel and refreshLayout, since it configures the group and attaches
        // it to this screen.
        initMenu();
        menuList.addLabel(GameController.toText(GameController.loadState(180246)
                                                                        .getEntry(144)));
        menuList.refreshLayout();
        createView();
    }

    public final int getViewState() {
        return view.selected;
    }

    public final boolean isPaused() {
        // Returns the inverse of the paused field, so true means the screen is not paused.
        return !paused;
    }

    /**
     * Applies surface n + 109 to the first child of both side groups, then sets the group mode
     * from n; for example, n = 2 loads surface 111.
     */
    private void updateSelection(int n) {
        Surface surface = GameController.loadSurface(GameController.loadState(180246), n + 109);
        SpriteGroup leftGroup = view.leftGroup;
        SpriteGroup rightGroup = view.rightGroup;
        ((IndexedCell) (IndexedCell) leftGroup.getChild(0)).setSurface(surface);
        ((IndexedCell) (IndexedCell) rightGroup.getChild(0)).setSurface(surface);
        menuList.setMode(GameLogic.toSlot(n));
    }

    private void initMenu() {
        menuList.configure((short) 4, (short) 244, (short) 353, (short) 124, 0, this);
        menuList.setOwner(this);
    }

    private void createView() {
        ListMenu view = GameLogic.createList(GameController.loadState(180246), 48);
        this.view = view;
        view.setOwner(menuList);
        GameController.attach(view, 0);
    }

    public final boolean onInput(Sprite sprite, int n, int param) {
        boolean flag = false;
        // Input is only acted on while paused is set; otherwise it goes straight to the
        // superclass.
        if (paused) {
            // A toggle only reacts to event -127 while hovered with code -39, and it then
            // re-applies the current list selection.
            if (sprite != null && sprite instanceof ToggleControl) {
                if (n == -127) {
                    ToggleControl doublecross = (ToggleControl) sprite;
                    if (doublecross.code == -39 && doublecross.hovered) {
                        updateSelection(view.selected);
                        flag = true;
                    }
                }
            } else {
                flag = view.handleEvent(sprite, n, param);
            }
        }
        // The superclass is consulted only when this screen did not handle the input.
        if (flag || super.onInput(sprite, n, param)) {
            return true;
        }
        return false;
    }

    public final void onCellUpdate(boolean flag, CardView cardView) {
        super.onCellUpdate(flag, cardView);
        setVisibleRecursive(flag);
    }

    /**
     * Detaches the button group before clearing it, then detaches the view from the group.
     */
    private void clearAll() {
        menuList.setOwner((SpriteGroup) null);
        menuList.clear();
        view.setOwner((SpriteGroup) null);
    }

    public final void setSoundEnabled(boolean flag) {
        menuList.applyEnabled(flag);
    }
}
