/**
 * Groups child sprites in a singly linked list that runs from firstChild to lastChild through each
 * child's next field, with a scroll offset applied to the contents. paint shifts the painter by
 * position minus offset, can narrow the clip to the group's area, paints visible children in list
 * order and then undoes the shift. childAt hit-tests in reverse order, so later children win. The
 * reorder methods, computeClamp and alignTo change the list order or the offset, and readFrom
 * builds a group and its children from a GameState stream.
 */
public class SpriteGroup extends Sprite
{
	public short offsetX;
	public short offsetY;
	/**
	 * Ends of the child list: both are null when it is empty and equal when it has one child,
	 * which is what the reorder methods test.
	 */
	public Sprite firstChild;
	public Sprite lastChild;
	public boolean clipToBounds;

	public SpriteGroup()
	{
		layer = -1;
	}

	public void paint(Painter painter)
	{
		// Children are drawn at position minus offset: with x 10 and offsetX 4 the painter moves 6
		// to the right.
		short shiftX = (short) (x - offsetX);
		short shiftY = (short) (y - offsetY);
		painter.translate(shiftX, shiftY);

		if (clipToBounds)
		{
			short clipX = painter.getClipX();
			short clipY = painter.getClipY();
			short clipW = painter.getClipW();
			short clipH = painter.getClipH();

			// Clipping works in local coordinates, where the visible area spans offsetX to offsetX
			// + width. Example: clip 0..100 with offsetX 20 and width 200 gives 20..100, a width
			// of 80.
			short left = offsetX;
			short top = offsetY;

			int clipRight = clipX + clipW;
			int right = left + width;
			int clipBottom = clipY + clipH;
			int bottom = top + height;

			// intersect the current clip with this group's visible area
			if (clipX > left)
			{
				left = clipX;
			}
			if (clipY > top)
			{
				top = clipY;
			}
			if (clipRight < right)
			{
				right = clipRight;
			}
			if (clipBottom < bottom)
			{
				bottom = clipBottom;
			}

			short visibleW = (short) (right - left);
			short visibleH = (short) (bottom - top);
			// With no overlap the children are skipped, but the translation is still undone below.
			if (visibleW > 0 && visibleH > 0)
			{
				painter.setClip(left, top, visibleW, visibleH);
				paintChildren(painter);
				painter.setClip(clipX, clipY, clipW, clipH);
			}
		}
		else
		{
			paintChildren(painter);
		}

		painter.translate((short) -shiftX, (short) -shiftY);
	}

	public void onChange(int msgId, boolean ackReceipt, Dialog msg)
	{
		if (ackReceipt)
		{
			switch (msgId)
			{
			case 14:
			{
				short[] rect = msg.getItems();
				short x = GameController.firstShort(rect);
				short y = GameLogic.secondShort(rect);
				short width = GameLogic.thirdShort(rect);
				short height = GameController.fourthShort(rect);

				short oldX = this.x;
				short oldY = this.y;

				this.setBounds(x, y, width, height);
				// Moving the offset by the same delta as the position keeps x - offsetX unchanged,
				// so children stay where they were painted if setBounds stores x and y.
				this.moveBy((short) (x - oldX), (short) (y - oldY));
				return;
			}
			default:
				break;
			}
		}
		else
		{
			switch (msgId)
			{
			case 14:
				// Without an acknowledgement, message 14 reports the current bounds back through
				// msg.
				msg.setRect(this.x, this.y, this.width, this.height);
				return;
			default:
				break;
			}
		}

		super.onChange(msgId, ackReceipt, msg);
	}

	public void readFrom(GameState data)
	{
		// The reads must follow the stream order: base fields, offsetX, offsetY, the clip flag,
		// the layer byte, the child count, then each child.
		super.readFrom(data);

		offsetX = data.readShort();

		offsetY = data.readShort();

		boolean clip;
		clip = data.readFlag();
		byte layerValue;
		layerValue = data.readByte();
		clipToBounds = clip;
		layer = layerValue;

		short childCount = data.readShort();
		for (int i = 0; i < childCount; i++)
		{
			// Each fetched child is attached through setOwner, so the list is built in stream
			// order.
			GameLogic.asWidget(data.fetchValue((byte) 67, true, false)).setOwner(this);
		}
	}

	public final void paintChildren(Painter painter)
	{
		Sprite child = firstChild;
		for (; child != null;)
		{
			if (child.visible)
			{
				child.paint(painter);
			}

			child = child.next;
		}
	}

	public Sprite childAt(short x, short y)
	{
		if (visible && contains(x, y))
		{
			// The point is turned into this group's content space before children are tested
			// against it.
			short px = (short) (x - this.x + offsetX);
			short py = (short) (y - this.y + offsetY);

			// findPreviousChild walks from the head at each step, so this reverse walk grows with
			// the square of the child count.
			for (Sprite child = lastChild; child != null; child = findPreviousChild(child))
			{
				Sprite view = child.childAt(px, py);
				if (view != null)
				{
					return view;
				}
			}
			return super.childAt(x, y);
		}
		return null;
	}

