/**
 * The app host: root of the sprite tree and base of AppHost. It keeps the stack of shown layers
 * (`view` is the top one, each links to the one `below`), the clock of the main loop and the key
 * remapping, turns keys and pointer input into sprite events, and creates the screen dispatcher.
 *
 * Keys: the raw action from GameView goes to the cheat-code detector first; then it is remapped
 * (setRemap; 0 drops the key), offered to the turn state machine while the game scene is active,
 * and sent as event -119 (down) or -121 (up) with the action as value to the focused sprite, or to
 * the top layer when nothing has the focus. Logical actions: 1 up, 2 down, 3 left, 4 right,
 * 5 fire, 6 back.
 * Pointer: press -117, drag -116 on the sprite entered (-114 on the one left), release -118; in
 * the game scene a release goes to the turn state machine first (gameTap).
 */
public class SelectMenu extends SpriteGroup
{
    public static final int REMAP_SIZE = 32;

    public Layer view;
    /** Set once the top layer has been dismissed; input is dropped until the next refresh. */
    public boolean dismissed;
    /** 0: only the top layer is on view; 1: the top layer is drawn over the one below. */
    public byte style;
    public Clock clock;
    public ScreenDispatcher dispatcher;
    private final int[] remap = new int[REMAP_SIZE];
    private Sprite pressed;

    /**
     * Sets the host up: clock, default key table, the global references to the host, and the
     * screen dispatcher attached to the command controller.
     */
    public final void init()
    {
        this.clock = new Clock();
        // The table starts as identity, so keys not set below keep their own number; key 0 stays 0
        // and is dropped unless it is remapped.
        for (int i = 0; i < REMAP_SIZE; i++)
        {
            this.remap[i] = i;
        }
        // Several raw keys share an action: 7, 13 and 22 all give fire (5).
        this.setRemap(7, 5);
        this.setRemap(13, 5);
        this.setRemap(14, 6);
        this.setRemap(19, 1);
        this.setRemap(25, 2);
        this.setRemap(21, 3);
        this.setRemap(23, 4);
        this.setRemap(22, 5);
        GameLogic.selectMenu = this;
        Session session = GameLogic.session();
        if (session != null)
        {
            session.selectMenu = this;
        }
        this.setBounds((short) 0, (short) 0, (short) 360, (short) 612);

        ScreenStack stack = GameLogic.gameData.screens;
        if (stack == null)
        {
            stack = new ScreenStack();
            GameLogic.gameData.screens = stack;
        }
        this.dispatcher = new ScreenDispatcher(stack);
        this.dispatcher.register();
        GameController root = AppHost.getRoot();
        if (root != null)
        {
            root.attach(this.dispatcher, stack);
        }
        // The sound/feedback controller (AppHost.getSoundController) acts on the same screens (onSoundChanged, onResumed).
        GameController sound = AppHost.getSoundController();
        // The sound controller is attached only when it differs from the root, so one controller
        // never gets the dispatcher twice.
        if (sound != null && sound != root)
        {
            sound.attach(this.dispatcher, stack);
        }
        this.register();
    }

    /** Every layer takes the host's size. */
    public void layout()
    {
        for (Layer l = this.view; l != null; l = l.below)
        {
            l.setSize(this.width, this.height);
        }
    }

    public final void setRemap(int action, int mapped)
    {
        if (action >= 0 && action < REMAP_SIZE)
        {
            this.remap[action] = mapped;
        }
    }

    private int mapAction(int action)
    {
        if (action >= 0 && action < REMAP_SIZE)
        {
            return this.remap[action];
        }
        // Keys outside 0 to 31 pass through unchanged.
        return action;
    }

    /** Frame tick from the clock; subclasses do their per-frame work in onTick. */
    public void onEvent(int time, int dt)
    {
        KeySequenceDetector detector = GameLogic.gameData.detector;
        if (detector != null)
        {
            detector.tick(time, dt);
        }
        this.onTick(time, dt);
    }

    public void onTick(int time, int dt)
    {
    }

    /** Runs after the session was reset. */
    public void onEnter()
    {
    }

    /** The display was regained after an interruption. */
    public void onResumed()
    {
    }

    /** The sound setting changed. */
    public void onSoundChanged()
    {
    }

    /** Leaves the application. */
    public void quit()
    {
        GameLogic.quitGame();
    }

