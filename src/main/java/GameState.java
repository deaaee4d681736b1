/**
 * Reads one resource record from its owner's ResourceFile through a staged state machine: stage 1
 * seeks to the tag's offset and reads a flag, which leads either to stage 2 or to stage 3, where a
 * list of shorts is skipped and the slot count and pool size are read; stage 4 fills every slot,
 * and stage 6 marks the record done. Each value starts with a variable-length reference: 0 reads a
 * new typed value into the pool, 1 is null, and larger numbers index first through the non-null
 * children's slots in order and then into this pool. The reader and the pool are set only for the
 * length of a load, so the read methods and back references work only while load, or a
 * GameController.readValue call made from it, is running. Values are later taken by slot, or one
 * after another through getSlot(-1).
 */
public final class GameState {
    public int childCount;
    public int cursor;
    public short tag;
    public int poolCount;
    public Object[] slots;
    public int index;
    public GameState[] children;
    public int slotCount;
    /**
     * Values used here are 0 (unloaded), 1 (ready to seek), 2 and 3 (after the flag), 4 (filling
     * slots) and 6 (done).
     */
    public byte stage = 0;
    public Object[] pool;
    public int poolSize;
    public ByteInput reader;
    public ResourceFile owner;

    /**
     * The child array is sized to count; readValue walks childCount entries and skips null ones.
     */
    public final void allocateChildren(int count) {
        this.childCount = count;
        this.children = new GameState[this.childCount];
    }

    public final void setChild(int index, GameState child) {
        this.children[index] = child;
    }

    /**
     * When deferred the state is attached to the loader and left unread; otherwise it is read at
     * once starting from stage 1.
     */
    public final void startLoad(boolean deferred) {
        // With GameLogic.forceGc set, a collection runs before loading and again after each flush.
        if (GameLogic.forceGc) {
            Runtime.getRuntime().gc();
        }
        if (deferred) {
            GameLogic.enqueueState(this, GameLogic.context().loader);
            return;
        }
        this.stage = 1;
        flush();
    }

    /**
     * A state still in progress is taken off the loader and keeps its slots; a done or unloaded
     * one loses its slots. Either way it returns to stage 0.
     */
    public final void unload() {
        if (isActive()) {
            GameLogic.removeResourceFrom(this, GameLogic.context().loader);
            this.stage = 0;
            return;
        }
        this.slots = null;
        this.stage = 0;
    }

    public final boolean isDone() {
        return this.stage == 6;
    }

    public final boolean isActive() {
        return (this.stage == 6 || this.stage == 0) ? false : true;
    }

    public static boolean alwaysTrue() {
        return true;
    }

    /**
     * Slot -1 means the next slot in sequence; load resets index to 0, so the first getSlot(-1)
     * returns slots[0] and moves index to 1.
     */
    public final Object getSlot(int slot) {
        if (slot == -1) {
            slot = this.index;
            this.index = slot + 1;
        }
        return this.slots[slot];
    }

    /**
     * The cast fails when the slot holds anything other than an Integer, and unboxing fails when
     * it holds null.
     */
    public final int getInt(int slot) {
        return ((Integer) getSlot(slot)).intValue();
    }

    public final Object fetchValue(byte type, boolean typed, boolean ignored) {
        return readValue(type, typed, ignored);
    }

    private byte readRawByte() {
        return this.reader.readByte();
    }

    private int readRawInt() {
        return this.reader.readInt();
    }

    /**
     * Any nonzero byte reads as true.
     */
    public final boolean readFlag() {
        GameController.bumpCounter();
        return readFlagRaw();
    }

    private boolean readFlagRaw() {
        GameController.bumpCounter();
        if (readRawByte() != 0) {
            return true;
        }
        return false;
    }

    // variable-length value: low bit of each byte marks a following byte
    private short readShortRaw() {
        byte part = readByte();
        int value = part >> 1;
        if ((part & 1) != 0) {
            part = readByte();
            value = (part << 6) & -128 | (value & 127);
            if ((part & 1) != 0) {
                part = readByte();
                value = (part << 13) & -16384 | (value & 16383);
            }
        }
        return (short) value;
    }

    public final byte readByte() {
        GameController.bumpCounter();
        return readByteRaw();
    }

    private byte readByteRaw() {
        GameController.bumpCounter();
        return readRawByte();
    }

