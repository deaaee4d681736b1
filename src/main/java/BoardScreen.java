/**
 * Drives a 360 by 612 answer screen made of a header panel carrying a kind counter and a progress
 * dial, a column of answer cells below it, and two marker groups that stay detached until a result
 * is shown. The constructor builds every part from state 180246 and ends with restoreState, which
 * reads the current battle's TurnInfo and fills the panel and cells through loadLevel and
 * selectSlot. Later calls move the panel between an expanded place at y 36 and a bar at y 554 or
 * 612. isRaised, isLowered, canAdvance and needsRefresh read that y back as the screen's state.
 */
public class BoardScreen extends SpriteGroup
{
	/**
	 * Header panel whose y also records the screen's state: 36 when expanded, 554 as the raised
	 * bar and 612 as the lowered bar.
	 */
	public Panel board;
	/**
	 * Answer cells indexed by answer number; initSlots places cell i at y 276 + 98 * i, and every
	 * loop here runs to TurnInfo.MAX_ANSWERS.
	 */
	public BoardCell[] slots;
	/**
	 * Clipping layer that initBoard puts inside the panel content and fills with the content's
	 * former children.
	 */
	public Toggle cursor;
	public RotaryDial dial;
	public Ticker animator;
	/**
	 * Marker groups read from resources 57 and 58; initButtons detaches them, and only markAnswer
	 * or showBackButton gives them an owner again.
	 */
	public SpriteGroup backButton;
	public SpriteGroup menuButton;
	public FrameSprite counter;
	public GameState resources;

	public final void release()
	{
		releaseAll();
	}

	public BoardScreen()
	{
		super();
		slots = GameLogic.newSlots(TurnInfo.MAX_ANSWERS);
		GameState state;
		this.board = new Panel(2);
		animator = new Ticker();
		cursor = new Toggle();
		this.clipToBounds = true;
		this.setBounds((short) 0, (short) 0, (short) 360, (short) 612);

		// resources must be set before the init calls, since each of them reads its clips from it.
		state = GameController.openState(180246);
		resources = state;
		initSlots();
		initBoard();
		initCounter();
		initPanel();

		// The markers are read before bindEvents runs, because it attaches scene nodes 71 and 72
		// to backButton.
		backButton = GameController.readToggle(state, 57);
		menuButton = GameController.readToggle(state, 58);
		initButtons();

		initEvents();

		// restoreState depends on the slots, board, counter and dial created by the init calls
		// above.
		restoreState();
	}

	public final void update()
	{
		// loadLevel clears the animator's target, and the next update sets it back to the cursor.
		animator.setTarget(cursor);

		int i;
		i = 0;
		for (; i < TurnInfo.MAX_ANSWERS;)
		{
			slots[i].step();
			i++;
		}
	}

	/**
	 * Fills the panel header and the first level.choiceCount cells from one TurnInfo, then selects
	 * level.selection; level.id picks the header frame, the mode, the caption and the cell clips.
	 */
	public final void loadLevel(TurnInfo level)
	{
		Panel model;
		int kindIndex;

		GameState res = resources;
		kindIndex = level.id;
		model = board;
		FrameSprite kindView = counter;
		kindView.setVisible(true);
		kindView.setFrame(kindIndex);
		model.setMode(kindIndex);
		model.setCaption(GameLogic.charStringAt(kindIndex));

		CharString title = new CharString(0);
		title.append(level.getTitle());
		animator.setTarget(null);
		model.setTitle(title);

		BoardCell[] slots = this.slots;
		for (int i = 0; i < TurnInfo.MAX_ANSWERS;)
		{
			// All three slots are detached first, then only the first level.choiceCount are re-added at
			// the front. Each addFirstChild call reorders only an existing child and does nothing
			// while the group holds fewer than two.
			slots[i].setOwner((SpriteGroup) null);
			i++;
		}
		for (int i = 0; i < level.choiceCount; i++)
		{
			BoardCell cell = slots[i];
			// Clips are chosen by kind: with kindIndex 2 the background is clip 53 and the image
			// is clip 62.
			cell.setBackground(GameController.readClip(res, 51 + kindIndex));
			cell.setImage(GameController.readClip(res, 60 + kindIndex), i);
			cell.setTextColor(GameController.unchanged(level.id));
			cell.setLabel(new CharString(level.getCurrentValue(i), 0));
			cell.setSelected(false);
			cell.setOwner(this);
			addFirstChild(cell);
		}
		selectSlot(level.selection, level);
	}

