/**
 * Top bar of the play screen: a group of buttons that take input only while the bar is active.
 */
public class TopBar extends SpriteGroup
{
	/**
	 * The button of the scene chunk (204825, slot 56; ControlPanel and SkillBar read the same
	 * chunk in both layouts): a toggle whose state is the command it runs, the in-game menu (-36),
	 * so that a touch screen without a back key can open it.
	 */
	public TopBar()
	{
		Sprite button = GameLogic.asWidget(GameController.openState(204825).getSlot(56));
		// The bar is as big as its button (taps elsewhere reach the board), and the scroll offset
		// keeps the button at its place on the screen.
		this.setBounds(button.x, button.y, button.width, button.height);
		// The button keeps its screen coordinates while it becomes a child of the bar.
		this.setPosition(button.x, button.y);
		button.setOwner(this);
	}

	public void setActive(boolean active)
	{
		super.setActive(active);
		// Children follow the bar's state, so the button takes input only while the bar is active.
		for (Sprite child = firstChild; child != null; child = child.next)
		{
			child.setActive(active);
		}
	}
}
