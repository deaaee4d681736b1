/**
 * Maps a numbered current state to a GameLogic entry in states. The state field picks the table
 * layout: 1 builds the menu table, 2 the game table, any other value only allocates.
 */
public final class StateMachine   {
    
    public int current;
    public GameLogic[]   states;
    public byte          state;
    public boolean       pending, paused, soundWasOn;
    
    private int getStartKind() {
        return computeStartKind();
    }
    
    private int getMenuKind() {
        // Variant 1 ends the title and intro route the same way: 2, or 11 when the cell is empty.
        if (state != 1) {
            return getTitleKind();
        }
        return getIntroKind2();
    }
    
    private int getSaveKind() {
        if (state != 1) {
            return getSpecialKind();
        }
        return getStatusIndex();
    }
    
    private int getDefaultKind() {
        return computeDefaultKind();
    }
    
    private int getIdleKind() {
        return computeBattleKind();
    }
    
    private int getLoadKind() {
        return computeLoadKind();
    }
    
    private int getExitKind() {
        return getEndKindDefault();
    }
    
    private int getPauseKind() {
        return computePauseKind();
    }
    
    private int getHelpKind() {
        return getIntroKind();
    }
    
    private int getOptionKind() {
        return getResultKind();
    }
    
    public final boolean onKeyDown(int code) {
        return tryAdvance(code);
    }
    
    public final boolean onKeyUp(int code) {
        return tryRetreat(code);
    }
    
    private int getBackKind() {
        return computeBackKind();
    }
    
    private int getStatusKind() {
        return computeStatusKind();
    }
    
    private int getPlayKind() {
        // The table size is 19 for variant 1 and 20 otherwise, which covers indices 0 to 18 or 0
        // to 19.
        if (state != 1) {
            return getDemoKind();
        }
        return getReplayKind();
    }
    
    private void switchTo(int kindIndex) {
        // -1: no successor (state 11, the end of the game): the machine stays there, where the
        // keys end the game
        if (kindIndex != -1) {
            commitIndex(kindIndex);
        }
    }
    
    private void selectSlot(int slotId) {
        applyIndex(slotId);
    }
    
    private void onRestart() {
        restart();
    }
    
    private void onOption() {
        handleOption();
    }
    
    private void onEscape() {
        checkNext();
    }
    
    private void clearSlot() {
        clearSlotState();
    }
    
    private void setLevel(int index) {
        applyLevel(index);
    }
    
    private void placeItemAt(int slot, short cell) {
        placeItem(slot, cell);
    }
    
    public final boolean canSelect(int targetKind) {
        return canUse(targetKind);
    }
    
    public final boolean onButton(int level) {
        // Only variant 2 applies the extra check for choice 4 before the move.
        if (state != 2) {
            return applyMove(level);
        }
        return applyMoveAfterCheck(level);
    }
    
    private int getRouteKind() {
        return computeRouteKind();
    }
    
    private int getFinalKind() {
        return getEndKind();
    }
    
    public final void run() {
        runLoop();
    }
    
    public final void stop() {
        stopAll();
    }
    
    private void advance() {
        if (state != 1) {
            advanceBack();
            return;
        }
        advanceForward();
    }
    
    private void setSoundFlag(boolean hovered) {
        // Outside variant 2 only the paused flag is set; variant 2 also saves and restores audio.
        if (state != 2) {
            paused = hovered;
            return;
        }
        applySound(hovered);
    }
    
    private void moveTo(int kindIndex) {
        setCurrentIndex(kindIndex);
    }
    
    private boolean hasCurrent2() {
        return hasCurrent();
    }
    
    /**
     * Variants 0, 3 and others all end up clearing the fields; current starts at -999, meaning no
     * state.
     */
    public StateMachine(int state) {
        this.state = (byte) state;
        switch (state) {
            case 0: {
                resetFields();
                return;
            }
            case 3: {
                initFields();
                return;
            }
            default: {
                initDefault();
                return;
            }
        }
    }
    
