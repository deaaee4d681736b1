/**
 * Per-battle state for one match: the slot array of actors, the board, the move paths and the turn and
 * energy counters. Mode 2 selects a second set of rules in reset, turn start, the use checks and
 * the serialized layout.
 */
public final class BattleState {
    /**
     * Index into slots of the actor whose turn it is. initialize sets it to -1, and setSlotCount
     * and resetRound set it to 0, so getCurrentSlot works only after the slots are sized.
     */
    public int activeIndex;
    /**
     * Number of filled entries in paths, stored by computePaths and read back through
     * getPathCount. resetTarget sets it to 0 and swapToFront sets it to 1.
     */
    public int resultCode;
    public int cellY;
    /**
     * cellX and cellY come from the three-argument constructor or from placeAt, and they are saved
     * only in the mode 2 layout.
     */
    public int cellX;
    /**
     * Only the value 2 picks the second rule set; every other value takes the first branch of each
     * mode switch.
     */
    public byte mode;
    /**
     * The one-argument constructor sets 0 and the position constructor sets 1. Only 1 counts as
     * set, which makes calculateResult use closestOption.
     */
    public int category;
    public boolean locked;
    /**
     * Raises the energy limit from 12000 to 24000.
     */
    public boolean hasBonus;
    /**
     * startTurn sets this when a turn is counted. Together with the actor's pending-done flag it
     * blocks canChainOnBoard.
     */
    public boolean pending;
    /**
     * Starts at 1, rises when advanceSlotIndex returns to slot 0, and is set to 0 by resetRound.
     */
    public int turnCount;
    public int energy;
    /**
     * Holds the last die value, the speed from beginAction, or 6 after the position constructor or
     * a mode 2 reset.
     */
    public int stage;
    public int selection;
    /**
     * 0 when idle, 1 after a successful turn start and 2 after a failed one. isActive tests for
     * non-zero and isPhaseOneState tests for 1.
     */
    public int state;
    /**
     * allocateSlots sizes this to slotCount. Entries stay null until setSlot fills them, and most
     * loops here read every entry up to slotCount.
     */
    public Actor[] slots;
    public int maxSize;
    public boolean ready;
    public boolean paused;
    /**
     * initialize creates fourteen paths. Only the first resultCode of them hold the results of the
     * last computePaths.
     */
    public CharString[] paths;
    public TurnInfo counters;
    /**
     * The value 6 marks the category as unresolved until resolveQuestionCategory reads it from the
     * board.
     */
    public int questionCategory;
    public Grid board;
    /**
     * Index into paths of the chosen path, or -1 for none.
     */
    public int target;
    public int slotCount;
    /**
     * Passed to each actor's setup in resetRound; the default is 6.
     */
    public int maxPerTurn;
    public boolean visible;

    /**
     * Nulls each entry of the old array, whatever slotCount says now, then drops the array.
     */
    private void releaseSlots() {
        Actor[] oldSlots = this.slots;
        if (oldSlots != null) {
            for (int i = 0; i < oldSlots.length; ++i) {
                if (oldSlots[i] == null) continue;
                oldSlots[i] = null;
            }
            this.slots = null;
        }
    }

    private void setSlotCount(int count) {
        // The old array is dropped before the count changes, and the new array is built from the
        // new count. Its entries start null, and activeIndex returns to 0 whatever it was before.
        this.clearSlots();
        this.slotCount = count;
        this.initSlots();
        this.activeIndex = 0;
    }

    private void clearSlots() {
        this.releaseSlots();
    }

    private void initSlots() {
        this.allocateSlots();
    }

    private Grid viewBoard() {
        return this.board;
    }

    private int computeEnergyLimit() {
        // computeSpeed and isOverEnergyLimit both measure energy against this limit.
        return !this.isBonusActive() ? 12000 : 24000;
    }

    private boolean isAtCentre(Actor actor) {
        // The board must be set, since its centre cell is read here.
        if (this.board.centreCell() == actor.storedStep) {
            return true;
        }
        return false;
    }

