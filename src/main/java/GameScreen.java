/**
 * Modal menu screen that pairs each list item with a textured view and slides a chosen item into
 * one of two card positions. onOpen moves every item to x 360, targets entry animation 30+j at it
 * and builds its 259 by 37 view; releaseList drops the views and clears the timers. showCard plays
 * animation 28 or 29 and starts timer 1 or 2, and tick watches those: when timer 1 finishes with
 * the panel hidden it repositions the arrow buttons, and when timer 2 finishes while uncovered it
 * restarts the repeating timer 0. canClose and canContinue both wait for timer 0 to be idle and
 * done.
 */
public class GameScreen extends DialogScreen {
    /**
     * One view per menu item, indexed like the menu; created in onOpen and emptied in releaseList.
     */
    public ShapeSprite cards[] = null;
    /**
     * Card last shown through slot 1, parked at x 144; showing a new one sends the previous one
     * back to x 101.
     */
    public ToggleControl secondaryCard;
    /**
     * Card last shown through any other slot, at x 101; a new one pushes the previous one to x
     * 144.
     */
    public ToggleControl primaryCard;
    public ListFrame dataModel = new ListFrame();

    public final void tick(int time, int dt) {
        super.tick(time, dt);
        TimerSet timers = AppHost.getTimers();
        ListFrame panel = (ListFrame) this.menuList.childAtIndex(0);
        // Timer 1 refreshes the arrow buttons only while the panel is hidden; timer 2 restarts timer 0
        // only while the screen is uncovered (PHASE_UNCOVERED).
        if (timers.isDone(1) && !panel.isShown()) {
            timers.stop(1);
            refreshButtons();
        } else if (timers.isDone(2) && this.phase == PHASE_UNCOVERED) {
            timers.stop(2);
            timers.startRepeat(0, GameLogic.fixedOne(), true);
        }
    }

    public GameScreen(int type, int key) {
        super(type, key);
    }

    public final void showCard(ToggleControl card, int slot) {
        GameState state = GameController.openState(163860);
        TimerSet timers = GameController.timers();
        int timer;
        // Slot 1 also hides both arrow buttons; they come back only through refreshButtons once
        // timer 1 finishes.
        if (slot == 1) {
            timer = 1;
            timers.stop(1);
            Animation animation = GameController.readDrawable(state, 28);
            animation.setTarget(card);
            animation.show();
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
            timer = 2;
            timers.stop(2);
            Animation animation = GameController.readDrawable(state, 29);
            animation.setTarget(card);
            animation.show();
            if (this.primaryCard != null) {
                this.primaryCard.moveTo((short) 144, this.primaryCard.y);
            }
            this.primaryCard = card;
            card.moveTo((short) 101, card.y);
        }
        // The same timer was stopped above, so tick reacts only to this card's run.
        timers.start(timer, GameLogic.fixedOne());
    }

    public final boolean isModal() {
        return true;
    }

    public void onOpen() {
        super.onOpen();
        GameState state = GameController.openState(163860);
        this.secondaryCard = null;
        this.primaryCard = null;
        ListView menu = this.menuList;
        ListFrame panel = this.dataModel;
        panel.setup((short) 9, false, (SpriteGroup) menu.childAtIndex(0));
        GameController.layoutDefault(menu, 6, this.savedIndex);
        panel.attached = true;
        int count = menu.size();
        ShapeSprite views[] = new ShapeSprite[count];
        this.cards = views;
        GameController.getPanelController().assignPoints(this);

        int j;
        // Animations 30 to 36 are untargeted first, so those beyond the item count point at
        // nothing; the next loop targets one per item.
        for (j = 0; j < 7; j++) {
            GameController.readAnimation(state, 30 + j).setTarget((Sprite) null);
        }
        for (j = count - 1; j >= 0; j--) {
            ToggleControl item = menu.itemAt(j);
            // Items are placed at x 360 before their animation is targeted at them.
            item.moveTo((short) 360, item.y);
            GameController.readAnimation(state, 30 + j).setTarget(item);
            ShapeSprite view = new ShapeSprite(0);
            views[j] = view;
            // The texture comes from state entry 38 plus the image index of the item's group.
            view.setTexture(GameController.readClip(state, 38 + GameLogic.imageIndex(item.group)));
            // The 37-pixel height matches the gap refreshButtons leaves between the selected
            // item's top and the next button.
            view.setBounds((short) 0, (short) 0, (short) 259, (short) 37);
            view.bind(item);
            view.update();
        }

        DefaultScreen footerScreen = this.footer;
        // Both arrow buttons report to the footer screen, which is then registered.
        getButton(44).setListener(footerScreen);
        getButton(45).setListener(footerScreen);
        footerScreen.register();
        showMenu();
    }

