public final class KeySequenceDetector
extends ComponentBase {
    public int[] expectedKeys = null;
    public int keyCount;
    public int[] pressedKeys = null;
    public boolean matching;
    public int savedState;
    public int idleTicks;
    public KeyTimer sequenceTimer;
    public int keyIndex;

    @Override
    public final void tick(int n, int n2) {
        this.idleTicks += n2;
        if (this.idleTicks >= 3000) {
            this.cancelMatch();
        }
    }

    @Override
    public final boolean onKey(int n, boolean bl) {
        boolean bl2 = false;
        if (!bl) {
            if (this.matching) {
                this.idleTicks = 0;
                this.recordKey(n);
                bl2 = true;
            } else if (this.expectedKeys != null && n == this.expectedKeys[this.keyIndex++]) {
                this.idleTicks = 0;
                this.sequenceTimer.advance();
                if (this.keyIndex == this.keyCount) {
                    this.startMatch();
                    this.keyIndex = 0;
                }
            } else {
                this.keyIndex = 0;
                this.sequenceTimer.reset();
            }
        }
        return bl2;
    }

    /**
     * Swaps state 0 in and saves the previous state for restoration in cancelMatch.
     */
    private void startMatch() {
        GameController gameController = AppHost.getRoot();
        this.savedState = gameController.setModeSlots(0);
        this.matching = true;
        this.keyIndex = 0;
        this.idleTicks = 0;
    }

    /**
     * Restores the saved state only while the root is not busy.
     */
    private void cancelMatch() {
        if (this.matching) {
            GameController gameController = AppHost.getRoot();
            if (gameController.getModeSlots() == 0) {
                this.savedState = gameController.setModeSlots(this.savedState);
            }
            this.matching = false;
        }
        this.keyIndex = 0;
        this.sequenceTimer.reset();
    }

    /**
     * Only keys 17 to 26 are recorded. A full match (2) applies the code to the first such sprite
     * of 24, hands it to the running game's machine and ends. The entry survives only while some
     * sprite still reports a partial match (1).
     */
    private void recordKey(int n) {
        boolean bl = true;
        if (n >= 17 && n <= 26) {
            // pressedKeys holds 14 entries, so a longer entry overflows it.
            this.pressedKeys[this.keyIndex++] = n;
            KeySequence[] componentArray = AppHost.getSprites();
            for (n = 0; n < 24; ++n) {
                KeySequence component = GameController.cellAt(n, componentArray);
                if (component == null) continue;
                int n2 = GameLogic.matchSequence(component, this.pressedKeys, this.keyIndex);
                if (n2 == 2) {
                    if (component.isSwitch()) {
                        component.toggle();
                    } else {
                        component.apply(GameLogic.readDigits(component, this.pressedKeys, this.keyIndex));
                    }
                    if (GameLogic.gameData.machine != null) {
                        GameLogic.gameData.machine.onCommand(component.index(), component.value);
                    }
                    this.cancelMatch();
                    return;
                }
                if (n2 == 1) {
                    bl = false;
                }
            }
        }
        if (bl) {
            this.cancelMatch();
        }
    }

    public KeySequenceDetector() {
        this.sequenceTimer = new KeyTimer();
        this.sequenceTimer.owner = this;
        this.pressedKeys = new int[14];
    }

    /**
     * Copies the first n keys. nArray must hold at least n entries.
     */
    public final void setExpectedKeys(int[] nArray, int n) {
        this.expectedKeys = null;
        this.expectedKeys = new int[n];
        this.keyCount = n;
        int n2 = 0;
        while (n2 < n) {
            this.expectedKeys[n2] = nArray[n2];
            ++n2;
        }
    }
}
