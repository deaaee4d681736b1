/**
 * Top bar of the play screen: a group of buttons that take input only while the bar is active.
 */
public class TopBar extends SpriteGroup
{
	public void setActive(boolean active)
	{
		super.setActive(active);
		for (Sprite child = firstChild; child != null; child = child.next)
		{
			child.setActive(active);
		}
	}
}
