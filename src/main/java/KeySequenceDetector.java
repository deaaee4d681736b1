/**
 * Watches key releases for a fixed trigger sequence and, once it is typed, records further keys
 * against the registered key sequences. While idle, each release is compared with expectedKeys at
 * keyIndex: a hit advances sequenceTimer, and a miss resets both the index and the timer. The full
 * trigger calls startMatch, which saves the root's mode slots and sets them to 0. While matching,
 * releases go to recordKey and are reported as used. Three seconds of idle time from tick, a
 * failed entry or a completed command ends matching through cancelMatch.
 */
public final class KeySequenceDetector
extends ComponentBase {
    public int[] expectedKeys = null;
    public int keyCount;
    public int[] pressedKeys = null;
    public boolean matching;
    public int savedState;
    public int idleTime;
    public KeyTimer sequenceTimer;
    public int keyIndex;

    @Override
    public final void tick(int time, int elapsed) {
        this.idleTime += elapsed;
        // idleTime is not cleared here, so cancelMatch repeats on every later tick until a key
        // resets it, and partial trigger progress is dropped too.
        if (this.idleTime >= 3000) {
            this.cancelMatch();
        }
    }

    @Override
    public final boolean onKey(int key, boolean down) {
        boolean used = false;
        // Presses are ignored and always return false.
        if (!down) {
            if (this.matching) {
                this.idleTime = 0;
                this.recordKey(key);
                used = true;
            } else if (this.expectedKeys != null && key == this.expectedKeys[this.keyIndex++]) {
                this.idleTime = 0;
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
        return used;
    }

    private void startMatch() {
        this.savedState = AppHost.getRoot().setModeSlots(0);
        this.matching = true;
        this.keyIndex = 0;
        this.idleTime = 0;
    }

    private void cancelMatch() {
        if (this.matching) {
            GameController gameController = AppHost.getRoot();
            // The saved value is restored only if the mode slots are still 0, and the value then
            // in place is kept in savedState.
            if (gameController.getModeSlots() == 0) {
                this.savedState = gameController.setModeSlots(this.savedState);
            }
            this.matching = false;
        }
        this.keyIndex = 0;
        this.sequenceTimer.reset();
    }

    /**
     * Only keys 17 to 26 are recorded. A full match (2) applies the code to the first such sequence
     * of 24, hands it to the running game's machine and ends. The entry survives only while some
     * sequence still reports a partial match (1).
     */
    private void recordKey(int n) {
        boolean noneMatching = true;
        if (n >= 17 && n <= 26) {
            this.pressedKeys[this.keyIndex++] = n;
            KeySequence[] sequences = AppHost.getKeySequences();
            // n is reused as the sequence index once the key is stored.
            for (n = 0; n < 24; ++n) {
                KeySequence sequence = GameController.cellAt(n, sequences);
                if (sequence == null) continue;
                int match = GameLogic.matchSequence(sequence, this.pressedKeys, this.keyIndex);
                if (match == 2) {
                    if (sequence.isSwitch()) {
                        sequence.toggle();
                    } else {
                        sequence.apply(GameLogic.readDigits(sequence, this.pressedKeys, this.keyIndex));
                    }
                    if (GameLogic.gameData.machine != null) {
                        GameLogic.gameData.machine.onCommand(sequence.index(), sequence.value);
                    }
                    this.cancelMatch();
                    return;
                }
                if (match == 1) {
                    noneMatching = false;
                }
            }
        }
        if (noneMatching) {
            this.cancelMatch();
        }
    }

    public KeySequenceDetector() {
        this.sequenceTimer = new KeyTimer();
        this.sequenceTimer.owner = this;
        this.pressedKeys = new int[14];
    }

    /**
     * Copies the first count keys. keys must hold at least count entries.
     */
    public final void setExpectedKeys(int[] keys, int count) {
        this.expectedKeys = null;
        this.expectedKeys = new int[count];
        this.keyCount = count;
        int i = 0;
        while (i < count) {
            this.expectedKeys[i] = keys[i];
            ++i;
        }
    }
}
