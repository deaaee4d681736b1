/**
 * Per-battle state for one match: the slot array of actors, the board, the deck and the turn and
 * energy counters. Mode 2 selects a second set of rules in reset, turn start, the use checks and
 * the serialized layout.
 */
public final class BattleState {
    public int activeIndex;
    public int resultCode;
    public int cellY;
    public int cellX;
    public byte mode;
    public int category;
    public boolean locked;
    public boolean hasBonus;
    public boolean pending;
    public int turnCount;
    public int energy;
    public int stage;
    public int selection;
    public int state;
    public Actor[] slots;
    public int maxSize;
    public boolean ready;
    public boolean paused;
    public CharString[] deck;
    public TurnInfo counters;
    public int actionPoints;
    public Grid board;
    public int target;
    public int slotCount;
    public int maxPerTurn;
    public boolean visible;

    /**
     * Nulls each entry of the old array, whatever slotCount says now, then drops the array.
     */
    private void releaseSlots() {
        Actor[] actorArray = this.slots;
        if (actorArray != null) {
            for (int n = 0; n < actorArray.length; ++n) {
                if (actorArray[n] == null) continue;
                actorArray[n] = null;
            }
            this.slots = null;
        }
    }

    /**
     * Order matters: the old array is released before slotCount changes, and allocation reads the
     * new count. The active index restarts at 0 on every resize.
     */
    private void setSlotCount(int n) {
        this.clearSlots();
        this.slotCount = n;
        this.initSlots();
        this.activeIndex = 0;
    }

    private void clearSlots() {
        this.releaseSlots();
    }

    private void initSlots() {
        this.allocateSlots();
    }

    private Grid castBoard() {
        return this.board;
    }

    /**
     * Energy ceiling: 12000 normally, doubled to 24000 while the bonus flag is set.
     */
    private int getTurnLimit() {
        return !this.isBonusActive() ? 12000 : 24000;
    }

    private boolean matchesKind(Actor actor) {
        if (this.board.getNextShort() == actor.storedStep) {
            return true;
        }
        return false;
    }

    /**
     * Counts the first getSlotCount() actors whose storedStep equals s. Every slot in that range
     * must be filled, or the read of storedStep throws.
     */
    private int countMatching(short s) {
        int n = 0;
        int n2 = this.getSlotCount() - 1;
        while (n2 >= 0) {
            Actor slot = this.getSlot(n2);
            if (slot.storedStep == s) {
                ++n;
            }
            --n2;
        }
        return n;
    }

    private boolean isMaxLevel(short s) {
        if (this.getBoardView().resolveFlag(s) == 8) {
            return true;
        }
        return false;
    }

    private void resetPoints() {
        this.resetActionPoints();
    }

    private boolean canStartNewTurn() {
        return this.canPlaceSlot();
    }

    private void applyActionPoints(int n) {
        this.setActionPoints(n);
    }

    private void refreshSlotEnergy() {
        this.getCurrentSlot().markDone(this.getActionPoints());
    }

    public final void setPending(boolean bl) {
        this.pending = bl;
    }

    /**
     * Mode is narrowed to a byte, so only the low 8 bits of n are kept.
     */
    public BattleState(int n) {
        this.mode = (byte)n;
        this.resetCounters();
    }

    /**
     * Mode keeps only the low 8 bits of n3. Category is set to 1 by setCellPosition.
     */
    public BattleState(int n, int n2, int n3) {
        this.mode = (byte)n3;
        this.setCellPosition(n, n2);
    }

    /**
     * Mode 2 reset: the common clear, then stage 6, bonus and lock off, and counters.state set to
     * 3.
     */
    private void resetBattle() {
        this.clearState();
        this.setStage(6);
        this.setBonus(false);
        this.setLocked(false);
        this.getCounters().state = 3;
    }

    private void setActiveIndex(int n) {
        this.activeIndex = n;
    }

    /**
     * Energy goes to 0, action points back to 6, pending off and state to 0.
     */
    private void clearState() {
        this.clearEnergyState();
        this.resetPoints();
        this.setPending(false);
        this.state = 0;
    }

    /**
     * With category unset, an exhausted actor of a special or rare kind has a 1633-in-10000 roll
     * (about 16.3%) to take its kind value in place of its own counter. The chosen value also
     * becomes the stage.
     */
    private int resolveSlotValue() {
        Actor actor = this.getCurrentSlot();
        short s = actor.storedStep;
        int n = actor.rollDieValue();
        if (this.isCategoryUnset() && actor.isExhausted() && (GameController.isStepFrom31(s) || GameController.isBelow31(s)) && GameController.randomRange(0, 9999) < 1633) {
            n = GameController.tierOf(s);
        }
        this.setStage(n);
        return n;
    }