    /**
     * Counts the first getSlotCount() actors whose storedStep equals cell. Every slot in that range
     * must be filled, or the read of storedStep throws.
     */
    private int countOnCell(short cell) {
        int count = 0;
        int i = this.getSlotCount() - 1;
        while (i >= 0) {
            Actor slot = this.getSlot(i);
            if (slot.storedStep == cell) {
                ++count;
            }
            --i;
        }
        return count;
    }

    private boolean isGoalCell(short cell) {
        // Cell type 8 is the one that counts; in mode 2, canUseSlot uses this test.
        if (this.getBoardView().cellType(cell) == 8) {
            return true;
        }
        return false;
    }

    private void clearQuestionCategory() {
        this.resetQuestionCategory();
    }

    private boolean canStartNewTurn() {
        // A new turn may be counted exactly when the current actor can be placed.
        return this.canPlaceSlot();
    }

    private void storeQuestionCategory(int category) {
        this.setQuestionCategory(category);
    }

    private void markCategoryDone() {
        // getQuestionCategory resolves an unresolved 6 from the board before the actor marks the
        // category done.
        this.getCurrentSlot().markDone(this.getQuestionCategory());
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Mode is narrowed to a byte, so only the low 8 bits of mode are kept.
     */
    public BattleState(int mode) {
        this.mode = (byte)mode;
        // initializeDefaults runs initialize(0), so the category starts unset. The board stays
        // null until setBoard is called.
        this.initializeDefaults();
    }

    /**
     * Mode keeps only the low 8 bits of mode. Category is set to 1 by setCellPosition.
     */
    public BattleState(int x, int y, int mode) {
        this.mode = (byte)mode;
        this.setCellPosition(x, y);
    }

    private void resetBattle() {
        // The mode 2 reset runs the shared clearState, then sets stage 6, clears bonus and lock,
        // and sets the counters' state to 3.
        this.clearState();
        this.setStage(6);
        this.setBonus(false);
        this.setLocked(false);
        this.getCounters().state = 3;
    }

    private void setActiveIndex(int index) {
        this.activeIndex = index;
    }

    /**
     * Energy goes to 0, the question category back to 6 (unresolved), pending off and state to 0.
     */
    private void clearState() {
        this.clearEnergyState();
        this.clearQuestionCategory();
        this.setPending(false);
        // With state 0, isActive turns false.
        this.state = 0;
    }

    /**
     * With category unset, an exhausted actor on cells 1 to 30, or on 31, 38, 45 and so on, has a
     * 1633-in-10000 roll (about 16.3%) to take the cell's tier in place of its die roll. The chosen
     * value also becomes the stage.
     */
    private int resolveSlotValue() {
        Actor actor = this.getCurrentSlot();
        short cell = actor.storedStep;
        int value = actor.rollDieValue();
        // Because && short-circuits, the random draw happens only when the three earlier tests
        // pass.
        if (this.isCategoryUnset() && actor.isExhausted() && (GameController.isStepFrom31(cell) || GameController.isBelow31(cell)) && GameController.randomRange(0, 9999) < 1633) {
            value = GameController.tierOf(cell);
        }
        // The stage takes the final value, so a roll replaced by the tier is stored too.
        this.setStage(value);
        return value;
    }

    /**
     * When success is set, the stage and the actor's flagBits take the energy-scaled speed;
     * otherwise both are 1.
     */
    private void beginAction(boolean success) {
        // state goes to 1 on success and to 2 otherwise, as in the other mode.
        this.setPhaseFromFlag(success);
        int speed = 1;
        if (success) {
            // Example: energy 6000 without the bonus gives speed 3. That becomes both the stage
            // and flagBits, and computePaths later uses flagBits as the depth.
            speed = this.getSpeed();
        }
        this.setStage(speed);
        this.getCurrentSlot().flagBits = speed;
    }

    /**
     * Fills the defaults: room for 14 move paths, no slots, no target or active slot (-1), turn 1, 6
     * moves per turn, an unresolved question category (6) and a fresh TurnInfo. The slot array stays null until resizeSlots allocates
     * it.
     */
    private void initialize(int category) {
        this.paths = GameController.newStrings(14);
        this.slots = null;
        this.category = category;
        this.selection = 0;
        this.target = -1;
        this.activeIndex = -1;
        this.turnCount = 1;
        this.stage = 1;
        this.state = 0;
        this.maxPerTurn = 6;
        this.questionCategory = 6;
        this.maxSize = 5;
        this.counters = new TurnInfo();
    }

    private boolean hasValidTarget() {
        // The value -1, set by initialize and resetTarget, means there is no target.
        if (this.target >= 0) {
            return true;
        }
        return false;
    }

    private void resetTarget() {
        this.setTarget(-1);
        // Zeroing resultCode makes getPathCount return 0, so later path scans see no paths until
        // computePaths runs again.
        this.resultCode = 0;
    }

    private void endTurn() {
        // This is the mode 2 route of resetSlotState: a full resetRound, then the pause flag is
        // cleared.
        this.resetRound();
        this.paused = false;
    }

    public final boolean isOnCentre(Actor actor) {
        return this.isAtCentre(actor);
    }

    private boolean checkSelection() {
        if (this.getSelection() != -1) {
            return true;
        }
        return false;
    }

    private void resetSelection() {
        this.setSelection(-1);
    }

    private int calculateResult() {
        // resultCode is the number of valid paths handed to the chooser.
        int count = this.resultCode;
        Grid grid = this.board;
        CharString[] paths = this.paths;
        // Category 1 picks closestOption over the paths; otherwise bestOptionIndex also takes the
        // current actor into account.
        if (this.isCategorySet()) {
            return GameLogic.closestOption(count, paths, grid);
        }
        return GameLogic.bestOptionIndex(count, paths, grid, this.getCurrentSlot());
    }

    private Grid renderBoard() {
        return this.board;
    }

    private boolean isPhaseOne() {
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    private boolean isAvailableFor(short cell) {
        // This is reached only through canUseKind in mode 2, where canUseSlot is the cell-type-8
        // test. So the cell needs raw category 6 and a cell type other than 8.
        if (this.board.rawCategory(cell) == 6 && !this.canUseSlot(cell)) {
            return true;
        }
        return false;
    }

    /**
     * True only when cell is the board's centre cell and the current actor is not yet exhausted.
     * isAtCentreExhausted is the same test with exhaustion required.
     */
    private boolean isAtCentreNotExhausted(short cell) {
        Actor actor = this.getCurrentSlot();
        boolean atCentre = this.board.centreCell() == cell;
        boolean exhausted = actor.isExhausted();
        if (atCentre && !exhausted) {
            return true;
        }
        return false;
    }

    private boolean isAtCentreExhausted(short cell) {
        Actor actor = this.getCurrentSlot();
        boolean atCentre = this.board.centreCell() == cell;
        boolean exhausted = actor.isExhausted();
        if (atCentre && exhausted) {
            return true;
        }
        return false;
    }

    private boolean hasMultipleAlive() {
        // Counts the slots that are not free among the first slotCount, and each of them must be
        // non-null. Example: 4 slots with 3 free gives 1 alive, so the result is false.
        int alive = 0;
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.slots[i].isFree()) continue;
            ++alive;
        }
        if (alive > 1) {
            return true;
        }
        return false;
    }

