/**
 * Scrolling text view: child 0 is the viewport group that shows a tall TextBox, child 1 the group
 * with the previous and next arrow toggles, which scroll the text by one line.
 */
public class TextView extends SpriteGroup
{
	public Sprite[] contents = new Sprite[0];
	public SpriteGroup viewport;
	public ToggleControl prevArrow;
	public ToggleControl nextArrow;

	/**
	 * Layout: SpriteGroup fields and children (viewport group, then arrow group), then short
	 * content count and that many content values (tagged; content 0 is the TextBox).
	 */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		short n = data.readShort();
		contents = new Sprite[n];
		for (int i = 0; i < n; i++)
		{
			contents[i] = (Sprite) data.fetchValue((byte) 71, true, false);
		}
		// Both the viewport and the arrow groups are needed; with fewer children the view has no
		// viewport and never scrolls.
		if (childCount() > 1)
		{
			viewport = (SpriteGroup) childAtIndex(0);
			SpriteGroup arrows = (SpriteGroup) childAtIndex(1);
			// The arrows are optional; without them only the viewport is kept in range.
			if (arrows.childCount() > 1)
			{
				prevArrow = (ToggleControl) arrows.childAtIndex(0);
				nextArrow = (ToggleControl) arrows.childAtIndex(1);
			}
			relayout();
		}
	}

	public final Sprite contentAt(int index)
	{
		return contents[index];
	}

	private int maxScroll()
	{
		if (viewport == null || contents.length == 0)
		{
			return 0;
		}
		// E.g. a 200-tall text in an 80-tall viewport scrolls from 0 to 120.
		int range = contents[0].height - viewport.height;
		return range > 0 ? range : 0;
	}

	/**
	 * Called after the text or sizes changed: the arrows are shown only when the text is taller
	 * than the viewport, and the scroll is kept in range.
	 */
	public final void relayout()
	{
		if (viewport == null)
		{
			return;
		}
		int max = maxScroll();
		if (prevArrow != null)
		{
			prevArrow.setVisible(max > 0);
			nextArrow.setVisible(max > 0);
		}
		// Clamps the current offset again after a size change.
		scrollTo(viewport.offsetY);
	}

	private void scrollTo(int offset)
	{
		int max = maxScroll();
		if (offset > max)
		{
			offset = max;
		}
		if (offset < 0)
		{
			offset = 0;
		}
		// The scroll lives in the viewport's offsetY; offsetX is kept.
		viewport.setPosition(viewport.offsetX, (short) offset);
		if (prevArrow != null)
		{
			prevArrow.setActive(offset > 0);
			nextArrow.setActive(offset < max);
		}
	}

	/**
	 * A press or repeat of an arrow scrolls by one line; the arrows' other -125 events are used up
	 * too.
	 */
	public boolean handleEvent(Sprite source, int event, int value)
	{
		if (event == -125 && viewport != null && source != null && (source == prevArrow || source == nextArrow))
		{
			// Only values 1 and 2 (press and repeat) scroll; the arrows' other events are still
			// used up.
			if (value != 1 && value != 2)
			{
				return true;
			}
			int step = 1;
			if (contents.length > 0 && contents[0] instanceof TextBox)
			{
				// Without a style the line height is 0, and the arrows do not move the text.
				step = ((TextBox) contents[0]).lineHeight();
			}
			scrollTo(viewport.offsetY + (source == prevArrow ? -step : step));
			return true;
		}
		return super.handleEvent(source, event, value);
	}
}
