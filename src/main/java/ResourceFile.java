/**
 * One resource pack file on the classpath (see ResourceLoader for the file names and the layout).
 * The header is read when the file is first opened: the chunk ids, their byte offsets
 * (`offsets`, indexed by GameState.tag, which is the chunk's position in the header) and the ids
 * of the chunks each chunk refers to.
 *
 * Header, all ints big-endian:
 * <pre>
 *   int chunkCount
 *   chunkCount times: int chunkId, int offset (from the start of the file),
 *                     int childCount, childCount times int childChunkId
 * </pre>
 */
public final class ResourceFile
{
    public String path;
    public ByteInput input;
    public int[] ids;
    public int[] offsets;
    public int[][] children;
    /** Number of chunk reads of this file in progress (a nested read gets its own input). */
    public int reading;

    public ResourceFile(String path)
    {
        this.path = path;
        open();
        final ByteInput in = this.input;
        // A file not found has no stream: zero chunks, so exists() is false and indexOf always
        // returns -1.
        int count = in.stream != null ? in.readInt() : 0;
        this.ids = new int[count];
        this.offsets = new int[count];
        this.children = new int[count][];
        for (int i = 0; i < count; i++)
        {
            this.ids[i] = in.readInt();
            this.offsets[i] = in.readInt();
            // Child count, then that many child chunk ids.
            final int[] refs = new int[in.readInt()];
            for (int j = 0; j < refs.length; j++)
            {
                refs[j] = in.readInt();
            }
            this.children[i] = refs;
        }
    }

    /** Opens the file's reader if it is not open. */
    public final void open()
    {
        if (this.input == null)
        {
            // A nested read in ResourceLoader sets input to null for a time, so this opens a fresh
            // reader for it.
            this.input = new ByteInput(this.path);
        }
    }

    /** True when the file was found on the classpath. */
    public final boolean exists()
    {
        // A file found but with zero chunks also reads as missing.
        return this.ids.length > 0;
    }

    /** Position of the chunk in this file's header (its GameState.tag), or -1. */
    public final int indexOf(int chunkId)
    {
        // The first matching header entry wins.
        for (int i = 0; i < this.ids.length; i++)
        {
            if (this.ids[i] == chunkId)
            {
                return i;
            }
        }
        return -1;
    }
}
