/**
 * Category banner of the play screen: shows the frame of the current value (category) on each of
 * its frame sprites, and is shown while active.
 */
public class Banner extends SpriteGroup
{
	public int value;

	public final void setValue(int value)
	{
		this.value = value;
		// Only FrameSprite children take the value as their frame; other children are left as they
		// are.
		for (Sprite child = firstChild; child != null; child = child.next)
		{
			if (child instanceof FrameSprite)
			{
				((FrameSprite) child).setFrame(value);
			}
		}
	}

	/** Activating shows the banner, deactivating hides it. */
	public void setActive(boolean active)
	{
		super.setActive(active);
		// The whole subtree follows the active state.
		setVisibleRecursive(active);
	}
}
