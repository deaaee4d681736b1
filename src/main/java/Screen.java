/**
 * Base of all screens: one screen shows the layout held in resource chunk `key`. The
 * ScreenDispatcher loads the chunk, runs the hooks below in order and ticks the screen while it is
 * shown; the screen's sprites are held by a Layer on the host, which passes their events to
 * onMessage.
 *
 * Phases: 0 hidden, 1 load asked, 2 loading, 3 opening (waits for canContinue), 4 covered by a
 * modal follower, 6 active (takes input), 7 uncovered (waits for canContinue), 8 closing (waits for
 * canClose).
 */
public class Screen
{
    public static final int PHASE_HIDDEN = 0;
    public static final int PHASE_LOAD = 1;
    public static final int PHASE_LOADING = 2;
    public static final int PHASE_OPENING = 3;
    public static final int PHASE_COVERED = 4;
    public static final int PHASE_ACTIVE = 6;
    public static final int PHASE_UNCOVERED = 7;
    public static final int PHASE_CLOSING = 8;

    public int type;
    public int key;
    public int phase;
    public int flags;
    /** The loaded chunk `key`; null while the screen is not loaded. */
    public GameState content;
    /** The root sprite of the layout: the first slot of the chunk. */
    public Sprite root;
    /** The layer that shows the screen; null while the screen is not shown. */
    public Layer frame;
    public DefaultScreen footer;
    public Sprite highlight;
    public boolean locked;
    public Controller controller;
    private StreamSlot slot;

    public Screen(int type, int key)
    {
        this.type = type;
        this.key = key;
        this.footer = new DefaultScreen(this);
    }

    public final void addFlag(int flag)
    {
        this.flags |= flag;
    }

    public final boolean hasFlag(int flag)
    {
        return (this.flags & flag) != 0;
    }

    /**
     * Asks for a phase change. Phase 1 reloads a shown screen: it is taken down and built again
     * from its chunk, which picks up changed data.
     */
    public final void setState(int phase)
    {
        // A shown screen is taken down first, so the next update() opens and builds a fresh chunk
        // instead of building over the old content; takeDown leaves phase 0, which the next line
        // overrides.
        if (phase == PHASE_LOAD && this.content != null)
        {
            this.takeDown();
        }
        this.phase = phase;
    }

    public final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public final void setController(Controller controller)
    {
        this.controller = controller;
    }

    /** True while the screen is shown and takes input. */
    public final boolean isActive()
    {
        return this.phase == PHASE_ACTIVE && !this.locked;
    }

    /**
     * Runs the steps that need no loaded content: phase 1 asks for the chunk, phase 2 waits for it
     * and then builds the screen. Returns true once the content is there.
     */
    public final boolean update()
    {
        if (this.phase == PHASE_LOAD)
        {
            // This falls through to the phase-2 check below in the same call, so a chunk that is
            // ready at once is built without waiting a frame. The slot is released in takeDown.
            this.slot = GameController.loadStream(this.key);
            this.phase = PHASE_LOADING;
        }
        if (this.phase == PHASE_LOADING)
        {
            // Until the chunk is ready the dispatcher gets false and does not tick the screen.
            if (!GameController.isReady(this.slot))
            {
                return false;
            }
            this.content = GameController.openState(this.key);
            this.build();
            this.phase = PHASE_OPENING;
        }
        // Phase 0 and the load phases give false; every phase after building gives true while the
        // content is held.
        return this.content != null;
    }

    private void build()
    {
        // Order matters: initContent reads the root slot and load the slots after it, and the root
        // must be set before it becomes the layer's content. refresh runs before show so the
        // screen appears with current data; onOpen runs last, with the screen on view.
        this.initContent();
        this.load();
        Layer layer = this.frame;
        if (layer == null)
        {
            // A layer is created only when none is attached; takeDown drops it, so each build
            // after a takeDown gets a new one.
            layer = new Layer();
            this.frame = layer;
        }
        layer.screen = this;
        layer.setContent(this.root);
        this.refresh();
        layer.show();
        this.onOpen();
    }