    public final void onSelectItem(ToggleControl control, int mode) {
        if (this.phase == PHASE_ACTIVE) {
            showCard(control, mode);
        }
    }

    public final ListView getItems() {
        return this.menuList;
    }

    public final void releaseList() {
        if (this.frame != null) {
            this.dataModel.detach();
        }
        if (this.footer != null) {
            this.footer.unregister();
        }
        GameController.timers().clearRange(0, 3);
        if (this.menuList != null) {
            // Uses cards as sized to the menu in onOpen.
            for (int i = 0; i < this.menuList.size(); i++) {
                this.cards[i].setOwner((SpriteGroup) null);
                this.cards[i] = null;
            }
        }
        this.cards = null;
        super.releaseList();
    }

    public final void refreshButtons() {
        ListView menu = this.menuList;
        int selected = menu.selected;
        short top = menu.itemAt(selected).y;
        Sprite prevButton = getButton(44);
        Sprite nextButton = getButton(45);
        // Example: a selected item at y 50 puts the previous button at y 40 and the next at y 87;
        // the first item hides previous, the last hides next.
        prevButton.moveTo((short) 115, (short) ((top + 0) - 10));
        nextButton.moveTo((short) 115, (short) (top + 0 + 37));
        boolean hasPrevious = selected != 0;
        prevButton.setVisible(hasPrevious);
        boolean hasNext = selected != menu.size() - 1;
        nextButton.setVisible(hasNext);
    }

    public final void showMenu() {
        GameState state = GameController.openState(163860);
        AppHost.getTimers().bindRange(state, 0, 22, 3);
    }

    public static FrameSprite getButton(int slot) {
        return GameLogic.asPicture(GameController.openState(163860).getSlot(slot));
    }

    public final void onHide() {
        // Unlocks and restarts timer 0 repeating, which canClose and canContinue wait on.
        setLocked(false);
        GameController.timers().startRepeat(0, GameLogic.fixedOne(), true);
    }

    public final boolean canClose() {
        TimerSet timers = GameController.timers();
        // True only when timer 0 is not running and reports done; canContinue applies the same
        // test.
        return !TimerSet.isRunning(0) && timers.isDone(0);
    }

    public final void showLast() {
        // Locked while the selected item is shown in the slot-1 position.
        setLocked(true);
        showCard(this.menuList.itemAt(this.menuList.selected), 1);
    }

    public final void resetToLast() {
        TimerSet timers = GameController.timers();
        // Both card timers are stopped so tick does not act on an earlier run before the selected
        // item is reshown through slot 0.
        timers.stop(1);
        timers.stop(2);
        setLocked(false);
        getButton(44).setVisible(false);
        getButton(45).setVisible(false);
        ListView menu = this.menuList;
        showCard(menu.itemAt(menu.selected), 0);
    }

    public final boolean canContinue() {
        TimerSet timers = GameController.timers();
        return !TimerSet.isRunning(0) && timers.isDone(0);
    }

    public final void onCancel() {
        // With timer 2 stopped, tick will not restart timer 0.
        GameController.timers().stop(2);
    }
}
