/**
 * A button-like sprite group that tracks active, hovered and pressed, and reports each change as
 * an event to itself. Kind -127 reports hover (1 or 0), -126 reports active, -124 reports
 * activation, and -125 reports down 1, up 0, repeat 2 and release 3. handleEvent turns input codes
 * into press, cancel and hover changes, and every change is ignored while the control is inactive,
 * except release. When enabled, pressing registers the control so that onEvent can emit repeats.
 * It starts invisible.
 */
public class ToggleControl extends SpriteGroup
{
	public short state;

	public boolean active;

	public boolean hovered;

	public boolean pressed;

	public boolean enabled;

	public byte group = -1;

	public int timer;

	public Sprite target;

	public final void readFrom(GameState stream)
	{
		super.readFrom(stream);
		// Fields are read in a fixed order, so the stream must supply target, active, group, state
		// and enabled in that order.
		this.target = GameLogic.asWidget(stream.fetchValue((byte) 67, true, false));
		this.active = stream.readFlag();
		this.group = stream.readByte();
		this.state = stream.readShort();
		this.enabled = stream.readFlag();
	}

	/** Maps input codes to press, release and hover changes. */
	public final boolean handleEvent(Sprite source, int code, int data)
	{
		if ( code >= (-121) && code <= (-119) && data == 5 )
		{
			// Code -121 releases, and codes -120 and -119 press, but only when data is 5.
			this.setDown(code != (-121));
			return true;
		}
		switch ( code )
		{
		case -118:
			this.unhover();
			return true;
		case -117:
		case -116:
			this.press();
			return true;
		case -115:
		case -114:
			this.cancel();
			return true;
		default:
			return super.handleEvent(source, code, data);
		}
	}

	public final void onEvent(int time, int dt)
	{
		this.timer += dt;
		// setPressed starts the timer at -350, so the first repeat comes about 500 ms after a
		// press and later repeats about every 150 ms.
		if ( this.timer > 150 )
		{
			this.sendEvent(this, (-125), 2);
			this.timer = 0;
		}
	}

	public final void setActive(boolean active)
	{
		if ( active != this.active )
		{
			if ( !active )
			{
				// Release and unhover happen while the control is still active, because setHover
				// ignores changes once it is inactive.
				this.release();
				this.setHovered(false);
			}
			this.active = active;
			this.sendEvent(this, (-126), this.active ? 1 : 0);
			if ( !this.active && this.isRegistered() )
				this.unregister();
		}
	}

	public final void unhover()
	{
		if ( this.active )
		{
			if ( this.hovered )
				this.setDown(false);
		}
	}

	public final void setHovered(boolean hovered)
	{
		this.setHover(hovered, false);
	}

	public final void setHover(boolean hovered, boolean activate)
	{
		this.notifyHover(hovered, activate, true);
	}

	public final void press()
	{
		if ( this.active )
		{
			this.setHover(true, true);
			this.setDown(true);
		}
	}

	public final void release()
	{
		if ( pressed )
		{
			// Sends 3 instead of setDown's 0, and it also works when the control is inactive.
			this.setPressed(false);
			this.sendEvent(this, (-125), 3);
		}
	}

	public final void cancel()
	{
		this.release();
	}

	public final void setDown(boolean pressed)
	{
		if ( this.active )
		{
			if ( pressed != this.pressed )
			{
				this.setPressed(pressed);
				this.sendEvent(this, (-125), pressed ? 1 : 0);
			}
		}
	}

	public final void setPressed(boolean pressed)
	{
		this.pressed = pressed;
		if ( this.enabled )
		{
			if ( pressed )
			{
				this.timer = (-350);
				// Registering starts onEvent ticks for repeats, and only enabled controls
				// register.
				this.register();
			}
			else
			{
				this.unregister();
			}
		}
	}

	public final void notifyHover(boolean hovered, boolean activate, boolean spawn)
	{
		if ( this.active )
		{
			if ( hovered != this.hovered )
			{
				this.hovered = hovered;
				this.sendEvent(this, (-127), hovered ? 1 : 0);
			}
			// An activation event is sent only while hovered, and press always sends it with spawn
			// 1.
			if ( hovered && activate )
			{
				this.sendEvent(this, (-124), spawn ? 1 : 0);
			}
		}
	}

	public final void setGroup(int group)
	{
		this.group = (byte) group;
	}

	public final Sprite getTarget()
	{
		// Falls back to the control itself when it is inactive or has no target.
		if ( this.active && this.target != null )
		{
			return this.target;
		}
		return this;
	}

	public ToggleControl()
	{
		this.visible = false;
	}
}