    /** Leaves the screen: hides it, then drops its content and the chunk. */
    public final void takeDown()
    {
        // releaseList and unload run only for a built screen, before the content reference is
        // cleared.
        if (this.content != null)
        {
            this.releaseList();
            this.unload();
        }
        Layer layer = this.frame;
        if (layer != null)
        {
            layer.hide();
            layer.setContent((Sprite) null);
            layer.screen = null;
            this.frame = null;
        }
        this.content = null;
        this.root = null;
        if (this.slot != null)
        {
            GameController.releaseStream(this.slot);
            this.slot = null;
        }
        // clear() runs on every call, also when nothing was loaded or the screen was already down.
        // Phase 0 is set last, so the dispatcher sees the screen gone only after everything is
        // released.
        this.clear();
        this.phase = PHASE_HIDDEN;
    }

    /**
     * Per-frame step while the content is loaded (also while closing; the dispatcher takes the
     * screen down after the tick once canClose holds). Opening waits for the intro (canContinue)
     * and then activates the saved selection.
     */
    public void tick(int time, int dt)
    {
        switch (this.phase)
        {
            // Phases 3 and 7 end here once canContinue holds; phases 4 and 8 are left alone, so a
            // covered or closing screen never becomes active by ticking.
            case PHASE_OPENING:
            case PHASE_UNCOVERED:
                if (this.canContinue())
                {
                    this.activateSelected();
                    this.phase = PHASE_ACTIVE;
                }
                break;
            default:
                break;
        }
    }

    /** Starts leaving the screen; the dispatcher shows the next one after canClose. */
    public final void close()
    {
        // A hidden screen has nothing to close.
        if (this.phase == PHASE_HIDDEN)
        {
            return;
        }
        // Still in phase 1 or 2: there is nothing to play out, so the screen goes straight to
        // phase 0 and its slot is released.
        if (this.content == null)
        {
            this.takeDown();
            return;
        }
        // onHide runs once, even when close is called again while closing.
        if (this.phase != PHASE_CLOSING)
        {
            this.phase = PHASE_CLOSING;
            this.onHide();
        }
    }

    /** A modal screen stays on view under the next one. */
    public final void cover()
    {
        this.phase = PHASE_COVERED;
        this.showLast();
    }

    public final void uncover()
    {
        this.phase = PHASE_UNCOVERED;
        this.resetToLast();
    }

    /**
     * Commands of this screen: -107 is the back key. Everything else goes to the command
     * controller; returns true when the command was used.
     */
    public boolean applyEffect(int command)
    {
        if (command == -107)
        {
            // onCancel runs for every back key, also when the key is then refused.
            this.onCancel();
            ScreenStack stack = ScreenDispatcher.stack();
            // Back only becomes -79 for the top screen of a stack deeper than one. On the last
            // screen, or on a screen not on top, it is refused and the controller never sees it.
            if (stack != null && stack.depth() > 1 && stack.top == this)
            {
                command = -79;
            }
            else
            {
                return false;
            }
        }
        GameController commands = AppHost.getRoot();
        if (commands == null)
        {
            return false;
        }
        return commands.handle(command);
    }

    /**
     * Events of the screen's sprites and keys that reach its layer. A clicked toggle (-125 with
     * value 0) runs the selection (-106) when it is the selected item of its list, otherwise its
     * own action id; the back key (key up of action 6) runs -107; up/down/left/right move the
     * selection.
     */
    public boolean onMessage(Sprite source, int event, int value)
    {
        // The controller sees every event, also while the screen is locked or not active; only the
        // handling below is gated.
        GameController.onSpriteEvent(this, source, event, value);
        if (!this.isActive())
        {
            return false;
        }
        if (event == -125 && value == 0 && source instanceof ToggleControl)
        {
            ToggleControl toggle = (ToggleControl) source;
            ListView list = Screen.listOf(toggle);
            if (list != null && list.selected >= 0 && list.itemAt(list.selected) == toggle)
            {
                return this.applyEffect(-106);
            }
            // A toggle with state 0 has no action, so the click is not used.
            return toggle.state != 0 && this.applyEffect(toggle.state);
        }
        if (event == -121 && value == 6)
        {
            return this.applyEffect(-107);
        }
        if (event == -119 || event == -120)
        {
            return Screen.moveSelection(source, value);
        }
        return false;
    }