    private void initStateTable() {
        switch (state) {
            case 1: {
                buildMenuStates();
                return;
            }
            case 2: {
                buildGameStates();
                return;
            }
            default: {
                allocateStates();
                return;
            }
        }
    }
    
    private void clearStates() {
        releaseStates();
    }
    
    private void checkNext() {
        BattleState battle = GameLogic.currentBattle();
        // Only from state 8: a wrong answer, button 7 when the right answer is 0, else button 6.
        if (current == 8) {
            int slotIndex = 6;
            if (battle.getCounters().answer == 0) {
                slotIndex = 7;
            }
            onButton(slotIndex);
        }
    }
    
    private void restart() {
        GameLogic.currentBattle().markReady();
        switchTo(10);
    }
    
    /**
     * Delay ticks are set from the target index before switching.
     */
    private void commitIndex(int kind) {
        GameLogic.currentBattle().setSelection(kind);
        moveTo(kind);
    }
    
    private int computeLoadKind() {
        BattleState battle = GameLogic.currentBattle();
        int handCount;
        if (GameLogic.slotType(battle.getCurrentSlot().getLastStep()) == 2) {
            handCount = 15;
        } else if (battle.isTargetable()) {
            handCount = 12;
        } else {
            handCount = 13;
        }
        return handCount;
    }
    
    /**
     * The state's result code means: 1 marks pending, 2 means not handled. The same convention
     * holds for canUse, tryRetreat and applyMove.
     */
    private boolean tryAdvance(int code) {
        boolean b = false;
        if (hasCurrent2()) {
            int code2 = getCurrentState().defaultResult();
            pending = (pending || code2 == 1);
            b = (code2 != 2);
        }
        return b;
    }
    
    private void initDefault() {
        initFields();
    }
    
    private void resetFields() {
        states = null;
        states = null;
        current = -999;
        paused = false;
    }
    
    private void initFields() {
        resetFields();
    }
    
    private void applyLevel(int kindIndex) {
        int i = current;
        BattleState battleState = GameLogic.currentBattle();
        // Only in states 7 or 8; the action points are set only for valid indices below 6, and the
        // machine always returns to 7.
        if (i == 7 || i == 8) {
            if (GameController.isValidIndex(kindIndex) && kindIndex < 6) {
                battleState.setActionPoints(kindIndex);
                battleState.getCounters().revealed = true;
            }
            switchTo(7);
        }
    }
    
    private void handleOption() {
        BattleState battleState = GameLogic.currentBattle();
        if (current == 8) {
            int kindIndex = 6;
            int kind = battleState.getCounters().answer;
            if (kind == 1) {
                kindIndex = 7;
            } else if (kind == 2) {
                kindIndex = 8;
            }
            onButton(kindIndex);
        }
    }
    
    private int computeStatusKind() {
        BattleState battle = GameLogic.currentBattle();
        int kindIndex = 4;
        boolean afterLoad = battle.isPhaseOneState();
        if (battle.isOnline() && !battle.canFinishTurn()) {
            if (afterLoad) {
                kindIndex = 17;
            } else {
                kindIndex = 18;
            }
        }
        // Stackable overrides the online branch and yields 10.
        if (battle.isStackable() && (afterLoad || battle.hasLivingUnits())) {
            kindIndex = 10;
        }
        return kindIndex;
    }
    
    private static int computeDefaultKind() {
        return 3;
    }
    
