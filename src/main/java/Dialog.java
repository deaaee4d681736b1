/**
 * One animation channel, and the value holder handed to Watcher.onChange. A channel drives one
 * property of its target: at each time it samples its keyframe track
 * (GameController.sampleTrack format) into `sample`, takes that as its held values (`items`) and
 * passes itself to target.onChange(property, true, this), which reads them with
 * getX/getY/getValue/getItems.
 * The other direction (set false) fills the holder from the target. A channel only drives its
 * target after show().
 *
 * Resource form (readFrom): short property, then the target (a typed value or a reference, read
 * with GameState.fetchValue(0, true, false)), then the track (a short[] under tag 89).
 */
public class Dialog
{
    public Watcher target;
    public short property;
    public short[] track;
    public short[] items = new short[4];
    public int[] sample = new int[4];
    public boolean shown;

    public final short[] getItems()
    {
        return this.items;
    }

    public final void setRect(short x, short y, short width, short height)
    {
        int[] values = this.sample;
        // Fills sample and items but does not notify the target; invalidate or show does that.
        values[0] = x;
        values[1] = y;
        values[2] = width;
        values[3] = height;
        copySample();
    }

    public final short getX()
    {
        return this.items[0];
    }

    public final short getY()
    {
        return this.items[1];
    }

    public final int getValue()
    {
        return this.items[0];
    }

    public final void setValue(int value)
    {
        this.sample[0] = value;
        // Writes both buffers directly, with items keeping the low 16 bits, and does not notify
        // the target.
        this.items[0] = (short) value;
    }

    public final void setTarget(Watcher target)
    {
        this.target = target;
    }

    /**
     * Lets the channel drive its target, and applies the values it holds now.
     */
    public final void show()
    {
        this.shown = true;
        invalidate();
    }

    /**
     * Takes the sampled values (`sample`) as the held values and passes them to the target.
     */
    public final void invalidate()
    {
        copySample();
        // Without show() or a target, only the held values change.
        if (this.shown && this.target != null)
            this.target.onChange(this.property, true, this);
    }

    private void copySample()
    {
        for (int i = 0; i < 4; i++)
            this.items[i] = (short) this.sample[i];
    }

    /**
     * Samples the track at time (ms) into the value buffer and passes it to the target.
     */
    public void apply(int time)
    {
        short[] t = this.track;
        if (t == null)
            return;
        GameController.sampleTrack(time, this.sample, t);
        invalidate();
    }

    /**
     * Play length in ms: the loop period, or the time of the last key for a track that does not
     * loop.
     */
    public final int length()
    {
        short[] t = this.track;
        // No track, or a track with no keys (t[0] == 0), has length 0.
        if (t == null || t[0] == 0)
            return 0;
        // The loop period is shifted by t[4]. For example, t[6] = 250 with shift 2 gives 1000 ms.
        if (t[6] != 0)
            return t[6] << t[4];
        // The last key time sits at t[8 + count - 1]. For example, 3 keys with t[10] = 120 and
        // shift 3 give 960 ms.
        return t[8 + t[0] - 1] << t[4];
    }

    public void readFrom(GameState state)
    {
        this.property = state.readShort();
        // The fields are read in resource order: property, target, track. Reordering these reads
        // breaks every resource.
        this.target = (Watcher) state.fetchValue((byte) 0, true, false);
        this.track = (short[]) state.fetchValue((byte) 89, false, false);
        // A channel read with a target drives it at once, without show().
        this.shown = this.target != null;
    }
}
