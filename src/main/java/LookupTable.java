/**
 * Table of ints looked up by index; an index outside the table wraps around its length.
 */
public final class LookupTable
{
    public int[] values;

    public LookupTable(int[] values)
    {
        this.values = values;
    }

    public final int lookup(int index)
    {
        // An empty table throws, as % by zero does.
        int n = this.values.length;
        // Java's % keeps the sign of the dividend, so negative indexes are lifted into [0, n).
        int i = index % n;
        if (i < 0)
            i += n;
        // Example with length 4: index 5 reads entry 1, and index -1 reads entry 3.
        return this.values[i];
    }
}
