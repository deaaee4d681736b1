/**
 * Progress of a cheat-code key sequence for its KeySequenceDetector: counts the correct trigger keys
 * in a row and remembers when the last one came.
 */
public final class KeyTimer
{
    public KeySequenceDetector owner;
    public int steps;
    public int lastTime;

    public final void advance()
    {
        this.steps++;
        // The time of the latest correct key, from the game clock, so the gap to the next key can
        // be measured.
        this.lastTime = GameLogic.currentClock().time;
    }

    public final void reset()
    {
        this.steps = 0;
        this.lastTime = 0;
    }
}