    /**
     * When bl is set, the stage and the actor's flagBits take the energy-scaled speed; otherwise
     * both are 1.
     */
    private void beginAction(boolean bl) {
        this.setPhaseFromFlag(bl);
        int n = 1;
        if (bl) {
            n = this.getSpeed();
        }
        this.setStage(n);
        this.getCurrentSlot().flagBits = n;
    }

    /**
     * Fills the defaults: a 14-card deck, no slots, no target or active slot (-1), turn 1, 6
     * action points and a fresh TurnInfo. The slot array stays null until resizeSlots allocates
     * it.
     */
    private void initialize(int n) {
        this.deck = GameController.newStrings(14);
        this.slots = null;
        this.category = n;
        this.selection = 0;
        this.target = -1;
        this.activeIndex = -1;
        this.turnCount = 1;
        this.stage = 1;
        this.state = 0;
        this.maxPerTurn = 6;
        this.actionPoints = 6;
        this.maxSize = 5;
        this.counters = new TurnInfo();
    }

    private boolean hasValidTarget() {
        if (this.target >= 0) {
            return true;
        }
        return false;
    }

    private void resetTarget() {
        this.setTarget(-1);
        this.resultCode = 0;
    }

    private void endTurn() {
        this.resetRound();
        this.paused = false;
    }

    public final boolean isSlotMatching(Actor actor) {
        return this.matchesKind(actor);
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
        int n = this.resultCode;
        Grid grid = this.board;
        CharString[] charStringArray = this.deck;
        if (this.isCategorySet()) {
            return GameLogic.closestOption(n, charStringArray, grid);
        }
        return GameLogic.bestOptionIndex(n, charStringArray, grid, this.getCurrentSlot());
    }

    private Grid castBoardAlt() {
        return this.board;
    }

