/**
 * The two category values of the versus board (Grid kind 3): squares of kind 8 take `columns` and
 * squares of kind 7 take `rows`; 6 means wildcard. Saved with the settings record (Counter).
 */
public final class GridSize
{
    /**
     * Both start at 6, the wildcard, until the settings record sets them.
     */
    public int columns = 6;
    public int rows = 6;

    public final int columns()
    {
        return this.columns;
    }

    public final int rows()
    {
        return this.rows;
    }
}
