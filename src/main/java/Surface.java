import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into frames (sprite sheet, glyph sheet). Each frame has 8 shorts in `metrics`:
 * [0] x and [1] y of the frame in the image, [2] width, [3] height, [4] x and [5] y offset at
 * which the frame is drawn (its cell position, for glyphs the left bearing), [6] advance (glyph
 * width plus spacing), [7] the frame's code (the character for a glyph; fonts keep their frames
 * in the order of their TableBase glyph records).
 *
 * Stored form (resource type 37): the image value (a Painter, read like any slot value), a
 * variable-length short frame count, then count * 8 variable-length shorts.
 */
public final class Surface
{
    public Painter image;
    public short[] metrics;
    public int count;

    public Surface()
    {
    }

    public Surface(Painter image, short[] metrics)
    {
        this.image = image;
        this.metrics = metrics;
        // Eight shorts per frame, e.g. 24 shorts give 3 frames; a trailing partial frame is not
        // counted.
        this.count = metrics.length >> 3;
    }

    public final void read(GameState state)
    {
        this.image = (Painter) state.fetchValue((byte) 0, true, false);
        // The count comes first, then count * 8 shorts, e.g. 5 frames read 40.
        this.count = state.readShort();
        this.metrics = state.readShorts(this.count << 3);
    }

    public final int getCount()
    {
        return this.count;
    }

    public final short getWidthAt(int frame)
    {
        // Frame fields sit at frame * 8 plus the field index, e.g. frame 2's width is metrics[18].
        return this.metrics[(frame << 3) + 2];
    }

    public final short getHeightAt(int frame)
    {
        return this.metrics[(frame << 3) + 3];
    }

    public final short getCellX(int frame)
    {
        return this.metrics[(frame << 3) + 4];
    }

    public final short getCellY(int frame)
    {
        return this.metrics[(frame << 3) + 5];
    }

    /** Draws the frame at x, y plus its cell offset. */
    public final void drawSprite(int frame, Painter painter, short x, short y)
    {
        final int i = frame << 3;
        final short[] m = this.metrics;
        // The source is the frame's x, y, width and height in the sheet; the cell offset moves
        // only the destination.
        painter.drawImage(this.image, (short) (x + m[i + 4]), (short) (y + m[i + 5]), m[i], m[i + 1], m[i + 2], m[i + 3]);
    }

    /**
     * Draws glyph frame at pen position x, y (plus its bearing). Mirrored glyphs are flipped inside
     * their advance box (flipX) or their own height (flipY). code is the frame's character; it is
     * not needed to draw a bitmap glyph.
     */
    public final void drawGlyph(int frame, Painter painter, short x, short y, short advance, short code, boolean flipX,
            boolean flipY)
    {
        final int i = frame << 3;
        final short[] m = this.metrics;
        // Frames with no width or height draw nothing.
        if (m[i + 2] <= 0 || m[i + 3] <= 0)
        {
            return;
        }
        int dx = x + m[i + 4];
        int transform = Sprite.TRANS_NONE;
        if (flipX)
        {
            // Mirrored inside the advance box, with the bearing taken from the right edge, e.g. x
            // 100, advance 10, bearing 1 and width 7 draw at 102 instead of 101.
            dx = x + advance - m[i + 4] - m[i + 2];
            transform = Sprite.TRANS_MIRROR;
        }
        if (flipY)
        {
            // Both flips together are a 180 degree rotation; a vertical flip alone is a mirror
            // rotated by 180.
            transform = flipX ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
        }
        painter.drawRegion(this.image, m[i], m[i + 1], m[i + 2], m[i + 3], transform, dx, y + m[i + 5]);
    }
}
