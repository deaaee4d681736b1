/**
 * Marquee pane: a group whose content a repeating Ticker scrolls through its scroll offset. While
 * the marquee runs, the content is drawn a second time one period further on (content extent plus
 * gap) along the wrapping axis, so the loop looks endless.
 */
public class Toggle extends SpriteGroup
{
	/**
	 * The copy is offset one period along this axis only while the marquee runs.
	 */
	public boolean wrapVertical;
	public boolean wrapHorizontal;
	public short gapX;
	public short gapY;
	// content size; 0 means measured from the children
	public short extentW;
	public short extentH;
	// the second copy is drawn only while this is set
	public boolean scrolling;
	// when set, setHolder sizes the pane to the holder
	public boolean fitToHolder;
	public SpriteGroup holder;

	public final void configure(boolean vertical, boolean horizontal, short gapX, short gapY)
	{
		this.wrapVertical = vertical;
		this.wrapHorizontal = horizontal;
		this.gapX = gapX;
		this.gapY = gapY;
		invalidate();
	}

	public final void setExtent(short width, short height)
	{
		extentW = width;
		extentH = height;
	}

	/** The group the pane shows in; with enabled set the pane takes the holder's size. */
	public final void setHolder(SpriteGroup holder)
	{
		this.holder = holder;
		// fitToHolder is read only here, so setting it later does not resize the pane until the
		// next setHolder.
		if (holder != null && fitToHolder)
		{
			setSize(holder.width, holder.height);
		}
	}

	public final void setVertical(boolean wrap)
	{
		wrapVertical = wrap;
		invalidate();
	}

	public final void setHorizontal(boolean wrap)
	{
		wrapHorizontal = wrap;
		invalidate();
	}

	public final void startScrolling()
	{
		scrolling = true;
		invalidate();
	}

	public final void stopScrolling()
	{
		scrolling = false;
		invalidate();
	}

	private int contentRight()
	{
		// Only a positive extent overrides; 0 or a negative value falls back to measuring the
		// children.
		if (extentW > 0)
		{
			return extentW;
		}
		int right = 0;
		// With no children the content right is 0, so the period is the gap alone.
		for (Sprite child = firstChild; child != null; child = child.next)
		{
			right = Math.max(right, child.x + child.width);
		}
		return right;
	}

	private int contentBottom()
	{
		if (extentH > 0)
		{
			return extentH;
		}
		int bottom = 0;
		for (Sprite child = firstChild; child != null; child = child.next)
		{
			bottom = Math.max(bottom, child.y + child.height);
		}
		return bottom;
	}

	public void paint(Painter painter)
	{
		super.paint(painter);
		if (scrolling && (wrapVertical || wrapHorizontal))
		{
			short dx = 0;
			short dy = 0;
			if (wrapHorizontal)
			{
				// One period is content extent plus gap, cut to a short. For example, right edge
				// 120 and gap 8 gives dx 128.
				dx = (short) (contentRight() + gapX);
			}
			if (wrapVertical)
			{
				dy = (short) (contentBottom() + gapY);
			}
			// The copy is painted through the normal path with the offset moved back by one
			// period, then the offset is put back.
			offsetX -= dx;
			offsetY -= dy;
			super.paint(painter);
			offsetX += dx;
			offsetY += dy;
		}
	}
}
