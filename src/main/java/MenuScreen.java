public final class MenuScreen
extends MenuBase {
    /**
     * On -16, list 4 sets the setting index, and list 5's selection plus 2 is the number of
     * leading options switched on. A selection of 1 turns on options 0 to 2 of 4.
     */
    public final boolean applyEffect(int n) {
        Actor actor = GameController.currentActor();
        if (n == -16) {
            actor.settingIndex = GameLogic.findList(this.content, 4).selected;
            int n2 = GameLogic.findList(this.content, 5).selected + 2;
            int n3 = 0;
            while (n3 < 4) {
                if (n3 < n2) {
                    actor.setOption(n3, 1, 3);
                } else {
                    actor.setOption(n3, 0, 3);
                }
                ++n3;
            }
        }
        return super.applyEffect(n);
    }

    public final void refresh() {
        Actor actor = GameController.currentActor();
        GameController.setSelection(GameLogic.findList(this.content, 4), actor.settingIndex);
        // Inverse of applyEffect: the selection is the setting minus 2, floored at 0.
        GameController.setSelection(GameLogic.findList(this.content, 5), GameController.max(0, actor.getSetting(1) - 2));
        ListMenu listMenu = this.menuList;
        GameController.layoutList(listMenu);
        GameController.scrollList(listMenu, 0, this.savedIndex);
        super.refresh();
    }

    public MenuScreen(int n, int n2) {
        super(n, n2, GameLogic.textFor(-19), true);
    }
}