    private boolean canChainInLevel() {
        // Mode 2 counterpart of canChainOnBoard: the state must be phase 1 and the actor must be
        // on the centre cell with flagBits above 0.
        if (this.isPhaseOneState() && this.isStackable()) {
            return true;
        }
        return false;
    }

    /**
     * The current actor must be in phase 1, stand on the board's centre cell and be exhausted. It
     * is excluded once both pending and the actor's pending-done hold.
     */
    private boolean canChainOnBoard() {
        Actor actor = this.getCurrentSlot();
        boolean atCentre = this.board.centreCell() == actor.storedStep;
        boolean exhausted = actor.isExhausted();
        boolean pendingDone = this.isPending() && actor.isPendingDone();
        if (this.isPhaseOneState() && atCentre && exhausted && !pendingDone) {
            return true;
        }
        return false;
    }

    private static boolean isOnlineMode() {
        // Online status depends only on the settings' mode id, not on any field of this state.
        return GameController.hasFlag8(AppHost.getSettings().getModeId());
    }

    /**
     * The index wraps from the last slot back to 0, and the turn count rises each time it comes to
     * 0.
     */
    private void advanceSlotIndex() {
        this.activeIndex = GameController.wrap(this.activeIndex + 1, 0, this.slotCount - 1);
        // turnCount rises only on arrival at index 0.
        if (this.activeIndex == 0) {
            ++this.turnCount;
        }
    }

