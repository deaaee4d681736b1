public final class GameState {
    public int width;
    public int cursor;
    public short tag;
    public int counter;
    public Object[] slots;
    public int index;
    public GameState[] children;
    public int slotCount;
    public byte stage = 0;
    public Object[] pool;
    public int poolSize;
    public ByteInput reader;
    public ResourceFile owner;

    /**
     * The child array is sized to count; readValue walks width entries and skips null ones.
     */
    public final void allocateChildren(int count) {
        this.width = count;
        this.children = new GameState[this.width];
    }

    public final void setChild(int i, GameState child) {
        this.children[i] = child;
    }

    /**
     * With persist the state is attached to the loader and left unread; without it, it is read at
     * once starting from stage 1.
     */
    public final void save(boolean persist) {
        if (GameLogic.forceGc) {
            Runtime.getRuntime().gc();
        }
        if (persist) {
            GameLogic.clearVector(this, GameLogic.context().loader);
            return;
        }
        this.stage = 1;
        flush();
    }

    public final void restore() {
        // An active state is detached from the loader; otherwise only its slots are cleared. Both
        // paths return stage to 0.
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
        // Stages 1 to 5 are active; 0 is idle and 6 is fully loaded.
        return (this.stage == 6 || this.stage == 0) ? false : true;
    }

    public static boolean alwaysTrue() {
        return true;
    }

    public final Object getSlot(int i) {
        // -1 reads the next slot in order and advances index.
        if (i == -1) {
            i = this.index;
            this.index = i + 1;
        }
        return this.slots[i];
    }

    public final int getInt(int i) {
        return ((Integer) getSlot(i)).intValue();
    }

    public final Object fetchValue(byte b, boolean z, boolean z2) {
        return readValue(b, z, z2);
    }

    private byte readRawByte() {
        return this.reader.readByte();
    }

    private int readRawInt() {
        return this.reader.readInt();
    }

    public final boolean readFlag() {
        GameController.bumpCounter();
        return readFlagRaw();
    }

    private boolean readFlagRaw() {
        GameController.bumpCounter();
        if (readRawByte() != (byte) 0) {
            return true;
        }
        return false;
    }

    // variable-length value: low bit of each byte marks a following byte
    private short readShortRaw() {
        byte readByte = readByte();
        // Each byte holds 7 data bits after its low flag bit; with a first byte of 0x03 the value
        // so far is 1 and a second byte follows.
        int i = readByte >> 1;
        if ((readByte & 1) != 0) {
            readByte = readByte();
            // The second byte fills bits 7 and up; the shift by 6 drops its flag bit into the
            // masked-off range.
            i = (readByte << 6) & -128 | (i & 127);
            if ((readByte & 1) != 0) {
                readByte = readByte();
                i = (readByte << 13) & -16384 | (i & 16383);
            }
        }
        // At most three bytes are read, and the result is cut to 16 bits.
        return (short) i;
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

    public final byte[] readBytes(int i) {
        GameController.bumpCounter();
        return readByteArray(i);
    }

    public final short[] readShorts(int i) {
        GameController.bumpCounter();
        return readShortArray(i);
    }

    private byte[] readByteArray(int i) {
        ByteInput input = this.reader;
        byte[] bArr = new byte[i];
        input.read(bArr, 0, i);
        return bArr;
    }

    private short[] readShortArray(int i) {
        short[] sArr = new short[i];
        for (int i2 = 0; i2 < i; i2++) {
            sArr[i2] = readShortRaw();
        }
        return sArr;
    }

    public final void markStage() {
        this.stage = 1;
    }

    public final void flush() {
        ResourceFile file = this.owner;
        file.open();
        ByteInput input = file.input;
        if (this.stage == 1) {
            // A stage 1 load seeks to this state's offset in the file first; resumed stages
            // continue from the current position.
            input.seek(file.offsets[this.tag]);
        }
        load(input);
        if (GameLogic.forceGc) {
            Runtime.getRuntime().gc();
        }
    }

    private Object readValue(byte b, boolean z, boolean z2) {
        short readShort = readShort();
        // 0 means an inline value that follows, 1 means null, and n >= 2 indexes the children's
        // slots in order, then the pool, after subtracting 2.
        if (readShort == 0) {
            return readTypedValue(b, z);
        }
        if (readShort == 1) {
            return null;
        }
        int i = 0;
        readShort = (short) (readShort - 2);
        int i2 = this.width;
        while (i < i2) {
            GameState child = this.children[i];
            if (child != null) {
                if (readShort < child.slotCount) {
                    return child.slots[readShort];
                }
                readShort = (short) (readShort - child.slotCount);
            }
            i++;
        }
        if (readShort < this.poolSize) {
            return this.pool[readShort];
        }
        // An index past every child and the pool gives null.
        return null;
    }

    private Object readTypedValue(byte b, boolean z) {
        if (z) {
            b = readByte();
        }
        // Inline values fill the pool in the order they are read, so later references can point
        // back to them.
        int i = this.counter;
        this.counter = i + 1;
        Object[] objArr = this.pool;
        Object value = GameController.readValue(this, b);
        objArr[i] = value;
        return value;
    }

    private void allocateSlots(int i) {
        this.slotCount = i;
        this.slots = new Object[this.slotCount];
    }

    public final int readInto(byte[] bArr, int i, int i2) {
        return this.reader.read(bArr, i, i2);
    }

    private void load(ByteInput input) {
        this.reader = input;
        // The flag decides stage 2 or 3; stage 2 does nothing more here.
        if (this.stage == 1) {
            if (readFlag()) {
                this.stage = 2;
            } else {
                this.stage = 3;
            }
        }
        int count = 0;
        if (this.stage == 3) {
            // The leading list of shorts is read and dropped.
            int skipCount = readInt();
            for (int i = 0; i < skipCount; i++) {
                readShort();
            }
            count = readInt();
            allocateSlots(count);
            this.poolSize = readInt();
            this.pool = new Object[this.poolSize];
            this.counter = 0;
            this.cursor = 0;
            this.stage = 4;
        }
        if (this.stage == 4) {
            // count is set only in stage 3, so entering stage 4 directly reads no slots.
            while (this.cursor < count) {
                this.slots[this.cursor] = fetchValue((byte) 0, true, true);
                this.cursor++;
            }
            this.index = 0;
            // The pool only lives while the slots load; afterwards only slots and children stay
            // reachable.
            this.pool = null;
            this.stage = 6;
        }
        this.reader = null;
    }

    public final int readCount() {
        return GameLogic.wrapInt(readRawInt());
    }
}