    private boolean isPhaseOne() {
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    private boolean isAvailableFor(short s) {
        if (this.board.getValueE(s) == 6 && !this.canUseSlot(s)) {
            return true;
        }
        return false;
    }

    /**
     * True only when s is the board's next kind and the current actor is not yet exhausted.
     * isSelectedKind is the same test with exhaustion required.
     */
    private boolean isFreeToMove(short s) {
        Actor actor = this.getCurrentSlot();
        boolean bl = this.board.getNextShort() == s;
        boolean bl2 = actor.isExhausted();
        if (bl && !bl2) {
            return true;
        }
        return false;
    }

    private boolean isSelectedKind(short s) {
        Actor actor = this.getCurrentSlot();
        boolean bl = this.board.getNextShort() == s;
        boolean bl2 = actor.isExhausted();
        if (bl && bl2) {
            return true;
        }
        return false;
    }

    /**
     * True when more than one of the first slotCount actors is not out. With zero or one such
     * actor it is false.
     */
    private boolean hasMultipleAlive() {
        int n = 0;
        for (int n2 = 0; n2 < this.slotCount; ++n2) {
            if (this.slots[n2].isFree()) continue;
            ++n;
        }
        if (n > 1) {
            return true;
        }
        return false;
    }

    private boolean hasFinishedAll() {
        if (this.isPhaseOneState() && this.isStackable()) {
            return true;
        }
        return false;
    }

    /**
     * The current actor must be in phase 1, hold the board's next kind and be exhausted. It is
     * excluded once both pending and the actor's pending-done hold.
     */
    private boolean isTrackingTarget() {
        Actor actor = this.getCurrentSlot();
        boolean bl = this.board.getNextShort() == actor.storedStep;
        boolean bl2 = actor.isExhausted();
        boolean bl3 = this.isPending() && actor.isPendingDone();
        if (this.isPhaseOneState() && bl && bl2 && !bl3) {
            return true;
        }
        return false;
    }

    private static boolean isOnlineMode() {
        return GameController.hasFlag8(AppHost.getSettings().getModeId());
    }

    /**
     * The index wraps from the last slot back to 0, and the turn count rises each time it comes to
     * 0.
     */
    private void advanceSlotIndex() {
        this.activeIndex = GameController.wrap(this.activeIndex + 1, 0, this.slotCount - 1);
        if (this.activeIndex == 0) {
            ++this.turnCount;
        }
    }

    /**
     * The settled flag in counters is set before input is applied. A new turn is reported, and
     * pending set, only when bl holds and the current slot can be placed.
     */
    private void startTurn(boolean bl) {
        this.setPhaseMode(bl);
        Actor actor = this.getCurrentSlot();
        int n = this.getActionPoints();
        if (actor.isSettled()) {
            this.getCounters().flag = true;
        }
        boolean bl2 = false;
        if (bl && this.canStartNewTurn()) {
            bl2 = true;
            this.setPending(true);
        }
        actor.applyInput(bl2, n, bl, this.isSlotMatching(actor));
        GameController.getActor().getMotion().recordRound(bl2, n, bl, this.getActiveIndex(), this.isSlotMatching(actor));
        GameController.screen().banner.setValue(n);
    }

    private Actor getSlotAt(int n) {
        return this.slots[n];
    }

    private Actor getActiveSlot() {
        return this.slots[this.activeIndex];
    }

    private void storeSlot(Actor actor, int n) {
        this.slots[n] = actor;
    }

    private void resetCounters() {
        this.initialize(0);
    }

    private void allocateSlots() {
        this.slots = new Actor[this.slotCount];
    }

    private void resetActionPoints() {
        this.actionPoints = 6;
    }

    private void accumulateEnergy(int n) {
        this.energy += n;
    }

    private void clearEnergy() {
        this.energy = 0;
    }

    private void clearEnergyState() {
        this.clearEnergy();
    }

    public final CharString[] getDeck() {
        return this.deck;
    }

    /**
     * Clears all 14 cards first, so resultCode counts only the cards filled by this evaluation.
     */
    private void applyCardEffect() {
        Actor actor = this.getCurrentSlot();
        short s = actor.storedStep;
        short s2 = actor.mode;
        int n = actor.flagBits;
        CharString[] charStringArray = this.deck;
        GameLogic.fillCharStrings(charStringArray, 14);
        this.resultCode = GameLogic.computeCell(this.board, s, s2, charStringArray, n);
    }

    private CharString activeDeckCard() {
        return this.deck[this.getTarget()];
    }

    /**
     * Speed falls linearly from 6 as energy rises toward the limit and is floored at 1. Limit
     * 12000 with energy 6000: 6 - 36000/12000 = 3. Energy 0 gives 6.
     */
    private int computeSpeed() {
        int n = 6 - 6 * this.getEnergy() / this.getMaxSpeed();
        if (n >= 1) {
            return n;
        }
        return 1;
    }

    /**
     * The body is read first. The extra fields follow only while the stream flag is still set
     * after it.
     */
    private void readHeader(DataStream dataStream) {
        this.readBody(dataStream);
        if (dataStream.flag) {
            this.cellX = dataStream.readUnsignedByte();
            this.cellY = dataStream.readUnsignedByte();
            this.hasBonus = dataStream.readBoolean();
            this.locked = dataStream.readBoolean();
        }
    }

    private void setPlacementFields(int n, int n2, int n3, int n4) {
        this.cellX = n;
        this.cellY = n2;
        Grid grid = this.getBoardView();
        grid.primaryCount = n3;
        grid.secondaryCount = n4;
    }

    /**
     * Mirror of readHeader: body, then cellX, cellY, bonus and lock, in that order.
     */
    private void writeHeader(DataStream dataStream) {
        this.writeBody(dataStream);
        dataStream.writeLowByte(this.cellX);
        dataStream.writeLowByte(this.cellY);
        dataStream.writeBoolean(this.hasBonus);
        dataStream.writeBoolean(this.locked);
        dataStream.setFlag(true);
    }

    /**
     * The field order here must match readBody exactly. Byte fields keep only their low 8 bits, so
     * values above 255 or negative ones such as a -1 selection do not round-trip unchanged.
     */
    private void writeBody(DataStream dataStream) {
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
        dataStream.writeLowByte(this.actionPoints);
        dataStream.writeLowByte(this.maxSize);
        this.counters.write(dataStream);
        for (int i = 0; i < this.slotCount; ++i) {
            this.getSlot(i).serialize(dataStream);
        }
        this.board.writeTo(dataStream);
        dataStream.writeLowByte(this.activeIndex);
        dataStream.setFlag(true);
    }

    /**
     * Nothing is read unless the stream flag is set. resizeSlots reallocates the array and resets
     * activeIndex to 0 before the actors are read; the stored index is read last and overwrites
     * it.
     */
    private void readBody(DataStream dataStream) {
        if (dataStream.flag) {
            this.category = dataStream.readUnsignedByte();
            this.selection = dataStream.readUnsignedByte();
            int n = dataStream.readUnsignedByte();
            this.slotCount = n;
            this.turnCount = dataStream.readInt();
            this.setStage(dataStream.readUnsignedByte());
            this.state = dataStream.readUnsignedByte();
            this.maxPerTurn = dataStream.readUnsignedByte();
            this.ready = dataStream.readBoolean();
            this.pending = dataStream.readBoolean();
            this.energy = dataStream.readInt();
            this.actionPoints = dataStream.readUnsignedByte();
            this.maxSize = dataStream.readUnsignedByte();
            this.counters.read(dataStream);
            this.resizeSlots(n);
            for (int i = 0; i < n; ++i) {
                this.setSlot(new Actor(dataStream, 2), i);
            }
            this.board.applyFrom(dataStream);
            this.activeIndex = dataStream.readUnsignedByte();
        }
    }

    private void setPhaseFromFlag(boolean bl) {
        int n = bl ? 1 : 2;
        this.state = n;
    }

    private void applyAction(ScrollView actionContext) {
        this.prepareCards();
        GameController.sortByDistance(this.deck, this.getResultCode(), this.getCurrentSlot().storedStep, actionContext);
    }

    private void prepareCards() {
        this.applyCardEffect();
    }

    /**
     * A value of 6 is taken as not yet resolved: the board lookup for the current kind replaces it
     * and is cached in actionPoints.
     */
    private int resolveActionPoints() {
        if (this.actionPoints == 6) {
            this.actionPoints = this.board.readValueH(this.getCurrentSlot().storedStep);
        }
        return this.actionPoints;
    }

    private void setCellPosition(int n, int n2) {
        this.initialize(1);
        this.cellX = n;
        this.cellY = n2;
        this.setStage(6);
    }

    private int computeCurrentLevel() {
        return this.getBoardView().resolveFlag(this.getCurrentSlot().storedStep);
    }

    private int getSlotGroup() {
        return GameLogic.slotType(this.getCurrentSlot().storedStep);
    }

    private void setPhaseMode(boolean bl) {
        if (this.mode != 2) {
            this.setPhaseFromFlag(bl);
        } else {
            this.beginAction(bl);
        }
    }

    private boolean checkCategoryUnset() {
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

    // Finds a card holding the board's next kind, copies it to the front and cuts it after that position.
    private void swapToFront() {
        // Scans cards from resultCode-1 down to 0 and, in each, positions above 0 from the end.
        // The first hit overwrites card 0 and leaves a single result.
        int n = this.getResultCode();
        CharString[] charStringArray = this.deck;
        short s = this.board.getNextShort();
        for (int i = n - 1; i >= 0; --i) {
            CharString charString = charStringArray[i];
            for (int j = GameLogic.sizeOf(charString) - 1; j > 0; --j) {
                if (GameLogic.toShort(j, charString) == s) {
                    CharString source = charStringArray[i];
                    CharString first = charStringArray[0];
                    GameLogic.copyOrSelf(source, first);
                    GameController.resize(j + 1, first);
                    this.resultCode = 1;
                    return;
                }
            }
        }
    }

    public final Actor getCurrentSlot() {
        return this.getActiveSlot();
    }

    public final CharString currentCard() {
        return this.activeDeckCard();
    }

    public final Grid getBoardView() {
        return this.castBoard();
    }

    public final Grid getRenderBoard() {
        return this.castBoardAlt();
    }

    public final Grid getBoard() {
        return this.board;
    }

    public final Grid getBoardRef() {
        return this.board;
    }

    public final void setBoard(Grid grid) {
        this.board = grid;
    }

    public final void reset() {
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
        if (this.mode != 2) {
            return this.isTrackingTarget();
        }
        return this.hasFinishedAll();
    }

    public final boolean canUseKind(short s) {
        if (this.mode != 2) {
            return this.isSelectedKind(s);
        }
        return this.isAvailableFor(s);
    }

    public final boolean canUseSlot(short s) {
        if (this.mode != 2) {
            return this.isFreeToMove(s);
        }
        return this.isMaxLevel(s);
    }

    public final boolean shouldEndTurn() {
        if (this.mode != 2) {
            return BattleState.isNoop();
        }
        return this.canAfford();
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    public final void rotateDeck() {
        this.swapToFront();
    }

    public final void performAction(ScrollView actionContext) {
        this.applyAction(actionContext);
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

    public final int getActionPoints() {
        return this.resolveActionPoints();
    }

    public final void setActionPoints(int n) {
        this.actionPoints = n;
    }

    public final void beginTurn(boolean bl) {
        this.startTurn(bl);
    }

    public final void addEnergy(int n) {
        this.accumulateEnergy(n);
    }

    public final int getEnergy() {
        return this.energy;
    }

    public final int getMaxPerTurn() {
        return this.maxPerTurn;
    }

    public final void markReady() {
        this.markDirty();
    }

    public final void updateSlotEnergy() {
        this.refreshSlotEnergy();
    }

    public final void assignActionPoints(int n) {
        this.applyActionPoints(n);
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final TurnInfo getCounters() {
        return this.counters;
    }

    public final int countKind(short s) {
        return this.countMatching(s);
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

    public final void setVisible(boolean bl) {
        this.visible = bl;
    }

    public final boolean hasSelection() {
        return this.checkSelection();
    }

    public final void setSelection(int n) {
        this.selection = n;
    }

    public final int getSelection() {
        return this.selection;
    }

    public final void clearSelection() {
        this.resetSelection();
    }

    public final void resizeSlots(int n) {
        this.setSlotCount(n);
    }

    public final void setMaxPerTurn(int n) {
        this.maxPerTurn = n;
    }

    public final void clearTarget() {
        this.resetTarget();
    }

    public final int getSpeed() {
        return this.computeSpeed();
    }

    public final int getMaxSpeed() {
        return this.getTurnLimit();
    }

    public final void placeAt(int n, int n2, int n3, int n4) {
        this.setPlacementFields(n, n2, n3, n4);
    }

    public final void writeState(DataStream dataStream) {
        if (this.mode != 2) {
            this.writeBody(dataStream);
            return;
        }
        this.writeHeader(dataStream);
    }

    public final void readState(DataStream dataStream) {
        if (this.mode != 2) {
            this.readBody(dataStream);
            return;
        }
        this.readHeader(dataStream);
    }

    public final boolean isBonusActive() {
        return this.hasBonus;
    }

    public final void setLocked(boolean bl) {
        this.locked = bl;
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
        if (this.isSlotMatching(actor) && actor.flagBits > 0) {
            return true;
        }
        return false;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(boolean bl) {
        this.paused = bl;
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
     * Same limit as getTurnLimit. True only when energy strictly exceeds it and the counters flag
     * is not set.
     */
    private boolean canAfford() {
        int n = !this.isBonusActive() ? 12000 : 24000;
        if (this.getEnergy() > n && !this.getCounters().flag) {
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
     * Applies only online, where the slot must be usable or the board level of the current kind
     * must be 6 or 9.
     */
    private boolean canEndTurn() {
        int n = this.getCurrentLevel();
        if (this.isOnline() && (this.canUseCurrentSlot() || n == 6 || n == 9)) {
            return true;
        }
        return false;
    }

    public final boolean canFinishTurn() {
        return this.canEndTurn();
    }

    /**
     * The board must be open for the kind, the actor not done at the current points, and not both
     * matching and exhausted.
     */
    private boolean canPlaceSlot() {
        Actor actor = this.getCurrentSlot();
        boolean bl = this.board.isOpen(actor.storedStep);
        boolean bl2 = actor.isDone(this.actionPoints);
        boolean bl3 = this.isSlotMatching(actor) && actor.isExhausted();
        if (bl && !bl2 && !bl3) {
            return true;
        }
        return false;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final int getCurrentLevel() {
        return this.computeCurrentLevel();
    }

    public final void setBonus(boolean bl) {
        this.hasBonus = bl;
    }

    public final void setSlot(Actor actor, int n) {
        this.storeSlot(actor, n);
    }

    public final Actor getSlot(int n) {
        return this.getSlotAt(n);
    }

    public final int getSlotCount() {
        return this.slotCount;
    }

    public final int getSlotWithMods() {
        return this.resolveSlotValue();
    }

    private static boolean isNoop() {
        return false;
    }

    /**
     * The turn count resets to 0 and reset() runs before each actor is re-initialised with
     * maxPerTurn and its order position for n slots.
     */
    private void resetRound() {
        this.setSelection(0);
        this.clearTarget();
        this.setActiveIndex(0);
        this.turnCount = 0;
        this.reset();
        this.ready = false;
        this.counters.clear();
        int n = this.slotCount;
        for (int i = 0; i < n; ++i) {
            this.getSlot(i).setup(this.maxPerTurn, GameLogic.diffMinusOne(n, i));
        }
    }

    public final void setTarget(int n) {
        this.target = n;
    }

    public final void setStage(int n) {
        this.stage = n;
    }

    public final int getActiveIndex() {
        return this.activeIndex;
    }

    public final void advanceSlot() {
        this.advanceSlotIndex();
    }

    private void markDirty() {
        this.ready = true;
    }

    public final boolean hasWaitingSlot() {
        return this.hasValidTarget();
    }

    public final int getTarget() {
        return this.target;
    }

    public final void resetSlotState() {
        if (this.mode != 2) {
            this.resetRound();
            return;
        }
        this.endTurn();
    }
}
