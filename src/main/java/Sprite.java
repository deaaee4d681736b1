/**
 * Base node of the scene graph: a rectangle in its parent's content space that can paint itself,
 * take input events and pass events on to a listener and up the parent chain. Children of a
 * SpriteGroup are linked through next.
 */
public class Sprite extends Watcher
{
	/** The sprite that holds the input focus; activate() moves it. */
	public static Sprite focus;

	public short x;
	public short y;
	public short width;
	public short height;
	public boolean visible = true;
	// an inactive sprite is skipped by the hit test
	public boolean active = true;
	public boolean focused;
	public SpriteGroup parent;
	// next sibling in the parent's child list
	public Sprite next;
	// gets this sprite's events before the parent chain does
	public Sprite listener;
	public short imageId;
	public byte layer;

	public void paint(Painter painter)
	{
	}

	/**
	 * Layout: short x, short y, short width, short height, flag visible, flag active,
	 * short imageId. (layer is read by SpriteGroup.readFrom.)
	 */
	public void readFrom(GameState data)
	{
		x = data.readShort();
		y = data.readShort();
		width = data.readShort();
		height = data.readShort();
		visible = data.readFlag();
		active = data.readFlag();
		imageId = data.readShort();
	}

	/**
	 * Property access for animation tracks: prop 1 is the position, 2 the visibility and 14 the
	 * bounds. set true writes the value from the dialog, false copies the current value into it.
	 */
	public void onChange(int prop, boolean set, Dialog value)
	{
		switch (prop)
		{
		case 1:
			if (set)
			{
				moveTo(value.getX(), value.getY());
			}
			else
			{
				// Reading the position fills the whole rectangle, size included.
				value.setRect(x, y, width, height);
			}
			return;
		case 2:
			if (set)
			{
				setVisible(value.getValue() != 0);
			}
			else
			{
				value.setValue(visible ? 1 : 0);
			}
			return;
		case 14:
			if (set)
			{
				short[] rect = value.getItems();
				// rect holds x, y, width and height.
				setBounds(rect[0], rect[1], rect[2], rect[3]);
			}
			else
			{
				value.setRect(x, y, width, height);
			}
			return;
		default:
			super.onChange(prop, set, value);
		}
	}

	/**
	 * Input and notification hook; returns true when the event was used. The base sprite uses
	 * nothing.
	 */
	public boolean handleEvent(Sprite source, int event, int value)
	{
		return false;
	}

	/**
	 * Offers an event to the listener first and then to each group up the parent chain, until one
	 * of them uses it.
	 */
	public final boolean sendEvent(Sprite source, int event, int value)
	{
		// The sprite's own handleEvent is never asked here; a listener that is the sprite itself
		// is skipped.
		if (listener != null && listener != this && listener.handleEvent(source, event, value))
		{
			return true;
		}
		for (SpriteGroup group = parent; group != null; group = group.parent)
		{
			if (group.handleEvent(source, event, value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Hit test with a point in the parent's content space: the sprite itself when it is visible,
	 * active and contains the point, otherwise null.
	 */
	public Sprite childAt(short x, short y)
	{
		// Hidden or inactive sprites are never hit, even when the point lies inside them.
		if (visible && active && contains(x, y))
		{
			return this;
		}
		return null;
	}

	public final boolean contains(short px, short py)
	{
		// Half-open: the right and bottom edges are outside, e.g. x 10 and width 5 cover 10 to 14.
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	public final void setVisible(boolean visible)
	{
		if (this.visible != visible)
		{
			// The repaint is asked for while visible, so both showing and hiding redraw.
			this.visible = true;
			invalidate();
			this.visible = visible;
		}
	}

	public void setVisibleRecursive(boolean visible)
	{
		setVisible(visible);
	}

	/** Asks for a repaint of the screen when this sprite is shown. */
	public final void invalidate()
	{
		if (visible)
		{
			GameLogic.repaintNeeded = true;
		}
	}

	public final void setBounds(short x, short y, short width, short height)
	{
		invalidate();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		layout();
		invalidate();
	}

	/** Runs after the bounds change; subclasses place their children here. */
	public void layout()
	{
	}

	public final void setSize(short width, short height)
	{
		setBounds(x, y, width, height);
	}

	public final void moveTo(short x, short y)
	{
		// An unchanged position asks for no repaint.
		if (this.x != x || this.y != y)
		{
			invalidate();
			this.x = x;
			this.y = y;
			invalidate();
		}
	}

	/**
	 * Detaches the sprite from its group, then appends it to the new one; null only detaches.
	 */
	public final void setOwner(SpriteGroup group)
	{
		// Removed from the old group first, so the sprite is never in two child lists.
		if (parent != null)
		{
			parent.removeChild(this);
		}
		parent = group;
		if (group != null)
		{
			group.appendChild(this);
		}
	}

	public void setActive(boolean active)
	{
		if (this.active != active)
		{
			this.active = active;
			invalidate();
		}
	}

	/**
	 * Makes this sprite the focused one: the old focus path loses focus and the path from the
	 * root down to this sprite gains it.
	 */
	public final void activate()
	{
		Sprite old = focus;
		focus = this;
		// With no previous focus, every sprite from this one up to the root gains focus.
		if (old == null)
		{
			for (Sprite s = this; s != null; s = s.parent)
			{
				s.setFocused(true);
			}
			return;
		}
		// The depth difference is positive when the new focus lies deeper than the old one.
		GameController.moveFocus(old, this, depth(this) - depth(old));
	}

	/**
	 * Number of ancestors: 0 for a sprite without a parent.
	 */
	private static int depth(Sprite sprite)
	{
		int depth = 0;
		for (Sprite s = sprite.parent; s != null; s = s.parent)
		{
			depth++;
		}
		return depth;
	}

	public void setFocused(boolean focused)
	{
		if (this.focused != focused)
		{
			this.focused = focused;
			invalidate();
		}
	}

	public final void setListener(Sprite listener)
	{
		this.listener = listener;
	}

	public final byte getLayer()
	{
		return layer;
	}
}
