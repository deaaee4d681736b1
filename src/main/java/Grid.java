/**
 * Cell data either comes from the kind 1 formulas or is read from the little-endian record table
 * in records; most accessors switch on kind between the two.
 */
public final class Grid {
    /**
     * Kind 1 computes cells from group, ring and position; every other value reads records, and
     * kind 3 also adds the primary and secondary counts to save data.
     */
    public byte kind;
    public int primaryCount;
    public int secondaryCount;
    /**
     * Header words sit at byte offsets 2 (the cell count), 4, 6, 8 and 10; every read is a
     * little-endian word or a single byte taken at an offset into this array.
     */
    public byte[] records;

    public final short findNeighbor(short cell, boolean forward) {
        return chooseNeighbor(cell, forward);
    }

    private short fetchNeighbor(short cell, int slot) {
        return readNeighborLink(cell, slot);
    }

    public final int xOf(short cell) {
        return readCellX(cell);
    }

    public final int yOf(short cell) {
        return readCellY(cell);
    }

    /**
     * This constructor also overwrites the static GameLogic.globalValue shared with every Grid,
     * and it leaves records null and both counts at 0.
     */
    public Grid(int value, int kind) {
        this.kind = (byte) kind;
        setGlobal(value);
    }

    public final int headerWord6() {
        return readHeaderWord6();
    }

    public final int headerWord8() {
        return readHeaderWord8();
    }

    public final int headerWord10() {
        return readHeaderWord10();
    }

    /**
     * Used by resolveType: the fixed type for a category 8 cell applies only while primaryCount is
     * exactly 6.
     */
    private boolean primaryNotSix() {
        return isPrimaryNotSix();
    }

    private boolean secondaryNotSix() {
        return isSecondaryNotSix();
    }

    public final boolean hasSevenOrEight() {
        return hasSpecialTile();
    }

    public final int headerWord4() {
        return readHeaderWord4();
    }

    private int readType(short cell) {
        return readTypeByte(cell);
    }

    private int readCategoryByte(short cell) {
        return readStoredCategoryByte(cell);
    }

    /**
     * Kind 3 maps 7 and 8 to the counts before the 6 rule; other kinds apply only the 6 rule, so
     * for kind 2 a value 8 stays 8.
     */
    private int resolveValue(int value) {
        int result;
        if (kind != 3) {
            result = adjustValue(value);
        } else {
            result = resolveCount(value);
        }
        return result;
    }

    /**
     * Reads the raw category byte, before any count or 6 substitution.
     */
    private boolean hasSpecialTile() {
        boolean found = false;
        // The scan covers every cell from cellCount() - 1 down to 0 and does not stop at the first
        // match.
        for (short s = (short) (cellCount() - 1); s >= 0; --s) {
            final int category = readCategoryByte(s);
            if (category == 7 || category == 8) {
                found = true;
            }
        }
        return found;
    }

    private boolean checkOpen(short cell) {
        return isOpenByKind(cell);
    }

    // little-endian 16-bit value
    private short readShortAt(int offset) {
        // Worked example: bytes 0x34 then 0x12 give 0x1234; a word of 0x8000 or more comes back
        // negative.
        return (short) ((records[offset + 0] & 0xff) << 0 | (records[offset + 1] & 0xff) << 8);
    }

    private boolean checkClosed(short cell) {
        return isClosedByKind(cell);
    }

    private int readRawCategory(short cell) {
        return rawCategoryByKind(cell);
    }

    private static int roundLinkCount(short cell) {
        return GameController.columnsFor(GameLogic.slotType(cell));
    }

    private int readStoredLinkCount(short cell) {
        // Each cell record holds the x word at offset 0, the y word at 2, the type, category and
        // link count bytes at 4, 5 and 6, then two-byte link slots from offset 7.
        return readByteFrom(recordStart(cell) + 6);
    }

    private byte readRecordCategory(short cell) {
        return readByteFrom(recordStart(cell) + 5);
    }

    private int readSectorRing(short cell) {
        return sectorRingByKind(cell);
    }

    private byte readByteAt(int offset) {
        return records[offset];
    }

    /**
     * Clears the record table before setting the counts, so a Grid built this way has no table
     * until records is assigned.
     */
    private void setCounts(int primary, int secondary) {
        clearData();
        primaryCount = primary;
        secondaryCount = secondary;
    }