    /**
     * Transition table for variant 1; unlisted states yield -1, which hasCurrent rejects only when
     * -999, so states[-1] would be read.
     */
    private void advanceForward() {
        int kindIndex = -1;
        int i = current;
        if (i == 0) {
            kindIndex = 1;
        } else if (i == 1) {
            kindIndex = 2;
        } else if (i == 2) {
            kindIndex = getExitKind();
        } else if (i == 3) {
            kindIndex = getPauseKind();
        } else if (i == 6) {
            kindIndex = getHelpKind();
        } else if (i == 7) {
            kindIndex = 8;
        } else if (i == 8) {
            kindIndex = 9;
        } else if (i == 9) {
            kindIndex = getSaveKind();
        } else if (i == 4) {
            kindIndex = 5;
        } else if (i == 5) {
            kindIndex = 10;
        } else if (i == 10) {
            kindIndex = getMenuKind();
        } else if (i == 14) {
            kindIndex = 7;
        } else if (i == 12) {
            kindIndex = 4;
        } else if (i == 13) {
            kindIndex = 4;
        } else if (i == 16) {
            kindIndex = getOptionKind();
        } else if (i == 18) {
            kindIndex = getFinalKind();
        } else if (i == 17) {
            kindIndex = getRouteKind();
        } else if (i == 15) {
            kindIndex = 7;
        }
        switchTo(kindIndex);
    }
    
    /**
     * Transition table for other variants; state 11 leaves kindIndex at -1.
     */
    private void advanceBack() {
        int kindIndex = -1;
        int i = current;
        if (i == 0) {
            kindIndex = 1;
        } else if (i == 1) {
            kindIndex = 2;
        } else if (i == 2) {
            kindIndex = getDefaultKind();
        } else if (i == 3) {
            kindIndex = getIdleKind();
        } else if (i == 17) {
            kindIndex = 18;
        } else if (i == 18) {
            kindIndex = 4;
        } else if (i == 4) {
            kindIndex = 5;
        } else if (i == 5) {
            kindIndex = getStartKind();
        } else if (i == 6) {
            kindIndex = 7;
        } else if (i == 7) {
            kindIndex = 8;
        } else if (i == 8) {
            kindIndex = 9;
        } else if (i == 9) {
            kindIndex = getSaveKind();
        } else if (i == 10) {
            kindIndex = getMenuKind();
        } else if (i == 11) {
            // state 11 has no successor
        } else if (i == 19) {
            kindIndex = 10;
        } else if (i == 12) {
            kindIndex = 13;
        } else if (i == 13) {
            kindIndex = getSaveKind();
        } else if (i == 14) {
            kindIndex = getLoadKind();
        } else if (i == 15) {
            kindIndex = 16;
        } else if (i == 16) {
            kindIndex = 4;
        }
        switchTo(kindIndex);
    }
    
    private void onTickMenu() {
        tickGame();
        BattleState battle = GameLogic.currentBattle();
        moveTo(battle.getSelection());
    }
    
    private void tickMain() {
        initStateTable();
    }
    
    private void tickGame() {
        tickMain();
        GameContext context = GameController.getContext();
        PlayField view = context.view;
        view.animation().updateAll();
        context.screen.invalidate();
    }
    
    private static int getResultKind() {
        return GameLogic.currentBattle().canFinishTurn() ? 17 : 7;
    }
    
    private void buildMenuStates() {
        allocateStates();
        // Menu table: index 12 maps to GameLogic 13, and 13 to 0, which differs from the game
        // table.
        putAction(0, (GameLogic) new GameLogic(14));
        putAction(1, (GameLogic) new GameLogic(28));
        putAction(2, (GameLogic) new GameLogic(27));
        putAction(3, (GameLogic) new GameLogic(11));
        putAction(6, (GameLogic) new GameLogic(15));
        putAction(4, (GameLogic) new GameLogic(9));
        putAction(7, (GameLogic) new GameLogic(7));
        putAction(8, (GameLogic) new GameLogic(12));
        putAction(9, (GameLogic) new GameLogic(6));
        putAction(5, (GameLogic) new GameLogic(21));
        putAction(10, (GameLogic) new GameLogic(24));
        putAction(11, (GameLogic) new GameLogic(8));
        putAction(13, (GameLogic) new GameLogic(0));
        putAction(14, (GameLogic) new GameLogic(16));
        putAction(12, (GameLogic) new GameLogic(13));
        putAction(16, (GameLogic) new GameLogic(29));
        putAction(18, (GameLogic) new GameLogic(5));
        putAction(17, (GameLogic) new GameLogic(22));
        putAction(15, (GameLogic) new GameLogic(25));
    }
    
