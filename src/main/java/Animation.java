/**
 * Animation channel read from a resource (type tag 88). With a palette set (a board theme, see
 * GameController.applySetup) every sampled value is an index into the palette and the target gets
 * the colour instead (split into two shorts: items[0] high 16 bits, items[1] low 16 bits).
 */
public final class Animation extends Dialog
{
    public Palette palette;

    public final void read(GameState state)
    {
        readFrom(state);
    }

    public final void applyPalette(Palette palette)
    {
        this.palette = palette;
    }

    public final void apply(int time)
    {
        if (this.palette == null)
        {
            super.apply(time);
            return;
        }
        short[] t = this.track;
        if (t == null)
            return;
        GameController.sampleTrack(time, this.sample, t);
        int[] colors = this.palette.colors;
        // An index outside the palette takes the nearest end: -3 gives entry 0, and 20 with 16
        // colours gives entry 15.
        int index = this.sample[0];
        if (index < 0)
            index = 0;
        else if (index >= colors.length)
            index = colors.length - 1;
        int color = colors[index];
        // The colour is split into two shorts: 0x00FF8040 gives 0x00FF for items[0] and 0x8040 for
        // items[1].
        this.sample[0] = color >> 16;
        this.sample[1] = color & 0xffff;
        // Copies the colour halves into items and passes them to the target, as a plain channel
        // would.
        invalidate();
    }
}