    private short linkAt(short cell, int slot) {
        return linkByKind(cell, slot);
    }

    private boolean isPlainPathCell(short cell) {
        return GameController.isBelowTwo(cellType(cell));
    }

    private static int roundScreenPoint(short cell) {
        return GameController.screenPointOf(GameLogic.levelSpan(cell), GameController.tierOf(cell));
    }

    private static int defaultPoint() {
        return GameController.pack((short) 0, (short) 16);
    }

    private int readLinkCount(short cell) {
        return linkCountByKind(cell);
    }

    /**
     * For kind 3, a stored 7 first becomes secondaryCount in readStoredCategory; if that count is
     * itself 8, resolveCount then turns it into primaryCount.
     */
    private int readCategory(short cell) {
        return resolveValue(rawCategory(cell));
    }

    // 3-bit values packed ten to an int
    private static int bitsOf(final short n) {
        // Worked example: n = 23 reads codeTable[2], shifts it right by 9 and keeps the low three
        // bits.
        return GameLogic.codeTable[n / 10] >> n % 10 * 3 & 7;
    }

    private int readStoredCategory(short cell) {
        // A category byte of 7 stands for secondaryCount and 8 for primaryCount; any other value is
        // returned unchanged.
        int result = readCategoryByte(cell);
        if (result == 7) {
            result = secondaryCount;
        } else if (result == 8) {
            result = primaryCount;
        }
        return result;
    }

    private static short roundCentreCell() {
        return GameController.getDefaultOffset();
    }

    private static short tableCentreCell() {
        return 1;
    }

    /**
     * Cell 0 steps to cell 5 * direction + 1, so directions 0, 1 and 2 give 1, 6 and 11. Group 1
     * moves its angle by one for directions 0 and 1 and drops one ring for any other; group 2, and
     * group 0 on ring 6, only move their angle; every other cell goes out a ring for direction 0
     * and in a ring otherwise, with ring 1 going to ring 0 at position 0.
     */
    private short stepCell(final short cell, final int direction) {
        short next;
        if (cell == 0) {
            next = (short) (5 * direction + 1);
        }
        else {
            final int group = GameLogic.slotType(cell);
            int ring = GameController.tierOf(cell);
            int position = GameLogic.levelSpan(cell);
            if (group == 1) {
                if (direction == 0) {
                    position = GameController.wrapAngle(position, 1);
                }
                else if (direction == 1) {
                    position = GameController.wrapAngle(position, -1);
                }
                else {
                    --ring;
                }
            }
            else if (group != 2 && (group != 0 || ring != 6)) {
                if (direction == 0) {
                    ++ring;
                }
                else if (ring == 1) {
                    ring = 0;
                    position = 0;
                }
                else {
                    --ring;
                }
            }
            else if (direction == 0) {
                position = GameController.wrapAngle(position, 1);
            }
            else {
                position = GameController.wrapAngle(position, -1);
            }
            next = GameLogic.toSlot(position, ring);
        }
        return next;
    }

    private short readStoredLink(final short cell, final int slot) {
        return this.readShortFrom(this.linkSlotOffset(cell, slot));
    }

    private int readCellX(short cell) {
        return readStoredX(cell);
    }

    private int readHeaderWord10() {
        return readShortFrom(10);
    }

    private static int roundSectorRing(short cell) {
        return GameController.pairFor(GameLogic.levelSpan(cell), GameController.tierOf(cell));
    }

    private static int defaultPair() {
        return GameController.pack((short) 0, (short) 16);
    }

    private static boolean isNotGroupTwo(short cell) {
        boolean result = false;
        // The result is true for every group except 2, the mirror of isGroupTwo.
        if (GameLogic.slotType(cell) != 2) {
            result = true;
        }
        return result;
    }

    private static boolean isSupported() {
        return GameLogic.featureEnabled();
    }

    private void saveState(DataStream stream) {
        writeByMode(stream);
    }

    private static void applyStatic(final DataStream stream) {
        if (stream.hasData) {
            GameLogic.globalValue = stream.readInt();
        }
    }

    private void applyCounts(final DataStream stream) {
        if (stream.hasData) {
            // Only applied when the stream reports saved data, in the order writeCounts wrote it:
            // primary first, then secondary.
            this.primaryCount = stream.readByte();
            this.secondaryCount = stream.readByte();
        }
    }

