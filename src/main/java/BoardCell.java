/**
 * One answer cell of the board screen: a category background, a box that shows the on or off
 * surface by selection, an icon frame, the answer text and a mark that blinks while the cell is
 * selected.
 */
public class BoardCell extends SpriteGroup
{
	public short kind;
	public boolean selected;
	public Surface onSurface;
	public Surface offSurface;
	public FrameSprite background;
	public FrameSprite box;
	public FrameSprite icon;
	public FrameSprite mark;
	public TextBox label;
	// text colour of the label
	public int textColor;
	public int points;
	// blink period of the mark in update steps
	public int period;
	public int time;
	public int index;

	public BoardCell()
	{
		background = new FrameSprite();
		box = new FrameSprite();
		icon = new FrameSprite();
		mark = new FrameSprite();
		label = new TextBox();
		background.setOwner(this);
		box.setOwner(this);
		icon.setOwner(this);
		label.setOwner(this);
		mark.setOwner(this);
		// The mark stays hidden until the cell is selected and stepped.
		mark.setVisible(false);
	}

	/**
	 * width, height; inset = x of the text; duration = blink period of the mark in ms (one update
	 * step taken as 100 ms); align = text alignment; the on, off and mark surfaces; the cell's
	 * index; action points; textColor = text colour.
	 */
	public final void setup(int width, int height, int inset, int duration, int align, Surface on, Surface off, Surface markSurface, int index, int points, int marker)
	{
		this.onSurface = on;
		this.offSurface = off;
		this.index = index;
		this.points = points;
		// The period is at least 2 steps: 500 ms gives 5 steps, and 150 ms gives 1, raised to 2.
		this.period = Math.max(2, duration / 100);
		setSize((short) width, (short) height);
		background.setBounds((short) 0, (short) 0, (short) width, (short) height);
		box.setBounds((short) 0, (short) 0, (short) width, (short) height);
		icon.setBounds((short) 0, (short) 0, (short) inset, (short) height);
		mark.setBounds((short) 0, (short) 0, (short) width, (short) height);
		mark.setSurface(markSurface);
		mark.setFrame(0);
		label.setStyle(GameController.getDefaultPlayer());
		label.setAlignment(align);
		label.setWrap(true);
		// The label takes the width to the right of the inset. For example, a 120-wide cell with
		// inset 30 gives 90.
		label.setSize((short) (width - inset), (short) 0);
		label.moveTo((short) inset, (short) 0);
		setTextColor(marker);
		// A freshly set up cell shows the off surface, with the mark hidden.
		setSelected(false);
	}

	public final void setBackground(Surface surface)
	{
		background.setSurface(surface);
		background.setFrame(0);
	}

	public final void setImage(Surface surface, int frame)
	{
		icon.setSurface(surface);
		icon.setFrame(frame);
	}

	public final void setTextColor(int marker)
	{
		this.textColor = marker;
		label.setColor(marker);
	}

	/** Sets the answer text, centred vertically in the cell. */
	public final void setLabel(CharString text)
	{
		label.setText(text);
		// Centring uses the label height after the new text is set. For example, a 40-high cell
		// with a 24-high label gives y 8.
		label.moveTo(label.x, (short) ((height - label.height) / 2));
	}

	public final void setSelected(boolean selected)
	{
		this.selected = selected;
		box.setSurface(selected ? onSurface : offSurface);
		box.setFrame(0);
		// A change of selection restarts the blink from hidden.
		time = 0;
		mark.setVisible(false);
	}

	public final boolean isSelected()
	{
		return selected;
	}

	/** One update step: the mark of a selected cell blinks. */
	public final void step()
	{
		// Without a mark surface, a selected cell does not blink and time stays put.
		if (selected && mark.surface != null)
		{
			time++;
			// The mark shows for the first half of each period. With period 5 (5 / 2 = 2), time %
			// 5 of 0 or 1 shows it and 2, 3 or 4 hides it.
			mark.setVisible(time % period < period / 2);
		}
	}

	/** Releases the cell: no selection, no text and no surfaces are kept. */
	public final void onUpdate()
	{
		setSelected(false);
		label.setText((CharString) null);
		background.setSurface((Surface) null);
		icon.setSurface((Surface) null);
	}
}
