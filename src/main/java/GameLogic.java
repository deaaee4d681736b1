import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameLogic
{
    public static boolean levelFlag;
    public static int counter;
    public static final int[] thresholds;
    public static boolean ready;
    public static short levelIndex;
    public byte kindCode;
    public static Session session;
    public static final int[] constants;
    public static Stream[] streams;
    public static short cursorShort;
    public static trivialpursuitme app;
    public static final int[] lengths;
    public static short markerShort;
    public static LookupTable lookupTable;
    public static short offsetShort;
    public static int pendingPieceIndex;
    public static Record primaryRecord;
    public static short spacingShort;
    public static Record secondaryRecord;
    public static int auxCount;
    public static int pressTime;
    public static short widthShort;
    public static int movePhase;
    public static final int[] layoutTable;
    public static short selectionShort;
    public static short[] shortArray;
    public static short auxShort;
    public static boolean turnEnded;
    public static int auxInt;
    public static PlayField mainView;
    public static final int[] codeTable;
    public static short flagShort;
    public static short stateShort;
    public static final int[] secondaryThresholds;
    public static final int[] gradeThresholds;
    public static int moveTimeout;
    public static final int[] rangeTable;
    public static HostBase selectMenu;
    public static final int[] shortRangeTable;
    public static Text[] charStrings;
    public static short indexShort;
    public static byte[] slotBytes;
    public static Stream[] queuedStreams;
    public static Catalog catalog;
    public static GameState battleState;
    public static final int[] riseTable;
    public static short limitShort;
    public int stepCounter;
    public static boolean activeFlag;
    public static Record extraRecord;
    public static TextItem textItem;
    public static boolean revealStarted;
    public static final int[] fallTable;
    public static Container spriteGroup;
    public static Cell[] cells;
    public static int auxValue;
    public static short baseShort;
    public static short extraShort;
    public boolean effectStarted;
    public static Record lastRecord;
    public static int spareInt;
    public static Object lock;
    public static Settings settings;
    public static short baseCount;
    public static int storedInt;
    public static Stream[] activeStreams;
    public static final int[] scoreThresholds;
    public static boolean pausedFlag;
    public static int[] intBuffer;
    public static Handler handler;
    public static ViewState gameView;
    public static boolean boardRefreshPending;
    public static Stream[] pendingStreams;
    public static Watcher watcher;
    public static Panel painter;
    public static short trailingShort;
    public static trivialpursuitme secondaryApp;
    public static boolean enabledFlag = true;
    public static short[] shortBuffer;

    static
    {
        GameController.init();
        ready = true;
        baseCount = initShort();
        // A quarter sine table in 1024ths, indexed by whole degrees 0..90. For example, entry 30
        // is 512.
        int[] sineDegrees = new int[91];
        sineDegrees[0] = 0;
        sineDegrees[1] = 18;
        sineDegrees[2] = 36;
        sineDegrees[3] = 54;
        sineDegrees[4] = 71;
        sineDegrees[5] = 89;
        sineDegrees[6] = 107;
        sineDegrees[7] = 125;
        sineDegrees[8] = 143;
        sineDegrees[9] = 160;
        sineDegrees[10] = 178;
        sineDegrees[11] = 195;
        sineDegrees[12] = 213;
        sineDegrees[13] = 230;
        sineDegrees[14] = 248;
        sineDegrees[15] = 265;
        sineDegrees[16] = 282;
        sineDegrees[17] = 299;
        sineDegrees[18] = 316;
        sineDegrees[19] = 333;
        sineDegrees[20] = 350;
        sineDegrees[21] = 367;
        sineDegrees[22] = 384;
        sineDegrees[23] = 400;
        sineDegrees[24] = 416;
        sineDegrees[25] = 433;
        sineDegrees[26] = 449;
        sineDegrees[27] = 465;
        sineDegrees[28] = 481;
        sineDegrees[29] = 496;
        sineDegrees[30] = 512;
        sineDegrees[31] = 527;
        sineDegrees[32] = 543;
        sineDegrees[33] = 558;
        sineDegrees[34] = 573;
        sineDegrees[35] = 587;
        sineDegrees[36] = 602;
        sineDegrees[37] = 616;
        sineDegrees[38] = 630;
        sineDegrees[39] = 644;
        sineDegrees[40] = 658;
        sineDegrees[41] = 672;
        sineDegrees[42] = 685;
        sineDegrees[43] = 698;
        sineDegrees[44] = 711;
        sineDegrees[45] = 724;
        sineDegrees[46] = 737;
        sineDegrees[47] = 749;
        sineDegrees[48] = 761;
        sineDegrees[49] = 773;
        sineDegrees[50] = 784;
        sineDegrees[51] = 796;
        sineDegrees[52] = 807;
        sineDegrees[53] = 818;
        sineDegrees[54] = 828;
        sineDegrees[55] = 839;
        sineDegrees[56] = 849;
        sineDegrees[57] = 859;
        sineDegrees[58] = 868;
        sineDegrees[59] = 878;
        sineDegrees[60] = 887;
        sineDegrees[61] = 896;
        sineDegrees[62] = 904;
        sineDegrees[63] = 912;
        sineDegrees[64] = 920;
        sineDegrees[65] = 928;
        sineDegrees[66] = 935;
        sineDegrees[67] = 943;
        sineDegrees[68] = 949;
        sineDegrees[69] = 956;
        sineDegrees[70] = 962;
        sineDegrees[71] = 968;
        sineDegrees[72] = 974;
        sineDegrees[73] = 979;
        sineDegrees[74] = 984;
        sineDegrees[75] = 989;
        sineDegrees[76] = 994;
        sineDegrees[77] = 998;
        sineDegrees[78] = 1002;
        sineDegrees[79] = 1005;
        sineDegrees[80] = 1008;
        sineDegrees[81] = 1011;
        sineDegrees[82] = 1014;
        sineDegrees[83] = 1016;
        sineDegrees[84] = 1018;
        sineDegrees[85] = 1020;
        sineDegrees[86] = 1022;
        sineDegrees[87] = 1023;
        sineDegrees[88] = 1023;
        sineDegrees[89] = 1024;
        sineDegrees[90] = 1024;
        Globals.counter = 0;
        queuedStreams = null;
        cells = new Cell[25];
        final short[] codeList = new short[6];
        codeList[0] = 9;
        codeList[1] = 11;
        codeList[2] = 12;
        codeList[3] = 14;
        codeList[4] = 19;
        codeList[5] = 1;
        shortArray = codeList;
        selectionShort = 0;
        intBuffer = new int[8];
        pendingStreams = null;
        activeStreams = null;
        streams = null;
        final int[] thresholdList = new int[3];
        thresholdList[0] = 50;
        thresholdList[1] = 70;
        thresholdList[2] = 90;
        thresholds = thresholdList;
        final int[] secondaryList = new int[3];
        secondaryList[0] = 38;
        secondaryList[1] = 52;
        secondaryList[2] = 68;
        secondaryThresholds = secondaryList;
        charStrings = null;
        // Ordered high to low and ending in 0, so every non-negative score matches some entry.
        final int[] scoreList = new int[5];
        scoreList[0] = 94;
        scoreList[1] = 75;
        scoreList[2] = 60;
        scoreList[3] = 45;
        scoreList[4] = 0;
        scoreThresholds = scoreList;
        final int[] gradeList = new int[4];
        gradeList[0] = 75;
        gradeList[1] = 60;
        gradeList[2] = 45;
        gradeList[3] = 0;
        gradeThresholds = gradeList;
        final int[] rangeList = new int[5];
        rangeList[0] = 0;
        rangeList[1] = 60;
        rangeList[2] = 75;
        rangeList[3] = 90;
        rangeList[4] = 130;
        rangeTable = rangeList;
        final int[] shortRangeList = new int[4];
        shortRangeList[0] = 0;
        shortRangeList[1] = 75;
        shortRangeList[2] = 90;
        shortRangeList[3] = 130;
        shortRangeTable = shortRangeList;
        final int[] constantList = new int[3];
        constantList[0] = -108;
        constantList[1] = -109;
        constantList[2] = -110;
        constants = constantList;
        shortBuffer = new short[8];
        final byte[] keyBytes = new byte[30];
        keyBytes[0] = 10;
        keyBytes[1] = 10;
        keyBytes[2] = 18;
        keyBytes[3] = -1;
        keyBytes[4] = 10;
        keyBytes[5] = 10;
        keyBytes[6] = 10;
        keyBytes[7] = 10;
        keyBytes[8] = 10;
        keyBytes[9] = 10;
        keyBytes[10] = 3;
        keyBytes[11] = 10;
        keyBytes[12] = 4;
        keyBytes[13] = 21;
        keyBytes[14] = 10;
        keyBytes[15] = 10;
        keyBytes[16] = 10;
        keyBytes[17] = 10;
        keyBytes[18] = 10;
        keyBytes[19] = 10;
        keyBytes[20] = 1;
        keyBytes[21] = 10;
        keyBytes[22] = 10;
        keyBytes[23] = 10;
        keyBytes[24] = 10;
        keyBytes[25] = 10;
        keyBytes[26] = 10;
        keyBytes[27] = 10;
        keyBytes[28] = 10;
        keyBytes[29] = 10;
        final int[] layoutList = new int[8];
        layoutList[0] = 32;
        layoutList[1] = 32;
        layoutList[2] = 12;
        layoutList[3] = 16;
        layoutList[4] = 0;
        layoutList[5] = 0;
        layoutList[6] = 0;
        layoutList[7] = 0;
        layoutTable = layoutList;
        final byte[] offsetsSmall = new byte[3];
        offsetsSmall[0] = -1;
        offsetsSmall[1] = 2;
        offsetsSmall[2] = 0;
        final byte[] offsetsQuad = new byte[4];
        offsetsQuad[0] = -1;
        offsetsQuad[1] = 0;
        offsetsQuad[2] = 3;
        offsetsQuad[3] = 1;
        final int[] codeList8 = new int[8];
        codeList8[0] = 730433646;
        codeList8[1] = 219324616;
        codeList8[2] = 423675226;
        codeList8[3] = 18533588;
        codeList8[4] = 148266142;
        codeList8[5] = 30598358;
        codeList8[6] = 244737713;
        codeList8[7] = 240;
        codeTable = codeList8;
        final byte[] wrapOffsets = new byte[4];
        wrapOffsets[0] = 2;
        wrapOffsets[1] = 2;
        wrapOffsets[2] = -1;
        wrapOffsets[3] = 0;
        final byte[] edgeOffsets = new byte[3];
        edgeOffsets[0] = -1;
        edgeOffsets[1] = 0;
        edgeOffsets[2] = 0;
        final byte[] cornerOffsets = new byte[3];
        cornerOffsets[0] = 1;
        cornerOffsets[1] = -1;
        cornerOffsets[2] = 1;
        final byte[] signOffsets = new byte[4];
        signOffsets[0] = -1;
        signOffsets[1] = 3;
        signOffsets[2] = 3;
        signOffsets[3] = 0;
        final byte[] blankQuad = new byte[4];
        blankQuad[0] = -1;
        blankQuad[1] = -1;
        blankQuad[2] = -1;
        blankQuad[3] = -1;
        final byte[] blankTriple = new byte[3];
        blankTriple[0] = -1;
        blankTriple[1] = -1;
        blankTriple[2] = -1;
        final byte[] startPair = new byte[2];
        startPair[0] = -1;
        startPair[1] = 0;
        final int[] lengthList = new int[7];
        lengthList[0] = 0;
        lengthList[1] = 14921;
        lengthList[2] = 22528;
        lengthList[3] = 30134;
        lengthList[4] = 38034;
        lengthList[5] = 45641;
        lengthList[6] = 57929;
        lengths = lengthList;
        final int[] riseList = new int[11];
        riseList[0] = 0;
        riseList[1] = 12852;
        riseList[2] = 21229;
        riseList[3] = 28904;
        riseList[4] = 36726;
        riseList[5] = 43393;
        riseList[6] = 49446;
        riseList[7] = 56817;
        riseList[8] = 62002;
        riseList[9] = 64263;
        riseList[10] = 65410;
        riseTable = riseList;
        final int[] fallList = new int[11];
        // Entry 0 is 65536, which is 1.0 in 16.16. The table falls toward zero.
        fallList[0] = 65536;
        fallList[1] = 64263;
        fallList[2] = 62002;
        fallList[3] = 58817;
        fallList[4] = 54277;
        fallList[5] = 49111;
        fallList[6] = 43011;
        fallList[7] = 32661;
        fallList[8] = 21229;
        fallList[9] = 12852;
        fallList[10] = 4046;
        fallTable = fallList;
        final byte[] blankRow = new byte[13];
        blankRow[0] = -1;
        blankRow[1] = -1;
        blankRow[2] = -1;
        blankRow[3] = -1;
        blankRow[4] = -1;
        blankRow[5] = -1;
        blankRow[6] = -1;
        blankRow[7] = -1;
        blankRow[8] = -1;
        blankRow[9] = -1;
        blankRow[10] = -1;
        blankRow[11] = -1;
        blankRow[12] = -1;
        final byte[] blankTrio = new byte[3];
        blankTrio[0] = -1;
        blankTrio[1] = -1;
        blankTrio[2] = -1;
        final byte[] mixedSix = new byte[6];
        mixedSix[0] = 2;
        mixedSix[1] = 3;
        mixedSix[2] = 3;
        mixedSix[3] = -1;
        mixedSix[4] = 3;
        mixedSix[5] = -1;
        final byte[] blankDuo = new byte[2];
        blankDuo[0] = -1;
        blankDuo[1] = -1;
        final byte[] blankSix = new byte[6];
        blankSix[0] = -1;
        blankSix[1] = -1;
        blankSix[2] = -1;
        blankSix[3] = -1;
        blankSix[4] = -1;
        blankSix[5] = -1;
        slotBytes = blankSix;
        final byte[] endPair = new byte[2];
        endPair[0] = -1;
        endPair[1] = 0;
        final byte[] emptyPair = new byte[2];
        emptyPair[0] = -1;
        emptyPair[1] = -1;
        final byte[] emptyQuad = new byte[4];
        emptyQuad[0] = -1;
        emptyQuad[1] = -1;
        emptyQuad[2] = -1;
        emptyQuad[3] = -1;
        lock = new Object();
    }

    public GameLogic(final int kindCode)
    {
        this.kindCode = (byte) kindCode;
        switch (kindCode)
        {
            case 12:
            {
                initCountdown();
                break;
            }
            case 10:
            {
                break;
            }
            case 13:
            {
                break;
            }
            case 20:
            {
                break;
            }
            case 2:
            {
                break;
            }
            case 3:
            {
                break;
            }
            case 7:
            {
                resetReveal();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    public static boolean checkBuy(final Text word, final boolean noSubAtRisk, final Shop shop)
    {
        if (word.isEmpty())
            return false;

        return shop.accepts(word, noSubAtRisk);
    }

    public static int scaleA(final int a, final int b)
    {
        GameController.checkState();
        GameController.toFixed(b);
        return b >> a;
    }

    public static int scaleB(final int base, final int val)
    {
        GameController.checkState();
        return clampIndex(val - base);
    }

    private static TextItem makeTextItem(final Text name, final boolean createNew)
    {
        Text src = GameController.sharedText();
        if (createNew)
            src = newText();

        final TextItem item = new TextItem(src.concat(name));
        return item;
    }

    private static void applyRecordFlag(final Record rec)
    {
        final GameController c = AppHost.controller();
        int mode = 1;
        if (!rec.hasFlag(4))
            mode = 2;
        c.setMode(mode);
    }

    public static void fillCharStrings(final Text[] words, final int count)
    {
        for (int g = 0; g < count; g++)
            GameController.registerText(words[g]);
    }

    public static int computeTriple(final Board grid, final short wa, final short wb, final short idxKey, final short defVal)
    {
        // The first search looks up wa within [idxKey, defVal]. Its result then becomes the lower
        // bound for the range search on wb.
        final short left = searchGrid(grid, wa, idxKey, defVal);
        return GameController.packPoint(left, GameController.searchRange(grid, wb, left, defVal));
    }

    public static short[] newShortPair(final short a, final short b)
    {
        short[] out = new short[] { a, b };
        return out;
    }

    public static Store store()
    {
        final Session sess = session();
        if (sess.store == null)
            sess.store = new Store();

        return sess.store;
    }

    private static short initShort()
    {
        // Never below 1.
        return (short) Math.max(Math.max(Math.max(GameController.baseValue(), zeroA()), zeroB()), 1);
    }

    public static boolean greaterThan(final int a, final int b)
    {
        GameController.checkState();
        if (b > a)
            return true;

        return false;
    }

    private static void shiftIntoTable(final int val, final int[] t)
    {
        // Appends after the current last index. The array must have room up to index 9, because
        // slots 10 and 11 are the header.
        final int last = tableSize(t) + 1;
        setTableSlot11(last, t);
        t[last] = val;
    }

    private static boolean sameSign(final int a, final int b)
    {
        // Zero counts as matching both signs.
        if ((a >= 0 && b >= 0) || (a <= 0 && b <= 0))
            return true;

        return false;
    }

    public static short[] readShortsFrom(final Resource cursor)
    {
        return cursor.readShorts(cursor.entryCount() << 3);
    }

    public static int computeCell(final Board grid, final short xa, final short xb, final Text[] strings, final int idx)
    {
        return GameController.scoreCells(grid, xa, xb, strings, idx + 1);
    }

    public static int byteLength(final Text base, final byte[] key, final int mode)
    {
        final byte[] r = GameController.loadBytes(base, key, mode, true);
        if (r == null)
            return -1;
        else
        {
            return r.length;
        }
    }

    public static int levelSpan(final short window)
    {
        int q1 = 0;
        // From 31 upward the span is linear. Below 31 it steps by 7 for every 5. For example,
        // window 11 gives (10 / 5) * 7 = 14, and window 0 gives 0 because -1 / 5 truncates to 0.
        if (window >= 31)
            q1 = window - 31;
        else
            q1 = (window - 1) / 5 * 7;

        return q1;
    }

    public static int kindTwoOrThree(final GameState state)
    {
        if (state.variant() == 0)
            return 2;

        return 3;
    }

    public static void shiftUp()
    {
        final Session sess = session();
        final LevelSetting lvl = sess.level;
        final short moving = lvl.value;
        lvl.setValue((short) (moving + 51));
    }

    public static void shiftDown()
    {
        final Session sess = session();
        final LevelSetting lvl = sess.level;
        final short cur = lvl.value;
        lvl.setValue((short) (cur - 51));
    }

    public static int shortArrayLength(final short[] t)
    {
        int i = 0;
        // A 0 entry must end the array, or the scan runs past its end.
        while (t[i] != 0)
            i++;

        return i;
    }

    public static int absIndex(final int i)
    {
        GameController.checkState();
        if (i < 0)
            return GameController.negate(i);
        return i;
    }

    public static int intArrayLast(final int[] arr)
    {
        // Clears the flag and pops by lowering the last index. The value returned comes from
        // headOf.
        setFlagInArray(false, arr);
        setTableSlot11(tableSize(arr) - 1, arr);
        return GameController.headOf(arr);
    }

    public static void copyOrSelf(final Text src, final Text sign)
    {
        if (sign != src)
            sign.assign(src);
    }

    public static int wrapIndex(final int start)
    {
        GameController.checkState();
        final LookupTable table = GameController.lookupTable();
        int i = table.lookup(start);
        i = GameController.normalize(i);
        return i;
    }

    public static Text charStringAt(final int idx)
    {
        final Resource moves = GameController.resource(180246);
        return GameController.toText(moves.objectAt(135 + idx));
    }

    private static int tickPlayerIndex()
    {
        final GameState pl = GameController.currentState();
        return GameController.rankDistance(pl.currentPlayer().stats().level(), pl.targetLevel());
    }

    public static short pickValue(final Widget item, final int flag)
    {
        if (flag == 0)
            return item.width;

        return item.height;
    }

    public static int projectRowCorner(final Board board)
    {
        return boundedLimit(board.columns() + 1, board.rows() - -1);
    }

    public static int projectDepthCorner(final Board board)
    {
        return boundedLimit(board.columns() + 1, board.layers() + 1);
    }

    public static boolean lessThan22(final int val)
    {
        if (val < 22)
            return true;

        return false;
    }

    public static void clearVector(final Resource vec, final Vector vec2)
    {
        vec.reset();
        GameController.enqueue(vec, vec2);
    }

    public static boolean notBit(final int flags)
    {
        GameController.checkState();
        if (!GameController.hasBit(flags))
            return true;

        return false;
    }

    public static int shiftedClamp(final int index, final int v)
    {
        GameController.checkState();
        return wrapInt(index << v);
    }

    public static Vector newVector(final int capacity, final int increment)
    {
        return new Vector(capacity, increment);
    }

    public static Watcher watcherAt(final int index, final Vector vec)
    {
        return (Watcher) vec.elementAt(index);
    }

    public static int positive(final int val, final int unit)
    {
        int t = val % unit;
        // Java's % keeps the sign of the dividend, so negative results are lifted into [0, unit).
        // For example, -3 with unit 5 gives 2.
        if (t < 0)
            t = t + unit;
        return t;
    }

    public static int leftCursorKey()
    {
        int key = 204825;
        if (GameController.settings().layout() == 1)
            key = 221211;
        return key;
    }

    public static Media mediaAt(final Resource c, final int i)
    {
        return GameController.toMedia(c.objectAt(i));
    }

    public static Widget spriteAt(final Resource c, final int i)
    {
        return asWidget(c.objectAt(i));
    }

    public static Picture indexedAt(final Resource c, final int i)
    {
        return asPicture(c.objectAt(i));
    }

    public static Entity slotAt(final Resource c, final int i)
    {
        return GameController.toEntity(c.objectAt(i));
    }

    public static ListView listAt(final Resource c, final int i)
    {
        return asList(c.objectAt(i));
    }

    public static Label labelAt(final Resource c, final int i)
    {
        return asLabel(c.objectAt(i));
    }

    public static Container containerAt(final Resource c, final int i)
    {
        return GameController.toContainer(c.objectAt(i));
    }

    public static Text textAt(final Resource c, final int i)
    {
        return GameController.toText(c.objectAt(i));
    }

    // Maps the codes 17..26 (digit keys) to 0..9.
    private static int digitIndex(final int code)
    {
        if (code >= 17 && code <= 26)
            return code - 17;
        return -1;
    }

    private static boolean hasAnyBit(final int value, final int mask)
    {
        if ((value & mask) != 0)
            return true;
        return false;
    }

    public static int scaledShort(final short v)
    {
        return v * rowStride() + 4;
    }

    public static void writeAt(final Text word, final int off, final int v)
    {
        final int k = GameController.offsetOf(off, (byte) 1);
        word.setAt(v, k);
    }

    public static short toShort(final int off, final Text word)
    {
        return (short) word.charAt(off);
    }

    public static boolean isThree(final int k)
    {
        if (k == 3)
            return true;

        return false;
    }

    public static void selectInList(final ListView list, final int a, final int b, final boolean flag)
    {
        GameController.select(list, a, b, flag, false);
    }

    public static boolean isNumbered(final Item item)
    {
        final byte kind = item.kind;
        if (kind != -12 && kind != -10)
            return false;
        return true;
    }

    public static Text charStringOfShort(final short a)
    {
        final short[] b = new short[2];
        b[0] = a;
        b[1] = 0;
        return GameController.textFromShorts(b);
    }

    private static Resource vectorResource(final int index, final Vector vec)
    {
        return (Resource) vec.elementAt(index);
    }

    public static void setSecondFromInt(final int v, final short[] t)
    {
        t[1] = (short) v;
    }

    private void startTimer(final int timer, final int start)
    {
        startTimerOnce(timer, start);
    }

    public static Text appProperty(final Text name)
    {
        return readProperty(name, newPropertyReader());
    }

    private void scheduleTimer(final int timer, final int start, final boolean repeat)
    {
        scheduleOnTimers(timer, start, repeat);
    }

    public static short highKind(final int code)
    {
        // Takes bits 4..17. For example, 0x25 gives 2.
        return (short) (code >> 4 & 0x3fff);
    }

    public static void removeResourceFrom(final Resource c, final Vector vec)
    {
        removeResource(c, vec);
    }

    public static void setSecondInt(final int v, final int[] t)
    {
        t[1] = v;
    }

    private static Text readProperty(final Text name, final PropertyReader reader)
    {
        return reader.read(name);
    }

    public static int wrapInt(final int v)
    {
        GameController.checkState();
        return v;
    }

    public static int shiftOne(final int v)
    {
        GameController.checkState();
        return wrapInt(1 << v);
    }

    public static int combineLevel(final int a, final int b)
    {
        GameController.checkState();
        return combineBits(b, a, b);
    }

    public static void setVectorSize(final int newSize, final Vector vec)
    {
        vec.setSize(newSize);
    }

    public static void removeVectorAt(final int index, final Vector vec)
    {
        vec.removeElementAt(index);
    }

    public static short minShort(final short a, final short b)
    {
        short m = a;
        if (a >= b)
            m = b;
        return m;
    }

    public static short maxShort(final short a, final short b)
    {
        short m = a;
        if (a <= b)
            m = b;
        return m;
    }

    private static void setTableSlot11(final int value, final int[] t)
    {
        t[11] = value;
    }

    public static void applyRecord(final Record record, final Context ctx)
    {
        ctx.load(record);
    }

    public static int selectTimed()
    {
        return GameController.lookupValue(245790, GameController.currentState().levelNumber() + 1);
    }

    public static Media mediaFrom(final int tableIdx, final int rowIdx)
    {
        return mediaAt(GameController.resource(tableIdx), rowIdx);
    }

    public static Panel paintFrom(final int tableIdx, final int rowIdx)
    {
        return GameController.panelAt(GameController.resource(tableIdx), rowIdx);
    }

    public static int lengthShift(final short[] ios)
    {
        return ios.length >> 3;
    }

    public static int slotFromText(final Text word, final int off)
    {
        return word.charAt(GameController.offsetOf(off, (byte) 2));
    }

    public static int readFromText(final Text word, final int off)
    {
        return word.charAt(GameController.offsetOf(off, (byte) 0));
    }

    public static short lastCharOf(final Text word)
    {
        return toShort(sizeOf(word) - 1, word);
    }

    private static void writeShortAt(final short val, final Text word)
    {
        word.appendChar(val);
    }

    private static boolean lessOrEqual(final int a, final int b)
    {
        if (a <= b)
            return true;
        return false;
    }

    public static boolean isTwoKind(final short x)
    {
        if (highKind(x) == 2)
            return true;

        return false;
    }

    public static int diffMinusOne(final int a, final int b)
    {
        return a - b - 1;
    }

    public static InputStream openResource(final String path)
    {
        // Resolves through the PrintStream class. Relative paths are looked up under java/io, so a
        // path needs a leading '/' to reach the jar root.
        return System.out.getClass().getResourceAsStream(path);
    }

    private static void removeResource(final Resource c, final Vector vec)
    {
        vec.removeElement(c);
    }

    public static void setShortFirst(final short v, final short[] t)
    {
        t[1] = v;
    }

    public static int intArrayFirst(final int[] t)
    {
        return t[0];
    }

    public static int intArrayThird(final int[] t)
    {
        return t[2];
    }

    private static PropertyReader newPropertyReader()
    {
        return new PropertyReader();
    }

    public static int clampIndex(final int v)
    {
        GameController.checkState();
        return v;
    }

    public static int ten()
    {
        GameController.checkState();
        return wrapInt(10);
    }

    private GameController primaryHost()
    {
        return primaryHostOf();
    }

    private GameController secondaryHost()
    {
        return secondaryHostOf();
    }

    private static GameController primaryHostOf()
    {
        return AppHost.primaryController();
    }

    private static GameController secondaryHostOf()
    {
        return AppHost.secondaryController();
    }

    public static int vectorSize(final Vector vec)
    {
        return vec.size();
    }

    public static int shiftUnsigned16(final int bits)
    {
        GameController.checkState();
        return bits >>> 16;
    }

    public static int absValue(int x)
    {
        if (x < 0)
            x = -x;

        return x;
    }

    public static int tableSize(final int[] arr)
    {
        return arr[11];
    }

    public static Context newContext()
    {
        return new Context();
    }

    public static TextItem textItemOf(final Text name)
    {
        return makeTextItem(name, false);
    }

    public static int resourceCount(final Resource c, final int key)
    {
        return c.intAt(key);
    }

    public static int unsignedShift(final int x, final int n)
    {
        return x >>> n;
    }

    public static short highHalf(final int x)
    {
        // An arithmetic shift, so the sign of the upper half is kept.
        return (short) (x >> 16);
    }

    public static int intArraySecond(final int[] t)
    {
        return t[1];
    }

    public static int sizeOf(final Text word)
    {
        return word.length();
    }

    public static int timesSeventyFive(final int k)
    {
        // Returns k * 150, despite the name. For example, 3 gives 450.
        return k * 2 * 75;
    }

    public static int plusSeven(final int x)
    {
        // Returns x + 7.
        return x + 8 - 1;
    }

    private static int computeSign(final short a, final short b)
    {
        return lerpSign(a, b, true);
    }

    public static int pairBlend(final short a, final short b)
    {
        return GameController.projectAxis(a, b, true);
    }

    public static int boundedLimit(final int a, final int b)
    {
        // This always uses the fixed offsets -180 and -306.
        return lerpRange(a, b, -180, -306);
    }

    public static GameState currentBattle()
    {
        return battleState;
    }

    public static KeySequence[] newSequenceArray()
    {
        return new KeySequence[24];
    }

    public static short thirdShort(final short[] t)
    {
        return t[2];
    }

    public static short secondShort(final short[] t)
    {
        return t[1];
    }

    public static short firstShort(final short[] t)
    {
        return t[0];
    }

    public static int firstAsInt(final short[] buf)
    {
        return buf[0];
    }

    public static int thirdAsInt(final short[] buf)
    {
        return buf[2];
    }

    public static Clock currentClock()
    {
        return GameController.host().clock;
    }

    private static void stopRound()
    {
        app.quit();
    }

    public final int handleKey(final int key)
    {
        return dispatchKey(key);
    }

    public final int defaultResult()
    {
        return fixedTwo();
    }

    public final int secondaryResult()
    {
        return fixedTwoAlt();
    }

    public final int handlePointer(final int position)
    {
        // Only kind 9 reacts to pointer input. Every other kind reports 2.
        if (kindCode != 9)
            return pointerIgnored();

        return pointerOnBoard(position);
    }

    public final boolean isInteractive()
    {
        final byte kind = kindCode;
        // Kinds 8, 27, 17 and 23 report false. All others report true.
        if (kind != 8 && kind != 27 && kind != 17 && kind != 23)
            return trueFlag();

        return falseFlag();
    }

    private int backAction()
    {
        return playBackSound();
    }

    private int handleKeyForKind(final int key)
    {
        int r;
        switch (kindCode)
        {
            case 1:
            case 20:
            {
                r = keyQuestion(key);
                break;
            }
            case 4:
            case 12:
            {
                r = keyAnswer(key);
                break;
            }
            case 8:
            {
                r = keyRoll(key);
                break;
            }
            case 9:
            {
                r = keyMove(key);
                break;
            }
            case 13:
            case 21:
            {
                r = keyLanding(key);
                break;
            }
            case 14:
            {
                r = keyBoard(key);
                break;
            }
            case 15:
            {
                r = keyOverlay(key);
                break;
            }
            case 26:
            {
                r = keyWedge(key);
                break;
            }
            case 27:
            {
                r = keySwitch(key);
                break;
            }
            case 29:
            {
                r = keyLevelEnd(key);
                break;
            }
            default:
            {
                r = keyDefault();
                break;
            }
        }
        return r;
    }

    private int onEnter()
    {
        int r;
        switch (kindCode)
        {
            case 0:
            {
                r = enterStart();
                break;
            }
            case 1:
            {
                r = enterQuestion();
                break;
            }
            case 2:
            {
                r = enterScore();
                break;
            }
            case 3:
            {
                r = enterIdle();
                break;
            }
            case 4:
            {
                r = enterAnswer();
                break;
            }
            case 5:
            {
                r = enterLevelIntro();
                break;
            }
            case 6:
            {
                r = enterReveal();
                break;
            }
            case 7:
            {
                r = enterResult();
                break;
            }
            case 8:
            {
                r = enterRoll();
                break;
            }
            case 9:
            {
                r = enterMove();
                break;
            }
            case 10:
            {
                r = enterCommon();
                break;
            }
            case 11:
            {
                r = enterRestack();
                break;
            }
            case 12:
            {
                r = enterTimedAnswer();
                break;
            }
            case 13:
            {
                r = enterLanding();
                break;
            }
            case 14:
            {
                r = enterBoard();
                break;
            }
            case 15:
            {
                r = enterOverlay();
                break;
            }
            case 16:
            {
                r = enterFlag();
                break;
            }
            case 17:
            {
                r = enterPending();
                break;
            }
            case 18:
            {
                r = enterScoreUpdate();
                break;
            }
            case 19:
            {
                r = enterCategory();
                break;
            }
            case 20:
            {
                r = enterBonusQuestion();
                break;
            }
            case 21:
            {
                r = enterArrive();
                break;
            }
            case 22:
            {
                r = enterAnnounce();
                break;
            }
            case 23:
            {
                r = enterBonusReveal();
                break;
            }
            case 24:
            {
                r = enterTurnEnd();
                break;
            }
            case 25:
            {
                r = enterDone();
                break;
            }
            case 26:
            {
                r = enterWedge();
                break;
            }
            case 27:
            {
                r = enterSwitch();
                break;
            }
            case 28:
            {
                r = enterShuffle();
                break;
            }
            default:
            {
                r = enterLevelEnd();
                break;
            }
        }
        return r;
    }

    private int onUpdate()
    {
        int r;
        switch (kindCode)
        {
            case 8:
            case 19:
            case 24:
            case 25:
            case 0:
            case 4:
            case 16:
            case 10:
            case 2:
            case 18:
            case 3:
            {
                r = updateNone();
                break;
            }
            case 20:
            {
                r = updateBonusQuestion();
                break;
            }
            case 6:
            {
                r = updateReveal();
                break;
            }
            case 9:
            {
                r = updateMove();
                break;
            }
            case 7:
            {
                r = updateResult();
                break;
            }
            case 27:
            {
                r = updateSwitch();
                break;
            }
            case 17:
            {
                r = updatePending();
                break;
            }
            case 12:
            {
                r = updateTimedAnswer();
                break;
            }
            case 23:
            {
                r = updateBonusReveal();
                break;
            }
            case 22:
            {
                r = updateAnnounce();
                break;
            }
            case 15:
            {
                r = updateOverlay();
                break;
            }
            case 14:
            {
                r = updateBoard();
                break;
            }
            case 21:
            {
                r = updateLanding();
                break;
            }
            case 5:
            {
                r = updateLevelIntro();
                break;
            }
            case 13:
            {
                r = updateLanding();
                break;
            }
            case 1:
            {
                r = updateQuestion();
                break;
            }
            case 26:
            {
                r = updateWedge();
                break;
            }
            case 11:
            {
                r = updateRestack();
                break;
            }
            case 28:
            {
                r = updateShuffle();
                break;
            }
            default:
            {
                r = updateLevelEnd();
                break;
            }
        }
        return r;
    }

    private void setSecondaryChannel(final int s)
    {
        applySecondaryChannel(s);
        return;
    }

    private void setPrimaryChannel(final int s)
    {
        applyPrimaryChannel(s);
        return;
    }

    private boolean requestSound(final int k)
    {
        boolean v = triggerSound(k);
        return v;
    }

    private TimerSet timers()
    {
        TimerSet v = timerSet();
        return v;
    }

    public static Text newText()
    {
        Text res = new Text(0);
        return res;
    }

    private void stopTimer(final int a)
    {
        stopTimerNow(a);
        return;
    }

    private boolean timerExpired(final int s)
    {
        boolean l = checkTimerExpired(s);
        return l;
    }

    private int primaryTrack()
    {
        int s;
        switch (kindCode)
        {
            case 8:
            {
                s = trackForQuestion();
                break;
            }
            case 20:
            case 1:
            {
                s = trackThree();
                break;
            }
            case 27:
            {
                s = trackEight();
                break;
            }
            default:
            {
                s = trackZero();
                break;
            }
            case 24:
            case 25:
            case 23:
            case 19:
            case 5:
            case 15:
            case 17:
            case 16:
            case 12:
            case 10:
            case 18:
            case 2:
            case 4:
            case 0:
            {
                s = trackOne();
                break;
            }
        }
        return s;
    }

    private int secondaryTrack()
    {
        if (kindCode != 8)
            return trackEleven();

        return trackFive();
    }

    private int primaryChannelValue(final int r)
    {
        if (kindCode != 8)
            return channelValueForState(r);

        return channelValueIdentity(r);
    }

    private boolean readyForKind()
    {
        if (kindCode != 23)
            return stateReady();

        return stateReadyAndFlagged();
    }

    private int currentTime()
    {
        int v = clockTime();
        return v;
    }

    private void restartClock()
    {
        markStart();
        return;
    }

    private int elapsed()
    {
        int e = elapsedSinceStart();
        return e;
    }

    private void setElapsed(final int t)
    {
        rewindStart(t);
        return;
    }

    public static void quitGame()
    {
        GameController.release();
        stopRound();
    }

    private static byte versionMinor()
    {
        return (byte) GameController.minorVersion();
    }

    public static void repaintPanel()
    {
        painter.invalidate();
    }

    public static int[] panelBounds()
    {
        return painter.bounds();
    }

    public static int percent(final short v)
    {
        return GameController.percentOf(v, 100);
    }

    public static Widget asWidget(final Object o)
    {
        return (Widget) o;
    }

    public static Clock asClock(final Object o)
    {
        return (Clock) o;
    }

    public static AppHost host()
    {
        return (AppHost) GameController.host();
    }

    public static Node asNode(final Object o)
    {
        return (Node) o;
    }

    public static void resetContext(final Context ctx)
    {
        GameController.useContext(0, ctx);
    }

    public static Service service()
    {
        return AppHost.service();
    }

    public static boolean hasSignBit(final int v)
    {
        return hasAnyBit(v, Integer.MIN_VALUE);
    }

    public static AudioManager audioManager()
    {
        return AppHost.audioManager();
    }

    public static Element asElement(final Object o)
    {
        return (Element) o;
    }

    public static Item asItem(final Object o)
    {
        return (Item) o;
    }

    public static void detach(final Container group)
    {
        GameController.reparent(group, (Container) null);
    }

    public static GameScreen newScreen()
    {
        return new GameScreen();
    }

    private static ListView asList(final Object o)
    {
        return (ListView) o;
    }

    public final boolean update()
    {
        return updateCompleted();
    }

    public final boolean enter()
    {
        return enterCompleted();
    }

    public final void exit(final boolean aborted)
    {
        exitState(aborted);
    }

    public final boolean isReady()
    {
        return readyCheck();
    }

    private void onExit(final boolean aborted)
    {
        switch (kindCode)
        {
            case 0:
                exitStart(aborted);
                return;
            case 1:
                exitQuestion();
                return;
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 28:
                return;
            case 5:
                exitLevelIntro();
                return;
            case 6:
                exitReveal();
                return;
            case 9:
                exitMove(aborted);
                return;
            case 11:
                exitRestack();
                return;
            case 12:
                exitTimedAnswer(aborted);
                return;
            case 13:
                exitLanding(aborted);
                return;
            case 14:
                exitBoard(aborted);
                return;
            case 15:
                exitOverlay(aborted);
                return;
            case 20:
                exitBonusQuestion();
                return;
            case 23:
                exitBonusReveal();
                return;
            case 27:
                exitSwitch(aborted);
                return;
            default:
                exitLevelEnd();
                return;
        }
    }

    public static Picture asPicture(final Object o)
    {
        return (Picture) o;
    }

    public static short[] asShorts(final Object o)
    {
        return (short[]) o;
    }

    public static byte[] bytesOf(final byte[] q)
    {
        return q;
    }

    private static Label asLabel(final Object o)
    {
        return (Label) o;
    }

    private static int fixedOneValue()
    {
        return fixedOne();
    }

    private static int frameTime()
    {
        return GameController.frameTime();
    }

    private boolean checkTimerExpired(final int timer)
    {
        return timers().isDone(timer);
    }

    private void startTimerOnce(final int timer, final int start)
    {
        scheduleTimer(timer, start, false);
    }

    private boolean stateReadyAndFlagged()
    {
        if (!state().isBonus())
            return false;

        return stateReady();
    }

    private static boolean stateReady()
    {
        return state().isReady();
    }

    private static boolean pressActive()
    {
        if (pressTime != -1)
            return true;
        return false;
    }

    private void finishAnswer()
    {
        queueNext();
        resetDiceRoll();
    }

    private int evaluateAnswer()
    {
        final GameState state = state();
        final TurnInfo turn = state.turn();
        boolean correct;
        if (boardView().selectedAnswer() == turn.answer)
            correct = true;
        else
            correct = false;
        recordAnswer(correct);
        int next = -1;
        // A correct answer queues state 2, unless the player has already won. A wrong answer with
        // retries allowed only pauses 500 ms. Otherwise state 8 is queued. The method always
        // returns 1.
        if (correct)
        {
            if (!state.hasWon(state.currentPlayer()))
                next = 2;
        }
        else if (Rules.allowsRetry())
        {
            delayBy(500);
        }
        else
        {
            next = 8;
        }
        if (next != -1)
            setNextState(next);
        return 1;
    }

    private static TimerSet timerSet()
    {
        return GameController.timers();
    }

    private static boolean triggerSound(final int sound)
    {
        return AppHost.soundBank().play(sound);
    }

    private static boolean falseFlag()
    {
        return false;
    }

    private static boolean trueFlag()
    {
        return true;
    }

    private void hideSelectorNow()
    {
        timers().cancel(16);
        final Selector selector = GameController.screen().field.selector();
        selector.setVisible(false);
        selector.refresh();
    }

    private boolean restack(final Player player, final int slot, final GameState state, final Animation animation)
    {
        final int count = state.playerCount();
        final short square = player.square();
        final int top = state.occupantCount(square) - 1;
        final int stack = player.stackIndex();
        // Players above the mover on the same square drop by one. The mover then takes the top
        // position.
        for (int i = count - 1; i >= 0; i--)
        {
            final Player other = state.playerAt(i);
            if (other.square() == square)
            {
                final int otherStack = other.stackIndex();
                if (otherStack > stack)
                {
                    other.setStackIndex(otherStack - 1);
                    animation.moveToStack(other, slotIndex(i));
                }
            }
        }
        player.setStackIndex(top);
        animation.moveToStack(player, slot);
        // True when the mover's stack position changed, which the caller uses to start the settle
        // timer.
        if (stack != top)
            return true;
        return false;
    }

    private boolean restackPlayer(final Player player, final int slot, final GameState state, final Animation animation)
    {
        return restack(player, slot, state, animation);
    }

    private void startQuestion()
    {
        final TimerSet timers = timers();
        setPrimaryChannel(0);
        timers.cancel(14);
        timers.start(15, fixedOneValue());
        setNextState(4);
        hideSelector();
    }

    private int endMove()
    {
        turnEnded = true;
        final GameState state = state();
        final Text path = state.path();
        final int length = sizeOf(path);
        final short last = lastCharOf(path);
        short previous;
        if (length > 1)
            previous = toShort(length - 2, path);
        else
            previous = last;
        final int occupants = state.occupantCount(last);
        state.currentPlayer().moveTo(last, previous, occupants);
        setPrimaryChannel(0);
        wrapInt(91750);
        selectTimer(10);
        movePhase = 3;
        return 0;
    }

    private int pointerOnBoard(final int position)
    {
        final GameState state = state();
        final PlayField field = GameController.screen().field;
        final Selector selector = field.selector();
        int locked;
        // Input is ignored for computer players, during phase 1 and after the turn has ended.
        if (!state().currentPlayer().isComputer() && movePhase != 1 && !turnEnded)
            locked = 0;
        else
            locked = 1;
        int found = 0;
        int result = 2;
        if (locked == 0)
        {
            final short square = selector.squareAt(position);
            if (square != -1)
            {
                final int selected = state.selectedIndex();
                final int options = state.optionCount();
                // Cycles forward at most optionCount times, looking for the option whose path ends
                // on the tapped square.
                for (int i = 0; i < options; i++)
                {
                    if (lastCharOf(state.path()) == square)
                    {
                        found = 1;
                        break;
                    }
                    cycleOption(true);
                }
                if (found != 0)
                {
                    // Tapping the option that is already selected acts like key 4. Tapping any
                    // other option re-targets the move.
                    if (state.selectedIndex() == selected)
                        result = handleKeyForKind(4);
                    else
                        confirmMove();
                }
            }
            if (found == 0)
            {
                final Camera camera = field.camera;
                // When the tap hits no option, the camera pans toward it instead.
                final short x = (short) (selector.x + highHalf(position));
                final short y = (short) (selector.y + GameController.lowHalf(position));
                camera.panTo(x - camera.x(), y - camera.y());
            }
        }
        return result;
    }

    private static int pointerIgnored()
    {
        return 2;
    }

    private boolean readyCheck()
    {
        return readyForKind();
    }

    private void pauseFor(final int delay)
    {
        secondaryHost().pause(delay);
    }

    private void stopTimerNow(final int timer)
    {
        timers().stop(timer);
    }

    private void applySecondaryChannel(final int value)
    {
        channels().set(1, value);
    }

    private int elapsedSinceStart()
    {
        return currentTime() - counter;
    }

    private static int fixedTwoAlt()
    {
        return 2;
    }

    private int keyRoll(final int key)
    {
        int result = 2;
        final GameScreen screen = GameController.screen();
        final GameState state = state();
        final Popup popup = screen.popup;
        if (key == 4 && popup.isShowing())
        {
            result = 0;
            GameController.localPlayer().addBonus(10);
            popup.setOpen(false);
            setPrimaryChannel(primaryTrack());
            setSecondaryChannel(secondaryTrack());
            endAnswer();
        }
        else if ((key == 4 || key == 5) && isDiceRolling())
        {
            int sound = -32;
            stopDiceRoll();
            if (key == 4)
            {
                if (state.isLevelMode())
                {
                    final GameState current = GameController.currentState();
                    int level = current.levelNumber();
                    if (lessOrEqual(tickPlayerIndex(), 2))
                        level = GameController.clamp(current.levelNumber() + 1, 0, 24);
                    final Stats stats = GameController.localPlayer().record().stats();
                    final boolean simple = GameController.settings().isSimple();
                    int answered;
                    // In simple mode the stats are fixed at 6 answered and 6 correct.
                    if (simple)
                        answered = 6;
                    else
                        answered = stats.answered();
                    int correct;
                    if (simple)
                        correct = 6;
                    else
                        correct = stats.correct();
                    current.startLevel(level, GameController.levelTarget(level), answered, correct);
                }
                state.beginLevel();
                sound = -88;
            }
            else
            {
                GameController.overlay().dismiss();
            }
            audioManager().play(sound);
            result = 0;
        }
        return result;
    }

    private int keyMove(final int key)
    {
        int result = 2;
        int single;
        if (state().optionCount() <= 1)
            single = 1;
        else
            single = 0;
        int locked;
        if (!state().currentPlayer().isComputer() && movePhase != 1 && !turnEnded)
            locked = 0;
        else
            locked = 1;
        if (locked == 0)
        {
            // Keys 1 and 3 move the selection forward, and keys 0 and 2 move it back. Cycling only
            // applies when there is more than one option.
            if (single == 0 && (key == 2 || key == 0 || key == 3 || key == 1))
            {
                boolean forward;
                if (key != 3 && key != 1)
                    forward = false;
                else
                    forward = true;
                cycleOption(forward);
                confirmMove();
                result = 0;
            }
            if (key == 4)
                result = completeMove();
        }
        return result;
    }

    private int keyLevelEnd(final int key)
    {
        int result = 2;
        final Popup popup = GameController.screen().popup;
        if (key == 4 && popup.open)
        {
            result = 0;
            popup.setOpen(false);
            GameController.localPlayer().addBonus(rewardType());
        }
        return result;
    }

    private int keyOverlay(final int key)
    {
        int result = 2;
        final Widget widget = overlay();
        if (key == 4 && widget.visible)
        {
            overlay().setOpen(false);
            result = 0;
        }
        return result;
    }

    private static int keyDefault()
    {
        return 2;
    }

    private int keyWedge(final int key)
    {
        int result = 2;
        final Popup popup = GameController.screen().popup;
        if (key == 4 && popup.isActive())
        {
            popup.setOpen(false);
            result = 1;
        }
        if (result != 2)
            return result;

        return keyDefault();
    }

    private int keySwitch(final int key)
    {
        int result = 2;
        if (key == 4)
            result = closePopup();
        return result;
    }

    private int keyQuestion(final int key)
    {
        int result = 2;
        if (key == 4)
        {
            if (TimerSet.isRunning(14))
                beginQuestion();
            result = 0;
        }
        return result;
    }

    private int keyAnswer(final int key)
    {
        int result = 0;
        final BoardView view = boardView();
        final TurnInfo turn = state().turn();
        final int previous = turn.selection;
        int next = previous;
        final int last = turn.choiceCount - 1;
        int submit = 0;
        if (BoardView.isEnabled() && !turn.revealed)
        {
            // Key 3 moves to the next choice and key 2 to the previous one, both clamped to the
            // range with no wrap.
            if (key == 3)
            {
                next = GameController.clamp(previous + 1, 0, last);
            }
            else if (key == 2)
            {
                next = GameController.clamp(previous - 1, 0, last);
            }
            else if (key != 6 && key != 7 && key != 8)
            {
                // Any other key except key 4 is reported as unhandled, with result 2.
                if (key == 4)
                    submit = 1;
                else
                    result = 2;
            }
            else if (key != 8 || last >= 2)
            {
                next = key - 6;
                submit = 1;
            }
        }
        else
        {
            result = 2;
        }
        if (previous != next)
        {
            turn.selection = next;
            view.select(next, turn);
        }
        if (submit != 0)
            result = submitAnswer();
        return result;
    }

    private int keyBoard(final int key)
    {
        int result = 2;
        final Popup popup = GameController.screen().popup;
        if (key == 4 && popup.isShowing())
        {
            GameController.localPlayer().addBonus(rewardType());
            popup.setOpen(false);
            result = 0;
        }
        return result;
    }

    private int keyLanding(final int key)
    {
        int result = 2;
        final Popup popup = GameController.screen().popup;
        if (key == 4 && popup.isActive())
        {
            result = 0;
            popup.setOpen(false);
            GameController.localPlayer().addBonus(rewardType());
        }
        return result;
    }

    private void queueState(final int next)
    {
        queueStateWith(next, false);
    }

    private void rewindStart(final int offset)
    {
        // Moves the start back so that elapsed() immediately reads offset. For example, offset
        // 1388 makes the next elapsed() at least 1388.
        counter = currentTime() - offset;
    }

    private static int trackFive()
    {
        return 5;
    }

    private static int trackEleven()
    {
        return 11;
    }

    private static int channelValueIdentity(final int track)
    {
        return track;
    }

    private int channelValueForState(final int track)
    {
        int value = 0;
        if (!state().currentPlayer().isComputer())
            value = track;
        else if (isInteractive())
            value = 2;
        return value;
    }

    private static ScorePanel scorePanelOf()
    {
        return GameController.screen().scorePanel();
    }

    private static int clockTime()
    {
        return currentClock().time;
    }

    private static int fixedTwo()
    {
        return 2;
    }

    private int trackForQuestion()
    {
        int track = 6;
        final GameState state = state();
        if (state.isLevelMode())
        {
            int topLevel;
            if (24 == state.levelNumber())
                topLevel = 1;
            else
                topLevel = 0;
            final boolean close = lessOrEqual(tickPlayerIndex(), 2);
            track = 10;
            if (close)
            {
                track = 7;
                if (topLevel != 0)
                    track = 9;
            }
        }
        return track;
    }

    private static int trackZero()
    {
        return 0;
    }

    private static int trackOne()
    {
        return 1;
    }

    private static int trackEight()
    {
        return 8;
    }

    private static int trackThree()
    {
        return 3;
    }

    private static void markBoardDirty()
    {
        GameController.screen().boardView.redraw();
        boardRefreshPending = true;
    }

    private void showTargetScore()
    {
        final GameState state = state();
        final Popup popup = GameController.screen().popup;
        final int missing = GameController.max(0, state.target() - state.currentPlayer().wedgesIn(state));
        popup.showCount(state.category(), missing);
    }

    private void initCountdown()
    {
        // The starting value that updateTimedAnswer compares against the time left.
        stepCounter = 6;
    }

    private static void resetReveal()
    {
        revealStarted = false;
    }

    private int rewardForLevel()
    {
        int reward = 12;
        final int type = GameController.currentState().levelType();
        if (type == 4)
            reward = 3;
        else if (type == 6)
            reward = 4;
        else if (type == 9)
            reward = 7;
        else if (type == 3)
            reward = 5;
        else if (type == 8)
            reward = 6;
        return reward;
    }

    private int rewardForQuestion()
    {
        final GameState state = state();
        int reward = 12;
        if (state.isSolo())
        {
            reward = 0;
        }
        else
        {
            final Player player = GameController.localPlayer();
            final Board board = GameController.currentState().activeBoard();
            if (!player.hasWedge(2))
                reward = 2;
            else if (board.isFull())
                reward = 8;
        }
        return reward;
    }

    private int rewardDefault()
    {
        int reward = 12;
        final GameState state = state();
        if (state.isLevelMode())
        {
            if (state.levelType() == 1)
                reward = 9;
        }
        else if (GameController.profile().mode() == 1)
        {
            reward = 1;
        }
        return reward;
    }

    private static void stopDice()
    {
        GameController.screen().dice.stop();
    }

    private static Overlay overlayOf()
    {
        return GameController.screen().overlay;
    }

    private int enterRoll()
    {
        final int result = enterCommon();
        final GameState state = state();
        int bonus = 0;
        if (state.isLevelMode())
        {
            final Player player = GameController.localPlayer();
            if (state.levelNumber() == 24 && player.qualifies(state, 10))
                bonus = 1;
            else
                bonus = 0;
        }
        if (bonus != 0)
        {
            final Popup popup = GameController.screen().popup;
            setPrimaryChannel(8);
            setSecondaryChannel(11);
            popup.show(12);
        }
        else
        {
            endAnswer();
        }
        return result;
    }

    private int enterMove()
    {
        final int result = enterCommon();
        final GameState state = state();
        final GameScreen screen = GameController.screen();
        final PlayField field = screen.field;
        final Selector selector = field.selector();
        final Animation animation = field.animation();
        final BoardView view = screen.boardView;
        final BoardCamera camera = field.camera;
        final Board board = state.board();
        turnEnded = false;
        movePhase = 0;
        boardRefreshPending = true;
        view.setDimmed(true);
        view.setActive(true);
        if (!state.hasMoved())
        {
            state.prepareOptions(selector);
            if (state.isLevelMode())
                state.sortOptions();
            state.select(state.defaultOption());
            fixedOne();
            selectTimer(8);
            movePhase = 1;
            camera.showOptions(state, animation, selector);
            final short target = lastCharOf(state.path());
            view.clearMarks();
            view.showPath(board, target, state);
            view.setHighlight(state.highlight());
        }
        else
        {
            fixedOne();
            selectTimer(10);
            movePhase = 3;
            camera.followPath(state, animation, selector);
            final short target = lastCharOf(state.path());
            view.clearMarks();
            view.showPath(board, target, state);
            startPlayback();
            boardRefreshPending = false;
        }
        return result;
    }

    private int enterReveal()
    {
        final int result = enterCommon();
        final GameState state = state();
        final TurnInfo turn = state.turn();
        final BoardView view = boardView();
        final TimerSet timers = timers();
        view.setActive(true);
        view.setHighlight(state.highlight());
        view.setLocked(true);
        if (state.isSolo())
            view.setDimmed(false);
        else
            GameController.screen().announcer().update();
        if (state.isTimeUp())
        {
            timers.start(7, fixedOneValue());
            timers.finish(7);
        }
        else
        {
            view.revealAnswer(turn.answer);
            if (state.isLevelMode() && !state.isBonus())
                GameController.screen().scorePanel().setHighlight(1);
            int timer = 7;
            if (state.isBonus())
            {
                timer = 6;
                timers.startRepeat(13, fixedOneValue(), true);
            }
            timers.start(timer, fixedOneValue());
        }
        return result;
    }

    private int enterBonusReveal()
    {
        final int result = enterCommon();
        final GameState state = state();
        final BoardView view = GameController.screen().boardView;
        final Player player = state.currentPlayer();
        final TimerSet timers = timers();
        view.showPath(state.targetBoard(), player.targetSquare(), state);
        view.setActive(true);
        view.showTarget();
        boolean bonus = state.isBonus();
        if (!state.hasBonusRoll())
        {
            bonus = rollChance(player);
            state.setResult(bonus);
        }
        view.setBonus(bonus);
        int shown = 7;
        int hidden = 6;
        if (bonus)
        {
            shown = 6;
            hidden = 7;
        }
        timers.startRepeat(shown, fixedOneValue(), true);
        timers.cancel(hidden);
        return result;
    }

    private int enterTimedAnswer()
    {
        final int result = enterAnswer();
        final GameState state = GameController.currentState();
        final ScorePanel panel = scorePanel();
        final int left = GameController.currentState().timeLeft();
        state.setTimeLeft(left);
        panel.setHighlight(left);
        panel.refresh();
        GameController.screen().announcer().update();
        return result;
    }

    private int enterLevelEnd()
    {
        final int result = enterCommon();
        Announcer.announce(GameController.currentState().levelType(), false);
        startTimer(22, fixedOneValue());
        return result;
    }

    private int enterOverlay()
    {
        enterCommon();
        overlay().setOpen(true);
        GameController.screen().boardView.redraw();
        return 0;
    }

    private int enterLevelIntro()
    {
        final int result = enterCommon();
        final GameState state = GameController.currentState();
        Object unusedFirst = null;
        Announcer.announce(state.levelType(), true);
        Object unusedSecond = null;
        Announcer.announce(state.levelType(), true);
        startTimer(23, fixedOneValue());
        return result;
    }

    private int enterScoreUpdate()
    {
        enterCommon();
        final GameState state = state();
        final int score = state.score();
        state.currentPlayer().setPoints(score);
        return 1;
    }

    private int enterRestack()
    {
        enterCommon();
        final GameState state = state();
        final int index = state.currentIndex();
        if (restackPlayer(state.playerAt(index), index, state, GameController.screen().field.animation()))
            scheduleTimer(11, fixedOneValue(), true);
        return 0;
    }

    private int enterStart()
    {
        enterCommon();
        return 1;
    }

    private int enterFlag()
    {
        enterCommon();
        GameController.currentState().setFlag(true);
        return 1;
    }

    private int enterCommon()
    {
        final int result = enterIdle();
        setPrimaryChannel(primaryTrack());
        setSecondaryChannel(secondaryTrack());
        restartClock();
        return result;
    }

    private int enterPending()
    {
        enterCommon();
        final GameState state = state();
        int pending;
        if (state.isReady() && state.hasPending())
            pending = 1;
        else
            pending = 0;
        final int wasPending = pending;
        if (pending != 0)
            state.setPending(false);
        int steps;
        if (wasPending != 0)
            steps = 2;
        else
            steps = 0;
        stepCounter = steps;
        return 0;
    }

    private int enterScore()
    {
        enterScoreUpdate();
        final GameState state = state();
        final int score = state.score();
        state.currentPlayer().setPoints(score);
        return 1;
    }

    private int enterWedge()
    {
        final int result = enterCommon();
        setNextState(7);
        final GameState state = state();
        final PieceAnimation animation = (PieceAnimation) GameController.screen().field.animation();
        effectStarted = true;
        final int category = state.category();
        if (!state.currentPlayer().ownsCategory(category))
            animation.highlight(category);
        return result;
    }

    private int enterTurnEnd()
    {
        enterCommon();
        final GameState state = state();
        state.turn().active = false;
        if (state.hasExtra())
            state.consumeTurn();
        if (state.isTurnOver())
        {
            final Stats stats = AppHost.progress().stats();
            state.consumeTurn();
            if (state.isSolo())
            {
                boolean first;
                if (state.currentIndex() == 0)
                    first = true;
                else
                    first = false;
                stats.record(first);
            }
            else
            {
                final Player player = state.currentPlayer();
                Player source;
                if (player.isComputer())
                    source = state.playerAt(0);
                else
                    source = player;
                final Stats sourceStats = source.stats();
                final short level = sourceStats.level();
                final GameState current = GameController.currentState();
                final int number = current.levelNumber();
                final boolean close = lessOrEqual(GameController.rankDistance(sourceStats.level(), current.targetLevel()), 2);
                if (!state.currentPlayer().isComputer())
                {
                    final int best = stats.bestFor(number);
                    boolean improved;
                    // It counts as an improvement when no best is recorded (-1) or the new level
                    // is below the best.
                    if (level >= best && best != -1)
                        improved = false;
                    else
                        improved = true;
                    current.setImproved(improved);
                }
                stats.recordLevel(number, level, close);
            }
        }
        else if (!state.isBonus())
        {
            state.nextTurn();
        }
        return 1;
    }

    private int enterAnnounce()
    {
        final int result = enterCommon();
        GameController.screen().announcer().clear();
        Announcer.announce(GameController.currentState().levelType(), false);
        return result;
    }

    private int enterSwitch()
    {
        int result = enterCommon();
        final GameState state = state();
        final Player player = state.currentPlayer();
        if (!state.isBonus() && state.playerCount() != 1)
        {
            final GameScreen screen = GameController.screen();
            final PlayField field = screen.field;
            final Selector selector = field.selector();
            final Popup popup = screen.popup;
            final BoardView view = screen.boardView;
            final int index = state.currentIndex();
            state.setPending(false);
            field.camera.centerOn(state, selector);
            if (state.isSolo())
            {
                screen.tracker().mark(index);
                timers().startRepeat(16, fixedOneValue(), true);
            }
            // A human player has no timeout, so only closing the popup ends the switch. A computer
            // player gets 1500 ms.
            int timeout = Integer.MAX_VALUE;
            if (player.isComputer())
                timeout = 1500;
            moveTimeout = timeout;
            int offset = 0;
            // The popup index is shifted by 4 when player 1 is a computer.
            if (state.playerAt(1).isComputer())
                offset = 4;
            popup.showScore(offset + index, channelFor(index));
            view.redraw();
        }
        else
        {
            result = 1;
        }
        if (state.isLevelMode())
        {
            final Announcer announcer = GameController.screen().announcer();
            announcer.updateScore(player);
            announcer.updateWedges(player);
        }
        return result;
    }

    private int enterDone()
    {
        enterCommon();
        final GameState state = state();
        state.setDone(true);
        state.turn().choiceCount = 2;
        return 1;
    }

    private int enterQuestion()
    {
        final int result = enterCommon();
        pressTime = -1;
        final GameScreen screen = GameController.screen();
        final Banner banner = screen.banner;
        banner.setValue(state().highlight());
        final TimerSet timers = timers();
        banner.setActive(true);
        timers.start(14, fixedOneValue());
        timers.startRepeat(16, fixedOneValue(), true);
        screen.boardView.redraw();
        return result;
    }

    private int enterAnswer()
    {
        int result = enterCommon();
        final TurnInfo turn = state().turn();
        final BoardView view = boardView();
        view.setDimmed(false);
        view.setActive(true);
        view.setLocked(true);
        view.resetAnswers();
        if (turn.revealed)
            result = 1;
        return result;
    }

    private int enterResult()
    {
        final int result = enterCommon();
        revealStarted = false;
        final Pool pool = pool();
        final GameState state = state();
        final int category = state.category();
        final BoardView view = boardView();
        view.redraw();
        view.setActive(true);
        if (state.turn().revealed && !pool.contains(category))
            primaryHost().setBusy(true);
        if (state.isLevelMode())
            GameController.screen().announcer().update();
        return result;
    }

    private int enterCategory()
    {
        enterCommon();
        final GameState state = state();
        state.setCategory(state.currentPlayer().category());
        return 1;
    }

    private int enterLanding()
    {
        int result = 0;
        final GameState state = state();
        final short square = targetSquare();
        final Player player = state.currentPlayer();
        if (square != player.square())
            player.moveTo(square, square, state.occupantCount(square));
        else
            result = 1;
        enterArrive();
        return result;
    }

    private int enterBoard()
    {
        final int result = enterCommon();
        final GameState state = state();
        final Board board = state.board();
        final GameScreen screen = GameController.screen();
        final PlayField field = screen.field;
        final Animation animation = field.animation();
        final Selector selector = field.selector();
        final TopBar topBar = screen.topBar;
        final BoardCamera camera = field.camera;
        camera.focusOn(board.layout(), state, selector);
        camera.focusOn(GameController.boardLayout(), state, selector);
        animation.arrange(GameController.boardLayout(), false, state);
        screen.topBar.setActive(false);
        topBar.setActive(false);
        topBar.setVisible(false);
        screen.boardView.redraw();
        if (state.isLevelMode())
        {
            final Text text = new Text(textAt(GameController.resource(221211), 96), 0);
            findTriple(text, 0, new Text(GameController.currentState().levelNumber() + 1, 0));
            screen.popup.showText(text);
        }
        return result;
    }

    private int enterBonusQuestion()
    {
        final int result = enterQuestion();
        final GameState state = state();
        GameController.screen().banner.setValue(state.highlight());
        GameController.screen().boardView.redraw();
        effectStarted = false;
        return result;
    }

    private static int enterIdle()
    {
        return 0;
    }

    private int enterArrive()
    {
        final int result = enterCommon();
        levelFlag = false;
        final GameState state = state();
        final Player player = state.currentPlayer();
        final BoardView view = GameController.screen().boardView;
        view.showPath(state.targetBoard(), player.targetSquare(), state);
        view.setActive(true);
        view.showTarget();
        if (player.hasArrived())
        {
            // Starting at 1388 sends updateLanding straight to its time >= 1388 branch.
            setElapsed(1388);
            levelFlag = true;
        }
        return result;
    }

    private int enterShuffle()
    {
        final int result = enterCommon();
        final GameState state = state();
        final int last = state.playerCount() - 1;
        final GameScreen screen = GameController.screen();
        final Animation animation = screen.field.animation();
        screen.topBar.setActive(false);
        screen.boardView.redraw();
        setElapsed(500);
        pendingPieceIndex = last;
        for (int i = last; i >= 0; i--)
        {
            final Player player = state.playerAt(i);
            // Index last gets stack position 0 and index 0 gets the top position.
            final int stack = last - i;
            player.setStackIndex(stack);
            player.placeOn(GameController.boardLayout(), player.square(), stack);
            animation.animateStack(player, slotIndex(i), 500, 5, 1000);
        }
        animation.arrange(GameController.boardLayout(), true, state);
        return result;
    }

    private void showLevelReward(final int reward)
    {
        final Popup popup = GameController.screen().popup;
        int message = 19;
        if (reward == 3)
            message = 15;
        else if (reward == 4)
            message = 18;
        else if (reward == 7)
            message = 16;
        else if (reward == 5)
            message = 17;
        else if (reward == 6)
            message = 8;
        popup.show(message);
    }

    private void showQuestionReward(final int reward)
    {
        final Popup popup = GameController.screen().popup;
        int message = 19;
        if (reward == 0)
            message = 9;
        else if (reward == 8)
            message = 14;
        else if (reward == 2)
            message = 13;
        popup.show(message);
    }

    private void showDefaultReward(final int reward)
    {
        final Popup popup = GameController.screen().popup;
        int message = 19;
        if (reward == 1)
            message = 10;
        else if (reward == 9)
            message = 11;
        popup.show(message);
    }

    private static BoardView boardViewOf()
    {
        return GameController.screen().boardView;
    }

    private void moveSelection(final boolean forward)
    {
        final GameState state = state();
        final int selected = state.selectedIndex();
        int step;
        if (forward)
            step = 1;
        else
            step = -1;
        // Clamped to the ends, with no wrap-around.
        state.select(GameController.clamp(selected + step, 0, state.optionCount() - 1));
    }

    private boolean heldLongEnough()
    {
        if (currentTick() - pressTime > 500)
            return true;
        return false;
    }

    private static AudioChannels channelsOf()
    {
        return audioManager().channels;
    }

    private int playBackSound()
    {
        requestSound(-36);
        return 0;
    }

    private static int clockNow()
    {
        return currentClock().time;
    }

    private static int updateNone()
    {
        return 0;
    }

    private int updateMove()
    {
        int result = 0;
        final GameState state = state();
        final GameScreen screen = GameController.screen();
        final BoardView view = screen.boardView;
        Object unused = null;
        // Phase 1 moves to 3 when timer 8 ends. Phase 3 moves to 2 when timer 10 ends, unless the
        // turn has ended, and the move then completes. Phase 2 returns to 3 when timer 9 ends.
        final int phase = movePhase;
        if (phase == 1)
        {
            if (!TimerSet.isRunning(8))
            {
                final PlayField field = screen.field;
                final Animation animation = field.animation();
                final Selector selector = field.selector();
                field.camera.followPath(state, animation, selector);
                fixedOne();
                selectTimer(10);
                movePhase = 3;
            }
        }
        else if (phase == 2)
        {
            if (!TimerSet.isRunning(9))
            {
                fixedOne();
                selectTimer(10);
                movePhase = 3;
            }
        }
        else if (phase == 3 && !TimerSet.isRunning(10))
        {
            if (turnEnded)
            {
                result = 1;
            }
            else
            {
                fixedOne();
                selectTimer(9);
                movePhase = 2;
            }
        }
        final int current = movePhase;
        // The board is refreshed once, in phase 2 or 3, after the view goes idle.
        if (boardRefreshPending && view.isIdle() && (current == 3 || current == 2))
        {
            refreshBoard();
            startPlayback();
            boardRefreshPending = false;
        }
        // A computer player finishes the move on its own once more than 1000 ms have passed.
        if (!turnEnded && state.currentPlayer().isComputer() && elapsed() > 1000)
            result = completeMove();
        return result;
    }

    private int updateReveal()
    {
        int result = 0;
        final TimerSet timers = timers();
        final boolean bonus = state().isBonus();
        final BoardView view = boardView();
        if (bonus || timers.isDone(7))
        {
            if (!TimerSet.isRunning(6))
            {
                timers.start(6, fixedOneValue());
            }
            else if (timers.isDone(6))
            {
                if (!BoardView.isAnimating() && !view.isFinished())
                    view.advance();
                if (view.isFinished())
                {
                    view.setActive(false);
                    view.dismiss();
                    result = 1;
                }
            }
        }
        return result;
    }

    private int updateBonusReveal()
    {
        int result = 0;
        if (!TimerSet.isRunning(6) && !TimerSet.isRunning(7))
            result = 1;
        return result;
    }

    private int updateTimedAnswer()
    {
        int result = initialResult();
        saveElapsed();
        final GameState state = GameController.currentState();
        final TimerSet timers = timers();
        if (state.isTimeUp())
        {
            recordAnswer(false);
            if (state.isLastRound() && !state.isComplete())
                setNextState(9);
            result = 1;
        }
        else
        {
            final BoardView view = scorePanel();
            final int elapsed = state.elapsed();
            final boolean longTimer = state.isLongTimer();
            final int left = GameController.currentState().timeLeft();
            state.setTimeLeft(left);
            // stepCounter holds the last time-left value shown, so the timers restart only when
            // that value changes.
            if (stepCounter != left)
            {
                stepCounter = left;
                // The timer phase comes from the elapsed time modulo the beep period: 2000
                // normally, 4000 for the long timer.
                int phase = elapsed % 2000;
                int timer = 19;
                if (longTimer)
                {
                    phase = elapsed % 4000;
                    timer = 20;
                }
                timers.startAt(timer, fixedOneValue(), phase);
                timers.startRepeat(13, fixedOneValue(), true);
                view.setHighlight(left);
            }
        }
        return result;
    }

    private int updateLevelEnd()
    {
        int result = 0;
        if (timerExpired(22))
        {
            final int reward = rewardType();
            if (GameController.localPlayer().qualifies(state(), reward))
            {
                if (!GameController.screen().popup.open)
                {
                    setPrimaryChannel(8);
                    showReward(reward);
                }
            }
            else
            {
                result = 1;
            }
        }
        return result;
    }

    private int updateOverlay()
    {
        int result = 0;
        if (overlay().isDone())
            result = 1;
        return result;
    }

    private int updateLevelIntro()
    {
        int result = 0;
        final TimerSet timers = GameController.timers();
        if (TimerSet.isRunning(23) && timers.isDone(23))
        {
            timers.stop(23);
            timers.startAt(22, frameTime(), 1000);
        }
        if (timers.isDone(22))
            result = 1;
        return result;
    }

    private int updateRestack()
    {
        int result = 0;
        if (!TimerSet.isRunning(11))
            result = 1;
        return result;
    }

    private static int noResult()
    {
        return 0;
    }

    private int updatePending()
    {
        int result = 0;
        // A start of 2 ends on the third update. A start of 0 ends on the first, because the
        // counter goes to -1.
        final int next = stepCounter - 1;
        stepCounter = next;
        if (next < 0)
            result = 1;
        return result;
    }

    private int updateWedge()
    {
        int result = 0;
        final GameState state = state();
        final GameScreen screen = GameController.screen();
        final PieceAnimation animation = (PieceAnimation) screen.field.animation();
        if (effectStarted)
        {
            if (!PieceAnimation.isBusy())
            {
                effectStarted = false;
                collectWedgeFor(state, screen, animation);
            }
        }
        else if (state.currentPlayer().isComputer())
        {
            if (elapsed() > 1500)
                result = 1;
        }
        else if (!screen.popup.isActive())
        {
            setPrimaryChannel(8);
            showScore();
        }
        return result;
    }

    private int updateAnnounce()
    {
        int result = 0;
        if (elapsed() > 1375)
            result = 1;
        return result;
    }

    private int updateSwitch()
    {
        int result = noResult();
        if (elapsed() >= moveTimeout || !GameController.screen().popup.isActive())
            result = closePopup();
        return result;
    }

    private int updateQuestion()
    {
        int result = 0;
        final TimerSet timers = timers();
        if (timers.isDone(15))
        {
            timers.stop(15);
            startPress();
        }
        if (isPressActive() && pressHeld())
            result = 1;
        return result;
    }

    private static int initialResult()
    {
        return 0;
    }

    private int updateResult()
    {
        int result = 0;
        final Pool pool = pool();
        final BoardView view = boardView();
        final GameState state = state();
        final int category = state.category();
        final TurnInfo turn = state.turn();
        if (!revealStarted && (!turn.revealed || pool.contains(category)))
        {
            revealStarted = true;
            primaryHost().setBusy(false);
            if (turn.revealed)
            {
                pool.store(turn, category);
                turn.reset();
                turn.active = true;
            }
            view.present(turn);
        }
        else if (revealStarted && (view.isIdle() || view.isRevealed()))
        {
            if (!BoardView.isAnimating() && !view.isRevealed())
            {
                view.setDimmed(false);
                view.setActive(true);
                view.setLocked(false);
            }
            else if (view.isRevealed() && (state().isSolo() || elapsed() >= 1250))
            {
                result = 1;
            }
        }
        return result;
    }

    private int updateBoard()
    {
        int result = 0;
        final GameScreen screen = GameController.screen();
        if (!Camera.isMoving() && (state().isSolo() || elapsed() >= 2200))
        {
            final Popup popup = screen.popup;
            final GameState state = state();
            final int reward = rewardType();
            if (GameController.localPlayer().qualifies(state, reward) && !popup.isShowing())
            {
                setPrimaryChannel(8);
                showReward(reward);
            }
            if (!popup.isShowing())
                popup.setOpen(false);
            if (!popup.isActive())
                result = 1;
        }
        return result;
    }

    private int updateBonusQuestion()
    {
        final int result = updateQuestion();
        if (elapsed() >= 750 && !effectStarted)
        {
            effectStarted = true;
            beginQuestion();
        }
        return result;
    }

    private int updateLanding()
    {
        int result = 0;
        final GameState state = state();
        final Player player = state.currentPlayer();
        final GameScreen screen = GameController.screen();
        final PlayField field = screen.field;
        final Animation animation = field.animation();
        final int time = elapsed();
        final BoardCamera camera = field.camera;
        final int cameraTime = elapsed();
        int focused = 0;
        if (cameraTime > 1126 && !Camera.isMoving())
        {
            final Selector selector = field.selector();
            camera.focusSquare(player.targetSquare(), state, selector);
            focused = 1;
        }
        if (!levelFlag && animation.step(player, state.currentIndex(), time))
        {
            levelFlag = true;
            player.settle();
            if (state.isLevelMode())
            {
                final int type = GameController.currentState().levelType();
                if ((GameController.isSpecial(type) || type == 1) && (!state.isOver() || state.isBonus()))
                {
                    ((RollAnimation) animation).spin();
                    scheduleTimer(21, fixedOneValue(), true);
                }
            }
            setNextState(3);
        }
        else if (time >= 1388)
        {
            state.advance();
            final int reward = rewardType();
            if (GameController.localPlayer().qualifies(state, reward))
            {
                if (!screen.popup.open)
                {
                    setPrimaryChannel(8);
                    showReward(reward);
                }
            }
            else if (focused != 0)
            {
                if (state.board().contains(player.targetSquare()))
                    screen.boardView.redraw();
                result = 1;
            }
        }
        return result;
    }

    private int updateShuffle()
    {
        int result = 0;
        final GameScreen screen = GameController.screen();
        final Animation animation = screen.field.animation();
        final GameState state = state();
        boolean done = false;
        final int time = elapsed();
        final int last = state.playerCount() - 1;
        int offset = 0;
        int pending = pendingPieceIndex;
        // Pieces are staggered by 150 ms each, counted from the highest index down to
        // pendingPieceIndex.
        for (int i = last; i >= pending; i--)
        {
            final Player player = state.playerAt(i);
            offset = time - (last - i) * 150;
            done = animation.animateStack(player, slotIndex(i), offset, 5, 1000);
            if (done)
                player.settle();
        }
        // One more piece is released each time the newest one is more than 650 ms into its motion.
        if (pending > 0 && offset > 650)
            pending = --pendingPieceIndex;
        // The shuffle ends only after index 0 has been released and its animation reports done.
        if (pending == 0 && done)
        {
            final TopBar topBar = screen.topBar;
            topBar.setVisible(true);
            topBar.setActive(true);
            result = 1;
        }
        return result;
    }

    private boolean updateCompleted()
    {
        if (onUpdate() == 1)
            return true;
        return false;
    }

    private int dispatchKey(final int key)
    {
        int result = handleKeyForKind(key);
        if (result == 2 && key == 5)
            result = backAction();
        return result;
    }

    private void exitState(final boolean aborted)
    {
        onExit(aborted);
    }

    private static void resetDice()
    {
        GameController.screen().dice.reset();
    }

    private void requestState(final int next, final boolean flag)
    {
        secondaryHost().changeState(next, flag);
    }

    private void storeElapsed()
    {
        state().setElapsed(elapsed());
        restartClock();
    }

    private void applyMove()
    {
        final GameState state = state();
        final PlayField field = GameController.screen().field;
        final Selector selector = field.selector();
        final Animation animation = field.animation();
        redrawBoard();
        fixedOne();
        selectTimer(10);
        movePhase = 3;
        field.camera.followPath(state, animation, selector);
    }

    private void applyPrimaryChannel(final int track)
    {
        final int value = primaryChannelValue(track);
        channels().set(0, value);
    }

    private boolean enterCompleted()
    {
        if (onEnter() == 1)
            return true;
        return false;
    }

    private void activateTimer(final int timer)
    {
        // Timers 8, 9 and 10 are mutually exclusive. All but the requested one are stopped first.
        final TimerSet timers = timers();
        if (timer != 10)
            timers.stop(10);
        if (timer != 8)
            timers.stop(8);
        if (timer != 9)
            timers.stop(9);
        if (timer == 9 || timer == 8)
        {
            final GameState state = state();
            final Text[] options = state.options();
            // Timer 9 gets 150 per character of the selected option. For example, a 4-character
            // path gives 600. Timer 8 is sized from the longest option.
            TimerSet.setDuration(9, timesSeventyFive(sizeOf(options[state.selectedIndex()])));
            int longest = -1;
            for (int i = state.optionCount() - 1; i >= 0; i--)
                longest = GameController.max(longest, sizeOf(options[i]));
            TimerSet.setDuration(8, GameController.durationFor(longest));
        }
        timers.startRepeat(timer, fixedOneValue(), true);
    }

    private void exitMove(final boolean aborted)
    {
        final PlayField field = GameController.screen().field;
        final TimerSet timers = timers();
        timers.stop(8);
        timers.stop(10);
        timers.stop(9);
        final Selector selector = field.selector();
        selector.setVisible(false);
        selector.refresh();
        if (!aborted)
        {
            final GameState state = state();
            state.currentPlayer().history().add(state.path());
            GameController.localPlayer().record().log(state.path(), state.currentIndex());
            state.advance();
        }
    }

    private void exitReveal()
    {
        final TimerSet timers = timers();
        timers.cancel(6);
        timers.cancel(7);
        GameController.sequenceAt(15, sequences()).reset();
    }

    private void exitBonusReveal()
    {
        final TimerSet timers = timers();
        timers.stop(6);
        timers.stop(7);
        final BoardView view = GameController.screen().boardView;
        view.redraw();
        view.dismiss();
    }

    private void exitTimedAnswer(final boolean aborted)
    {
        final Player player = state().currentPlayer();
        final Announcer announcer = GameController.screen().announcer();
        final ScorePanel panel = scorePanel();
        announcer.updateScore(player);
        announcer.updateWedges(player);
        saveElapsed();
        panel.close();
    }

    private void exitLevelEnd()
    {
        stopTimer(22);
    }

    private void exitOverlay(final boolean aborted)
    {
        final Overlay overlay = overlay();
        state().setCategory(overlay.result());
    }

    private static void exitLevelIntro()
    {
        final TimerSet timers = GameController.timers();
        timers.stop(23);
        timers.stop(22);
    }

    private static void exitRestack()
    {
        GameController.screen().field.animation().finish(true);
    }

    private static void exitStart(final boolean aborted)
    {
        if (!aborted)
        {
            final Player player = state().currentPlayer();
            player.setPoints(player.points() + 2);
        }
    }

    private void exitSwitch(final boolean aborted)
    {
        final GameScreen screen = GameController.screen();
        final PlayField field = screen.field;
        if (state().isSolo())
        {
            timers().stop(16);
            final Selector selector = screen.field.selector();
            selector.setVisible(false);
            selector.refresh();
        }
        state().endTurn();
        field.animation().finish(true);
    }

    private void exitQuestion()
    {
        final Widget banner = GameController.screen().banner;
        final TimerSet timers = timers();
        timers.cancel(15);
        timers.cancel(14);
        banner.setActive(false);
        hideSelector();
    }

    private void exitLanding(final boolean aborted)
    {
        final GameState state = GameController.currentState();
        state.currentPlayer().setPoints(state.timeLeft());
    }

    private static void exitBoard(final boolean aborted)
    {
        final Popup popup = GameController.screen().popup;
        if (popup.isActive())
            popup.setOpen(false);
    }

    private void exitBonusQuestion()
    {
        exitQuestion();
    }

    private short resolveSquare()
    {
        final GameState state = GameController.currentState();
        short square = state.currentPlayer().square();
        if (state.activeBoard().isBlocked(square))
            square = state.activeBoard().resolve(square, true);
        return square;
    }

    private void showBoardPath()
    {
        final BoardView view = GameController.screen().boardView;
        final GameState state = state();
        view.showPath(state.board(), lastCharOf(state.path()), state);
        view.setActive(true);
    }

    private void markPress()
    {
        pressTime = currentTick();
        setPrimaryChannel(0);
    }

    private void markStart()
    {
        counter = currentTime();
    }

    private void showTarget()
    {
        setPrimaryChannel(1);
        GameController.screen().boardView.showTarget();
    }

    private void pickNextState()
    {
        final GameState state = state();
        int next;
        if (!state.isOver() && state.currentIndex() != 0)
            next = 5;
        else
            next = 6;
        if (next != -1)
            setNextState(next);
    }

    private void recordTimedAnswer(final boolean correct)
    {
        storeAnswer(correct);
        final GameState state = GameController.currentState();
        int timer = 19;
        // A 24000 limit selects timer 20, matching the long-timer branch above.
        if (state.timerLimit() == 24000)
            timer = 20;
        final TimerSet timers = GameController.timers();
        timers.restart(timer);
        timers.resume(13);
    }

    private static void storeAnswer(final boolean correct)
    {
        state().setResult(correct);
    }

    private void scheduleOnTimers(final int timer, final int start, final boolean repeat)
    {
        timers().startRepeat(timer, start, repeat);
    }

    private int closePopupNow()
    {
        int result = 0;
        final Popup popup = GameController.screen().popup;
        popup.setOpen(false);
        if (!popup.isAnimating())
            result = 1;
        return result;
    }

    private static boolean diceRolling()
    {
        return GameController.screen().dice.rolling;
    }

    public static void applyRecordMode(final Record rec)
    {
        applyRecordFlag(rec);
    }

    public static int baseStyle(final int a)
    {
        return a;
    }

    public static int plusFourteen(final int a)
    {
        return a + 14;
    }

    public static boolean hasBit2(final int flags)
    {
        return GameController.hasFlag(flags, 4);
    }

    public static boolean hasBit5(final int flags)
    {
        return GameController.hasFlag(flags, 32);
    }

    public static boolean hasBit4(final int flags)
    {
        return GameController.hasFlag(flags, 16);
    }

    public static int slowRate()
    {
        return wrapInt(3932);
    }

    public static int plusOne(final int v)
    {
        return 1 + v;
    }

    public static int slowerRate()
    {
        return wrapInt(3604);
    }

    public static KeySequence[] sequences()
    {
        return AppHost.sequences();
    }

    public static short[] newTriple()
    {
        return new short[3];
    }

    public static byte[] asBytes(final Object o)
    {
        return (byte[]) o;
    }

    private static Media asMedia(final Object o)
    {
        return (Media) o;
    }

    private void delayBy(final int delay)
    {
        pauseFor(delay);
    }

    public static Session session()
    {
        return session;
    }

    public static Panel panel()
    {
        return painter;
    }

    public static boolean featureEnabled()
    {
        return false;
    }

    public static short maxByte()
    {
        GameController.checkState();
        return 255;
    }

    public static int fixedOne()
    {
        // 1.0 in 16.16 fixed point.
        return wrapInt(65536);
    }

    private static int rowStride()
    {
        return 3;
    }

    public static int slotIndex(final int index)
    {
        return index;
    }

    public static int originCell()
    {
        return GameController.packCell((short) 0, (short) 5);
    }

    private void setNextState(final int next)
    {
        queueState(next);
    }

    private void queueStateWith(final int next, final boolean flag)
    {
        requestState(next, flag);
    }

    public static int sameValue(final int v)
    {
        return v;
    }

    public static GameState state()
    {
        return currentStateOf();
    }

    private static GameState currentStateOf()
    {
        return GameController.state();
    }

    public static byte[] noBytes()
    {
        return null;
    }

    public static int three()
    {
        return 3;
    }

    public static int eight()
    {
        return 8;
    }

    public static int smallLimit()
    {
        return 9999;
    }

    public static int scoreLimit()
    {
        return 99999;
    }

    public static int timeLimit()
    {
        return 99999;
    }

    public static int countLimit()
    {
        return 99999;
    }

    public static int valueLimit()
    {
        return 99999;
    }

    public static int negativeLimit()
    {
        return -9999;
    }

    public static int fortyTwo()
    {
        return 42;
    }

    public static int negativeOffset()
    {
        return -9996;
    }

    public static int rangeLimit()
    {
        return 99999;
    }

    public static int tenCount()
    {
        return 10;
    }

    public static int zeroB()
    {
        return 0;
    }

    public static int zeroA()
    {
        return 0;
    }

    public static int fullCircle()
    {
        return 360;
    }

    public static int five()
    {
        return 5;
    }

    public static boolean isSupported()
    {
        return true;
    }

    public static boolean isAllowed()
    {
        return true;
    }

    private BoardView boardView()
    {
        return boardViewOf();
    }

    private ScorePanel scorePanel()
    {
        return scorePanelOf();
    }

    private Overlay overlay()
    {
        return overlayOf();
    }

    private AudioChannels channels()
    {
        return channelsOf();
    }

    private void collectWedge(final GameState state, final GameScreen screen, final PieceAnimation animation)
    {
        final Player player = state.currentPlayer();
        final int index = state.currentIndex();
        state.collect();
        screen.tracker().record(player, index);
        animation.attach(player, index);
        animation.setActive(false);
    }

    private void collectWedgeFor(final GameState state, final GameScreen screen, final PieceAnimation animation)
    {
        collectWedge(state, screen, animation);
    }

    private void recordAnswer(final boolean correct)
    {
        if (kindCode != 12)
        {
            storeAnswer(correct);
            return;
        }
        recordTimedAnswer(correct);
    }

    private int submitAnswer()
    {
        return evaluateAnswer();
    }

    private void startPress()
    {
        markPress();
    }

    private void beginQuestion()
    {
        startQuestion();
    }

    // Table-driven CRC-32 (reflected polynomial 0xEDB88320) over data[off, off + len).
    public static long crc32(final byte[] data, final int off, final int len)
    {
        final long[] table = new long[256];
        for (int i = 0; i < 256; i++)
        {
            long c = i;
            for (int j = 0; j < 8; j++)
            {
                if ((c & 1L) != 0L)
                    c = 0xedb88320L ^ c >> 1;
                else
                    c >>= 1;
            }
            table[i] = c;
        }
        // The running value starts as all ones and is inverted on return. An empty range (len 0)
        // therefore returns 0.
        long crc = 4294967295L;
        for (int k = off; k < len + off; k++)
            crc = table[(int) (crc ^ data[k]) & 0xff] ^ crc >> 8;
        return crc ^ 0xffffffffL;
    }

    private boolean isPressActive()
    {
        return pressActive();
    }

    // Projects (fx, fy) onto the line through (gam, lag) and (cx, cy).
    public static int coreStep(final int gam, final int lag, final int cx, final int cy,
                               final int fx, final int fy)
    {
        long d1 = cx - gam;
        long d2 = cy - lag;

        long t = (fx - gam) * d1 + (fy - lag) * d2;
        long sq = d1 * d1 + d2 * d2;
        // Dividing t and sq by their gcd keeps q1 * d1 smaller before the final division.
        long m = GameController.gcd(t, sq);

        long q1 = t / m;
        long q2 = sq / m;

        // The projected point is start + d * t / sq, with each coordinate cut to a short.
        return GameController.packPoint((short) (int) (q1 * d1 / q2 + gam), (short) (int) (q1 * d2 / q2 + lag));
    }

    private int currentTick()
    {
        return clockNow();
    }

    public static void fill(final int row, final int[] out, final int index, final short[] table)
    {
        // The header gives base at [0], count at [1] and width at [2]. Packed data starts at index
        // 8 + base.
        final short base = table[0];
        final short width = table[2];
        final short count = table[1];
        final int start = 8 + base;
        int pos = GameController.rowIndex(row, table) * width * count;
        // For widths above 1 the position is halved and moved past the header. For width 1 it
        // stays a byte position, relative to start.
        if (width > 1)
            pos = (pos >> 1) + start;
        for (int i = 0; i < count; i++)
        {
            short value;
            if (width == 2)
                value = table[pos];
            else
                // two bytes are packed per short, high byte first
                value = (byte) (table[start + (pos >> 1)] >> ((~pos & 1) << 3));
            pos++;
            out[i + index] = value;
        }
    }

    private void queueNext()
    {
        pickNextState();
    }

    public static int bestOptionIndex(final int count, final Text[] options, final Board board, final Player player)
    {
        int best = 66666;
        int index = 0;
        for (int i = count - 1; i >= 0; i--)
        {
            final short square = lastCharOf(options[i]);
            int depth;
            if (isTwoKind(square))
                depth = 6;
            else
                depth = 0;
            // Adds a jitter of random(0, 5) to each cost. The strict < test, on a descending scan,
            // means that among equal costs the higher index wins.
            final int cost = GameController.pathCost(board, square, square, depth, -12345, player) + GameController.random(0, 5);
            if (cost < best)
            {
                best = cost;
                index = i;
            }
            final int altCost = GameController.pathCost(board, square, square, 19, 0, player) + GameController.random(0, 5);
            if (altCost < best)
            {
                best = altCost;
                index = i;
            }
        }
        return index;
    }

    private void resetDiceRoll()
    {
        resetDice();
    }

    // Maps a device key code to an internal key: digits become 17..26, '#' 15, '*' 16.
    public static int mapKeyCode(final int keyCode)
    {
        if (keyCode >= 48 && keyCode <= 57)
            return keyCode - 48 + 17;

        switch (keyCode)
        {
            case 0:
                return 0;
            case 35:
                return 15;
            case 42:
                return 16;
            default:
            {
                int action = GameController.mapKey(keyCode);
                if (action != 0)
                    return action;
                // getGameAction can throw for codes the device does not know. The exception is
                // swallowed and the action stays 0.
                try
                {
                    switch (((Canvas) GameController.canvas()).getGameAction(keyCode))
                    {
                        case 1:
                            action = 1;
                            break;
                        case 2:
                            action = 3;
                            break;
                        case 5:
                            action = 4;
                            break;
                        case 6:
                            action = 2;
                            break;
                        case 8:
                            action = 7;
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                }
                return action;
            }
        }
    }

    private boolean isDiceRolling()
    {
        return diceRolling();
    }

    public static int interpolatePoint(final short x1, final short y1, final short x2, final short y2,
                                       final int tx, final int ty)
    {
        final int scale = GameController.toFixed(combineBits(wrapInt(-25952256), 16, ty));
        return GameController.packPoint(
                (short) (x1 + GameController.shiftRight(16, combineBits(wrapInt(x2 - x1 << 16), 16, tx))),
                (short) (y1 + GameController.shiftRight(16, GameController.fixedMul(scale, combineBits(wrapInt(y2 - y1 << 16), 16, tx)))));
    }

    public static void storeRow(final int row, final int value, final int[] out, final short[] table)
    {
        GameController.storeLength(value, table);
        // Row entries live at index 8 + row, scaled down by the shift held in table[4].
        table[8 + row] = (short) (value >> table[4]);
        for (int i = 0; i < table[1]; i++)
            out[i] >>= -table[3];
        GameController.writeRow(row, out, table);
    }

    private int closePopup()
    {
        return closePopupNow();
    }

    public static boolean containsRect(final short x, final short y, final short w, final short h,
                                       final short innerX, final short innerY, final short innerW, final short innerH)
    {
        // The inclusive right and bottom edges are compared after cutting to short, so the sums
        // wrap at 16 bits.
        if (innerX >= x && innerY >= y && (short) (innerX + innerW - 1) <= (short) (x + w - 1)
                && (short) (innerY + innerH - 1) <= (short) (y + h - 1))
            return true;

        return false;
    }

    private void endAnswer()
    {
        finishAnswer();
    }

    private void refreshBoard()
    {
        showBoardPath();
    }

    public static void insertItem(final ListView list, final Item item, final int index)
    {
        item.setSelected(true);
        final int size = list.size();
        list.count = size + 1;
        final short height = item.rowHeight;
        // Items move one place down, starting from the end so that none is overwritten. Each moved
        // item is placed at row i * rowHeight.
        for (int i = size; i > index; i--)
        {
            list.set(i, list.get(i - 1));
            list.get(i).setPosition((short) 0, (short) (i * height));
        }
        list.set(index, item);
        item.setPosition((short) 0, (short) (index * height));
        list.layout();
    }

    private void confirmMove()
    {
        applyMove();
    }

    private void startPlayback()
    {
        showTarget();
    }

    private void selectTimer(final int timer)
    {
        activateTimer(timer);
    }

    private void saveElapsed()
    {
        storeElapsed();
    }

    private short targetSquare()
    {
        return resolveSquare();
    }

    public static boolean isBetween(final int x1, final int y1, final int x2, final int y2,
                                    final int x3, final int y3, final int px, final int py)
    {
        // True when (x1 - px) and (y2 - y3) share a sign and (y1 - py) and (x3 - x2) share a sign.
        // Zero counts as either sign.
        if (sameSign(-(px - x1), -(y3 - y2)) && sameSign(-(py - y1), x3 - x2))
            return true;

        return false;
    }

    // Linear congruential generator over the session seed; small mode yields 15 bits.
    public static int nextRandom(final boolean small)
    {
        final int seed = session().seed;
        int value;
        if (!small)
        {
            final Session sess = session();
            // The product is taken in 64 bits. The result is bits 32..62 of it, and only the low
            // 32 bits are kept as the next seed. For example, seed 1 gives next = 2745024, so the
            // result is 0.
            final long next = seed * 214013L + 2531011L;
            value = (int) (next >> 32) & 0x7fffffff;
            sess.seed = (int) next;
        }
        else
        {
            // Here the arithmetic is 32-bit and wraps, and the result is bits 16..30. For example,
            // seed 1 gives 2745024 >> 16 = 41.
            final int next = seed * 214013 + 2531011;
            value = next >> 16 & 0x7fff;
            session().seed = next;
        }
        return value;
    }

    public static void applyFrame(final Entity entity, final int frame)
    {
        final Resource images = GameController.resource(155667);
        final Container front = entity.front;
        final Container back = entity.back;
        // Nothing changes unless both the front and back containers are present.
        if (front != null && back != null)
        {
            final Picture frontPicture = (Picture) front.child(0);
            final Picture backPicture = (Picture) back.child(0);
            int base = 19;
            // Style -7 moves the frame base from 19 to 25. The front and back pictures share the
            // same image.
            if (front.style == -7)
                base = 25;
            final ImageRef image = GameController.toImage(images.objectAt(base + frame));
            frontPicture.setImage(image);
            backPicture.setImage(image);
            return;
        }
    }

    private static int interpolate(final int x1, final int y1, final int x2, final int y2, final int t, final int mode)
    {
        final int step = GameController.toFixed(shiftedClamp(1, 16));
        final int startX = combineBits(x1, 16, scaleB(t, step));
        final int x = GameController.toFixed(GameController.fixedMul(combineBits(x2, 16, t), startX));
        final int startY = combineBits(y1, 16, scaleB(t, step));
        return GameController.blend(x, GameController.toFixed(GameController.fixedMul(combineBits(y2, 16, t), startY)), mode);
    }

    public static int appendUnique(final Text[] options, final int count, final short[] path, final int length)
    {
        // path[length] is the endpoint. If an option already ends there, count is returned
        // unchanged.
        final short last = path[length];
        for (int i = count - 1; i >= 0; i--)
        {
            if (lastCharOf(options[i]) == last)
                return count;
        }
        final Text option = options[count];
        // The copy starts at path[1], so path[0] never goes into the option.
        for (int i = 1; i <= length; i++)
            writeShortAt(path[i], option);
        return count + 1;
    }

    public static short matchCode(final short code)
    {
        short match = 1;
        // An exact match returns immediately. Otherwise the last entry whose low 12 bits match
        // wins, and 1 is the fallback when nothing matches.
        for (int i = 0; i < GameController.codeCount(); i++)
        {
            if (code == shortArray[i])
                return shortArray[i];
            if ((code & 0xfff) == (shortArray[i] & 0xfff))
                match = shortArray[i];
        }
        return match;
    }

    private void hideSelector()
    {
        hideSelectorNow();
    }

    public static int lerpSign(final short a, final short b, final boolean rounded)
    {
        // The dot product is 70a + 36b. The bias is half of 11800, so the division rounds to
        // nearest whenever the sign of the dot product matches the rounded flag. Otherwise it
        // truncates toward zero. For example, a = 1, b = 0 with rounded true gives (140 + 5900) /
        // 11800 = 0.
        final int dot = 70 * a - -36 * b;
        int bias = 0;
        boolean positive;
        if (dot >= 0)
            positive = true;
        else
            positive = false;
        if (rounded == positive)
        {
            int half;
            if (rounded)
                half = 5900;
            else
                half = -5900;
            bias = half;
        }
        return (2 * dot + bias) / 11800;
    }

    private int completeMove()
    {
        return endMove();
    }

    // Writes the decimal digits of value so that they end just before index 15; returns the start index.
    public static int formatInt(final short[] buffer, int value)
    {
        int negative = 0;
        if (value < 0)
        {
            negative = 1;
            value = -value;
        }
        int pos = 15;
        // Index 15 always holds the terminator, and digits are written from index 14 downward. For
        // example, 120 fills indexes 12..14 and returns 12, while -5 puts '-' at 13 and '5' at 14
        // and returns 13. The do-loop writes a single '0' when the value is 0.
        buffer[15] = 0;
        do
        {
            pos--;
            buffer[pos] = (short) (48 + value % 10);
            value /= 10;
        }
        while (value != 0);
        if (negative != 0)
        {
            pos--;
            buffer[pos] = 45;
        }
        return pos;
    }

    private void redrawBoard()
    {
        markBoardDirty();
    }

    private static Text versionText()
    {
        final Text dot = new Text(GameController.text("."), 0);
        final Text version = new Text(GameController.majorVersion(), 0);
        version.append(dot);
        version.append(new Text(versionMinor(), 0));
        version.append(dot);
        version.append(new Text(GameController.buildVersion(), 0));
        return version;
    }

    private void showScore()
    {
        showTargetScore();
    }

    public static int matchSequence(final KeySequence sequence, final int[] keys, final int length)
    {
        final int[] expected = sequence.keys();
        final int prefix = sequence.length();
        final int digits = sequence.digits();
        final int checked = GameController.min(length, prefix);
        // Only the fixed prefix is compared here. The trailing digit keys are read by readDigits.
        for (int i = 0; i < checked; i++)
        {
            if (keys[i] != expected[i])
                return 0;
        }
        // Returns 0 on a mismatch, 2 once the prefix and all digits are in, and 1 while the input
        // is still a partial match.
        if (length == prefix + digits)
            return 2;
        return 1;
    }

    private int rewardType()
    {
        final byte kind = kindCode;
        if (kind != 29)
        {
            if (kind != 14)
                return rewardDefault();
            return rewardForQuestion();
        }
        return rewardForLevel();
    }

    public static int projectCells(final Board board, final short from, final short to, final int t, final int mode)
    {
        GameController.init();
        GameController.init();
        // Both cells are turned into screen coordinates before interpolation, so the blend runs in
        // screen space, not cell space.
        final int col1 = GameController.unpackX(from);
        final int row1 = GameController.unpackY(from);
        final int x1 = GameController.isoX(col1, row1);
        final int y1 = GameController.isoY(col1, row1);
        GameController.init();
        GameController.init();
        final int col2 = GameController.unpackX(to);
        final int row2 = GameController.unpackY(to);
        return interpolate(x1, y1, GameController.isoX(col2, row2), GameController.isoY(col2, row2), t, mode);
    }

    private void stopDiceRoll()
    {
        stopDice();
    }

    public static boolean sameTriple(final short[] a, final short[] b)
    {
        if (b[0] == a[0] && b[1] == a[1] && b[2] == a[2])
            return true;
        return false;
    }

    private void showReward(final int reward)
    {
        final byte kind = kindCode;
        if (kind != 29)
        {
            if (kind != 14)
            {
                showDefaultReward(reward);
                return;
            }
            showQuestionReward(reward);
            return;
        }
        showLevelReward(reward);
    }

    public static void copyChars(final short[] dst, final short[] src, final int dstOff, final int srcOff, final int count)
    {
        for (int i = 0; i < count; i++)
        {
            dst[dstOff + i] = src[srcOff + i];
            // The terminator is copied before stopping. At most count entries are copied.
            if (src[srcOff + i] == 0)
                return;
        }
    }

    private void cycleOption(final boolean forward)
    {
        moveSelection(forward);
    }

    public static int slotType(final short slot)
    {
        int type;
        // Slot 0 is type 3 and slots 1..30 are type 0. Later slots cycle every 7: offset 0 gives
        // type 1, offsets 2 and 5 give type 2, and the rest give type 0. For example, slot 33 has
        // offset 2 and so type 2.
        if (slot == 0)
        {
            type = 3;
        }
        else if (slot <= 30)
        {
            type = 0;
        }
        else
        {
            final int day = (slot - 31) % 7;
            if (day == 0)
                type = 1;
            else if (day != 2 && day != 5)
                type = 0;
            else
                type = 2;
        }
        return type;
    }

    private boolean pressHeld()
    {
        return heldLongEnough();
    }

    public static int levelSlot(final int type)
    {
        int slot = 0;
        if (type == 4)
            slot = 1;
        else if (type == 6)
            slot = 2;
        else if (type == 8)
            slot = 3;
        else if (type == 9)
            slot = 4;
        else if (type == 3)
            slot = 0;
        return slot;
    }

    // Binary search for the first index in [lo, hi] whose value is not below target.
    private static short searchGrid(final Board grid, final short target, short lo, short hi)
    {
        while (lo <= hi)
        {
            // The midpoint is computed in int, so lo + hi cannot overflow a short. When every
            // value in the range is below the target, the result is hi + 1.
            final int mid = (hi + lo) / 2;
            if (grid.valueAt((short) mid) < target)
            {
                lo = (short) (mid + 1);
                continue;
            }
            hi = (short) (mid - 1);
        }
        return lo;
    }

    public static boolean findTriple(final Text str, final int sep1, final Text out)
    {
        // The marker is '%' followed by the character 90 - sep1, so sep1 0 looks for "%Z". Only
        // the first matching marker is replaced.
        final short key = (short) (90 - sep1);
        int pos = 0;

        while (true)
        {
            // look for '%' delimiter
            final int idx = str.indexOf((short) 37, pos);

            if (idx == -1)
                return false;

            // check following char matches key
            if (str.codeAt(idx + 1) == key)
            {
                // replace the two-character marker with out
                str.replace(idx, out, 2);
                return true;
            }
            // A '%' followed by some other character is skipped, and the search resumes just after
            // it.
            pos = idx + 1;
        }
    }

    public static int mapDirection(final int direction)
    {
        int mapped;
        switch (direction)
        {
            case 1:
                mapped = 2;
                break;
            case 2:
                mapped = 3;
                break;
            case 3:
                mapped = 0;
                break;
            case 4:
                mapped = 1;
                break;
            case 5:
                mapped = 4;
                break;
            case 6:
                mapped = 5;
                break;
            // Unknown directions map to 9.
            default:
                mapped = 9;
                break;
        }
        return mapped;
    }

    public static int readDigits(final KeySequence sequence, final int[] keys, final int length)
    {
        final int digits = sequence.digits();
        int value = 0;
        // The last `digits` keys are read oldest first. For example, internal keys 18 then 19 with
        // digits 2 give 12. A key outside 17..26 contributes -1.
        for (int i = digits - 1; i >= 0; i--)
            value = value * 10 + digitIndex(keys[length - 1 - i]);
        return value;
    }

    public static int closestOption(final int count, final Text[] options, final Board board)
    {
        int index = 0;
        int best = 99999;
        for (int i = count - 1; i >= 0; i--)
        {
            final int value = board.valueAt(lastCharOf(options[i]));
            // A strict < on a descending scan, so ties keep the higher index.
            if (value < best)
            {
                best = value;
                index = i;
            }
        }
        return index;
    }

    public static short maxNumber(final ListView list)
    {
        short max = 0;
        for (int i = list.size() - 1; i >= 0; i--)
        {
            final Item item = list.itemAt(i);
            // Only items of kind -12 or -10 are counted. The result is never below 0.
            if (isNumbered(item))
            {
                final short number = ((Label) item.child(0)).number();
                if (number > max)
                    max = number;
            }
        }
        return max;
    }

    public static int lerpRange(final int a, final int b, final int offsetX, final int offsetY)
    {
        // The packed point is (74a - 36b + offsetX, 20a + 70b + offsetY), with each part cut to a
        // short.
        return GameController.packPoint((short) (a * 74 + b * -36 + offsetX), (short) (a * 20 + b * 70 + offsetY));
    }

    public static Text versionCheck()
    {
        final Text expect = new Text(versionText(), 0);
        // The expected version is built as major.minor.build. On a mismatch with MIDlet-Version,
        // "-Error" is appended.
        if (new Text(appProperty(GameController.text("MIDlet-Version")), 0).matches(expect))
            return expect;

        expect.append(GameController.text("-Error"));
        return expect;
    }

    public static int toFixedPoint(final int value, final int bits)
    {
        GameController.checkState();
        if (bits == 16)
            return wrapInt(value);
        // Fewer than 16 fraction bits shift right and more shift left. For example, 65536 with 8
        // bits gives 256.
        if (bits < 16)
            return wrapInt(value >> 16 - bits);
        return wrapInt(value << bits - 16);
    }

    public static void copyLabel(final Label from, final Label to)
    {
        to.setFont(from.font);
        to.setColor(from.color);
        to.setAlignment(from.alignment);
        Text text = from.text;
        if (text != null)
            text = new Text(text, 0);
        to.setText(text);
    }

    public static int panelAnchor(final Panel panel)
    {
        final short x = panel.x();
        final short y = panel.y();
        return computeSign((short) ((short) (x + panel.width()) + 92), (short) ((short) (y + panel.height()) + 98));
    }

    public static short[] newShortTriple(final int a, final int b, final int c)
    {
        final short[] out = new short[3];
        out[0] = (short) a;
        out[1] = (short) b;
        out[2] = (short) c;
        return out;
    }

    public static void drainFinished(final Vector queue)
    {
        // Stops at the first unfinished entry, so entries complete strictly in queue order.
        while (!GameController.isEmpty(queue))
        {
            final Resource resource = vectorResource(0, queue);
            resource.update();
            if (!resource.isFinished())
                return;
            removeResource(resource, queue);
        }
    }

    public static void centerInParent(final Widget widget)
    {
        final Widget parent = widget.parent;
        // Halves the spare space. The offset is negative when the widget is larger than its
        // parent.
        widget.setPosition((short) (parent.width - widget.width >> 1), (short) (parent.height - widget.height >> 1));
    }

    public static boolean recordStoreExists(final Text name)
    {
        RecordStore store = null;
        boolean exists = true;
        try
        {
            // Passing false means a missing store is not created, so opening throws and the result
            // is false.
            store = RecordStore.openRecordStore(GameController.asString(name), false);
        }
        catch (Exception e)
        {
            exists = false;
        }
        // A failure while closing is also reported as false.
        try
        {
            if (store != null)
                store.closeRecordStore();
        }
        catch (Exception e)
        {
            exists = false;
        }
        return exists;
    }

    public static Tile[] newTiles()
    {
        final Tile[] tbl = new Tile[4];
        tbl[0] = new Tile(22);
        tbl[1] = new Tile(285);
        tbl[2] = new Tile(156);
        tbl[3] = new Tile(137);
        return tbl;
    }

    public static void popForm(final int value)
    {
        final HostBase host = GameController.host();
        final Layer form = host.form;
        final Layer previous = form.previous;
        // When a previous layer exists, the value is passed back to it instead of closing the
        // form.
        if (previous != null)
        {
            GameController.dispatch((byte) 1, previous, value);
            return;
        }
        host.closeForm();
        store().clear();
        host.form = null;
        form.setContent((Container) null);
    }

    public static int combineBits(final int value, final int shift, final int factor)
    {
        GameController.checkState();
        // The product is formed in 64 bits before shifting, so 16.16 values do not overflow. For
        // example, factor 3, value 65536 and shift 16 give 3.
        return wrapInt((int) ((long) factor * value >> shift));
    }

    public static void detachTree(final Widget widget)
    {
        if (widget instanceof Container)
        {
            final Container container = (Container) widget;
            // The loop runs childCount times and always takes child 0. Children are visited depth
            // first before the widget itself is unparented.
            for (int i = container.childCount() - 1; i >= 0; i--)
                detachTree(container.child(0));
        }
        widget.setParent((Container) null);
    }

    public static int[] newIntTriple(final int a, final int b, final int c)
    {
        final int[] out = new int[3];
        out[0] = a;
        out[1] = b;
        out[2] = c;
        return out;
    }

    public static int offsetBy(final int base, final int amount, final int factor)
    {
        int step;
        // A factor of 0 counts as 1. The step is then scaled by 8192. For example, base 0, amount
        // 2 and factor 0 give 16384.
        if (factor == 0)
            step = amount;
        else
            step = amount * factor;
        return base + (step << 13);
    }

    public static Media mediaById(final int id)
    {
        int table;
        if (GameController.isAlternate(id))
            table = 163860;
        else
            table = 180246;
        return asMedia(GameController.resource(table).objectAt(GameController.indexOf(id)));
    }

    private static boolean rollChance(final Player player)
    {
        final int modifier = player.profile().charAt(2);
        final int chance = GameController.chancePercent(player.skill(), modifier);
        if (GameController.random(1, 100) <= chance)
            return true;
        return false;
    }

    public static int gradeFor(final int percent)
    {
        int grade = -1;
        // Thresholds descend and end at 0. For example, 80 gives grade 0 and 50 gives grade 2. A
        // negative percent gives -1.
        for (int i = 0; i < 4; i++)
        {
            if (percent >= gradeThresholds[i])
            {
                grade = i;
                break;
            }
        }
        return grade;
    }

    public static int panelBase(final Panel panel)
    {
        return pairBlend((short) (panel.x() - 74), (short) ((short) (panel.y() + panel.height()) + 98));
    }

    public static int shiftedSqrt(final int shift, final int value)
    {
        // The value is widened to long before the shift, so large shifts do not overflow. For
        // example, shift 16 with value 1 gives sqrt(65536) = 256.
        return wrapInt((int) Math.sqrt((long) value << shift));
    }

    public static int[] newQueue()
    {
        final int[] queue = new int[12];
        // Slot 10 holds the flag and slot 11 the index of the last used entry, where -1 means
        // empty. After these appends, 9, 8, 6, 5, 4, 2 sit at indexes 0..5 and slot 11 is 5.
        setFlagInArray(false, queue);
        setTableSlot11(-1, queue);
        shiftIntoTable(9, queue);
        shiftIntoTable(8, queue);
        shiftIntoTable(6, queue);
        shiftIntoTable(5, queue);
        shiftIntoTable(4, queue);
        shiftIntoTable(2, queue);
        return queue;
    }

    private static int channelFor(final int index)
    {
        int channel = 0;
        // Index 0 and any index above 3 map to channel 0.
        if (index == 1)
            channel = 1;
        else if (index == 2)
            channel = 4;
        else if (index == 3)
            channel = 2;
        return channel;
    }

    public static short toSlot(final int day, final int type)
    {
        short slot;
        // Types below 6 map to day / 7 * 5 + type. For example, day 14 with type 3 gives 13. Other
        // types map to 31 + day, past the 30 low slots.
        if (type < 6)
            slot = (short) (day / 7 * 5 + type);
        else
            slot = (short) (31 + day);
        return slot;
    }

    public static int curveValue(final int angle)
    {
        final int index = GameController.tableIndex(angle);
        final boolean positive = GameController.isPositiveQuadrant(angle);
        // The table value is negated outside the positive quadrant.
        final int value = wrapInt(fallTable[index]);
        if (positive)
            return value;
        return GameController.negate(value);
    }

    public static LevelSetting levelSetting()
    {
        if (session().level == null)
            session().level = new LevelSetting();
        return session().level;
    }

    private Pool pool()
    {
        return poolInstance();
    }

    private static Pool poolInstance()
    {
        return GameController.pool();
    }

    public static Preferences preferences()
    {
        if (session().preferences == null)
            session().preferences = new Preferences();
        return session().preferences;
    }

    public static int withModifiers(final int value, final boolean first, final boolean second)
    {
        int flags = 0;
        // The first modifier sets bit 19 and the second sets bit 20.
        if (first)
            flags = 524288;
        if (second)
            flags |= 0x100000;
        return GameController.withFlags(value, flags);
    }

    public static void setFlagInArray(final boolean flag, final int[] t)
    {
        int value;
        if (flag)
            value = 1;
        else
            value = 0;
        t[10] = value;
    }

    public static void handleSoftKey(final Item item, final int key, final boolean pressed)
    {
        if ((key == -125 || key == -126 || key == -127) && item.enabled)
            GameController.press(item, pressed);
    }

    public static void copyLayout(final Container from, final Container to)
    {
        to.align = from.align;
        to.setOffset(from.offsetX, from.offsetY);
        to.setStyle(from.style);
    }

    public static short localeHash()
    {
        // "NULL" is used both when the property is missing and when reading it throws.
        String locale = "NULL";
        try
        {
            locale = System.getProperty("microedition.locale");
        }
        catch (Exception e)
        {
        }
        if (locale == null)
            locale = "NULL";
        return GameController.hashText(GameController.text(locale));
    }

    public static void ensureTripleCapacity(final Text text, final int count)
    {
        int capacity = text.capacity();
        // Reserves at least 3 units for each item counted.
        final int needed = count * 3;
        if (capacity <= needed)
            capacity = needed;
        text.ensureCapacity(capacity);
    }

    public static Slot[] newSlots(final int count)
    {
        final Slot[] out = new Slot[count];
        for (int i = 0; i < count; i++)
            out[i] = new Slot();
        return out;
    }

    public static Counter[] newCounters(final int count)
    {
        final Counter[] out = new Counter[count];
        for (int i = 0; i < count; i++)
            out[i] = new Counter(1);
        return out;
    }

    public static Pool[] newPools(final int count)
    {
        final Pool[] out = new Pool[count];
        for (int i = 0; i < count; i++)
            out[i] = new Pool(3);
        return out;
    }

    public static Text[] newTexts(final int count)
    {
        final Text[] out = new Text[count];
        for (int i = 0; i < count; i++)
            out[i] = new Text(0);
        return out;
    }

    public static int packKey(final short high, final short mid, final byte low)
    {
        // Lays out high from bit 18, mid from bit 4 and low in bits 0..3.
        return high << 18 | mid << 4 | low << 0;
    }
}
