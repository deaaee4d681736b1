/**
 * Animation clip read from a resource (type tag 85): the channels (Dialog) that play together on one
 * TimerSet slot. Resource form: short channel count, then each channel as a value of tag 88 (inline or
 * a reference, GameState.fetchValue(88, false, false)).
 */
public final class Curve
{
    public Dialog[] channels;

    public final void read(GameState state)
    {
        int n = state.readShort();
        // A count of 0 gives an empty clip: apply does nothing and length is 0.
        this.channels = new Dialog[n];
        for (int i = 0; i < n; i++)
            this.channels[i] = (Dialog) state.fetchValue((byte) 88, false, false);
    }

    /**
     * Samples every channel at time (ms).
     */
    public final void apply(int time)
    {
        Dialog[] list = this.channels;
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] != null)
                list[i].apply(time);
        }
    }

    /**
     * Length in ms: the longest channel.
     */
    public final int length()
    {
        int max = 0;
        Dialog[] list = this.channels;
        for (int i = 0; i < list.length; i++)
        {
            // The clip length is the longest channel's length, or 0 when no channel has one.
            if (list[i] != null && list[i].length() > max)
                max = list[i].length();
        }
        return max;
    }
}