	/**
	 * The clearing loop visits only the first level.choiceCount cells, so a selected cell beyond
	 * that count keeps its flag.
	 */
	public final void selectSlot(int index, TurnInfo level)
	{
		BoardCell slotView;
		int count;

		count = level.choiceCount;
		boolean enable = true;
		for (int i = 0; i < count;)
		{
			slotView = slots[i];
			if (!slotView.isSelected())
			{
				++i;
				continue;
			}
			slotView.setSelected(!enable);
			++i;
		}
		// Every selected slot is cleared first so that only the index slot stays selected. An
		// index of TurnInfo.MAX_ANSWERS or above throws.
		slotView = slots[index];
		slotView.setSelected(enable);
	}

	public final void markAnswer(int answer)
	{
		int slotIndex;

		// Needs a selected cell, because findSelectedSlot returns 5 when none is and that result
		// indexes slots directly.
		slotIndex = findSelectedSlot();
		// menuButton goes to the chosen cell only when that cell is not the answer; resource 75
		// and backButton are placed in every case.
		if (slotIndex != answer)
		{
			menuButton.moveTo((short) 0, (short) 0);
			menuButton.setOwner(slots[slotIndex]);
		}
		GameLogic.asWidget(resources.getSlot(75)).setOwner(slots[slotIndex]);

		Sprite tagView = backButton;

		tagView.setVisible(false);
		tagView.moveTo((short) 0, (short) 0);
		tagView.setOwner(slots[answer]);

		Sprite lineView = GameLogic.containerAt(resources, 167);

		lineView.setOwner(this);
		// The line is set 29 left of and 26 above the tag in screen space: if the tag sits at 0,0
		// and answer 1 is at (28, 374), the line lands at (-1, 348).
		int lineX = tagView.x + slots[answer].x;
		lineX -= 29;
		int lineY = tagView.y + slots[answer].y;
		lineY -= 26;

		lineView.moveTo((short) lineX, (short) lineY);
	}

	/**
	 * Only the back button is made visible here; the menu button keeps whatever visibility it has.
	 * In both cases the dial is hidden.
	 */
	public final void showBackButton(boolean show)
	{
		SpriteGroup marker;

		if (show)
		{
			marker = backButton;
			marker.setVisible(true);
		} else
		{
			marker = menuButton;
		}
		dial.setVisible(false);
		marker.setOwner(this);
		marker.moveTo((short) 282, (short) 536);
	}

	public final void initButtons()
	{
		backButton.setOwner((SpriteGroup) null);
		menuButton.setOwner((SpriteGroup) null);
	}

	public final void resetBoard()
	{
		// Uses the same bounds as the lowered bar but leaves the panel's visibility as it is.
		board.setBounds((short) 4, (short) 612, (short) 353, (short) 60);
		setSlotsVisible(false);
	}

	public final void setDialAndScoreVisible(boolean pause)
	{
		dial.setVisible(pause);
		setScoreHint(pause);
	}

	/**
	 * Shows the dial and score row before raising, and only when the panel is not already at y
	 * 554.
	 */
	public final void raiseBoardIfIdle()
	{
		if (!this.isRaised())
		{
			setDialAndScoreVisible(true);
			setBoardRaised(true);
		}
	}

	public final void lowerBoardIfIdle()
	{
		if (!this.isLowered())
		{
			setBoardRaised(false);
		}
	}

