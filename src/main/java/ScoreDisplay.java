/**
 * Screen that shows the current slot's counter and meter and owns one loaded sprite group as its
 * root.
 */
public final class ScoreDisplay extends GameScreen2
{
  public SpriteGroup root;

  public ScoreDisplay()
  {
    int resId;
    // Every resource in this screen is loaded from the state with key 221211; the id numbers below
    // only mean something within it.
    GameState state = GameController.openState(221211);
    int id = 41;
    this.root = GameLogic.containerAt(state, id);
    root.setOwner(this);
    root.activate();
    // The counter and meter both read the battle's current slot, so the root has to be attached
    // before they fill in its views.
    Actor scoreView = GameLogic.currentBattle().getCurrentSlot();
    setupCounter(scoreView);
    setupMeter(scoreView);
    id = 50;
    Sprite child = GameLogic.containerAt(state, id);
    child.setOwner(this);
    GameLogic.centerInParent(child);
    resId = 82;
    child = GameLogic.indexedAt(state, resId);
    child.setOwner(this);
    GameLogic.centerInParent(child);
    resId = 83;
    child = GameLogic.indexedAt(state, resId);
    child.setOwner(this);
    GameLogic.centerInParent(child);
  }

  public final void updateRoot()
  {
    BattleState battle = GameController.currentBattle();
    if (battle.isOnline()
     && !battle.canFinishTurn())
    {
      // Only applies while online and the turn cannot end yet; in every other case nothing here
      // changes.
      int index = battle.getCurrentLevel();
      boolean enable = true;
      setLevelFlag(index, enable);
    }
  }

  public static void setLevelFlag(int index, boolean flag)
  {
    int slot;
    FrameSprite item;
    int resId;
    GameState state = GameController.openState(221211);
    // Resource 83 shows the slot derived from the index; resource 82 is set to index 3 only when
    // shown, and when hidden it keeps its last index.
    slot = GameLogic.levelSlot(index);
    resId = 83;
    item = GameLogic.indexedAt(state, resId);
    item.setFrame(slot);
    item.setVisible(flag);
    resId = 82;
    item = GameLogic.indexedAt(state, resId);
    if (flag)
    {
      slot = 3;
      item.setFrame(slot);
    }
    item.setVisible(flag);
  }

  public final void onEnter()
  {
    boolean rebind;
    int resId;
    int key;
    int action;
    GameState state = GameController.openState(221211);
    resId = 50;
    Sprite child = GameLogic.containerAt(state, resId);
    child.setOwner(this);
    GameLogic.centerInParent(child);
    TimerSet input = GameController.currentViewer();
    action = 13;
    key = GameLogic.fixedOne();
    rebind = true;
    input.startRepeat(action, key, rebind);
  }

  public final void setPaused(boolean paused)
  {
    int slot;
    int kind;
    if (paused)
    {
      kind = GameLogic.fixedOne();
    }
    else
    {
      kind = GameController.negativeOneFixed();
    }
    // Paused binds action 24 to the max level and unpaused to the default index; if 24 is already
    // bound it is cleared rather than bound again.
    slot = GameController.counted(kind);
    TimerSet input = GameController.currentViewer();
    boolean bound = TimerSet.isRunning(24);
    if (bound)
    {
      TimerSet.setRate(24, slot);
    }
    else
    {
      boolean rebind = true;
      input.startRepeat(24, slot, rebind);
    }
  }

  public final void setupCounter(Actor slot)
  {
    GameState state = GameController.openState(221211);
    int resId = 42;
    TextBox numberView = GameLogic.labelAt(state, resId);
    int maxValue = 99;
    int rawValue = slot.aux.consecutive;
    BattleState battle = GameLogic.currentBattle();
    // When no chained action is possible the displayed count is one higher, e.g. a raw 5 shows as
    // 6, and the result is capped at 99.
    if (!battle.canChainAction())
    {
      rawValue += 1;
    }
    int clamped = GameController.minOf(rawValue, maxValue);
    int start = 0;
    CharString label = new CharString(clamped, start);
    numberView.setText(label);
  }

  public final void setupMeter(Actor slot)
  {
    GameState state = GameController.openState(221211);
    short value = slot.aux.consecutive;
    BattleState battle = GameController.currentBattle();
    // The level (0..24) and its target; the per-level bests are the profile's StatBlock counters.
    final int level = battle.getCellX();
    int threshold = GameController.readStateValue(level);
    final StatBlock bests = AppHost.getPlayer().getMotion();
    // Picks step 0, 1 or 2; key stops at 2 even when v reaches every limit, so resource 46 + key
    // stays within 46 to 48.
    int v = GameController.scaleByZoom(value, 1);
    int key = 0;
    int limit;
    // find the first of at most three steps whose limit lies above the scaled value
    while (true)
    {
      limit = GameController.compoundValue(key, threshold);
      if (v < limit || key == 2)
      {
        break;
      }
      key++;
    }

    int resId;
    resId = 45;
    TextBox filterButton = GameLogic.labelAt(state, resId);
    resId = 46 + key;
    filterButton.setText(GameLogic.textAt(state, resId));

    resId = 43;
    TextBox hintView = GameLogic.labelAt(state, resId);
    resId = 44;
    Sprite hintButton = GameLogic.labelAt(state, resId);
    boolean active;

    int cmp = GameController.compare(
            bests.getCounter(level),
            -1);
    // While the level has no stored best (-1) the step limit and the filter button show; a stored
    // best shows itself and the hint button instead, so exactly one of the two is visible.
    if (cmp == 0)
    {
      active = true;
    }
    else
    {
      active = false;
    }
    boolean pending = active;
    CharString status;
    if (active)
    {
      status = new CharString(limit, 0);
    }
    else
    {
      status = bests.openStream(level);
    }
    hintView.setText(status);

    if (!pending)
    {
      active = true;
    }
    else
    {
      active = false;
    }
    hintButton.setVisible(active);

    filterButton.setVisible(pending);
  }

  public final void onUpdate()
  {
    // Detaches the root before the base update runs.
    root.setOwner((SpriteGroup) null);
    super.onUpdate();
  }

}
