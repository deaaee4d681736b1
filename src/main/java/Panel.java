/**
 * Framed window: a header group with a title and a caption line above a content group, laid out
 * by a table of row heights. It can be opened and closed, be modal (it then takes the focus and
 * keeps input from the sprites below), and has a colour mode that picks the frame of the header's
 * frame sprites. Subclasses fill it in refresh() and react to closing in onClose().
 */
public class Panel extends SpriteGroup
{
	// row 0 top margin, 1 title, 2 caption, 3 content (0 fills the rest), 4 gap, 5 bottom bar,
	// 6 bottom margin
	public static final int ROWS = 7;

	public byte kind;
	public short[] rows = new short[ROWS];
	public SpriteGroup header;
	public SpriteGroup content;
	public TextBox title;
	public TextBox caption;
	public boolean modal;
	// a modal panel that also swallows every input event it does not use
	public boolean captureInput;
	public boolean open;
	public boolean dirty;
	public boolean scrollable;
	public int mode;

	/**
	 * Kind 0 is a modal dialog window, which may show sprites beyond its frame (the results page
	 * puts its body under it); other kinds are panels placed on a screen and clip what they hold.
	 */
	public Panel(int kind)
	{
		this.kind = (byte) kind;
		header = new SpriteGroup();
		content = new SpriteGroup();
		MediaPlayer style = GameController.getDefaultPlayer();
		title = new TextBox();
		title.setStyle(style);
		title.setAlignment(1);
		caption = new TextBox();
		caption.setStyle(style);
		caption.setAlignment(1);
		short line = title.lineHeight();
		// Rows 3 and 5 start at 0, so the content fills what is left and there is no bottom bar
		// until setRow sets one.
		rows[0] = 4;
		rows[1] = line;
		rows[2] = 0;
		rows[4] = 4;
		rows[6] = 4;
		title.setOwner(header);
		caption.setOwner(header);
		header.setOwner(this);
		content.setOwner(this);
		// Kind 0 may draw beyond its frame; every other kind clips.
		clipToBounds = kind != 0;
	}

	/** Places the panel and sets the content row height (0: fill the rest). */
	public final void configure(short x, short y, short w, short h, int contentRow)
	{
		// The content row is set before setBounds so that the relayout below uses it.
		rows[3] = (short) contentRow;
		setBounds(x, y, w, h);
		relayout();
	}

	public final void configure(short x, short y, short w, short h, int contentRow, Sprite listener)
	{
		setListener(listener);
		configure(x, y, w, h, contentRow);
	}

	public void layout()
	{
		super.layout();
		relayout();
	}

	public final void setTitle(CharString text)
	{
		title.setText(text);
		// Example: a title wrapped to 2 lines of 16 pixels gets a 32-pixel row.
		rows[1] = (short) (title.lineCount * title.lineHeight());
		relayout();
	}

	public final void setCaption(CharString text)
	{
		caption.setText(text);
		rows[2] = (short) (caption.lineCount * caption.lineHeight());
		relayout();
	}

	public final void setRow(int row, short height)
	{
		rows[row] = height;
		relayout();
	}

	public final short getRow(int row)
	{
		return rows[row];
	}

	/** A scrollable panel lets its content grow below the visible area; the rest clips it. */
	public final void setScrollable(boolean scrollable)
	{
		this.scrollable = scrollable;
		content.clipToBounds = !scrollable;
	}

	public final void setModal(boolean modal)
	{
		this.modal = modal;
	}

	public final void setDirty(boolean dirty)
	{
		this.dirty = dirty;
		if (dirty)
		{
			invalidate();
		}
	}

	/** Sets the colour mode and shows that frame on the header's frame sprites. */
	public final void setMode(int mode)
	{
		this.mode = mode;
		for (Sprite child = header.firstChild; child != null; child = child.next)
		{
			if (child instanceof FrameSprite)
			{
				((FrameSprite) child).setFrame(mode);
			}
		}
	}

	/** Enables or disables every sprite of the content for input. */
	public final void applyEnabled(boolean enabled)
	{
		for (Sprite child = content.firstChild; child != null; child = child.next)
		{
			child.setActive(enabled);
		}
	}

	/** Detaches everything from the content and clears the texts. */
	public final void clear()
	{
		// The loop relies on setOwner(null) taking the first child out of the content; otherwise
		// it would not end.
		while (content.firstChild != null)
		{
			content.firstChild.setOwner((SpriteGroup) null);
		}
		title.setText((CharString) null);
		caption.setText((CharString) null);
		// With the title and caption rows at 0, the content moves up under the top margin.
		rows[1] = 0;
		rows[2] = 0;
		relayout();
	}

	/**
	 * Opening shows the panel, fills it through refresh() and, for a modal panel, moves the focus
	 * to it; closing hides it.
	 */
	public void setOpen(boolean open)
	{
		// Calls that do not change the state do nothing, so refresh() and the focus move run only
		// on a real opening.
		if (this.open == open)
		{
			return;
		}
		this.open = open;
		setVisibleRecursive(open);
		if (open)
		{
			refresh();
			if (modal)
			{
				activate();
			}
		}
	}

	/** Fills the panel when it opens; the base panel has nothing to fill. */
	public void refresh()
	{
	}

	/** Runs when the panel is dismissed; the base panel just closes. */
	public void onClose()
	{
		// A subclass that overrides onClose must close the panel itself, or it stays open after
		// -109.
		setOpen(false);
	}

	/**
	 * Places title, caption and content by the row table: the header takes rows 0 to 2, the
	 * content row 3 (or what is left above rows 4 to 6).
	 */
	public final void relayout()
	{
		short w = width;
		int top = rows[0];
		title.setBounds((short) 0, (short) top, w, rows[1]);
		top += rows[1];
		caption.setBounds((short) 0, (short) top, w, rows[2]);
		top += rows[2];
		header.setBounds((short) 0, (short) 0, w, (short) top);
		int below = rows[4] + rows[5] + rows[6];
		int contentHeight = rows[3];
		if (contentHeight <= 0)
		{
			// Example: height 262, rows 4, 16, 0 on top and 4, 0, 4 below give 262 - 20 - 8 = 234
			// for the content. Too little room gives 0, never a negative height.
			contentHeight = height - top - below;
			if (contentHeight < 0)
			{
				contentHeight = 0;
			}
		}
		content.setBounds((short) 0, (short) top, w, (short) contentHeight);
		invalidate();
	}

	/**
	 * While open, event -109 (dismiss) closes the panel through onClose(), and a modal panel that
	 * captures input keeps every other event from going further.
	 */
	public boolean handleEvent(Sprite source, int event, int value)
	{
		if (!open)
		{
			// A closed panel neither closes on -109 nor captures input.
			return super.handleEvent(source, event, value);
		}
		if (event == -109)
		{
			onClose();
			return true;
		}
		// captureInput has an effect only on a modal panel.
		if (modal && captureInput)
		{
			return true;
		}
		return super.handleEvent(source, event, value);
	}
}
