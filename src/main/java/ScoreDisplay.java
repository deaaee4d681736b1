/**
 * Screen that shows the current slot's counter and meter and owns one loaded sprite group as its
 * root.
 */
public final class ScoreDisplay extends GameScreen2
{
  public SpriteGroup root;

  public ScoreDisplay()
  {
    // Every resource in this screen is loaded from the state with key 221211; the id numbers below
    // only mean something within it.
    GameState state = GameController.openState(221211);
    this.root = GameLogic.containerAt(state, 41);
    root.setOwner(this);
    root.activate();
    // The counter and meter both read the battle's current slot, so the root has to be attached
    // before they fill in its views.
    Actor player = GameLogic.currentBattle().getCurrentSlot();
    setupCounter(player);
    setupMeter(player);
    Sprite child = GameLogic.containerAt(state, 50);
    child.setOwner(this);
    GameLogic.centerInParent(child);
    child = GameLogic.indexedAt(state, 82);
    child.setOwner(this);
    GameLogic.centerInParent(child);
    child = GameLogic.indexedAt(state, 83);
    child.setOwner(this);
    GameLogic.centerInParent(child);
  }

  public final void updateLevelFlag()
  {
    BattleState battle = GameController.currentBattle();
    if (battle.isOnline()
     && !battle.canFinishTurn())
    {
      // Only applies while online and the turn cannot end yet; in every other case nothing here
      // changes.
      setLevelFlag(battle.currentCellType(), true);
    }
  }

  public static void setLevelFlag(int index, boolean shown)
  {
    GameState state = GameController.openState(221211);
    // Resource 83 shows the frame derived from the index; resource 82 is set to frame 3 only when
    // shown, and when hidden it keeps its last frame.
    int frame = GameLogic.levelSlot(index);
    FrameSprite item = GameLogic.indexedAt(state, 83);
    item.setFrame(frame);
    item.setVisible(shown);
    item = GameLogic.indexedAt(state, 82);
    if (shown)
    {
      item.setFrame(3);
    }
    item.setVisible(shown);
  }

  public final void onEnter()
  {
    GameState state = GameController.openState(221211);
    Sprite child = GameLogic.containerAt(state, 50);
    child.setOwner(this);
    GameLogic.centerInParent(child);
    TimerSet timers = GameController.timers();
    timers.startRepeat(13, GameLogic.fixedOne(), true);
  }

  public final void setPaused(boolean paused)
  {
    int direction;
    if (paused)
    {
      direction = GameLogic.fixedOne();
    }
    else
    {
      direction = GameController.negativeOneFixed();
    }
    // Paused plays timer 24 forward (rate 1.0) and unpaused backward (rate -1.0); when 24 is
    // already running only its rate changes.
    int rate = GameController.counted(direction);
    TimerSet timers = GameController.timers();
    if (TimerSet.isRunning(24))
    {
      TimerSet.setRate(24, rate);
    }
    else
    {
      timers.startRepeat(24, rate, true);
    }
  }

  public final void setupCounter(Actor player)
  {
    GameState state = GameController.openState(221211);
    TextBox numberView = GameLogic.labelAt(state, 42);
    int maxValue = 99;
    int rawValue = player.aux.consecutive;
    BattleState battle = GameLogic.currentBattle();
    // When no chained action is possible the displayed count is one higher, e.g. a raw 5 shows as
    // 6, and the result is capped at 99.
    if (!battle.canChainAction())
    {
      rawValue += 1;
    }
    int clamped = GameController.minOf(rawValue, maxValue);
    numberView.setText(new CharString(clamped, 0));
  }

  public final void setupMeter(Actor player)
  {
    GameState state = GameController.openState(221211);
    short value = player.aux.consecutive;
    BattleState battle = GameController.currentBattle();
    // The level (0..24) and its target; the per-level bests are the profile's StatBlock counters.
    final int level = battle.getCellX();
    int threshold = GameController.readStateValue(level);
    final StatBlock bests = AppHost.getPlayer().getMotion();
    // Picks step 0, 1 or 2; step stops at 2 even when scaled reaches every limit, so resource
    // 46 + step stays within 46 to 48.
    int scaled = GameController.scaleByZoom(value, 1);
    int step = 0;
    int limit;
    // find the first of at most three steps whose limit lies above the scaled value
    while (true)
    {
      limit = GameController.compoundValue(step, threshold);
      if (scaled < limit || step == 2)
      {
        break;
      }
      step++;
    }

    TextBox filterButton = GameLogic.labelAt(state, 45);
    filterButton.setText(GameLogic.textAt(state, 46 + step));

    TextBox hintView = GameLogic.labelAt(state, 43);
    Sprite hintButton = GameLogic.labelAt(state, 44);
    boolean shown;

    // While the level has no stored best (-1) the step limit and the filter button show; a stored
    // best shows itself and the hint button instead, so exactly one of the two is visible.
    if (GameController.compare(bests.getCounter(level), -1) == 0)
    {
      shown = true;
    }
    else
    {
      shown = false;
    }
    boolean noBest = shown;
    CharString status;
    if (shown)
    {
      status = new CharString(limit, 0);
    }
    else
    {
      status = bests.getCounterText(level);
    }
    hintView.setText(status);

    if (!noBest)
    {
      shown = true;
    }
    else
    {
      shown = false;
    }
    hintButton.setVisible(shown);

    filterButton.setVisible(noBest);
  }

  public final void onUpdate()
  {
    // Detaches the root before the base update runs.
    root.setOwner((SpriteGroup) null);
    super.onUpdate();
  }

}
