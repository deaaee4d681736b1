/**
 * Loads resource chunks (GameState) from the pack files and keeps them in a pool of StreamSlots.
 * AppHost.getResourceLoader().load(id, language, mode) returns a slot holding the chunk; the caller
 * gives it back with release(slot). Released chunks stay cached until the pool holds more than
 * IDLE_LIMIT unused ones; then the least recently used one is dropped.
 *
 * Files: a chunk is looked up first in the language pack "/res/&lt;code&gt;.bin", where code is the
 * language code without its region bits (language &amp; 4095, e.g. 11 for en, 9 for de), then in
 * the default language pack "/res/11.bin", then in "/res/common.bin". The numeric tables (ids
 * with bit 31 set, e.g. -2146672611) are ordinary chunks under that id, normally in common.bin.
 * Chunk ids are n * 8193 for chunk n (GameController.combineKey).
 *
 * File layout: the header described in ResourceFile, then the chunk bodies. A chunk body is what
 * GameState.load reads at the chunk's offset:
 * <pre>
 *   byte  0 (a non-zero byte marks a chunk that is never loaded)
 *   int   skipCount, then skipCount variable-length shorts (ignored; the builder writes 0)
 *   int   slotCount
 *   int   poolSize  (number of inline values in the chunk)
 *   slotCount values
 * </pre>
 * A value is a variable-length short r: 0 = an inline value follows (type byte, then the payload
 * that GameController.readValue reads for that type; it is also appended to the pool), 1 = null,
 * r &gt;= 2: reference r - 2 into the slots of the chunk's children, in header order, then into
 * the pool. A variable-length short is 1 to 3 signed bytes b0, b1, b2; bit 0 of each byte says
 * another byte follows, bits 1-7 carry 7 data bits, lowest group first, and the last byte read
 * gives the sign: one byte = b0 &gt;&gt; 1 (-64..63), two = (b0 &gt;&gt; 1 &amp; 127) | (b1 &gt;&gt; 1) &lt;&lt; 7,
 * three = (b0 &gt;&gt; 1 &amp; 127) | (b1 &gt;&gt; 1 &amp; 127) &lt;&lt; 7 | (b2 &gt;&gt; 1) &lt;&lt; 14, cut to 16 bits.
 * The children listed in the header are loaded (and held) before the chunk itself.
 * mode 0 reads the chunk at once; any other mode queues it on the loading queue
 * (GameLogic.context().loader) that the main loop drains.
 */
public final class ResourceLoader
{
    public static final int IDLE_LIMIT = 64;

    public StreamSlot[] slots = new StreamSlot[16];
    public ResourceFile[] files = new ResourceFile[16];
    public int[] indices = new int[16];
    public int[] stamps = new int[16];
    public StreamSlot[][] held = new StreamSlot[16][];
    public int size;
    public int clock;
    /** Pack files opened so far, by path. */
    public java.util.Hashtable packs = new java.util.Hashtable();

    public final StreamSlot load(int id, int language, int mode)
    {
        // Region bits dropped: language 4107 (4096 + 11) uses "/res/11.bin".
        ResourceFile file = pack("/res/" + (language & 4095) + ".bin");
        int index = file.indexOf(id);
        if (index < 0)
        {
            file = pack("/res/11.bin");
            index = file.indexOf(id);
        }
        if (index < 0)
        {
            file = pack("/res/common.bin");
            index = file.indexOf(id);
        }
        for (int i = 0; i < this.size; i++)
        {
            // Unknown chunks (index -1) are never shared; each load makes a new empty one.
            if (this.files[i] == file && this.indices[i] == index && index >= 0)
            {
                // Fresh stamp marks it as recently used; enter() counts the caller's hold.
                this.stamps[i] = ++this.clock;
                this.slots[i].enter();
                return this.slots[i];
            }
        }
        // Trim before adding, so the new entry is never the one dropped.
        trim();
        final StreamSlot slot = new StreamSlot();
        final GameState state = new GameState();
        StreamSlot[] kids = new StreamSlot[0];
        if (index < 0)
        {
            // An unknown chunk is an empty, finished one.
            state.slots = new Object[0];
            state.stage = 6;
            slot.attach(state, mode);
        }
        else
        {
            state.owner = file;
            state.tag = (short) index;
            final int[] refs = file.children[index];
            kids = new StreamSlot[refs.length];
            state.allocateChildren(refs.length);
            for (int j = 0; j < refs.length; j++)
            {
                // Children are loaded and held first; this chunk keeps them through kids and gives
                // them back only when it is trimmed.
                kids[j] = load(refs[j], language, mode);
                state.setChild(j, kids[j].stream);
            }
            slot.attach(state, mode);
            // Mode 0 reads now; any other mode queues the load for the main loop.
            if (mode == 0)
            {
                read(state, file);
            }
            else
            {
                state.startLoad(true);
            }
        }
        // Kids are kept with the entry, so trim() can release them.
        add(slot, file, index, kids);
        // This is the caller's hold, given back with release().
        slot.enter();
        return slot;
    }

