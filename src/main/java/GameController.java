/*
 * Routes numeric key and command codes to a stack of screens, builds the screen for each code,
 * keeps the option, profile and battle save sections in two menu pages, starts battles and drives
 * one music player. A key enters at handle, passes through routeKey to checkAllHandlers and goes
 * to three handlers in turn: host events, then commands, then menu keys. The first handler that
 * returns true ends the search. Screens are pushed on screenStack and handed to updater, so attach
 * must run before any key is handled. The rest is a static toolkit: fixed-point math that bumps
 * OpCounter.count at most steps, keyframe track sampling, list and text layout, locale parsing,
 * record-store I/O and path search over a board.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameController
{
	/**
	 * The loaded resource slot given to the StreamSlot constructor; isStreamReady checks it, and
	 * applyMenuAttached takes slot 0 of its state as the menu node.
	 */
	public StreamSlot streamSlot;
	/**
	 * Receives each screen that showItem or dispatchCurrent passes on; attach sets it together
	 * with screenStack.
	 */
	public ScreenDispatcher updater;
	public ScreenStack screenStack;
	/**
	 * Stored as a byte by setMode; routeKey tests it against 1, and both of its branches reach the
	 * same handler chain.
	 */
	public byte mode;
	/**
	 * Gate checked by playIfEnabled; initPlayer sets it, and applyPlayback stops the player when
	 * clearing it.
	 */
	public boolean playbackEnabled;
	/**
	 * Toggle used by the view methods; clearView sets it to null.
	 */
	public ToggleControl view;
	public MediaPlayer musicPlayer;
	/**
	 * The two save pages that initMenuPages builds from the same resolved base name with two
	 * different suffixes; swapMenuPages keeps the one with the higher count and nulls menuPageAlt.
	 */
	public MenuPage menuPage;
	public MenuPage menuPageAlt;
	/**
	 * buildPoints fills both strings and pointFor reads them: itemKinds holds one kind per list
	 * item and slotPoints holds six point values.
	 */
	public CharString itemKinds;
	public CharString slotPoints;

	/**
	 * Multiplies dist by scale and the session zoom, then drops 16 fraction bits; dist 10, scale 2
	 * and zoom 65536 give 20. The shift comes after the full product, so dist * scale * zoom must
	 * stay within int range.
	 */
	public static int scaleByZoom(short scale, int dist)
	{
		final int zoom = GameLogic.session().zoom;
		return dist * scale * zoom >> 16;
	}

	/**
	 * Copies a zero-terminated short array up to and including its 0; src must hold a 0 within its
	 * length and dst must be at least as long, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void copyShorts(short[] dst, short[] src)
	{
		int i = 0;
		while (true)
		{
			final short val = src[i];
			dst[i] = val;
			if (val == 0)
			{
				break;
			}
			i++;
		}
	}

	/**
	 * Counts two operations, once through bumpCounter and once through counted, before shifting;
	 * value 3 with shift 4 gives 48.
	 */
	public static int shiftLeft(int shift, int value)
	{
		bumpCounter();
		counted(value);
		return value << shift;
	}

	/**
	 * Adds after one count and routes the sum through GameLogic.countedValue; the fixed-point code
	 * chains it so that each addition is tallied.
	 */
	public static int addCounted(int a, int b)
	{
		bumpCounter();
		return GameLogic.countedValue(b + a);
	}

	/**
	 * Used by cloneSprite so that a copied ToggleControl keeps its active flag, group and state;
	 * the first two go through setters, and state is written directly.
	 */
	private static void copyToggleState(ToggleControl src, ToggleControl dst)
	{
		dst.setActive(src.active);
		dst.setGroup(src.group);
		dst.state = src.state;
	}

	/**
	 * Returns count new strings, each from newDefaultString; count 0 gives an empty array.
	 */
	public static CharString[] newStrings(int count)
	{
		final CharString[] arr = new CharString[count];
		for (int i = 0; i < count; i++)
		{
			arr[i] = newDefaultString();
		}
		return arr;
	}

	/**
	 * Returns the last step i, counting from 1, at which computePercentTier(i, target) is still at
	 * most base; if step 1 already exceeds base the result is 0. computePercentTier never returns
	 * more than 3, so base must be below 3 for the loop to end.
	 */
	public static int countSteps(int base, int target)
	{
		int i = 1;

		while (true)
		{
			if (computePercentTier(i, target) > base)
			{
				break;
			}

			i++;
		}

		return i - 1;
	}

	/**
	 * Moves the painter's clip origin by 74 and 80 before unprojecting; rightCellOf works from the
	 * clip's right edge with other offsets.
	 */
	public static int cellOf(Painter painter)
	{
		final short x = (short) (painter.getClipX() - 74);
		final short y = (short) (painter.getClipY() - 80);
		return unprojectX(x, y);
	}

	/**
	 * Sends event -109 to the select menu's view once, then sets dismissed so that later calls do
	 * nothing; the flag is set even when there is no view.
	 */
	public static void dismissCurrent()
	{
		final SelectMenu menu = getSelectMenu();
		if (!menu.dismissed)
		{
			final Sprite view = menu.view;
			if (view != null)
			{
				view.handleEvent(view, -109, -1);
			}
			menu.dismissed = true;
		}
	}

	/**
	 * Installs a RecordPainter built from values as GameLogic.currentPainter. The painter comes
	 * from a constructor, so the null check after the assignment always returns true.
	 */
	public static boolean loadRecord(int[] values)
	{
		final RecordPainter painter = newPainterFrom(values);
		GameLogic.currentPainter = null;
		GameLogic.currentPainter = painter;

		if (GameLogic.currentPainter != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * This private one-line method and many like it only forward to another method; following a
	 * call means walking such chains, for example startItem to runItemNow to runItem to
	 * activateItem.
	 */
	private void runItem(Screen screen)
	{
		activateItem(screen);
	}

	private boolean onHostEvent(int key)
	{
		return handleHostEvent(key);
	}

	private boolean onAnyKey(int key)
	{
		return dispatchAnyKey(key);
	}

	private boolean onModeOneKey(int key)
	{
		return dispatchModeOneKey(key);
	}

	private Screen createItemFor(int action)
	{
		return buildItem(action);
	}

	private boolean onMenuKey(int key)
	{
		return dispatchMenuKey(key);
	}

	private void bindUpdater(ScreenDispatcher updater, ScreenStack stack)
	{
		setUpdater(updater, stack);
	}

	private void onQueuedKey(int key)
	{
		forwardKey(key);
	}

	private boolean onCommand(int command)
	{
		return runCommand(command);
	}

	private void refreshCurrent()
	{
		dispatchCurrent();
	}

	private void saveAndReloadScreen()
	{
		saveAndReloadCurrent();
	}

	private void sendItem(Screen screen)
	{
		notifyUpdater(screen);
	}

	private boolean checkActions(int key)
	{
		return checkAllHandlers(key);
	}

	private boolean tryGoBack()
	{
		return goBackHandled();
	}

	private boolean tryPushInGameMenu()
	{
		return pushInGameMenu();
	}

	private boolean tryStartScreens()
	{
		return pushStartScreens();
	}

	private void closeTopScreen()
	{
		closeTopAndShowPrevious();
	}

	private Screen getItemAt(int val)
	{
		return buildStoreItem(val);
	}

	/**
	 * Creates the session's Cache on first use and returns that same instance afterwards;
	 * getAudioManager works the same way for the audio manager.
	 */
	public static Cache getCache()
	{
		final Session session = GameLogic.session();
		if (session.cache == null)
		{
			session.cache = new Cache();
		}

		return session.cache;
	}

	// True when value is below limit; every call is counted.
	private static boolean checkLess(final int limit, final int value)
	{
		bumpCounter();
		if (value < limit)
		{
			return true;
		}

		return false;
	}

	// Projects a fixed-point 3D point to packed screen coordinates.
	public static int projectPoint(int x, int y, int z)
	{
		// Each constant passes through GameLogic.countedInt and each arithmetic step through
		// counted or addCounted, so one projection adds many operations to OpCounter.count.
		final int focal = GameLogic.countedInt(14614);
		final int focalCounted = counted(focal);
		final int m00 = GameLogic.countedInt(-65536);
		final int m10 = GameLogic.countedInt(0);
		final int m20 = GameLogic.countedInt(0);
		final int m01 = GameLogic.countedInt(0);
		final int m11 = GameLogic.countedInt(46361);
		final int m21 = GameLogic.countedInt(-46361);
		final int m02 = GameLogic.countedInt(0);
		final int m12 = GameLogic.countedInt(46320);
		final int m22 = GameLogic.countedInt(46320);
		final int tx = GameLogic.countedInt(0);
		final int ty = GameLogic.countedInt(0);
		final int tz = GameLogic.countedInt(-693460);
		// The rows of the 3x3 matrix times (x, y, z), plus the translation (tx, ty, tz), give the
		// camera-space point (px, py, pz); each mulShift keeps 16 fraction bits.
		final int rowX = GameLogic.mulShift(m00, 16, x);
		final int sumX = addCounted(GameLogic.mulShift(m01, 16, y), rowX);
		final int px = counted(addCounted(tx, addCounted(GameLogic.mulShift(m02, 16, z), sumX)));
		final int rowY = GameLogic.mulShift(m10, 16, x);
		final int sumY = addCounted(GameLogic.mulShift(m11, 16, y), rowY);
		final int py = counted(addCounted(ty, addCounted(GameLogic.mulShift(m12, 16, z), sumY)));
		final int rowZ = GameLogic.mulShift(m20, 16, x);
		final int sumZ = addCounted(GameLogic.mulShift(m21, 16, y), rowZ);
		final int pz = counted(addCounted(tz, addCounted(GameLogic.mulShift(m22, 16, z), sumZ)));
		// Perspective divide: divideShifted takes the divisor first, so divideShifted(pz, 16, px)
		// is px / pz in 16.16, and that result is then divided by focal. pz must not be 0.
		final int projX = divideShifted(focal, 16, divideShifted(pz, 16, px));
		final int projY = divideShifted(focalCounted, 16, divideShifted(pz, 16, py));
		// Each projected value is divided by countedInt(131072), multiplied by 2377 shifted up 16,
		// and its 16 fraction bits are shifted off to give whole screen units.
		final int halfX = divideShifted(GameLogic.countedInt(131072), 16, projX);
		final int screenX = shiftRight(16, GameLogic.mulShift(GameLogic.shiftLeftBy(2377, 16), 16, halfX));
		final int halfY = divideShifted(GameLogic.countedInt(131072), 16, projY);
		// screenX goes into the high half of the packed result and the y value into the low half.
		return pack((short) screenX, (short) shiftRight(16, GameLogic.mulShift(GameLogic.shiftLeftBy(2377, 16), 16, halfY)));
	}

	public static BattleState currentBattle()
	{
		return GameLogic.battleState;
	}

	/**
	 * Clears the hasData flag of a page entry, so hasSavedBattle no longer finds a saved battle
	 * there; entryIndex maps the two actor kinds to entries 2 and 3.
	 */
	private static void dismissEntry(int index)
	{
		AppHost.getPages().entryForReading(index).setHasData(false);
	}

	/**
	 * Multiplies the ring radius by the sector's riseTable value in 16-bit fixed point;
	 * scaledCosine uses GameLogic.curveValue instead, and screenPointOf passes the pair to
	 * projectPoint as x and y.
	 */
	public static int scaledSine(int sector, int ring)
	{
		return counted(GameLogic.mulShift(counted(ringRadius(ring)), 16, counted(sineOf(sector))));
	}

	public static int scaledCosine(int sector, int ring)
	{
		return counted(GameLogic.mulShift(counted(ringRadius(ring)), 16, counted(GameLogic.curveValue(sector))));
	}

	private static int sineOf(int angle)
	{
		final int index = foldAngle(angle);
		// The table only covers one folded quarter, so the sign comes separately from
		// GameLogic.lessThan22.
		final boolean nonNegative = GameLogic.lessThan22(angle);
		final int sine = GameLogic.countedInt(GameLogic.riseTable[index]);

		if (nonNegative)
		{
			return sine;
		}

		return negate(sine);
	}

	/**
	 * Indexes GameLogic.ringRadii directly, so ring must be a valid index of that table.
	 */
	private static int ringRadius(int ring)
	{
		return GameLogic.countedInt(GameLogic.ringRadii[ring]);
	}

	// Folds an angle step of the 42-step circle into the range 0..10.
	public static int foldAngle(int angle)
	{
		// Examples: 15 folds to 21 - 15 = 6, 25 folds to 25 - 21 = 4 and 40 folds to 42 - 40 = 2,
		// while 0..10 pass through. The input is expected in 0..41, the range that wrapAngle
		// produces.
		if (angle > 10)
		{
			if (angle <= 21)
			{
				angle = 21 - angle;
			}
			else if (angle <= 31)
			{
				angle -= 21;
			}
			else
			{
				angle = 42 - angle;
			}
		}

		return angle;
	}

	/**
	 * False for steps 11 through 31 inclusive and true for the rest; those are the steps that
	 * foldAngle maps through 21 - angle or angle - 21.
	 */
	public static boolean isFrontAngle(int angle)
	{
		if (11 <= angle && angle <= 31)
		{
			return false;
		}

		return true;
	}

	/**
	 * Codes -106 and -107 map to slots 4 and 5, codes -108, -109 and -110 to 6, 7 and 8, and any
	 * other code to 9; for example -109 gives 6 + (109 - 108) = 7.
	 */
	public static int slotForAction(int action)
	{
		int slot = 9;
		if (action == -106)
		{
			slot = 4;
		}
		else if (action == -107)
		{
			slot = 5;
		}
		else if (action == -108 || action == -109 || action == -110)
		{
			slot = 6 + (-action - 108);
		}
		return slot;
	}

	/**
	 * Reads an int at offset from a fixed resource state through openState; newVersusBattle calls
	 * it with actor.index.
	 */
	public static int readStateValue(int offset)
	{
		return openState(-2146672611).getInt(0 + offset);
	}

	/**
	 * Same steps as clearPlayer: the player is stopped and then unlinked from any queued next
	 * player.
	 */
	private void stopAndClearPlayer()
	{
		musicPlayer.stop();
		musicPlayer.setNext((MediaPlayer) null);
	}

	/**
	 * Calls readMenuSection for keys 0 to 3; only keys 0 (options) and 1 (player profile) read
	 * anything, so 2 and 3 do nothing here.
	 */
	private void readAllSections()
	{
		for (int i = 0; i < 4; i++)
		{
			this.applyMenuPage(i);
		}
	}

	private boolean tryHostEvent(final int key)
	{
		return onHostEvent(key);
	}

	/**
	 * Returns false only for a code that matches no case and for which openItem builds no screen;
	 * every listed case counts as handled.
	 */
	private boolean runCommand(int command)
	{
		boolean handled = true;
		final ScreenStack stack = screenStack;
		switch (command)
		{
			// Both option flags (sound and vibration) are set from the settings record's enabled
			// default. The battle and its saved entries, the board size and the stats are reset
			// before the top screen is popped and the screen below is shown.
			case -123:
			{
				final Counter counter = AppHost.getOptionsRecord();
				Counter.setPrimaryEnabled(counter.enabled);
				Counter.setSecondaryEnabled(counter.enabled);
				getPanelController().resetAll();
				getActor().counter.reset();
				getActor().getMotion().clear();
				// the cleared profile, options and games go to the record store at once
				AppHost.getPages().saveMenuPages();
				AppHost.getPages().savePageRecord();
				popScreen(stack);
				goBack();
				break;
			}
			case -122:
				startItem(openItem(-122));
				break;
			case -92:
				launchGoBack();
				break;
			case -91:
				runStartScreens();
				break;
			// Codes -90 and -89 empty the stack before opening item -33 and item -32 respectively,
			// so the new screen is the only entry.
			case -90:
				stack.clear();
				startItem(openItem(-33));
				break;
			case -89:
				stack.clear();
				startItem(openItem(-32));
				break;
			case -88:
				refreshScreen();
				break;
			case -79:
				goBack();
				break;
			case -68:
				stack.clear();
				break;
			// Any other code is tried as a screen key; a code without a screen falls through to
			// dispatchMenuKey in checkAllHandlers.
			default:
			{
				final Screen screen = openItem(command);
				if (screen != null)
				{
					startItem(screen);
					break;
				}
				handled = false;
				break;
			}
		}
		return handled;
	}

	// Pushes the start screens; entries after the first get flag 8.
	private boolean pushStartScreens()
	{
		// The list is terminated by 0 and the loop stops at it, so any key added must go before
		// the 0.
		final int[] keys =
				{
						-32, -31, -24, -30, -27, 0,
				};
		for (int i = 0; keys[i] != 0; i++)
		{
			final Screen screen = openItem(keys[i]);
			if (screen != null)
			{
				final LocaleInfo info = AppHost.getLocaleInfo();
				// A type 8 screen is kept only when the locale's language code and mode are both
				// 2; a skipped screen still advances i, so the next pushed screen still counts as
				// not first.
				if (screen.type == 8 && (info.languageCode() != 2 || info.mode != 2))
				{
					continue;
				}

				final boolean notFirst = i > 0;
				if (notFirst)
				{
					screen.addFlag(8);
				}

				screenStack.push(screen);
			}
		}

		// With sound off, the sound prompt (-53) is pushed last, so it sits on top and is the
		// screen shown.
		if (!AppHost.isSoundOn())
		{
			screenStack.push(openItem(-53));
		}

		showItem(topScreen(screenStack));
		return true;
	}

	private void notifyUpdater(Screen screen)
	{
		updater.dispatch(screen);
	}

	/**
	 * Key 0 writes the options record and key 1 the player profile into write streams of the page
	 * (mode 1). Key 2 saves the running battle, which goes to its own entry and saves the page
	 * record. Key 3 writes nothing.
	 */
	private void writeMenuSection(int key)
	{
		final MenuPage page = menuPage;
		switch (key)
		{
			case 0:
				AppHost.getOptionsRecord().write(page.entry(0, 1));
				return;

			case 1:
				AppHost.getPlayer().serialize(page.entry(1, 1));
				return;

			case 2:
				getPanelController().saveRunningBattle();

			default:
				return;
		}
	}

	// An option change is written to the record store at once: the settings section, then the page.
	private static void saveSettings()
	{
		final GameController pages = AppHost.getPages();
		pages.commitMenuKey(0);
		pages.savePageRecord();
	}

	/**
	 * Runs the menu actions that change state; any code not listed returns false, so
	 * checkAllHandlers reports it as unhandled.
	 */
	private boolean dispatchMenuKey(final int key)
	{
		boolean result = true;
		final AppHost host = GameLogic.host();
		final GameController panel = AppHost.getPanel();
		final Actor actor = currentActor();

		switch (key)
		{
			case -98:
				// When the actor's entry holds a saved battle and the actor is not from an entry, -41
				// asks for confirmation before the actor screen opens.
				if (hasSavedBattle(actor))
				{
					handle(-41);
				}
				else
				{
					showActorScreen(actor);
				}
				break;

			// Reloads the startup data, then goes back through -79.
			case -87:
				AppHost.reloadStartup();
				handle(-79);
				break;

			// Both codes start the current actor's battle on the panel and then open play through
			// -90.
			case -86:
			case -84:
				panel.beginBattle(actor);
				handle(-90);
				break;

			case -85:
				panel.saveRunningBattle();
				break;

			case -82:
				saveAndReload();
				break;

			case -78:
				// the profile with its statistics goes into its save section on the way out
				AppHost.getPages().commitMenuKey(1);
				host.quit();
				break;

			// -77 and -76 clear and set the secondary flag, -70 and -69 the primary one; each
			// change writes the settings section at once, and primary changes also notify the host
			// through onSoundChanged.
			case -77:
				Counter.setSecondaryEnabled(false);
				saveSettings();
				break;

			case -76:
				Counter.setSecondaryEnabled(true);
				saveSettings();
				break;

			case -70:
				Counter.setPrimaryEnabled(false);
				saveSettings();
				host.onSoundChanged();
				break;

			case -69:
				Counter.setPrimaryEnabled(true);
				saveSettings();
				host.onSoundChanged();
				break;

			case -22:
				panel.saveRunningBattle();
				handle(-89);
				break;

			// Code -18 is the second code given to the -41 ConfirmScreen, and -86 the first; here
			// the confirmation is popped, the saved entry is dismissed and the actor screen opens
			// again.
			case -18:
				popScreen(screenStack);
				dismissActorEntry(actor);
				showActorScreen(actor);
				break;

			case -14:
				panel.saveRunningBattle();
				handle(-78);
				break;

			// The codes come in threes that end at -98: -12 queues -10, -11 pops the top screen
			// first, and -10 sets kind 1 with active false. -6, -5 and -4 do the same but only set
			// active true. -3, -2 and -1 set kind 0 with active false.
			case -12:
				redirect(-10);
				break;

			case -11:
				popScreen(screenStack);
				handle(-10);
				break;

			case -10:
				actor.kind = 1;
				actor.active = false;
				handle(-98);
				break;

			case -9:
				panel.restartCurrentBattle();
				handle(-90);
				break;

			case -6:
				redirect(-4);
				break;

			case -5:
				popScreen(screenStack);
				handle(-4);
				break;

			case -4:
				actor.active = true;
				handle(-98);
				break;

			case -3:
				redirect(-1);
				break;

			case -2:
				popScreen(screenStack);
				handle(-1);
				break;

			case -1:
				actor.kind = 0;
				actor.active = false;
				handle(-98);
				break;

			default:
				result = false;
		}

		return result;
	}

	/**
	 * Stores the new slot count and remaps menu entries 13 and 14 to 0 when there are 3 slots, or
	 * to 5 and 6 otherwise; entry 22 maps to 5 in both cases. The previous count is returned so
	 * that the caller can restore it.
	 */
	private int selectModeSlots(int slots)
	{
		int previousSlots = GameLogic.modeSlots;
		GameLogic.modeSlots = slots;

		final SelectMenu menu = GameLogic.host();
		if (slots == 3)
		{
			menu.setRemap(13, 0);
			menu.setRemap(14, 0);
		}
		else
		{
			menu.setRemap(13, 5);
			menu.setRemap(14, 6);
		}
		menu.setRemap(22, 5);

		return previousSlots;
	}

	private void writeRunningBattle()
	{
		final BattleState battle = GameLogic.battleState;
		// The entry is only written while the battle is running (not over: BattleState.ready).
		if (battle != null && !battle.isReady())
		{
			// The entry index comes from the battle itself, and the write stream is mode 1 of the
			// current menu page.
			final int index = GameLogic.entryIndexOf(battle);
			final DataStream entry = AppHost.getPages().entryForWriting(index);
			battle.writeState(entry);
			// kept in the record store at once, as an option change is
			AppHost.getPages().savePageRecord();
		}
	}

	/**
	 * Marks any battle ready and dismisses the current actor's entry, then clears both
	 * saved-battle entries, 2 and 3.
	 */
	private void resetBattleAndEntries()
	{
		resetBattleState();
		dismissEntry(2);
		dismissEntry(3);
	}

	private void requestMusic(int track, boolean loop)
	{
		dispatchMusic(track, loop);
	}

	/**
	 * The push comes first so that topScreen already returns the new screen when the updater runs.
	 */
	private void activateItem(Screen screen)
	{
		screenStack.push(screen);
		showItem(screen);
	}

	private void forwardKey(int key)
	{
		handle(key);
	}

	/**
	 * Reports the key as handled in every case.
	 */
	private boolean goBackHandled()
	{
		goBack();
		return true;
	}

	private void relayMusic(int track, boolean loop)
	{
		startPlayback(track, loop);
	}

	private static int currentModeSlots()
	{
		return GameLogic.modeSlots;
	}

	private void setUpdater(ScreenDispatcher updater, ScreenStack stack)
	{
		this.updater = updater;
		screenStack = stack;
	}

	/**
	 * Any nonzero state turns the view on and 0 turns it off; the state is narrowed to a byte
	 * before it is stored, so 300 is stored as 44.
	 */
	private void applyViewState(int state)
	{
		boolean active;
		if (state != 0)
		{
			active = true;
		}
		else
		{
			active = false;
		}

		setViewActive(active);
		view.state = (short) (byte) state;
	}

	private boolean tryHandlers(int key)
	{
		return checkActions(key);
	}

	/**
	 * Writes all four sections into the menu page and puts the dispatcher's current screen in
	 * PHASE_LOAD; the page record itself is saved separately by savePageRecord.
	 */
	private void saveAndReloadCurrent()
	{
		AppHost.getPages().saveMenuPages();
		final Screen screen = ScreenDispatcher.current();
		if (screen != null)
		{
			screen.setState(Screen.PHASE_LOAD);
		}
	}

	/**
	 * Hover changes are ignored while the view is null or inactive.
	 */
	private void applyViewUpdate(boolean hovered)
	{
		if (view != null && view.active)
		{
			view.setHovered(hovered);
		}
	}

	/**
	 * Pushes the -36 dialog only when the top screen is type 30, and does not show it; callers
	 * show topScreen themselves, as handleHostEvent does for -83.
	 */
	private boolean pushInGameMenu()
	{
		boolean result = false;
		final ScreenStack stack = screenStack;
		final Screen item = topScreen(stack);

		if (item != null && item.type == 30)
		{
			stack.push(openItem(-36));
			result = true;
		}

		return result;
	}

	/**
	 * Vibrates only while the feedback enable flag is on.
	 */
	private void pulseIfEnabled(int strength)
	{
		if (isFeedbackEnabled())
		{
			GameLogic.getFeedback().vibrate(strength);
		}
	}

	/**
	 * Mode 1 and every other mode end in the same onAnyKey chain.
	 */
	private boolean routeKey(int key)
	{
		if (mode != 1)
		{
			return onAnyKey(key);
		}

		return onModeOneKey(key);
	}

	private Screen lookupItem(int key)
	{
		return getItemAt(key);
	}

	private void dispatchCurrent()
	{
		final Screen item = topScreen(screenStack);
		if (item != null)
		{
			updater.dispatch(item);
		}
	}

	private Screen findItem(int key)
	{
		return createItemFor(key);
	}

	/**
	 * Runs operation 0 on both pages, keeps the page with the higher count, and then reads the
	 * options and profile sections from it. It always returns 3, which advanceLoading accepts as
	 * done.
	 */
	private int finalizeMenuPages()
	{
		menuPage.runOperation(0);
		menuPageAlt.runOperation(0);
		mergeMenuPages();
		refreshMenuPages();
		return 3;
	}

	/**
	 * runCommand turns any code that has a screen into a screen push, so a code reaches
	 * dispatchMenuKey only when host events do not handle it and openItem returns null for it.
	 */
	private boolean checkAllHandlers(int key)
	{
		boolean result = checkHostEvent(key);
		if (!result)
		{
			result = checkCommand(key);
		}
		if (!result)
		{
			result = checkMenuKey(key);
		}
		return result;
	}

	private void requestEffectOnce(int track)
	{
		playEffect(track, false);
	}

	private void refreshFromTop()
	{
		refreshCurrent();
	}

	private void clearPlayer()
	{
		musicPlayer.stop();
		musicPlayer.setNext((MediaPlayer) null);
	}

	/**
	 * Mode 0 of menuPage.entry is a section's read stream; writingEntry uses mode 1, the write
	 * stream.
	 */
	private DataStream readingEntry(int key)
	{
		return menuPage.entry(key, 0);
	}

	private void forwardItem(Screen screen)
	{
		sendItem(screen);
	}

	/**
	 * Turning playback off also stops the current track; turning it on does not resume it.
	 */
	private void applyPlayback(boolean enabled)
	{
		this.playbackEnabled = enabled;
		if (!enabled)
		{
			musicPlayer.stop();
		}
	}

	private DataStream writingEntry(int key)
	{
		return menuPage.entry(key, 1);
	}

	/**
	 * Writes sections 0 to 3 in order; section 2 also writes the running battle and saves the page
	 * record.
	 */
	private void commitMenuPages()
	{
		for (int index = 0; index < 4; index++)
		{
			commitMenuKey(index);
		}
	}

	private static void applyFeedbackEnabled(boolean enabled)
	{
		GameLogic.getFeedback().setEnabled(enabled);
	}

	private boolean startGoBack()
	{
		return tryGoBack();
	}

	/**
	 * Loads the battle's state from the saved entry at index; buildBattleWithEntry uses this to
	 * resume a battle.
	 */
	private static void applyEntry(BattleState battle, int index)
	{
		battle.readState(AppHost.getPages().entryForReading(index));
	}

	private boolean hasLoadedStream()
	{
		return isReady(streamSlot);
	}

	private void resetPlayerNow()
	{
		dropPlayer();
	}

	private void goBackNow()
	{
		closeTopScreen();
	}

	private void runItemNow(Screen screen)
	{
		runItem(screen);
	}

	private static boolean feedbackEnabled()
	{
		return GameLogic.getFeedback().enabled;
	}

	/**
	 * Takes player 0 of the audio manager and turns on both playback and feedback.
	 */
	private void initPlayer()
	{
		musicPlayer = GameLogic.audioManager().playerAt(0);
		playbackEnabled = true;
		GameLogic.getFeedback().setEnabled(true);
	}

	private static void clearBattle()
	{
		GameLogic.battleState = null;
	}

	/**
	 * Both pages use GameLogic.getPageSize() and four sections; their names join the resource
	 * resolved for "a" with two different CharStrings.
	 */
	private void initMenuPages()
	{
		final CharString base = new CharString(GameLogic.getResources().resolve(fromJavaString("a")), 0);
		menuPage = new MenuPage(base.concatOther(new CharString(1, 0)), GameLogic.getPageSize(), 4, 0);
		menuPageAlt = new MenuPage(base.concatOther(new CharString(2, 0)), GameLogic.getPageSize(), 4, 0);
	}

	/**
	 * Only allocates the two strings; buildPoints sets their lengths later.
	 */
	private void initPoints()
	{
		itemKinds = new CharString(4);
		slotPoints = new CharString(4);
	}

	private static void resetModeSlots()
	{
		GameLogic.modeSlots = 2;
	}

	/**
	 * The track id passes through GameLogic.trackFor first; while playback is off the request is
	 * dropped, not queued.
	 */
	private void playIfEnabled(int track, boolean loop)
	{
		if (playbackEnabled)
		{
			musicPlayer.setTrack(GameLogic.trackFor(track));
			musicPlayer.setLooping(loop);
			musicPlayer.play();
		}
	}

	private void clearView()
	{
		view = null;
	}

	/**
	 * The page with the higher count wins, and on a tie menuPage is kept. The winner runs the
	 * loser's last operation. menuPageAlt is null afterwards, so this must not run again without
	 * initMenuPages.
	 */
	private void swapMenuPages()
	{
		if (menuPageAlt.count > menuPage.count)
		{
			menuPageAlt.runOperation(menuPage.lastOperation);
			menuPage = null;
			menuPage = menuPageAlt;
			menuPageAlt = null;
			return;
		}

		menuPage.runOperation(menuPageAlt.lastOperation);
		menuPageAlt = null;
	}

	/**
	 * Reads the same sections that writeMenuSection writes: key 0 loads the options record and key
	 * 1 the player profile. Battle entries are read separately through applyEntry.
	 */
	private void readMenuSection(int key)
	{
		final MenuPage page = this.menuPage;
		switch (key)
		{
			case 0:
				AppHost.getOptionsRecord().read(page.entry(0, 0));
				return;
			case 1:
				AppHost.getPlayer().deserialize(page.entry(1, 0));
				break;
			default:
				break;
		}
	}

	/**
	 * Child 0 of the view must be a TextBox, or the cast throws.
	 */
	private TextBox viewTextBox()
	{
		return (TextBox) view.childAtIndex(0);
	}

	private boolean tryMenuKey(int action)
	{
		return onMenuKey(action);
	}

	private boolean dispatchAnyKey(int action)
	{
		return routeAnyKey(action);
	}

	/**
	 * Codes not listed fall through to buildStoreItem through create, and a null from there means
	 * the code has no screen.
	 */
	private Screen buildItem(int action)
	{
		Screen item = null;
		final Actor actor = currentActor();

		switch (action)
		{
			case -122:
				item = new ConfirmScreen(24, 98316, -123, -79, 11);
				break;

			case -54:
				item = new ConfirmScreen(28, 98316, -87, -79, 15);
				break;

			case -53:
				item = new SoundScreen(21, 114702);
				break;

			case -41:
				item = new ConfirmScreen(27, 98316, -86, -18, 14);
				break;

			case -40:
				item = new ConfirmScreen(26, 98316, -22, -79, 13);
				break;

			case -39:
				item = new ConfirmScreen(24, 98316, -78, -79, 10);
				break;

			case -38:
				item = new NoticeScreen(12, 65544);
				break;

			case -37:
				item = new InfoScreen(14, 73737);
				break;

			case -36:
				item = new DialogScreen(16, 81930);
				break;

			case -33:
				item = new ModelView(30, GameLogic.leftCursorKey());
				break;

			case -32:
				item = new LevelScreen(10, 57351);
				break;

			case -31:
				item = createPanelDialog();
				break;

			case -30:
				item = new DialogScreen(7, 106509);
				break;

			case -28:
				item = new TextScreen(15, 49158);
				break;

			case -27:
				item = new TextScreen(8, 49158);
				break;

			case -24:
				item = new ScoreScreen(2, 40965, 3000);
				break;

			case -21:
				item = new ConfirmScreen(25, 98316, -78, -79, 18);
				break;

			// The screen of -89 (a failed link request, buildStoreItem): the main menu on an emptied
			// stack, as command -89 opens it.
			case -89:
				screenStack.clear();
				item = openItem(-32);
				break;

			case -20:
				item = new ConfirmScreen(26, 98316, -89, -79, 17);
				break;

			case -17:
				item = new MenuScreen(35, 196632);
				break;

			// Actor kind 0 gets one dialog screen for -16 and any other kind gets a different one.
			case -16:
				if (actor.kind == 0)
				{
					item = new DialogScreen(33, 213018);
					break;
				}
				item = new DialogScreen(34, 229404);
				break;

			case -13:
				item = new ConfirmScreen(25, 98316, -14, -79, 12);
				break;

			case -8:
				item = new ConfirmScreen(28, 98316, -9, -79, 16);
				break;

			case -7:
				item = new DetailScreen(13, 188439);
				break;

			default:
				break;
		}

		if (item == null)
		{
			item = create(action);
		}

		return item;
	}

	private void bindUpdaterNow(ScreenDispatcher updater, ScreenStack stack)
	{
		bindUpdater(updater, stack);
	}

	// Assigns a point to every list entry, filling free slots from a pool.
	private void buildPoints(GameScreen screen)
	{
		final ListView list = screen.getItems();
		final int count = list.size();
		// itemKinds records each list item's kind. slotPoints holds 6 slots that start at
		// -1, meaning free.
		itemKinds.setLength(count);
		this.slotPoints.setLength(6);
		fillRange(this.slotPoints, -1, 0, this.slotPoints.getLength() - 1);
		final CharString pool = new CharString(4);
		pool.setLength(6);
		// The pool starts with the six values -32 to -37, stored at indices 0 to 5.
		for (int i = 0; i < 6; i++)
		{
			pool.storeValue(-32 - i, i);
		}
		for (int i = 0; i < count; i++)
		{
			final byte kind = list.itemAt(i).group;
			itemKinds.storeValue(kind, i);
			int point = -1;
			// Item kinds -18, -22 and -23 claim the fixed points -35, -36 and -32; each claimed
			// point goes into slot i mod 6 and is removed from the pool.
			if (-18 == kind)
			{
				point = -35;
			}
			else if (-22 == kind)
			{
				point = -36;
			}
			else if (-23 == kind)
			{
				point = -32;
			}
			if (point != -1)
			{
				final int slot = i % this.slotPoints.getLength();
				this.slotPoints.storeValue(point, slot);
				pool.removeEntry(point);
			}
		}
		final int total = this.slotPoints.getLength();
		// Free slots take pool values from the end. With no fixed claims, slot 0 gets -37, slot 1
		// gets -36, and so on down to slot 5 with -32.
		for (int i = 0; i < total; i++)
		{
			if (this.slotPoints.intValue(i) == -1)
			{
				final int last = pool.getLength() - 1;
				final int value = pool.intValue(last);
				this.slotPoints.storeValue(value, i);
				pool.removeIndex(last);
			}
		}
	}

	/**
	 * Marks the battle ready, which stops writeRunningBattle from saving it, then dismisses the
	 * current actor's saved entry.
	 */
	private static void resetBattle()
	{
		if (GameLogic.battleState != null)
		{
			GameLogic.battleState.markReady();
		}

		dismissActorEntry(currentActor());
	}

	private void queueKey(int commandId)
	{
		onQueuedKey(commandId);
	}

	/**
	 * item must lie within the length that buildPoints gave itemKinds.
	 */
	private int pointFor(int item)
	{
		// The item's kind is taken mod 6 to pick its slot in slotPoints.
		final int index = itemKinds.intValue(item) % slotPoints.getLength();
		return slotPoints.intValue(index);
	}

	private void haltPlayer()
	{
		endPlayer();
	}

	private short readPlayerState()
	{
		return musicPlayer.getState();
	}

	private boolean dispatchModeOneKey(int key)
	{
		return onAnyKey(key);
	}

	private void setMode(int mode)
	{
		this.mode = (byte) mode;
		if (mode != 1)
		{
			return;
		}
	}

	private static void restartBattle()
	{
		// a new round of the running battle (BattleState.resetSlotState)
		GameLogic.battleState.resetSlotState();
	}

	private boolean tryInGameMenu()
	{
		return tryPushInGameMenu();
	}

	private void relayEffect(int track, boolean loop)
	{
		startPlayback(track, loop);
	}

	/**
	 * Pops one screen and shows the one below it; if the stack is then empty, nothing is shown.
	 */
	private void closeTopAndShowPrevious()
	{
		final ScreenStack stack = screenStack;
		popScreen(stack);
		final Screen item = topScreen(stack);
		if (item != null)
		{
			showItem(item);
		}
	}

	private void requestEffect(int track, boolean loop)
	{
		dispatchEffect(track, loop);
	}

	private void finishPlayer()
	{
		releasePlayer();
	}

	/**
	 * Attaching makes the host the node's owner and registers the node; detaching only clears the
	 * owner.
	 */
	private void applyMenuAttached(boolean attached)
	{
		// Slot 0 of the loaded stream's state is taken as the menu scene node.
		final Sprite node = asSceneNode(streamSlot.stream.getSlot(0));

		if (attached)
		{
			node.setOwner(GameLogic.host());
			node.register();
			return;
		}

		node.setOwner((SpriteGroup) null);
	}

	private void applyViewActive(boolean active)
	{
		// Nothing assigns the view toggle (only clearView clears it), so it may be null.
		if (view == null)
		{
			return;
		}
		view.setActive(active);
		view.setVisible(active);
	}

	private void clearMenuPage()
	{
		menuPage.reset();
	}

	private boolean tryCommand(int command)
	{
		return onCommand(command);
	}

	private boolean writePageRecord()
	{
		return menuPage.runOperation(1);
	}

	private void saveAndReloadNow()
	{
		saveAndReloadScreen();
	}

	private boolean handleHostEvent(int key)
	{
		boolean result = true;
		final ScreenStack stack = screenStack;

		// -83 pushes the in-game menu when a type 30 screen is on top, and shows it.
		if (key == -83)
		{
			if (openInGameMenu())
			{
				showItem(topScreen(stack));
			}
		}
		else if (key == -93)
		{
			// -93 pushes the in-game menu when a type 30 screen is on top, then pushes and shows
			// the sound prompt (-53) over any top screen except an open prompt of type 21.
			final Screen item = topScreen(stack);

			if (item != null && item.type != 21)
			{
				openInGameMenu();
				startItem(openItem(-53));
			}
		}
		else if (key == -94)
		{
			// Sound came on: only the sound prompt (type 21) on top gives way (options turn it on too).
			final Screen item = topScreen(stack);
			if (item != null && item.type == 21)
			{
				goBack();
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	private static void haltFeedback()
	{
		GameLogic.getFeedback().cancel();
	}

	private boolean startScreensFlow()
	{
		return tryStartScreens();
	}

	/**
	 * Returns the store screens: -43 a choice screen, -47 and -48 confirmations, -44 and -42 a
	 * level screen. -49 and -50 start a purchase and return a screen only on failure. On success
	 * they return null, so runCommand reports the code as unhandled.
	 */
	private Screen buildStoreItem(int action)
	{
		Screen newItem = null;
		final PurchaseManager li = AppHost.getStore();

		if (action == -43)
		{
			newItem = new ChoiceScreen(17, 90123, 12, 13, 0, 8, -79, 6);
		}
		else if (action == -47 || action == -48)
		{
			// -47 confirms into -49 and -48 into -50.
			int v = -49;
			if (action == -48)
			{
				v = -50;
			}
			newItem = new ConfirmScreen(20, 98316, v, -79, 22);
		}
		else if (action == -44)
		{
			newItem = new LevelScreen2(18, 122895);
		}
		else if (action == -42)
		{
			// -42 builds the same screen as -44.
			newItem = create(-44);
		}
		else if (action == -49)
		{
			// Both purchase codes check whether purchasing is supported and build the property key
			// from the store's scratch buffer, with buyUri for -49 and catUri for -50. A failed
			// request opens the main menu on an emptied stack through -89.
			final boolean supported = PurchaseManager.isSupported();
			final CharString sku = new CharString(PurchaseManager.buyUri(li.scratch), 0);

			if (!requestPurchase(sku, supported, getAudioManager()))
			{
				newItem = openItem(-89);
			}
		}
		else if (action == -50)
		{
			final boolean supported = PurchaseManager.isSupported();
			final CharString sku = new CharString(PurchaseManager.catUri(li.scratch), 0);

			if (!requestPurchase(sku, supported, getAudioManager()))
			{
				newItem = openItem(-89);
			}
		}

		return newItem;
	}

	/**
	 * Controller bound to an already loaded stream; createDefault uses it with stream 0.
	 */
	public GameController(StreamSlot slot)
	{
		this.streamSlot = slot;
	}

	private boolean routeAnyKey(final int key)
	{
		return tryHandlers(key);
	}

	private boolean checkMenuKey(final int key)
	{
		return tryMenuKey(key);
	}

	private boolean checkCommand(final int command)
	{
		return tryCommand(command);
	}

	private boolean checkHostEvent(final int key)
	{
		return tryHostEvent(key);
	}

	private Screen openItem(final int action)
	{
		return findItem(action);
	}

	private void startItem(final Screen screen)
	{
		runItemNow(screen);
	}

	private void goBack()
	{
		goBackNow();
	}

	private void showItem(final Screen screen)
	{
		forwardItem(screen);
	}

	private void refreshScreen()
	{
		refreshFromTop();
	}

	private boolean openInGameMenu()
	{
		return tryInGameMenu();
	}

	private boolean runStartScreens()
	{
		return startScreensFlow();
	}

	private boolean launchGoBack()
	{
		return startGoBack();
	}

	private void saveAndReload()
	{
		saveAndReloadNow();
	}

	private Screen create(int q)
	{
		return lookupItem(q);
	}

	private void redirect(int key)
	{
		queueKey(key);
	}

	/**
	 * Returns a new controller over a freshly loaded stream 0; this instance is left as it was.
	 */
	public final GameController reload()
	{
		return createDefault();
	}

	private static GameController createDefault()
	{
		return new GameController(loadStream(0));
	}

	public static GameController currentController()
	{
		return AppHost.getMenu();
	}

	public static GameController getPanelController()
	{
		return AppHost.getPanel();
	}

	public static boolean equalsCounted(final int a, final int b)
	{
		bumpCounter();

		if (b == a)
		{
			return true;
		}

		return false;
	}

	/**
	 * Loads resource id in the language stored in Counter; callers that need only the state use
	 * openState, which releases the slot again at once.
	 */
	public static StreamSlot loadStream(int id)
	{
		final short language = Counter.getLanguage();
		return AppHost.getResourceLoader().load(id, language, 0);
	}

	/**
	 * hi goes into the upper 16 bits and lo into the lower 16, each as an unsigned half, so
	 * pack(-1, 2) is 0xFFFF0002; GameLogic.highHalf and lowShort take the halves apart again.
	 */
	public static int pack(short hi, short lo)
	{
		return (hi & 0xffff) << 16 | (lo & 0xffff) << 0;
	}

	/**
	 * Reads type 89 of readValue: a short count followed by that many shorts.
	 */
	private static short[] readShorts(GameState state)
	{
		return state.readShorts(state.readShort());
	}

	/** Reads an int[] value (tag 111): a short count, then that many ints. */
	private static int[] readInts(GameState state)
	{
		final int[] values = new int[state.readShort()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = state.readInt();
		}
		return values;
	}

	public static boolean isMidRange(int value)
	{
		if (3 <= value && value <= 9)
		{
			return true;
		}

		return false;
	}

	public final void releaseView()
	{
		clearView();
	}

	public final void updateView(boolean hovered)
	{
		applyViewUpdate(hovered);
	}

	public final void setViewState(int state)
	{
		applyViewState(state);
	}

	private TextBox getViewTextBox()
	{
		return viewTextBox();
	}

	/**
	 * True for 31, 38, 45 and each further step of 7; values below 31 give false.
	 */
	public static boolean isStepFrom31(short offset)
	{
		short past31 = (short) (offset - 31);

		if (past31 >= 0 && past31 % 7 == 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Sets the gain to 65536 / divisor, so divisor 2 gives 32768; divisors outside 1 to 9 are
	 * ignored.
	 */
	public static void setSoundGainDivisor(int divisor)
	{
		if (divisor > 0 && divisor < 10)
		{
			GameLogic.audioManager().setGain(divideInt(divisor, GameLogic.countedInt(65536)));
		}
	}

	/**
	 * Interrupts the audio manager only while it is busy, but clears its running flag in every
	 * case.
	 */
	public static void stopPlayback()
	{
		if (GameLogic.audioManager().busy)
		{
			GameLogic.audioManager().interrupt();
		}

		GameLogic.audioManager().setRunning(false);
	}

	public static GameAudio getAudioManager()
	{
		final Session session = GameLogic.session();
		if (session.audio == null)
		{
			session.audio = createAudioManager();
		}

		return session.audio;
	}

	private static int shiftRightFixed(int shift, int value)
	{
		bumpCounter();
		return GameLogic.countedInt(value >> shift);
	}

	private static int divideInt(int divisor, int dividend)
	{
		bumpCounter();
		return GameLogic.countedInt(dividend / divisor);
	}

	public static int toIntegerPart(int value)
	{
		return shiftRight(0, GameLogic.shiftRightBy(0, GameLogic.countedInt(value << 0)));
	}

	/**
	 * Adds step and wraps the sum into 0..41, negative sums included: wrapAngle(40, 5) is 3 and
	 * wrapAngle(1, -3) is 40.
	 */
	public static int wrapAngle(int angle, int step)
	{
		int sum = (angle + step) % 42;

		if (sum < 0)
		{
			sum += 42;
		}

		return sum;
	}

	/**
	 * Returns -index - 32, so 0 gives -32 and 5 gives -37, and counts one operation.
	 */
	public static int mirrorIndex(int index)
	{
		bumpCounter();
		return GameLogic.countedInt(-index - 1 - 31);
	}

	/**
	 * Ids below 2 get 14 added, so 0 and 1 map to 14 and 15; ids from 2 up get 75 added, so 2 maps
	 * to 77.
	 */
	public static int offsetIndex(int id)
	{
		int slot;

		if (2 <= id)
		{
			slot = id + 75;
		}
		else
		{
			slot = id + 14;
		}

		return slot;
	}

	/**
	 * Axis 0 reads x and any other axis reads y.
	 */
	private static short edgeOf(Sprite sprite, int axis)
	{
		if (axis == 0)
		{
			return sprite.x;
		}

		return sprite.y;
	}

	/**
	 * firstRange and secondRange project the last cell index with a header word plus one, and
	 * differ only in using header word 6 or 8.
	 */
	public static int firstRange(Grid board)
	{
		return GameLogic.projectFixedOffset(board.cellCount() - 1, board.headerWord6() + 1);
	}

	public static int secondRange(Grid board)
	{
		return GameLogic.projectFixedOffset(board.cellCount() - 1, board.headerWord8() + 1);
	}

	/**
	 * Converts a whole-number gain to 16.16; zero and negative values are ignored.
	 */
	public static void setSoundGain(int value)
	{
		if (value > 0)
		{
			GameLogic.audioManager().setGain(GameLogic.countedInt(value * 65536));
		}
	}

	/**
	 * Must run before handle, since every key path ends on screenStack and updater.
	 */
	public final void attach(ScreenDispatcher updater, ScreenStack stack)
	{
		bindUpdaterNow(updater, stack);
	}

	/**
	 * Reads type 41 of readValue: an int length followed by that many bytes.
	 */
	public static byte[] readBytes(GameState state)
	{
		return state.readBytes(state.readInt());
	}

	public static boolean isNegative(int value)
	{
		bumpCounter();
		if (value < 0)
		{
			return true;
		}

		return false;
	}

	public static int shiftRight(int shift, int value)
	{
		bumpCounter();
		return value >> shift;
	}

	public static int negate(int value)
	{
		bumpCounter();
		return GameLogic.countedInt(-value);
	}

	public static void setWatcher(Watcher watcher, int index, Vector vector)
	{
		vector.setElementAt(watcher, index);
	}

	/**
	 * Clears bits 19 and 20 (mask 0x180000) and ORs in flags; flags is not masked, so any other
	 * bits set in it are set in the result as well.
	 */
	public static int replaceBits(int value, int flags)
	{
		bumpCounter();

		return value & ~0x180000 | flags;
	}

	/**
	 * Reads progress[10]; advanceLoading checks it before a step's one-time start work and then
	 * calls GameLogic.setFlagInArray.
	 */
	private static boolean isStarted(int[] progress)
	{
		if (progress[10] != 0)
		{
			return true;
		}

		return false;
	}

	public static boolean isReady(StreamSlot slot)
	{
		if (slot != null && slot.isOpen())
		{
			return true;
		}

		return false;
	}

	public static Surface readClip(GameState state, int slot)
	{
		return asClip(state.getSlot(slot));
	}

	public static Animation readDrawable(final GameState state, final int slot)
	{
		return asAnimation(state.getSlot(slot));
	}

	public static Animation readAnimation(final GameState state, final int slot)
	{
		return asAnimation(state.getSlot(slot));
	}

	public final void setViewActive(boolean active)
	{
		applyViewActive(active);
	}

	public static ToggleControl readToggle(GameState state, int slot)
	{
		return GameLogic.asItem(state.getSlot(slot));
	}

	public static SceneNode readSceneNode(GameState state, int slot)
	{
		return asSceneNode(state.getSlot(slot));
	}

	public static Curve readCurve(final GameState state, final int slot)
	{
		return GameLogic.toCurve(state.getSlot(slot));
	}

	public static byte[] readData(GameState state, int slot)
	{
		return GameLogic.asBytes(state.getSlot(slot));
	}

	public static Painter readPainter(GameState state, int slot)
	{
		return asPainter(state.getSlot(slot));
	}

	/**
	 * Computes low + high * 8193; combineKey(5, 2) is 5 + 16384 + 2 = 16391.
	 */
	public static int combineKey(int low, int high)
	{
		return low + (high << 13) + high;
	}

	public static int maskedDifference(int value, int mask, int other)
	{
		return GameLogic.subtract(other, value & mask);
	}

	/**
	 * A CharString used as a table of triples: entry index covers values 3 * index, 3 * index + 1
	 * and 3 * index + 2. putFirst writes part 0, getMiddle reads part 1 and putThird writes part
	 * 2.
	 */
	public static void putThird(CharString text, int index, int value)
	{
		text.storeValue(value, tripleIndex(index, (byte) 2));
	}

	public static void putFirst(CharString text, int index, int value)
	{
		text.storeValue(value, tripleIndex(index, (byte) 0));
	}

	/**
	 * Step cost added by shortestCost: 20 for a node where GameLogic.lessThan22 holds, otherwise
	 * 100.
	 */
	private static int costOf(short node)
	{
		if (GameLogic.lessThan22(node))
		{
			return 20;
		}

		return 100;
	}

	public static int modeFlag(int value)
	{
		if (value == 3)
		{
			return 1;
		}

		return 0;
	}

	public static boolean hasBits(int value, int mask)
	{
		if ((value & mask) != 0)
		{
			return true;
		}

		return false;
	}

	public static void storeCell(KeySequence cell, KeySequence[] cells)
	{
		cells[cell.index()] = cell;
	}

	private static Vector newVector(int size, int increment)
	{
		return new Vector(size, increment);
	}

	public static void setFirstShort(int value, short[] arr)
	{
		arr[0] = (short) value;
	}

	public static void setThirdShort(int value, short[] arr)
	{
		arr[2] = (short) value;
	}

	/**
	 * Returns bits 18 to 31 of value as a 14-bit field; 0x40000 gives 1.
	 */
	public static short upperField(int value)
	{
		return (short) (value >> 18 & 0x3fff);
	}

	public static byte lowNibble(int field)
	{
		return (byte) (field >> 0 & 0xf);
	}

	public static void setFirstInt(int value, int[] arr)
	{
		arr[0] = value;
	}

	private static boolean submitRequest(CharString product, boolean supported, GameAudio audio)
	{
		return GameLogic.checkBuy(product, supported, audio);
	}

	public static CharString wrapShorts(short[] chars)
	{
		return new CharString(chars, 0);
	}

	/**
	 * Halves piFixed(shift) by a counted right shift of 1.
	 */
	private static int halfPiFixed(int shift)
	{
		bumpCounter();
		return shiftRightFixed(1, piFixed(shift));
	}

	/**
	 * Returns value unchanged and only bumps OpCounter.count, so wrapping a value in it adds to
	 * the tally.
	 */
	public static int counted(int value)
	{
		bumpCounter();
		return value;
	}

	private static void ensureCapacity(int capacity, Vector vector)
	{
		vector.ensureCapacity(capacity);
	}

	public static int indexOfWatcher(Watcher watcher, Vector vector)
	{
		return vector.indexOf(watcher);
	}

	public static void addWatcher(Watcher watcher, Vector vector)
	{
		vector.addElement(watcher);
	}

	public static int minOf(int a, int b)
	{
		if (a < b)
		{
			b = a;
		}

		return b;
	}

	public static int maxOf(int a, int b)
	{
		if (a > b)
		{
			b = a;
		}

		return b;
	}

	/**
	 * Reads the element at GameLogic.lastIndexOf(values); advanceLoading uses it as the current
	 * step.
	 */
	public static int selectedValue(int[] values)
	{
		return values[GameLogic.lastIndexOf(values)];
	}

	/**
	 * Takes the GameState from the slot before the slot is handed back to the loader.
	 */
	public static GameState openState(int id)
	{
		final StreamSlot slot = loadStream(id);
		final GameState state = slot.stream;
		releaseStream(slot);
		return state;
	}

	public static int maskLow(int value)
	{
		return 0 + maskedDifference(value, 8191, 0) * 1;
	}

	public static SceneNode loadSceneNode(int id, int index)
	{
		return readSceneNode(openState(id), index);
	}

	private static void copyPicture(Picture source, Picture target)
	{
		target.setImage(source.image);
	}

	public static int tripleIndex(int index, byte part)
	{
		return index * 3 + part;
	}

	private void openActorScreen(Actor actor)
	{
		pushActorScreen(actor);
	}

	private static boolean hasSavedBattle(Actor actor)
	{
		// An entry holding a saved battle (its flag set) counts only for actors that did not come
		// from an entry.
		if (!actor.active && AppHost.getPages().entryForReading(entryIndex(actor)).hasData)
		{
			return true;
		}

		return false;
	}

	private static void dismissActorEntry(Actor actor)
	{
		if (!actor.active)
		{
			dismissEntry(entryIndex(actor));
		}
	}

	/**
	 * Kind 0 uses entry 2 and any other kind uses entry 3.
	 */
	private static int entryIndex(Actor actor)
	{
		int index;
		if (actor.kind == 0)
		{
			index = 2;
		}
		else
		{
			index = 3;
		}
		return index;
	}

	private BattleState buildBattle(Actor actor)
	{
		final BattleState battle = createBattle(actor);
		fillOpponents(battle, actor);
		return battle;
	}

	/**
	 * Kind 0 builds a single battle and kind 1 a versus battle; any other kind returns null.
	 */
	private BattleState newBattle(Actor actor)
	{
		BattleState battle = null;
		if (actor.kind == 0)
		{
			battle = createSingleBattle(actor);
		}
		else if (actor.kind == 1)
		{
			battle = createVersusBattle(actor);
		}
		return battle;
	}

	/**
	 * Builds a fresh battle of the actor's kind and then overwrites its state from the saved entry
	 * instead of adding opponents.
	 */
	private BattleState buildBattleWithEntry(Actor actor)
	{
		final BattleState battle = createBattle(actor);
		assignEntry(battle, entryIndex(actor));
		return battle;
	}

	/**
	 * Sizes the battle to the count from actor.countMask(3) and walks the four mask positions.
	 * Each nonzero mask puts an opponent in the next free slot, built with the battle's per-turn
	 * maximum, diffMinusOne(count, slot) and that position's count. Masks 1, 0, 2, 0 fill slots 0
	 * and 1 from positions 0 and 2.
	 */
	private void addOpponents(BattleState battle, Actor actor)
	{
		final int count = actor.countMask(3);
		battle.resizeSlots(count);
		int slot = 0;
		final int pendingCount = battle.getMaxPerTurn();
		for (int i = 0; i < 4; i++)
		{
			final int kind = actor.getMask(i);
			final int timer = actor.getCount(i);
			Actor opponent = null;
			if (kind != 0)
			{
				opponent = new Actor(pendingCount, GameLogic.diffMinusOne(count, slot), timer, 2);
			}
			if (kind != 0)
			{
				battle.setSlot(opponent, slot);
				slot++;
			}
		}
	}

	private void presentActorScreen(Actor actor)
	{
		openActorScreen(actor);
	}

	/**
	 * An active actor opens the -17 menu screen and any other actor the -16 dialog.
	 */
	private void pushActorScreen(Actor actor)
	{
		if (actor.active)
		{
			handle(-17);
			return;
		}

		handle(-16);
	}

	/**
	 * Drops any current battle and clears the streak in the player's stats. The battle then
	 * resumes from the saved entry when hasSavedBattle holds, or is built new with opponents
	 * otherwise.
	 */
	private void startBattle(Actor actor)
	{
		if (GameLogic.battleState != null)
		{
			GameLogic.battleState = null;
		}

		getActor().getMotion().clearStreak();
		if (hasSavedBattle(actor))
		{
			GameLogic.battleState = battleWithEntry(actor);
			return;
		}

		GameLogic.battleState = battleWithActors(actor);
	}

	/**
	 * The board is a Grid of the actor's level; layoutId is set to 0 here and to 1 for the table
	 * board in newVersusBattle.
	 */
	private BattleState newSingleBattle(Actor actor)
	{
		final BattleState battle = new BattleState(0);
		battle.setMaxPerTurn(actor.pendingCount);
		battle.setBoard(new Grid(actor.level, 1));
		getOptions().layoutId = 0;
		return battle;
	}

	/**
	 * An active actor keeps the 6 by 6 default, and any other actor uses the grid size stored in
	 * the player's counter.
	 */
	private BattleState newVersusBattle(Actor actor)
	{
		final BattleState battle = new BattleState(actor.index, readStateValue(actor.index), 2);
		final GridSize grid = getActor().counter.getSize();
		int columns = 6;
		int rows = 6;
		if (!actor.active)
		{
			columns = grid.columns();
			rows = grid.rows();
		}
		final Grid board = new Grid(rows, columns, 3);
		// The table board's record table (chunk 29); a table board is drawn flat (layout 1).
		board.records = readData(openState(237597), 0);
		getOptions().layoutId = 1;
		battle.setBoard(board);
		return battle;
	}

	private void showActorScreen(Actor actor)
	{
		presentActorScreen(actor);
	}

	private void beginBattle(Actor actor)
	{
		startBattle(actor);
	}

	private BattleState battleWithEntry(Actor actor)
	{
		return buildBattleWithEntry(actor);
	}

	private BattleState battleWithActors(Actor actor)
	{
		return buildBattle(actor);
	}

	private void fillOpponents(BattleState battle, Actor actor)
	{
		addOpponents(battle, actor);
	}

	private BattleState createBattle(Actor actor)
	{
		return newBattle(actor);
	}

	private BattleState createSingleBattle(Actor actor)
	{
		return newSingleBattle(actor);
	}

	private BattleState createVersusBattle(Actor actor)
	{
		return newVersusBattle(actor);
	}

	public static int getMiddle(CharString text, int index)
	{
		return text.intValue(tripleIndex(index, (byte) 1));
	}

	private static Screen createPanelDialog()
	{
		return new TimedScreen(5, 24579, 3000);
	}

	public static void resize(int count, CharString text)
	{
		text.setLength(count);
	}

	public static boolean isValidIndex(int index)
	{
		if (index >= 0 && index < 9)
		{
			return true;
		}

		return false;
	}

	public static void layoutDefault(ListView list, int first, int second)
	{
		GameLogic.selectInList(list, first, second, true);
	}

	/**
	 * True for 1 to 30 and for negative values; 0 and values from 31 up give false.
	 */
	public static boolean isBelow31(short value)
	{
		if (value != 0 && value < 31)
		{
			return true;
		}

		return false;
	}

	public static KeySequence cellAt(int index, KeySequence[] cells)
	{
		return cells[index];
	}

	public static void addState(GameState state, Vector vector)
	{
		vector.addElement(state);
	}

	public static void storeFirstShort(short value, short[] arr)
	{
		arr[0] = value;
	}

	/**
	 * The code is narrowed to a byte first, so codes above 127 turn negative; 200 becomes -56.
	 */
	public static short getLanguageShort()
	{
		return (short) (byte) GameLogic.getLanguageCode();
	}

	public static boolean tryLoadRecord(int[] values)
	{
		return loadRecord(values);
	}

	public static int secondValue(int[] values)
	{
		return values[1];
	}

	private static GameAudio createAudioManager()
	{
		return new GameAudio();
	}

	public static String toJavaString(CharString text)
	{
		return copyChars(text, 0, text.size());
	}

	private static int piFixed(int shift)
	{
		bumpCounter();
		return GameLogic.toFixedPoint(205887, shift);
	}

	public static int zeroFixed()
	{
		bumpCounter();
		return GameLogic.countedInt(0);
	}

	private static void clearVector(Vector vector)
	{
		vector.removeAllElements();
	}

	public static int maskBits(int value)
	{
		bumpCounter();
		return value & 0x70000;
	}

	/**
	 * The one place OpCounter.count is incremented; the counting helpers in this class call it.
	 */
	public static void bumpCounter()
	{
		OpCounter.count++;
	}

	private static void popScreen(ScreenStack stack)
	{
		stack.pop();
	}

	/**
	 * Reads the top field directly; null means the stack is empty.
	 */
	public static Screen topScreen(ScreenStack stack)
	{
		return stack.top;
	}

	public static void releaseStream(StreamSlot slot)
	{
		AppHost.getResourceLoader().release(slot);
	}

	public static boolean isBelowTwo(int value)
	{
		if (value < 2)
		{
			return true;
		}

		return false;
	}

	public static short lowShort(int value)
	{
		return (short) (value & 0xffff);
	}

	public static int firstValue(int[] values)
	{
		return values[0];
	}

	private static CharString newDefaultString()
	{
		return new CharString(8, 5, 4);
	}

	public static void resetString(CharString text)
	{
		text.clearAll();
	}

	/**
	 * Each kind prepares one part: 1 the menu pages, 5 the player and feedback, 7 the point
	 * strings, 8 resets mode slots to 2, and 10 clears the current battle. Other kinds do nothing.
	 * Kinds 8 and 10 change GameLogic statics, not this object.
	 */
	public GameController(int kind)
	{
		switch (kind)
		{
			case 1:
				initMenuPages();
				return;
			case 5:
				initPlayer();
				return;
			case 7:
				initPoints();
				return;
			case 8:
				resetModeSlots();
				return;
			case 10:
				clearBattle();
				return;
			default:
				return;
		}
	}

	public static int tableOffset(int value)
	{
		return GameLogic.countedInt(value) - 75;
	}

	public static void layoutList(ListView list, int selection)
	{
		layoutScrollList(list, selection, (byte) 0);
	}

	private static int unprojectX(short x, short y)
	{
		return GameLogic.unprojectX(x, y, false);
	}

	/**
	 * Uses projectDistance with roundUp false.
	 */
	public static int unprojectY(short x, short y)
	{
		return projectDistance(x, y, false);
	}

	public static StatBlock getActorStats()
	{
		return AppHost.getPlayer().getMotion();
	}

	/**
	 * The actor linked to the player; dispatchMenuKey sets its kind and active flag before a
	 * battle starts.
	 */
	public static Actor currentActor()
	{
		return AppHost.getPlayer().linked;
	}

	public static boolean isEmpty(Vector vector)
	{
		return vector.isEmpty();
	}

	public static short fourthShort(short[] arr)
	{
		return arr[3];
	}

	public static short firstShort(short[] arr)
	{
		return arr[0];
	}

	public static short secondShort(short[] arr)
	{
		return arr[1];
	}

	public static int secondAsInt(short[] arr)
	{
		return arr[1];
	}

	private static RecordPainter newPainterFrom(int[] values)
	{
		return new RecordPainter(values);
	}

	public static CharString emptyString()
	{
		return new CharString(0);
	}

	public static SelectMenu getSelectMenu()
	{
		return GameLogic.session().selectMenu;
	}

	public static byte getRegionByte()
	{
		return (byte) GameLogic.getRegionCode();
	}

	/**
	 * Returns a new AppHost, typed as SelectMenu.
	 */
	public static SelectMenu newSelectMenu()
	{
		return new AppHost();
	}

	/**
	 * Reads GameLogic.currentPainter, which loadRecord sets.
	 */
	public static short[] currentPainterShorts()
	{
		return GameLogic.currentPainter.getShorts();
	}

	public static Vector newDefaultVector()
	{
		return createVector();
	}

	public static SpriteGroup asContainer(Object value)
	{
		return (SpriteGroup) value;
	}

	public static short[] charsOf(CharString text)
	{
		return text.chars;
	}

	public static Watcher asWatcher(Object value)
	{
		return (Watcher) value;
	}

	public static int zeroCounted()
	{
		bumpCounter();
		return 0;
	}

	public static TextItem glyphsOf(CharString text)
	{
		return GameLogic.textItemOf(text);
	}

	public static GameState currentState()
	{
		return openState(GameLogic.leftCursorKey());
	}

	public static TimerSet timers()
	{
		return AppHost.getTimers();
	}

	/**
	 * Returns the byte as 0 to 255, so -1 gives 255.
	 */
	public static int unsigned(byte value)
	{
		return value & 0xff;
	}

	public static Surface asClip(Object value)
	{
		return (Surface) value;
	}

	public static SceneNode asSceneNode(Object value)
	{
		return (SceneNode) value;
	}

	public static boolean isNonNegativeValue(int value)
	{
		return GameLogic.isNonNegative(value);
	}

	public static MediaPlayer currentTrack()
	{
		return AppHost.getSoundController().musicPlayer.currentSound();
	}

	public static short[] asShorts(Object value)
	{
		return (short[]) value;
	}

	public static Animation asAnimation(Object value)
	{
		return (Animation) value;
	}

	public static byte[] asBytes(Object value)
	{
		return (byte[]) value;
	}

	public static TextView asTextView(Object value)
	{
		return (TextView) value;
	}

	public static int[] asInts(Object value)
	{
		return (int[]) value;
	}

	public static boolean isTextSet(CharString text)
	{
		return GameLogic.hasText(text);
	}

	public static int increment(int value)
	{
		return 1 + value;
	}

	private static int unsignedShort(short value)
	{
		return value & 0xffff;
	}

	public static boolean hasFlag2(int value)
	{
		return hasBits(value, 2);
	}

	public static boolean hasFlag8(int value)
	{
		return hasBits(value, 8);
	}

	/**
	 * Reads the last record of the named store; if the read fails, recordIO returns the null
	 * passed in.
	 */
	public static byte[] loadRecordBytes(CharString name)
	{
		return recordIO(name, null, 0, false);
	}

	public static int absOf(short value)
	{
		return GameLogic.absIndex(value);
	}

	public static BattleState activeBattle()
	{
		return GameLogic.state();
	}

	public static Actor getActor()
	{
		return AppHost.getPlayer();
	}

	public static CharString asString(Object value)
	{
		return (CharString) value;
	}

	public static short[] newPair()
	{
		return new short[2];
	}

	public static Painter asPainter(Object value)
	{
		return (Painter) value;
	}

	public static byte[] sameBytes(byte[] data)
	{
		return data;
	}

	public static MediaPlayer asPlayer(Object value)
	{
		return (MediaPlayer) value;
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public static int[] currentCounters()
	{
		return getActorStats().counters;
	}

	public static Vector newBufferVector()
	{
		return GameLogic.newVector(0, 32);
	}

	private static int randomValue()
	{
		return GameLogic.nextRandom(false);
	}

	public static int negativeOneFixed()
	{
		return GameLogic.countedInt(-65536);
	}

	/**
	 * The null default that readValue passes for type 33.
	 */
	private static byte[] noBytes()
	{
		return null;
	}

	public static int passThrough(int value)
	{
		return value;
	}

	public static int unchanged(int value)
	{
		return value;
	}

	public static int identity(int value)
	{
		return value;
	}

	public static BattleState savedBattle()
	{
		return GameLogic.currentBattle();
	}

	private static Vector createVector()
	{
		return newVector(0, 32);
	}

	public static Settings getOptions()
	{
		return GameLogic.settings;
	}

	public static int getIconWidth()
	{
		return 24;
	}

	public static int getIconHeight()
	{
		return 24;
	}

	/**
	 * The cap helpers return 99998 and 99999 and the floor helpers -9997 and -9998, so each pair
	 * lies one apart.
	 */
	public static int getCapLow()
	{
		return 99998;
	}

	public static int getCap()
	{
		return 99999;
	}

	public static int getFloorHigh()
	{
		return -9997;
	}

	public static int getFloor()
	{
		return -9998;
	}

	public static int poundKey()
	{
		return 35;
	}

	public static int getPenalty()
	{
		return -10;
	}

	public static int getMaxPoints()
	{
		return 99999;
	}

	// The host's left soft key (MicroEmulator).
	public static int leftSoftKey()
	{
		return -6;
	}

	public static int getPercentBase()
	{
		return 100;
	}

	public static int getBaseIndex()
	{
		return 0;
	}

	public static int getFixedShift()
	{
		return 16;
	}

	public static int getScreenWidthLimit()
	{
		return 640;
	}

	public static int getStep()
	{
		return 1;
	}

	public static short getDefaultLevel()
	{
		return 5;
	}

	public static boolean isDebug()
	{
		return false;
	}

	public static short getDefaultOffset()
	{
		return 0;
	}

	private int completeMenuPages()
	{
		return finalizeMenuPages();
	}

	/**
	 * Runs menuPage operation 1 and returns its result; the option, profile and battle saves call
	 * it after writing their sections.
	 */
	public final boolean savePageRecord()
	{
		return writePageRecord();
	}

	private void commitMenuKey(int key)
	{
		writeMenuSection(key);
	}

	public final void saveMenuPages()
	{
		commitMenuPages();
	}

	private void applyMenuPage(int key)
	{
		readMenuSection(key);
	}

	private void refreshMenuPages()
	{
		readAllSections();
	}

	private DataStream entryForReading(int key)
	{
		return readingEntry(key);
	}

	private DataStream entryForWriting(int key)
	{
		return writingEntry(key);
	}

	public final void resetMenuPage()
	{
		clearMenuPage();
	}

	private void mergeMenuPages()
	{
		swapMenuPages();
	}

	/**
	 * Entry point for every key and command code; it returns whether some handler took the code.
	 * Handlers also call it themselves, so one code can trigger another, as -10 ends in
	 * handle(-98).
	 */
	public final boolean handle(int key)
	{
		return routeKey(key);
	}

	private void dispatchMusic(int track, boolean loop)
	{
		relayMusic(track, loop);
	}

	private void endPlayer()
	{
		finishPlayer();
	}

	private void dispatchEffect(int track, boolean loop)
	{
		relayEffect(track, loop);
	}

	private void dropPlayer()
	{
		stopAndClearPlayer();
	}

	public final void pulse(int strength)
	{
		pulseIfEnabled(strength);
	}

	public final void setMenuAttached(boolean attached)
	{
		applyMenuAttached(attached);
	}

	private void startPlayback(int track, boolean loop)
	{
		playIfEnabled(track, loop);
	}

	private void releasePlayer()
	{
		clearPlayer();
	}

	public final void setPlayback(boolean enabled)
	{
		applyPlayback(enabled);
	}

	public final short getPlayerState()
	{
		return readPlayerState();
	}

	public final void setFeedbackEnabled(boolean enabled)
	{
		applyFeedbackEnabled(enabled);
	}

	public final boolean isFeedbackEnabled()
	{
		return feedbackEnabled();
	}

	/**
	 * Music and effects reach playIfEnabled through the same chain and use the one musicPlayer.
	 */
	public final void playMusic(int track, boolean loop)
	{
		requestMusic(track, loop);
	}

	public final void stopPlayer()
	{
		haltPlayer();
	}

	public final void playEffectOnce(int track)
	{
		requestEffectOnce(track);
	}

	public final void playEffect(int track, boolean loop)
	{
		requestEffect(track, loop);
	}

	public final void resetPlayer()
	{
		resetPlayerNow();
	}

	public final void stopFeedback()
	{
		haltFeedback();
	}

	public final void setViewText(CharString text)
	{
		applyViewText(text);
	}

	private void applyViewText(CharString text)
	{
		getViewTextBox().setText(text);
	}

	public final int setModeSlots(int slots)
	{
		return selectModeSlots(slots);
	}

	public final int getModeSlots()
	{
		return currentModeSlots();
	}

	private void saveRunningBattle()
	{
		writeRunningBattle();
	}

	private void restartCurrentBattle()
	{
		restartBattle();
	}

	public final void resetBattleState()
	{
		resetBattle();
	}

	private void resetAll()
	{
		resetBattleAndEntries();
	}

	public final void assignPoints(GameScreen screen)
	{
		buildPoints(screen);
	}

	public final int mapPoint(int item)
	{
		return pointFor(item);
	}

	/**
	 * action is not used.
	 */
	public GameController(int mode, int action)
	{
		setMode(mode);
	}

	private boolean isStreamReady()
	{
		return hasLoadedStream();
	}

	/**
	 * Copies media 31 of resource 155667 and gives the copy painter 38 + index from the same
	 * state.
	 */
	public static MediaPlayer createPlayerWith(int index)
	{
		return buildStyledPlayer(index);
	}

	public static MediaPlayer getAltPlayer()
	{
		return fetchPlayer(33);
	}

	public static MediaPlayer getDefaultPlayer()
	{
		return fetchPlayer(32);
	}

	private static MediaPlayer fetchPlayer(int index)
	{
		return GameLogic.mediaFrom(155667, index);
	}

	private static MediaPlayer buildStyledPlayer(int index)
	{
		final GameState state = openState(155667);
		final MediaPlayer player = GameLogic.mediaAt(state, 31).copy();
		player.setPainter(readPainter(state, 38 + index));
		return player;
	}

	private void assignEntry(BattleState battle, int index)
	{
		applyEntry(battle, index);
	}

	// Returns the line-break class bits for a character code.
	public static int charClass(short c)
	{
		final int code = unsignedShort(c);
		int result;
		// Code 0 and the characters 32, 29, 173 and 9 give 14, 10 and 13 give 30, and 31 gives 32.
		if (c == 0)
		{
			result = 14;
		}
		else if (c != 32 && c != 29 && c != 173 && c != 9)
		{
			if (c != 13 && c != 10 && c != 13)
			{
				if (c == 31)
				{
					result = 32;
				}
				else if (c == 13)
				{
					result = 30;
				}
				else if (code <= 47)
				{
					result = 2180;
				}
				else if (code <= 57)
				{
					result = 1156;
				}
				else if (code <= 64)
				{
					result = 2180;
				}
				else if (code <= 90)
				{
					result = 644;
				}
				else if (code <= 96)
				{
					result = 2180;
				}
				else if (code <= 122)
				{
					result = 644;
				}
				else if (code <= 191)
				{
					result = 2180;
				}
				else if (code <= 255)
				{
					result = 644;
				}
				else if (code <= 974)
				{
					result = 644;
				}
				else if (code <= 1273)
				{
					result = 644;
				}
				else if (code <= 3630)
				{
					result = 6;
				}
				else if (code <= 3652)
				{
					result = 6;
				}
				else if (code <= 3632)
				{
					result = 6;
				}
				else if (code <= 3635)
				{
					result = 6;
				}
				else if (code <= 3653)
				{
					result = 6;
				}
				else if (code <= 3641)
				{
					result = 4;
				}
				else if (code <= 3633)
				{
					result = 4;
				}
				else if (code <= 3639)
				{
					result = 4;
				}
				else if (code <= 3659)
				{
					result = 4;
				}
				else if (code <= 3655)
				{
					result = 4;
				}
				else if (code <= 3662)
				{
					result = 4;
				}
				else if (code <= 3642)
				{
					result = 4;
				}
				else if (code <= 3673)
				{
					result = 1030;
				}
				else if (code <= 3631)
				{
					result = 6;
				}
				else if (code <= 3647)
				{
					result = 6;
				}
				else if (code <= 3654)
				{
					result = 6;
				}
				else if (code <= 3663)
				{
					result = 6;
				}
				else if (code <= 3675)
				{
					result = 6;
				}
				else if (code <= 3644)
				{
					result = 14;
				}
				else if (code <= 7923)
				{
					result = 644;
				}
				else if (code <= 8191)
				{
					result = 644;
				}
				else if (code <= 8213)
				{
					result = 2180;
				}
				else if (code <= 10174)
				{
					result = 2180;
				}
				else if (code <= 12288)
				{
					result = 260;
				}
				else if (code <= 12290)
				{
					result = 324;
				}
				else if (code <= 12352)
				{
					result = 260;
				}
				else if (code <= 12436)
				{
					result = 326;
				}
				else if (code <= 12444)
				{
					result = 324;
				}
				else if (code <= 12540)
				{
					result = 326;
				}
				else if (code <= 64045)
				{
					result = 326;
				}
				else if (code <= 65281)
				{
					result = 2182;
				}
				else if (code <= 65282)
				{
					result = 2180;
				}
				else if (code <= 65286)
				{
					result = 2182;
				}
				else if (code <= 65287)
				{
					result = 2180;
				}
				else if (code <= 65288)
				{
					result = 2182;
				}
				else if (code <= 65289)
				{
					result = 2180;
				}
				else if (code <= 65291)
				{
					result = 2182;
				}
				else if (code <= 65292)
				{
					result = 2180;
				}
				else if (code <= 65293)
				{
					result = 2182;
				}
				else if (code <= 65294)
				{
					result = 2180;
				}
				else if (code <= 65295)
				{
					result = 2182;
				}
				else if (code <= 65305)
				{
					result = 1158;
				}
				else if (code <= 65312)
				{
					result = 2180;
				}
				else if (code <= 65338)
				{
					result = 646;
				}
				else if (code <= 65340)
				{
					result = 2182;
				}
				else if (code <= 65341)
				{
					result = 2180;
				}
				else if (code <= 65344)
				{
					result = 2182;
				}
				else if (code <= 65370)
				{
					result = 646;
				}
				else if (code <= 65374)
				{
					result = 2182;
				}
				else if (code <= 65386)
				{
					result = 324;
				}
				else if (code <= 65437)
				{
					result = 260;
				}
				else if (code <= 65439)
				{
					result = 324;
				}
				else if (code <= 65509)
				{
					result = 2182;
				}
				else if (code <= 65518)
				{
					result = 2180;
				}
				else
				{
					result = 2180;
				}
			}
			else
			{
				result = 30;
			}
		}
		else
		{
			result = 14;
		}
		return result;
	}

	// Reads one serialized value of the given type tag.
	public static Object readValue(GameState state, byte type)
	{
		Object value;
		// Tags 1 to 5 box a primitive, and most object tags make an empty object that then reads
		// itself from the stream, so that object's read method sets how much is consumed. A tag
		// not listed returns null without reading.
		switch (type)
		{
			case 1:
				value = new Boolean(state.readFlag());
				break;
			case 2:
				value = new Byte(state.readByte());
				break;
			case 3:
				value = new Short(state.readShort());
				break;
			case 5:
				value = new Integer(state.readInt());
				break;
			case 33:
				// Type 33 returns null unless GameState.alwaysTrue() reports that data follows the
				// length.
				value = readOptionalBytes(state, noBytes());
				break;
			case 35:
			{
				final CharString text = new CharString(0);
				value = text;
				text.readFrom(state);
				break;
			}
			case 36:
			{
				final MediaPlayer player = new MediaPlayer(3);
				value = player;
				player.read(state);
				break;
			}
			case 37:
			{
				final Surface clip = new Surface();
				value = clip;
				clip.read(state);
				break;
			}
			case 41:
				value = readBytes(state);
				break;
			case 43:
			{
				final ShapeSprite shape = new ShapeSprite(1);
				value = shape;
				shape.readFrom(state);
				break;
			}
			case 51:
				value = new TableBase().read(state);
				break;
			case 52:
				value = GameLogic.readShortsFrom(state);
				break;
			case 53:
			{
				final SceneNode node = new SceneNode();
				value = node;
				node.readFrom(state);
				break;
			}
			case 68:
			{
				final SpriteGroup container = new SpriteGroup();
				value = container;
				container.readFrom(state);
				break;
			}
			case 71:
			{
				final TextBox box = new TextBox();
				value = box;
				box.readFrom(state);
				break;
			}
			case 76:
			{
				final Picture picture = new Picture();
				value = picture;
				picture.readFrom(state);
				break;
			}
			case 83:
			{
				final MediaPlayer player = new MediaPlayer(2);
				value = player;
				player.read(state);
				break;
			}
			case 85:
			{
				final Curve curve = new Curve();
				value = curve;
				curve.read(state);
				break;
			}
			case 86:
			{
				final Gauge gauge = new Gauge();
				value = gauge;
				gauge.readFrom(state);
				break;
			}
			case 88:
			{
				final Animation animation = new Animation();
				value = animation;
				animation.read(state);
				break;
			}
			case 89:
				value = readShorts(state);
				break;
			case 90:
			{
				final FrameSprite frames = new FrameSprite();
				value = frames;
				frames.readFrom(state);
				break;
			}
			case 91:
			{
				final ShapeSprite shape = new ShapeSprite(0);
				value = shape;
				shape.readFrom(state);
				break;
			}
			case 96:
			{
				final ListView list = new ListView();
				value = list;
				list.readFrom(state);
				break;
			}
			case 97:
			{
				final ToggleControl toggle = new ToggleControl();
				value = toggle;
				toggle.readFrom(state);
				break;
			}
			case 98:
			{
				final TextView textView = new TextView();
				value = textView;
				textView.readFrom(state);
				break;
			}
			// Images: 73 is a plain palette PNG, 74 a palette variant of another image.
			case 73:
			case 74:
			{
				// type - 73 is 0 for tag 73 and 1 for tag 74 and selects the PngImage variant.
				final PngImage image = new PngImage(type - 73);
				value = image;
				image.readFrom(state);
				break;
			}
			case 111:
				value = readInts(state);
				break;
			default:
				return null;
		}
		return value;
	}

	// Finds the keyframe at or before time, trying the cached index first.
	private static int findKeyframe(int time, short[] track)
	{
		// Track layout used here: [0] key count, [4] shift applied to stored keys, [6] loop length
		// (0 for none), [7] cached key index or -1, and keys from [8]. The cache check tries the
		// cached key and then its successor, which covers time moving forward by at most one key.
		if (track[7] != -1)
		{
			final short cached = track[7];
			short next;
			if (cached < track[0] - 1)
			{
				next = (short) (cached + 1);
			}
			else
			{
				next = 0;
			}
			final short candidate = next;
			if (track[8 + cached] << track[4] <= time && (next == 0 || track[8 + next] << track[4] > time))
			{
				return cached;
			}
			short after;
			if (candidate < track[0] - 1)
			{
				after = (short) (candidate + 1);
			}
			else
			{
				after = 0;
			}
			if (track[8 + candidate] << track[4] <= time && (after == 0 || track[8 + after] << track[4] > time))
			{
				track[7] = candidate;
				return candidate;
			}
		}
		// Otherwise a binary search narrows low..high, and an exact key match is cached and
		// returned at once.
		int mid = track[0] >> 1;
		int high = track[0] - 1;
		int low = 0;
		while (high != low)
		{
			final int key = track[8 + mid] << track[4];
			if (key < time)
			{
				low = mid;
				int step = high - mid >> 1;
				if (step <= 0)
				{
					step = 1;
				}
				mid += step;
				continue;
			}
			if (key <= time)
			{
				track[7] = (short) mid;
				return mid;
			}
			high = mid - 1;
			mid = high - (high - low >> 1);
		}
		// For a time before the first key, the cache is cleared. A looping track is searched once
		// more with time track[6], and the check against time stops a second retry; otherwise the
		// result is -1.
		if (low == 0 && track[8] << track[4] > time)
		{
			track[7] = -1;
			if (track[6] != 0 && track[6] != time)
			{
				return findKeyframe(track[6], track);
			}
			return -1;
		}
		track[7] = (short) low;
		return low;
	}

	/**
	 * Lays the items side by side in the viewport (child 0) and centres the viewport. The prev and
	 * next arrows, children of child 1, go just left and right of it. Item 0's size and y set the
	 * spacing and row of every item.
	 */
	public static void layoutScrollList(ListView list, int selection, byte state)
	{
		final SpriteGroup viewport = (SpriteGroup) list.childAtIndex(0);
		final SpriteGroup arrows = (SpriteGroup) list.childAtIndex(1);
		final Sprite first = list.itemAt(0);
		final ToggleControl prev = (ToggleControl) arrows.childAtIndex(0);
		final ToggleControl next = (ToggleControl) arrows.childAtIndex(1);
		// A nonzero state is copied to both arrows; 0 leaves them unchanged.
		if (state != 0)
		{
			prev.state = (short) state;
			next.state = (short) state;
		}
		final short listWidth = list.width;
		final short listHeight = list.height;
		final short itemWidth = first.width;
		final short itemHeight = first.height;
		final short itemY = first.y;
		final short arrowWidth = prev.width;
		// For example, list width 200, item width 120 and arrow width 20 put the viewport at 40,
		// prev at 20 and next at 160.
		final int arrowY = (itemHeight - prev.height) / 2 + itemY;
		final int offsetX = (listWidth - itemWidth) / 2;
		viewport.moveTo((short) offsetX, (short) 0);
		viewport.setSize(itemWidth, itemHeight);
		list.nextArrow = next;
		list.prevArrow = prev;
		list.viewport = viewport;
		arrows.setSize(listWidth, listHeight);
		arrows.moveTo((short) 0, (short) 0);
		prev.moveTo((short) (offsetX - arrowWidth), (short) arrowY);
		next.moveTo((short) (offsetX + itemWidth), (short) arrowY);
		final int count = list.size();
		int x = 0;
		for (int i = 0; i < count; i++)
		{
			final ToggleControl item = list.itemAt(i);
			item.setOwner(viewport);
			item.moveTo((short) x, itemY);
			x += itemWidth;
			// An item that holds a TextBox re-centres both arrows on that label, so the last such
			// item sets their final height.
			if (item.childAtIndex(0) instanceof TextBox)
			{
				final Sprite label = (TextBox) item.childAtIndex(0);
				prev.moveTo(prev.x, (short) (label.y + (label.height - prev.height) / 2 + 0));
				next.moveTo(next.x, (short) (label.y + (label.height - next.height) / 2 + 0));
			}
		}
		list.relayout();
		list.setSelection(selection, false);
	}

	/**
	 * Stacks rows of height 52, or 80 when GameLogic.maxNumber(list) is wider than the label
	 * column. Numbered items get an option list on the right, valueWidth wide, which is the widest
	 * option label plus 54.
	 */
	public static void layoutMenuList(ListView list)
	{
		final short listWidth = list.width;
		final short labelWidth = maxLabelWidth(list);
		final short valueWidth = (short) (labelWidth + 54);
		final short labelX = (short) (listWidth - valueWidth);
		int rowHeight = 52;
		if (GameLogic.maxNumber(list) > labelX)
		{
			rowHeight = 80;
		}
		for (int i = list.size() - 1; i >= 0; i--)
		{
			final ToggleControl item = list.itemAt(i);
			final boolean hasSubmenu = GameLogic.isNumbered(item);
			final TextBox label = (TextBox) item.childAtIndex(0);
			label.setWrap(true);
			if (hasSubmenu)
			{
				label.setSize(labelX, label.height);
			}
			label.moveTo((short) 0, (short) ((rowHeight - label.height) / 2));
			item.setBounds((short) 0, (short) (rowHeight * i), listWidth, (short) rowHeight);
			if (hasSubmenu)
			{
				final ListView options = (ListView) item.childAtIndex(1);
				final short optionsHeight = options.height;
				options.setBounds(labelX, (short) ((rowHeight - optionsHeight) / 2), valueWidth, optionsHeight);
				((SpriteGroup) options.childAtIndex(0)).setBounds((short) 27, (short) 0, labelWidth, optionsHeight);
				final Sprite optionArrows = (SpriteGroup) options.childAtIndex(1);
				optionArrows.setSize(valueWidth, optionArrows.height);
				final Sprite nextArrow = options.nextArrow;
				if (nextArrow != null)
				{
					final short arrowY = nextArrow.y;
					nextArrow.moveTo((short) (valueWidth - 26), arrowY);
					options.prevArrow.moveTo((short) 0, arrowY);
				}
				resizeItems(options, labelWidth);
			}
		}
		final Sprite viewport = (SpriteGroup) list.childAtIndex(0);
		final Sprite arrows = (SpriteGroup) list.childAtIndex(1);
		final short listHeight = list.height;
		// If the rows overflow, the viewport is cut to whole rows: a viewport of 200 with rows of
		// 52 becomes 156. If they fit, the list shrinks to its content and the arrows are hidden.
		final short contentHeight = (short) (list.contentHeight() + 1);
		short viewportHeight = contentHeight;
		if (contentHeight > listHeight)
		{
			viewportHeight = (short) (rowHeight * (viewport.height / rowHeight));
		}
		else
		{
			list.setSize(listWidth, contentHeight);
			arrows.setVisible(false);
		}
		viewport.setSize(listWidth, viewportHeight);
		// The selection is read before relayout and set again afterwards; -1 means no selection
		// and is not restored.
		final int selected = list.selected;
		list.relayout();
		if (selected >= 0)
		{
			list.setSelection(selected, false);
		}
	}

	// Maps a locale tag (separators removed, lower case) to a language code.
	public static short parseLocale(CharString text)
	{
		// A tag shorter than two characters gives 1; then the first occurrence of each separator
		// is removed, one of each kind.
		if (text.size() < 2)
		{
			return 1;
		}
		text.toLowerCase();
		final byte[] separators = new byte[3];
		separators[0] = 32;
		separators[1] = 95;
		separators[2] = 45;
		for (int i = 0; i < 3; i++)
		{
			final int index = text.firstIndexOf((short) separators[i]);
			if (index != -1)
			{
				text.removeRange(index, 1);
			}
		}
		if (text.contentEquals(fromJavaString("menu")))
		{
			return 2;
		}
		if (text.contentEquals(fromJavaString("deat")))
		{
			return 4105;
		}
		if (text.contentEquals(fromJavaString("dede")))
		{
			return 8201;
		}
		if (text.contentEquals(fromJavaString("enau")))
		{
			return 4107;
		}
		if (text.contentEquals(fromJavaString("enca")))
		{
			return 8203;
		}
		if (text.contentEquals(fromJavaString("engb")))
		{
			return 12299;
		}
		if (text.contentEquals(fromJavaString("enus")))
		{
			return 16395;
		}
		if (text.contentEquals(fromJavaString("esco")))
		{
			return 4108;
		}
		if (text.contentEquals(fromJavaString("eses")))
		{
			return 8204;
		}
		// If no full tag matches, the text is cut to its first two characters and matched as a
		// bare language; "enus" gives 16395, while "frca" falls through to "fr" and gives 14.
		text.trimmedCopy(text.substring(0, 2));
		if (text.contentEquals(fromJavaString("de")))
		{
			return 9;
		}
		if (text.contentEquals(fromJavaString("en")))
		{
			return 11;
		}
		if (text.contentEquals(fromJavaString("es")))
		{
			return 12;
		}
		if (text.contentEquals(fromJavaString("fr")))
		{
			return 14;
		}
		if (text.contentEquals(fromJavaString("it")))
		{
			return 19;
		}
		return 1;
	}

	/**
	 * Stacks items at stride itemHeight + spacing inside the viewport. On overflow the view loses
	 * the arrow bar's height when arrows are shown, and is cut to whole strides. List height 300,
	 * item height 40, spacing 10 and arrows 30 turn a view of 270 into 250, five rows.
	 */
	public static void layoutPagedList(ListView list, int spacing, int selection, boolean showArrows, boolean stretch)
	{
		final SpriteGroup viewport = (SpriteGroup) list.childAtIndex(0);
		final SpriteGroup arrows = (SpriteGroup) list.childAtIndex(1);
		final ToggleControl prev = (ToggleControl) arrows.childAtIndex(0);
		final ToggleControl next = (ToggleControl) arrows.childAtIndex(1);
		final short listWidth = list.width;
		final short listHeight = list.height;
		int viewHeight = listHeight;
		final short arrowsHeight = arrows.height;
		list.nextArrow = next;
		list.prevArrow = prev;
		list.viewport = viewport;
		final int count = list.size();
		final short itemHeight = list.itemAt(0).height;
		final int stride = itemHeight + spacing;
		if (count * itemHeight + (count - 1) * spacing > listHeight)
		{
			if (showArrows)
			{
				viewHeight = listHeight - arrowsHeight;
				arrows.moveTo(arrows.x, (short) (listHeight - arrowsHeight));
			}
			viewHeight = stride * (viewHeight / stride);
		}
		viewport.setSize(listWidth, (short) viewHeight);
		int y = 0;
		final int visible = viewHeight / stride;
		for (int i = 0; i < count; i++)
		{
			final Sprite item = list.itemAt(i);
			item.moveTo(item.x, (short) y);
			// stretch makes each item as tall as the visible rows and sets count - visible + 1
			// pages, at least 1, without wrap-around.
			if (stretch)
			{
				item.setSize(item.width, (short) (visible * stride));
			}
			item.setOwner(viewport);
			y += stride;
		}
		if (stretch)
		{
			list.setPageCount(maxOf(1, count - visible + 1));
			list.setCyclic(false);
		}
		list.relayout();
		list.setSelection(selection, false);
		if (!showArrows)
		{
			arrows.setVisible(false);
		}
	}

	// Samples a keyframe track at time, interpolating linearly when track[5] == 1.
	public static void sampleTrack(int time, int[] out, short[] track)
	{
		// Also used: [1] channels and [5] set to 1 for linear interpolation. The second key is
		// filled at buffer offset 4, so channels must not exceed 4.
		final short channels = track[1];
		final int period = track[6] << track[4];
		final int[] buffer = GameLogic.intBuffer;
		// A looping track first folds time into 0..period-1.
		if (period != 0)
		{
			time = GameLogic.positiveModulo(time, period);
		}
		final int frame = findKeyframe(time, track);
		GameLogic.fill(frame, buffer, 0, track);
		if (track[5] == 1)
		{
			GameLogic.fill(frame + 1, buffer, 4, track);
			final int from = clampKeyIndex(frame, track);
			final int to = clampKeyIndex(frame + 1, track);
			final int start = track[8 + from] << track[4];
			int end = track[8 + to] << track[4];
			// When the next key wraps to index 0, end is moved on by one period, and time too when
			// it lies before that key, so the span stays positive across the loop seam.
			if (from > to)
			{
				if (time < end)
				{
					time += period;
				}
				end += period;
			}
			final int span = end - start;
			if (span != 0)
			{
				final int bias = GameLogic.sameValue(span >> 1);
				for (int i = 0; i < channels; i++)
				{
					// Weighted average of the two keys: keys 0 and 100 at times 0 and 10, sampled
					// at time 3, give 7 * 0 + 3 * 100 = 300 over span 10, about 30. A bias from
					// half the span, flipped for negative sums, makes the division round instead
					// of truncate.
					final int sum = (end - time) * buffer[i] + (time - start) * buffer[4 + i];
					int round;
					if (sum < 0)
					{
						round = -bias + 1;
					}
					else
					{
						round = bias;
					}
					buffer[i] = (sum + round) / span;
				}
			}
		}
		for (int i = 0; i < channels; i++)
		{
			out[i] = buffer[i];
		}
	}

	/**
	 * Deep copy: a group is copied with all its children cloned recursively, last to first, and
	 * owned by the copy. TextBox and Picture copy their content. copyGeometry then gives the copy
	 * the source's position, size, visibility, layer and parent.
	 */
	public static Sprite cloneSprite(Sprite source)
	{
		Sprite copy = null;
		if (source != null)
		{
			if (source instanceof SpriteGroup)
			{
				final SpriteGroup container = (SpriteGroup) source;
				SpriteGroup containerCopy;
				if (container instanceof ToggleControl)
				{
					final ToggleControl toggle = (ToggleControl) container;
					final ToggleControl toggleCopy = new ToggleControl();
					containerCopy = toggleCopy;
					copyToggleState(toggle, toggleCopy);
				}
				else
				{
					containerCopy = new SpriteGroup();
				}
				copy = containerCopy;
				GameLogic.copyLayout(container, containerCopy);
				for (int i = container.childCount() - 1; i >= 0; i--)
				{
					cloneSprite(container.childAtIndex(i)).setOwner(containerCopy);
				}
			}
			else if (source instanceof TextBox)
			{
				final TextBox text = (TextBox) source;
				final TextBox textCopy = new TextBox();
				copy = textCopy;
				GameLogic.copyLabel(text, textCopy);
			}
			else if (source instanceof Picture)
			{
				final Picture picture = (Picture) source;
				final Picture pictureCopy = new Picture();
				copy = pictureCopy;
				copyPicture(picture, pictureCopy);
			}
			// A sprite that is not a SpriteGroup, TextBox or Picture leaves copy null, and
			// copyGeometry then throws.
			copyGeometry(source, copy);
		}
		return copy;
	}

	/**
	 * For event -127, groups -1, -2, -11 and -12 restyle the label, groups -17 to -29 go to
	 * GameScreen.onSelectItem, and groups -10 and -12 set their selected option's hover from
	 * value. Groups -5 and -6 always go to the soft-key handler with true; -7 and -8 go with false
	 * only while the screen is not hidden.
	 */
	public static void onSpriteEvent(Screen screen, Sprite sprite, int event, int value)
	{
		if (sprite instanceof ToggleControl)
		{
			final ToggleControl toggle = (ToggleControl) sprite;
			final byte kind = toggle.group;
			if (event == -127)
			{
				if (kind != -1 && kind != -2 && kind != -11 && kind != -12)
				{
					if (kind < -16 && kind > -30)
					{
						((GameScreen) screen).onSelectItem(toggle, value);
					}
				}
				else
				{
					applyToggleStyle(toggle, screen);
				}
				if (kind == -10 || kind == -12)
				{
					final ListView options = (ListView) toggle.childAtIndex(1);
					final ToggleControl option = options.itemAt(options.selected);
					boolean checked;
					if (value == 1)
					{
						checked = true;
					}
					else
					{
						checked = false;
					}
					option.setHovered(checked);
				}
			}
			if (kind != -6 && kind != -5)
			{
				if ((kind == -7 || kind == -8) && screen.phase != Screen.PHASE_HIDDEN)
				{
					GameLogic.handleSoftKey(toggle, event, false);
				}
			}
			else
			{
				GameLogic.handleSoftKey(toggle, event, true);
			}
		}
		// A screen with flag 2 must be a ListenerScreen; event -127 with value 1 also goes to its
		// listener when one is set.
		if (screen.hasFlag(2) && event == -127 && value == 1)
		{
			final SelectionListener listener = ((ListenerScreen) screen).listener;
			if (listener != null)
			{
				listener.onSelect(sprite);
			}
		}
	}

	// Runs the loading steps; returns true once the last step is reached.
	public static boolean advanceLoading(int[] progress)
	{
		// step is read again after each GameLogic.popQueue except at step 2, so one call can run
		// several steps in a row. Steps 2, 4 and 6 can wait and return false until their work is
		// done.
		int step = selectedValue(progress);
		if (step == 2)
		{
			if (!isStarted(progress))
			{
				AppHost.advanceMenu();
				GameLogic.setFlagInArray(true, progress);
			}
			// Step 2 starts the menu once, then on each call waits until the menu controller's
			// stream is open before attaching it and popping the queue.
			final GameController controller = AppHost.getMenu();
			if (controller.isStreamReady())
			{
				controller.setMenuAttached(true);
				GameLogic.popQueue(progress);
			}
		}
		else if (step == 4)
		{
			// Merges the two save pages and reads their sections; a result of 2 or 3 lets the
			// queue move on.
			final int state = AppHost.getPages().completeMenuPages();
			if (state == 3 || state == 2)
			{
				step = GameLogic.popQueue(progress);
			}
		}
		if (step == 5)
		{
			final short language = AppHost.getLocaleInfo().languageCode();
			// Language codes 1 and 2 leave the stored language unchanged.
			if (language != 2 && language != 1 && language != Counter.getLanguage())
			{
				Counter.setLanguage(language);
			}
			step = GameLogic.popQueue(progress);
		}
		if (step == 6)
		{
			final PurchaseManager store = AppHost.getStore();
			if (!isStarted(progress))
			{
				store.openStore();
				GameLogic.setFlagInArray(true, progress);
			}
			if (store.hasStore())
			{
				// The store's mode comes from a flag record; with no flags the links mode (2) is
				// asked for, and applyMode turns it off again unless MG_PRODUCTS lists a product
				// of the catalogue.
				final Context context = GameLogic.newContext();
				GameLogic.resetContext(context);
				GameLogic.applyRecordMode(context.record);
				store.refreshMode();
				step = GameLogic.popQueue(progress);
			}
		}
		if (step == 8)
		{
			// Step 8 sends -91 to the root controller, which pushes the start screens.
			AppHost.getRoot().handle(-91);
			step = GameLogic.popQueue(progress);
		}
		if (step == 9)
		{
			return true;
		}
		return false;
	}

	/**
	 * Puts the TextBox (content 0) into the viewport at full view size and sets its text. If there
	 * are more lines than fit, the viewport is cut to whole lines above the arrow bar: height 200,
	 * gap 2 and line height 20 fit 10 lines, and with 12 lines and an arrow bar of 30 the viewport
	 * becomes 20 * 8 = 160.
	 */
	public static void layoutTextView(TextView textView, CharString text)
	{
		final SpriteGroup viewport = (SpriteGroup) textView.childAtIndex(0);
		final SpriteGroup arrows = (SpriteGroup) textView.childAtIndex(1);
		final ToggleControl prev = (ToggleControl) arrows.childAtIndex(0);
		final ToggleControl next = (ToggleControl) arrows.childAtIndex(1);
		final short viewWidth = textView.width;
		final short viewHeight = textView.height;
		int visibleHeight = viewHeight;
		final short arrowsHeight = arrows.height;
		textView.nextArrow = next;
		textView.prevArrow = prev;
		textView.viewport = viewport;
		final TextBox box = (TextBox) textView.contentAt(0);
		box.setOwner(viewport);
		box.setSize(viewWidth, viewHeight);
		box.setText(text);
		final byte gap = box.font.lineGap();
		final short lineHeight = box.lineHeight();
		final int lines = (viewHeight + gap) / lineHeight;
		if (box.lineCount > lines)
		{
			visibleHeight = lineHeight * ((viewHeight - arrowsHeight) / lineHeight);
			arrows.moveTo(arrows.x, (short) (viewHeight - arrowsHeight));
		}
		viewport.setSize(viewWidth, (short) visibleHeight);
		textView.relayout();
		// After relayout the arrow bar takes the prev arrow's visibility.
		arrows.setVisible(prev.visible);
	}

	// Writes one keyframe as shorts (width 2) or packed bytes.
	public static void storeSample(int frame, int[] values, short[] track)
	{
		// Samples start after the key table, at 8 + key count. With width 2 each value takes one
		// short; otherwise offset counts bytes and two bytes share a short, with the even byte in
		// the high half.
		final int base = 8 + track[0];
		final short width = track[2];
		int offset = frame * (width * track[1]);
		if (width > 1)
		{
			offset = (offset >> 1) + base;
		}
		for (int i = 0; i < track[1]; i++)
		{
			final int value = values[i];
			if (width == 2)
			{
				track[offset] = (short) value;
			}
			else
			{
				final int cell = base + (offset >> 1);
				track[cell] = (short) (track[cell] & 255 << ((offset & 1) << 3) | (value & 0xff) << ((~offset & 1) << 3));
			}
			offset++;
		}
	}

	// Fixed-point arc tangent of y / x with the given fraction bits.
	private static int arcFixed(int x, int y, int shift)
	{
		bumpCounter();
		final int absX = GameLogic.absIndex(x);
		// GameLogic.ten() is the near-zero limit for x. If both parts are near zero, the result
		// is 0. If only x is near zero, the result is plus or minus halfPiFixed, the vertical
		// direction.
		if (checkLess(GameLogic.ten(), absX))
		{
			final int absY = GameLogic.absIndex(y);
			if (checkLess(GameLogic.ten(), absY))
			{
				return zeroFixed();
			}
			if (GameLogic.isNonNegative(y))
			{
				return halfPiFixed(shift);
			}
			return negate(halfPiFixed(shift));
		}
		final int ratio = counted(divideShifted(x, shift, y));
		// For negative x the series result is taken from pi (piFixed), moving it into the left
		// half-plane, and the sign then follows y.
		if (isNegative(x))
		{
			final int result = GameLogic.subtract(counted(arcSeries(shift, GameLogic.absIndex(ratio))), piFixed(shift));
			if (isNegative(y))
			{
				return negate(result);
			}
			return result;
		}
		return arcSeries(shift, ratio);
	}

	/**
	 * Evaluated from the innermost constant outwards, each step a mulShift by the square of value,
	 * and finally multiplied by value itself; the constants are made fixed-point by toFixedPoint
	 * with the same shift.
	 */
	private static int arcSeries(int shift, int value)
	{
		final int magnitude = GameLogic.absIndex(value);
		// Magnitudes above the limit are folded via the reciprocal identity, plus or minus half of
		// pi. This keeps the polynomial within its accurate range.
		if (GameLogic.lessThan(GameLogic.shiftOne(shift), magnitude))
		{
			if (GameLogic.isNonNegative(value))
			{
				final int half = halfPiFixed(shift);
				return GameLogic.subtract(arcSeries(shift, reciprocalShift(shift, value)), half);
			}
			final int negHalf = negate(halfPiFixed(shift));
			return GameLogic.subtract(arcSeries(shift, reciprocalShift(shift, value)), negHalf);
		}
		final int square = counted(GameLogic.squareShifted(shift, value));
		final int term1 = GameLogic.mulShift(square, shift, counted(GameLogic.toFixedPoint(1365, shift)));
		final int term2 = GameLogic.mulShift(square, shift, GameLogic.subtract(GameLogic.toFixedPoint(5579, shift), term1));
		final int term3 = GameLogic.mulShift(square, shift, addCounted(GameLogic.toFixedPoint(11805, shift), term2));
		final int term4 = GameLogic.mulShift(square, shift, GameLogic.subtract(GameLogic.toFixedPoint(21646, shift), term3));
		return GameLogic.mulShift(addCounted(GameLogic.toFixedPoint(65527, shift), term4), shift, value);
	}

	// Raises the track's shift so that value fits into a short, rescaling keys.
	public static void normalizeShift(int value, short[] track)
	{
		// Value 100000 needs two halvings (50000, then 25000), giving shift 2; with track[4] at 0,
		// every key and track[6] are then shifted right by 2. A shift no larger than the current
		// one changes nothing.
		short shift = 0;
		for (; value < -32768 || value >= 32768; value >>= 1)
		{
			shift++;
		}
		if (shift > track[4])
		{
			for (int i = 0; i < track[0]; i++)
			{
				track[8 + i] >>= shift - track[4];
			}
			track[6] >>= shift - track[4];
			track[4] = shift;
		}
	}

	public static short getLocale()
	{
		// The locale is computed once and cached in GameLogic.locale. The Force-Locale property comes
		// first, then the system locale. A value of 1 falls back to 2.
		if (GameLogic.locale != 0)
		{
			return GameLogic.locale;
		}
		final CharString forced = new CharString(GameLogic.appProperty(fromJavaString("Force-Locale")), 0);
		// parseLocale cuts its argument in place: a copy keeps "auto-xx" for the second try below
		GameLogic.locale = parseLocale(new CharString(forced, 0));
		if (GameLogic.locale == 2)
		{
			return GameLogic.locale;
		}
		if (GameLogic.locale == 1)
		{
			GameLogic.locale = GameLogic.localeHash();
		}
		// A result of 1 from matchCode is treated as no match by the checks that follow.
		GameLogic.locale = GameLogic.matchCode(GameLogic.locale);
		if (GameLogic.locale == 1 && forced.substring(0, 5).contentEquals(fromJavaString("auto-")))
		{
			GameLogic.locale = GameLogic.matchCode(parseLocale(forced.substring(5, -1)));
		}
		if (GameLogic.locale == 1)
		{
			GameLogic.locale = 2;
		}
		return GameLogic.locale;
	}

	// Depth-first walk over the board collecting every path up to depth.
	private static int collectPaths(Grid board, int depth, CharString[] paths, short[] nodes, int[] remaining, boolean[] extended)
	{
		int count = 0;
		int level = 1;
		// Iterative depth-first walk: nodes[level] is the cell at that depth, remaining[level] the
		// links still to try there, and extended[level] whether a child was entered. A level whose
		// links run out before any child was entered is a path end, stored through appendUnique; a
		// step straight back to nodes[level - 1] is skipped.
		while (level > 0)
		{
			final int left = remaining[level] - 1;
			remaining[level] = left;
			if (left >= 0)
			{
				final short previous = nodes[level - 1];
				final short neighbor = board.linkedCell(nodes[level], remaining[level]);
				if (neighbor != previous)
				{
					extended[level] = true;
					level++;
					nodes[level] = neighbor;
					int degree;
					if (level >= depth)
					{
						degree = 0;
					}
					else
					{
						degree = board.linkCount(neighbor);
					}
					remaining[level] = degree;
					extended[level] = false;
				}
				continue;
			}
			if (!extended[level])
			{
				count = GameLogic.appendUnique(paths, count, nodes, level);
			}
			level--;
		}
		return count;
	}

	private static boolean isBlocked(short node, Grid board, Actor actor)
	{
		boolean blocked = false;
		int active;
		if (!actor.isExhausted())
		{
			active = 1;
		}
		else
		{
			active = 0;
		}
		final boolean endpoint = board.isOpen(node);
		int origin;
		if (node == 0)
		{
			origin = 1;
		}
		else
		{
			origin = 0;
		}
		// When the actor is exhausted (no pending count left), only node 0 blocks. Otherwise an
		// endpoint blocks if it is node 0 or if the actor has not done the endpoint's category.
		if (active == 0)
		{
			if (origin != 0)
			{
				blocked = true;
			}
		}
		else if (endpoint)
		{
			if (origin != 0)
			{
				blocked = true;
			}
			else
			{
				boolean notDone;
				if (!actor.isDone(board.category(node)))
				{
					notDone = true;
				}
				else
				{
					notDone = false;
				}
				blocked = notDone;
			}
		}
		return blocked;
	}

	public static void sortByAngle(CharString[] paths, int count, short node, ScrollView map)
	{
		final int position = map.positionOf(node);
		final short x = GameLogic.highHalf(position);
		final short y = lowShort(position);
		// This is an exchange sort with O(count squared) angle calls: the angle from node to each
		// path's last cell. After each pass of i, slot i holds the path with the smallest angle.
		for (int i = 0; i < count - 1; i++)
		{
			for (int j = i + 1; j < count; j++)
			{
				final int current = counted(angleTo(paths[i], x, y, map));
				if (GameLogic.lessThan(counted(angleTo(paths[j], x, y, map)), current))
				{
					// swap exchanges the contents of the two strings, so the array keeps its own
					// objects.
					swap(paths[j], paths[i]);
				}
			}
		}
	}

	// Writes data to (write == true) or reads the last record from the named record store.
	public static byte[] recordIO(CharString name, byte[] data, int length, boolean write)
	{
		final String storeName = toJavaString(name);
		RecordStore store = null;
		// Writing deletes the store first, so each write leaves a store with only the new record;
		// the exception for a missing store is ignored.
		if (write)
		{
			try
			{
				RecordStore.deleteRecordStore(storeName);
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			store = RecordStore.openRecordStore(storeName, write);
			if (write)
			{
				// length -1 stands for the whole array.
				if (length == -1)
				{
					length = data.length;
				}
				store.addRecord(data, 0, length);
			}
			else
			{
				// A read takes the record with id next-id minus one; if that record is gone or the
				// store is empty, the exception leaves data as it was passed in.
				data = store.getRecord(store.getNextRecordID() - 1);
			}
		}
		catch (Exception e)
		{
			// A failed write returns null and a successful one returns the data passed in; a
			// failed read returns the data argument unchanged.
			if (write)
			{
				data = null;
			}
		}
		// The store is closed whenever it was opened, whatever happened before.
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
		return data;
	}

	/**
	 * For level 0 to 7, returns base - growth + growth * (base / 100) ^ level, with the power kept
	 * as a reduced fraction; levels above 7 give 0. Base 110, growth 50 and level 2 give 121/100,
	 * so the result is 110 - 50 + 6050 / 100 = 120.
	 */
	public static int compoundValue(int index, int level)
	{
		int result = 0;
		if (level <= 7)
		{
			final int base = GameLogic.thresholds[index];
			final int growth = GameLogic.secondaryThresholds[index];
			int numerator = 1;
			int denominator = 1;
			for (int i = 0; i < level; i++)
			{
				final int nextNumerator = numerator * base;
				final int nextDenominator = denominator * 100;
				final int divisor = (int) gcd(nextNumerator, nextDenominator);
				numerator = nextNumerator / divisor;
				denominator = nextDenominator / divisor;
			}
			result = base - growth + growth * numerator / denominator;
		}
		return result;
	}

	/**
	 * Depth-limited recursion: a blocked node ends the route and returns the cost so far.
	 * Otherwise the node's cost is added and the cheapest result over all links except the one
	 * back to previous is returned. At depth 0, or when the only link leads back to previous, the
	 * result is 66666, meaning no route.
	 */
	public static int shortestCost(Grid board, short node, short previous, int depth, int cost, Actor actor)
	{
		if (isBlocked(node, board, actor))
		{
			return cost;
		}
		final int total = cost + costOf(node);
		int best = 66666;
		if (depth > 0)
		{
			for (int i = board.linkCount(node) - 1; i >= 0; i--)
			{
				final short neighbor = board.linkedCell(node, i);
				if (neighbor != previous)
				{
					final int candidate = shortestCost(board, neighbor, node, depth - 1, total, actor);
					if (candidate < best)
					{
						best = candidate;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Frames come in rows of three: offset 0 hovered, 1 pressed and 2 otherwise. The row comes
	 * from the current frame, so frame 7 is row 2 and gives 7 pressed, 6 hovered or 8; force
	 * counts as hovered.
	 */
	public static void updateToggleFrame(ToggleControl toggle, boolean force)
	{
		final FrameSprite frames = (FrameSprite) toggle.childAtIndex(0);
		final int row = frames.frame / 3;
		if (toggle.active && (force || toggle.hovered))
		{
			if (toggle.pressed)
			{
				frames.setFrame(row * 3 + 1);
				return;
			}
			frames.setFrame(row * 3 + 0);
			return;
		}
		frames.setFrame(row * 3 + 2);
	}

	// Packs the min and max edge of all children along the axis.
	public static int childExtent(SpriteGroup container, int axis)
	{
		// An empty group gives pack(0, 0); child 0 seeds min and max, and the loop covers the
		// other children from last to second.
		final short count = container.childCount();
		short min = 0;
		short max = 0;
		if (count > 0)
		{
			final Sprite child = container.childAtIndex(0);
			final short start = edgeOf(child, axis);
			final short size = GameLogic.sizeAlong(child, axis);
			min = start;
			max = (short) (size + start);
		}
		for (int i = count - 1; i > 0; i--)
		{
			final Sprite child = container.childAtIndex(i);
			final short start = edgeOf(child, axis);
			final short size = GameLogic.sizeAlong(child, axis);
			min = GameLogic.minShort(min, start);
			max = GameLogic.maxShort(max, (short) (size + start));
		}
		return pack(min, max);
	}

	/**
	 * Returns the widest text among the option labels of numbered items, or 0 when there are none.
	 */
	private static short maxLabelWidth(ListView list)
	{
		short widest = 0;
		for (int i = list.size() - 1; i >= 0; i--)
		{
			final ToggleControl item = list.itemAt(i);
			if (GameLogic.isNumbered(item))
			{
				final ListView options = (ListView) item.childAtIndex(1);
				for (int j = options.size() - 1; j >= 0; j--)
				{
					final short width = ((TextBox) options.itemAt(j).childAtIndex(0)).textWidth();
					if (width > widest)
					{
						widest = width;
					}
				}
			}
		}
		return widest;
	}

	/**
	 * Hides the item and moves each later item up one slot, to y = index * height, using the
	 * removed item's height for every row; count then drops by one.
	 */
	public static void removeItem(ListView list, int index)
	{
		list.itemAt(index).setVisible(false);
		final int count = list.size();
		final short height = list.itemAt(index).height;
		for (; index < count - 1; index++)
		{
			list.setItem(index, list.itemAt(index + 1));
			list.itemAt(index).moveTo((short) 0, (short) (index * height));
		}
		list.count = count - 1;
		list.relayout();
	}

	/**
	 * Places options side by side, each width wide at x = i * width, and restores the selection as
	 * layoutMenuList does.
	 */
	private static void resizeItems(ListView list, short width)
	{
		for (int i = list.size() - 1; i >= 0; i--)
		{
			final ToggleControl item = list.itemAt(i);
			item.setSize(width, item.height);
			item.moveTo((short) (i * width), item.y);
			final Sprite label = (TextBox) item.childAtIndex(0);
			label.setSize(width, label.height);
		}
		final int selected = list.selected;
		list.relayout();
		if (selected >= 0)
		{
			list.setSelection(selected, false);
		}
	}

	// Clamps or wraps (looping tracks) a key index into the track.
	public static int clampKeyIndex(int index, short[] track)
	{
		// With count 5, index 5 gives 0 on a looping track and 4 otherwise, and index -1 gives 4
		// or 0.
		final short count = track[0];
		if (index < 0)
		{
			int clamped;
			if (track[6] != 0)
			{
				clamped = count - 1;
			}
			else
			{
				clamped = 0;
			}
			index = clamped;
		}
		else if (index >= count)
		{
			int clamped;
			if (track[6] != 0)
			{
				clamped = 0;
			}
			else
			{
				clamped = count - 1;
			}
			index = clamped;
		}
		return index;
	}

	/**
	 * Walks from and to up their parent chains until they meet, unfocusing each sprite on the from
	 * side and refocusing each on the to side after the recursion returns, so focus is set from
	 * the top down. balance tells which side is deeper: negative moves only from, positive only
	 * to, and 0 moves both.
	 */
	public static void moveFocus(Sprite from, Sprite to, int balance)
	{
		if (from == to)
		{
			return;
		}
		int next = balance;
		Sprite restore = null;
		if (balance <= 0)
		{
			from.setFocused(false);
			from = from.parent;
			next = balance + 1;
			if (from == to)
			{
				to.setFocused(true);
			}
		}
		if (balance >= 0)
		{
			restore = to;
			to = to.parent;
			next--;
		}
		moveFocus(from, to, next);
		if (restore != null)
		{
			restore.setFocused(true);
		}
	}

	public static int findPaths(Grid board, short start, short previous, CharString[] paths, int depth)
	{
		// The fixed arrays of 10 limit depth to at most 9, because collectPaths writes
		// nodes[level] with level going up to depth.
		final short[] nodes = new short[10];
		final int[] remaining = new int[10];
		final boolean[] extended = new boolean[10];
		// nodes[0] holds previous so the first step never goes straight back to it; with depth 1
		// or less the start cell alone is the only path.
		nodes[0] = previous;
		nodes[1] = start;
		remaining[0] = 0;
		int degree;
		if (1 >= depth)
		{
			degree = 0;
		}
		else
		{
			degree = board.linkCount(start);
		}
		remaining[1] = degree;
		extended[0] = true;
		extended[1] = false;
		return collectPaths(board, depth, paths, nodes, remaining, extended);
	}

	/**
	 * Divides -20x + 74y by 5900. Truncation toward zero applies unless roundUp matches the sign:
	 * a non-negative value with roundUp rounds half up, and a negative value without roundUp
	 * rounds half away from zero. With x 0 and y 150 the value is 11100, which gives 2 with
	 * roundUp and 1 without.
	 */
	public static int projectDistance(short x, short y, boolean roundUp)
	{
		final int value = -20 * x + 74 * y;
		int bias = 0;
		boolean positive;
		if (value >= 0)
		{
			positive = true;
		}
		else
		{
			positive = false;
		}
		if (roundUp == positive)
		{
			int half;
			if (roundUp)
			{
				half = 5900;
			}
			else
			{
				half = -5900;
			}
			bias = half;
		}
		return (2 * value + bias) / 11800;
	}

	/**
	 * Returns a trimmed copy and leaves text unchanged; only code 32 is removed, from both ends.
	 */
	public static CharString trim(CharString text)
	{
		final CharString copy = new CharString(text, 0);
		while (copy.size() > 0 && copy.charAt(0) == 32)
		{
			copy.removeChar(0);
		}
		for (int i = copy.size() - 1; i >= 0 && copy.charAt(i) == 32; i = copy.size() - 1)
		{
			copy.removeChar(i);
		}
		return copy;
	}

	/**
	 * Adds a 0 terminator after the characters, the form that copyShorts walks.
	 */
	public static CharString fromJavaString(String text)
	{
		final char[] chars = text.toCharArray();
		final short[] codes = new short[chars.length + 1];
		for (int i = 0; i < chars.length; i++)
		{
			codes[i] = (short) chars[i];
		}
		codes[codes.length - 1] = 0;
		return new CharString(codes, 0);
	}

	/**
	 * Projects both cells with shiftProject by their cell type and passes the two points and (x,
	 * y) to GameLogic.interpolatePoint.
	 */
	public static int cellDistance(Grid board, short from, short to, int x, int y)
	{
		final int first = shiftProject(board.xOf(from), board.yOf(from), board.cellType(from));
		final short firstX = GameLogic.highHalf(first);
		final short firstY = lowShort(first);
		final int second = shiftProject(board.xOf(to), board.yOf(to), board.cellType(to));
		return GameLogic.interpolatePoint(firstX, firstY, GameLogic.highHalf(second), lowShort(second), x, y);
	}

	public static void readTriple(GameState state, short[] arr)
	{
		arr[0] = (short) unsigned(state.readByte());
		arr[1] = (short) unsigned(state.readByte());
		arr[2] = (short) unsigned(state.readByte());
	}

	// Writes each char as two big-endian bytes; returns the new offset.
	public static int writeChars(String text, byte[] buffer, int offset)
	{
		// buffer needs 2 * length bytes from offset; char 0x0141 writes 0x01 then 0x41 and
		// advances offset by 2.
		final int length = text.length();
		for (int i = 0; i < length; i++)
		{
			final char c = text.charAt(i);
			buffer[offset] = (byte) (c >>> 8);
			final int next = offset + 1;
			offset = next + 1;
			buffer[next] = (byte) (c & 0xff);
		}
		return offset;
	}

	/**
	 * Tier 3 unless percent of total is at least 1; then it is the highest i from 3 down to 0 with
	 * percent above shortRangeTable[i], or 3 if none. total must not be 0, and the percent is an
	 * integer: 1 of 200 is 0 percent and gives 3.
	 */
	public static int computePercentTier(int value, int total)
	{
		int tier = 3;
		final int percent = 100 * value / total;
		if (percent >= 1)
		{
			for (int i = 3; i >= 0; i--)
			{
				if (percent > GameLogic.shortRangeTable[i])
				{
					return i;
				}
			}
			return tier;
		}
		tier = 3;
		return tier;
	}

	/**
	 * Strict test: rectangles that only share an edge do not overlap, so (0, 0, 10, 10) and (10,
	 * 0, 5, 5) give false.
	 */
	public static boolean overlaps(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2)
	{
		if (x2 + w2 > x1 && y2 + h2 > y1 && x1 + w1 > x2 && y1 + h1 > y2)
		{
			return true;
		}

		return false;
	}

	// Binary search for the last index whose row is at most target.
	public static short searchBound(Grid board, short target, short low, short high)
	{
		// Rows must not decrease over low..high; if every row is above target, the result is low -
		// 1.
		while (low <= high)
		{
			final int mid = (high + low) / 2;
			if (board.yOf((short) mid) <= target)
			{
				low = (short) (mid + 1);
				continue;
			}
			high = (short) (mid - 1);
		}
		return high;
	}

	private static void offsetChildren(SpriteGroup container, short dx, short dy)
	{
		for (int i = container.childCount() - 1; i >= 0; i--)
		{
			final Sprite child = container.childAtIndex(i);
			child.moveTo((short) (child.x + dx), (short) (child.y + dy));
		}
	}

	/**
	 * Variants 0 and 1 have their own dx, dy pair, and any other variant takes the third pair.
	 */
	public static int offsetProject(int x, int y, int variant)
	{
		int dx;
		int dy;
		if (variant == 0)
		{
			dx = -74;
			dy = -25;
		}
		else if (variant == 1)
		{
			dx = -44;
			dy = -80;
		}
		else
		{
			dx = -54;
			dy = -43;
		}
		return GameLogic.projectWithOffset(x, y, dx, dy);
	}

	private static String copyChars(CharString text, int start, int count)
	{
		final char[] chars = new char[count];
		for (int i = 0; i < count; i++)
		{
			chars[i] = (char) text.charAt(start++);
		}
		return new String(chars);
	}

	/**
	 * Only an active toggle changes: a hovered one gets the default display style and any other
	 * the screen's own, so screen must be a DialogScreen.
	 */
	private static void applyToggleStyle(ToggleControl toggle, Screen screen)
	{
		final TextBox label = (TextBox) toggle.childAtIndex(0);
		if (toggle.active)
		{
			MediaPlayer style;
			if (toggle.hovered)
			{
				style = DialogScreen.createDefaultDisplay();
			}
			else
			{
				style = ((DialogScreen) screen).createDisplay();
			}
			label.setStyle(style);
		}
	}

	/**
	 * Turns the deltas into 16.16 and takes arcFixed with 16 fraction bits.
	 */
	private static int angleBetween(short x1, short y1, short x2, short y2)
	{
		return counted(arcFixed(GameLogic.countedInt(x2 - x1 << 16), GameLogic.countedInt(y2 - y1 << 16), 16));
	}

	/**
	 * Sets a copy of text into a throwaway wrapping TextBox of the given width and returns the
	 * height the box takes.
	 */
	public static int measureText(CharString text, MediaPlayer style, int width)
	{
		final CharString copy = new CharString(text, 0);
		final TextBox box = new TextBox();
		box.setStyle(style);
		box.setSize((short) width, (short) 0);
		box.setWrap(true);
		box.setText(copy);
		return box.height;
	}

	/**
	 * The first row and column count and the box ends at w - 1 and h - 1, so contains(0, 0, 10,
	 * 10, 9, 9) is true and the point (10, 0) is outside.
	 */
	public static boolean contains(short x, short y, short w, short h, short px, short py)
	{
		if (x <= px && px <= x + w - 1 && y <= py && py <= y + h - 1)
		{
			return true;
		}

		return false;
	}

	/**
	 * Event -2 puts dialog on the menu's view chain, keeping the old view in dialog.below; other
	 * events keep the current view. The panel is flushed before the dialog receives -111.
	 */
	public static void showDialog(byte style, Layer dialog, int event)
	{
		final SelectMenu menu = getSelectMenu();
		if (event == -2)
		{
			dialog.below = menu.view;
			menu.view = dialog;
		}
		menu.style = style;
		menu.refresh();
		GameLogic.panel().flush();
		dialog.handleEvent(menu.view, -111, event);
	}

	private static void copyGeometry(Sprite source, Sprite target)
	{
		target.moveTo(source.x, source.y);
		target.setSize(source.width, source.height);
		target.setVisible(source.visible);
		target.layer = source.getLayer();
		target.setOwner(source.parent);
	}

	/**
	 * Returns the size of the last record, or 0 if it cannot be read; opening with create true
	 * makes an empty store when none exists.
	 */
	public static int recordSize(CharString name)
	{
		int size = 0;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(toJavaString(name), true);
			size = store.getRecordSize(store.getNextRecordID() - 1);
		}
		catch (Exception e)
		{
		}
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
		return size;
	}

	public static short[] rect(short x, short y, short w, short h)
	{
		final short[] arr = new short[4];
		arr[0] = x;
		arr[1] = y;
		arr[2] = w;
		arr[3] = h;
		return arr;
	}

	public static short[] copyTriple(short[] src, short[] dst)
	{
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		return dst;
	}

	/**
	 * Replaces the vector's contents with count values read from the state, each cast to Watcher.
	 */
	public static void readWatchers(GameState state, Vector watchers)
	{
		final int count = state.readInt();
		clearVector(watchers);
		ensureCapacity(count, watchers);
		for (int i = 0; i < count; i++)
		{
			addWatcher(asWatcher(state.fetchValue((byte) 0, true, false)), watchers);
		}
	}

	/**
	 * Chaining an action is checked before ending the turn; the result is null when neither
	 * applies.
	 */
	public static Outcome currentOutcome()
	{
		final BattleState battle = GameLogic.state();
		Outcome outcome = null;
		if (battle.canChainAction())
		{
			outcome = new Outcome(2);
		}
		else if (battle.shouldEndTurn())
		{
			outcome = new Outcome(1);
		}
		return outcome;
	}

	/**
	 * Variants 0 and 1 add an offset; any other variant projects with none.
	 */
	public static int shiftProject(int x, int y, int variant)
	{
		int dx = 0;
		int dy = 0;
		if (variant == 0)
		{
			dx = -12;
			dy = 22;
		}
		else if (variant == 1)
		{
			dx = 18;
			dy = -33;
		}
		return GameLogic.projectWithOffset(x, y, dx, dy);
	}

	public static int[] snapshot(int[] values)
	{
		final int[] copy = new int[3];
		copy[0] = GameLogic.intArrayFirst(values);
		copy[1] = secondValue(values);
		copy[2] = GameLogic.intArrayThird(values);
		return copy;
	}

	/**
	 * 2^62 / value shifted down by 62 - 2 * shift gives 1 / value in the same fixed-point form,
	 * and value must not be 0. With shift 16 and value 131072 (2.0): 2^62 / 2^17 = 2^45, shifted
	 * by 30 gives 32768 (0.5).
	 */
	private static int reciprocalShift(int shift, int value)
	{
		bumpCounter();
		return GameLogic.countedInt((int) (4611686018427387904L / value >> 62 - 2 * shift));
	}

	/**
	 * Computes value / divisor with shift fraction bits, widening to long so value << shift keeps
	 * its high bits; shift 16, value 65536 and divisor 131072 give 32768.
	 */
	public static int divideShifted(int divisor, int shift, int value)
	{
		bumpCounter();
		return GameLogic.countedInt((int) (((long) value << shift) / divisor));
	}

	/**
	 * Applies the setup's palette to animations 65 and 66 of one resource state, then binds the
	 * timers over that state.
	 */
	public static void applySetup(Setup setup)
	{
		final GameState state = openState(204825);
		final Animation front = readAnimation(state, 66);
		final Animation back = readAnimation(state, 65);
		final Palette palette = setup.palette;
		back.applyPalette(palette);
		front.applyPalette(palette);
		AppHost.getTimers().bindRange(state, 14, 60, 2);
	}

	public static int indexOfState(ListView list, int value)
	{
		final int count = list.size();
		for (int i = 0; i < count; i++)
		{
			if (list.itemAt(i).state == value)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Euclid's algorithm with alternating remainders; b must not be 0 on entry. gcd(110, 100): 110
	 * % 100 = 10 and 100 % 10 = 0, so the result is 10.
	 */
	public static long gcd(long a, long b)
	{
		do
		{
			a %= b;
			if (a == 0L)
			{
				return b;
			}
			b %= a;
		}
		while (b != 0L);
		return a;
	}

	/**
	 * Goes through a temporary copy, so each object keeps its identity and only the contents
	 * change.
	 */
	private static void swap(CharString first, CharString second)
	{
		final CharString saved = new CharString(second, 4);
		second.trimmedCopy(first);
		first.trimmedCopy(saved);
	}

	private static int angleTo(CharString path, short x, short y, ScrollView map)
	{
		final int position = map.positionOf(GameLogic.lastCharOf(path));
		return counted(angleBetween(x, y, GameLogic.highHalf(position), lowShort(position)));
	}

	public static int rightCellOf(Painter painter)
	{
		final short x = painter.getClipX();
		final short y = painter.getClipY();
		return unprojectY((short) ((short) (x + painter.getClipW()) + 92), (short) (y - 80));
	}

	/**
	 * Codes 48 to 57 map to 17 to 26, code 8 to 10, 35 to 15 and 42 to 16; any other code gives 0.
	 */
	public static int keyCodeIndex(int key)
	{
		if (key >= 48 && key <= 57)
		{
			return key - 48 + 17;
		}
		switch (key)
		{
			case 8:
				return 10;
			case 35:
				return 15;
			case 42:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * Includes both ends; when low equals high, low is returned without drawing a random number.
	 */
	public static short randomBetween(short low, short high)
	{
		if (high == low)
		{
			return low;
		}

		return (short) (low + GameLogic.nextRandom(true) % (high - low + 1));
	}

	/**
	 * Wraps into low..high inclusive: wrap(12, 0, 9) is 2 and wrap(-1, 0, 9) is 9.
	 */
	public static int wrap(int value, int low, int high)
	{
		final int range = high - low + 1;
		int offset = (value - low) % range;
		if (offset < 0)
		{
			offset += range;
		}
		return offset + low;
	}

	public static void offsetAlong(SpriteGroup container, int axis, short amount)
	{
		short dx = 0;
		short dy = 0;
		if (axis == 0)
		{
			dx = amount;
		}
		else
		{
			dy = amount;
		}
		offsetChildren(container, dx, dy);
	}

	/**
	 * 0 gives 0 and 31 upward give 6; values in between cycle through 1 to 5, so 6 gives 1 and 30
	 * gives 5.
	 */
	public static int tierOf(short value)
	{
		int tier;
		if (value >= 31)
		{
			tier = 6;
		}
		else if (value == 0)
		{
			tier = 0;
		}
		else
		{
			tier = (value - 1) % 5 + 1;
		}
		return tier;
	}

	// Offset for alignment mode: 0 none, 1 centered, otherwise far edge.
	public static short align(byte mode, short outer, short inner)
	{
		// outer 100 and inner 40 give 30 for mode 1 and 60 for other nonzero modes.
		short offset = 0;
		if (mode != 0)
		{
			offset = (short) (outer - inner);
			if (mode == 1)
			{
				offset >>= 1;
			}
		}
		return offset;
	}

	/**
	 * key names an application property that holds the product; the value "NULL" reports failure
	 * without any request.
	 */
	private static boolean requestPurchase(CharString key, boolean supported, GameAudio audio)
	{
		final CharString product = GameLogic.appProperty(key);
		if (product.contentEquals(fromJavaString("NULL")))
		{
			return false;
		}
		return submitRequest(product, supported, audio);
	}

	public static int randomRange(int low, int high)
	{
		if (high == low)
		{
			return low;
		}

		// Like randomBetween, includes both ends, and low == high returns low at once.
		return low + randomValue() % (high - low + 1);
	}

	/**
	 * Pops at least once, then keeps popping until the top has the given type or the stack is
	 * empty; a screen of that type stays on top.
	 */
	public static void popUntil(int type, ScreenStack stack)
	{
		do
		{
			stack.pop();
		}
		while (topScreen(stack) != null && topScreen(stack).type != type);
	}

	public static void moveChildren(SpriteGroup from, SpriteGroup to)
	{
		// Always moves child 0, as many times as there were children at the start, relying on each
		// setOwner to take it out of from.
		for (int i = from.childCount() - 1; i >= 0; i--)
		{
			from.childAtIndex(0).setOwner(to);
		}
	}

	private static void fillRange(CharString text, int value, int start, int end)
	{
		// Fills start and end inclusive, from end down to start.
		for (; end >= start; end--)
		{
			text.storeValue(value, end);
		}
	}

	private static byte[] readOptionalBytes(GameState state, byte[] data)
	{
		// The length short is read in every case.
		final short length = state.readShort();
		if (GameState.alwaysTrue())
		{
			data = state.readBytes(GameLogic.countedInt(length));
		}
		return data;
	}

	/**
	 * Kinds 0 and 2 give 2 columns, kind 1 gives 3, and any other kind 6.
	 */
	public static int columnsFor(int kind)
	{
		int columns;
		if (kind != 0 && kind != 2)
		{
			if (kind == 1)
			{
				columns = 3;
			}
			else
			{
				columns = 6;
			}
		}
		else
		{
			columns = 2;
		}
		return columns;
	}

	/**
	 * Kinds 0 and 1 pack 136 by 123 and other kinds 121 by 107, with the width in the high half.
	 */
	public static int packedSizeFor(int kind)
	{
		int width;
		int height;
		if (kind != 0 && kind != 1)
		{
			width = 121;
			height = 107;
		}
		else
		{
			width = 136;
			height = 123;
		}
		return pack((short) width, (short) height);
	}

	public static InventorySlot[] newSlots(int count)
	{
		final InventorySlot[] slots = new InventorySlot[count];
		for (int i = 0; i < count; i++)
		{
			slots[i] = new InventorySlot(2);
		}
		return slots;
	}

	public static StatBlock[] newStatsArray(int count)
	{
		final StatBlock[] stats = new StatBlock[count];
		for (int i = 0; i < count; i++)
		{
			stats[i] = new StatBlock(0);
		}
		return stats;
	}

	// Walks the parent chain from node; true if ancestor is reached before -1.
	public static boolean isAncestor(byte node, byte ancestor)
	{
		final byte[] parents = GameLogic.parents;
		// A node counts as its own ancestor, and reaching -1 ends the walk.
		for (; node != ancestor; node = parents[node])
		{
			if (node == -1)
			{
				return false;
			}
		}
		return true;
	}

	public static MediaPlayer[] newPlayers(int count)
	{
		final MediaPlayer[] players = new MediaPlayer[count];
		for (int i = 0; i < count; i++)
		{
			players[i] = new MediaPlayer(1);
		}
		return players;
	}

	/** The application version is 1.0.0, the MIDlet-Version of the descriptor. */
	public static int majorVersion()
	{
		return 1;
	}

	public static int minorVersion()
	{
		return 0;
	}

	public static int buildVersion()
	{
		return 0;
	}

	/** Number of entries in the supported-locale code list (GameLogic.localeCodes). */
	public static int codeCount()
	{
		return GameLogic.localeCodes.length;
	}

	public static LookupTable lookupTable()
	{
		return GameLogic.lookupTable;
	}

	/** The in-game view (play field and play screen) shared with the turn state machine. */
	public static GameContext getContext()
	{
		return GameLogic.gameData.context;
	}

	/** The play screen of the running game (GameLogic.newScreen keeps it). */
	public static PlayScreen screen()
	{
		return GameLogic.playScreen;
	}

	/** The question supply of the session. */
	public static Pool pool()
	{
		return GameLogic.gameData.pool;
	}

	/** Returns 0 when a equals b, -1 when a is smaller and 1 when a is larger. */
	public static int compare(int a, int b)
	{
		if (a < b)
		{
			return -1;
		}
		if (a > b)
		{
			return 1;
		}
		return 0;
	}

	/** Loads ctx with a record holding only the given flags (0: no flags). */
	public static void useContext(int flags, Context ctx)
	{
		ctx.load(new Record(flags));
	}

	/**
	 * Board sprite for a square's category value: the seven base sprites are the six categories
	 * and the wildcard (6). Any other value gives 29, which is never drawn.
	 */
	public static int spriteIndexFor(int value)
	{
		if (value < 0 || value > 6)
		{
			return 29;
		}
		return value;
	}

	/**
	 * How the links of a table board square are laid out, by its kind (Grid.cellType): plain
	 * path squares (kinds 0 and 1) have two links, slot 0 forward and slot 1 back; the goal (8)
	 * has none; every other kind has one link in slot 0.
	 */
	public static int neighborMode(int kind)
	{
		if (kind == 0 || kind == 1)
		{
			return 2;
		}
		if (kind == 8)
		{
			return 0;
		}
		return 1;
	}

	/** Packed screen point of the round-board square at (sector, ring), as the 3D view draws it. */
	public static int screenPointOf(int sector, int ring)
	{
		return projectPoint(scaledCosine(sector, ring), scaledSine(sector, ring), zeroFixed());
	}

	/** Packs a round-board square's sector (0..41) and ring (0..6). */
	public static int pairFor(int sector, int ring)
	{
		return pack((short) sector, (short) ring);
	}

	public static Entity toEntity(Object value)
	{
		return (Entity) value;
	}

	/** Int entry index of resource table id. */
	public static int lookupValue(int id, int index)
	{
		return openState(id).getInt(index);
	}

	/** How many levels value lies away from target, in either direction. */
	public static int rankDistance(short value, int target)
	{
		return GameLogic.absIndex(target - value);
	}
}