    /**
     * The settled flag in counters is set before input is applied. A new turn is reported, and
     * pending set, only when success holds and the current slot can be placed.
     */
    private void startTurn(boolean success) {
        // The state is set first (and in mode 2 also stage and flagBits), so applyInput and
        // recordRound see the new phase.
        this.setPhaseMode(success);
        Actor actor = this.getCurrentSlot();
        // The category is read once through the resolving getter, so the actor, the motion record
        // and the banner all get the same value.
        int category = this.getQuestionCategory();
        if (actor.isSettled()) {
            this.getCounters().settled = true;
        }
        boolean counted = false;
        if (success && this.canStartNewTurn()) {
            counted = true;
            this.setPending(true);
        }
        // The actor and the controller's motion record receive the same counted, category, success
        // and centre values; the record also gets the active index.
        actor.applyInput(counted, category, success, this.isOnCentre(actor));
        GameController.getActor().getMotion().recordRound(counted, category, success, this.getActiveIndex(), this.isOnCentre(actor));
        GameController.screen().banner.setValue(category);
    }

    private Actor getSlotAt(int index) {
        return this.slots[index];
    }

    private Actor getActiveSlot() {
        return this.slots[this.activeIndex];
    }

    private void storeSlot(Actor actor, int index) {
        this.slots[index] = actor;
    }

    private void initializeDefaults() {
        this.initialize(0);
    }

    private void allocateSlots() {
        // The new array holds slotCount null entries.
        this.slots = new Actor[this.slotCount];
    }

    private void resetQuestionCategory() {
        // 6 is the unresolved marker tested by resolveQuestionCategory.
        this.questionCategory = 6;
    }

    private void accumulateEnergy(int amount) {
        this.energy += amount;
    }

    private void clearEnergy() {
        this.energy = 0;
    }

    private void clearEnergyState() {
        this.clearEnergy();
    }

    public final CharString[] getPaths() {
        return this.paths;
    }

    /**
     * Clears all 14 paths first, so resultCode counts only the paths filled by this evaluation.
     */
    private void computePaths() {
        Actor actor = this.getCurrentSlot();
        short cell = actor.storedStep;
        short previous = actor.previousStep;
        // In mode 2, beginAction has already stored the speed in flagBits, so the speed becomes
        // the depth passed to findPathsFrom.
        int depth = actor.flagBits;
        CharString[] paths = this.paths;
        GameLogic.fillCharStrings(paths, 14);
        this.resultCode = GameLogic.findPathsFrom(this.board, cell, previous, paths, depth);
    }

    private CharString targetPath() {
        // Call only while hasTarget holds. The target must lie between 0 and 13, and -1 indexes
        // out of range.
        return this.paths[this.getTarget()];
    }

    private int computeSpeed() {
        // Integer arithmetic multiplies before it divides. Example: energy 6000 with limit 12000
        // gives 6 - 36000/12000 = 3. Energy 12000 gives 0, which is raised to 1, and energy 0
        // gives 6. With the bonus, energy 6000 gives 6 - 1 = 5.
        int speed = 6 - 6 * this.getEnergy() / this.getEnergyLimit();
        if (speed >= 1) {
            return speed;
        }
        return 1;
    }

