/**
 * Draws pips in the patterns of a die face for stage 1 to 6 on top of a textured shape sprite.
 * layout scales the pip positions to the height, and picks one of up to nine pip frames whose size
 * follows the height. Positions passed to drawAt are fractions of 65536, with 32768 as the middle.
 * paint needs layout to have run first so that pipFrame, offsetX, offsetY and scale are set.
 */
public final class RotaryDial extends SpriteGroup
{
	public Surface map;

	public ShapeSprite sprite;

	public int stage;

	public int pipFrame;

	public int offsetX;

	public int offsetY;

	public int scale;

	public int minPipWidth;

	public int maxPipWidth;

	private void drawAt(int x, int y, Painter g)
	{
		// Scales each fraction by scale, the height, and centres the frame with the offsets. For
		// example, 32768 with height 180 gives 90.
		this.map.drawSprite(this.pipFrame, g, (short) ( this.offsetX + x * this.scale / 65536 ), (short) ( this.offsetY + y * this.scale / 65536 ));
	}

	private void clearSprite()
	{
		this.sprite.setOwner((SpriteGroup) null);
	}

	public final void setStage(int stage)
	{
		this.stage = stage;
		this.invalidate();
	}

	public final void refresh()
	{
		this.clearSprite();
	}

	public final void layout()
	{
		super.layout();
		this.sprite.setBounds((short) 0, (short) 0, this.height, this.width);
		short size = this.height;
		this.scale = size;
		// Interpolates linearly between the widths of the first and last frames and clamps the
		// result to 0..8. The target width is size·13000/65536, about a fifth of the height.
		int index = GameController.minOf(8, GameController.maxOf(0, ( size * 13000 / 65536 - this.maxPipWidth ) * 9 / ( this.minPipWidth - this.maxPipWidth )));
		this.pipFrame = index;
		this.offsetX = this.x - this.map.getWidthAt(index) / 2;
		this.offsetY = this.y - this.map.getHeightAt(index) / 2;
	}

	public final void paint(Painter g)
	{
		super.paint(g);
		int stage = this.stage;
		// Stages 2 to 6 draw the main diagonal, the odd stages draw the centre, stages 4 and up
		// add the other diagonal, and stage 6 adds the two middle-row pips.
		if ( stage != 1 )
		{
			this.drawAt(16994, 16994, g);
			this.drawAt(48542, 48542, g);
		}
		if ( stage == 1 || stage == 3 || stage == 5 )
			this.drawAt(32768, 32768, g);
		if ( stage >= 4 )
		{
			this.drawAt(48542, 16994, g);
			this.drawAt(16994, 48542, g);
			if ( stage == 6 )
			{
				this.drawAt(16994, 32768, g);
				this.drawAt(48542, 32768, g);
			}
		}
	}

	public RotaryDial(Surface map, Surface texture)
	{
		this.map = map;
		this.stage = 1;
		this.maxPipWidth = map.getWidthAt(0);
		this.minPipWidth = map.getWidthAt(map.getCount() - 1);
		ShapeSprite spr = new ShapeSprite(0);
		this.sprite = spr;
		spr.setTexture(texture);
		this.setSize((short) 180, (short) 306);
		spr.setBounds(this.x, this.y, this.height, this.width);
		spr.setOwner(this);
	}
}