    private boolean checkFree(short cell) {
        return isFreeByKind(cell);
    }

    private static int zeroValue() {
        return 0;
    }

    private static int oneValue() {
        return 1;
    }

    private static int globalCounter() {
        return GameLogic.globalValue;
    }

    private short chooseNeighbor(short cell, boolean forward) {
        // Mode 2 chooses slot 0 or 1 by direction, mode 0 has no neighbour, and any other mode has
        // one, at slot 0, only when forward matches GameLogic.isAllowed().
        int mode = GameController.neighborMode(cellType(cell));
        short result;
        switch (mode) {
            case 2:
                int slot = 1;
                if (forward) {
                    slot = 0;
                }

                result = fetchNeighbor(cell, slot);
                break;
            case 0:
                result = -1;
                break;
            default:
                result = GameLogic.isAllowed() == forward ? fetchNeighbor(cell, 0) : -1;
        }

        return result;
    }

    private short readCentreCell() {
        return centreCellByKind();
    }

    private static int roundCellCount() {
        return 73;
    }

    private int readStoredCellCount() {
        return readShortFrom(2);
    }

    private void clearData() {
        records = null;
        records = null;
    }

    /**
     * With the shared global value at 0 only group 1 is open; any other value also opens groups 0
     * and 3.
     */
    private static boolean isRoundOpen(short cell) {
        int group = GameLogic.slotType(cell);
        boolean result;
        if (GameLogic.globalValue == 0) {
            result = group == 1;
        } else {
            result = group == 0 || group == 1 || group == 3;
        }
        return result;
    }

    private static boolean falseValue() {
        return false;
    }

    private int readScreenPoint(short cell) {
        return screenPointByKind(cell);
    }

    private int readHeaderWord8() {
        return readShortFrom(8);
    }

    // offset table of cell records starts at byte 16
    private int readRecordStart(short cell) {
        return readShortFrom(16 + cell * 2);
    }

    private int readStoredCategoryByte(short cell) {
        return categoryByteOf(cell);
    }

    private int readCellY(short cell) {
        return readStoredY(cell);
    }

    private int readHeaderWord6() {
        return readShortFrom(6);
    }

    /**
     * The offset just past the last link slot, where the neighbour links begin.
     */
    private int linksEnd(short cell) {
        return linkSlotOffset(cell, linkCount(cell));
    }

    private int readTypeByte(short cell) {
        return readByteFrom(recordStart(cell) + 4);
    }

    private int readCellCount() {
        return cellCountByKind();
    }

    /**
     * globalValue is static and shared by every Grid, so the two-argument constructor changes it
     * for every instance.
     */
    private static void setGlobal(int value) {
        GameLogic.globalValue = value;
    }

    private void loadState(DataStream stream) {
        applyByMode(stream);
    }

    private boolean isSecondaryNotSix() {
        boolean result = false;
        if (this.secondaryCount != 6) {
            result = true;
        }

        return result;
    }

    private static boolean isGroupTwo(short cell) {
        boolean result = false;
        if (GameLogic.slotType(cell) == 2) {
            result = true;
        }
        return result;
    }

    private static boolean debugEnabled() {
        return GameController.isDebug();
    }

    private boolean isPrimaryNotSix() {
        boolean result = false;
        if (this.primaryCount != 6) {
            result = true;
        }

        return result;
    }

    private int readTableFlag() {
        return tableFlagByKind();
    }

    /**
     * Worked example: record start 40 with 3 links ends the links at 40 + 7 + 6 = 53; neighbour
     * mode -1 adds one byte to 54, so slot 1 is read at 56.
     */
    private short readNeighborLink(short cell, int slot) {
        int offset = neighborBase(cell);
        if (GameController.neighborMode(cellType(cell)) == -1) {
            offset++;
        }
        return readShortFrom(offset + slot * 2);
    }

    private short readRecordY(short cell) {
        return readShortFrom(recordStart(cell) + 2);
    }

    /**
     * Kind 1 saves only the shared global value as one int; applyStatic reads it back only when
     * the stream has data.
     */
    private static void writeStatic(final DataStream stream) {
        stream.writeInt(GameLogic.globalValue);
        stream.setHasData(true);
    }

