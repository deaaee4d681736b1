/**
 * Result of a finished match as GameController.currentOutcome() reports it: 2 won, 1 lost.
 */
public final class Outcome
{
    public final int code;

    public Outcome(int code)
    {
        // Only 2 and 1 have a meaning; the value is not checked here.
        this.code = code;
    }
}