	public final boolean isRaised()
	{
		boolean res = false;
		// 554 is the raised bar top set by setBoardRaised(true).
		if (board.y == 554)
		{
			res = true;
		}
		return res;
	}

	public final boolean isLowered()
	{
		boolean res = false;
		if (board.y == 612)
		{
			res = true;
		}
		return res;
	}

	/**
	 * Expands the panel and shows the cells only when canAdvance is false; the score row shows
	 * only while the battle is pending.
	 */
	public final void enterRound(boolean raiseBoard)
	{
		if (!this.canAdvance())
		{
			this.showBoard(true);
			this.setSlotsVisible(true);
		}

		boolean visible = false;
		if (GameLogic.currentBattle().isPending())
		{
			visible = true;
		}
		this.setScoreVisible(visible);
		refreshDisplay();
	}

	public final void exitRound()
	{
		if (this.canAdvance())
		{
			this.hideBoard();
			this.setSlotsVisible(false);
		}
	}

	/**
	 * True only when the screen, the panel and cell 2 are visible, cell 2 sits at its initSlots y
	 * of 472, the panel is at y 36 and isTrialOver is false.
	 */
	public final boolean canAdvance()
	{
		boolean res = true;
		if (!this.visible)
		{
			res = false;
		} else if (!board.visible)
		{
			res = false;
		} else if (!slots[2].visible)
		{
			res = false;
		} else if (slots[2].y != 472)
		{
			res = false;
		} else if (board.y != 36)
		{
			res = false;
		} else if (BoardScreen.isTrialOver())
		{
			res = false;
		}
		return res;
	}

	/**
	 * False only when the screen is visible, cell 0 or the panel is visible, and the panel is at y
	 * 36 or the trial is over. Example: a visible screen with the panel at 554 returns true.
	 */
	public final boolean needsRefresh()
	{
		boolean res = true;
		int hidden = (!this.visible) ? 1 : 0;
		int moved = (board.y != 36) ? 1 : 0;
		int trialRunning = (!BoardScreen.isTrialOver()) ? 1 : 0;
		int firstHidden = (!slots[0].visible) ? 1 : 0;
		int boardHidden = (!board.visible) ? 1 : 0;
		if (hidden == 0
		 && (firstHidden == 0 || boardHidden == 0)
		 && (moved == 0 || trialRunning == 0))
		{
			res = false;
		}
		return res;
	}

	public static boolean isTrialOver()
	{
		return false;
	}

	public final void setProgress(int progress)
	{
		dial.setStage(progress);
	}

	public static boolean isTrialMode()
	{
		return true;
	}

	// returns 5 when no slot is selected
	public final int findSelectedSlot()
	{
		boolean hasSelectedSlot = false;
		int slotIndex;
		for (slotIndex = 0; slotIndex < TurnInfo.MAX_ANSWERS;)
		{
			hasSelectedSlot = slots[slotIndex].isSelected();
			if (hasSelectedSlot != false)
			{
				break;
			}
			slotIndex++;
		}
		int result = 5;
		if (slotIndex < TurnInfo.MAX_ANSWERS)
		{
			result = slotIndex;
		}
		return result;
	}

	public final void setSlotsVisible(boolean visible)
	{
		int i;
		for (i = 0; i < TurnInfo.MAX_ANSWERS;)
		{
			slots[i].setVisible(visible);
			i++;
		}
	}

	public final void showBoard(boolean visible)
	{
		// The bounds are set even when hiding, so hideBoard also moves the panel to y 36, and then
		// isRaised and isLowered are both false.
		board.setBounds((short) 4, (short) 36, (short) 353, (short) 228);
		board.setVisible(visible);
	}

	public void setScoreHint(boolean visible)
	{
		setScoreVisible(visible);
	}

	public final void hideBoard()
	{
		showBoard(false);
	}

	public static void refreshDisplay()
	{
		GameController.unchanged(GameLogic.currentBattle().getCounters().id);
	}

