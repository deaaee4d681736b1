/**
 * Frame sprite: draws one frame of a Surface strip; list items and arrows use it to show their
 * normal, pressed and inactive looks.
 */
public class FrameSprite extends Sprite
{
	/**
	 * Only a real change redraws; setting the frame it already shows costs nothing.
	 */
	public Surface surface;
	public int frame;

	/** Layout: Sprite fields, then the surface (tag 37 value) and short frame. */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		surface = (Surface) data.fetchValue((byte) 37, false, false);
		frame = data.readShort();
	}

	public final void setFrame(int frame)
	{
		if (this.frame != frame)
		{
			this.frame = frame;
			invalidate();
		}
	}

	public final void setSurface(Surface surface)
	{
		this.surface = surface;
		invalidate();
	}

	public void paint(Painter painter)
	{
		// No surface, or a frame outside the strip, draws nothing instead of failing.
		if (surface != null && frame >= 0 && frame < surface.getCount())
		{
			surface.drawSprite(frame, painter, x, y);
		}
	}
}
