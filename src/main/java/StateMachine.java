/**
 * Maps a numbered current state to a GameLogic entry in states. The variant picks the table
 * layout: 1 builds the level game table, 2 the board game table, any other value only allocates.
 */
public final class StateMachine   {
    
    /**
     * Index into states. -999 means no state, and hasCurrent tests this before reading the table.
     */
    public int current;
    /**
     * The level builder fills all 19 keys and the board builder all 20. Any other variant gets an
     * array of nulls only.
     */
    public GameLogic[]   states;
    public byte          variant;
    /**
     * pending is raised by a handler result of 1, by enter() or by update(). runLoop advances
     * while it is set. paused stops the frame step, and soundWasOn keeps the sound state across
     * pauseWithSound.
     */
    public boolean       pending, paused, soundWasOn;
    
    /**
     * Successor of board state 5.
     */
    private int afterArrive() {
        return computeAfterArrive();
    }
    
    private int afterTurnEnd() {
        // Both variants end a turn the same way: 2, or 11 when the battle is marked ready.
        if (variant != 1) {
            return boardAfterTurnEnd();
        }
        return levelAfterTurnEnd();
    }
    
    /**
     * Successor of state 9 in both tables and of board state 13.
     */
    private int afterReveal() {
        if (variant != 1) {
            return boardAfterReveal();
        }
        return levelAfterReveal();
    }
    
    /**
     * Board state 2 always goes to 3.
     */
    private int afterBoardSwitch() {
        return boardRestackState();
    }
    
    private int afterBoardRestack() {
        return computeAfterBoardRestack();
    }
    
    /**
     * Successor of board state 14.
     */
    private int afterPending() {
        return computeAfterPending();
    }
    
    /**
     * Level state 2 always goes to 3.
     */
    private int afterLevelSwitch() {
        return levelRestackState();
    }
    
    private int afterLevelRestack() {
        return levelRestackNext();
    }
    
    /**
     * Level state 6 always goes to 7.
     */
    private int afterOverlay() {
        return resultState();
    }
    
    private int afterLevelEnd() {
        return levelEndNext();
    }
    
    public final boolean onKeyDown(int code) {
        return passKeyDown(code);
    }
    
    public final boolean onKeyUp(int code) {
        return passKeyUp(code);
    }
    
    /**
     * Successor of level state 3.
     */
    private int restackNext() {
        return computeRestackNext();
    }
    
    private int levelRevealNext() {
        return computeLevelRevealNext();
    }
    
    /**
     * variant is set only in the constructor, so allocateStates and releaseStates always see the
     * same size.
     */
    private int stateCount() {
        if (variant != 1) {
            return boardStateCount();
        }
        return levelStateCount();
    }
    
    private void switchTo(int next) {
        // -1: no successor (state 11, the end of the game): the machine stays there, where the
        // keys end the game
        if (next != -1) {
            commitIndex(next);
        }
    }
    
    private void setActorIndex(int index) {
        applyActorIndex(index);
    }
    
    private void onEndGame() {
        endGame();
    }
    
    private void onRightAnswer() {
        giveRightAnswer();
    }
    
    private void onWrongAnswer() {
        giveWrongAnswer();
    }
    
    private void skipQuestion() {
        skipToNewQuestion();
    }
    
    private void skipToCategory(int category) {
        skipToCategoryQuestion(category);
    }
    
    private void placeActorAt(int slot, short cell) {
        moveActorTo(slot, cell);
    }
    
    public final boolean onPointer(int point) {
        return passPointer(point);
    }
    
    /**
     * Variant 2 first lets passButtonChecked pause the battle on button 4. Answers sent through
     * giveRightAnswer and giveWrongAnswer take this same path.
     */
    public final boolean onButton(int button) {
        if (variant != 2) {
            return passButton(button);
        }
        return passButtonChecked(button);
    }
    
    private int afterAnnounce() {
        return computeAfterAnnounce();
    }
    
    /**
     * Level state 18 always goes to 4.
     */
    private int afterLevelIntro() {
        return moveState();
    }
    
    /**
     * ModelView.tick calls this each frame while the scene is active.
     */
    public final void run() {
        runLoop();
    }
    
    public final void stop() {
        stopAll();
    }
    
    /**
     * The board table serves every variant except 1.
     */
    private void advance() {
        if (variant != 1) {
            advanceBoardGame();
            return;
        }
        advanceLevelGame();
    }
    
