public final class ScoreScreen extends TimedScreen
{
	/** Shows the rating frame that matches the score. */
	public final void tick(int j, int j1)
	{
		super.tick(j, j1);
		FrameSprite labelHigh = GameLogic.asPicture(this.content.getSlot(3));
		if ( this.score < 1450)
		{
			labelHigh.setFrame(0);
		}
		else if ( this.score  < 1550)
		{
			labelHigh.setFrame(1);
		}
		else
		{
			labelHigh.setFrame(2);
		}
	}

	public ScoreScreen(int i, int j, int k)
	{
		super(i, j, k);
	}
}
