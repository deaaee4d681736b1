/**
 * Tracks one participant's turn state: a current, stored and previous step, six per-slot done
 * flags with a pending count, a flag bitset, four mask and count entries, and motion and aux stat
 * blocks. The kind byte picks the build path: kind 1 sets up motion, a linked kind-0 Actor and a
 * counter, while the int-only constructor for other kinds allocates the entries and resets them.
 * Serialization also branches on kind, with kind 2 using the full step state and other kinds the
 * compact flags, motion and counter form. Commit copies the current step into the stored step and
 * clears the flags, so isStepUnchanged holds after commit until setCoordinates moves the step.
 */
public final class Actor {
    /**
     * Parallel to masks, holding entry i's count; initStandard sizes both at four, and resets give
     * every entry count 3.
     */
    public int counts[];
    public int level;
    public byte kind;
    /**
     * One flag per slot; setDone lowers pendingCount only on the first mark of each slot, so six
     * distinct marks take a reset count of 6 down to 0.
     */
    public boolean done[];
    public int index;
    public Counter counter;
    public boolean active;
    public int masks[];
    /**
     * Step set by setCoordinates; commit copies it into storedStep.
     */
    public short currentStep;
    public StatBlock motion;
    public short previousStep;
    public Actor linked;
    public int pendingCount;
    public boolean finished;
    /**
     * Bit i is set by setFlag(i) and tested by hasFlag(i); commit and every reset path clear it.
     * The full form writes it through writeLowByte and reads back one unsigned byte, while the
     * compact form keeps all 32 bits.
     */
    public int flagBits;
    public StatBlock aux;
    /**
     * A value of 3 marks the actor as settled, which also decides whether the stat blocks go into
     * the full serialized form.
     */
    public int timer;
    /**
     * Step captured at the last commit; isStepUnchanged compares currentStep against it.
     */
    public short storedStep;

    private int chooseSlot() {
        // The draw's upper bound shrinks as computeDelta grows: with a delta of 2 the call is
        // randomRange(1, 4). skip then counts down over slots that are not done, in
        // GameLogic.slotOrder order; if skip is 2 and the first slot is done, the second (skip 1)
        // is passed and the third (skip 0) is taken.
        int skip = GameController.randomRange(1, 6 - computeDelta(GameLogic.currentBattle()));
        // Fallback when the countdown never reaches zero, returned even if that slot is already
        // done.
        int slot = GameLogic.slotOrder(0);
        for (int i = 0; i < 6; i++) {
            if (!isDone(GameLogic.slotOrder(i)) && --skip <= 0) {
                slot = GameLogic.slotOrder(i);
                break;
            }
        }
        return slot;
    }

    private boolean testFlag(int flagIndex) {
        return (this.flagBits & (1 << flagIndex)) != 0;
    }

    private boolean isDepleted() {
        return this.pendingCount <= 0;
    }

    private void setEntry(int i, int mask, int count) {
        this.masks[i] = mask;
        this.counts[i] = count;
    }

    private void clearFlags() {
        this.flagBits = 0;
    }

    private int countMatchingEntries(int selector) {
        byte result = 0;
        for (int i = 0; i < 4; i++) {
            // An entry matches when its mask shares any bit with selector; after a partial reset
            // only entry 0 has mask 1, so selector 1 yields 1.
            if ((this.masks[i] & selector) != 0) {
                result = (byte) (result + 1);
            }
        }
        return result;
    }

    private void initState(int pendingCount, int level, int timer) {
        // done and both stat blocks must exist first, since resetAll writes into done and clears
        // motion and aux.
        this.done = new boolean[6];
        this.motion = new StatBlock(0);
        this.aux = new StatBlock(2);
        initFields(pendingCount, level, timer);
    }

    public final StatBlock getMotion() {
        return this.motion;
    }

    /**
     * getMotion, getMotionBase and getMotionRef all return the same motion block.
     */
    public final StatBlock getMotionBase() {
        return this.motion;
    }

    public final StatBlock getMotionRef() {
        return this.motion;
    }