    /**
     * Only variant 2 also mutes and restores sound.
     */
    private void setPausedFlag(boolean pause) {
        if (variant != 2) {
            paused = pause;
            return;
        }
        pauseWithSound(pause);
    }
    
    private void moveTo(int next) {
        setCurrentIndex(next);
    }
    
    private boolean hasCurrentState() {
        return hasCurrent();
    }
    
    /**
     * Every branch ends in resetFields, because initFields and initDefault both call it. A new
     * machine therefore has no table, current -999 and paused false until start builds the table.
     */
    public StateMachine(int variant) {
        this.variant = (byte) variant;
        switch (variant) {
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
        switch (variant) {
            case 1: {
                buildLevelStates();
                return;
            }
            case 2: {
                buildBoardStates();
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
    
    private void giveWrongAnswer() {
        BattleState battle = GameLogic.currentBattle();
        // Only from state 8: a wrong answer, button 7 when the right answer is 0, else button 6.
        if (current == 8) {
            int button = 6;
            if (battle.getCounters().answer == 0) {
                button = 7;
            }
            onButton(button);
        }
    }
    
    /**
     * The battle is marked ready before the switch to 10, so that afterTurnEnd's isReady check can
     * route state 10 on to 11.
     */
    private void endGame() {
        GameLogic.currentBattle().markReady();
        switchTo(10);
    }
    
    /**
     * The battle's selection records the target index before switching, so a resumed game
     * starts there.
     */
    private void commitIndex(int index) {
        GameLogic.currentBattle().setSelection(index);
        moveTo(index);
    }
    
    /**
     * Board state 14: a last step of slot type 2 goes to 15, otherwise a targetable battle goes to
     * 12, and anything else goes to 13.
     */
    private int computeAfterPending() {
        BattleState battle = GameLogic.currentBattle();
        int next;
        if (GameLogic.slotType(battle.getCurrentSlot().getLastStep()) == 2) {
            next = 15;
        } else if (battle.isTargetable()) {
            next = 12;
        } else {
            next = 13;
        }
        return next;
    }
    
    /**
     * The state's result code means: 1 marks pending, 2 means not handled. The same convention
     * holds for passPointer, passKeyUp and passButton.
     */
    private boolean passKeyDown(int code) {
        boolean handled = false;
        if (hasCurrentState()) {
            int result = getCurrentState().handleKeyDown();
            // A result of 1 can raise pending but never clears it; runLoop lowers it once nothing
            // is left to advance.
            pending = (pending || result == 1);
            handled = (result != 2);
        }
        return handled;
    }
    
    private void initDefault() {
        initFields();
    }
    
    private void resetFields() {
        states = null;
        states = null;
        // -999 is the no-state sentinel that hasCurrent and stopAll use.
        current = -999;
        paused = false;
    }
    
    private void initFields() {
        resetFields();
    }
    
    private void skipToCategoryQuestion(int category) {
        int state = current;
        BattleState battleState = GameLogic.currentBattle();
        // Only in states 7 or 8; the question category is set only for valid indices below 6, and
        // the machine always returns to 7.
        if (state == 7 || state == 8) {
            if (GameController.isValidIndex(category) && category < 6) {
                battleState.setQuestionCategory(category);
                battleState.getCounters().revealed = true;
            }
            // switchTo(7) runs exit and enter even when the machine is already in 7, so the
            // question state restarts.
            switchTo(7);
        }
    }
    
    /**
     * Answer 1 presses 7, answer 2 presses 8 and anything else presses 6. giveWrongAnswer presses
     * 7 for answer 0 and 6 otherwise, so its button never matches the right one.
     */
    private void giveRightAnswer() {
        BattleState battleState = GameLogic.currentBattle();
        if (current == 8) {
            int button = 6;
            int answer = battleState.getCounters().answer;
            if (answer == 1) {
                button = 7;
            } else if (answer == 2) {
                button = 8;
            }
            onButton(button);
        }
    }
    
    /**
     * Example: online, unable to finish the turn and not in phase one gives 18. If the battle is
     * also stackable with living units, 10 replaces it.
     */
    private int computeLevelRevealNext() {
        BattleState battle = GameLogic.currentBattle();
        int next = 4;
        boolean phaseOne = battle.isPhaseOneState();
        if (battle.isOnline() && !battle.canFinishTurn()) {
            if (phaseOne) {
                next = 17;
            } else {
                next = 18;
            }
        }
        if (battle.isStackable() && (phaseOne || battle.hasLivingUnits())) {
            next = 10;
        }
        return next;
    }
    
    private static int boardRestackState() {
        return 3;
    }
    
    /**
     * Transition table for variant 1; unlisted states yield -1, and switchTo then leaves the
     * machine where it is.
     */
    private void advanceLevelGame() {
        // Both tables send 0 to 1 to 2. The level question loop runs 7 to 8 to 9.
        int next = -1;
        int state = current;
        if (state == 0) {
            next = 1;
        } else if (state == 1) {
            next = 2;
        } else if (state == 2) {
            next = afterLevelSwitch();
        } else if (state == 3) {
            next = afterLevelRestack();
        } else if (state == 6) {
            next = afterOverlay();
        } else if (state == 7) {
            next = 8;
        } else if (state == 8) {
            next = 9;
        } else if (state == 9) {
            next = afterReveal();
        } else if (state == 4) {
            next = 5;
        } else if (state == 5) {
            next = 10;
        } else if (state == 10) {
            next = afterTurnEnd();
        } else if (state == 14) {
            next = 7;
        } else if (state == 12) {
            next = 4;
        } else if (state == 13) {
            next = 4;
        } else if (state == 16) {
            next = afterLevelEnd();
        } else if (state == 18) {
            next = afterLevelIntro();
        } else if (state == 17) {
            next = afterAnnounce();
        } else if (state == 15) {
            next = 7;
        }
        switchTo(next);
    }
    
    /**
     * Transition table for other variants; state 11 leaves next at -1.
     */
    private void advanceBoardGame() {
        // States 17 and 18 lead into the move state 4, and 19 loops back to the turn end at 10.
        int next = -1;
        int state = current;
        if (state == 0) {
            next = 1;
        } else if (state == 1) {
            next = 2;
        } else if (state == 2) {
            next = afterBoardSwitch();
        } else if (state == 3) {
            next = afterBoardRestack();
        } else if (state == 17) {
            next = 18;
        } else if (state == 18) {
            next = 4;
        } else if (state == 4) {
            next = 5;
        } else if (state == 5) {
            next = afterArrive();
        } else if (state == 6) {
            next = 7;
        } else if (state == 7) {
            next = 8;
        } else if (state == 8) {
            next = 9;
        } else if (state == 9) {
            next = afterReveal();
        } else if (state == 10) {
            next = afterTurnEnd();
        } else if (state == 11) {
            // state 11 has no successor
        } else if (state == 19) {
            next = 10;
        } else if (state == 12) {
            next = 13;
        } else if (state == 13) {
            next = afterReveal();
        } else if (state == 14) {
            next = afterPending();
        } else if (state == 15) {
            next = 16;
        } else if (state == 16) {
            next = 4;
        }
        switchTo(next);
    }
    
    /**
     * The rebuilt table is entered at the battle's stored selection, the index commitIndex last
     * wrote, so that state's enter() runs again.
     */
    private void resumeAtSelection() {
        buildStatesAndView();
        BattleState battle = GameLogic.currentBattle();
        moveTo(battle.getSelection());
    }
    
    private void buildStates() {
        initStateTable();
    }
    
    /**
     * The table is built before the view animation is refreshed and the screen invalidated.
     */
    private void buildStatesAndView() {
        buildStates();
        GameContext context = GameController.getContext();
        context.view.animation().updateAll();
        context.screen.invalidate();
    }
    
    /**
     * Level state 16 goes to 17 when the turn can finish and to 7 otherwise.
     */
    private static int levelEndNext() {
        return GameLogic.currentBattle().canFinishTurn() ? 17 : 7;
    }
    
    private void buildLevelStates() {
        allocateStates();
        // Level table: index 12 maps to GameLogic 13, and 13 to 0, which differs from the board
        // table.
        putAction(0, new GameLogic(14));
        putAction(1, new GameLogic(28));
        putAction(2, new GameLogic(27));
        putAction(3, new GameLogic(11));
        putAction(6, new GameLogic(15));
        putAction(4, new GameLogic(9));
        putAction(7, new GameLogic(7));
        putAction(8, new GameLogic(12));
        putAction(9, new GameLogic(6));
        putAction(5, new GameLogic(21));
        putAction(10, new GameLogic(24));
        putAction(11, new GameLogic(8));
        putAction(13, new GameLogic(0));
        putAction(14, new GameLogic(16));
        putAction(12, new GameLogic(13));
        putAction(16, new GameLogic(29));
        putAction(18, new GameLogic(5));
        putAction(17, new GameLogic(22));
        putAction(15, new GameLogic(25));
    }
    
    /**
     * Each builder calls this first, so any previous table is replaced by a fresh array of nulls.
     */
    private void allocateStates() {
        states = new GameLogic[stateCount()];
    }
    
    private void buildBoardStates() {
        allocateStates();
        putAction(0, new GameLogic(14));
        putAction(1, new GameLogic(28));
        putAction(2, new GameLogic(27));
        putAction(3, new GameLogic(11));
        putAction(17, new GameLogic(18));
        putAction(18, new GameLogic(1));
        putAction(4, new GameLogic(9));
        putAction(6, new GameLogic(15));
        putAction(7, new GameLogic(7));
        putAction(8, new GameLogic(4));
        putAction(9, new GameLogic(6));
        putAction(5, new GameLogic(21));
        putAction(12, new GameLogic(19));
        putAction(13, new GameLogic(23));
        putAction(14, new GameLogic(17));
        putAction(15, new GameLogic(2));
        putAction(16, new GameLogic(20));
        putAction(10, new GameLogic(24));
        putAction(11, new GameLogic(8));
        putAction(19, new GameLogic(26));
    }
    
    private GameLogic peekAction() {
        return getAction();
    }
    
    /**
     * Example for code 17: param 21234 gives 21234 % 10000 / 1000 - 1 = 0 as the slot index and
     * 21234 % 1000 = 234 as the cell. Codes without a branch are ignored.
     */
    private void handleCommand(int code, int param) {
        if (code == 14) {
            onEndGame();
            return;
        }
        if (code == 17) {
            placeActorAt(GameLogic.slotIndex(param % 10000 / 1000 - 1), (short) (param % 1000));
            return;
        }
        if (code == 16) {
            setActorIndex(param);
            return;
        }
        if (code == 18) {
            onRightAnswer();
            return;
        }
        if (code == 19) {
            onWrongAnswer();
            return;
        }
        if (code == 20) {
            GameController.setSoundGain(param);
            return;
        }
        if (code == 21) {
            GameController.setSoundGainDivisor(param);
        }
    }
    
    private void moveActorTo(int slotIndex, short cell) {
        BattleState battle = GameLogic.currentBattle();
        Grid board = battle.getBoard();
        // The slot must lie in 0 up to the slot count and the cell below the board's cell count.
        // Otherwise nothing changes.
        if (slotIndex >= 0 && slotIndex < battle.getSlotCount() && cell < board.cellCount()) {
            int activeIndex = battle.getActiveIndex();
            Actor actor = battle.getSlot(slotIndex);
            // Same-slot placement is allowed only in state 4, and then it drops the offered
            // paths and re-enters 4, which offers them again.
            int isActive = (slotIndex == activeIndex) ? 1 : 0;
            int inMove = (current == 4) ? 1 : 0;
            if (isActive == 0 || inMove != 0) {
                // The cell is passed as both coordinates, together with the number of occupants
                // already there.
                actor.setCoordinates(cell, cell, battle.occupantCount(cell));
                actor.commit();
                PaintLayer view = GameController.getContext().view.animation();
                view.drawAtDefault(actor, GameLogic.slotIndex(slotIndex));
                if (isActive != 0 && inMove != 0) {
                    battle.clearTarget();
                    switchTo(4);
                }
            }
        }
    }
    
    /**
     * soundWasOn is captured before sound is switched off. If music is still playing while the
     * enabled flag is false, sound is switched back on when the pause ends.
     */
    private void pauseWithSound(boolean pause) {
        if (pause) {
            soundWasOn = (SoundChannelPool.isActive() || SoundChannelPool.isEnabled());
            SoundChannelPool.setEnabled(false);
        } else {
            SoundChannelPool.setEnabled(soundWasOn);
        }
        paused = pause;
    }
    
    /**
     * Same as skipToCategoryQuestion, but the question category is left as it is.
     */
    private void skipToNewQuestion() {
        BattleState battle = GameLogic.currentBattle();
        int state = current;
        if (state == 7 || state == 8) {
            battle.getCounters().revealed = true;
            switchTo(7);
        }
    }
    
    private static int levelStateCount() {
        return 19;
    }
    
    private static int boardStateCount() {
        return 20;
    }
    
    /**
     * Level state 3 goes to 16 when online and to 7 otherwise.
     */
    private int computeRestackNext() {
        BattleState battle = GameLogic.currentBattle();
        int next = 7;
        if (battle.isOnline()) {
            next = 16;
        }
        return next;
    }
    
    /**
     * Only state 4 accepts an index, and only from 1 to 6. The target is then cleared and state 4
     * re-entered.
     */
    private void applyActorIndex(int index) {
        BattleState battle = GameLogic.currentBattle();
        if (current == 4 && index > 0 && index <= 6) {
            battle.getCurrentSlot().setIndex(index);
            battle.clearTarget();
            switchTo(4);
        }
    }
    
    private boolean passPointer(int point) {
        boolean handled = false;
        if (hasCurrentState()) {
            int result = getCurrentState().handlePointer(point);
            pending = (pending || result == 1);
            handled = (result != 2);
        }
        return handled;
    }
    
    private static int levelRestackState() {
        return 3;
    }
    
    /**
     * Used by computeAfterAnnounce when the turn cannot finish: cell type 4 gives 13, type 3 gives
     * 12, and any other type gives 4.
     */
    private int computeNextByCellType() {
        BattleState battle = GameLogic.currentBattle();
        int cellType = battle.currentCellType();
        int next = 4;
        if (cellType == 4) {
            next = 13;
        } else if (cellType == 3) {
            next = 12;
        }
        return next;
    }
    
    /**
     * Indexes states directly, so current must be a valid index here.
     */
    private GameLogic getCurrentStateAt() {
        return states[current];
    }
    
    /**
     * Default 17, or 15 for a free slot. A last step of slot type 3 whose delta reaches the
     * per-turn maximum gives 7, which overrides both.
     */
    private int computeAfterBoardRestack() {
        int next = 17;
        if (GameLogic.currentBattle().getCurrentSlot().isFree()) {
            next = 15;
        }
        BattleState battle = GameLogic.currentBattle();
        if (GameLogic.slotType(battle.getCurrentSlot().getLastStep()) == 3 &&
            battle.getCurrentSlot().computeDelta(battle) >= battle.getMaxPerTurn()) {
            next = 7;
        }
        return next;
    }
    
    private boolean passKeyUp(int code) {
        boolean handled = false;
        if (hasCurrentState()) {
            int result = getCurrentState().handleKeyUp();
            pending = (pending || result == 1);
            handled = (result != 2);
        }
        return handled;
    }
    
    private boolean hasCurrent() {
        // The -999 test comes first, so the table is never indexed with the sentinel.
        return (current != -999 && states[current] != null);
    }
    
    /**
     * Each entry is nulled before the array itself is dropped, with stateCount matching the size
     * used at allocation.
     */
    private void releaseStates() {
        GameLogic[] table = states;
        if (table != null) {
            int n = stateCount();
            for (int i = 0; i < n; i++) {
                if (table[i] != null) {
                    table[i] = null;
                }
            }
            states = null;
        }
    }
    
    /**
     * Board state 5: a free slot goes to 14, then slot type 2 to 17, then a targetable battle to
     * 6, otherwise 7.
     */
    private int computeAfterArrive() {
        BattleState battle = GameLogic.currentBattle();
        short lastStep = battle.getCurrentSlot().getLastStep();
        int next;
        if (battle.getCurrentSlot().isFree()) {
            next = 14;
        } else if (GameLogic.slotType(lastStep) == 2) {
            next = 17;
        } else if (battle.isTargetable()) {
            next = 6;
        } else {
            next = 7;
        }
        return next;
    }
    
    private boolean passButton(int choice) {
        boolean handled = false;
        if (hasCurrentState()) {
            KeySequence[] sequences = GameLogic.sequences();
            if (choice == 1 && GameController.cellAt(15, sequences).isActive()) {
                skipQuestion();
            } else if (choice == 0 && GameController.cellAt(15, sequences).isActive()) {
                // Next category, wrapped to 0..5; for example, a category of 5 goes to 0.
                int nextCategory = GameController.wrap(GameLogic.currentBattle().getCounters().id + 1, 0, 5);
                skipToCategory(nextCategory);
            }
            // The key is forwarded even after a skip. A skip has already switched to state 7, so
            // that new state receives it.
            int result = getCurrentState().handleKey(choice);
            pending = (pending || result == 1);
            handled = (result != 2);
        }
        return handled;
    }
    
    /**
     * Button 4 pauses the battle only for a free slot in an interactive state, and the button is
     * still passed on afterwards.
     */
    private boolean passButtonChecked(int choice) {
        if (choice == 4) {
            BattleState battle = GameLogic.currentBattle();
            if (battle.getCurrentSlot().isFree() && getCurrentState().isInteractive()) {
                battle.setPaused(true);
            }
        }
        return passButton(choice);
    }
    
    private void setAction(int key, GameLogic action) {
        states[key] = action;
    }
    
    private int levelAfterReveal() {
        return levelRevealNext();
    }
    
    /**
     * Used for board states 9 and 13: a pending battle goes to 19 and any other to 10.
     */
    private int boardAfterReveal() {
        int next = 10;
        if (GameLogic.currentBattle().isPending()) {
            next = 19;
        }
        return next;
    }
    
    private void setCurrentIndex(int next) {
        // The outgoing state exits with aborted = !pending; the incoming state's enter() seeds pending.
        if (hasCurrentState()) {
            GameLogic outgoing = states[this.current];
            outgoing.exit(!pending);
        }
        current = next;
        if (hasCurrentState()) {
            pending = (states[this.current].enter());
        }
    }
    
    /**
     * Level state 17: a turn that cannot finish is routed by cell type. Otherwise a targetable
     * battle goes to 6, cell type 6 to 14, cell type 9 to 15, and anything else to 7.
     */
    private int computeAfterAnnounce() {
        BattleState battle = GameLogic.currentBattle();
        int next = 7;
        int cellType = battle.currentCellType();
        if (!battle.canFinishTurn()) {
            next = nextByCellType();
        } else if (battle.isTargetable()) {
            next = 6;
        } else if (cellType == 6) {
            next = 14;
        } else if (cellType == 9) {
            next = 15;
        }
        return next;
    }
    
    private static int resultState() {
        return 7;
    }
    
    private void runLoop() {
        boolean active;
        do {
            // Keeps advancing while the state is pending or ready. Otherwise it runs the state's
            // frame step and, in debug only, steps the clock by 2000 per pass, with the paused flag
            // raised around each step.
            active = (pending || states[current].isReady());
            pending = active;
            if (active) {
                int from = current;
                advance();
                // The loop continues only when advance really changed the state. A state with no
                // successor, such as 11, ends the loop instead of spinning.
                active = (current != from);
            } else if (!paused) {
                // The running state's frame step: true means the state is done, so the machine
                // advances on the next run.
                if (hasCurrentState() && states[current].update()) {
                    pending = true;
                }
                Clock clock = GameLogic.currentClock();
                // Fast-forwarding starts from the clock's current offset and adds 2000 on each
                // pass.
                int ticks = clock.offset;
                int delta = 2000;
                // step the clock while the current state keeps repeating; update() is the state's
                // frame step, so only the debug switch fast-forwards here
                while (hasCurrentState() && !pending && GameController.isDebug()) {
                    ticks += delta;
                    clock.offset = ticks;
                    setPausedFlag(true);
                    clock.advance(ticks, delta);
                    setPausedFlag(false);
                }
            }
        } while (active);
    }
    
    private int levelRestackNext() {
        return restackNext();
    }
    
    private int levelAfterTurnEnd() {
        BattleState battle = GameLogic.currentBattle();
        int next = 2;
        if (battle.isReady()) {
            next = 11;
        }
        return next;
    }
    
    private int boardAfterTurnEnd() {
        int next = 2;
        if (GameLogic.currentBattle().isReady()) {
            next = 11;
        }
        return next;
    }
    
    private static int moveState() {
        return 4;
    }
    
    /**
     * The running state exits before the table is released. current returns to -999, so hasCurrent
     * stays false until start runs again.
     */
    private void stopAll() {
        if (hasCurrentState()) {
            GameLogic outgoing = getAction();
            outgoing.exit(!pending);
        }
        clearStates();
        current = -999;
    }
    
    /**
     * Variant 0 only builds the table, and 3 also refreshes the view. Any other variant rebuilds
     * and resumes at the battle's stored selection; ModelView creates 1 or 2 and calls this again
     * on refresh.
     */
    public final void start() {
        switch (variant) {
            case 0: {
                buildStates();
                return;
            }
            case 3: {
                buildStatesAndView();
                return;
            }
            default: {
                resumeAtSelection();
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
    
    private int nextByCellType() {
        return computeNextByCellType();
    }
}
