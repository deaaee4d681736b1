/**
 * Message popup of the play screen. A message slides up into place, stays shown for SHOW_TIME ms
 * (isShowing) and slides back down when closed (isAnimating until it is gone). The texts come from
 * chunk 221211: message m is slot 100 + m, the score message of player slot i is slot 120 + i, and
 * the "wedges missing" message is slot 130 with %Z replaced by the count.
 */
public class Popup extends Panel
{
	public static final int SLIDE_TIME = 250;
	public static final int SHOW_TIME = 2500;

	public TextBox message;
	// 0 idle, 1 sliding in, 2 sliding out
	public int phase;
	public int time;
	public int shownTime;
	public short homeY;

	public Popup()
	{
		super(1);
		message = new TextBox();
		message.setStyle(GameController.getDefaultPlayer());
		message.setAlignment(1);
		message.setWrap(true);
		message.setOwner(content);
		// centred on the 360x612 screen until placed otherwise
		configure((short) 20, (short) 236, (short) 320, (short) 140, 0);
		setVisibleRecursive(false);
	}

	private static CharString text(int slot)
	{
		return new CharString(GameLogic.textAt(GameController.openState(221211), slot), 0);
	}

	public final void show(int messageId)
	{
		showText(text(100 + messageId));
	}

	/** Shows the score message of a player slot in that player's colour mode. */
	public final void showScore(int slot, int channel)
	{
		setMode(channel);
		showText(text(120 + slot));
	}

	/** Shows how many wedges are still missing, in the category's colour mode. */
	public final void showCount(int category, int missing)
	{
		CharString line = text(130);
		GameLogic.replaceMarker(line, 0, new CharString(missing, 0));
		setMode(category);
		showText(line);
	}

	public final void showText(CharString text)
	{
		message.setSize(content.width, (short) 0);
		message.setText(text);
		message.moveTo((short) 0, (short) ((content.height - message.height) / 2));
		// A new message on an open popup restarts its show time.
		if (open)
		{
			shownTime = 0;
		}
		setOpen(true);
	}

	/** Opening slides the popup in; closing slides it out and then hides it. */
	public void setOpen(boolean open)
	{
		// Already in the asked state and not sliding: nothing to do.
		if (open == this.open && phase == 0)
		{
			return;
		}
		if (open)
		{
			// The resting place is taken only from rest, so reopening during a slide-out keeps the
			// old one, not a mid-slide y.
			if (phase == 0 && !this.open)
			{
				homeY = y;
			}
			super.setOpen(true);
			phase = 1;
			shownTime = 0;
		}
		else
		{
			if (!this.open)
			{
				return;
			}
			phase = 2;
			// Stays visible while sliding out; onEvent hides it when the slide ends.
			this.open = false;
		}
		time = 0;
		if (!isRegistered())
		{
			register();
		}
	}

	public final boolean isShowing()
	{
		// Still open after SHOW_TIME, but no longer counted as showing.
		return open && shownTime < SHOW_TIME;
	}

	public final boolean isActive()
	{
		return open || phase != 0;
	}

	public final boolean isAnimating()
	{
		return phase != 0;
	}

	public void onEvent(int now, int dt)
	{
		if (phase == 0)
		{
			if (open)
			{
				shownTime += dt;
			}
			else
			{
				// Closed and at rest: stop taking frame events.
				unregister();
			}
			return;
		}
		time += dt;
		int left = SLIDE_TIME - time;
		if (left < 0)
		{
			left = 0;
		}
		// Distance from the resting place; height 140 with 100 ms gone leaves 150 ms, so away =
		// 140 * 150 / 250 = 84.
		int away = height * left / SLIDE_TIME;
		if (phase == 1)
		{
			// Slides in from one height below homeY up to homeY; sliding out runs the other way.
			moveTo(x, (short) (homeY + away));
		}
		else
		{
			moveTo(x, (short) (homeY + height - away));
		}
		if (left == 0)
		{
			if (phase == 2)
			{
				// the slide-out is over: hide and go back to the resting place
				setVisibleRecursive(false);
				moveTo(x, homeY);
				unregister();
			}
			phase = 0;
		}
	}
}
