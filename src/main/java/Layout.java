/**
 * Board coordinates of every square (Grid.getLayout()): x and y of square i, in board units.
 */
public final class Layout
{
    public short[] xs;
    public short[] ys;

    public Layout(short[] xs, short[] ys)
    {
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * cell must be below the number of squares, or the array access throws.
     */
    public final short xOf(short cell)
    {
        return this.xs[cell];
    }

    public final short yOf(short cell)
    {
        return this.ys[cell];
    }
}
