public class GameScreen extends DialogScreen {
    public CardView cards[] = null;
    public ToggleControl secondaryCard;
    public ToggleControl primaryCard;
    public Panel dataModel = new Panel();

    public final void handleInput(int tickCount, int mode) {
        super.handleInput(tickCount, mode);
        Input input = AppHost.getCounter();
        Panel panel = (Panel) this.menuList.get(0);
        // Input 1 refreshes the arrow buttons only while the panel is hidden; input 2 restarts
        // only in phase 7.
        if (input.isPending(1) && !panel.isShown()) {
            input.clear(1);
            refreshButtons();
        } else if (input.isPending(2) && this.phase == 7) {
            input.clear(2);
            input.start(0, GameController.defaultTransition(), true);
        }
    }

    public GameScreen(int i, int i1) {
        super(i, i1);
    }

    public final void showCard(ToggleControl card, int slot) {
        GameState state = GameController.getState(163860);
        Input input = GameController.getInput();
        int status;
        // Slot 1 moves the card to x 144 and sends the previous secondary card back to 101 while
        // hiding the arrows. Any other slot does the reverse for the primary card.
        if (slot == 1) {
            status = 1;
            input.clear(1);
            Dialog dialog = GameController.openDialog(state, 28);
            dialog.setSource(card);
            dialog.show();
            Sprite previous = this.secondaryCard;
            if (previous != null) {
                previous.moveTo((short) 101, previous.y);
            }
            this.secondaryCard = card;
            card.moveTo((short) 144, card.y);
            Sprite prevButton = getButton(44);
            Sprite nextButton = getButton(45);
            prevButton.setVisible(false);
            nextButton.setVisible(false);
        } else {
            status = 2;
            input.clear(2);
            Dialog dialog = GameController.openDialog(state, 29);
            dialog.setSource(card);
            dialog.show();
            if (this.primaryCard != null) {
                this.primaryCard.moveTo((short) 144, this.primaryCard.y);
            }
            this.primaryCard = card;
            card.moveTo((short) 101, card.y);
        }
        input.begin(status, Engine.currentTransition());
    }

    public final boolean isModal() {
        return true;
    }

    public void onOpen() {
        super.onOpen();
        GameState state = GameController.getState(163860);
        this.secondaryCard = null;
        this.primaryCard = null;
        ListMenu menu = this.menuList;
        Panel panel = this.dataModel;
        panel.setup((short) 9, false, (SpriteGroup) menu.get(0));
        GameController.restoreSelection(menu, 6, this.savedIndex);
        panel.attached = true;
        int count = menu.count();
        CardView views[] = new CardView[count];
        this.cards = views;
        GameController.getGameInstance().setScreen(this);

        int j;
        // All seven watcher slots are cleared first so leftover watchers do not survive when the
        // menu has fewer items.
        for (j = 0; j < 7; j++) {
            GameController.getSlot(state.entry(30 + j)).setWatcher((Watcher) null);
        }
        for (j = count - 1; j >= 0; j--) {
            ToggleControl item = menu.controlAt(j);
            // Items start off to the right at x 360.
            item.moveTo((short) 360, item.y);
            GameController.getSlot(state.entry(30 + j)).setWatcher(item);
            CardView view = new CardView(0);
            views[j] = view;
            view.setImage(GameController.getImage(state, 38 + Engine.imageIndex((int) item.kind)));
            view.setBounds((short) 0, (short) 0, (short) 259, (short) 37);
            view.bind(item);
            view.update();
        }

        DefaultScreen footerScreen = this.footer;
        getButton(44).setScreen(footerScreen);
        getButton(45).setScreen(footerScreen);
        footerScreen.register();
        showMenu();
    }

    public final void onSelectItem(ToggleControl control, int mode) {
        if (this.phase == 6) {
            showCard(control, mode);
        }
    }

    public final ListMenu getItems() {
        return this.menuList;
    }

    public final void releaseList() {
        if (this.frame != null) {
            this.dataModel.detach();
        }
        if (this.footer != null) {
            this.footer.unregister();
        }
        GameController.getInput().clearRange(0, 3);
        if (this.menuList != null) {
            // Loops on the menu count, which must still match the cards array built in onOpen.
            for (int i = 0; i < this.menuList.count(); i++) {
                this.cards[i].setGroup((SpriteGroup) null);
                this.cards[i] = null;
            }
        }
        this.cards = null;
        super.releaseList();
    }

    public final void refreshButtons() {
        ListMenu menu = this.menuList;
        int selected = menu.selected;
        short v = menu.controlAt(selected).getTop();
        Sprite prevButton = getButton(44);
        Sprite nextButton = getButton(45);
        // Arrows sit 10 above and 37 below the selected item's top, e.g. top 50 gives 40 and 87.
        prevButton.moveTo((short) 115, (short) ((v + 0) - 10));
        nextButton.moveTo((short) 115, (short) (v + 0 + 37));
        // No previous arrow on the first item and no next arrow on the last.
        boolean hasPrevious = selected != 0;
        prevButton.setVisible(hasPrevious);
        boolean hasNext = selected != menu.count() - 1;
        nextButton.setVisible(hasNext);
    }

    public final void showMenu() {
        GameState state = GameController.getState(163860);
        AppHost.getCounter().show(state, 0, 22, 3);
    }

    public static IndexedCell getButton(int i) {
        return Engine.findCell(GameController.getState(163860).entry(i));
    }

    public final void onHide() {
        setLocked(false);
        GameController.getInput().start(0, Engine.currentTransition(), true);
    }

    public final boolean canClose() {
        Input input = GameController.getInput();
        return !Input.isBusy(0) && input.isDone(0);
    }

    public final void showLast() {
        setLocked(true);
        showCard(this.menuList.controlAt(this.menuList.selected), 1);
    }

    public final void resetToLast() {
        Input input = GameController.getInput();
        input.clear(1);
        input.clear(2);
        setLocked(false);
        getButton(44).setVisible(false);
        getButton(45).setVisible(false);
        ListMenu menu = this.menuList;
        showCard(menu.controlAt(menu.selected), 0);
    }

    public final boolean canContinue() {
        Input input = GameController.getInput();
        return !Input.isBusy(0) && input.isReady(0);
    }

    public final void onCancel() {
        GameController.getInput().clear(2);
    }
}