    private void readLevelState(DataStream dataStream) {
        // The body is read first and checks the same hasData gate, so with no data nothing
        // changes.
        this.readBody(dataStream);
        if (dataStream.hasData) {
            this.cellX = dataStream.readUnsignedByte();
            this.cellY = dataStream.readUnsignedByte();
            this.hasBonus = dataStream.readBoolean();
            this.locked = dataStream.readBoolean();
        }
    }

    private void setPlacementFields(int x, int y, int primary, int secondary) {
        // The board must be set, since the two counts are written into it.
        this.cellX = x;
        this.cellY = y;
        Grid grid = this.getBoardView();
        grid.primaryCount = primary;
        grid.secondaryCount = secondary;
    }

    /**
     * Mirror of readLevelState: body, then cellX, cellY, bonus and lock, in that order.
     */
    private void writeLevelState(DataStream dataStream) {
        this.writeBody(dataStream);
        // writeLowByte keeps only the low 8 bits, so cellX and cellY must lie between 0 and 255 to
        // read back unchanged.
        dataStream.writeLowByte(this.cellX);
        dataStream.writeLowByte(this.cellY);
        dataStream.writeBoolean(this.hasBonus);
        dataStream.writeBoolean(this.locked);
        dataStream.setHasData(true);
    }

    private void writeBody(DataStream dataStream) {
        // The order must match readBody field for field. Fields sent with writeLowByte come back
        // through readUnsignedByte and survive only in 0 to 255; turnCount and energy are written
        // as full ints.
        dataStream.writeLowByte(this.category);
        dataStream.writeLowByte(this.selection);
        dataStream.writeLowByte(this.slotCount);
        dataStream.writeInt(this.turnCount);
        dataStream.writeLowByte(this.stage);
        dataStream.writeLowByte(this.state);
        dataStream.writeLowByte(this.maxPerTurn);
        dataStream.writeBoolean(this.ready);
        dataStream.writeBoolean(this.pending);
        dataStream.writeInt(this.energy);
        dataStream.writeLowByte(this.questionCategory);
        dataStream.writeLowByte(this.maxSize);
        this.counters.write(dataStream);
        // Each of the first slotCount slots must be filled, since each one serializes itself.
        for (int i = 0; i < this.slotCount; ++i) {
            this.getSlot(i).serialize(dataStream);
        }
        // The board follows the actors, and activeIndex is written last.
        this.board.writeTo(dataStream);
        dataStream.writeLowByte(this.activeIndex);
        // Marks the stream as holding data, which readBody checks before it reads anything.
        dataStream.setHasData(true);
    }

    private void readBody(DataStream dataStream) {
        // An empty stream leaves every field unchanged.
        if (dataStream.hasData) {
            this.category = dataStream.readUnsignedByte();
            this.selection = dataStream.readUnsignedByte();
            int count = dataStream.readUnsignedByte();
            this.slotCount = count;
            this.turnCount = dataStream.readInt();
            this.setStage(dataStream.readUnsignedByte());
            this.state = dataStream.readUnsignedByte();
            this.maxPerTurn = dataStream.readUnsignedByte();
            this.ready = dataStream.readBoolean();
            this.pending = dataStream.readBoolean();
            this.energy = dataStream.readInt();
            this.questionCategory = dataStream.readUnsignedByte();
            this.maxSize = dataStream.readUnsignedByte();
            this.counters.read(dataStream);
            // resizeSlots rebuilds the array and sets activeIndex to 0, so the saved activeIndex
            // must be read after this call.
            this.resizeSlots(count);
            for (int i = 0; i < count; ++i) {
                // Each actor is built from the stream with argument 2, in the order writeBody
                // wrote them.
                this.setSlot(new Actor(dataStream, 2), i);
            }
            // The board applies the data in place, so the board must already be set.
            this.board.applyFrom(dataStream);
            this.activeIndex = dataStream.readUnsignedByte();
        }
    }

    private void setPhaseFromFlag(boolean success) {
        this.state = success ? 1 : 2;
    }

    private void findAndSortPaths(ScrollView map) {
        // The paths are recomputed first, then the first resultCode of them are sorted by angle
        // around the current cell on the map.
        this.preparePaths();
        GameController.sortByAngle(this.paths, this.getPathCount(), this.getCurrentSlot().storedStep, map);
    }