    /**
     * Up/left (1, 3) and down/right (2, 4) move the selection of the list that holds the sprite
     * and give the new item the focus; left and right on a row with options (kinds -10 and -12)
     * move its option list instead.
     */
    public static boolean moveSelection(Sprite source, int action)
    {
        // Actions 1 and 3 give -1, 2 and 4 give +1; fire, back and other values give 0 and are not
        // used.
        int step = action == 1 || action == 3 ? -1 : action == 2 || action == 4 ? 1 : 0;
        if (step == 0)
        {
            return false;
        }
        // Only left and right (3, 4) reach an option list, which is child 1 of the row; up and
        // down on such a row still move the outer list.
        if (action > 2 && source instanceof ToggleControl && GameLogic.isNumbered((ToggleControl) source))
        {
            ListView options = (ListView) ((ToggleControl) source).childAtIndex(1);
            options.setSelection(options.selected + step, true);
            return true;
        }
        ListView list = Screen.listOf(source);
        // An empty list, or a sprite outside any list, leaves the key unused.
        if (list == null || list.size() == 0)
        {
            return false;
        }
        list.setSelection(list.selected + step, true);
        // The item is read back after setSelection, so the focus goes to whatever index the list
        // settled on.
        ToggleControl item = list.itemAt(list.selected);
        if (item != null)
        {
            item.activate();
        }
        return true;
    }

    /** The nearest list that holds the sprite, or null. */
    private static ListView listOf(Sprite sprite)
    {
        for (Sprite s = sprite; s != null; s = s.parent)
        {
            if (s instanceof ListView)
            {
                return (ListView) s;
            }
        }
        return null;
    }

    /**
     * Puts the text into the n-th text sprite (TextView or TextBox) of the layout, counted in
     * slot order.
     */
    public static void putText(GameState content, CharString text, int n)
    {
        if (content == null)
        {
            return;
        }
        for (int i = 0; i < content.slotCount; i++)
        {
            Object slot = content.getSlot(i);
            if (slot instanceof TextView || slot instanceof TextBox)
            {
                // n counts the text sprites to skip: n = 2 fills the third one. With fewer text
                // sprites nothing is written; an n of 0 or less fills the first.
                if (n-- > 0)
                {
                    continue;
                }
                if (slot instanceof TextView)
                {
                    GameController.layoutTextView((TextView) slot, text);
                }
                else
                {
                    ((TextBox) slot).setText(text);
                }
                return;
            }
        }
    }

    /** The text style of the screen's labels. */
    public MediaPlayer createDisplay()
    {
        return GameController.getDefaultPlayer();
    }

    /**
     * The content is there: the root sprite is read as the first slot in order (getSlot(-1)), and
     * subclasses read the following slots the same way.
     */
    public void initContent()
    {
        // This reset makes getSlot(-1) read from the first slot, also when a screen is built
        // again.
        this.content.index = 0;
        this.root = GameLogic.asWidget(this.content.getSlot(-1));
    }

    /** After initContent: subclasses load their own data. */
    public void load()
    {
    }

    /** Brings the shown data up to date; runs before the screen is shown. */
    public void refresh()
    {
    }

    /** The screen is on view. */
    public void onOpen()
    {
    }

    /** True once the intro of the screen has ended. */
    public boolean canContinue()
    {
        return true;
    }

    /** Gives the focus to the screen's content. */
    public void activateSelected()
    {
        Layer layer = this.frame;
        if (layer != null && layer.content != null)
        {
            layer.content.activate();
        }
    }

    public void onCancel()
    {
    }

    /** The screen starts to leave. */
    public void onHide()
    {
    }

    /** True once the screen may be taken down. */
    public boolean canClose()
    {
        return true;
    }

    /** Drops the references into the content before it goes. */
    public void releaseList()
    {
    }

    /** Mirror of load. */
    public void unload()
    {
    }

    /** The screen is gone. */
    public void clear()
    {
    }

    public boolean isModal()
    {
        return false;
    }

    /** Covered by the next screen (modal screens only). */
    public void showLast()
    {
    }

    /** On top again after being covered. */
    public void resetToLast()
    {
    }
}
