public final class MovePlayer extends PathMover {
    public MovePlayer() {
        Engine.scratch = null;
    }

    public final void playMove(Player slot, Rules rule) {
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
    private void playSequence(Player slot, PaintLayer board, Rules rule) {
        int index = slot.getActiveIndex();
        short step = slot.getCurrentSlot().storedStep;
        CharString[] cards = slot.getDeck();
        int count = slot.getResultCode();
        applyStep(Engine.stepOf(cards[0]), rule);
        for (int i = count - 1; i >= 1; i--) {
            applyShort(Engine.stepOf(cards[i]), rule);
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
            applyShort(Engine.stepOf(cards[i2]), rule);
        }
        snap();
        resolve();
    }

    private void playSingle(Player slot, PaintLayer board, Rules rule) {
        int index = slot.getActiveIndex();
        short step = slot.getCurrentSlot().storedStep;
        CharString[] cards = slot.getDeck();
        int count = slot.getResultCode();
        applyStep(Engine.stepOf(slot.currentCard()), rule);
        applyIndexed(index, board);
        applyShort(step, rule);
        restore();
        for (int i = count - 1; i >= 0; i--) {
            applyShort(Engine.stepOf(cards[i]), rule);
        }
        snap();
        resolve();
    }

    public final void playAt(short step, Player slot, Rules rule) {
        applyStep(step, rule);
        playRound(step, slot.getBoard(), rule);
        resolve();
    }

    public final void applyAt(short step, Player slot, Rules rule) {
        playAt(step, slot, rule);
    }

    public final void playOnce(Player slot, Rules rule) {
        playMove(slot, rule);
    }

    public final void playOrdered(Player slot, PaintLayer board, Rules rule) {
        playSingle(slot, board, rule);
    }

    public final void playReverse(Player slot, PaintLayer board, Rules rule) {
        playSequence(slot, board, rule);
    }

    public final void onUpdate() {
        super.onUpdate();
        Engine.scratch = null;
    }

    /**
     * The 14-slot scratch buffer must exist before playRound runs, and onUpdate and the
     * constructor drop it again.
     */
    public final void initialize(MainView puzzle, short unitFlags01, short unitFlags02, short unitFlags03, short unitFlags04, short unitFlags05, short unitFlags06, short unitFlags07, short unitFlags08, short unitFlags09, short unitFlags10, short unitFlags11, short unitFlags12, int a, int b) {
        Engine.scratch = GameController.newBuffer(14);
        Engine.mainView = puzzle;
        init(unitFlags01, unitFlags02, unitFlags03, unitFlags04, unitFlags05, unitFlags06, unitFlags07, unitFlags08, unitFlags09, unitFlags10, unitFlags11, unitFlags12, a, b);
    }

    public final void onStop() {
        getBoard().updateChildren();
    }

    public final int getStep() {
        SpriteGroup frame = getBoard().getMain();
        return GameController.pack(frame.x, frame.y);
    }

    private static MainView getBoard() {
        return Engine.mainView;
    }

    private void applyEntry(int entryIndex, PaintLayer board) {
        Sprite unit = board.slotC(entryIndex);
        setRect(unit.x, unit.y, unit.width, unit.height);
    }

    private void applyStep(short step, Rules rule) {
        int x = rule.startOf(step);
        int y = rule.endOf(step);
        setRect(Engine.highWord(x), GameController.toUnsignedShort(x), Engine.highWord(y), GameController.toUnsignedShort(y));
    }

    private void applyIndexed(int entryIndex, PaintLayer board) {
        Sprite unit = board.slotC(entryIndex);
        clampTo(unit.x, unit.y, unit.width, unit.height);
    }

    private void applyShort(short step, Rules rule) {
        int x = rule.startOf(step);
        int y = rule.endOf(step);
        clampTo(Engine.highWord(x), GameController.toUnsignedShort(x), Engine.highWord(y), GameController.toUnsignedShort(y));
    }

    /**
     * Each pass from 1 to 6 adds the step at that position from every collected path still long
     * enough, then snaps, so paths advance in lockstep.
     */
    private void playRound(short step, Grid grid, Rules rule) {
        CharString[] buffer = Engine.scratch;
        Engine.clear(buffer, 14);
        int length = Engine.collect(grid, step, (short) -1, buffer, 6);
        for (int timestamp = 1; timestamp <= 6; timestamp++) {
            for (int i = length - 1; i >= 0; i--) {
                CharString snapshot = buffer[i];
                if (Engine.lengthOf(snapshot) > timestamp) {
                    applyShort(Engine.stepAt(timestamp, snapshot), rule);
                }
            }
            snap();
        }
    }
}