    public final short readShort() {
        GameController.bumpCounter();
        return readShortInner();
    }

    private short readShortInner() {
        GameController.bumpCounter();
        return readShortRaw();
    }

    public final int readInt() {
        GameController.bumpCounter();
        return readIntInner();
    }

    private int readIntInner() {
        GameController.bumpCounter();
        return readRawInt();
    }

    public final byte[] readBytes(int count) {
        GameController.bumpCounter();
        return readByteArray(count);
    }

    public final short[] readShorts(int count) {
        GameController.bumpCounter();
        return readShortArray(count);
    }

    /**
     * A new array of count bytes is filled from the current reader, so this is only usable during
     * load.
     */
    private byte[] readByteArray(int count) {
        ByteInput input = this.reader;
        byte[] bytes = new byte[count];
        input.read(bytes, 0, count);
        return bytes;
    }

    private short[] readShortArray(int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = readShortRaw();
        }
        return values;
    }

    public final void markStage() {
        this.stage = 1;
    }

    /**
     * The seek to offsets[tag] happens only at stage 1; at any other stage the read continues from
     * the input's current position.
     */
    public final void flush() {
        ResourceFile file = this.owner;
        file.open();
        ByteInput input = file.input;
        if (this.stage == 1) {
            input.seek(file.offsets[this.tag]);
        }
        load(input);
        if (GameLogic.forceGc) {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Worked example: with children holding 3, none (null) and 5 slots and a pool of 4, ref 2
     * gives the first child's slot 0, ref 6 gives the third child's slot 1 (6 - 2 - 3 = 1), and
     * ref 12 gives pool[2]; a ref past all of these gives null.
     */
    private Object readValue(byte type, boolean typed, boolean ignored) {
        short ref = readShort();
        if (ref == 0) {
            return readTypedValue(type, typed);
        }
        if (ref == 1) {
            return null;
        }
        int i = 0;
        ref = (short) (ref - 2);
        int count = this.childCount;
        while (i < count) {
            GameState child = this.children[i];
            if (child != null) {
                if (ref < child.slotCount) {
                    return child.slots[ref];
                }
                ref = (short) (ref - child.slotCount);
            }
            i++;
        }
        if (ref < this.poolSize) {
            return this.pool[ref];
        }
        return null;
    }

    /**
     * The pool slot is claimed before the nested read, so values read inside
     * GameController.readValue take later slots, and a reference back to this slot returns null
     * until the value is stored.
     */
    private Object readTypedValue(byte type, boolean typed) {
        if (typed) {
            type = readByte();
        }
        int slot = this.poolCount;
        this.poolCount = slot + 1;
        Object[] pool = this.pool;
        Object value = GameController.readValue(this, type);
        pool[slot] = value;
        return value;
    }

    private void allocateSlots(int count) {
        this.slotCount = count;
        this.slots = new Object[this.slotCount];
    }

    public final int readInto(byte[] buffer, int offset, int length) {
        return this.reader.read(buffer, offset, length);
    }

    /**
     * Stages run in order within one call: 1 moves to 2 or 3, and 3 moves to 4, and 4 moves to 6,
     * so a fresh load reads the flag, the header and all slots in one pass.
     */
    private void load(ByteInput input) {
        this.reader = input;
        if (this.stage == 1) {
            if (readFlag()) {
                this.stage = 2;
            } else {
                this.stage = 3;
            }
        }
        int count = 0;
        if (this.stage == 3) {
            // These shorts are read only to move past them; their values are discarded.
            int skipCount = readInt();
            for (int i = 0; i < skipCount; i++) {
                readShort();
            }
            count = readInt();
            allocateSlots(count);
            this.poolSize = readInt();
            this.pool = new Object[this.poolSize];
            this.poolCount = 0;
            this.cursor = 0;
            this.stage = 4;
        }
        if (this.stage == 4) {
            while (this.cursor < count) {
                // Each top-level value reads its own type byte because typed is true.
                this.slots[this.cursor] = fetchValue((byte) 0, true, true);
                this.cursor++;
            }
            this.index = 0;
            // Dropping the pool here means pool references can only be resolved while this load is
            // running.
            this.pool = null;
            this.stage = 6;
        }
        this.reader = null;
    }

    public final int readCount() {
        return GameLogic.countedInt(readRawInt());
    }
}