    public final boolean canReach(int diff) {
        return isInRange(diff);
    }

    // Kind 2 writes the full state, every other kind the compact form.
    public final void serialize(DataStream stream) {
        if (this.kind != 2) {
            writeCompact(stream);
        } else {
            writeState(stream);
        }
    }

    public final void finish() {
        markFinished();
    }

    public final Counter getCounterValue() {
        return readCounterValue();
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Allocates done, both stat blocks and the counter before reading, because both read paths
     * fill these in place; masks and counts stay unallocated on this path.
     */
    public Actor(DataStream stream, int kind) {
        this.kind = (byte) kind;
        deserializeDefault(stream);
    }

    public final StatBlock getAux() {
        return this.aux;
    }

    public final void deserialize(DataStream stream) {
        if (this.kind != 2) {
            readCompact(stream);
        } else {
            readState(stream);
        }
    }

    public final void setFlag(int flagIndex) {
        orFlag(flagIndex);
    }

    public final Counter getCounter() {
        return this.counter;
    }

    public final boolean hasFlag(int flagIndex) {
        return testFlag(flagIndex);
    }

    public final void resetFlags() {
        clearFlags();
    }

    public Actor(int kind) {
        this.kind = (byte) kind;
        // Kind 1 goes through initSpecial; any other kind through initStandard, whose reset then
        // takes the partial branch for the same kind.
        if (kind != 1) {
            initStandard();
        } else {
            initSpecial();
        }
    }

    public final int countMask(int selector) {
        return countMatchingEntries(selector);
    }

    public final int getCount(int i) {
        return readCount(i);
    }

    public final int getLevel() {
        return this.level;
    }

    public final byte computeDelta(BattleState player) {
        return calcDelta(player);
    }

    public final void assignEntry(int i, int mask, int count) {
        setEntry(i, mask, count);
    }

    public final void setPending(int count) {
        this.pendingCount = count;
    }

    public final void setTimer(int timer) {
        this.timer = timer;
    }

    public final boolean canAct(BattleState player, int event) {
        return checkCanAct(player, event);
    }

    public final int getMask(int i) {
        return readMask(i);
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void initialize() {
        initDefaults();
    }

    /**
     * Full-state constructor: index and level both start at level, steps and flags at zero, and
     * every done flag false.
     */
    public Actor(int pendingCount, int level, int timer, int kind) {
        this.kind = (byte) kind;
        initState(pendingCount, level, timer);
    }

    private void initFields(int pendingCount, int level, int timer) {
        resetAll(pendingCount, level, timer);
    }

    public final void setup(int pendingCount, int level) {
        setupKeepingTimer(pendingCount, level);
    }

    public final void setCoordinates(short step, short previousStep, int index) {
        setCoords(step, previousStep, index);
    }

    public final void commit() {
        advanceStep();
    }

    public final boolean isSettled() {
        return isPhaseThree();
    }

    public final boolean isFree() {
        return isUnsettled();
    }

    public final short getCurrentStep() {
        return this.currentStep;
    }

    public final int getIndex() {
        return this.index;
    }

    public final short getLastStep() {
        return this.storedStep;
    }

    public final int getLevelCopy() {
        return this.level;
    }

    public final void setIndex(int i) {
        storeIndex(i);
    }

    public final int getTimer() {
        return this.timer;
    }

    public final boolean isStepUnchanged() {
        return checkStepUnchanged();
    }

    public final boolean isDone(int i) {
        return readDone(i);
    }

    public final void markDone(int i) {
        setDone(i);
    }

    public final int pickSlot() {
        return chooseSlot();
    }

    public final int rollDieValue() {
        return rollDie();
    }

    public final void setFlags(int flags) {
        this.flagBits = flags;
    }

    public final int getFlags() {
        return this.flagBits;
    }

    public final boolean isExhausted() {
        return isDepleted();
    }

    public final boolean isPendingDone() {
        return isPendingZero();
    }

    public final void applyInput(boolean counted, int slot, boolean success, boolean skipStreak) {
        applyInputParts(counted, slot, success, skipStreak);
    }

    public final void reset() {
        if (this.kind != 1) {
            resetPartial();
        } else {
            resetFull();
        }
    }

    public final boolean isEnabled() {
        return this.active;
    }

    private boolean checkCanAct(BattleState player, int event) {
        boolean allowed = false;
        // In mode 1 a player whose category is unset may act, but never on event 1.
        boolean categoryUnsetInModeOne = player.isCategoryUnset() && AppHost.getSettings().getModeId() == 1;
        boolean isEventOne = event == 1;
        // Beyond the mode-1 rule, acting needs all of: event not 12, this event's flag bit still
        // clear, no living units on the player, the player's current slot settled, and this actor
        // active.
        if (event != 12 && !hasFlag(event) && !player.hasLivingUnits() && player.getCurrentSlot().isSettled() && isEnabled() && (!categoryUnsetInModeOne || !isEventOne)) {
            allowed = true;
        }
        return allowed;
    }

    private void setDone(int i) {
        // The guard keeps repeat marks from counting twice: marking slot 2 twice lowers
        // pendingCount by one.
        if (!this.done[i]) {
            this.pendingCount--;
        }
        this.done[i] = true;
    }

    private boolean isPhaseThree() {
        return this.timer == 3;
    }

    private int readMask(int i) {
        return this.masks[i];
    }

    private void storeIndex(int index) {
        // Setting the index also moves level, unlike setCoordinates, which changes index only.
        this.index = index;
        this.level = index;
    }

    private void applyInputParts(boolean counted, int slot, boolean success, boolean skipStreak) {
        // The same success flag feeds both blocks: motion gets the counted outcome, aux the slot
        // event.
        this.motion.recordOutcome(counted, success);
        this.aux.addEvent(slot, success, skipStreak);
    }

    private int readCount(int i) {
        return this.counts[i];
    }

    private boolean checkStepUnchanged() {
        return this.currentStep == this.storedStep;
    }

    private boolean readDone(int i) {
        return this.done[i];
    }

    private boolean isInRange(int diff) {
        // With a motion peak of 2, diffs up to 3 pass.
        return diff <= this.motion.getPeak() + 1;
    }

    private void initDefaults() {
        // Entry 0 gets mask 1 and count 3; entries at GameLogic.slotIndex(1..3) get mask 0 and
        // count 3, whereas resetPartial uses indices 1..3 directly.
        assignEntry(0, 1, 3);
        for (int i = 1; i < 4; i++) {
            assignEntry(GameLogic.slotIndex(i), 0, 3);
        }
    }

    private void writeState(DataStream stream) {
        // Field order here must match readState exactly. level and index are cast to a byte and
        // read back unsigned, so only 0..255 survive the round trip.
        stream.writeShort(this.storedStep);
        stream.writeByte((byte) this.level);
        stream.writeShort(this.currentStep);
        stream.writeByte((byte) this.index);
        stream.writeShort(this.previousStep);
        stream.writeLowByte(this.flagBits);
        stream.writeLowByte(this.pendingCount);
        stream.writeBooleans(this.done, 6);
        stream.writeLowByte(this.timer);
        // Stat blocks are written only when timer is 3; readState checks the timer it has just
        // read, keeping both sides in step.
        if (isSettled()) {
            this.motion.save(stream);
            this.aux.save(stream);
        }
    }

    private void writeCompact(DataStream stream) {
        // Order must match readCompact: flag int, active boolean, motion, counter.
        stream.writeInt(this.flagBits);
        stream.writeBoolean(this.active);
        this.motion.save(stream);
        this.counter.write(stream);
        stream.setHasData(true);
    }

    private void markFinished() {
        this.finished = true;
    }

    private void advanceStep() {
        // After this, isStepUnchanged holds until setCoordinates moves currentStep; level also
        // follows index, and all flags clear.
        this.storedStep = this.currentStep;
        this.level = this.index;
        this.flagBits = 0;
    }

    private Counter readCounterValue() {
        // Reads through the counter's owner rather than returning this actor's own counter field.
        return this.counter.getOwner().getCounter();
    }

    private void setupKeepingTimer(int pendingCount, int level) {
        // Passing the current timer back keeps the settled state across a re-setup, while
        // everything else resets.
        initFields(pendingCount, level, this.timer);
    }

    private void initSpecial() {
        this.active = true;
        this.motion = new StatBlock(1);
        // The linked actor is kind 0, so it goes through initStandard and gets masks, counts and a
        // partial reset; this kind-1 actor itself gets neither done nor aux here.
        this.linked = new Actor(0);
        this.counter = new Counter(2);
    }

    private void initStandard() {
        // The arrays must exist before reset, since resetPartial fills all four entries.
        this.masks = new int[4];
        this.counts = new int[4];
        reset();
    }

    private static int rollDie() {
        return GameController.randomBetween((short) 1, (short) 6);
    }

    private void deserializeDefault(DataStream stream) {
        this.done = new boolean[6];
        this.motion = new StatBlock(0);
        this.aux = new StatBlock(2);
        this.counter = new Counter(2);
        deserialize(stream);
    }

    private boolean isPendingZero() {
        return this.pendingCount == 0;
    }

    private void resetFull() {
        this.motion.clear();
        // A kind-1 reset also resets the linked actor, then reactivates this one and clears its
        // finished mark, counter and flags.
        this.linked.reset();
        this.finished = false;
        this.counter.reset();
        this.active = true;
        clearFlags();
    }

    private void resetPartial() {
        this.level = 0;
        clearFlags();
        this.index = 0;
        // pendingCount returns to 6, one per slot, though the done flags themselves are not
        // cleared here.
        this.pendingCount = 6;
        this.active = false;
        setEntry(0, 1, 3);
        for (int i = 1; i < 4; i++) {
            setEntry(i, 0, 3);
        }
    }

    private byte calcDelta(BattleState player) {
        // With getMaxPerTurn 6 and pendingCount 4 the delta is 2; the byte cast wraps results
        // outside -128..127.
        return (byte) (player.getMaxPerTurn() - this.pendingCount);
    }

    private boolean isUnsettled() {
        return !isSettled();
    }

    private void resetAll(int pendingCount, int level, int timer) {
        this.storedStep = 0;
        this.previousStep = 0;
        this.level = level;
        this.currentStep = 0;
        // index is set equal to level, so a commit right after keeps level unchanged.
        this.index = level;
        clearFlags();
        this.pendingCount = pendingCount;
        for (int i = 0; i < 6; i++) {
            this.done[i] = false;
        }
        this.timer = timer;
        this.motion.clear();
        this.aux.clear();
    }

    private void readState(DataStream stream) {
        // With no data flagged on the stream, the actor keeps its current fields.
        if (stream.hasData) {
            this.storedStep = stream.readShort();
            this.level = stream.readUnsignedByte();
            this.currentStep = stream.readShort();
            this.index = stream.readUnsignedByte();
            this.previousStep = stream.readShort();
            this.flagBits = stream.readUnsignedByte();
            this.pendingCount = stream.readUnsignedByte();
            stream.readBooleans(this.done, 6);
            this.timer = GameController.identity(stream.readUnsignedByte());
            // Uses the timer just read, mirroring writeState's condition.
            if (isSettled()) {
                this.motion.load(stream);
                this.aux.load(stream);
            }
        }
    }

    private void readCompact(DataStream stream) {
        if (stream.hasData) {
            this.flagBits = stream.readInt();
            this.active = stream.readBoolean();
            this.motion.load(stream);
            this.counter.read(stream);
        }
    }

    private void orFlag(int flagIndex) {
        // flagIndex 3 sets bit value 8; indices 0..31 fit the int.
        this.flagBits |= (1 << flagIndex);
    }

    /**
     * When the current player's category is unset, the previous step is set to the step.
     */
    private void setCoords(short step, short previousStep, int index) {
        if (GameLogic.currentBattle().isCategoryUnset()) {
            previousStep = step;
        }
        this.previousStep = previousStep;
        this.currentStep = step;
        this.index = index;
    }
}
