/**
 * Box sprite. Kind 1 fills its bounds with one colour; kind 0 tiles its bounds with a texture,
 * either frame 0 of a Surface or an image. A box can be bound to a group and then placed behind
 * that group's children as its background.
 */
public class ShapeSprite extends Sprite
{
	/**
	 * Only 1 means a colour fill; every other value tiles a texture or image.
	 */
	public byte kind;
	// 0xRRGGBB, kind 1
	public int color;
	public Surface texture;
	public Painter image;
	public SpriteGroup host;

	public ShapeSprite(int kind)
	{
		this.kind = (byte) kind;
	}

	/**
	 * Layout: Sprite fields, then for kind 1 an int color, for kind 0 the texture (tagged value:
	 * a Surface or an image).
	 */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		if (kind == 1)
		{
			color = data.readInt();
		}
		else
		{
			// Anything that is not a Surface is taken as the image; a null value leaves both fills
			// null, and then nothing is painted.
			Object fill = data.fetchValue((byte) 37, true, false);
			if (fill instanceof Surface)
			{
				texture = (Surface) fill;
			}
			else
			{
				image = (Painter) fill;
			}
		}
	}

	public final void setTexture(Surface texture)
	{
		this.texture = texture;
		// Texture and image exclude each other; setting one clears the other.
		this.image = null;
		invalidate();
	}

	public final void setImage(Painter image)
	{
		this.image = image;
		this.texture = null;
		invalidate();
	}

	public final void bind(SpriteGroup host)
	{
		this.host = host;
	}

	/** Attaches the box to its bound group as the group's first, i.e. bottom, child. */
	public final void update()
	{
		if (host != null)
		{
			// setOwner links the box into the group first; addFirstChild then puts it at the head,
			// below the other children.
			setOwner(host);
			host.addFirstChild(this);
		}
	}

	public void paint(Painter painter)
	{
		if (kind == 1)
		{
			// color is 0xRRGGBB split into 0-255 channels, e.g. 0x3366CC gives 51, 102, 204.
			painter.fillArea(x, y, width, height, true, color >> 16 & 255, color >> 8 & 255, color & 255);
			return;
		}
		int tileW;
		int tileH;
		if (texture != null)
		{
			tileW = texture.getWidthAt(0);
			tileH = texture.getHeightAt(0);
		}
		else if (image != null)
		{
			tileW = image.getWidth();
			tileH = image.getHeight();
		}
		else
		{
			return;
		}
		// A tile with no width or height would keep the tiling loops from advancing.
		if (tileW <= 0 || tileH <= 0)
		{
			return;
		}
		// Tiles are clipped to the box, then the caller's clip is put back.
		short clipX = painter.getClipX();
		short clipY = painter.getClipY();
		short clipW = painter.getClipW();
		short clipH = painter.getClipH();
		// Intersection of the caller's clip and the box; nothing is drawn when they do not
		// overlap.
		int left = Math.max(clipX, x);
		int top = Math.max(clipY, y);
		int right = Math.min(clipX + clipW, x + width);
		int bottom = Math.min(clipY + clipH, y + height);
		if (right <= left || bottom <= top)
		{
			return;
		}
		painter.setClip((short) left, (short) top, (short) (right - left), (short) (bottom - top));
		// Tiles start at the box's top-left corner and the last row and column are cut by the
		// clip, e.g. a 50-wide box with 16-wide tiles draws at x, x+16, x+32 and x+48.
		for (int ty = y; ty < y + height; ty += tileH)
		{
			for (int tx = x; tx < x + width; tx += tileW)
			{
				if (texture != null)
				{
					texture.drawSprite(0, painter, (short) tx, (short) ty);
				}
				else
				{
					// The whole image is drawn from its top-left corner.
					painter.drawImage(image, (short) tx, (short) ty, (short) 0, (short) 0, image.getWidth(), image.getHeight());
				}
			}
		}
		painter.setClip(clipX, clipY, clipW, clipH);
	}
}