    /**
     * Puts the layers on view again after the stack changed: with style 0 only the top layer is a
     * child of the host, with style 1 every layer is, the top one last (drawn over the others).
     */
    public final void refresh()
    {
        // Only Layer children are removed; other children of the host stay. next is read before
        // the child is unlinked.
        for (Sprite child = this.firstChild; child != null;)
        {
            Sprite next = child.next;
            if (child instanceof Layer)
            {
                this.removeChild(child);
                child.parent = null;
                child.next = null;
            }
            child = next;
        }
        int n = 0;
        for (Layer l = this.view; l != null; l = l.below)
        {
            n++;
        }
        Layer[] layers = new Layer[n];
        int i = 0;
        for (Layer l = this.view; l != null; l = l.below)
        {
            layers[i++] = l;
        }
        // Style 0 shows layers[0], the top one. Layers are added from the bottom up, so the top
        // one is added last. With no layers, min(1, 0) - 1 is -1 and nothing is added.
        int shown = this.style == 0 ? 1 : n;
        for (i = Math.min(shown, n) - 1; i >= 0; i--)
        {
            layers[i].setOwner(this);
        }
        // This ends dismissal and forgets the press, so a later release goes to the sprite under
        // the pointer rather than one from the old view.
        this.dismissed = false;
        this.pressed = null;
        GameLogic.repaintNeeded = true;
    }

    /** Takes the top layer off the view stack. */
    public final void closeForm()
    {
        Layer top = this.view;
        if (top == null)
        {
            return;
        }
        this.view = top.below;
        // The link is cut so the removed layer no longer holds the rest of the stack.
        top.below = null;
        if (top.parent == this)
        {
            top.setOwner((SpriteGroup) null);
        }
        this.refresh();
    }

    /** Closes the form layers (those without a screen) that lie over the current screen. */
    public final void hideMenu()
    {
        // The loop stops at the first layer that belongs to a screen; refresh runs even when
        // nothing was closed.
        while (this.view != null && this.view.screen == null)
        {
            this.closeForm();
        }
        this.refresh();
    }

    /**
     * Resets what the session shows once new data is in: forms are closed and the current screen
     * is built again from its chunk.
     */
    public final void resetSession()
    {
        this.hideMenu();
        Screen screen = ScreenDispatcher.current();
        if (screen != null && screen.phase != Screen.PHASE_HIDDEN)
        {
            // Phase 1 on a built screen takes it down and loads its chunk again (see setState).
            screen.setState(Screen.PHASE_LOAD);
        }
        this.onEnter();
    }

    public final boolean hasSize(int w, int h)
    {
        return this.width == w && this.height == h;
    }

    /** Scrolls the whole view by delta (position is the new absolute scroll). */
    public final void scroll(int position, int delta)
    {
        this.moveBy((short) 0, (short) delta);
    }

    public final void onKey(int key, boolean down)
    {
        if (this.dismissed)
        {
            return;
        }
        KeySequenceDetector detector = GameLogic.gameData.detector;
        // While a code is typed the detector takes the releases; the presses must not reach the
        // screens either (a digit 5 would press the focused item and leave it held down).
        if (detector != null && (detector.onKey(key, down) || detector.matching))
        {
            return;
        }
        int action = this.mapAction(key);
        if (action == 0)
        {
            return;
        }
        if (this.gameKey(action, down))
        {
            return;
        }
        int event = down ? -119 : -121;
        Sprite target = Sprite.focus;
        // The focused sprite is used only while it is in this host's tree. Focus left in a removed
        // layer falls back to the top layer.
        if (target != null && this.holds(target))
        {
            this.deliver(target, event, action);
            return;
        }
        Layer top = this.view;
        if (top != null)
        {
            // When the top layer does not use the event, the host handles it with the top layer as
            // source.
            if (!top.handleEvent(top, event, action))
            {
                this.handleEvent(top, event, action);
            }
            return;
        }
        this.handleEvent(this, event, action);
    }

