/**
 * A menu screen that edits the current actor's level and number of enabled entries. On command -16
 * it copies list 4's selection to the level and switches on the first selection-plus-two of four
 * entries, before the base handler runs.
 */
public final class MenuScreen
extends MenuBase {
    public final boolean applyEffect(int command) {
        Actor actor = GameController.currentActor();
        if (command == -16) {
            actor.level = GameLogic.listAt(this.content, 4).selected;
            // Example: selection 1 gives 3, so entries 0 to 2 get 1 and entry 3 gets 0.
            int onCount = GameLogic.listAt(this.content, 5).selected + 2;
            int i = 0;
            while (i < 4) {
                if (i < onCount) {
                    actor.assignEntry(i, 1, 3);
                } else {
                    actor.assignEntry(i, 0, 3);
                }
                ++i;
            }
        }
        return super.applyEffect(command);
    }

    public final void refresh() {
        Actor actor = GameController.currentActor();
        GameController.layoutList(GameLogic.listAt(this.content, 4), actor.level);
        // List 5 gets countMask(1) minus 2, floored at 0, mirroring the +2 offset applied in
        // applyEffect.
        GameController.layoutList(GameLogic.listAt(this.content, 5), GameController.maxOf(0, actor.countMask(1) - 2));
        ListView listMenu = this.menuList;
        GameController.layoutMenuList(listMenu);
        GameController.layoutDefault(listMenu, 0, this.savedIndex);
        super.refresh();
    }

    public MenuScreen(int type, int key) {
        super(type, key, GameLogic.countedInt(-19), true);
    }
}