	/**
	 * Writes into clamp the offset change that brings anchorView into view. The anchor must lie
	 * below this group; otherwise both values are 0.
	 */
	public final void computeClamp(short[] clamp, Sprite anchorView, boolean fromBottomRight)
	{
		int deltaX = 0;
		int deltaY = 0;
		int parentX = 0;
		int parentY = 0;
		SpriteGroup group;

		// sum up the positions of all groups between the anchor and this group
		for (group = anchorView.parent; group != null && group != this; group = group.parent)
		{
			parentX += group.x - group.offsetX;
			parentY += group.y - group.offsetY;
		}
		if (group == null)
		{
			GameController.storeFirstShort((short) 0, clamp);
			GameLogic.setSecondShort((short) 0, clamp);
			return;
		}

		int relativeX = parentX + anchorView.x - offsetX;
		int relativeY = parentY + anchorView.y - offsetY;
		int overflowX = relativeX + anchorView.width - width;
		int overflowY = relativeY + anchorView.height - height;
		boolean widerX = anchorView.width > width;
		boolean tallerY = anchorView.height > height;

		// An anchor larger than the group is aligned to one edge chosen by fromBottomRight. A
		// smaller one moves the least needed: width 100, anchor at 80 and 40 wide gives overflow
		// 20, so alignTo raises offsetX by 20.
		if (widerX)
		{
			if (fromBottomRight)
			{
				deltaX = overflowX;
			}
			else
			{
				deltaX = relativeX;
			}
		}
		else
		{
			if (relativeX < 0)
			{
				deltaX = relativeX;
			}
			if (overflowX > 0)
			{
				deltaX = overflowX;
			}
		}
		if (tallerY)
		{
			if (fromBottomRight)
			{
				deltaY = overflowY;
			}
			else
			{
				deltaY = relativeY;
			}
		}
		else
		{
			if (relativeY < 0)
			{
				deltaY = relativeY;
			}
			if (overflowY > 0)
			{
				deltaY = overflowY;
			}
		}

		GameController.storeFirstShort((short) deltaX, clamp);
		GameLogic.setSecondShort((short) deltaY, clamp);
	}

	public final void setVisibleRecursive(boolean visible)
	{
		Sprite child;
		child = firstChild;
		while (child != null)
		{
			child.setVisibleRecursive(visible);
			child = child.next;
		}
		// Children are handled before the group itself, then event -122 follows.
		super.setVisibleRecursive(visible);
		// Event -122 is sent with 1 when visible and 0 when not, after all children have been
		// handled.
		sendEvent(this, -122, (visible) ? 1 : 0);
	}

	/**
	 * Scrolls the content by changing the offset; the group's own position stays the same.
	 */
	public void moveBy(short deltaX, short deltaY)
	{
		offsetX += deltaX;
		offsetY += deltaY;
		super.invalidate();
	}

	public final void setPosition(short x, short y)
	{
		offsetX = x;
		offsetY = y;
		super.invalidate();
	}

	public final void setLayer(int layer)
	{
		// The cast keeps only the low byte, so 300 becomes 44.
		this.layer = (byte) layer;
	}

	// reorders an existing child; does nothing while the group holds fewer than two children
	public final void addFirstChild(Sprite view)
	{
		if (lastChild != firstChild)
		{
			removeChild(view);
			view.next = firstChild;
			firstChild = view;
		}
	}

	public final void addLastChild(Sprite view)
	{
		if (lastChild != firstChild)
		{
			removeChild(view);
			appendChild(view);
		}
	}

	public final void insertAfter(Sprite view, Sprite target)
	{
		if (lastChild != firstChild)
		{
			Sprite following;

			if (view != target)
			{
				removeChild(view);
				// If target was last, view becomes the new last child.
				following = target.next;
				if (null == following)
				{
					lastChild = view;
				}
				view.next = following;
				target.next = view;
			}
		}
	}

	public final void insertBefore(Sprite view, Sprite target)
	{
		if (lastChild != firstChild)
		{
			Sprite previous;

			if (view != target)
			{
				removeChild(view);
				// previous is looked up after view is removed, so it can never be view itself.
				previous = findPreviousChild(target);
				view.next = target;
				if (null != previous)
				{
					previous.next = view;
				}
				else
				{
					firstChild = view;
				}
			}
		}
	}

	public final void alignTo(Sprite view, boolean fromBottomRight)
	{
		short[] clamp = GameController.newPair();
		computeClamp(clamp, view, fromBottomRight);
		moveBy(GameLogic.firstShort(clamp), GameController.secondShort(clamp));
	}

	public final short childCount()
	{
		short count;
		count = 0;
		Sprite child;
		child = firstChild;

		while (child != null)
		{
			child = child.next;
			count++;
		}
		return count;
	}

	/**
	 * index must lie between 0 and childCount() - 1; a larger index steps past the list's null
	 * end.
	 */
	public final Sprite childAtIndex(int index)
	{
		Sprite child;
		child = firstChild;

		for (int i = 0; i < index; i++)
		{
			child = child.next;
		}
		return child;
	}

	/**
	 * view must not already be in the list; its next is reset to null so that it ends the chain.
	 */
	public final void appendChild(Sprite view)
	{
		Sprite prevView;

		prevView = lastChild;
		view.next = null;
		if (null != prevView)
		{
			prevView.next = view;
		}
		else
		{
			firstChild = view;
		}
		lastChild = view;
		view.invalidate();
	}

	/**
	 * view must be a child; removing the first child moves firstChild on, and removing the last
	 * sets lastChild to the previous child.
	 */
	public final void removeChild(Sprite view)
	{
		Sprite nextView;
		Sprite prevView;

		nextView = view.next;
		prevView = findPreviousChild(view);
		if (null == nextView)
		{
			lastChild = prevView;
		}
		if (null != prevView)
		{
			prevView.next = nextView;
		}
		else
		{
			firstChild = nextView;
		}
		view.next = null;
		view.invalidate();
	}

	/**
	 * Returns null for the first child, which callers read as "view is the head".
	 */
	public final Sprite findPreviousChild(Sprite view)
	{
		Sprite prev = null;
		Sprite child = firstChild;
		while (child != null)
		{
			if (view == child)
			{
				break;
			}
			prev = child;
			child = child.next;
		}
		return prev;
	}

}