    /**
     * While the game scene (screen type 30) is active, keys go to the turn state machine first,
     * fire and back as the slots of commands -106 and -107; a back key it does not use opens the
     * in-game menu (-36).
     */
    private boolean gameKey(int action, boolean down)
    {
        Screen screen = ScreenDispatcher.current();
        StateMachine machine = GameLogic.gameData.machine;
        // Only the active game scene takes this path; a locked or not yet active screen gets keys
        // the normal way.
        if (screen == null || screen.type != 30 || !screen.isActive())
        {
            return false;
        }
        // code starts as the action. Fire and back become command slots, and the directions become
        // turn codes: up 1 -> 2, down 2 -> 3, left 3 -> 0, right 4 -> 1.
        int code = action;
        if (action == 5)
        {
            code = GameController.slotForAction(-106);
        }
        else if (action == 6)
        {
            code = GameController.slotForAction(-107);
        }
        else if (action >= 1 && action <= 4)
        {
            // the turn states' direction codes: 0 left, 1 right, 2 up, 3 down
            code = action <= 2 ? action + 1 : action - 3;
        }
        // A pressed key goes to the running state as a button (StateMachine.onButton ->
        // GameLogic.handleKey); onKeyDown/onKeyUp are the key-independent hooks.
        if (machine != null && (down ? machine.onKeyDown(code) || machine.onButton(code) : machine.onKeyUp(code)))
        {
            // On a press, onButton is asked only when onKeyDown did not take the key; a release
            // goes to onKeyUp alone.
            return true;
        }
        if (action == 6)
        {
            // The back key is always used here. The menu opens on release only, so one press and
            // release opens it once.
            if (!down)
            {
                screen.applyEffect(-36);
            }
            return true;
        }
        return false;
    }

    public final void onPointer(int type, int x, int y)
    {
        if (this.dismissed)
        {
            return;
        }
        short px = (short) x;
        short py = (short) y;
        // Hits are searched in the top layer only, or in the host when no layer is shown.
        // Coordinates are cut to short.
        Sprite hit = this.view != null ? this.view.childAt(px, py) : this.childAt(px, py);
        switch (type)
        {
            case 9:
                this.pressed = hit;
                this.deliver(hit, -117, 0);
                break;
            case 10:
                // Drag events are sent only when the pointer crosses onto another sprite: -114 to
                // the one left, -116 to the one entered.
                if (hit != this.pressed)
                {
                    this.deliver(this.pressed, -114, 0);
                    this.pressed = hit;
                    this.deliver(hit, -116, 0);
                }
                break;
            case 11:
                // The release goes to the sprite the drag last entered, or to the pressed one when
                // there was no drag. It falls back to the sprite under the pointer.
                hit = this.pressed != null ? this.pressed : hit;
                if (!this.gameTap(hit, px, py))
                {
                    this.deliver(hit, -118, 0);
                }
                this.pressed = null;
                break;
            default:
                break;
        }
    }

    /**
     * While the game scene is active, a tap goes to the turn state machine first, as keys do: on
     * an answer cell as the slot of the cell's command (-108, -109, -110); off the buttons as a
     * point of the board (a path's end square picks or takes that path, elsewhere the camera pans).
     */
    private boolean gameTap(Sprite target, short x, short y)
    {
        Screen screen = ScreenDispatcher.current();
        StateMachine machine = GameLogic.gameData.machine;
        if (screen == null || screen.type != 30 || !screen.isActive() || machine == null)
        {
            return false;
        }
        for (Sprite s = target; s != null; s = s.parent)
        {
            // The first BoardCell or ToggleControl above the target decides. A cell sends its
            // kind's slot; another button leaves the tap to the normal release.
            if (s instanceof BoardCell)
            {
                return machine.onButton(GameController.slotForAction(((BoardCell) s).kind));
            }
            if (s instanceof ToggleControl)
            {
                return false;
            }
        }
        // the point in the board's own space: less the positions and scroll offsets above it
        ScrollView board = GameController.screen().field.selector();
        // For example, a tap at x 100 on a board at x 10, whose parent sits at x 20 scrolled by
        // offsetX 5, gives 100 - 10 - (20 - 5) = 75. The host's own position is not subtracted.
        int px = x - board.x;
        int py = y - board.y;
        for (SpriteGroup g = board.parent; g != null && g != this; g = g.parent)
        {
            px -= g.x - g.offsetX;
            py -= g.y - g.offsetY;
        }
        return machine.onPointer(GameController.pack((short) px, (short) py));
    }

    /** The sprite gets the event first, then its listener and the groups above it. */
    private void deliver(Sprite target, int event, int value)
    {
        // A null target (a press on nothing) gets no event. sendEvent runs only when the sprite
        // itself did not use the event.
        if (target != null && !target.handleEvent(target, event, value))
        {
            target.sendEvent(target, event, value);
        }
    }

    /** True when the sprite is in the shown tree of this host. */
    private boolean holds(Sprite sprite)
    {
        for (Sprite s = sprite; s != null; s = s.parent)
        {
            if (s == this)
            {
                return true;
            }
        }
        return false;
    }
}
