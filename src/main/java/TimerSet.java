/**
 * The global set of numbered animation timers (GameData.timers; GameController.timers()). Each slot
 * has a play position in ms, a rate in 16.16 fixed point (65536 plays at normal speed, a negative
 * rate plays backwards towards 0), an optional duration, and the clip bound to it (a Curve or a
 * single Dialog channel, bound from a layout chunk). The set is a Watcher: every clock tick
 * (onEvent(time, dt)) moves the running slots and applies their clips. A slot reaches its end at
 * its duration (or, without one, at the bound clip's length); when a duration is set, the clip is
 * stretched to it. A slot started with stopAtEnd stops running there; otherwise it holds the end
 * frame and keeps running until it is stopped. isDone tells whether a slot has reached its end.
 */
public final class TimerSet extends Watcher
{
    public static final int SIZE = 32;

    /**
     * The most recently constructed set; the static methods act on it.
     */
    private static TimerSet current;

    public Object[] clips = new Object[SIZE];
    public int[] positions = new int[SIZE];
    public int[] rates = new int[SIZE];
    public int[] durations = new int[SIZE];
    public boolean[] running = new boolean[SIZE];
    public boolean[] stopAtEnd = new boolean[SIZE];

    public TimerSet()
    {
        current = this;
    }

    public static boolean isRunning(int id)
    {
        return current.running[id];
    }

    /**
     * Sets the play length of slot id in ms; 0 goes back to the bound clip's own length.
     */
    public static void setDuration(int id, int ms)
    {
        current.durations[id] = ms;
    }

    /**
     * Changes the rate of slot id without moving it.
     */
    public static void setRate(int id, int rate)
    {
        current.rates[id] = rate;
    }

    public final void start(int id, int rate)
    {
        // A negative rate starts at the end and plays back towards 0.
        startAt(id, rate, rate < 0 ? lengthOf(id) : 0);
        this.stopAtEnd[id] = false;
    }

    public final void startRepeat(int id, int rate, boolean stopAtEnd)
    {
        start(id, rate);
        // start clears stopAtEnd, so it has to be set afterwards.
        this.stopAtEnd[id] = stopAtEnd;
    }

    public final void startAt(int id, int rate, int position)
    {
        this.rates[id] = rate;
        this.positions[id] = position;
        this.running[id] = true;
        this.stopAtEnd[id] = false;
        // The clip is applied at once, so the start frame shows before the next tick.
        applyAt(id);
    }

    /**
     * Halts slot id and rewinds it to its start frame.
     */
    public final void stop(int id)
    {
        this.running[id] = false;
        this.positions[id] = 0;
        // Rewinds to 0 even for a negative rate, where 0 is the end frame.
        applyAt(id);
    }

    /**
     * Halts slot id where it is.
     */
    public final void cancel(int id)
    {
        this.running[id] = false;
    }

    /**
     * Moves slot id to its end frame.
     */
    public final void finish(int id)
    {
        // The slot's running flag is left as it is.
        this.positions[id] = this.rates[id] < 0 ? 0 : lengthOf(id);
        applyAt(id);
    }

    /**
     * Plays slot id again from its start, at its last rate.
     */
    public final void restart(int id)
    {
        this.positions[id] = this.rates[id] < 0 ? lengthOf(id) : 0;
        this.running[id] = true;
        applyAt(id);
    }

    /**
     * Lets slot id run on from where it stands.
     */
    public final void resume(int id)
    {
        this.running[id] = true;
    }

    public final boolean isDone(int id)
    {
        if (this.rates[id] < 0)
            return this.positions[id] <= 0;
        return this.positions[id] >= lengthOf(id);
    }

    /**
     * Binds the clip in slot entry of state to timer slot id.
     */
    public final void bindResource(GameState state, int id, int entry)
    {
        this.clips[id] = state.getSlot(entry);
    }

    /**
     * Binds count clips, from slot entry of state on, to the timer slots from id on.
     */
    public final void bindRange(GameState state, int id, int entry, int count)
    {
        for (int i = 0; i < count; i++)
            bindResource(state, id + i, entry + i);
    }

    /**
     * Halts count slots from id on and drops their clips.
     */
    public final void clearRange(int id, int count)
    {
        // No bounds check: id + count must not pass SIZE (32).
        for (int i = id; i < id + count; i++)
        {
            this.running[i] = false;
            this.positions[i] = 0;
            this.clips[i] = null;
        }
    }

    public final void onEvent(int time, int delta)
    {
        for (int id = 0; id < SIZE; id++)
        {
            if (!this.running[id])
                continue;
            int length = lengthOf(id);
            // rate is 16.16, e.g. delta 40 at rate 98304 (1.5) moves 60 ms; the long keeps the
            // product from overflowing.
            int pos = this.positions[id] + (int) ((long) delta * this.rates[id] >> 16);
            boolean atEnd = false;
            // A slot of length 0 reaches its end on its first tick.
            if (pos >= length && this.rates[id] >= 0)
            {
                pos = length;
                atEnd = true;
            }
            else if (pos <= 0 && this.rates[id] < 0)
            {
                pos = 0;
                atEnd = true;
            }
            this.positions[id] = pos;
            // Without stopAtEnd the slot keeps running and applies its end frame again on each
            // tick.
            if (atEnd && this.stopAtEnd[id])
                this.running[id] = false;
            applyAt(id);
        }
    }

    private int clipLength(int id)
    {
        Object clip = this.clips[id];
        if (clip instanceof Curve)
            return ((Curve) clip).length();
        if (clip instanceof Dialog)
            return ((Dialog) clip).length();
        // Unbound slots and other clip types have length 0.
        return 0;
    }

    private int lengthOf(int id)
    {
        // A positive duration wins; 0 or less falls back to the clip's own length.
        if (this.durations[id] > 0)
            return this.durations[id];
        return clipLength(id);
    }

    // Applies the bound clip at the slot's position, scaled from the slot's duration to the clip's
    // own length when they differ.
    private void applyAt(int id)
    {
        Object clip = this.clips[id];
        // An unbound slot still moves its position but applies nothing.
        if (clip == null)
            return;
        int time = this.positions[id];
        int own = clipLength(id);
        int length = lengthOf(id);
        if (length > 0 && own != length)
            time = (int) ((long) time * own / length);
        if (clip instanceof Curve)
            ((Curve) clip).apply(time);
        else if (clip instanceof Dialog)
            ((Dialog) clip).apply(time);
    }
}
