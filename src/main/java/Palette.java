/**
 * Colour table (0xRRGGBB values) of a board theme. An Animation that has a palette maps each sampled
 * value through it, so the same track can be shown in different colours.
 */
public final class Palette
{
    public int[] colors;

    public Palette(int[] colors)
    {
        // The array is kept, not copied, so later changes to it show wherever this palette is
        // used.
        this.colors = colors;
    }
}
