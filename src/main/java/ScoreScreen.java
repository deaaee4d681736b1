public final class ScoreScreen extends TimedScreen
{
	/** Shows frame 0, 1 or 2 of the picture by the time shown so far (elapsed, in ms). */
	public final void tick(int time, int dt)
	{
		super.tick(time, dt);
		FrameSprite picture = GameLogic.asPicture(this.content.getSlot(3));
		if ( this.elapsed < 1450)
		{
			picture.setFrame(0);
		}
		else if ( this.elapsed  < 1550)
		{
			picture.setFrame(1);
		}
		else
		{
			picture.setFrame(2);
		}
	}

	public ScoreScreen(int type, int key, int duration)
	{
		super(type, key, duration);
	}
}
