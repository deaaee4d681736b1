/**
 * Choice overlay of the play screen: a panel whose content children are the choices (one per
 * category). Hovering a choice makes it the current one; activating it, or closing the overlay,
 * ends the choice. result() is the chosen index, 6 (no category) when dismissed.
 */
public class Overlay extends Panel
{
	/**
	 * 6 means no category. It stays 6 until the overlay opens, which sets 0.
	 */
	public int choice = 6;
	public boolean done;

	public Overlay()
	{
		super(1);
		setModal(true);
		// the dialog window area of the 360x612 screen until placed otherwise
		configure((short) 4, (short) 175, (short) 353, (short) 262, 0);
		setVisibleRecursive(false);
	}

	public void setOpen(boolean open)
	{
		// State resets only on a change from closed to open, so opening an open overlay keeps the
		// current choice.
		if (open && !this.open)
		{
			done = false;
			choice = 0;
		}
		super.setOpen(open);
		if (!open)
		{
			// Every close marks the choice done: a choice, dismiss(), or the panel's own dismiss.
			done = true;
		}
	}

	/** Closes the overlay without a choice. */
	public final void dismiss()
	{
		// This is set before closing because setOpen(false) leaves choice as it is.
		choice = 6;
		setOpen(false);
	}

	public final boolean isDone()
	{
		return done;
	}

	public final int result()
	{
		return choice;
	}

	private int indexOf(Sprite source)
	{
		int i = 0;
		for (Sprite child = content.firstChild; child != null; child = child.next)
		{
			if (child == source)
			{
				return i;
			}
			i++;
		}
		return -1;
	}

	/** -127 with value 1 (hover) picks the current choice; -124 (activate) takes it and closes. */
	public boolean handleEvent(Sprite source, int event, int value)
	{
		if (open)
		{
			int index = indexOf(source);
			// Sprites outside the content go on to the panel's handling.
			if (index >= 0)
			{
				if (event == -127 && value == 1)
				{
					choice = index;
					return true;
				}
				if (event == -124)
				{
					choice = index;
					setOpen(false);
					return true;
				}
			}
		}
		return super.handleEvent(source, event, value);
	}
}
