import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen painter: the Painter drawing API on top of the GameCanvas Graphics. GameView sets
 * the panel (the game's rectangle on the screen) before every frame; drawing starts with the
 * origin at the panel's top-left corner and the clip on the panel.
 */
public final class Renderer extends Painter
{
    public Graphics graphics;
    public short panelX;
    public short panelY;
    public short panelW;
    public short panelH;

    public final void setPanel(short x, short y, short w, short h)
    {
        this.panelX = x;
        this.panelY = y;
        this.panelW = w;
        this.panelH = h;
        this.width = w;
        this.height = h;
        reset();
    }

    private void reset()
    {
        // Back to the panel: any translation or clip left by earlier drawing is dropped.
        this.originX = this.panelX;
        this.originY = this.panelY;
        this.clipX = this.panelX;
        this.clipY = this.panelY;
        this.clipW = this.panelW;
        this.clipH = this.panelH;
    }

    /** Drops any translation and clip left over and asks for the next frame to be drawn. */
    public final void flush()
    {
        reset();
        invalidate();
    }

    /** Asks the main loop to draw the next frame. */
    public final void invalidate()
    {
        GameLogic.repaintNeeded = true;
    }

    /** The panel as {x, y, width, height} in screen pixels. */
    public final int[] bounds()
    {
        return new int[] { this.panelX, this.panelY, this.panelW, this.panelH };
    }

    private boolean applyClip()
    {
        // No graphics yet or an empty clip: drawing calls do nothing.
        if (this.graphics == null || this.clipW <= 0 || this.clipH <= 0)
        {
            return false;
        }
        this.graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        return true;
    }

    public final void fillArea(int x, int y, int w, int h, boolean solid, int red, int green, int blue)
    {
        if (!applyClip() || w <= 0 || h <= 0)
        {
            return;
        }
        this.graphics.setColor(red, green, blue);
        if (solid)
        {
            // x and y are relative to the current origin.
            this.graphics.fillRect(this.originX + x, this.originY + y, w, h);
        }
        else
        {
            // drawRect covers width + 1 pixels, so w - 1 gives an outline exactly w pixels wide.
            this.graphics.drawRect(this.originX + x, this.originY + y, w - 1, h - 1);
        }
    }

    public final void drawRegion(Painter image, int srcX, int srcY, int w, int h, int transform, int x, int y)
    {
        // Only PNG images are drawn; any other painter is ignored.
        if (!(image instanceof PngImage) || !applyClip())
        {
            return;
        }
        final Image img = ((PngImage) image).getImage();
        if (img == null)
        {
            return;
        }
        // drawRegion rejects a source area outside the image, so it is cut to the image first.
        if (srcX < 0)
        {
            // Example: srcX = -5 with w = 20 becomes srcX = 0, w = 15.
            w += srcX;
            srcX = 0;
        }
        if (srcY < 0)
        {
            h += srcY;
            srcY = 0;
        }
        if (srcX + w > img.getWidth())
        {
            w = img.getWidth() - srcX;
        }
        if (srcY + h > img.getHeight())
        {
            h = img.getHeight() - srcY;
        }
        if (w <= 0 || h <= 0)
        {
            return;
        }
        // Anchored at the top-left of the destination.
        this.graphics.drawRegion(img, srcX, srcY, w, h, transform, this.originX + x, this.originY + y,
                Graphics.TOP | Graphics.LEFT);
    }
}