    private void allocateStates() {
        states = new GameLogic[getPlayKind()];
    }
    
    private void buildGameStates() {
        allocateStates();
        putAction(0, (GameLogic) new GameLogic(14));
        putAction(1, (GameLogic) new GameLogic(28));
        putAction(2, (GameLogic) new GameLogic(27));
        putAction(3, (GameLogic) new GameLogic(11));
        putAction(17, (GameLogic) new GameLogic(18));
        putAction(18, (GameLogic) new GameLogic(1));
        putAction(4, (GameLogic) new GameLogic(9));
        putAction(6, (GameLogic) new GameLogic(15));
        putAction(7, (GameLogic) new GameLogic(7));
        putAction(8, (GameLogic) new GameLogic(4));
        putAction(9, (GameLogic) new GameLogic(6));
        putAction(5, (GameLogic) new GameLogic(21));
        putAction(12, (GameLogic) new GameLogic(19));
        putAction(13, (GameLogic) new GameLogic(23));
        putAction(14, (GameLogic) new GameLogic(17));
        putAction(15, (GameLogic) new GameLogic(2));
        putAction(16, (GameLogic) new GameLogic(20));
        putAction(10, (GameLogic) new GameLogic(24));
        putAction(11, (GameLogic) new GameLogic(8));
        putAction(19, (GameLogic) new GameLogic(26));
    }
    
    private GameLogic peekAction() {
        return getAction();
    }
    
    private void handleCommand(int code, int param) {
        if (code == 14) {
            onRestart();
            return;
        }
        if (code == 17) {
            // The param packs a one-based slot in the thousands digit and a cell in the last
            // three; for example, 2045 gives slot 1 and cell 45.
            placeItemAt(GameLogic.slotIndex(param % 10000 / 1000 - 1), (short) (param % 1000));
            return;
        }
        if (code == 16) {
            selectSlot(param);
            return;
        }
        if (code == 18) {
            onOption();
            return;
        }
        if (code == 19) {
            onEscape();
            return;
        }
        if (code == 20) {
            GameController.setScale(param);
            return;
        }
        if (code == 21) {
            GameController.setScaleDivisor(param);
        }
    }
    
    private void placeItem(int slotIndex, short itemType) {
        BattleState battle = GameLogic.currentBattle();
        Grid inventory = battle.getBoard();
        if (slotIndex >= 0 && slotIndex < battle.getSlotCount() && itemType < inventory.getCountH()) {
            int selectedIndex = battle.getActiveIndex();
            Actor selectedSlot = battle.getSlot(slotIndex);
            // Same-slot placement is allowed only in state 4, and then it drops the offered
            // paths and re-enters 4, which offers them again.
            int slotIndex2 = (slotIndex == selectedIndex) ? 1 : 0;
            int n4 = (current == 4) ? 1 : 0;
            if (slotIndex2 == 0 || n4 != 0) {
                selectedSlot.setCoordinates(itemType, itemType, battle.countKind(itemType));
                selectedSlot.commit();
                PaintLayer view = GameController.getContext().view.animation();
                view.drawAtDefault(selectedSlot, GameLogic.slotIndex(slotIndex));
                if (slotIndex2 != 0 && n4 != 0) {
                    battle.clearTarget();
                    switchTo(4);
                }
            }
        }
    }
    
    private void applySound(boolean pause) {
        if (pause) {
            // Remembers whether audio was on so that unpausing can restore it.
            soundWasOn = (SoundChannelPool.isActive() || SoundChannelPool.isEnabled());
            SoundChannelPool.setEnabled(false);
        } else {
            SoundChannelPool.setEnabled(soundWasOn);
        }
        paused = pause;
    }
    
