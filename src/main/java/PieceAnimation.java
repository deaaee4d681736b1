/**
 * The concrete piece layer of the play field (PlayField.animation()): it places the pieces on the
 * board through the board view's square geometry (ScrollView.positionOf) and plays the two piece
 * effects, the wedge highlight (the current piece blinks for one second, isBusy() meanwhile) and
 * the spin (the current piece bounces once on its square, 938 ms like a hop).
 */
public final class PieceAnimation extends PaintLayer
{
    public static final int HIGHLIGHT_MS = 1000;
    public static final int SPIN_MS = 938;
    // Pixels a piece is raised for each piece stacked below it.
    public static final int STACK_STEP = 5;

    /**
     * The instance whose highlight started last. It is static so that isBusy() needs no instance.
     */
    private static PieceAnimation busy;

    public ScrollView view;
    public int category = -1;
    public int highlightStart = -1;
    public int spinStart = -1;

    public PieceAnimation(ScrollView view)
    {
        this.view = view;
    }

    /**
     * True while a wedge highlight is playing.
     */
    public static boolean isBusy()
    {
        // Once the highlight ends while a spin still plays, this reports false.
        return busy != null && busy.highlightStart >= 0;
    }

    public final int stackStep()
    {
        return STACK_STEP;
    }

    public final int getBaseline()
    {
        // 1.0 in 16.16: stack offsets come in whole stack levels.
        return 65536;
    }

    /**
     * The point ratio (16.16) of the way from square from to square to, raised by offset (16.16
     * stack levels), packed as x << 16 | y.
     */
    public final int measure(short from, short to, int ratio, int offset)
    {
        int fromPoint = this.view.positionOf(from);
        int toPoint = this.view.positionOf(to);
        // x is read by an arithmetic shift and y by a cast to short, matching the packing on
        // return.
        int fromX = fromPoint >> 16;
        int fromY = (short) fromPoint;
        int toX = toPoint >> 16;
        int toY = (short) toPoint;
        // The multiplication uses long so that a large distance times a 16.16 ratio cannot
        // overflow. Example: from x 40 to x 100 at ratio 32768 gives 40 + (60 * 32768 >> 16) = 70.
        int x = fromX + (int) ((long) (toX - fromX) * ratio >> 16);
        int y = fromY + (int) ((long) (toY - fromY) * ratio >> 16) - measureOffset(offset);
        // y is masked so that a negative y leaves x intact.
        return x << 16 | y & 0xffff;
    }

    /**
     * Starts the wedge highlight of category on the current piece.
     */
    public final void highlight(int category)
    {
        this.category = category;
        this.highlightStart = GameLogic.currentClock().time;
        busy = this;
        // The watcher registers only once; calling this again only restarts the timing.
        watch(true);
    }

    /**
     * Shows the player's piece at slot index as it stands now, wedges included.
     */
    public final void attach(Actor player, int index)
    {
        BattleState battle = GameLogic.currentBattle();
        InventorySlot piece = pieceAt(index);
        piece.setOwner(this);
        piece.initFromSlot(player, index, battle.getMaxPerTurn());
        drawAtDefault(player, index);
    }

    // Registers for clock ticks while an effect plays; off ends the effects and leaves every piece
    // visible.
    private void watch(boolean on)
    {
        if (on)
        {
            if (!isRegistered())
                register();
            return;
        }
        // Turning off ends both effects at once, even one still playing.
        this.highlightStart = -1;
        this.spinStart = -1;
        this.category = -1;
        if (busy == this)
            busy = null;
        for (int i = 3; i >= 0; i--)
            pieceAt(i).setVisible(true);
        if (isRegistered())
            unregister();
    }

    /**
     * Bounces the current piece once on its square.
     */
    public final void spin()
    {
        this.spinStart = GameLogic.currentClock().time;
        watch(true);
    }

    public final void onEvent(int time, int delta)
    {
        BattleState battle = GameLogic.currentBattle();
        if (battle == null)
            return;
        int index = battle.getActiveIndex();
        if (this.highlightStart >= 0)
        {
            int t = time - this.highlightStart;
            if (t >= HIGHLIGHT_MS)
            {
                this.highlightStart = -1;
                pieceAt(index).setVisible(true);
            }
            else
            {
                // Blinks every 125 ms.
                pieceAt(index).setVisible((t / 125 & 1) == 0);
            }
        }
        if (this.spinStart >= 0)
        {
            Actor player = battle.getSlot(index);
            // spinStart is cleared once drawRange returns true.
            if (drawRange(player, index, time - this.spinStart, 2, SPIN_MS))
                this.spinStart = -1;
        }
        if (this.highlightStart < 0 && this.spinStart < 0)
            watch(false);
    }
}