    private void preparePaths() {
        this.computePaths();
    }

    /**
     * A value of 6 is taken as not yet resolved: the board's category for the current cell
     * replaces it and is cached in questionCategory.
     */
    private int resolveQuestionCategory() {
        if (this.questionCategory == 6) {
            // If the board also returns 6, the value stays unresolved and the next call asks the
            // board again.
            this.questionCategory = this.board.category(this.getCurrentSlot().storedStep);
        }
        return this.questionCategory;
    }

    private void setCellPosition(int x, int y) {
        // initialize overwrites every default, so it must run before the position and stage are
        // set. Stage 6 then replaces the 1 that initialize gives.
        this.initialize(1);
        this.cellX = x;
        this.cellY = y;
        this.setStage(6);
    }

    private int computeCellType() {
        return this.getBoardView().cellType(this.getCurrentSlot().storedStep);
    }

    private int getSlotGroup() {
        return GameLogic.slotType(this.getCurrentSlot().storedStep);
    }

    private void setPhaseMode(boolean success) {
        // Outside mode 2 only the state changes; mode 2 also puts the speed into stage and
        // flagBits.
        if (this.mode != 2) {
            this.setPhaseFromFlag(success);
        } else {
            this.beginAction(success);
        }
    }

    private boolean checkCategoryUnset() {
        // Any category other than 1, including the default 0, counts as unset.
        if (!this.isCategorySet()) {
            return true;
        }
        return false;
    }

    private boolean checkCategory() {
        if (this.getCategory() == 1) {
            return true;
        }
        return false;
    }

    // Finds a path holding the board's centre cell, copies it to the front and cuts it after that position.
    private void swapToFront() {
        // Scans paths from resultCode-1 down to 0 and, in each, positions above 0 from the end.
        // The first hit overwrites path 0 and leaves a single result.
        int count = this.getPathCount();
        CharString[] paths = this.paths;
        short centre = this.board.centreCell();
        for (int i = count - 1; i >= 0; --i) {
            CharString path = paths[i];
            for (int j = GameLogic.sizeOf(path) - 1; j > 0; --j) {
                if (GameLogic.toShort(j, path) == centre) {
                    CharString first = paths[0];
                    // Path 0 takes the hit path's contents, then resize keeps j + 1 entries so the
                    // centre cell ends the path. Example: the centre at position 3 leaves 4
                    // entries.
                    GameLogic.copyOrSelf(path, first);
                    GameController.resize(j + 1, first);
                    // Only path 0 stays counted. If no path holds the centre, the paths and
                    // resultCode stay as they were.
                    this.resultCode = 1;
                    return;
                }
            }
        }
    }

    public final Actor getCurrentSlot() {
        // activeIndex must be a valid slot index; it is -1 until the slots are sized.
        return this.getActiveSlot();
    }

    public final CharString currentPath() {
        return this.targetPath();
    }

    public final Grid getBoardView() {
        return this.viewBoard();
    }

    public final Grid getRenderBoard() {
        return this.renderBoard();
    }

    public final Grid getBoard() {
        return this.board;
    }

    public final Grid getBoardRef() {
        return this.board;
    }

    public final void setBoard(Grid grid) {
        // The constructors never set the board, so this must run before anything that reads it,
        // including readState.
        this.board = grid;
    }

    public final void reset() {
        // Both branches clear energy, question category, pending and state. Mode 2 also resets
        // stage, bonus, lock and the counters' state.
        if (this.mode != 2) {
            this.clearState();
        } else {
            this.resetBattle();
        }
    }

    public final boolean hasLivingUnits() {
        return this.hasMultipleAlive();
    }

    public final int getGroupIndex() {
        return this.getSlotGroup();
    }

    public final boolean canChainAction() {
        // Outside mode 2 this is the centre and exhaustion test; in mode 2 it is phase 1 plus the
        // flagBits test.
        if (this.mode != 2) {
            return this.canChainOnBoard();
        }
        return this.canChainInLevel();
    }