    private void clearSlotState() {
        BattleState battle = GameLogic.currentBattle();
        int i = current;
        if (i == 7 || i == 8) {
            battle.getCounters().revealed = true;
            switchTo(7);
        }
    }
    
    private static int getReplayKind() {
        return 19;
    }
    
    private static int getDemoKind() {
        return 20;
    }
    
    private int computeBackKind() {
        BattleState b = GameLogic.currentBattle();
        int c = 7;
        if (b.isOnline()) {
            c = 16;
        }
        return c;
    }
    
    private void applyIndex(int idx) {
        BattleState battle = GameLogic.currentBattle();
        // Accepts only indices 1 to 6, and only while in state 4.
        if (current == 4 && idx > 0 && idx <= 6) {
            battle.getCurrentSlot().setIndex(idx);
            battle.clearTarget();
            switchTo(4);
        }
    }
    
    private boolean canUse(int id) {
        boolean b = false;
        if (hasCurrent2()) {
            int code = getCurrentState().handlePointer(id);
            pending = (pending || code == 1);
            b = (code != 2);
        }
        return b;
    }
    
    private static int getEndKindDefault() {
        return 3;
    }
    
    private int getMoveKindDefault() {
        BattleState b = GameLogic.currentBattle();
        int k = b.getCurrentLevel();
        int mk = 4;
        if (k == 4) {
            mk = 13;
        } else if (k == 3) {
            mk = 12;
        }
        return mk;
    }
    
    private GameLogic getCurrentStateAt() {
        return states[current];
    }
    
    private int computeBattleKind() {
        int k = 17;
        if (GameLogic.currentBattle().getCurrentSlot().isFree()) {
            k = 15;
        }
        BattleState b = GameLogic.currentBattle();
        if (GameLogic.slotType(b.getCurrentSlot().getLastStep()) == 3 &&
            b.getCurrentSlot().computeDelta(b) >= b.getMaxPerTurn()) {
            k = 7;
        }
        return k;
    }
    
    private boolean tryRetreat(int code) {
        boolean ret = false;
        if (hasCurrent2()) {
            int s = getCurrentState().secondaryResult();
            pending = (pending || s == 1);
            ret = (s != 2);
        }
        return ret;
    }
    
    private boolean hasCurrent() {
        // Reads states[current], so states must be non-null whenever current is not -999.
        return (current != -999 && states[current] != null);
    }
    
    private void releaseStates() {
        GameLogic[] sts = states;
        if (sts != null) {
            int n = getPlayKind();
            for (int i = 0; i < n; i++) {
                if (sts[i] != null) {
                    sts[i] = null;
                }
            }
            states = null;
        }
    }
    
    private int computeStartKind() {
        BattleState b = GameLogic.currentBattle();
        short k = b.getCurrentSlot().getLastStep();
        int r;
        if (b.getCurrentSlot().isFree()) {
            r = 14;
        } else if (GameLogic.slotType(k) == 2) {
            r = 17;
        } else if (b.isTargetable()) {
            r = 6;
        } else {
            r = 7;
        }
        return r;
    }
    
    private boolean applyMove(int choice) {
        boolean ret = false;
        if (hasCurrent2()) {
            KeySequence[] playCards = GameLogic.sequences();
            if (choice == 1 && GameController.cellAt(15, playCards).isValid()) {
                clearSlot();
            } else if (choice == 0 && GameController.cellAt(15, playCards).isValid()) {
                // Next history slot, clamped to 0..5; for example, an index of 5 stays at 5.
                int nextSlot = GameController.wrap(GameLogic.currentBattle().getCounters().id + 1, 0, 5);
                setLevel(nextSlot);
            }
            int res = getCurrentState().handleKey(choice);
            pending = (pending || res == 1);
            ret = (res != 2);
        }
        return ret;
    }
    