    /**
     * Only the low byte of each count is written, so values outside a byte's range do not
     * round-trip.
     */
    private void writeCounts(final DataStream stream) {
        stream.writeLowByte(primaryCount);
        stream.writeLowByte(secondaryCount);
        stream.setHasData(true);
    }

    private int resolveType(short cell) {
        int result = readType(cell);
        int cellCategory = readCategoryByte(cell);
        // A category 7 cell takes type 2 and a category 8 cell takes type 8 only when its count is
        // exactly 6; otherwise the byte at record offset 4 is used.
        if (cellCategory == 7 && !secondaryNotSix()) {
            result = 2;
        } else if (cellCategory == 8 && !primaryNotSix()) {
            result = 8;
        }
        return result;
    }

    private int readHeaderWord4() {
        return readShortFrom(4);
    }

    private short readRecordX(short cell) {
        return readShortFrom(recordStart(cell) + 0);
    }

    /**
     * Worked example: record start 40, slot 2 gives offset 40 + 7 + 4 = 51.
     */
    private int slotOffset(short cell, int slot) {
        return recordStart(cell) + 7 + slot * 2;
    }

    /**
     * Used for kind 3; the values 7 and 8 become the stored counts before the 6 substitution is
     * applied.
     */
    private int resolveCount(int value) {
        int result;
        if (value == 7) {
            result = secondaryCount;
        } else if (value == 8) {
            result = primaryCount;
        } else {
            result = adjustValue(value);
        }
        return result;
    }

    /**
     * A 6 is replaced by a fresh GameLogic.randomCategory() result on each call, so category() can
     * differ between two calls for the same cell.
     */
    private static int adjustValue(int value) {
        if (value == 6) {
            value = GameLogic.randomCategory();
        }
        return value;
    }

    /**
     * Table grids always report false here, while kind 1 answers from the cell's group and the
     * shared global value.
     */
    public final boolean isOpen(short cell) {
        return checkOpen(cell);
    }

    /**
     * For table grids the answer depends only on GameController.isDebug(), not on the cell.
     */
    public final boolean isClosed(short cell) {
        return checkClosed(cell);
    }

    public final int rawCategory(short cell) {
        return readRawCategory(cell);
    }

    private int linkCountByKind(short cell) {
        int result;
        switch (kind) {
        case 1:
            result = roundLinkCount(cell);
            break;
        default:
            result = readStoredLinkCount(cell);
        }
        return result;
    }

    public final int sectorRing(short cell) {
        return readSectorRing(cell);
    }

    public final short linkedCell(short cell, int slot) {
        return linkAt(cell, slot);
    }

    private int screenPointByKind(short cell) {
        int result;
        switch (kind) {
        case 1:
            result = roundScreenPoint(cell);
            break;
        default:
            result = defaultPoint();
        }
        return result;
    }

    public final int linkCount(short cell) {
        return readLinkCount(cell);
    }

    public final int category(short cell) {
        return readCategory(cell);
    }

    /**
     * Kind 1 takes three bits from the packed code table, so it yields 0 to 7 with no count
     * substitution.
     */
    private int rawCategoryByKind(short cell) {
        int result;
        switch (kind) {
        case 1:
            result = bitsOf(cell);
            break;
        default:
            result = readStoredCategory(cell);
        }
        return result;
    }

    private short centreCellByKind() {
        short result;
        switch (kind) {
        case 1:
            // Kind 1 takes its centre cell from GameController.getDefaultOffset(); all other kinds use 1.
            result = roundCentreCell();
            break;
        default:
            result = tableCentreCell();
        }
        return result;
    }

    private short linkByKind(short cell, int slot) {
        short result;
        switch (kind) {
        case 1:
            result = stepCell(cell, slot);
            break;
        default:
            result = readStoredLink(cell, slot);
        }
        return result;
    }

    private int sectorRingByKind(short cell) {
        int result;
        switch (kind) {
        case 1:
            result = roundSectorRing(cell);
            break;
        default:
            result = defaultPair();
        }
        return result;
    }

    private boolean isFreeByKind(short cell) {
        boolean result;
        switch (kind) {
        case 1:
            result = isNotGroupTwo(cell);
            break;
        default:
            result = isSupported();
        }
        return result;
    }

    /**
     * Kinds other than 1 and 3 read nothing from the stream.
     */
    private void applyByMode(DataStream stream) {
        switch (kind) {
        case 1:
            applyStatic(stream);
            break;
        case 3:
            applyCounts(stream);
        }
    }

