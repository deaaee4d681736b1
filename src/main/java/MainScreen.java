/**
 * Builds a 360x612 screen that holds a Panel, configured with 4, 244, 353, 124 and this screen as
 * listener. The panel is titled from slot 144 of state 180246 and holds a ListView taken from
 * entry 48 of the same state. Events reach the view only while paused is true. A hovered
 * ToggleControl in state -39 sending event -127 reloads the arrow surfaces for the selected index,
 * and every other source goes to the view. Anything left unhandled falls to the superclass.
 */
public final class MainScreen extends CellListener {

    public Panel menuList;
    public ListView   view;
    public boolean paused;

    public final void dispose() {
        clearAll();
    }
    
    public MainScreen() {
        menuList = new Panel(2);
        setBounds((short) 0, (short) 0, (short) 360, (short) 612);
        // Must run before setTitle and relayout, since it configures the group and attaches
        // it to this screen.
        initMenu();
        menuList.setTitle(GameController.asString(GameController.openState(180246)
                                                                        .getSlot(144)));
        menuList.relayout();
        createView();
    }

    public final int selectedIndex() {
        return view.selected;
    }

    public final boolean isNotPaused() {
        return !paused;
    }

    /**
     * Applies surface index + 109 to the first child of both side groups, then sets the group mode
     * from index; for example, index 2 loads surface 111.
     */
    private void updateSelection(int index) {
        Surface surface = GameController.readClip(GameController.openState(180246), index + 109);
        SpriteGroup leftGroup = view.prevArrow;
        SpriteGroup rightGroup = view.nextArrow;
        ((FrameSprite) leftGroup.childAtIndex(0)).setSurface(surface);
        ((FrameSprite) rightGroup.childAtIndex(0)).setSurface(surface);
        menuList.setMode(GameController.modeFlag(index));
    }

    private void initMenu() {
        menuList.configure((short) 4, (short) 244, (short) 353, (short) 124, 0, this);
        menuList.setOwner(this);
    }

    private void createView() {
        ListView view = GameLogic.listAt(GameController.openState(180246), 48);
        this.view = view;
        view.setOwner(menuList);
        GameController.layoutList(view, 0);
    }

    public final boolean handleEvent(Sprite source, int event, int value) {
        boolean handled = false;
        // When paused is false, every event skips the view and goes straight to the superclass.
        if (paused) {
            if (source != null && source instanceof ToggleControl) {
                if (event == -127) {
                    ToggleControl toggle = (ToggleControl) source;
                    if (toggle.state == -39 && toggle.hovered) {
                        updateSelection(view.selected);
                        handled = true;
                    }
                }
            } else {
                handled = view.handleEvent(source, event, value);
            }
        }
        if (handled || super.handleEvent(source, event, value)) {
            return true;
        }
        return false;
    }

    /**
     * The whole screen follows the visibility reported for the cell, after the superclass has
     * processed it.
     */
    public final void onCellUpdate(boolean visible, ShapeSprite cell) {
        super.onCellUpdate(visible, cell);
        setVisibleRecursive(visible);
    }

    /**
     * The panel is detached before it is cleared, and the view, which the panel owns, is detached
     * last.
     */
    private void clearAll() {
        menuList.setOwner((SpriteGroup) null);
        menuList.clear();
        view.setOwner((SpriteGroup) null);
    }

    public final void setInputEnabled(boolean enabled) {
        menuList.applyEnabled(enabled);
    }
}
