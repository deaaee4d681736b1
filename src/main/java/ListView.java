/**
 * Scrolling list of ToggleControl items. Child 0 is the viewport group the items are placed in,
 * child 1 the group holding the previous and next arrow toggles. The selected item is kept
 * scrolled into view; the arrows move the selection.
 */
public class ListView extends SpriteGroup
{
	public ToggleControl[] items = new ToggleControl[0];
	public int count;
	// -1 when nothing is selected
	public int selected = -1;
	public SpriteGroup viewport;
	public ToggleControl prevArrow;
	public ToggleControl nextArrow;
	// the selection wraps around at both ends
	public boolean cyclic;
	// when above 0, the number of selectable scroll positions of a paged list
	public int pageCount;

	/**
	 * Layout: SpriteGroup fields and children (viewport group, then arrow group with the previous
	 * and next toggles), then short item count, that many item values (tagged), flag cyclic,
	 * short selected (-1 none).
	 */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		short n = data.readShort();
		// An item count of 0 gives an empty array and no selection after relayout.
		items = new ToggleControl[n];
		for (int i = 0; i < n; i++)
		{
			items[i] = (ToggleControl) data.fetchValue((byte) 97, true, false);
		}
		// From here on count may differ from items.length; only the first count entries are live.
		count = n;
		cyclic = data.readFlag();
		selected = data.readShort();
		// The viewport and arrows are taken only when both groups exist; otherwise they stay null
		// and the list neither scrolls nor shows arrows.
		if (childCount() > 1)
		{
			viewport = (SpriteGroup) childAtIndex(0);
			SpriteGroup arrows = (SpriteGroup) childAtIndex(1);
			// Both arrows are taken or neither; later code uses nextArrow whenever prevArrow is
			// set.
			if (arrows.childCount() > 1)
			{
				prevArrow = (ToggleControl) arrows.childAtIndex(0);
				nextArrow = (ToggleControl) arrows.childAtIndex(1);
			}
		}
	}

	public final int size()
	{
		return count;
	}

	public final ToggleControl itemAt(int index)
	{
		return items[index];
	}

	public final void setItem(int index, ToggleControl item)
	{
		if (index >= items.length)
		{
			// Grows to index + 4 so that a few more appends need no copy; count is left for
			// setCount to change.
			ToggleControl[] grown = new ToggleControl[index + 4];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		items[index] = item;
	}

	public final void setCount(int count)
	{
		this.count = count;
		relayout();
	}

	public final void setCyclic(boolean cyclic)
	{
		this.cyclic = cyclic;
	}

	public final void setPageCount(int pageCount)
	{
		this.pageCount = pageCount;
	}

	/** Bottom edge of the lowest item, in viewport content space. */
	public final short contentHeight()
	{
		// An empty list gives 0.
		int bottom = 0;
		for (int i = 0; i < count; i++)
		{
			Sprite item = items[i];
			if (item.y + item.height > bottom)
			{
				bottom = item.y + item.height;
			}
		}
		return (short) bottom;
	}

	private int contentWidth()
	{
		int right = 0;
		for (int i = 0; i < count; i++)
		{
			Sprite item = items[i];
			if (item.x + item.width > right)
			{
				right = item.x + item.width;
			}
		}
		return right;
	}

	private int lastIndex()
	{
		// A paged list selects only pageCount positions: 10 items with pageCount 3 give last index
		// 2.
		if (pageCount > 0 && pageCount < count)
		{
			return pageCount - 1;
		}
		return count - 1;
	}

	/**
	 * Called after items were placed, added or removed: the arrows are shown only when the items
	 * do not fit the viewport, and the selection is kept in range and in view.
	 */
	public final void relayout()
	{
		boolean overflow = false;
		if (viewport != null && count > 1)
		{
			// A single item never needs arrows.
			overflow = pageCount > 1 || contentHeight() > viewport.height || contentWidth() > viewport.width;
		}
		if (prevArrow != null)
		{
			prevArrow.setVisible(overflow);
			nextArrow.setVisible(overflow);
		}
		if (count == 0)
		{
			selected = -1;
		}
		else if (selected > lastIndex())
		{
			selected = lastIndex();
		}
		updateFocus();
	}

	/**
	 * Selects an item; out-of-range indexes wrap for a cyclic list and are clamped otherwise. With
	 * notify set, the old item loses and the new one gains the hover (and their -127 events are
	 * sent; the selected item gets it also when the index is unchanged but it has no hover).
	 */
	public final void setSelection(int index, boolean notify)
	{
		if (count == 0)
		{
			selected = -1;
			return;
		}
		int last = lastIndex();
		if (cyclic)
		{
			// Wraps into 0..last: -1 with 5 positions becomes 4, and 5 becomes 0.
			index = GameLogic.positiveModulo(index, last + 1);
		}
		else if (index < 0)
		{
			index = 0;
		}
		else if (index > last)
		{
			index = last;
		}
		int old = selected;
		selected = index;
		// the item gets the hover even when it was selected already without notice
		if (notify)
		{
			// old may be -1 or beyond a shortened list, so it is checked before use.
			if (old != index && old >= 0 && old < count)
			{
				items[old].setHovered(false);
			}
			items[index].setHovered(true);
		}
		updateFocus();
	}

	/**
	 * Scrolls the selected item into view and enables each arrow only when there is something to
	 * move to on its side.
	 */
	public final void updateFocus()
	{
		if (selected >= 0 && selected < count && viewport != null)
		{
			viewport.alignTo(items[selected], false);
		}
		if (prevArrow != null)
		{
			// A cyclic list always has somewhere to move to, so both arrows stay active while it
			// has two or more items.
			prevArrow.setActive(count > 1 && (cyclic || selected > 0));
			nextArrow.setActive(count > 1 && (cyclic || selected < lastIndex()));
		}
		invalidate();
	}

	/** True when the items are laid out side by side rather than one below the other. */
	private boolean isHorizontal()
	{
		// Judged from the first two items; a list of one item counts as vertical.
		return count > 1 && items[1].x != items[0].x;
	}

	/**
	 * A press or repeat of an arrow moves the selection by one (the arrows' other -125 events are
	 * used up too, so an arrow click does not reach the screen as an item click). Key events -119
	 * with action 1 up / 3 left and 2 down / 4 right move along the list's direction and move the
	 * focus to the new item; keys across it go on up the chain. The hover of an item selects it
	 * and is passed on.
	 */
	public boolean handleEvent(Sprite source, int event, int value)
	{
		if (event == -125 && source != null && (source == prevArrow || source == nextArrow))
		{
			if (value == 1 || value == 2)
			{
				setSelection(selected + (source == prevArrow ? -1 : 1), true);
			}
			return true;
		}
		if (event == -119 && count > 0)
		{
			boolean horizontal = isHorizontal();
			int step = 0;
			if (value == (horizontal ? 3 : 1))
			{
				step = -1;
			}
			else if (value == (horizontal ? 4 : 2))
			{
				step = 1;
			}
			int target = selected + step;
			// At either end of a list that does not wrap, the key is not used up and goes on up
			// the chain.
			if (step != 0 && (cyclic || (target >= 0 && target <= lastIndex())))
			{
				setSelection(target, true);
				items[selected].activate();
				return true;
			}
		}
		if (event == -127 && value == 1)
		{
			for (int i = 0; i < count; i++)
			{
				if (items[i] == source)
				{
					int old = selected;
					// A hover selects the item directly; the item already shows its own hover, so
					// only the old one is cleared.
					selected = i;
					if (old != i && old >= 0 && old < count)
					{
						items[old].setHovered(false);
					}
					updateFocus();
					break;
				}
			}
		}
		// The event is passed on even after it changed the selection.
		return super.handleEvent(source, event, value);
	}
}