    /**
     * For table grids this follows GameLogic.featureEnabled() for every cell; kind 1 treats every
     * group but 2 as free.
     */
    public final boolean isFreeCell(short cell) {
        return checkFree(cell);
    }

    /**
     * Kind 1 yields 0 and any other kind 1.
     */
    private int tableFlagByKind() {
        int result;
        switch (kind) {
        case 1:
            result = zeroValue();
            break;
        default:
            result = oneValue();
        }
        return result;
    }

    public final int getGlobal() {
        return globalCounter();
    }

    public final short centreCell() {
        return readCentreCell();
    }

    /**
     * The round layout has a fixed 73 cells; table grids read the word at offset 2.
     */
    private int cellCountByKind() {
        int result;
        switch (kind) {
        case 1:
            result = roundCellCount();
            break;
        default:
            result = readStoredCellCount();
        }
        return result;
    }

    private boolean isOpenByKind(short cell) {
        boolean result;
        switch (kind) {
        case 1:
            result = isRoundOpen(cell);
            break;
        default:
            result = falseValue();
        }
        return result;
    }

    public final int screenPoint(short cell) {
        return readScreenPoint(cell);
    }

    public final int cellCount() {
        return readCellCount();
    }

    private boolean isClosedByKind(short cell) {
        boolean result;
        switch (kind) {
        case 1:
            result = isGroupTwo(cell);
            break;
        default:
            result = debugEnabled();
        }
        return result;
    }

    public final int tableFlag() {
        return readTableFlag();
    }

    /**
     * Kinds other than 1 and 3 write nothing and leave the stream's data flag untouched.
     */
    private void writeByMode(DataStream stream) {
        switch (kind) {
        case 1:
            writeStatic(stream);
            break;
        case 3:
            writeCounts(stream);
        }
    }

    /**
     * The type comes from record offset 4 unless the category 7 or 8 rule with a count of 6
     * overrides it; cell types feed drawing, projection and neighbour lookup.
     */
    public final int cellType(short cell) {
        return resolveType(cell);
    }

    private int recordStart(short cell) {
        return readRecordStart(cell);
    }

    private int linkSlotOffset(short cell, int slot) {
        return slotOffset(cell, slot);
    }

    private int neighborBase(short cell) {
        return linksEnd(cell);
    }

    private byte readByteFrom(int offset) {
        return readByteAt(offset);
    }

    private short readShortFrom(int offset) {
        return readShortAt(offset);
    }

    private byte categoryByteOf(short cell) {
        return readRecordCategory(cell);
    }

    private short readStoredX(short cell) {
        return readRecordX(cell);
    }

    private short readStoredY(short cell) {
        return readRecordY(cell);
    }

    public final void applyFrom(DataStream stream) {
        loadState(stream);
    }

    public final void writeTo(DataStream stream) {
        saveState(stream);
    }

    /**
     * Constructor for the table-driven kinds; the byte data is set to null here, so records must
     * be assigned before any table read.
     */
    public Grid(int primary, int secondary, int kind) {
        this.kind = (byte) kind;
        setCounts(primary, secondary);
    }

    /**
     * Board coordinates of every cell. Kind 1 puts a cell on its ring at its angle step, in 1/256
     * of the 16.16 board unit (the ring radii of GameLogic.ringRadii); table grids take each cell's
     * x and y words.
     */
    public final Layout getLayout() {
        int count = cellCount();
        short[] xs = new short[count];
        short[] ys = new short[count];
        for (short s = 0; s < count; s++) {
            if (kind == 1) {
                int sector = GameLogic.levelSpan(s);
                int ring = GameController.tierOf(s);
                // Casting to short after the shift keeps only the low 16 bits of the coordinate.
                xs[s] = (short) (GameController.scaledCosine(sector, ring) >> 8);
                ys[s] = (short) (GameController.scaledSine(sector, ring) >> 8);
            } else {
                xs[s] = (short) xOf(s);
                ys[s] = (short) yOf(s);
            }
        }
        return new Layout(xs, ys);
    }

    /**
     * True when GameController.isBelowTwo accepts the cell's resolved type.
     */
    public final boolean isValid(short cell) {
        return isPlainPathCell(cell);
    }
}
