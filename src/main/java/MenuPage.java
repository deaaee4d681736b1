/**
 * A page of save data kept in one RMS record store: `entries` sections (DataStream, each of the
 * same size) plus a save counter. Two pages with alternating store names exist; after both are
 * loaded the one with the higher count (the later save) is kept.
 *
 * Record layout (one record, big-endian): int count, then per section: int flag (1 = section
 * holds data), int size, size bytes.
 */
public final class MenuPage
{
    public CharString name;
    public DataStream[] entries;
    public int size;
    /** Save counter: 0 for a page never saved, one more on every save. */
    public int count;
    /** The last operation that succeeded: 0 load, 1 save (initially the value given). */
    public int lastOperation;
    /** A section was handed out for writing since the last save. */
    public boolean pending;

    public MenuPage(CharString name, int size, int entries, int selection)
    {
        this.name = name;
        this.size = size;
        this.lastOperation = selection;
        this.entries = new DataStream[entries];
        for (int i = 0; i < entries; i++)
        {
            this.entries[i] = new DataStream(size);
        }
    }

    /** Section index, rewound; mode 0 to read it, 1 to write it. */
    public final DataStream entry(int index, int mode)
    {
        final DataStream section = this.entries[index];
        section.rewind();
        if (mode == 1)
        {
            this.pending = true;
        }
        return section;
    }

    private int recordSize()
    {
        // Example: 3 sections of 100 bytes give 4 + 3 * (8 + 100) = 328 bytes, which is the count,
        // then a flag int, a size int and the bytes of each section.
        return 4 + this.entries.length * (8 + this.size);
    }

    /** Runs operation op (0 load from the record store, 1 save to it); true on success. */
    public final boolean runOperation(int op)
    {
        // lastOperation changes only on success.
        final boolean done = op == 0 ? load() : save();
        if (done)
        {
            this.lastOperation = op;
        }
        return done;
    }

    private boolean load()
    {
        final byte[] record = GameController.loadRecordBytes(this.name);
        // A missing record, or one of any other length, empties every section and counts the page
        // as never saved.
        if (record == null || record.length != recordSize())
        {
            // reset() marks every section dirty, so the next save writes the empty page.
            reset();
            this.count = 0;
            return false;
        }
        final DataStream in = new DataStream(0);
        in.buffer = record;
        in.capacity = record.length;
        this.count = in.readInt();
        for (int i = 0; i < this.entries.length; i++)
        {
            this.entries[i].load(in);
        }
        this.pending = false;
        return true;
    }

    private boolean save()
    {
        boolean changed = this.pending;
        for (int i = 0; i < this.entries.length; i++)
        {
            changed |= this.entries[i].dirty;
        }
        // When nothing was handed out and nothing is dirty, this reports success without touching
        // the store, and count stays as it is.
        if (!changed)
        {
            return true;
        }
        final DataStream out = new DataStream(recordSize());
        // count + 1 is written, but count itself rises only after the store accepts the record. A
        // failed write leaves count and pending unchanged.
        out.writeInt(this.count + 1);
        for (int i = 0; i < this.entries.length; i++)
        {
            this.entries[i].save(out);
        }
        if (GameController.recordIO(this.name, out.buffer, out.position, true) == null)
        {
            return false;
        }
        this.count++;
        this.pending = false;
        return true;
    }

    /** Empties every section. */
    public final void reset()
    {
        for (int i = 0; i < this.entries.length; i++)
        {
            final DataStream section = this.entries[i];
            for (int j = 0; j < section.capacity; j++)
            {
                section.buffer[j] = 0;
            }
            section.rewind();
            section.setHasData(false);
            section.dirty = true;
        }
    }
}
