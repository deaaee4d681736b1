/*
 * Keeps the open screens in a Vector, with the last element as the top one and `top` cached to
 * match. The dispatcher checks `contains` and `top`, and the back key needs a `depth` above 1.
 */
import java.util.Vector;

/**
 * The stack of open screens; `top` is the one on view (or the next to show).
 */
public final class ScreenStack
{
    public Screen top;
    private final Vector screens = new Vector();

    public final void push(Screen screen)
    {
        if (screen == null)
        {
            return;
        }
        this.screens.addElement(screen);
        this.top = screen;
    }

    public final Screen pop()
    {
        int n = this.screens.size();
        if (n == 0)
        {
            return null;
        }
        Screen screen = (Screen) this.screens.elementAt(n - 1);
        this.screens.removeElementAt(n - 1);
        // With [A, B], pop removes B, returns it and makes A the top; popping the last one leaves
        // `top` null.
        this.top = n > 1 ? (Screen) this.screens.elementAt(n - 2) : null;
        return screen;
    }

    public final void clear()
    {
        this.screens.removeAllElements();
        this.top = null;
    }

    public final int depth()
    {
        return this.screens.size();
    }

    public final boolean contains(Screen screen)
    {
        return this.screens.contains(screen);
    }
}