	public final void restoreState()
	{
		BattleState battle;
		TurnInfo nextLevel;
		int kindIndex;
		Pool pool;

		battle = GameLogic.currentBattle();
		nextLevel = battle.getCounters();
		pool = GameController.pool();

		kindIndex = nextLevel.id;
		// The dial stage mirrors the battle stage before any level content loads.
		setProgress(battle.getStage());

		if ((nextLevel.hasBonus)
		     && nextLevel.bonus)
		{
			pool.deal(nextLevel, kindIndex);
		}

		// TurnInfo id 6 is not loaded; setTurn shows mode 6 as well.
		if (nextLevel.id != 6)
		{
			loadLevel(nextLevel);
		}

		// loadLevel already selects level.selection; this call also covers id 6, which skips
		// loadLevel.
		int activeSlot = nextLevel.selection;
		if (activeSlot != 5)
		{
			selectSlot(activeSlot, nextLevel);
		}
	}

	public final void initEvents()
	{
		bindEvents();
	}

	/**
	 * Switches the header to mode 6 and picks its caption by turn: turn 2 reads slot 143 of state
	 * 180246. The counter shows frame 6 only for turn 1.
	 */
	public final void setTurn(int turn)
	{
		Panel model = board;
		model.setMode(6);
		FrameSprite kindView = counter;
		switch (turn)
		{
		case 1:
			kindView.setFrame(6);
			kindView.setVisible(true);
			break;
		default:
			kindView.setVisible(false);
		}
		model.setCaption(GameController.asString(GameController.openState(180246).getSlot(141 + turn)));
	}

	public final void showCategory(int kindIndex)
	{
		Panel model;

		model = board;
		model.setMode(kindIndex);

		counter.setFrame(kindIndex);
		counter.setVisible(true);
		model.setCaption(GameLogic.charStringAt(kindIndex));
	}

	public final void initBoard()
	{
		// Panel bounds match showBoard's expanded spot, so a new screen starts expanded and
		// visible.
		animator.configure(GameController.passThrough(1), 1, 46, 1500, 42);
		Panel view = this.board;
		view.setScrollable(false);
		view.setRow(3, view.getRow(3));
		view.configure((short) 4, (short) 36, (short) 353, (short) 228, 0);
		view.setVisible(true);

		SpriteGroup content = view.content;
		content.clipToBounds = true;
		view.setOwner(this);

		Toggle toggle = cursor;
		toggle.configure(false, false, (short) 0, (short) 42);
		toggle.clipToBounds = true;
		// The cursor is sized from the content after configure, then takes over the content's
		// children and becomes its child, so all panel content now paints through the cursor's
		// clip.
		toggle.setExtent(content.width, content.height);
		GameController.moveChildren(content, toggle);
		toggle.setOwner(content);
	}

	public final void initCounter()
	{
		// The counter belongs to the panel header, so it moves and hides together with the panel.
		FrameSprite kindView = GameLogic.indexedAt(resources, 68);
		counter = kindView;
		kindView.setOwner(board.header);
	}

	/**
	 * All cells share surfaces 49, 50 and 59; each cell gets its kind from
	 * GameLogic.answerCommands at its own index.
	 */
	public final void initSlots()
	{
		GameState state = resources;
		Surface onSurf = GameController.readClip(state, 49);
		Surface offSurf = GameController.readClip(state, 50);
		Surface extra = GameController.readClip(state, 59);

		for (int slotIdx = 2; slotIdx >= 0; slotIdx--)
		{
			slots[slotIdx].kind = (short) (byte) GameLogic.answerCommands[slotIdx];
			// Rows are 92 high with a 6-pixel gap: cells 0, 1 and 2 start at y 276, 374 and 472.
			slots[slotIdx].setBounds((short) 28, (short) (276 + slotIdx * 98), (short) 304, (short) 92);
			slots[slotIdx].setup(
			        304,
			        92,
			        32,
			        2000,
			        GameController.passThrough(0),
			        onSurf,
			        offSurf,
			        extra,
			        slotIdx,
			        GameController.getBaseIndex(),
			        GameController.unchanged(0));
		}
	}

