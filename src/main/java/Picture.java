/**
 * Image sprite: draws one image at its top-left corner.
 */
public class Picture extends Sprite
{
	public Painter image;

	/** Layout: Sprite fields, then the image (tagged value). */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		image = (Painter) data.fetchValue((byte) 0, true, false);
	}

	public final void setImage(Painter image)
	{
		this.image = image;
		invalidate();
	}

	public void paint(Painter painter)
	{
		if (image != null)
		{
			// The whole image is drawn untransformed from its 0, 0 corner at the sprite's x, y.
			painter.drawImage(image, x, y, (short) 0, (short) 0, image.getWidth(), image.getHeight());
		}
	}
}
