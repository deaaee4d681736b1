/**
 * Base of the input hooks the root host drives besides the screens (the cheat-code detector):
 * tick gets the time and the milliseconds since the last tick, onKey every key press (down) and
 * release and returns true when it used the key.
 */
public abstract class ComponentBase
{
    public abstract void tick(int time, int elapsed);

    /**
     * Called on release as well as on press; down is false for a release.
     */
    public abstract boolean onKey(int key, boolean down);
}