	public final void initPanel()
	{
		GameState state = resources;
		Surface spoolSurf = GameController.readClip(state, 66);

		Surface stripSurf = GameController.readClip(state, 67);

		final RotaryDial dial = new RotaryDial(spoolSurf, stripSurf);
		this.dial = dial;
		dial.setBounds((short) 276, (short) 8, (short) 45, (short) 45);
		dial.setOwner(board);
	}

	/**
	 * Row 5 of the panel is 77 high while the score shows and collapses to 0 otherwise.
	 */
	public final void setScoreVisible(boolean visible)
	{
		int barHeight;
		barHeight = 0;
		if (visible)
		{
			barHeight = 77;
		}
		board.setRow(5, (short) barHeight);
	}

	public final void setBoardRaised(boolean raised)
	{
		Panel model;
		int barTop;
		model = board;
		barTop = 554;
		if (!raised)
		{
			// 612 is the screen height set in the constructor, so the lowered bar lies below the
			// clipped area and is also made invisible.
			barTop = 612;
		}
		model.setBounds((short) 4, (short) barTop, (short) 353, (short) 60);
		model.setVisible(raised);
		this.setSlotsVisible(false);
	}

	/**
	 * Detaches every part so the screen holds no children. The animator loses its target before
	 * the panel is cleared, and each cell gets onUpdate before it is detached.
	 */
	public final void releaseAll()
	{
		BoardCell cell;
		int i;
		backButton.setOwner((SpriteGroup) null);
		menuButton.setOwner((SpriteGroup) null);
		counter.setOwner((SpriteGroup) null);
		animator.setTarget(null);
		board.clear();
		board.setOwner((SpriteGroup) null);
		cursor.setOwner((SpriteGroup) null);
		for (i = 0; i < TurnInfo.MAX_ANSWERS;)
		{
			cell = slots[i];
			cell.onUpdate();
			cell.setOwner((SpriteGroup) null);
			i++;
		}
		dial.refresh();
		dial.setOwner((SpriteGroup) null);
	}

	public final void bindEvents()
	{
		TimerSet timers;

		GameState state = resources;
		timers = AppHost.getTimers();
		GameController.readSceneNode(state, 72).setOwner(backButton);

		GameController.readSceneNode(state, 71).setOwner(backButton);

		// Timer 6 is bound to resource 69 and timer 7 to resource 73, both taken from the screen's
		// state.
		timers.bindResource(state, 6, 69);
		timers.bindResource(state, 7, 73);

		GameController.readSceneNode(state, 75).setOwner(slots[0]);
	}

	/**
	 * Chooses between setTurn and showCategory for one grid action. Example: a free cell of kind 7
	 * where only canUseKind holds gives turn 3, so setTurn(3) reads caption slot 144. A non-free
	 * cell with a non-zero table flag that is not the centre keeps turn 5 and shows kind 6.
	 */
	public final void chooseAction(Grid grid, short action, BattleState state)
	{
		int kindIndex = 6;
		// 5 means no turn applies and the kind is shown instead
		int turn = 5;
		if (grid.isFreeCell(action))
		{
			kindIndex = grid.rawCategory(action);
			// A turn is chosen only for kinds of 6 or more that match the primary or secondary
			// action; other entries show the kind.
			if (kindIndex >= 6)
			{
				if (state.canUseSlot(action))
				{
					turn = 0;
				} else if (state.canUseKind(action))
				{
					turn = 3;
				}
			}
		} else if (grid.tableFlag() == 0)
		{
			if (GameLogic.slotType(action) == 2)
			{
				turn = 1;
			}
		} else if (grid.centreCell() == action)
		{
			turn = 2;
		}
		if (turn == 5)
		{
			showCategory(kindIndex);
			return;
		}
		setTurn(turn);
	}

}
