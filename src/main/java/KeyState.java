/**
 * Hands key presses and releases, as internal action numbers, on to the root host. A release of
 * currentKey is held back by GameView (0, no key, unless the host sets one).
 */
public final class KeyState
{
    public int currentKey;

    /**
     * Every key goes to the root host, whatever currentKey holds.
     */
    public final void update(int key, boolean down)
    {
        ((SelectMenu) GameLogic.selectMenu).onKey(key, down);
    }
}