    public final boolean canUseKind(short cell) {
        // Outside mode 2 the cell must be the centre and the actor exhausted. In mode 2 the cell
        // must have raw category 6 and not be type 8.
        if (this.mode != 2) {
            return this.isAtCentreExhausted(cell);
        }
        return this.isAvailableFor(cell);
    }

    public final boolean canUseSlot(short cell) {
        // Outside mode 2 the cell must be the centre and the actor not yet exhausted; in mode 2
        // the cell must be type 8.
        if (this.mode != 2) {
            return this.isAtCentreNotExhausted(cell);
        }
        return this.isGoalCell(cell);
    }

    public final boolean shouldEndTurn() {
        // isNoop always returns false, so only mode 2 ends turns on energy.
        if (this.mode != 2) {
            return BattleState.isNoop();
        }
        return this.isOverEnergyLimit();
    }

    public final int getPathCount() {
        return this.resultCode;
    }

    public final void keepCentrePath() {
        this.swapToFront();
    }

    public final void performAction(ScrollView map) {
        this.findAndSortPaths(map);
    }

    public final int getResult() {
        return this.calculateResult();
    }

    public final boolean isPhaseOneState() {
        return this.isPhaseOne();
    }

    public final boolean isActive() {
        return this.hasActiveState();
    }

    public final int getQuestionCategory() {
        return this.resolveQuestionCategory();
    }

    public final void setQuestionCategory(int category) {
        this.questionCategory = category;
    }

    public final void beginTurn(boolean success) {
        this.startTurn(success);
    }

    public final void addEnergy(int amount) {
        this.accumulateEnergy(amount);
    }

    public final int getEnergy() {
        return this.energy;
    }

    public final int getMaxPerTurn() {
        return this.maxPerTurn;
    }

    public final void markReady() {
        this.setReady();
    }

    public final void collectWedge() {
        this.markCategoryDone();
    }

