import java.util.Vector;

/**
 * Session store of objects that live while a form is open; GameLogic.popForm clears it when the form
 * closes.
 */
public final class Store
{
    public Vector items = new Vector();

    public final void clear()
    {
        // Keeps the Vector itself; only its elements are dropped.
        this.items.removeAllElements();
    }
}
