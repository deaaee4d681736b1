/**
 * Shows one screen at a time: dispatch() asks for a screen, the per-frame tick takes the current
 * screen down (or covers it, when it is modal) and then loads, opens and ticks the next one.
 */
public final class ScreenDispatcher extends Watcher
{
    private static ScreenDispatcher instance;

    public Screen currentScreen;
    public Screen pending;
    public ScreenStack screens;

    public ScreenDispatcher(ScreenStack screens)
    {
        this.screens = screens;
        // The last dispatcher created is the one current() and stack() report.
        instance = this;
    }

    /** The screen on view, or null. */
    public static Screen current()
    {
        return instance != null ? instance.currentScreen : null;
    }

    /** The stack the command controller works on. */
    public static ScreenStack stack()
    {
        return instance != null ? instance.screens : null;
    }

    /**
     * Asks for the screen to be shown. The same screen again is only brought up to date; a modal
     * screen on the stack is covered rather than closed, and is uncovered when it is shown again.
     */
    public final void dispatch(Screen next)
    {
        if (next == null)
        {
            return;
        }
        Screen now = this.currentScreen;
        // Asking again for the current screen while nothing is pending never closes it. A hidden
        // one is loaded on the next tick, a built one is refreshed, and one still loading is left
        // as it is.
        if (next == now && this.pending == null)
        {
            if (next.phase == Screen.PHASE_HIDDEN)
            {
                next.phase = Screen.PHASE_LOAD;
            }
            else if (next.content != null)
            {
                next.refresh();
            }
            return;
        }
        this.pending = next;
        if (now != null)
        {
            // A covered modal screen is cleared from currentScreen, so advance() switches at once.
            // A closed screen stays current until it reaches phase 0.
            if (now.isModal() && now.phase != Screen.PHASE_CLOSING && this.screens != null && this.screens.contains(now))
            {
                now.cover();
                this.currentScreen = null;
            }
            else
            {
                now.close();
            }
        }
        this.advance();
    }

    /** Moves to the pending screen once the current one is gone. */
    private void advance()
    {
        Screen now = this.currentScreen;
        if (now != null && now.phase != Screen.PHASE_HIDDEN)
        {
            return;
        }
        Screen next = this.pending;
        if (next == null)
        {
            return;
        }
        this.pending = null;
        this.currentScreen = next;
        // A covered screen keeps its content and is only uncovered. A hidden one, or one still
        // closing, is taken down and loaded anew.
        if (next.phase == Screen.PHASE_COVERED)
        {
            next.uncover();
        }
        else if (next.phase == Screen.PHASE_HIDDEN || next.phase == Screen.PHASE_CLOSING)
        {
            if (next.content != null)
            {
                next.takeDown();
            }
            next.phase = Screen.PHASE_LOAD;
        }
        // Covered screens that are no longer on the stack are taken down.
        this.dropStale();
    }

    private void dropStale()
    {
        ScreenStack stack = this.screens;
        if (stack == null)
        {
            return;
        }
        for (Layer l = GameController.getSelectMenu().view; l != null; l = l.below)
        {
            Screen s = l.screen;
            if (s != null && s != this.currentScreen && s.phase == Screen.PHASE_COVERED && !stack.contains(s))
            {
                s.takeDown();
                // At most one stale screen is taken down per call.
                return;
            }
        }
    }

    /** The frame tick: loads, ticks and closes screens. */
    public final void onEvent(int time, int dt)
    {
        Screen now = this.currentScreen;
        if (now != null)
        {
            // update() is false while loading, so the tick and the close check run only with
            // content. takeDown comes after the tick, so a closing screen still gets that frame.
            if (now.phase != Screen.PHASE_HIDDEN && now.update())
            {
                now.tick(time, dt);
                if (now.phase == Screen.PHASE_CLOSING && now.canClose())
                {
                    now.takeDown();
                }
            }
            if (now.phase == Screen.PHASE_HIDDEN && this.pending == null)
            {
                // taken down without a follower (e.g. the stack was cleared)
                Screen top = this.screens != null ? this.screens.top : null;
                // The check top != now keeps a screen that took itself down from being loaded
                // again at once.
                if (top != null && top != now)
                {
                    this.pending = top;
                }
            }
        }
        this.advance();
    }
}