    private boolean applyMoveAfterCheck(int choice) {
        if (choice == 4) {
            BattleState b = GameLogic.currentBattle();
            if (b.getCurrentSlot().isFree() && getCurrentState().isInteractive()) {
                b.setPaused(true);
            }
        }
        return applyMove(choice);
    }
    
    private void setAction(int key, GameLogic action) {
        states[key] = action;
    }
    
    private int getStatusIndex() {
        return getStatusKind();
    }
    
    private int getSpecialKind() {
        int kind = 10;
        if (GameLogic.currentBattle().isPending()) {
            kind = 19;
        }
        return kind;
    }
    
    private void setCurrentIndex(int kindIndex) {
        // The outgoing state gets active = !pending; the incoming state's isDone seeds pending.
        if (hasCurrent2()) {
            GameLogic current = states[this.current];
            boolean flag = !pending;
            current.exit(flag);
        }
        current = kindIndex;
        if (hasCurrent2()) {
            pending = (states[this.current].enter());
        }
    }
    
    private int computeRouteKind() {
        BattleState battle = GameLogic.currentBattle();
        int kindIndex = 7;
        int kind = battle.getCurrentLevel();
        if (!battle.canFinishTurn()) {
            kindIndex = computeMoveKind();
        } else if (battle.isTargetable()) {
            kindIndex = 6;
        } else if (kind == 6) {
            kindIndex = 14;
        } else if (kind == 9) {
            kindIndex = 15;
        }
        return kindIndex;
    }
    
    private static int getIntroKind() {
        return 7;
    }
    
    private void runLoop() {
        boolean active;
        do {
            // Keeps advancing while the state is pending or ready. Otherwise it steps the clock by
            // 2000 per pass while the state repeats, with the sound flag raised around each step.
            active = (pending || states[current].isReady());
            pending = active;
            if (active) {
                int from = current;
                advance();
                active = (current != from);
            } else if (!paused) {
                // The running state's frame step: result 1 means the state is done, so the
                // machine advances on the next run.
                if (hasCurrent2() && states[current].update()) {
                    pending = true;
                }
                Clock clock = GameLogic.currentClock();
                int ticks = clock.offset;
                int delta = 2000;
                // step the clock while the current state keeps repeating (the original's repeat
                // test is unknown; update() is the state's frame step, so only the debug switch
                // fast-forwards here)
                while (hasCurrent2() && !pending && GameController.isDebug()) {
                    ticks += delta;
                    clock.offset = ticks;
                    setSoundFlag(true);
                    clock.advance(ticks, delta);
                    setSoundFlag(false);
                }
            }
        } while (active);
    }
    
    private int computePauseKind() {
        return getBackKind();
    }
    
    private int getIntroKind2() {
        BattleState battle = GameLogic.currentBattle();
        int kindIndex = 2;
        if (battle.isReady()) {
            kindIndex = 11;
        }
        return kindIndex;
    }
    
    private int getTitleKind() {
        int kindIndex = 2;
        if (GameLogic.currentBattle().isReady()) {
            kindIndex = 11;
        }
        return kindIndex;
    }
    
    private static int getEndKind() {
        return 4;
    }
    
    private void stopAll() {
        if (hasCurrent2()) {
            GameLogic current = getAction();
            boolean flag = !pending;
            current.exit(flag);
        }
        clearStates();
        // Reset after clearing so hasCurrent reports no state.
        current = -999;
    }
    
    public final void start() {
        switch (state) {
            case 0: {
                tickMain();
                return;
            }
            case 3: {
                tickGame();
                return;
            }
            default: {
                onTickMenu();
                return;
            }
        }
    }
    
    public final void onCommand(int code, int param) {
        handleCommand(code, param);
    }
    
    private GameLogic getAction() {
        return getCurrentStateAt();
    }
    
    private void putAction(int key, GameLogic action) {
        setAction(key, action);
    }
    
    private GameLogic getCurrentState() {
        return peekAction();
    }
    
    private int computeMoveKind() {
        return getMoveKindDefault();
    }
}