    public final void assignQuestionCategory(int category) {
        this.storeQuestionCategory(category);
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final TurnInfo getCounters() {
        return this.counters;
    }

    public final int occupantCount(short cell) {
        return this.countOnCell(cell);
    }

    public final boolean isTargetable() {
        return this.checkCurrentKind();
    }

    private boolean checkCurrentKind() {
        return this.canUseKind(this.getCurrentSlot().storedStep);
    }

    public final boolean canUseCurrentSlot() {
        return this.checkCurrentSlot();
    }

    private boolean checkCurrentSlot() {
        return this.canUseSlot(this.getCurrentSlot().storedStep);
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean hasSelection() {
        return this.checkSelection();
    }

    public final void setSelection(int selection) {
        this.selection = selection;
    }

    public final int getSelection() {
        return this.selection;
    }

    public final void clearSelection() {
        this.resetSelection();
    }

    public final void resizeSlots(int count) {
        this.setSlotCount(count);
    }

    public final void setMaxPerTurn(int max) {
        this.maxPerTurn = max;
    }

    public final void clearTarget() {
        this.resetTarget();
    }

    public final int getSpeed() {
        return this.computeSpeed();
    }

    public final int getEnergyLimit() {
        return this.computeEnergyLimit();
    }

    public final void placeAt(int x, int y, int primary, int secondary) {
        this.setPlacementFields(x, y, primary, secondary);
    }

    public final void writeState(DataStream dataStream) {
        // writeState and readState must run in the same mode, because mode 2 appends four fields
        // after the body.
        if (this.mode != 2) {
            this.writeBody(dataStream);
            return;
        }
        this.writeLevelState(dataStream);
    }

    public final void readState(DataStream dataStream) {
        if (this.mode != 2) {
            this.readBody(dataStream);
            return;
        }
        this.readLevelState(dataStream);
    }

    public final boolean isBonusActive() {
        return this.hasBonus;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final int getCellX() {
        return this.cellX;
    }

    public final int getCellY() {
        return this.cellY;
    }

    public final boolean isOnline() {
        return BattleState.isOnlineMode();
    }

    public final boolean isStackable() {
        return this.hasSlotWithCount();
    }

    private boolean hasSlotWithCount() {
        Actor actor = this.getCurrentSlot();
        if (this.isOnCentre(actor) && actor.flagBits > 0) {
            return true;
        }
        return false;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isCategorySet() {
        return this.checkCategory();
    }

    public final boolean isCategoryUnset() {
        return this.checkCategoryUnset();
    }

    public final int getStage() {
        return this.stage;
    }

    public final int getCategory() {
        return this.category;
    }

    /**
     * Same limit as computeEnergyLimit. True only when energy strictly exceeds it and the
     * counters' settled flag is not set.
     */
    private boolean isOverEnergyLimit() {
        // Example: energy 12001 without the bonus ends the turn unless settled is set, while
        // energy 12000 does not.
        int limit = !this.isBonusActive() ? 12000 : 24000;
        if (this.getEnergy() > limit && !this.getCounters().settled) {
            return true;
        }
        return false;
    }

    private boolean hasActiveState() {
        if (this.state != 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies only online, where the slot must be usable or the board type of the current cell
     * must be 6 or 9.
     */
    private boolean canEndTurn() {
        // The cell type is read before the online test, so a current slot and a board are needed
        // even offline.
        int cellType = this.currentCellType();
        if (this.isOnline() && (this.canUseCurrentSlot() || cellType == 6 || cellType == 9)) {
            return true;
        }
        return false;
    }

    public final boolean canFinishTurn() {
        return this.canEndTurn();
    }

    /**
     * The board must be open at the actor's cell, the actor not done with the question category, and
     * not both on the centre cell and exhausted.
     */
    private boolean canPlaceSlot() {
        Actor actor = this.getCurrentSlot();
        boolean open = this.board.isOpen(actor.storedStep);
        // This reads questionCategory directly, not through the resolving getter, so an unresolved
        // 6 reaches isDone unchanged.
        boolean done = actor.isDone(this.questionCategory);
        boolean exhaustedAtCentre = this.isOnCentre(actor) && actor.isExhausted();
        if (open && !done && !exhaustedAtCentre) {
            return true;
        }
        return false;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final int currentCellType() {
        return this.computeCellType();
    }

    public final void setBonus(boolean bonus) {
        this.hasBonus = bonus;
    }

    public final void setSlot(Actor actor, int index) {
        this.storeSlot(actor, index);
    }

    public final Actor getSlot(int index) {
        return this.getSlotAt(index);
    }

    public final int getSlotCount() {
        return this.slotCount;
    }

    public final int rollValue() {
        return this.resolveSlotValue();
    }

    private static boolean isNoop() {
        return false;
    }

    /**
     * The turn count resets to 0 and reset() runs before each actor is re-initialised with
     * maxPerTurn and its order position for count slots.
     */
    private void resetRound() {
        this.setSelection(0);
        // clearTarget also zeroes resultCode, so no paths stay counted.
        this.clearTarget();
        this.setActiveIndex(0);
        this.turnCount = 0;
        // reset clears energy, question category, pending and state for the current mode before
        // the counters are cleared.
        this.reset();
        this.ready = false;
        this.counters.clear();
        int count = this.slotCount;
        for (int i = 0; i < count; ++i) {
            // Every slot up to slotCount must be filled.
            this.getSlot(i).setup(this.maxPerTurn, GameLogic.diffMinusOne(count, i));
        }
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    public final void setStage(int stage) {
        this.stage = stage;
    }

    public final int getActiveIndex() {
        return this.activeIndex;
    }

    public final void advanceSlot() {
        this.advanceSlotIndex();
    }

    private void setReady() {
        // Set by markReady and cleared by resetRound.
        this.ready = true;
    }

    public final boolean hasTarget() {
        return this.hasValidTarget();
    }

    public final int getTarget() {
        return this.target;
    }

    public final void resetSlotState() {
        // Outside mode 2 this is a plain resetRound; mode 2 also clears paused.
        if (this.mode != 2) {
            this.resetRound();
            return;
        }
        this.endTurn();
    }
}
