public final class MovePlayer extends PathMover {
    public MovePlayer() {
        GameLogic.charStrings = null;
    }

    public final void playMove(BattleState slot, ScrollView rule) {
        short step = slot.getCurrentSlot().currentStep;
        applyStep(step, rule);
        restore();
        playRound(step, slot.getBoard(), rule);
        resolve();
    }

    /**
     * Works on the deck from the last card back to the second, then either restores or uses the
     * board entry area, then replays every card in reverse, including card 0.
     */
    private void playSequence(BattleState slot, PaintLayer board, ScrollView rule) {
        int index = slot.getActiveIndex();
        short step = slot.getCurrentSlot().storedStep;
        CharString[] cards = slot.getDeck();
        int count = slot.getResultCode();
        applyStep(GameLogic.lastCharOf(cards[0]), rule);
        for (int i = count - 1; i >= 1; i--) {
            applyShort(GameLogic.lastCharOf(cards[i]), rule);
        }
        // The board entry is applied only when the path is not already inside the area.
        boolean inside = isInside();
        if (inside) {
            restore();
        }
        if (!inside) {
            applyEntry(index, board);
        }
        applyShort(step, rule);
        restore();
        for (int i2 = count - 1; i2 >= 0; i2--) {
            applyShort(GameLogic.lastCharOf(cards[i2]), rule);
        }
        snap();
        resolve();
    }

    private void playSingle(BattleState slot, PaintLayer board, ScrollView rule) {
        int index = slot.getActiveIndex();
        short step = slot.getCurrentSlot().storedStep;
        CharString[] cards = slot.getDeck();
        int count = slot.getResultCode();
        applyStep(GameLogic.lastCharOf(slot.currentCard()), rule);
        applyIndexed(index, board);
        applyShort(step, rule);
        restore();
        for (int i = count - 1; i >= 0; i--) {
            applyShort(GameLogic.lastCharOf(cards[i]), rule);
        }
        snap();
        resolve();
    }

    public final void playAt(short step, BattleState slot, ScrollView rule) {
        applyStep(step, rule);
        playRound(step, slot.getBoard(), rule);
        resolve();
    }

    public final void applyAt(short step, BattleState slot, ScrollView rule) {
        playAt(step, slot, rule);
    }

    public final void playOnce(BattleState slot, ScrollView rule) {
        playMove(slot, rule);
    }

    public final void playOrdered(BattleState slot, PaintLayer board, ScrollView rule) {
        playSingle(slot, board, rule);
    }

    public final void playReverse(BattleState slot, PaintLayer board, ScrollView rule) {
        playSequence(slot, board, rule);
    }

    public final void onUpdate() {
        super.onUpdate();
        GameLogic.charStrings = null;
    }

    /**
     * The 14-slot scratch buffer must exist before playRound runs, and onUpdate and the
     * constructor drop it again.
     */
    public final void initialize(PlayField puzzle, short unitFlags01, short unitFlags02, short unitFlags03, short unitFlags04, short unitFlags05, short unitFlags06, short unitFlags07, short unitFlags08, short unitFlags09, short unitFlags10, short unitFlags11, short unitFlags12, int a, int b) {
        GameLogic.charStrings = GameController.newStrings(14);
        GameLogic.mainView = puzzle;
        init(unitFlags01, unitFlags02, unitFlags03, unitFlags04, unitFlags05, unitFlags06, unitFlags07, unitFlags08, unitFlags09, unitFlags10, unitFlags11, unitFlags12, a, b);
    }

    public final void onStop() {
        getBoard().updateChildren();
    }

    public final int getStep() {
        SpriteGroup frame = getBoard().getMain();
        return GameController.pack(frame.x, frame.y);
    }

    private static PlayField getBoard() {
        return GameLogic.mainView;
    }

    private void applyEntry(int entryIndex, PaintLayer board) {
        Sprite unit = board.slotC(entryIndex);
        setRect(unit.x, unit.y, unit.width, unit.height);
    }

    private void applyStep(short step, ScrollView rule) {
        int x = rule.positionOf(step);
        int y = rule.sizeOf(step);
        setRect(GameLogic.highHalf(x), GameController.lowShort(x), GameLogic.highHalf(y), GameController.lowShort(y));
    }

    private void applyIndexed(int entryIndex, PaintLayer board) {
        Sprite unit = board.slotC(entryIndex);
        clampTo(unit.x, unit.y, unit.width, unit.height);
    }

    private void applyShort(short step, ScrollView rule) {
        int x = rule.positionOf(step);
        int y = rule.sizeOf(step);
        clampTo(GameLogic.highHalf(x), GameController.lowShort(x), GameLogic.highHalf(y), GameController.lowShort(y));
    }

    /**
     * Each pass from 1 to 6 adds the step at that position from every collected path still long
     * enough, then snaps, so paths advance in lockstep.
     */
    private void playRound(short step, Grid grid, ScrollView rule) {
        CharString[] buffer = GameLogic.charStrings;
        GameLogic.fillCharStrings(buffer, 14);
        int length = GameLogic.computeCell(grid, step, (short) -1, buffer, 6);
        for (int timestamp = 1; timestamp <= 6; timestamp++) {
            for (int i = length - 1; i >= 0; i--) {
                CharString snapshot = buffer[i];
                if (GameLogic.sizeOf(snapshot) > timestamp) {
                    applyShort(GameLogic.toShort(timestamp, snapshot), rule);
                }
            }
            snap();
        }
    }
}
