/**
 * Bar sprite that fills the part value / max of its width in one colour.
 */
public class Gauge extends Sprite
{
	public short value;
	public short max;
	// 0xRRGGBB
	public int color;

	/** Layout: Sprite fields, then short value, short max, int color. */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		value = data.readShort();
		max = data.readShort();
		color = data.readInt();
	}

	public void paint(Painter painter)
	{
		// An empty bar or a zero max draws nothing, which also avoids dividing by zero.
		if (max > 0 && value > 0)
		{
			// Values above max give a full bar; width 40, value 3, max 4 gives 30.
			int filled = width * Math.min(value, max) / max;
			painter.fillArea(x, y, (short) filled, height, true, color >> 16 & 255, color >> 8 & 255, color & 255);
		}
	}
}
