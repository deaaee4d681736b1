/*
 * Runs the phases of a board-and-question game turn, and holds the shared static helpers the rest
 * of the program calls. Each instance stands for one phase, chosen by kindCode. The public enter,
 * update, exit, handleKey and handlePointer methods switch on that code to per-phase handlers, and
 * enter or update report the phase finished when its handler returns 1. Phases hand work to each
 * other through static fields (stateStartTime, movePhase, turnEnded, pieceLanded, revealStarted,
 * pressTime, pendingPieceIndex, moveTimeout) and through the current BattleState, PlayScreen and
 * TimerSet reached via GameController, so a phase's enter must run before its update. The other
 * static methods are small utilities: 16.16 fixed-point arithmetic that counts operations, screen
 * projections, text and array helpers, a CRC-32, a seeded random generator, key mapping and
 * record-store checks.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameLogic
{
    /**
     * Cleared by enterArrive and set once the moving piece has settled, either when the landing
     * animation reports done in updateLanding or at once when the player's step did not change.
     * While it is false, updateLanding keeps polling the animation and never reaches its reward
     * branch.
     */
    public static boolean pieceLanded;
    /**
     * Clock time at which the current phase began. enterCommon sets it through restartClock, and
     * elapsed() subtracts it from the clock. rewindStart moves it back so that elapsed() starts at
     * a chosen offset instead of zero.
     */
    public static int stateStartTime;
    public static final int[] thresholds;
    public static boolean ready;
    public static short levelIndex;
    /**
     * Selects the phase this instance runs. onEnter, onUpdate and onExit list codes 0 to 28 one by
     * one, and any other value, 29 among them, falls to the level-end handlers. The same code also
     * picks the music tracks, the reward table and the key handler.
     */
    public byte kindCode;
    public static Session session;
    public static final int[] answerCommands;
    public static Stream[] streams;
    public static short cursorShort;
    public static GameMIDlet app;
    public static final int[] ringRadii;
    public static short markerShort;
    public static LookupTable lookupTable;
    public static short offsetShort;
    /**
     * In the shuffle phase, the lowest slot index whose piece has started to move. enterShuffle
     * starts it at the last slot and updateShuffle lowers it one step at a time to 0.
     */
    public static int pendingPieceIndex;
    public static Record primaryRecord;
    public static short spacingShort;
    public static Record secondaryRecord;
    public static int auxCount;
    /**
     * Clock time at which the roll press began, or -1 when no press is under way (pressActive).
     * enterRoll resets it, and markPress sets it when timer 15 finishes.
     */
    public static int pressTime;
    public static short widthShort;
    /**
     * Sub-phase of the move phase, tied to the timer that is running: 1 while timer 8 runs, 2
     * while timer 9 runs, 3 while timer 10 runs. enterMove starts it at 0 and then sets 1 or 3.
     * updateMove, applyMove and endMove change it as their timers finish.
     */
    public static int movePhase;
    public static final int[] layoutTable;
    public static short selectionShort;
    /**
     * Locale codes searched by matchCode. Each keeps a language in its low 12 bits, as
     * getLanguageCode reads them.
     */
    public static short[] localeCodes;
    public static short auxShort;
    /**
     * Set by endMove once the move is committed. It blocks further key and pointer input in the
     * move phase, and it lets updateMove report the phase finished when timer 10 stops instead of
     * starting timer 9 again.
     */
    public static boolean turnEnded;
    public static int auxInt;
    public static PlayField mainView;
    public static final int[] codeTable;
    public static short flagShort;
    public static short stateShort;
    public static final int[] secondaryThresholds;
    /**
     * Read by gradeFor from index 0 upward. It must stay in descending order, or an earlier, lower
     * threshold would hide a higher grade.
     */
    public static final int[] gradeThresholds;
    /**
     * How long the switch phase waits before closing its popup by itself. enterSwitch sets
     * Integer.MAX_VALUE for a player whose slot is not free, so only closing the popup ends the
     * phase, and 1500 for a free one.
     */
    public static int moveTimeout;
    public static final int[] rangeTable;
    public static SelectMenu selectMenu;
    public static final int[] shortRangeTable;
    public static CharString[] charStrings;
    public static short indexShort;
    public static byte[] categoryOrder;
    public static Stream[] queuedStreams;
    public static PurchaseManager catalog;
    public static BattleState battleState;
    public static final int[] riseTable;
    public static short limitShort;
    /**
     * Per-instance counter whose meaning depends on the phase. Kind 12 starts at 6 and holds the
     * last speed seen by updateTimedAnswer. Kind 17 sets it in enterPending and counts it down in
     * updatePending until it goes negative.
     */
    public int stepCounter;
    public static boolean activeFlag;
    public static Record extraRecord;
    public static TextItem textItem;
    /**
     * True once updateResult has started dealing and loading the question for this reveal, so that
     * the deal runs only once. Both the kind-7 constructor and enterResult clear it.
     */
    public static boolean revealStarted;
    public static final int[] fallTable;
    public static SpriteGroup spriteGroup;
    public static KeySequence[] cells;
    public static int auxValue;
    public static short baseShort;
    public static short extraShort;
    /**
     * Per-instance step flag. In the wedge phase it is true while the highlight animation plays,
     * and updateWedge collects the wedge when the animation stops. In the bonus-roll phase it
     * records that the roll has already been started, so beginRoll runs only once.
     */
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
    public static GameView gameView;
    /**
     * Set when the board view must be redrawn along the chosen path. updateMove clears it only
     * after the view is lowered and the move is in sub-phase 2 or 3. enterMove clears it at once
     * when it resumes a move that already has a target.
     */
    public static boolean boardRefreshPending;
    public static Stream[] pendingStreams;
    public static Watcher watcher;
    public static Renderer painter;
    public static RecordPainter currentPainter;
    public static short trailingShort;
    public static GameMIDlet secondaryApp;
    public static boolean enabledFlag = true;
    public static short[] shortBuffer;
    public static GameData gameData;
    public static EventLoop events;
    public static KeyState keyState;
    public static boolean repaintNeeded;
    public static PlayScreen playScreen;
    // Shared by every Grid: set by the kind-1 Grid and saved and loaded with it.
    public static int globalValue;
    // Device flag: when set, a garbage collection runs around every chunk load.
    public static boolean forceGc;
    // Number of sound players kept loaded at once (SoundChannelPool).
    public static final int CHANNEL_COUNT = 4;
    // Cached locale code; 0 means not computed yet (GameController.getLocale).
    public static short locale;
    public static int modeSlots;
    public static byte[] parents;
    /**
     * Created on first use by getWatchers with capacity 0 and growth step 16. It stays null until
     * then.
     */
    private static Vector watchers;

    /**
     * Runs once, when the class loads, before any phase is built. It fills the final tables and
     * the static arrays that other methods index directly, so their sizes and orders below are
     * relied on elsewhere.
     */
    static
    {
        GameController.bumpCounter();
        ready = true;
        // initialBaseCount never returns less than 1.
        baseCount = initialBaseCount();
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
        OpCounter.count = 0;
        queuedStreams = null;
        cells = new KeySequence[25];
        final short[] codeList = new short[6];
        codeList[0] = 9;
        codeList[1] = 11;
        codeList[2] = 12;
        codeList[3] = 14;
        codeList[4] = 19;
        codeList[5] = 1;
        // Six entries. matchCode loops up to GameController.codeCount(), which must not be larger
        // than this length.
        localeCodes = codeList;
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
        // The last threshold is 0, so gradeFor gives any percent of 0 or more a grade of at most
        // 3. Only negative percents get -1.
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
        answerCommands = constantList;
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
        final int[] codeTableList = new int[8];
        codeTableList[0] = 730433646;
        codeTableList[1] = 219324616;
        codeTableList[2] = 423675226;
        codeTableList[3] = 18533588;
        codeTableList[4] = 148266142;
        codeTableList[5] = 30598358;
        codeTableList[6] = 244737713;
        codeTableList[7] = 240;
        codeTable = codeTableList;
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
        ringRadii = lengthList;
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
        // Indexed by GameController.foldAngle in curveValue, so that fold must yield 0..10. The
        // first entry equals fixedOne(), 1.0 in 16.16.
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
        final byte[] parentList = new byte[6];
        parentList[0] = 2;
        parentList[1] = 3;
        parentList[2] = 3;
        parentList[3] = -1;
        parentList[4] = 3;
        parentList[5] = -1;
        parents = parentList;
        final byte[] blankDuo = new byte[2];
        blankDuo[0] = -1;
        blankDuo[1] = -1;
        final byte[] orderList = new byte[6];
        orderList[0] = -1;
        orderList[1] = -1;
        orderList[2] = -1;
        orderList[3] = -1;
        orderList[4] = -1;
        orderList[5] = -1;
        // slotOrder tests only element 0 for -1. That element must stay -1 until the shuffle runs,
        // or the order is taken as already drawn.
        categoryOrder = orderList;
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

    /**
     * The constructor only sets the code and, for two kinds, resets per-phase state. Every other
     * kind needs no setup here, because its enter handler prepares what it uses.
     */
    public GameLogic(final int kindCode)
    {
        this.kindCode = (byte) kindCode;
        switch (kindCode)
        {
            case 12:
            {
                // The timed answer phase starts its countdown at 6, so the first speed value that
                // differs makes updateTimedAnswer restart its timers.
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
                // revealStarted is static, so building a kind-7 phase resets the reveal for every
                // instance.
                resetReveal();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * An empty word is refused without asking the shop. Any other word goes to GameAudio.accepts
     * with the noSubAtRisk flag.
     */
    public static boolean checkBuy(final CharString word, final boolean noSubAtRisk, final GameAudio shop)
    {
        if (word.isEmptyChars())
            return false;

        return shop.accepts(word, noSubAtRisk);
    }

    /**
     * The argument order is (shift, value), the reverse of shiftLeftBy. The counted() call only
     * records an operation, and its result is not used.
     */
    public static int shiftRightBy(final int shift, final int value)
    {
        GameController.bumpCounter();
        GameController.counted(value);
        return value >> shift;
    }

    /**
     * Returns val - base, the second argument minus the first. For example, subtract(3, 10) gives
     * 7, and interpolate relies on this order to get step - t.
     */
    public static int subtract(final int base, final int val)
    {
        GameController.bumpCounter();
        return countedValue(val - base);
    }

    /**
     * With createNew the prefix is a fresh CharString from newText; otherwise it is
     * GameController.emptyString(). Either way the name is appended to it and the result is
     * wrapped in a new TextItem. textItemOf always passes false.
     */
    private static TextItem makeTextItem(final CharString name, final boolean createNew)
    {
        CharString prefix = GameController.emptyString();
        if (createNew)
            prefix = newText();

        return new TextItem(prefix.concatOther(name));
    }

    /**
     * A record that carries flag 4 puts the store into mode 1. Any other record puts it into mode
     * 2.
     */
    private static void applyRecordFlag(final Record rec)
    {
        final PurchaseManager c = AppHost.getStore();
        int mode = 1;
        if (!rec.hasFlag(4))
            mode = 2;
        c.setMode(mode);
    }

    /**
     * Resets only the first count entries, so count must not be larger than words.length. A count
     * of 0 leaves the array untouched.
     */
    public static void fillCharStrings(final CharString[] words, final int count)
    {
        for (int i = 0; i < count; i++)
            GameController.resetString(words[i]);
    }

    public static int searchRange(final Grid grid, final short lowKey, final short highKey, final short low, final short high)
    {
        // The first search looks up lowKey within [low, high]. Its result then becomes the lower
        // bound for the range search on highKey.
        final short left = searchGrid(grid, lowKey, low, high);
        // The two results are packed into one int by GameController.pack, with the lower bound
        // first.
        return GameController.pack(left, GameController.searchBound(grid, highKey, left, high));
    }

    public static short[] newShortPair(final short a, final short b)
    {
        return new short[] { a, b };
    }

    /**
     * The store is created on first use and kept on the session, so later calls return the same
     * object until the session changes.
     */
    public static Store store()
    {
        final Session sess = session();
        if (sess.store == null)
            sess.store = new Store();

        return sess.store;
    }

    /**
     * Takes the largest of the base index, the two zero constants and 1. For example, a base index
     * of -3 gives 1, and 7 gives 7.
     */
    private static short initialBaseCount()
    {
        return (short) Math.max(Math.max(Math.max(GameController.getBaseIndex(), zeroA()), zeroB()), 1);
    }

    /**
     * Despite the name, this is true when value is greater than bound. For example, lessThan(5, 7)
     * is true and lessThan(7, 5) is false.
     */
    public static boolean lessThan(final int bound, final int value)
    {
        GameController.bumpCounter();
        if (value > bound)
            return true;

        return false;
    }

    /**
     * Queue arrays keep entries in 0..9, a flag in slot 10 and the last used index in slot 11. The
     * new value goes one past the stored last index, so an eleventh entry would land on the flag
     * slot.
     */
    private static void appendToTable(final int val, final int[] t)
    {
        final int last = lastIndexOf(t) + 1;
        setLastIndex(last, t);
        t[last] = val;
    }

    /**
     * Zero counts as both signs, so (0, -5) and (0, 5) both return true.
     */
    private static boolean sameSign(final int a, final int b)
    {
        if ((a >= 0 && b >= 0) || (a <= 0 && b <= 0))
            return true;

        return false;
    }

    /**
     * The stored count is in groups of eight shorts. For example, a count of 3 reads 24 shorts;
     * lengthShift is the reverse.
     */
    public static short[] readShortsFrom(final GameState cursor)
    {
        return cursor.readShorts(cursor.readCount() << 3);
    }

    /**
     * Adds one level of depth before handing the search to GameController.findPaths.
     */
    public static int findPathsFrom(final Grid grid, final short start, final short previous, final CharString[] paths, final int depth)
    {
        return GameController.findPaths(grid, start, previous, paths, depth + 1);
    }

    /**
     * Returns -1 when GameController.recordIO returns null. Otherwise it returns the length of the
     * bytes it returned.
     */
    public static int byteLength(final CharString name, final byte[] data, final int length)
    {
        final byte[] written = GameController.recordIO(name, data, length, true);
        if (written == null)
            return -1;
        else
        {
            return written.length;
        }
    }

    /**
     * Turns a slot number back into a day span, the reverse of toSlot. Slots from 31 give the day
     * directly, and lower slots give the week start (slot - 1) / 5 * 7. For example, toSlot(14, 1)
     * is 11, and levelSpan(11) is 10 / 5 * 7 = 14. Slot 34 gives 3.
     */
    public static int levelSpan(final short window)
    {
        int span = 0;
        if (window >= 31)
            span = window - 31;
        else
            span = (window - 1) / 5 * 7;

        return span;
    }

    /**
     * Category 0 maps to kind 2, and any other category maps to kind 3.
     */
    public static int kindTwoOrThree(final BattleState state)
    {
        if (state.getCategory() == 0)
            return 2;

        return 3;
    }

    /**
     * Moves the session's level value up by 51, and shiftDown moves it back by the same step. No
     * bound is checked here, so the range is whatever LevelSetting.setValue keeps.
     */
    public static void shiftUp()
    {
        final LevelSetting lvl = session().level;
        lvl.setValue((short) (lvl.value + 51));
    }

    public static void shiftDown()
    {
        final LevelSetting lvl = session().level;
        lvl.setValue((short) (lvl.value - 51));
    }

    /**
     * Counts entries up to the first zero. The array must contain a zero, or the loop runs past
     * its end and throws.
     */
    public static int shortArrayLength(final short[] t)
    {
        int i = 0;
        while (t[i] != 0)
            i++;

        return i;
    }

    /**
     * Negative indices go through GameController.negate. Zero and positive ones come back as they
     * are.
     */
    public static int absIndex(final int i)
    {
        GameController.bumpCounter();
        if (i < 0)
            return GameController.negate(i);
        return i;
    }

    public static int popQueue(final int[] arr)
    {
        // Clears the flag and pops by lowering the last index. The value returned is the new last
        // entry (GameController.selectedValue).
        setFlagInArray(false, arr);
        // Lowering the stored last index removes the top entry. For example, after newQueue the
        // last index is 5, and one pop makes it 4.
        setLastIndex(lastIndexOf(arr) - 1, arr);
        return GameController.selectedValue(arr);
    }

    /**
     * Skipped when both are the same object, so a string is never copied onto itself.
     */
    public static void copyOrSelf(final CharString src, final CharString dst)
    {
        if (dst != src)
            dst.trimmedCopy(src);
    }

    public static int wrapIndex(final int start)
    {
        GameController.bumpCounter();
        int i = GameController.lookupTable().lookup(start);
        i = GameController.counted(i);
        return i;
    }

    public static CharString charStringAt(final int idx)
    {
        return GameController.asString(GameController.openState(180246).getSlot(135 + idx));
    }

    /**
     * Distance between the first slot's consecutive count and the battle's row, as
     * GameController.rankDistance measures it. keyGameOver, trackForGameOver and enterTurnEnd
     * treat 2 or less as close.
     */
    private static int playerRankDistance()
    {
        final BattleState battle = GameController.currentBattle();
        return GameController.rankDistance(battle.getCurrentSlot().getAux().consecutive, battle.getCellY());
    }

    /**
     * Axis 0 gives the width. Any other axis gives the height.
     */
    public static short sizeAlong(final Sprite item, final int axis)
    {
        if (axis == 0)
            return item.width;

        return item.height;
    }

    /**
     * Both corners add 1 to header word 4. This one takes word 6 + 1, the next one word 8 + 1, and
     * both pass through the fixed offset of projectFixedOffset.
     */
    public static int projectRowCorner(final Grid board)
    {
        return projectFixedOffset(board.headerWord4() + 1, board.headerWord6() - -1);
    }

    public static int projectDepthCorner(final Grid board)
    {
        return projectFixedOffset(board.headerWord4() + 1, board.headerWord8() + 1);
    }

    public static boolean lessThan22(final int val)
    {
        if (val < 22)
            return true;

        return false;
    }

    /**
     * The stage mark is set before the state joins the queue, so whatever drains the queue sees it
     * already marked.
     */
    public static void enqueueState(final GameState state, final Vector queue)
    {
        state.markStage();
        GameController.addState(state, queue);
    }

    public static boolean isNonNegative(final int value)
    {
        GameController.bumpCounter();
        if (!GameController.isNegative(value))
            return true;

        return false;
    }

    /**
     * The argument order is (value, shift), the reverse of shiftRightBy.
     */
    public static int shiftLeftBy(final int value, final int shift)
    {
        GameController.bumpCounter();
        return countedInt(value << shift);
    }

    public static Vector newVector(final int capacity, final int increment)
    {
        return new Vector(capacity, increment);
    }

    public static Watcher watcherAt(final int index, final Vector vec)
    {
        return (Watcher) vec.elementAt(index);
    }

    /**
     * For a positive unit the result is in 0..unit - 1, also for negative val. For example, -3 mod
     * 5 gives -3 from %, and adding 5 gives 2.
     */
    public static int positiveModulo(final int val, final int unit)
    {
        int remainder = val % unit;
        if (remainder < 0)
            remainder = remainder + unit;
        return remainder;
    }

    /**
     * Layout 1 of the options selects the other resource id. Every other layout keeps the first
     * one.
     */
    public static int leftCursorKey()
    {
        int key = 204825;
        if (GameController.getOptions().layout() == 1)
            key = 221211;
        return key;
    }

    /**
     * The typed accessors that follow all read slot i of a GameState and cast it. A slot of
     * another type throws ClassCastException.
     */
    public static MediaPlayer mediaAt(final GameState state, final int i)
    {
        return GameController.asPlayer(state.getSlot(i));
    }

    public static Sprite spriteAt(final GameState state, final int i)
    {
        return asWidget(state.getSlot(i));
    }

    public static FrameSprite indexedAt(final GameState state, final int i)
    {
        return asPicture(state.getSlot(i));
    }

    public static Entity slotAt(final GameState state, final int i)
    {
        return GameController.toEntity(state.getSlot(i));
    }

    public static ListView listAt(final GameState state, final int i)
    {
        return asList(state.getSlot(i));
    }

    public static TextBox labelAt(final GameState state, final int i)
    {
        return asLabel(state.getSlot(i));
    }

    public static SpriteGroup containerAt(final GameState state, final int i)
    {
        return GameController.asContainer(state.getSlot(i));
    }

    public static CharString textAt(final GameState state, final int i)
    {
        return GameController.asString(state.getSlot(i));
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

    /**
     * Uses three per entry plus four. For example, 2 gives 10.
     */
    public static int scaledShort(final short v)
    {
        return v * rowStride() + 4;
    }

    /**
     * Writes component 1 of entry off. readFromText and slotFromText read components 0 and 2 of an
     * entry through the same GameController.tripleIndex.
     */
    public static void writeAt(final CharString word, final int off, final int v)
    {
        word.storeValue(v, GameController.tripleIndex(off, (byte) 1));
    }

    /**
     * The int at off is cut down to 16 bits.
     */
    public static short toShort(final int off, final CharString word)
    {
        return (short) word.intValue(off);
    }

    public static boolean isThree(final int k)
    {
        if (k == 3)
            return true;

        return false;
    }

    public static void selectInList(final ListView list, final int spacing, final int selection, final boolean showArrows)
    {
        GameController.layoutPagedList(list, spacing, selection, showArrows, false);
    }

    /**
     * Only groups -12 and -10 count as numbered. maxNumber reads a number from these items only.
     */
    public static boolean isNumbered(final ToggleControl item)
    {
        final byte kind = item.group;
        if (kind != -12 && kind != -10)
            return false;
        return true;
    }

    /**
     * Builds a zero-terminated buffer holding one character, the form GameController.wrapShorts
     * takes.
     */
    public static CharString charStringOfShort(final short ch)
    {
        final short[] chars = new short[2];
        chars[0] = ch;
        chars[1] = 0;
        return GameController.wrapShorts(chars);
    }

    private static GameState vectorResource(final int index, final Vector vec)
    {
        return (GameState) vec.elementAt(index);
    }

    public static void setSecondFromInt(final int v, final short[] t)
    {
        t[1] = (short) v;
    }

    /**
     * The chain startTimer, startTimerOnce, scheduleTimer and scheduleOnTimers ends in
     * TimerSet.startRepeat with stopAtEnd false.
     */
    private void startTimer(final int timer, final int rate)
    {
        startTimerOnce(timer, rate);
    }

    /**
     * A new PropertyReader is made for each lookup.
     */
    public static CharString appProperty(final CharString name)
    {
        return readProperty(name, newPropertyReader());
    }

    private void scheduleTimer(final int timer, final int rate, final boolean stopAtEnd)
    {
        scheduleOnTimers(timer, rate, stopAtEnd);
    }

    /**
     * Takes bits 4..17, the middle field that packKey builds. For example, packKey(1, 2, 3) is
     * 262179, and highKind of that is 2.
     */
    public static short highKind(final int code)
    {
        return (short) (code >> 4 & 0x3fff);
    }

    public static void removeResourceFrom(final GameState resource, final Vector vec)
    {
        removeResource(resource, vec);
    }

    public static void setSecondInt(final int v, final int[] t)
    {
        t[1] = v;
    }

    private static CharString readProperty(final CharString name, final PropertyReader reader)
    {
        return reader.read(name);
    }

    public static int countedInt(final int v)
    {
        GameController.bumpCounter();
        return v;
    }

    /**
     * Gives 2 to the power v, counting two operations.
     */
    public static int shiftOne(final int v)
    {
        GameController.bumpCounter();
        return countedInt(1 << v);
    }

    /**
     * Squares a fixed-point value. For example, value 131072 (2.0) with shift 16 gives 262144
     * (4.0).
     */
    public static int squareShifted(final int shift, final int value)
    {
        GameController.bumpCounter();
        return mulShift(value, shift, value);
    }

    public static void setVectorSize(final int newSize, final Vector vec)
    {
        vec.setSize(newSize);
    }

    public static void removeVectorAt(final int index, final Vector vec)
    {
        vec.removeElementAt(index);
    }

    /**
     * When a equals b both methods return b, which is the same value.
     */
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

    /**
     * Slot 11 of a queue array holds the last used index, as lastIndexOf reads it.
     */
    private static void setLastIndex(final int value, final int[] t)
    {
        t[11] = value;
    }

    public static void applyRecord(final Record record, final Context ctx)
    {
        ctx.load(record);
    }

    public static int selectTimed()
    {
        return GameController.lookupValue(245790, GameController.currentBattle().getCellX() + 1);
    }

    public static MediaPlayer mediaFrom(final int tableIdx, final int rowIdx)
    {
        return mediaAt(GameController.openState(tableIdx), rowIdx);
    }

    public static Painter paintFrom(final int tableIdx, final int rowIdx)
    {
        return GameController.readPainter(GameController.openState(tableIdx), rowIdx);
    }

    /**
     * Counts whole groups of eight shorts. For example, a 20-entry table gives 2.
     */
    public static int lengthShift(final short[] table)
    {
        return table.length >> 3;
    }

    public static int slotFromText(final CharString word, final int off)
    {
        return word.charAt(GameController.tripleIndex(off, (byte) 2));
    }

    public static int readFromText(final CharString word, final int off)
    {
        return word.charAt(GameController.tripleIndex(off, (byte) 0));
    }

    /**
     * An empty word asks for index -1.
     */
    public static short lastCharOf(final CharString word)
    {
        return toShort(sizeOf(word) - 1, word);
    }

    private static void writeShortAt(final short val, final CharString word)
    {
        word.appendValue(val);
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

    /**
     * Class.getResourceAsStream is reached through the class of System.out. A name without a
     * leading '/' is resolved against that class's package, so only names starting with '/' reach
     * the archive root.
     */
    public static InputStream openResource(final String path)
    {
        return System.out.getClass().getResourceAsStream(path);
    }

    private static void removeResource(final GameState resource, final Vector vec)
    {
        vec.removeElement(resource);
    }

    public static void setSecondShort(final short v, final short[] t)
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

    public static int countedValue(final int v)
    {
        GameController.bumpCounter();
        return v;
    }

    public static int ten()
    {
        GameController.bumpCounter();
        return countedInt(10);
    }

    private GameController menu()
    {
        return menuOf();
    }

    private GameController soundController()
    {
        return soundControllerOf();
    }

    private static GameController menuOf()
    {
        return AppHost.getMenu();
    }

    private static GameController soundControllerOf()
    {
        return AppHost.getSoundController();
    }

    public static int vectorSize(final Vector vec)
    {
        return vec.size();
    }

    /**
     * Unsigned shift, so the top half comes back without sign extension. For example, -1 gives
     * 65535.
     */
    public static int shiftUnsigned16(final int bits)
    {
        GameController.bumpCounter();
        return bits >>> 16;
    }

    /**
     * Integer.MIN_VALUE has no positive int, so it comes back still negative.
     */
    public static int absValue(int x)
    {
        if (x < 0)
            x = -x;

        return x;
    }

    /**
     * Slot 11 of a queue array holds the last used index; -1 means the queue is empty.
     */
    public static int lastIndexOf(final int[] arr)
    {
        return arr[11];
    }

    public static Context newContext()
    {
        return new Context();
    }

    public static TextItem textItemOf(final CharString name)
    {
        return makeTextItem(name, false);
    }

    public static int resourceCount(final GameState state, final int key)
    {
        return state.getInt(key);
    }

    public static int unsignedShift(final int x, final int n)
    {
        return x >>> n;
    }

    /**
     * The upper 16 bits, sign extended. pointerOnBoard pairs it with GameController.lowShort to
     * split a packed x, y position.
     */
    public static short highHalf(final int x)
    {
        return (short) (x >> 16);
    }

    public static int intArraySecond(final int[] t)
    {
        return t[1];
    }

    public static int sizeOf(final CharString word)
    {
        return word.getLength();
    }

    public static int timesOneFifty(final int k)
    {
        // Returns k * 150. For example, 3 gives 450.
        return k * 2 * 75;
    }

    /**
     * Returns x + 7.
     */
    public static int plusSeven(final int x)
    {
        return x + 8 - 1;
    }

    private static int unprojectXRounded(final short x, final short y)
    {
        return unprojectX(x, y, true);
    }

    public static int unprojectYRounded(final short a, final short b)
    {
        return GameController.projectDistance(a, b, true);
    }

    /**
     * For example, (1, 1) gives the packed point (74 - 36 - 180, 20 + 70 - 306) = (-142, -216).
     */
    public static int projectFixedOffset(final int a, final int b)
    {
        return projectWithOffset(a, b, -180, -306);
    }

    public static BattleState currentBattle()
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
        return GameController.getSelectMenu().clock;
    }

    private static void quitApp()
    {
        app.quit();
    }

    /**
     * Input goes first to the phase's own key handler. A back key (5) that the handler leaves
     * unhandled then plays the back sound.
     */
    public final int handleKey(final int key)
    {
        return dispatchKey(key);
    }

    public final int handleKeyDown()
    {
        return keyDownIgnored();
    }

    public final int handleKeyUp()
    {
        return keyUpIgnored();
    }

    /**
     * Only the move phase (kind 9) reacts to taps. All other phases return 2, not handled.
     */
    public final int handlePointer(final int position)
    {
        if (kindCode != 9)
            return pointerIgnored();

        return pointerOnBoard(position);
    }

    /**
     * False for game over, switch, pending and bonus reveal (8, 27, 17, 23), and true for every
     * other kind. channelValueForState uses it for free players.
     */
    public final boolean isInteractive()
    {
        final byte kind = kindCode;
        if (kind != 8 && kind != 27 && kind != 17 && kind != 23)
            return trueFlag();

        return falseFlag();
    }

    /**
     * Plays sound -36 and returns 0, so an unhandled back key is still treated as handled.
     */
    private int backAction()
    {
        return playBackSound();
    }

    /**
     * A handler returns 2 when it does not take the key and 0 when it does. Some (keyWedge,
     * keySwitch, keyAnswer on submit) pass back 1 from the action they run. Kinds not listed here
     * take no keys.
     */
    private int handleKeyForKind(final int key)
    {
        int r;
        switch (kindCode)
        {
            case 1:
            case 20:
            {
                r = keyRoll(key);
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
                r = keyGameOver(key);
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

    /**
     * A handler returning 1 makes enter() report the phase as already finished. Most handlers
     * start with enterCommon, which sets the audio channels and restarts the phase clock.
     */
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
                r = enterRoll();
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
                r = enterGameOver();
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
                r = enterBonusRoll();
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

    /**
     * update() reports the phase finished when the handler returns 1. The kinds grouped at the top
     * never finish through update, and kinds 13 and 21 share updateLanding.
     */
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
                r = updateBonusRoll();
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
                r = updateRoll();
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

    private void setSecondaryChannel(final int value)
    {
        applySecondaryChannel(value);
        return;
    }

    private void setPrimaryChannel(final int track)
    {
        applyPrimaryChannel(track);
        return;
    }

    private boolean requestSound(final int sound)
    {
        return triggerSound(sound);
    }

    private TimerSet timers()
    {
        return timerSet();
    }

    public static CharString newText()
    {
        return new CharString(0);
    }

    private void stopTimer(final int timer)
    {
        stopTimerNow(timer);
        return;
    }

    private boolean timerExpired(final int timer)
    {
        return checkTimerExpired(timer);
    }

    /**
     * The label order inside this switch does not matter. Kinds 1 and 20 give track 3, kind 27
     * gives 8, game over picks its own, the listed group gives 1, and all others give 0.
     */
    private int primaryTrack()
    {
        int track;
        switch (kindCode)
        {
            case 8:
            {
                track = trackForGameOver();
                break;
            }
            case 20:
            case 1:
            {
                track = trackThree();
                break;
            }
            case 27:
            {
                track = trackEight();
                break;
            }
            default:
            {
                track = trackZero();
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
                track = trackOne();
                break;
            }
        }
        return track;
    }

    /**
     * Game over uses track 5 on the second channel, and every other phase uses 11.
     */
    private int secondaryTrack()
    {
        if (kindCode != 8)
            return trackEleven();

        return trackFive();
    }

    /**
     * Outside game over, the track is filtered by channelValueForState. Game over passes its track
     * through unchanged.
     */
    private int primaryChannelValue(final int track)
    {
        if (kindCode != 8)
            return channelValueForState(track);

        return channelValueIdentity(track);
    }

    /**
     * The bonus reveal (kind 23) is ready only when the state is ready and also in phase one.
     */
    private boolean readyForKind()
    {
        if (kindCode != 23)
            return stateReady();

        return stateReadyAndFlagged();
    }

    private int currentTime()
    {
        return clockTime();
    }

    private void restartClock()
    {
        markStart();
        return;
    }

    private int elapsed()
    {
        return elapsedSinceStart();
    }

    /**
     * After setElapsed(t), elapsed() reads t at once. For example, setElapsed(1388) lets
     * updateLanding reach its time >= 1388 branch on the first update.
     */
    private void setElapsed(final int t)
    {
        rewindStart(t);
        return;
    }

    /**
     * Playback is stopped before the app quits.
     */
    public static void quitGame()
    {
        GameController.stopPlayback();
        quitApp();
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
        return GameController.scaleByZoom(v, 100);
    }

    public static Sprite asWidget(final Object o)
    {
        return (Sprite) o;
    }

    public static Clock asClock(final Object o)
    {
        return (Clock) o;
    }

    public static AppHost host()
    {
        return (AppHost) GameController.getSelectMenu();
    }

    public static SceneNode asNode(final Object o)
    {
        return (SceneNode) o;
    }

    public static void resetContext(final Context ctx)
    {
        GameController.useContext(0, ctx);
    }

    public static Service service()
    {
        return AppHost.service();
    }

    /**
     * True exactly for negative values.
     */
    public static boolean hasSignBit(final int v)
    {
        return hasAnyBit(v, Integer.MIN_VALUE);
    }

    public static AudioManager audioManager()
    {
        return AppHost.audioManager();
    }

    public static Sprite asElement(final Object o)
    {
        return (Sprite) o;
    }

    public static ToggleControl asItem(final Object o)
    {
        return (ToggleControl) o;
    }

    /**
     * Moves the children to no parent, leaving the group empty.
     */
    public static void detach(final SpriteGroup group)
    {
        GameController.moveChildren(group, (SpriteGroup) null);
    }

    public static PlayScreen newScreen()
    {
        // The new play screen is kept as the current one (GameController.screen()).
        playScreen = new PlayScreen();
        return playScreen;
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

    /**
     * The grouped kinds have nothing to undo on exit. aborted reaches the handlers that take it;
     * only exitStart and exitMove change what they do by it.
     */
    private void onExit(final boolean aborted)
    {
        switch (kindCode)
        {
            case 0:
                exitStart(aborted);
                return;
            case 1:
                exitRoll();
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
                exitBonusRoll();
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

    public static FrameSprite asPicture(final Object o)
    {
        return (FrameSprite) o;
    }

    public static short[] asShorts(final Object o)
    {
        return (short[]) o;
    }

    public static byte[] bytesOf(final byte[] bytes)
    {
        return bytes;
    }

    private static TextBox asLabel(final Object o)
    {
        return (TextBox) o;
    }

    /**
     * 1.0 in 16.16 fixed point. Every timer started in this class uses it as the rate, and
     * reverseRate supplies the negative rate used by updateLevelIntro.
     */
    private static int fixedOneValue()
    {
        return fixedOne();
    }

    private static int reverseRate()
    {
        return GameController.negativeOneFixed();
    }

    private boolean checkTimerExpired(final int timer)
    {
        return timers().isDone(timer);
    }

    private void startTimerOnce(final int timer, final int rate)
    {
        scheduleTimer(timer, rate, false);
    }

    /**
     * The phase-one test runs first, so stateReady is consulted only when it passes.
     */
    private boolean stateReadyAndFlagged()
    {
        if (!state().isPhaseOneState())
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

    /**
     * The end music starts before the results page opens.
     */
    private void finishGame()
    {
        startEndMusic();
        showResults();
    }

    private int evaluateAnswer()
    {
        final BattleState state = state();
        final TurnInfo turn = state.getCounters();
        boolean correct;
        // The answer is correct when the slot selected on the board equals the turn's answer
        // index.
        if (boardView().findSelectedSlot() == turn.answer)
            correct = true;
        else
            correct = false;
        // The answer is stored before any music plays. recordAnswer takes the timed path for kind
        // 12.
        recordAnswer(correct);
        int track = -1;
        // A correct answer plays music 2, unless the player has already won. A wrong answer in
        // debug mode (GameController.isDebug) only vibrates for 500 ms. Otherwise music 8 is
        // played. The method always returns 1.
        if (correct)
        {
            if (!state.isOnCentre(state.getCurrentSlot()))
                track = 2;
        }
        else if (GameController.isDebug())
        {
            vibrate(500);
        }
        else
        {
            track = 8;
        }
        if (track != -1)
            playMusic(track);
        return 1;
    }

    private static TimerSet timerSet()
    {
        return GameController.timers();
    }

    private static boolean triggerSound(final int sound)
    {
        return AppHost.getEffects().play(sound);
    }

    private static boolean falseFlag()
    {
        return false;
    }

    private static boolean trueFlag()
    {
        return true;
    }

    /**
     * Timer 16 is the repeating timer that enterRoll and enterSwitch start for the selector. It is
     * cancelled before the selector is hidden.
     */
    private void hideSelectorNow()
    {
        timers().cancel(16);
        final ScrollView selector = GameController.screen().field.selector();
        selector.setVisible(false);
        selector.updateView();
    }

    /**
     * Moves the player to the top of the stack on its square. Pieces on the same square that sat
     * above it each drop one place and are redrawn. For example, with three pieces and the player
     * at index 0, the others go from 1 and 2 to 0 and 1 and the player takes 2. Returns true only
     * when the player's index changed.
     */
    private boolean restack(final Actor player, final int slot, final BattleState state, final PaintLayer animation)
    {
        final int count = state.getSlotCount();
        final short square = player.getLastStep();
        // The top index is one less than the number of pieces on the square.
        final int top = state.occupantCount(square) - 1;
        final int stack = player.getIndex();
        for (int i = count - 1; i >= 0; i--)
        {
            final Actor other = state.getSlot(i);
            if (other.getLastStep() == square)
            {
                final int otherStack = other.getIndex();
                if (otherStack > stack)
                {
                    other.setIndex(otherStack - 1);
                    animation.drawAtDefault(other, slotIndex(i));
                }
            }
        }
        // The player's own index equals stack, never greater, so the loop above leaves it alone.
        player.setIndex(top);
        animation.drawAtDefault(player, slot);
        if (stack != top)
            return true;
        return false;
    }

    private boolean restackPlayer(final Actor player, final int slot, final BattleState state, final PaintLayer animation)
    {
        return restack(player, slot, state, animation);
    }

    /**
     * Timer 14 closes the window in which key 4 may start a roll, and timer 15 then runs until
     * updateRoll starts the press.
     */
    private void startRoll()
    {
        final TimerSet timers = timers();
        setPrimaryChannel(0);
        timers.cancel(14);
        timers.start(15, fixedOneValue());
        playMusic(4);
        hideSelector();
    }

    /**
     * Commits the chosen path and hands control to updateMove. With turnEnded set, sub-phase 3
     * finishes the phase once timer 10 stops.
     */
    private int endMove()
    {
        turnEnded = true;
        final BattleState state = state();
        final CharString path = state.currentPath();
        final int length = sizeOf(path);
        final short last = lastCharOf(path);
        short previous;
        // The previous square is the second-to-last path entry. A one-entry path uses the last
        // square for both.
        if (length > 1)
            previous = toShort(length - 2, path);
        else
            previous = last;
        final int occupants = state.occupantCount(last);
        // The player's stack index on the new square becomes the number of pieces already there.
        state.getCurrentSlot().setCoordinates(last, previous, occupants);
        setPrimaryChannel(0);
        countedInt(91750);
        selectTimer(10);
        movePhase = 3;
        return 0;
    }

    /**
     * Returns 2 for every tap, except a tap on the option that is already selected, which passes
     * on the result of key 4.
     */
    private int pointerOnBoard(final int position)
    {
        final BattleState state = state();
        final PlayField field = GameController.screen().field;
        final ScrollView selector = field.selector();
        int locked;
        // Taps are taken only when the current player is not free, the preview (sub-phase 1) is
        // over and the turn has not ended. locked == 0 means taps are taken.
        if (!state().getCurrentSlot().isFree() && movePhase != 1 && !turnEnded)
            locked = 0;
        else
            locked = 1;
        int found = 0;
        int result = 2;
        if (locked == 0)
        {
            // pickCell gives -1 for a tap outside every cell. That tap goes straight to the
            // panning below.
            final short square = selector.pickCell(position);
            if (square != -1)
            {
                final int selected = state.getTarget();
                final int options = state.getPathCount();
                // Cycles forward at most options times, looking for the option whose path ends on
                // the tapped square.
                for (int i = 0; i < options; i++)
                {
                    if (lastCharOf(state.currentPath()) == square)
                    {
                        found = 1;
                        break;
                    }
                    cycleOption(true);
                }
                // A tap on the option that is already selected acts like the confirm key. A tap on
                // another option selects it and replays the move.
                if (found != 0)
                {
                    if (state.getTarget() == selected)
                        result = handleKeyForKind(4);
                    else
                        confirmMove();
                }
            }
            // A tap that matched no option pans the camera. The position packs x in the high half
            // and y in the low half, both relative to the selector.
            if (found == 0)
            {
                final MovePlayer camera = field.camera;
                final short x = (short) (selector.x + highHalf(position));
                final short y = (short) (selector.y + GameController.lowShort(position));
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

    private void vibrateFor(final int duration)
    {
        soundController().pulse(duration);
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
        return currentTime() - stateStartTime;
    }

    private static int keyUpIgnored()
    {
        return 2;
    }

    /**
     * Handles two screens in order: the bonus popup that enterGameOver shows, then the results
     * page.
     */
    private int keyGameOver(final int key)
    {
        int result = 2;
        final PlayScreen screen = GameController.screen();
        final BattleState state = state();
        final Popup popup = screen.popup;
        // Confirming the bonus popup sets player flag 10, restores this phase's channels and ends
        // the game.
        if (key == 4 && popup.isShowing())
        {
            result = 0;
            GameController.getActor().setFlag(10);
            popup.setOpen(false);
            setPrimaryChannel(primaryTrack());
            setSecondaryChannel(secondaryTrack());
            endGame();
        }
        else if ((key == 4 || key == 5) && isResultsOpen())
        {
            // -32 is the sound for closing with key 5. Key 4 changes it to -88.
            int sound = -32;
            closeResults();
            if (key == 4)
            {
                // Only level games store a result. A close finish moves on to the next level,
                // wrapped into 0..24, and any other finish replays the same level.
                if (state.isCategorySet())
                {
                    final BattleState current = GameController.currentBattle();
                    int level = current.getCellX();
                    // A rank distance of 2 or less counts as close.
                    if (lessOrEqual(playerRankDistance(), 2))
                        level = GameController.wrap(current.getCellX() + 1, 0, 24);
                    final StatBlock stats = current.getSlot(0).getAux();
                    final boolean simple = GameController.getOptions().isSimple();
                    int answered;
                    // In simple mode the level is recorded as 6 of 6, whatever the player's
                    // totals.
                    if (simple)
                        answered = 6;
                    else
                        answered = stats.getTotalAttempts();
                    int correct;
                    if (simple)
                        correct = 6;
                    else
                        correct = stats.totalSuccesses();
                    current.placeAt(level, GameController.readStateValue(level), answered, correct);
                }
                state.resetSlotState();
                // The slot state is reset only when continuing. Key 5 dismisses the overlay
                // instead.
                sound = -88;
            }
            else
            {
                overlayOf().dismiss();
            }
            requestSound(sound);
            result = 0;
        }
        return result;
    }

    /**
     * Direction keys work only when there is more than one path option. Each press selects the
     * next or previous option and replays the move at once.
     */
    private int keyMove(final int key)
    {
        int result = 2;
        int single;
        // With one option or none, direction keys are ignored and only key 4 acts.
        if (state().getPathCount() <= 1)
            single = 1;
        else
            single = 0;
        int locked;
        if (!state().getCurrentSlot().isFree() && movePhase != 1 && !turnEnded)
            locked = 0;
        else
            locked = 1;
        if (locked == 0)
        {
            if (single == 0 && (key == 2 || key == 0 || key == 3 || key == 1))
            {
                boolean forward;
                // Keys 1 and 3 step forward, and keys 0 and 2 step back.
                if (key != 3 && key != 1)
                    forward = false;
                else
                    forward = true;
                cycleOption(forward);
                confirmMove();
                result = 0;
            }
            // Key 4 commits the move through endMove, which returns 0.
            if (key == 4)
                result = completeMove();
        }
        return result;
    }

    /**
     * Reads the popup's open field, where keyGameOver and keyBoard ask isShowing.
     */
    private int keyLevelEnd(final int key)
    {
        int result = 2;
        final Popup popup = GameController.screen().popup;
        if (key == 4 && popup.open)
        {
            result = 0;
            popup.setOpen(false);
            GameController.getActor().setFlag(rewardType());
        }
        return result;
    }

    private int keyOverlay(final int key)
    {
        int result = 2;
        final Sprite widget = overlay();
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

    /**
     * Returns 1 when key 4 closes an active popup. Otherwise it falls back to keyDefault, which
     * gives 2.
     */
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

    /**
     * Key 4 is always reported as handled, but it starts the roll only while timer 14 is running.
     */
    private int keyRoll(final int key)
    {
        int result = 2;
        if (key == 4)
        {
            // Once timer 14 has stopped, the press is ignored.
            if (TimerSet.isRunning(14))
                beginRoll();
            result = 0;
        }
        return result;
    }

    /**
     * Takes keys only in trial mode and before the answer is revealed. Otherwise every key returns
     * 2.
     */
    private int keyAnswer(final int key)
    {
        int result = 0;
        final BoardScreen view = boardView();
        final TurnInfo turn = state().getCounters();
        final int previous = turn.selection;
        int next = previous;
        final int last = turn.choiceCount - 1;
        int submit = 0;
        // A key that is not one of the handled ones leaves next equal to previous and result at 2.
        if (BoardScreen.isTrialMode() && !turn.revealed)
        {
            // Key 3 moves to the next choice and key 2 to the previous one, both wrapping around
            // the range.
            if (key == 3)
            {
                next = GameController.wrap(previous + 1, 0, last);
            }
            else if (key == 2)
            {
                next = GameController.wrap(previous - 1, 0, last);
            }
            else if (key != 6 && key != 7 && key != 8)
            {
                if (key == 4)
                    submit = 1;
                else
                    result = 2;
            }
            else if (key != 8 || last >= 2)
            {
                // Keys 6, 7 and 8 pick choice 0, 1 or 2 directly and submit it. Key 8 is skipped
                // when there are fewer than three choices (last < 2), and the key still returns 0.
                next = key - 6;
                submit = 1;
            }
        }
        else
        {
            result = 2;
        }
        // The view is updated only when the selection actually changes.
        if (previous != next)
        {
            turn.selection = next;
            view.selectSlot(next, turn);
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
            GameController.getActor().setFlag(rewardType());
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
            GameController.getActor().setFlag(rewardType());
        }
        return result;
    }

    private void playMusicOnce(final int track)
    {
        startMusic(track, false);
    }

    /**
     * Sets the start so that elapsed() equals offset right now.
     */
    private void rewindStart(final int offset)
    {
        stateStartTime = currentTime() - offset;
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

    /**
     * A player whose slot is not free gets the given track. A free player gets 2 in interactive
     * phases and 0 otherwise.
     */
    private int channelValueForState(final int track)
    {
        int value = 0;
        if (!state().getCurrentSlot().isFree())
            value = track;
        else if (isInteractive())
            value = 2;
        return value;
    }

    private static BoardScreen scorePanelOf()
    {
        return GameController.screen().scorePanel();
    }

    private static int clockTime()
    {
        return currentClock().time;
    }

    private static int keyDownIgnored()
    {
        return 2;
    }

    /**
     * Classic games use track 6. Level games use 10, or 7 for a close finish, or 9 for a close
     * finish on level 24.
     */
    private int trackForGameOver()
    {
        int track = 6;
        final BattleState state = state();
        if (state.isCategorySet())
        {
            int topLevel;
            if (24 == state.getCellX())
                topLevel = 1;
            else
                topLevel = 0;
            final boolean close = lessOrEqual(playerRankDistance(), 2);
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
        GameController.screen().boardView.update();
        boardRefreshPending = true;
    }

    /**
     * The popup shows how many more the player needs this turn, never below 0. For example, a
     * maximum of 5 with a delta of 3 shows 2.
     */
    private void showTargetScore()
    {
        final BattleState state = state();
        final Popup popup = GameController.screen().popup;
        final int missing = GameController.maxOf(0, state.getMaxPerTurn() - state.getCurrentSlot().computeDelta(state));
        popup.showCount(state.getQuestionCategory(), missing);
    }

    private void initCountdown()
    {
        stepCounter = 6;
    }

    private static void resetReveal()
    {
        revealStarted = false;
    }

    /**
     * Maps the level's cell type to a reward. 12 is the fallback shared by all three reward
     * tables, and each show method turns it into message 19.
     */
    private int rewardForLevel()
    {
        int reward = 12;
        final int type = GameController.currentBattle().currentCellType();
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

    /**
     * Classic games get reward 0. In level games, a player without flag 2 gets 2, and a board with
     * a seven or eight gets 8.
     */
    private int rewardForQuestion()
    {
        final BattleState state = state();
        int reward = 12;
        if (state.isCategoryUnset())
        {
            reward = 0;
        }
        else
        {
            final Actor player = GameController.getActor();
            final Grid board = GameController.currentBattle().getBoardView();
            if (!player.hasFlag(2))
                reward = 2;
            else if (board.hasSevenOrEight())
                reward = 8;
        }
        return reward;
    }

    /**
     * A level game on a type-1 cell gets 9, and a classic game in mode 1 gets 1. Everything else
     * gets the fallback 12.
     */
    private int rewardDefault()
    {
        int reward = 12;
        final BattleState state = state();
        if (state.isCategorySet())
        {
            if (state.currentCellType() == 1)
                reward = 9;
        }
        else if (GameController.getOptions().getModeId() == 1)
        {
            reward = 1;
        }
        return reward;
    }

    private static void closeResultsPage()
    {
        GameController.screen().results.onClose();
        // the soft keys, which the open results page turned off (StatusPage.refresh), work again
        AppHost.getRoot().setModeSlots(2);
    }

    private static Overlay overlayOf()
    {
        return GameController.screen().overlay;
    }

    /**
     * The bonus popup appears only in a level game on level 24 when the player can act on reward
     * 10. Otherwise the game ends at once.
     */
    private int enterGameOver()
    {
        final int result = enterCommon();
        final BattleState state = state();
        int bonus = 0;
        // Classic games never get the bonus.
        if (state.isCategorySet())
        {
            final Actor player = GameController.getActor();
            if (state.getCellX() == 24 && player.canAct(state, 10))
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
            endGame();
        }
        return result;
    }

    /**
     * Starts a move in one of two ways, depending on whether the state already has a target. Both
     * end with the camera playing the path and the board view set up for the target square.
     */
    private int enterMove()
    {
        final int result = enterCommon();
        final BattleState state = state();
        final PlayScreen screen = GameController.screen();
        final PlayField field = screen.field;
        final ScrollView selector = field.selector();
        final PaintLayer animation = field.animation();
        final BoardScreen view = screen.boardView;
        final MovePlayer camera = field.camera;
        final Grid board = state.getBoard();
        turnEnded = false;
        movePhase = 0;
        boardRefreshPending = true;
        view.setDialAndScoreVisible(true);
        view.setActive(true);
        // A fresh move computes the paths, picks a target and previews all paths under timer 8 in
        // sub-phase 1.
        if (!state.hasTarget())
        {
            state.performAction(selector);
            // Level games keep only the path through the centre.
            if (state.isCategorySet())
                state.keepCentrePath();
            state.setTarget(state.getResult());
            fixedOne();
            selectTimer(8);
            movePhase = 1;
            camera.playReverse(state, animation, selector);
            final short target = lastCharOf(state.currentPath());
            view.initButtons();
            view.chooseAction(board, target, state);
            view.setProgress(state.getStage());
        }
        else
        {
            // A resumed move skips the preview, plays the chosen path under timer 10 and shows the
            // target at once, so no board refresh stays pending.
            fixedOne();
            selectTimer(10);
            movePhase = 3;
            camera.playOrdered(state, animation, selector);
            final short target = lastCharOf(state.currentPath());
            view.initButtons();
            view.chooseAction(board, target, state);
            startPlayback();
            boardRefreshPending = false;
        }
        return result;
    }

    /**
     * Sets up the reveal timers that updateReveal waits on: timer 7 first, then timer 6.
     */
    private int enterReveal()
    {
        final int result = enterCommon();
        final BattleState state = state();
        final TurnInfo turn = state.getCounters();
        final BoardScreen view = boardView();
        final TimerSet timers = timers();
        view.setActive(true);
        view.setProgress(state.getStage());
        view.setSlotsVisible(true);
        if (state.isCategoryUnset())
            view.setDialAndScoreVisible(false);
        else
            GameController.screen().announcer().updateLevelFlag();
        // When the turn should end, timer 7 is started and finished at once, so updateReveal goes
        // straight on to timer 6.
        if (state.shouldEndTurn())
        {
            timers.start(7, fixedOneValue());
            timers.finish(7);
        }
        else
        {
            view.markAnswer(turn.answer);
            if (state.isCategorySet() && !state.isPhaseOneState())
                GameController.screen().scorePanel().setProgress(1);
            int timer = 7;
            // In phase one, timer 6 starts directly and timer 13 repeats alongside it.
            if (state.isPhaseOneState())
            {
                timer = 6;
                timers.startRepeat(13, fixedOneValue(), true);
            }
            timers.start(timer, fixedOneValue());
        }
        return result;
    }

    /**
     * Only one of timers 6 and 7 runs, and the other is cancelled. updateBonusReveal finishes once
     * both have stopped.
     */
    private int enterBonusReveal()
    {
        final int result = enterCommon();
        final BattleState state = state();
        final BoardScreen view = GameController.screen().boardView;
        final Actor player = state.getCurrentSlot();
        final TimerSet timers = timers();
        view.chooseAction(state.getRenderBoard(), player.getCurrentStep(), state);
        view.setActive(true);
        view.enterRound(true);
        // An inactive state draws the bonus by chance (rollChance) and starts the turn with that
        // outcome.
        boolean bonus = state.isPhaseOneState();
        if (!state.isActive())
        {
            bonus = rollChance(player);
            state.beginTurn(bonus);
        }
        view.setScoreVisible(bonus);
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

    /**
     * The stage and progress show the battle's current speed from the start, so the first update
     * sees no change.
     */
    private int enterTimedAnswer()
    {
        final int result = enterAnswer();
        final BattleState state = GameController.currentBattle();
        final BoardScreen panel = scorePanel();
        final int left = GameController.currentBattle().getSpeed();
        state.setStage(left);
        panel.setProgress(left);
        panel.refreshDisplay();
        GameController.screen().announcer().updateLevelFlag();
        return result;
    }

    /**
     * Timer 22 is polled by updateLevelEnd.
     */
    private int enterLevelEnd()
    {
        final int result = enterCommon();
        ScoreDisplay.setLevelFlag(GameController.currentBattle().currentCellType(), false);
        startTimer(22, fixedOneValue());
        return result;
    }

    private int enterOverlay()
    {
        enterCommon();
        overlay().setOpen(true);
        GameController.screen().boardView.update();
        return 0;
    }

    /**
     * Timer 23 runs first. updateLevelIntro then starts timer 22 once timer 23 is done.
     */
    private int enterLevelIntro()
    {
        final int result = enterCommon();
        final BattleState state = GameController.currentBattle();
        ScoreDisplay.setLevelFlag(state.currentCellType(), true);
        ScoreDisplay.setLevelFlag(state.currentCellType(), true);
        startTimer(23, fixedOneValue());
        return result;
    }

    private int enterScoreUpdate()
    {
        enterCommon();
        final BattleState state = state();
        final int score = state.rollValue();
        state.getCurrentSlot().setFlags(score);
        return 1;
    }

    /**
     * Timer 11 runs only when the piece actually moved in its stack. Otherwise updateRestack
     * finishes on the first update, because timer 11 is not running.
     */
    private int enterRestack()
    {
        enterCommon();
        final BattleState state = state();
        final int index = state.getActiveIndex();
        if (restackPlayer(state.getSlot(index), index, state, GameController.screen().field.animation()))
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
        GameController.currentBattle().setBonus(true);
        return 1;
    }

    /**
     * Shared setup for nearly every phase: it sets both audio channels for this kind and restarts
     * the phase clock, so elapsed() counts from here.
     */
    private int enterCommon()
    {
        final int result = enterIdle();
        setPrimaryChannel(primaryTrack());
        setSecondaryChannel(secondaryTrack());
        restartClock();
        return result;
    }

    /**
     * A ready state with a pending flag clears the flag and waits extra updates.
     */
    private int enterPending()
    {
        enterCommon();
        final BattleState state = state();
        int pending;
        if (state.isReady() && state.isPending())
            pending = 1;
        else
            pending = 0;
        if (pending != 0)
            state.setPending(false);
        int steps;
        if (pending != 0)
            steps = 2;
        else
            steps = 0;
        // updatePending lowers the counter before testing it. A value of 2 finishes on the third
        // update, and 0 on the first.
        stepCounter = steps;
        return 0;
    }

    private int enterScore()
    {
        enterScoreUpdate();
        final BattleState state = state();
        final int score = state.rollValue();
        state.getCurrentSlot().setFlags(score);
        return 1;
    }

    /**
     * effectStarted makes updateWedge wait for the highlight animation before collecting the
     * wedge. The highlight is skipped when the category is already done.
     */
    private int enterWedge()
    {
        final int result = enterCommon();
        playMusic(7);
        final BattleState state = state();
        final PieceAnimation animation = (PieceAnimation) GameController.screen().field.animation();
        effectStarted = true;
        final int category = state.getQuestionCategory();
        if (!state.getCurrentSlot().isDone(category))
            animation.highlight(category);
        return result;
    }

    /**
     * Closes a turn. A chainable action records results, and otherwise play moves to the next slot
     * unless the state is in phase one.
     */
    private int enterTurnEnd()
    {
        enterCommon();
        final BattleState state = state();
        state.getCounters().active = false;
        if (state.isPaused())
            state.markReady();
        // Classic games only mark whether the first player was the active one.
        if (state.canChainAction())
        {
            final StatBlock stats = AppHost.getPlayer().getMotion();
            state.markReady();
            // In level games the stats come from the first slot when the current player is free,
            // and from the current player otherwise.
            if (state.isCategoryUnset())
            {
                boolean first;
                if (state.getActiveIndex() == 0)
                    first = true;
                else
                    first = false;
                stats.markUsed(first);
            }
            else
            {
                final Actor player = state.getCurrentSlot();
                Actor source;
                if (player.isFree())
                    source = state.getSlot(0);
                else
                    source = player;
                final StatBlock sourceStats = source.getAux();
                final short level = sourceStats.consecutive;
                final BattleState current = GameController.currentBattle();
                final int number = current.getCellX();
                final boolean close = lessOrEqual(GameController.rankDistance(sourceStats.consecutive, current.getCellY()), 2);
                if (!state.getCurrentSlot().isFree())
                {
                    final int best = stats.getCounter(number);
                    boolean improved;
                    // The result counts as improved when there is no best yet (-1) or the new
                    // level is lower than the best.
                    if (level >= best && best != -1)
                        improved = false;
                    else
                        improved = true;
                    current.setPaused(improved);
                }
                // The best is recorded for every level game, with closeness judged by the same
                // rank distance of 2 or less.
                stats.recordBest(number, level, close);
            }
        }
        else if (!state.isPhaseOneState())
        {
            state.advanceSlot();
        }
        return 1;
    }

    private int enterAnnounce()
    {
        final int result = enterCommon();
        GameController.screen().announcer().onUpdate();
        ScoreDisplay.setLevelFlag(GameController.currentBattle().currentCellType(), false);
        return result;
    }

    /**
     * With more than one slot and outside phase one, shows whose turn it is. A single slot or
     * phase one finishes the phase at once.
     */
    private int enterSwitch()
    {
        int result = enterCommon();
        final BattleState state = state();
        final Actor player = state.getCurrentSlot();
        if (!state.isPhaseOneState() && state.getSlotCount() != 1)
        {
            final PlayScreen screen = GameController.screen();
            final PlayField field = screen.field;
            final ScrollView selector = field.selector();
            final Popup popup = screen.popup;
            final BoardScreen view = screen.boardView;
            final int index = state.getActiveIndex();
            state.setPending(false);
            field.camera.playMove(state, selector);
            if (state.isCategoryUnset())
            {
                screen.tracker().setActiveSlot(index);
                timers().startRepeat(16, fixedOneValue(), true);
            }
            // A player whose slot is not free has no time limit. A free player's popup closes
            // after 1500.
            int timeout = Integer.MAX_VALUE;
            if (player.isFree())
                timeout = 1500;
            moveTimeout = timeout;
            // When the second slot is free, the popup entries move up by 4.
            int offset = 0;
            if (state.getSlot(1).isFree())
                offset = 4;
            popup.showScore(offset + index, channelFor(index));
            view.update();
        }
        else
        {
            result = 1;
        }
        if (state.isCategorySet())
        {
            final ScoreDisplay announcer = GameController.screen().announcer();
            announcer.setupCounter(player);
            announcer.setupMeter(player);
        }
        return result;
    }

    /**
     * The choice count is fixed at 2, and the state is locked.
     */
    private int enterDone()
    {
        enterCommon();
        final BattleState state = state();
        state.setLocked(true);
        state.getCounters().choiceCount = 2;
        return 1;
    }

    /**
     * Shows the roll banner and opens the key window. Timer 14 allows key 4 to start the roll, and
     * timer 16 repeats for the selector.
     */
    private int enterRoll()
    {
        final int result = enterCommon();
        // -1 marks no press yet, so updateRoll cannot finish before markPress runs.
        pressTime = -1;
        final PlayScreen screen = GameController.screen();
        final Banner banner = screen.banner;
        banner.setValue(state().getStage());
        final TimerSet timers = timers();
        banner.setActive(true);
        timers.start(14, fixedOneValue());
        timers.startRepeat(16, fixedOneValue(), true);
        screen.boardView.update();
        return result;
    }

    /**
     * An answer that was already revealed finishes the phase at once.
     */
    private int enterAnswer()
    {
        int result = enterCommon();
        final TurnInfo turn = state().getCounters();
        final BoardScreen view = boardView();
        view.setDialAndScoreVisible(false);
        view.setActive(true);
        view.setSlotsVisible(true);
        view.restoreState();
        if (turn.revealed)
            result = 1;
        return result;
    }

    /**
     * The menu view is turned on only when the question was already revealed and the pool has no
     * question left in its category.
     */
    private int enterResult()
    {
        final int result = enterCommon();
        revealStarted = false;
        final Pool pool = pool();
        final BattleState state = state();
        final int category = state.getQuestionCategory();
        final BoardScreen view = boardView();
        view.update();
        view.setActive(true);
        if (state.getCounters().revealed && !pool.contains(category))
            menu().setViewActive(true);
        if (state.isCategorySet())
            GameController.screen().announcer().updateLevelFlag();
        return result;
    }

    /**
     * The current player picks the question category.
     */
    private int enterCategory()
    {
        enterCommon();
        final BattleState state = state();
        state.setQuestionCategory(state.getCurrentSlot().pickSlot());
        return 1;
    }

    /**
     * Moves the current player onto the resolved square, with a stack index equal to the pieces
     * already there. When the player already stands there, the phase reports finished at once.
     */
    private int enterLanding()
    {
        int result = 0;
        final BattleState state = state();
        final short square = targetSquare();
        final Actor player = state.getCurrentSlot();
        if (square != player.getLastStep())
            player.setCoordinates(square, square, state.occupantCount(square));
        else
            result = 1;
        enterArrive();
        return result;
    }

    /**
     * Centres the camera on the board's centre cell and hides the top bar and the pieces drawn
     * there.
     */
    private int enterBoard()
    {
        final int result = enterCommon();
        final BattleState state = state();
        final Grid board = state.getBoard();
        final PlayScreen screen = GameController.screen();
        final PlayField field = screen.field;
        final PaintLayer animation = field.animation();
        final ScrollView selector = field.selector();
        final TopBar topBar = screen.topBar;
        final MovePlayer camera = field.camera;
        camera.playAt(board.centreCell(), state, selector);
        camera.playAt(state.getBoard().centreCell(), state, selector);
        animation.setVisibleOnSquare(state.getBoard().centreCell(), false, state);
        screen.topBar.setActive(false);
        topBar.setActive(false);
        topBar.setVisible(false);
        screen.boardView.update();
        // The level's first question is asked on the centre: the question panel comes up as after
        // a move (enterArrive); a level played after another finds it lowered.
        screen.boardView.enterRound(true);
        if (state.isCategorySet())
        {
            final CharString text = new CharString(textAt(GameController.openState(221211), 96), 0);
            // Replaces the first "%Z" marker in the text with the level number, counted from 1.
            // For example, cellX 4 shows 5.
            replaceMarker(text, 0, new CharString(GameController.currentBattle().getCellX() + 1, 0));
            screen.popup.showText(text);
        }
        return result;
    }

    /**
     * Runs the roll setup and clears effectStarted, so updateBonusRoll starts the roll by itself
     * once elapsed() reaches 750.
     */
    private int enterBonusRoll()
    {
        final int result = enterRoll();
        final BattleState state = state();
        GameController.screen().banner.setValue(state.getStage());
        GameController.screen().boardView.update();
        effectStarted = false;
        return result;
    }

    private static int enterIdle()
    {
        return 0;
    }

    /**
     * Sets up the board view for the player's new square before updateLanding polls the animation.
     */
    private int enterArrive()
    {
        final int result = enterCommon();
        pieceLanded = false;
        final BattleState state = state();
        final Actor player = state.getCurrentSlot();
        final BoardScreen view = GameController.screen().boardView;
        view.chooseAction(state.getRenderBoard(), player.getCurrentStep(), state);
        view.setActive(true);
        view.enterRound(true);
        // When the step did not change there is nothing to animate, so the clock jumps to 1388 and
        // the piece counts as landed.
        if (player.isStepUnchanged())
        {
            setElapsed(1388);
            pieceLanded = true;
        }
        return result;
    }

    /**
     * Stacks every piece on the centre cell in reverse slot order: the last slot gets stack 0 and
     * slot 0 the top. The clock starts at 500 to match the draw offset.
     */
    private int enterShuffle()
    {
        final int result = enterCommon();
        final BattleState state = state();
        final int last = state.getSlotCount() - 1;
        final PlayScreen screen = GameController.screen();
        final PaintLayer animation = screen.field.animation();
        screen.topBar.setActive(false);
        screen.boardView.update();
        setElapsed(500);
        pendingPieceIndex = last;
        // For example, with four slots, slot 3 gets stack 0 and slot 0 gets stack 3.
        for (int i = last; i >= 0; i--)
        {
            final Actor player = state.getSlot(i);
            final int stack = last - i;
            player.setIndex(stack);
            player.setCoordinates(state.getBoard().centreCell(), player.getLastStep(), stack);
            animation.drawRange(player, slotIndex(i), 500, 5, 1000);
        }
        animation.setVisibleOnSquare(state.getBoard().centreCell(), true, state);
        return result;
    }

    /**
     * Maps the rewards of rewardForLevel to messages. The fallback 12 gives message 19.
     */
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

    /**
     * Maps the rewards of rewardForQuestion to messages.
     */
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

    /**
     * Maps the rewards of rewardDefault to messages.
     */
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

    private static BoardScreen boardViewOf()
    {
        return GameController.screen().boardView;
    }

    private void moveSelection(final boolean forward)
    {
        final BattleState state = state();
        final int selected = state.getTarget();
        int step;
        if (forward)
            step = 1;
        else
            step = -1;
        // Wraps around at the ends, so cycling forward reaches every option.
        state.setTarget(GameController.wrap(selected + step, 0, state.getPathCount() - 1));
    }

    /**
     * True once more than 500 has passed on the clock since markPress.
     */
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

    /**
     * Alternates timer 10 (sub-phase 3) and timer 9 (sub-phase 2) until the turn ends. After the
     * preview, timer 8 leads into timer 10.
     */
    private int updateMove()
    {
        int result = 0;
        final BattleState state = state();
        final PlayScreen screen = GameController.screen();
        final BoardScreen view = screen.boardView;
        final int phase = movePhase;
        // The preview under timer 8 ends by playing the chosen path in order.
        if (phase == 1)
        {
            if (!TimerSet.isRunning(8))
            {
                final PlayField field = screen.field;
                final PaintLayer animation = field.animation();
                final ScrollView selector = field.selector();
                field.camera.playOrdered(state, animation, selector);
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
            // An ended turn finishes the phase. Otherwise timer 9 runs again.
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
        // The deferred board refresh waits until the view is lowered and the preview is over.
        if (boardRefreshPending && view.isLowered() && (current == 3 || current == 2))
        {
            refreshBoard();
            startPlayback();
            boardRefreshPending = false;
        }
        // A free player's move is committed by itself once 1000 has passed since entry.
        if (!turnEnded && state.getCurrentSlot().isFree() && elapsed() > 1000)
            result = completeMove();
        return result;
    }

    /**
     * Waits for timer 7, or skips it in phase one, then runs timer 6. When timer 6 is done it
     * raises the board, then lowers it and finishes.
     */
    private int updateReveal()
    {
        int result = 0;
        final TimerSet timers = timers();
        final boolean bonus = state().isPhaseOneState();
        final BoardScreen view = boardView();
        // In phase one, timer 7 is not waited for.
        if (bonus || timers.isDone(7))
        {
            if (!TimerSet.isRunning(6))
            {
                timers.start(6, fixedOneValue());
            }
            else if (timers.isDone(6))
            {
                if (!BoardScreen.isTrialOver() && !view.isRaised())
                    view.raiseBoardIfIdle();
                if (view.isRaised())
                {
                    view.setActive(false);
                    view.lowerBoardIfIdle();
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Finishes only when neither reveal timer is running.
     */
    private int updateBonusReveal()
    {
        int result = 0;
        if (!TimerSet.isRunning(6) && !TimerSet.isRunning(7))
            result = 1;
        return result;
    }

    /**
     * Feeds the elapsed time into the battle's energy on every update. Timeouts record a wrong
     * answer, and a change in speed restarts the answer timers.
     */
    private int updateTimedAnswer()
    {
        int result = initialResult();
        saveElapsed();
        final BattleState state = GameController.currentBattle();
        final TimerSet timers = timers();
        // A timeout counts as a wrong answer. In an online game, music 9 plays when the current
        // slot can no longer be used.
        if (state.shouldEndTurn())
        {
            recordAnswer(false);
            if (state.isOnline() && !state.canUseCurrentSlot())
                playMusic(9);
            result = 1;
        }
        else
        {
            final BoardScreen view = scorePanel();
            final int elapsed = state.getEnergy();
            final boolean longTimer = state.isBonusActive();
            final int left = GameController.currentBattle().getSpeed();
            state.setStage(left);
            // The timers restart only when the speed differs from the last value seen.
            if (stepCounter != left)
            {
                stepCounter = left;
                // Timer 19 cycles every 2000 and timer 20, used when a bonus is active, every
                // 4000. Each restarts at the current point of its cycle. For example, energy 4500
                // without a bonus starts timer 19 at 500.
                int phase = elapsed % 2000;
                int timer = 19;
                if (longTimer)
                {
                    phase = elapsed % 4000;
                    timer = 20;
                }
                timers.startAt(timer, fixedOneValue(), phase);
                timers.startRepeat(13, fixedOneValue(), true);
                view.setProgress(left);
            }
        }
        return result;
    }

    /**
     * After timer 22 the reward popup is shown once. The phase finishes only when the player can
     * no longer act on the reward.
     */
    private int updateLevelEnd()
    {
        int result = 0;
        if (timerExpired(22))
        {
            final int reward = rewardType();
            // While the player can act, an already open popup is left alone and the phase keeps
            // waiting.
            if (GameController.getActor().canAct(state(), reward))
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

    /**
     * Timer 23 hands over to timer 22, started at 1000 with a negative rate. The phase finishes
     * when timer 22 is done.
     */
    private int updateLevelIntro()
    {
        int result = 0;
        final TimerSet timers = GameController.timers();
        // Stopping timer 23 here makes this hand-over run only once.
        if (TimerSet.isRunning(23) && timers.isDone(23))
        {
            timers.stop(23);
            timers.startAt(22, reverseRate(), 1000);
        }
        if (timers.isDone(22))
            result = 1;
        return result;
    }

    /**
     * Finishes as soon as timer 11 stops. When it never started, that is on the first update.
     */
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

    /**
     * Counts down the steps set by enterPending and finishes when the count goes below zero.
     */
    private int updatePending()
    {
        int result = 0;
        final int next = stepCounter - 1;
        stepCounter = next;
        if (next < 0)
            result = 1;
        return result;
    }

    /**
     * First waits for the highlight animation and collects the wedge. A free player then finishes
     * after 1500; any other player gets the score popup and the phase keeps waiting.
     */
    private int updateWedge()
    {
        int result = 0;
        final BattleState state = state();
        final PlayScreen screen = GameController.screen();
        final PieceAnimation animation = (PieceAnimation) screen.field.animation();
        // The wedge is collected once, the first time the animation is no longer busy.
        if (effectStarted)
        {
            if (!PieceAnimation.isBusy())
            {
                effectStarted = false;
                collectWedgeFor(state, screen, animation);
            }
        }
        else if (state.getCurrentSlot().isFree())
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

    /**
     * The popup closes when the timeout passes or when it is no longer active. The phase finishes
     * once closing it reports done.
     */
    private int updateSwitch()
    {
        int result = noResult();
        if (elapsed() >= moveTimeout || !GameController.screen().popup.isActive())
            result = closePopup();
        return result;
    }

    /**
     * Timer 15 starts the press. The phase finishes once a press is active and has been held long
     * enough.
     */
    private int updateRoll()
    {
        int result = 0;
        final TimerSet timers = timers();
        if (timers.isDone(15))
        {
            timers.stop(15);
            startPress();
        }
        // Both tests are needed, because pressTime stays -1 until timer 15 finishes.
        if (isPressActive() && pressHeld())
            result = 1;
        return result;
    }

    private static int initialResult()
    {
        return 0;
    }

    /**
     * Works in two steps. First it deals or reloads the question once; then it waits for the board
     * to settle before finishing.
     */
    private int updateResult()
    {
        int result = 0;
        final Pool pool = pool();
        final BoardScreen view = boardView();
        final BattleState state = state();
        final int category = state.getQuestionCategory();
        final TurnInfo turn = state.getCounters();
        // An unrevealed turn reloads its question. A revealed one deals a new question from the
        // pool only when the pool holds its category.
        if (!revealStarted && (!turn.revealed || pool.contains(category)))
        {
            revealStarted = true;
            menu().setViewActive(false);
            if (turn.revealed)
            {
                pool.deal(turn, category);
                turn.reset();
                turn.active = true;
            }
            view.loadLevel(turn);
        }
        else if (revealStarted && (view.isLowered() || view.canAdvance()))
        {
            // Until the trial is over and the view can advance, the question panel stays shown and
            // the answer slots stay hidden.
            if (!BoardScreen.isTrialOver() && !view.canAdvance())
            {
                view.setDialAndScoreVisible(false);
                view.setActive(true);
                view.setSlotsVisible(false);
            }
            else if (view.canAdvance() && (state().isCategoryUnset() || elapsed() >= 1250))
            {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Waits for the camera to stop, and in level games for 2200 to pass. It then shows any reward
     * and finishes once the popup is no longer active.
     */
    private int updateBoard()
    {
        int result = 0;
        final PlayScreen screen = GameController.screen();
        // Classic games skip the 2200 wait.
        if (!MovePlayer.isMoving() && (state().isCategoryUnset() || elapsed() >= 2200))
        {
            final Popup popup = screen.popup;
            final BattleState state = state();
            final int reward = rewardType();
            if (GameController.getActor().canAct(state, reward) && !popup.isShowing())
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

    /**
     * Runs the normal roll update and, once 750 has passed, starts the roll a single time.
     */
    private int updateBonusRoll()
    {
        final int result = updateRoll();
        if (elapsed() >= 750 && !effectStarted)
        {
            effectStarted = true;
            beginRoll();
        }
        return result;
    }

    /**
     * Three things are polled here: the camera refocuses after 1126, the piece landing is checked
     * until it lands, and from 1388 on the reward is handled or the phase finishes.
     */
    private int updateLanding()
    {
        int result = 0;
        final BattleState state = state();
        final Actor player = state.getCurrentSlot();
        final PlayScreen screen = GameController.screen();
        final PlayField field = screen.field;
        final PaintLayer animation = field.animation();
        final int time = elapsed();
        final MovePlayer camera = field.camera;
        final int cameraTime = elapsed();
        int focused = 0;
        // Camera focus counts only once the camera has stopped, and the phase cannot finish
        // without it.
        if (cameraTime > 1126 && !MovePlayer.isMoving())
        {
            final ScrollView selector = field.selector();
            camera.applyAt(player.getCurrentStep(), state, selector);
            focused = 1;
        }
        // The first update that sees the animation done commits the piece, plays music 3 and, on a
        // level game's cell of type 1 or 3, spins the piece under timer 21.
        if (!pieceLanded && animation.drawCheck(player, state.getActiveIndex(), time))
        {
            pieceLanded = true;
            player.commit();
            if (state.isCategorySet())
            {
                final int type = GameController.currentBattle().currentCellType();
                // The spin needs either no living units or phase one.
                if ((isThree(type) || type == 1) && (!state.hasLivingUnits() || state.isPhaseOneState()))
                {
                    ((PieceAnimation) animation).spin();
                    scheduleTimer(21, fixedOneValue(), true);
                }
            }
            playMusic(3);
        }
        else if (time >= 1388)
        {
            // The target is cleared on every update from 1388 on, before the reward check.
            state.clearTarget();
            final int reward = rewardType();
            if (GameController.getActor().canAct(state, reward))
            {
                if (!screen.popup.open)
                {
                    setPrimaryChannel(8);
                    showReward(reward);
                }
            }
            else if (focused != 0)
            {
                // An open square refreshes the board view before the phase finishes.
                if (state.getBoard().isOpen(player.getCurrentStep()))
                    screen.boardView.update();
                result = 1;
            }
        }
        return result;
    }

    /**
     * Replays the stacking from enterShuffle one piece at a time. Each new piece starts 150 later
     * than the one before it, and the phase finishes when slot 0's piece is done.
     */
    private int updateShuffle()
    {
        int result = 0;
        final PlayScreen screen = GameController.screen();
        final PaintLayer animation = screen.field.animation();
        final BattleState state = state();
        boolean done = false;
        final int time = elapsed();
        final int last = state.getSlotCount() - 1;
        int offset = 0;
        int pending = pendingPieceIndex;
        for (int i = last; i >= pending; i--)
        {
            final Actor player = state.getSlot(i);
            // After the loop, offset belongs to the lowest piece already moving. For example, at
            // time 800 with four slots, piece 3 has 800 and piece 2 has 650.
            offset = time - (last - i) * 150;
            done = animation.drawRange(player, slotIndex(i), offset, 5, 1000);
            if (done)
                player.commit();
        }
        // The next piece starts once the lowest moving one is more than 650 into its run.
        if (pending > 0 && offset > 650)
            pending = --pendingPieceIndex;
        // done also comes from the lowest piece, so this waits for slot 0's piece to finish.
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

    /**
     * The back fallback applies only to key 5, and only when the phase's handler returned 2.
     */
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

    private static void openResults()
    {
        GameController.screen().results.setOpen(true);
    }

    private void requestMusic(final int track, final boolean loop)
    {
        soundController().playEffect(track, loop);
    }

    /**
     * Adds the time since the last save to the battle's energy, then restarts the clock so the
     * next call adds only new time.
     */
    private void storeElapsed()
    {
        state().addEnergy(elapsed());
        restartClock();
    }

    private void applyMove()
    {
        final BattleState state = state();
        final PlayField field = GameController.screen().field;
        final ScrollView selector = field.selector();
        final PaintLayer animation = field.animation();
        redrawBoard();
        fixedOne();
        selectTimer(10);
        movePhase = 3;
        field.camera.playOrdered(state, animation, selector);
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

    /**
     * Stops the other move timers, so only one of 8, 9 and 10 runs. Before starting 8 or 9 it
     * sizes them from the paths.
     */
    private void activateTimer(final int timer)
    {
        final TimerSet timers = timers();
        if (timer != 10)
            timers.stop(10);
        if (timer != 8)
            timers.stop(8);
        if (timer != 9)
            timers.stop(9);
        if (timer == 9 || timer == 8)
        {
            final BattleState state = state();
            final CharString[] options = state.getPaths();
            // Timer 9 lasts 150 per entry of the chosen path. For example, a four-entry path gives
            // 600. Timer 8 uses the longest path.
            TimerSet.setDuration(9, timesOneFifty(sizeOf(options[state.getTarget()])));
            int longest = -1;
            for (int i = state.getPathCount() - 1; i >= 0; i--)
                longest = GameController.maxOf(longest, sizeOf(options[i]));
            TimerSet.setDuration(8, timesOneFifty(longest));
        }
        timers.startRepeat(timer, fixedOneValue(), true);
    }

    /**
     * All three move timers stop and the selector is hidden, whether or not the phase was aborted.
     */
    private void exitMove(final boolean aborted)
    {
        final PlayField field = GameController.screen().field;
        final TimerSet timers = timers();
        timers.stop(8);
        timers.stop(10);
        timers.stop(9);
        final ScrollView selector = field.selector();
        selector.setVisible(false);
        selector.updateView();
        // Only a completed move adds the path to the player's motion, reports it and clears the
        // target.
        if (!aborted)
        {
            final BattleState state = state();
            state.getCurrentSlot().getMotion().addLength(state.currentPath());
            GameController.getActor().getMotion().reportTo(state.currentPath(), state.getActiveIndex());
            state.clearTarget();
        }
    }

    /**
     * Both reveal timers are cancelled, and key sequence 15 is reset.
     */
    private void exitReveal()
    {
        final TimerSet timers = timers();
        timers.cancel(6);
        timers.cancel(7);
        GameController.cellAt(15, sequences()).reset();
    }

    private void exitBonusReveal()
    {
        final TimerSet timers = timers();
        timers.stop(6);
        timers.stop(7);
        final BoardScreen view = GameController.screen().boardView;
        view.update();
        view.lowerBoardIfIdle();
    }

    /**
     * The remaining answer time is added to the energy before the round panel closes.
     */
    private void exitTimedAnswer(final boolean aborted)
    {
        final Actor player = state().getCurrentSlot();
        final ScoreDisplay announcer = GameController.screen().announcer();
        final BoardScreen panel = scorePanel();
        announcer.setupCounter(player);
        announcer.setupMeter(player);
        saveElapsed();
        panel.exitRound();
    }

    private void exitLevelEnd()
    {
        stopTimer(22);
    }

    /**
     * The choice made in the overlay becomes the question category.
     */
    private void exitOverlay(final boolean aborted)
    {
        final Overlay overlay = overlay();
        state().setQuestionCategory(overlay.result());
    }

    private static void exitLevelIntro()
    {
        final TimerSet timers = GameController.timers();
        timers.stop(23);
        timers.stop(22);
    }

    private static void exitRestack()
    {
        GameController.screen().field.animation().applyCurrent(true);
    }

    /**
     * A completed start adds 2 to the current player's flags. An aborted one leaves them
     * unchanged.
     */
    private static void exitStart(final boolean aborted)
    {
        if (!aborted)
        {
            final Actor player = state().getCurrentSlot();
            player.setFlags(player.getFlags() + 2);
        }
    }

    private void exitSwitch(final boolean aborted)
    {
        final PlayScreen screen = GameController.screen();
        final PlayField field = screen.field;
        if (state().isCategoryUnset())
        {
            timers().stop(16);
            final ScrollView selector = screen.field.selector();
            selector.setVisible(false);
            selector.updateView();
        }
        state().reset();
        field.animation().applyCurrent(true);
    }

    private void exitRoll()
    {
        final Sprite banner = GameController.screen().banner;
        final TimerSet timers = timers();
        timers.cancel(15);
        timers.cancel(14);
        banner.setActive(false);
        hideSelector();
    }

    /**
     * The player's flags are set from the battle's speed, whether or not the phase was aborted.
     */
    private void exitLanding(final boolean aborted)
    {
        final BattleState state = GameController.currentBattle();
        state.getCurrentSlot().setFlags(state.getSpeed());
    }

    private static void exitBoard(final boolean aborted)
    {
        final Popup popup = GameController.screen().popup;
        if (popup.isActive())
            popup.setOpen(false);
    }

    private void exitBonusRoll()
    {
        exitRoll();
    }

    /**
     * Keeps the player's last square unless the board has it closed, in which case the
     * neighbouring square from findNeighbor is used.
     */
    private short resolveSquare()
    {
        final BattleState state = GameController.currentBattle();
        short square = state.getCurrentSlot().getLastStep();
        if (state.getBoardView().isClosed(square))
            square = state.getBoardView().findNeighbor(square, true);
        return square;
    }

    private void showBoardPath()
    {
        final BoardScreen view = GameController.screen().boardView;
        final BattleState state = state();
        view.chooseAction(state.getBoard(), lastCharOf(state.currentPath()), state);
        view.setActive(true);
    }

    /**
     * Records the press time and switches the first audio channel to track 0.
     */
    private void markPress()
    {
        pressTime = currentTick();
        setPrimaryChannel(0);
    }

    private void markStart()
    {
        stateStartTime = currentTime();
    }

    private void showTarget()
    {
        setPrimaryChannel(1);
        GameController.screen().boardView.enterRound(true);
    }

    /**
     * Track 5 plays when no units are left and the active player is not the first. Every other
     * case plays 6.
     */
    private void playEndMusic()
    {
        final BattleState state = state();
        int track;
        if (!state.hasLivingUnits() && state.getActiveIndex() != 0)
            track = 5;
        else
            track = 6;
        if (track != -1)
            playMusic(track);
    }

    /**
     * Stores the answer and restarts the answer timer. Timer 20 is used when the energy limit is
     * 24000 and timer 19 otherwise, matching the choice in updateTimedAnswer.
     */
    private void recordTimedAnswer(final boolean correct)
    {
        storeAnswer(correct);
        final BattleState state = GameController.currentBattle();
        int timer = 19;
        if (state.getEnergyLimit() == 24000)
            timer = 20;
        final TimerSet timers = GameController.timers();
        timers.restart(timer);
        timers.resume(13);
    }

    private static void storeAnswer(final boolean correct)
    {
        // The question is used up once answered (or timed out): the next question state deals anew.
        state().getCounters().revealed = true;
        state().beginTurn(correct);
        // A wrong answer (or a time-out) vibrates, when vibration is on (GameController.pulse).
        if (!correct)
            AppHost.getSoundController().pulse(400);
    }

    private void scheduleOnTimers(final int timer, final int rate, final boolean stopAtEnd)
    {
        timers().startRepeat(timer, rate, stopAtEnd);
    }

    /**
     * Returns 1 only when the popup is not animating right after the close request. updateSwitch
     * keeps calling until that happens.
     */
    private int closePopupNow()
    {
        int result = 0;
        final Popup popup = GameController.screen().popup;
        popup.setOpen(false);
        if (!popup.isAnimating())
            result = 1;
        return result;
    }

    private static boolean resultsOpen()
    {
        return GameController.screen().results.open;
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

    /**
     * The mask 4 is bit 2, in the same way as 32 for bit 5 and 16 for bit 4.
     */
    public static boolean hasBit2(final int flags)
    {
        return GameController.hasBits(flags, 4);
    }

    public static boolean hasBit5(final int flags)
    {
        return GameController.hasBits(flags, 32);
    }

    public static boolean hasBit4(final int flags)
    {
        return GameController.hasBits(flags, 16);
    }

    public static int slowRate()
    {
        return countedInt(3932);
    }

    public static int plusOne(final int v)
    {
        return 1 + v;
    }

    public static int slowerRate()
    {
        return countedInt(3604);
    }

    public static KeySequence[] sequences()
    {
        return AppHost.getKeySequences();
    }

    public static short[] newTriple()
    {
        return new short[3];
    }

    public static byte[] asBytes(final Object o)
    {
        return (byte[]) o;
    }

    private static MediaPlayer asMedia(final Object o)
    {
        return (MediaPlayer) o;
    }

    private void vibrate(final int duration)
    {
        vibrateFor(duration);
    }

    public static Session session()
    {
        return session;
    }

    public static Renderer panel()
    {
        return painter;
    }

    public static boolean featureEnabled()
    {
        return false;
    }

    public static short maxByte()
    {
        GameController.bumpCounter();
        return 255;
    }

    public static int fixedOne()
    {
        return countedInt(65536);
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
        return GameController.pack((short) 0, (short) 5);
    }

    private void playMusic(final int track)
    {
        playMusicOnce(track);
    }

    private void startMusic(final int track, final boolean loop)
    {
        requestMusic(track, loop);
    }

    public static int sameValue(final int v)
    {
        return v;
    }

    public static BattleState state()
    {
        return currentStateOf();
    }

    private static BattleState currentStateOf()
    {
        return GameController.currentBattle();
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

    // The host's right soft key (MicroEmulator).
    public static int rightSoftKey()
    {
        return -7;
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

    private BoardScreen boardView()
    {
        return boardViewOf();
    }

    private BoardScreen scorePanel()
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

    private void collectWedge(final BattleState state, final PlayScreen screen, final PieceAnimation animation)
    {
        final Actor player = state.getCurrentSlot();
        final int index = state.getActiveIndex();
        state.collectWedge();
        screen.tracker().updateSlot(player, index);
        animation.attach(player, index);
        animation.setActive(false);
    }

    private void collectWedgeFor(final BattleState state, final PlayScreen screen, final PieceAnimation animation)
    {
        collectWedge(state, screen, animation);
    }

    /**
     * Kind 12 takes the timed path, which also restarts its timers. Every other kind only stores
     * the answer.
     */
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

    private void beginRoll()
    {
        startRoll();
    }

    // Table-driven CRC-32 (reflected polynomial 0xEDB88320) over data[off, off + len).
    public static long crc32(final byte[] data, final int off, final int len)
    {
        // The 256-entry table is rebuilt on every call.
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
        // The register starts with all 32 bits set.
        long crc = 4294967295L;
        // The & 0xff keeps only the low byte of the index, so the sign of a negative byte does not
        // matter.
        for (int k = off; k < len + off; k++)
            crc = table[(int) (crc ^ data[k]) & 0xff] ^ crc >> 8;
        // The final inversion leaves the result in the low 32 bits of the long. The standard check
        // value for the ASCII text "123456789" is 0xCBF43926.
        return crc ^ 0xffffffffL;
    }

    private boolean isPressActive()
    {
        return pressActive();
    }

    // Projects (fx, fy) onto the line through (startX, startY) and (cx, cy).
    public static int projectOntoLine(final int startX, final int startY, final int cx, final int cy,
                               final int fx, final int fy)
    {
        long dx = cx - startX;
        long dy = cy - startY;

        long t = (fx - startX) * dx + (fy - startY) * dy;
        long sq = dx * dx + dy * dy;
        // Dividing t and sq by their gcd keeps tReduced * dx smaller before the final division.
        long m = GameController.gcd(t, sq);

        long tReduced = t / m;
        long sqReduced = sq / m;

        // For example, a line from (0, 0) to (10, 0) and the point (3, 4) give t = 30 and sq =
        // 100. Reducing by 10 gives 3 and 10, and the projected point is (3, 0).
        return GameController.pack((short) (tReduced * dx / sqReduced + startX), (short) (tReduced * dy / sqReduced + startY));
    }

    private int currentTick()
    {
        return clockNow();
    }

    public static void fill(final int row, final int[] out, final int index, final short[] table)
    {
        // The table header keeps the base in entry 0, the values per row in entry 1 and the width
        // in entry 2. Data starts at entry 8 + base.
        final short base = table[0];
        final short width = table[2];
        final short count = table[1];
        final int start = 8 + base;
        // For width 2, each value is one short. For example, row 3 with 4 values starts at 3 * 2 *
        // 4 / 2 = 12 past the start. For width 1, pos counts bytes.
        int pos = GameController.clampKeyIndex(row, table) * width * count;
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

    private void startEndMusic()
    {
        playEndMusic();
    }

    /**
     * Scores every option's end square with two path costs, each with 0..5 of random noise added.
     * The lowest score wins.
     */
    public static int bestOptionIndex(final int count, final CharString[] options, final Grid board, final Actor player)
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
            // Squares of kind 2 are searched with depth 6, and other squares with depth 0.
            final int cost = GameController.shortestCost(board, square, square, depth, -12345, player) + GameController.randomRange(0, 5);
            if (cost < best)
            {
                best = cost;
                index = i;
            }
            final int altCost = GameController.shortestCost(board, square, square, 19, 0, player) + GameController.randomRange(0, 5);
            if (altCost < best)
            {
                best = altCost;
                index = i;
            }
        }
        return index;
    }

    private void showResults()
    {
        openResults();
    }

    // Maps a device key code to an internal key: digits become 17..26, '#' 15, '*' 16.
    public static int mapKeyCode(final int keyCode)
    {
        // Digit keys give 17..26 ('0' gives 17), '#' gives 15 and '*' gives 16. Code 0 stays 0.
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
                // A nonzero result from GameController.keyCodeIndex wins over the game action.
                int action = GameController.keyCodeIndex(keyCode);
                if (action != 0)
                    return action;
                try
                {
                    // MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) become 1,
                    // 3, 4, 2 and 7. Other actions, or a failure to query them, leave 0.
                    switch (((Canvas) gameView).getGameAction(keyCode))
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

    private boolean isResultsOpen()
    {
        return resultsOpen();
    }

    public static int interpolatePoint(final short x1, final short y1, final short x2, final short y2,
                                       final int tx, final int ty)
    {
        // x moves from x1 toward x2 by the fraction tx (16.16). y moves by ty and also gets this
        // term, which is proportional to ty.
        final int scale = GameController.counted(mulShift(countedInt(-25952256), 16, ty));
        return GameController.pack(
                (short) (x1 + GameController.shiftRight(16, mulShift(countedInt(x2 - x1 << 16), 16, tx))),
                (short) (y1 + GameController.shiftRight(16, GameController.addCounted(scale, mulShift(countedInt(y2 - y1 << 16), 16, tx)))));
    }

    /**
     * Normalises the value into the table's shift, stores the shifted value for the row and shifts
     * every output value by the table's second shift before storing the sample.
     */
    public static void storeRow(final int row, final int value, final int[] out, final short[] table)
    {
        GameController.normalizeShift(value, table);
        table[8 + row] = (short) (value >> table[4]);
        for (int i = 0; i < table[1]; i++)
            out[i] >>= -table[3];
        GameController.storeSample(row, out, table);
    }

    private int closePopup()
    {
        return closePopupNow();
    }

    public static boolean containsRect(final short x, final short y, final short w, final short h,
                                       final short innerX, final short innerY, final short innerW, final short innerH)
    {
        // Both rectangles include their last pixel, and the edge sums are cut to short. For
        // example, (0, 0, 10, 10) contains (2, 2, 8, 8), because 2 + 8 - 1 = 9 is not past 9.
        if (innerX >= x && innerY >= y && (short) (innerX + innerW - 1) <= (short) (x + w - 1)
                && (short) (innerY + innerH - 1) <= (short) (y + h - 1))
            return true;

        return false;
    }

    private void endGame()
    {
        finishGame();
    }

    private void refreshBoard()
    {
        showBoardPath();
    }

    public static void insertItem(final ListView list, final ToggleControl item, final int index)
    {
        // The counterpart of GameController.removeItem, which hides the entry.
        item.setVisible(true);
        final int size = list.size();
        list.count = size + 1;
        final short height = item.height;
        // Items move one place down, starting from the end so that none is overwritten. Each moved
        // item is placed at row i * height.
        for (int i = size; i > index; i--)
        {
            list.setItem(i, list.itemAt(i - 1));
            list.itemAt(i).moveTo((short) 0, (short) (i * height));
        }
        list.setItem(index, item);
        item.moveTo((short) 0, (short) (index * height));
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

    /**
     * Tests only two sign pairs: x1 - px against y2 - y3, and y1 - py against x3 - x2. Zero
     * matches either sign (sameSign).
     */
    public static boolean isBetween(final int x1, final int y1, final int x2, final int y2,
                                    final int x3, final int y3, final int px, final int py)
    {
        if (sameSign(-(px - x1), -(y3 - y2)) && sameSign(-(py - y1), x3 - x2))
            return true;

        return false;
    }

    // Linear congruential generator over the session seed; small mode yields 15 bits.
    public static int nextRandom(final boolean small)
    {
        // Both modes use the same multiplier and increment and store the new seed back on the
        // session.
        final int seed = session().seed;
        int value;
        if (!small)
        {
            final Session sess = session();
            // The seed is widened to long, so this product does not wrap. The value is bits 32..62
            // of it; for example, seed 0 gives next 2531011 and value 0.
            final long next = seed * 214013L + 2531011L;
            value = (int) (next >> 32) & 0x7fffffff;
            sess.seed = (int) next;
        }
        else
        {
            // In small mode the int wraps at 32 bits and the value is bits 16..30. For example,
            // seed 0 gives next 2531011 and value 38.
            final int next = seed * 214013 + 2531011;
            value = next >> 16 & 0x7fff;
            session().seed = next;
        }
        return value;
    }

    public static void applyFrame(final Entity entity, final int frame)
    {
        final GameState images = GameController.openState(155667);
        final SpriteGroup front = entity.front;
        final SpriteGroup back = entity.back;
        // Nothing changes when either group is missing.
        if (front != null && back != null)
        {
            final Picture frontPicture = (Picture) front.childAtIndex(0);
            final Picture backPicture = (Picture) back.childAtIndex(0);
            int base = 19;
            // Layer -7 moves the frame base from 19 to 25. The front and back pictures share the
            // same image.
            if (front.layer == -7)
                base = 25;
            final Painter image = GameController.asPainter(images.getSlot(base + frame));
            frontPicture.setImage(image);
            backPicture.setImage(image);
            return;
        }
    }

    private static int interpolate(final int x1, final int y1, final int x2, final int y2, final int t, final int mode)
    {
        // step is 1.0 in 16.16, and subtract(t, step) gives step - t. So x is x2 * t + x1 * (1 -
        // t); for example, t = 32768 (one half) gives the midpoint.
        final int step = GameController.counted(shiftLeftBy(1, 16));
        final int startX = mulShift(x1, 16, subtract(t, step));
        final int x = GameController.counted(GameController.addCounted(mulShift(x2, 16, t), startX));
        final int startY = mulShift(y1, 16, subtract(t, step));
        return GameController.offsetProject(x, GameController.counted(GameController.addCounted(mulShift(y2, 16, t), startY)), mode);
    }

    /**
     * Returns count unchanged when some option already ends on the path's last square. Otherwise
     * it appends path[1..length] to options[count] (path[0] is skipped) and returns count + 1.
     */
    public static int appendUnique(final CharString[] options, final int count, final short[] path, final int length)
    {
        final short last = path[length];
        // For example, with length 3 the end square tested is path[3], and a new option gets
        // path[1], path[2] and path[3].
        for (int i = count - 1; i >= 0; i--)
        {
            if (lastCharOf(options[i]) == last)
                return count;
        }
        final CharString option = options[count];
        for (int i = 1; i <= length; i++)
            writeShortAt(path[i], option);
        return count + 1;
    }

    /**
     * An exact match wins. Otherwise the last code with the same low 12 bits (the language) is
     * returned, and with no match at all the result is 1.
     */
    public static short matchCode(final short code)
    {
        short match = 1;
        for (int i = 0; i < GameController.codeCount(); i++)
        {
            if (code == localeCodes[i])
                return localeCodes[i];
            if ((code & 0xfff) == (localeCodes[i] & 0xfff))
                match = localeCodes[i];
        }
        return match;
    }

    private void hideSelector()
    {
        hideSelectorNow();
    }

    /**
     * Reverses the projection along one axis. The bias of 5900, half of 11800, rounds away from
     * zero only when rounded agrees with the sign of the dot product. For example, a = 59 and b =
     * 0 give dot 4130: rounded gives (8260 + 5900) / 11800 = 1, and unrounded gives 0.
     */
    public static int unprojectX(final short a, final short b, final boolean rounded)
    {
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
        // The buffer needs at least 16 entries. For example, -42 writes '2' at 14, '4' at 13 and
        // '-' at 12, and returns 12.
        int pos = 15;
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

    /**
     * Builds "major.minor.build" from the three version numbers.
     */
    private static CharString versionText()
    {
        final CharString dot = new CharString(GameController.fromJavaString("."), 0);
        final CharString version = new CharString(GameController.majorVersion(), 0);
        version.append(dot);
        version.append(new CharString(versionMinor(), 0));
        version.append(dot);
        version.append(new CharString(GameController.buildVersion(), 0));
        return version;
    }

    private void showScore()
    {
        showTargetScore();
    }

    /**
     * Returns 0 when the typed keys differ from the sequence's prefix. Returns 2 when exactly
     * prefix plus digits keys were typed, and 1 otherwise. For example, a 3-key prefix with 2
     * digits gives 2 at 5 matching keys and 1 at 3.
     */
    public static int matchSequence(final KeySequence sequence, final int[] keys, final int length)
    {
        final int[] expected = sequence.keys();
        final int prefix = sequence.length();
        final int digits = sequence.digits();
        final int checked = GameController.minOf(length, prefix);
        for (int i = 0; i < checked; i++)
        {
            if (keys[i] != expected[i])
                return 0;
        }
        if (length == prefix + digits)
            return 2;
        return 1;
    }

    /**
     * Kind 29 uses the level table, kind 14 the question table, and every other kind the default
     * table. showReward must pick by the same rule.
     */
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

    /**
     * Each square becomes a column from levelSpan and a row from GameController.tierOf. These go
     * to scaled cosine and sine positions, and interpolate blends them by t.
     */
    public static int projectCells(final Grid board, final short from, final short to, final int t, final int mode)
    {
        GameController.bumpCounter();
        GameController.bumpCounter();
        final int col1 = levelSpan(from);
        final int row1 = GameController.tierOf(from);
        final int x1 = GameController.scaledCosine(col1, row1);
        final int y1 = GameController.scaledSine(col1, row1);
        GameController.bumpCounter();
        GameController.bumpCounter();
        final int col2 = levelSpan(to);
        final int row2 = GameController.tierOf(to);
        return interpolate(x1, y1, GameController.scaledCosine(col2, row2), GameController.scaledSine(col2, row2), t, mode);
    }

    private void closeResults()
    {
        closeResultsPage();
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

    /**
     * Copies up to count characters but stops after copying a zero, so the terminator is kept.
     */
    public static void copyChars(final short[] dst, final short[] src, final int dstOff, final int srcOff, final int count)
    {
        for (int i = 0; i < count; i++)
        {
            dst[dstOff + i] = src[srcOff + i];
            if (src[srcOff + i] == 0)
                return;
        }
    }

    private void cycleOption(final boolean forward)
    {
        moveSelection(forward);
    }

    /**
     * Slot 0 is type 3 and slots 1..30 are type 0. From slot 31 the type repeats every seven
     * slots: offset 0 is type 1, offsets 2 and 5 are type 2, and the rest are type 0. For example,
     * slot 33 has offset 2 and is type 2.
     */
    public static int slotType(final short slot)
    {
        int type;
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

    /**
     * Cell types 4, 6, 8 and 9 give slots 1 to 4. Type 3 and any other type give 0.
     */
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
    private static short searchGrid(final Grid grid, final short target, short lo, short hi)
    {
        // yOf must not decrease over [lo, hi]. When every value is below target the result is hi +
        // 1; for example, [0, 4] with all values lower returns 5.
        while (lo <= hi)
        {
            final int mid = (hi + lo) / 2;
            if (grid.yOf((short) mid) < target)
            {
                lo = (short) (mid + 1);
                continue;
            }
            hi = (short) (mid - 1);
        }
        return lo;
    }

    public static boolean replaceMarker(final CharString str, final int placeholder, final CharString out)
    {
        // The marker is '%' followed by the character 90 - placeholder, so placeholder 0 looks for
        // "%Z". Only the first matching marker is replaced.
        final short key = (short) (90 - placeholder);
        int pos = 0;

        while (true)
        {
            // look for '%' delimiter
            final int idx = str.indexOf((short) 37, pos);

            if (idx == -1)
                return false;

            // check following char matches key
            if (str.charAt(idx + 1) == key)
            {
                // replace the two-character marker with out
                str.replaceRange(idx, out, 2);
                return true;
            }
            pos = idx + 1;
        }
    }

    /**
     * Directions 1 to 6 map to 2, 3, 0, 1, 4 and 5. Any other value gives 9.
     */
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
            default:
                mapped = 9;
                break;
        }
        return mapped;
    }

    public static int readDigits(final KeySequence sequence, final int[] keys, final int length)
    {
        final int digits = sequence.digits();
        // Reads the last digits keys, most significant first. For example, keys ending in 18 and
        // 19 with two digits give 12. A non-digit key adds -1 at its place.
        int value = 0;
        for (int i = digits - 1; i >= 0; i--)
            value = value * 10 + digitIndex(keys[length - 1 - i]);
        return value;
    }

    /**
     * Picks the option whose end square has the smallest yOf. Scanning from the end with a strict
     * < keeps the highest index among ties.
     */
    public static int closestOption(final int count, final CharString[] options, final Grid board)
    {
        int index = 0;
        int best = 99999;
        for (int i = count - 1; i >= 0; i--)
        {
            final int value = board.yOf(lastCharOf(options[i]));
            if (value < best)
            {
                best = value;
                index = i;
            }
        }
        return index;
    }

    /**
     * Returns 0 when the list has no numbered item or all numbers are 0 or less.
     */
    public static short maxNumber(final ListView list)
    {
        short max = 0;
        for (int i = list.size() - 1; i >= 0; i--)
        {
            final ToggleControl item = list.itemAt(i);
            if (isNumbered(item))
            {
                final short number = ((TextBox) item.childAtIndex(0)).number();
                if (number > max)
                    max = number;
            }
        }
        return max;
    }

    /**
     * For example, a = 1 and b = 0 give (74 + offsetX, 20 + offsetY), and b = 1 and a = 0 give
     * (-36 + offsetX, 70 + offsetY).
     */
    public static int projectWithOffset(final int a, final int b, final int offsetX, final int offsetY)
    {
        return GameController.pack((short) (a * 74 + b * -36 + offsetX), (short) (a * 20 + b * 70 + offsetY));
    }

    /**
     * Compares the MIDlet-Version property with the built version text. A mismatch returns the
     * built text with "-Error" appended.
     */
    public static CharString versionCheck()
    {
        final CharString expect = new CharString(versionText(), 0);
        if (new CharString(appProperty(GameController.fromJavaString("MIDlet-Version")), 0).contentEquals(expect))
            return expect;

        expect.append(GameController.fromJavaString("-Error"));
        return expect;
    }

    /**
     * Converts a 16.16 value to bits fractional bits. For example, 65536 with bits 8 gives 256,
     * and with bits 20 gives 1048576.
     */
    public static int toFixedPoint(final int value, final int bits)
    {
        GameController.bumpCounter();
        if (bits == 16)
            return countedInt(value);
        if (bits < 16)
            return countedInt(value >> 16 - bits);
        return countedInt(value << bits - 16);
    }

    public static void copyLabel(final TextBox from, final TextBox to)
    {
        to.setStyle(from.font);
        to.setColor(from.color);
        to.setAlignment(from.alignment);
        CharString text = from.text;
        // A non-null text is passed through a new CharString before it is set. A null text stays
        // null.
        if (text != null)
            text = new CharString(text, 0);
        to.setText(text);
    }

    /**
     * Unprojects the bottom-right corner of the panel's clip, moved by 92 and 98, with rounding
     * up.
     */
    public static int panelAnchor(final Painter panel)
    {
        final short x = panel.getClipX();
        final short y = panel.getClipY();
        return unprojectXRounded((short) ((short) (x + panel.getClipW()) + 92), (short) ((short) (y + panel.getClipH()) + 98));
    }

    public static short[] newShortTriple(final int a, final int b, final int c)
    {
        final short[] out = new short[3];
        out[0] = (short) a;
        out[1] = (short) b;
        out[2] = (short) c;
        return out;
    }

    /**
     * Removes finished states from the front of the queue. It stops at the first unfinished one
     * and leaves it and everything after it.
     */
    public static void drainFinished(final Vector queue)
    {
        while (!GameController.isEmpty(queue))
        {
            final GameState resource = vectorResource(0, queue);
            resource.flush();
            // flush runs before the done test, so an unfinished state is still flushed once on
            // each call.
            if (!resource.isDone())
                return;
            removeResource(resource, queue);
        }
    }

    /**
     * The widget must have a parent. Odd leftovers are rounded down by the shift.
     */
    public static void centerInParent(final Sprite widget)
    {
        final Sprite parent = widget.parent;
        widget.moveTo((short) (parent.width - widget.width >> 1), (short) (parent.height - widget.height >> 1));
    }

    /**
     * openRecordStore with createIfNecessary false throws when no store of that name exists, which
     * gives false. A failure while closing also gives false.
     */
    public static boolean recordStoreExists(final CharString name)
    {
        RecordStore store = null;
        boolean exists = true;
        try
        {
            store = RecordStore.openRecordStore(GameController.toJavaString(name), false);
        }
        catch (Exception e)
        {
            exists = false;
        }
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
        final Tile[] tiles = new Tile[4];
        tiles[0] = new Tile(22);
        tiles[1] = new Tile(285);
        tiles[2] = new Tile(156);
        tiles[3] = new Tile(137);
        return tiles;
    }

    public static void popForm(final int value)
    {
        final SelectMenu host = GameController.getSelectMenu();
        final Layer form = host.view;
        final Layer previous = form.below;
        // When another form lies below, a dialog is shown on it with the value. Only the last form
        // closes the host view and clears the store.
        if (previous != null)
        {
            GameController.showDialog((byte) 1, previous, value);
            return;
        }
        host.closeForm();
        store().clear();
        host.view = null;
        form.setContent((SpriteGroup) null);
    }

    /**
     * The product is taken in 64 bits before shifting, so large 16.16 values do not overflow. For
     * example, 131072 (2.0) times 98304 (1.5) with shift 16 gives 196608 (3.0).
     */
    public static int mulShift(final int value, final int shift, final int factor)
    {
        GameController.bumpCounter();
        return countedInt((int) ((long) factor * value >> shift));
    }

    public static void detachTree(final Sprite widget)
    {
        if (widget instanceof SpriteGroup)
        {
            final SpriteGroup container = (SpriteGroup) widget;
            // Child 0 is detached childCount times rather than walking the indices.
            for (int i = container.childCount() - 1; i >= 0; i--)
                detachTree(container.childAtIndex(0));
        }
        widget.setOwner((SpriteGroup) null);
    }

    public static int[] newIntTriple(final int a, final int b, final int c)
    {
        final int[] out = new int[3];
        out[0] = a;
        out[1] = b;
        out[2] = c;
        return out;
    }

    /**
     * A factor of 0 counts as 1. For example, base 0, amount 2 and factor 3 give 6 << 13 = 49152.
     */
    public static int offsetBy(final int base, final int amount, final int factor)
    {
        int step;
        if (factor == 0)
            step = amount;
        else
            step = amount * factor;
        return base + (step << 13);
    }

    /**
     * Ids for which GameController.isBelowTwo holds come from one table and the rest from the
     * other. GameController.offsetIndex gives the slot.
     */
    public static MediaPlayer mediaById(final int id)
    {
        int table;
        if (GameController.isBelowTwo(id))
            table = 163860;
        else
            table = 180246;
        return asMedia(GameController.openState(table).getSlot(GameController.offsetIndex(id)));
    }

    /**
     * The chance combines the player's timer with motion counter 2. A roll from 1..100 at or below
     * it succeeds.
     */
    private static boolean rollChance(final Actor player)
    {
        final int modifier = player.getMotion().getCounterAt(2);
        final int chance = GameController.compoundValue(player.getTimer(), modifier);
        if (GameController.randomRange(1, 100) <= chance)
            return true;
        return false;
    }

    /**
     * For example, 80 gives 0, 50 gives 2, 0 gives 3 and a negative percent gives -1.
     */
    public static int gradeFor(final int percent)
    {
        int grade = -1;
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

    public static int panelBase(final Painter panel)
    {
        return unprojectYRounded((short) (panel.getClipX() - 74), (short) ((short) (panel.getClipY() + panel.getClipH()) + 98));
    }

    /**
     * The square root is taken in double and truncated. For example, shift 0 and value 10 give 3.
     */
    public static int shiftedSqrt(final int shift, final int value)
    {
        return countedInt((int) Math.sqrt((long) value << shift));
    }

    /**
     * Pushes 9, 8, 6, 5 and 4, then 2 on top. The queue ends with last index 5 and its flag
     * cleared.
     */
    public static int[] newQueue()
    {
        final int[] queue = new int[12];
        setFlagInArray(false, queue);
        setLastIndex(-1, queue);
        appendToTable(9, queue);
        appendToTable(8, queue);
        appendToTable(6, queue);
        appendToTable(5, queue);
        appendToTable(4, queue);
        appendToTable(2, queue);
        return queue;
    }

    /**
     * Slots 1, 2 and 3 use channels 1, 4 and 2. Slot 0 and any other slot use channel 0.
     */
    private static int channelFor(final int index)
    {
        int channel = 0;
        if (index == 1)
            channel = 1;
        else if (index == 2)
            channel = 4;
        else if (index == 3)
            channel = 2;
        return channel;
    }

    /**
     * Types below 6 map to weekly slots: day / 7 * 5 + type. Higher types map to 31 + day. For
     * example, day 14 with type 1 gives 11, and day 3 with type 6 gives 34; levelSpan gives back
     * 14 and 3.
     */
    public static short toSlot(final int day, final int type)
    {
        short slot;
        if (type < 6)
            slot = (short) (day / 7 * 5 + type);
        else
            slot = (short) (31 + day);
        return slot;
    }

    /**
     * The magnitude comes from fallTable at the folded index. Angles that
     * GameController.isFrontAngle rejects are negated.
     */
    public static int curveValue(final int angle)
    {
        final int index = GameController.foldAngle(angle);
        final boolean positive = GameController.isFrontAngle(angle);
        final int value = countedInt(fallTable[index]);
        if (positive)
            return value;
        return GameController.negate(value);
    }

    /**
     * Created on first use and kept on the session, as preferences() does for its own object.
     */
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

    /**
     * first sets bit 19 and second sets bit 20. GameController.replaceBits then applies these
     * flags to value.
     */
    public static int withModifiers(final int value, final boolean first, final boolean second)
    {
        int flags = 0;
        if (first)
            flags = 524288;
        if (second)
            flags |= 0x100000;
        return GameController.replaceBits(value, flags);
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

    /**
     * Only keys -125, -126 and -127 change the frame, and only on an enabled item.
     */
    public static void handleSoftKey(final ToggleControl item, final int key, final boolean pressed)
    {
        if ((key == -125 || key == -126 || key == -127) && item.enabled)
            GameController.updateToggleFrame(item, pressed);
    }

    public static void copyLayout(final SpriteGroup from, final SpriteGroup to)
    {
        to.clipToBounds = from.clipToBounds;
        to.setPosition(from.offsetX, from.offsetY);
        to.setLayer(from.layer);
    }

    /**
     * A missing microedition.locale property, or one that cannot be read, is parsed as "NULL".
     */
    public static short localeHash()
    {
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
        return GameController.parseLocale(GameController.fromJavaString(locale));
    }

    /**
     * Capacity grows to at least three per entry and never shrinks. For example, capacity 10 and
     * count 5 give 15.
     */
    public static void ensureTripleCapacity(final CharString text, final int count)
    {
        int capacity = text.capacity();
        final int needed = count * 3;
        if (capacity <= needed)
            capacity = needed;
        text.growTo(capacity);
    }

    public static BoardCell[] newSlots(final int count)
    {
        final BoardCell[] out = new BoardCell[count];
        for (int i = 0; i < count; i++)
            out[i] = new BoardCell();
        return out;
    }

    public static InventorySlot[] newCounters(final int count)
    {
        final InventorySlot[] out = new InventorySlot[count];
        for (int i = 0; i < count; i++)
            out[i] = new InventorySlot(1);
        return out;
    }

    public static Pool[] newPools(final int count)
    {
        final Pool[] out = new Pool[count];
        for (int i = 0; i < count; i++)
            out[i] = new Pool(3);
        return out;
    }

    public static CharString[] newTexts(final int count)
    {
        final CharString[] out = new CharString[count];
        for (int i = 0; i < count; i++)
            out[i] = new CharString(0);
        return out;
    }

    /**
     * For example, (1, 2, 3) gives 262144 | 32 | 3 = 262179. A negative low byte is sign-extended
     * and sets the upper bits too.
     */
    public static int packKey(final short high, final short mid, final byte low)
    {
        return high << 18 | mid << 4 | low << 0;
    }

    /**
     * Creates the screen painter and keeps it as the global painter.
     */
    public static Painter createRenderer()
    {
        painter = new Renderer();
        return painter;
    }

    /**
     * Paints one frame: the whole sprite tree under the host, through the global painter, whose
     * panel and graphics GameView has just set.
     */
    public static void afterRender()
    {
        if (selectMenu != null && painter != null)
            selectMenu.paint(painter);
    }

    /**
     * The session, which holds the loader queue: the chunks waiting to be streamed in.
     */
    public static Session context()
    {
        return session();
    }

    /**
     * The category a board gives its wildcard squares (value 6, the hub) when a question is asked
     * there: one of the six by chance. A player on the hub with every wedge gets the category
     * chosen instead (BattleState.isTargetable).
     */
    public static int randomCategory()
    {
        return GameController.randomRange(0, 5);
    }

    /**
     * The most "audio/x-wav" sounds loaded at once.
     */
    public static int getWavLimit()
    {
        return 2;
    }

    /**
     * The most "audio/amr" sounds loaded at once.
     */
    public static int getAmrLimit()
    {
        return 1;
    }

    public static Vibrator getFeedback()
    {
        return gameData.vibrator;
    }

    /**
     * Bytes of one save section of a save page (MenuPage); a game in progress is the largest.
     */
    public static int getPageSize()
    {
        return 2048;
    }

    /**
     * The resolver that gives the save stores their base name; names are kept as they are.
     */
    public static TextResolver getResources()
    {
        return new TextResolver()
        {
            public String translate(final String text)
            {
                return text;
            }
        };
    }

    /**
     * The registered watchers (Watcher.register), which the clock moves on every tick.
     */
    public static Vector getWatchers()
    {
        if (watchers == null)
            watchers = newVector(0, 16);
        return watchers;
    }

    /**
     * The category at position i (0..5) of the category order. The order is drawn at random the
     * first time it is needed and then kept; -1 in categoryOrder marks it as not drawn yet.
     */
    public static int slotOrder(final int i)
    {
        final byte[] order = categoryOrder;
        if (order[0] == -1)
        {
            for (int k = 0; k < 6; k++)
                order[k] = (byte) k;
            // Shuffles from the top down, swapping position k with a random position in 0..k, so
            // every order of the six categories can come out.
            for (int k = 5; k > 0; k--)
            {
                final int j = GameController.randomRange(0, k);
                final byte t = order[k];
                order[k] = order[j];
                order[j] = t;
            }
        }
        return order[i];
    }

    /**
     * The music with this id from the sound table.
     */
    public static MediaPlayer trackFor(final int id)
    {
        return audioManager().track(id);
    }

    /**
     * Integer length of the vector (x, y).
     */
    public static int vectorLength(final short x, final short y)
    {
        // The squares are summed in int. For example, (3, 4) gives 5.
        return shiftedSqrt(0, x * x + y * y);
    }

    /**
     * Save entry of a running battle: classic games are kept in entry 2, level games in entry 3.
     */
    public static int entryIndexOf(final BattleState battle)
    {
        if (battle.isCategorySet())
            return 3;
        return 2;
    }

    public static Curve toCurve(final Object o)
    {
        return (Curve) o;
    }

    public static int getLanguageCode()
    {
        // A locale code keeps the language in its low 12 bits and the region above them.
        return GameController.getLocale() & 4095;
    }

    public static int getRegionCode()
    {
        // The region is everything above the low 12 bits, sign included.
        return GameController.getLocale() >> 12;
    }

    /**
     * Image offset of a menu item kind: kinds -1, -2, -3, ... use images 0, 1, 2, ...
     */
    public static int imageIndex(final int kind)
    {
        return -1 - kind;
    }

    /**
     * True when the text has at least one character.
     */
    public static boolean hasText(final CharString text)
    {
        return text != null && !text.isEmptyChars();
    }
}
