public final class ScoreScreen extends BaseScreen
{
	/** Shows the rating frame that matches the score. */
	public final void updateLevel(int j, int j1)
	{
		super.updateLevel(j, j1);
		IndexedCell labelHigh = Util.cellFor(this.state.getSlot(3));
		if ( this.score < 1450)
		{
			labelHigh.applyIndex(0);
		}
		else if ( this.score  < 1550)
		{
			labelHigh.applyIndex(1);
		}
		else
		{
			labelHigh.applyIndex(2);
		}
	}

	public ScoreScreen(int i, int j, int k)
	{
		super(i, j, k);
	}
}
