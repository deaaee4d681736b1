/**
 * Image and draw target base. As an image (PngImage) it has a size and, for palette variants,
 * the rebuilt PNG bytes (`payload`). As a draw target (Renderer for the screen, RecordPainter)
 * it keeps a translation and a clip rectangle like lcdui Graphics: clip values are given and
 * returned in translated coordinates. Drawing on a plain image does nothing.
 */
public abstract class Painter
{
    public short width;
    public short height;
    public byte[] payload;

    /** Current origin, in device coordinates. */
    public int originX;
    public int originY;
    /** Current clip, in device coordinates. */
    public int clipX;
    public int clipY;
    /**
     * The clip is unbounded until setClip. Short.MAX_VALUE is the widest clip the short getters
     * can return.
     */
    public int clipW = Short.MAX_VALUE;
    public int clipH = Short.MAX_VALUE;

    public short getWidth()
    {
        return this.width;
    }

    public short getHeight()
    {
        return this.height;
    }

    public final void translate(short dx, short dy)
    {
        // Translations add up; translate(-dx, -dy) undoes translate(dx, dy).
        this.originX += dx;
        this.originY += dy;
    }

    public final short getClipX()
    {
        // Example: setClip at x 10 after translate(5, 0) stores clipX 15 and reads back 10.
        return (short) (this.clipX - this.originX);
    }

    public final short getClipY()
    {
        return (short) (this.clipY - this.originY);
    }

    /**
     * Width and height do not depend on the translation.
     */
    public final short getClipW()
    {
        return (short) this.clipW;
    }

    public final short getClipH()
    {
        return (short) this.clipH;
    }

    /** Replaces the clip (not intersected with the old one), like Graphics.setClip. */
    public final void setClip(short x, short y, short w, short h)
    {
        // The clip is stored in device coordinates, so a later translate() leaves it where it is
        // on the device. Negative sizes become 0, an empty clip.
        this.clipX = this.originX + x;
        this.clipY = this.originY + y;
        this.clipW = w < 0 ? 0 : w;
        this.clipH = h < 0 ? 0 : h;
    }

    /**
     * Fills (solid) or outlines the rectangle in the colour red, green, blue (0..255 each).
     */
    public void fillArea(int x, int y, int w, int h, boolean solid, int red, int green, int blue)
    {
    }

    /** Draws the part srcX, srcY, w, h of image with its top-left corner at x, y. */
    public final void drawImage(Painter image, short x, short y, short srcX, short srcY, short w, short h)
    {
        // Transform 0 draws the part unchanged.
        drawRegion(image, srcX, srcY, w, h, 0, x, y);
    }

    /**
     * Draws a part of image at x, y (top-left of the result) with an lcdui Sprite transform
     * (0 none, 2 mirrored, 1 mirrored vertically, ...).
     */
    public void drawRegion(Painter image, int srcX, int srcY, int w, int h, int transform, int x, int y)
    {
    }
}
