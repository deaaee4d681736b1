/**
 * The game panel record: the rectangle of the screen the game is drawn in, {x, y, width, height}
 * in screen pixels. GameController.loadRecord makes it the current one (GameLogic.currentPainter);
 * GameView reads it every frame (GameController.currentPainterShorts) and hands it to the
 * Renderer's setPanel.
 */
public final class RecordPainter extends Painter
{
    public int[] values;

    public RecordPainter(int[] values)
    {
        this.values = values;
        // Size and clip follow the record; values needs at least four entries.
        this.width = (short) values[2];
        this.height = (short) values[3];
        this.clipW = values[2];
        this.clipH = values[3];
    }

    /** {x, y, width, height} as shorts. */
    public final short[] getShorts()
    {
        // A new array on each call; entries beyond the short range wrap.
        return new short[] { (short) this.values[0], (short) this.values[1], (short) this.values[2],
                (short) this.values[3] };
    }
}
