/**
 * Global operation counter: every counted helper of GameController bumps it, and GameLogic resets it
 * when its static state is initialised.
 */
public final class OpCounter
{
    /**
     * A plain static int: it is not synchronized and wraps on overflow.
     */
    public static int count;
}