    /** Reads the chunk now. A read started while another read of the same file is running uses its own reader. */
    private static void read(GameState state, ResourceFile file)
    {
        final ByteInput outer = file.input;
        // A read of this file already running keeps its reader and position; the nested read gets
        // a new reader through open().
        final boolean nested = file.reading > 0;
        if (nested)
        {
            file.input = null;
        }
        file.reading++;
        try
        {
            state.startLoad(false);
        }
        finally
        {
            // Runs even when the read throws, so the outer read gets its reader back.
            file.reading--;
            if (nested)
            {
                file.input.close();
                file.input = outer;
            }
        }
    }

    /** Gives a slot back; its chunk stays cached while the pool has room. */
    public final void release(StreamSlot slot)
    {
        // Releasing a slot nobody holds does nothing, so depth never goes below zero.
        if (slot != null && slot.depth > 0)
        {
            slot.exit();
        }
    }

    private ResourceFile pack(String path)
    {
        ResourceFile file = (ResourceFile) this.packs.get(path);
        if (file == null)
        {
            file = new ResourceFile(path);
            this.packs.put(path, file);
        }
        return file;
    }

    private void add(StreamSlot slot, ResourceFile file, int index, StreamSlot[] kids)
    {
        if (this.size == this.slots.length)
        {
            // Arrays double when full: 16, then 32.
            final int n = this.size * 2;
            final StreamSlot[] newSlots = new StreamSlot[n];
            final ResourceFile[] newFiles = new ResourceFile[n];
            final int[] newIndices = new int[n];
            final int[] newStamps = new int[n];
            final StreamSlot[][] newHeld = new StreamSlot[n][];
            System.arraycopy(this.slots, 0, newSlots, 0, this.size);
            System.arraycopy(this.files, 0, newFiles, 0, this.size);
            System.arraycopy(this.indices, 0, newIndices, 0, this.size);
            System.arraycopy(this.stamps, 0, newStamps, 0, this.size);
            System.arraycopy(this.held, 0, newHeld, 0, this.size);
            this.slots = newSlots;
            this.files = newFiles;
            this.indices = newIndices;
            this.stamps = newStamps;
            this.held = newHeld;
        }
        this.slots[this.size] = slot;
        this.files[this.size] = file;
        this.indices[this.size] = index;
        this.stamps[this.size] = ++this.clock;
        this.held[this.size] = kids;
        this.size++;
    }

    /** Drops least recently used unused chunks while more than IDLE_LIMIT are cached. */
    private void trim()
    {
        while (true)
        {
            int idle = 0;
            int oldest = -1;
            for (int i = 0; i < this.size; i++)
            {
                if (this.slots[i].depth == 0)
                {
                    idle++;
                    // The smallest stamp is the least recently used.
                    if (oldest < 0 || this.stamps[i] < this.stamps[oldest])
                    {
                        oldest = i;
                    }
                }
            }
            // Only unheld chunks count and are dropped; held ones stay however many there are.
            if (idle <= IDLE_LIMIT)
            {
                return;
            }
            final StreamSlot[] kids = this.held[oldest];
            this.slots[oldest].reset();
            this.size--;
            // The last entry fills the gap, so entries are not in use order; stamps carry the
            // order.
            this.slots[oldest] = this.slots[this.size];
            this.files[oldest] = this.files[this.size];
            this.indices[oldest] = this.indices[this.size];
            this.stamps[oldest] = this.stamps[this.size];
            this.held[oldest] = this.held[this.size];
            this.slots[this.size] = null;
            this.held[this.size] = null;
            // Children given back after the parent left the pool; now idle, they may be dropped in
            // a later pass of this loop.
            for (int j = 0; j < kids.length; j++)
            {
                release(kids[j]);
            }
        }
    }
}
