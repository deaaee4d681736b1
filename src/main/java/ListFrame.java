/**
 * A frame that takes a list's view group into itself, in the view's place, with a margin around
 * it; detach() puts the view back. GameScreen's card list slides its cards through it.
 */
public class ListFrame extends SpriteGroup
{
	public boolean attached;
	public SpriteGroup view;

	/** Takes the place of the view in its group, margin wide on each side, clipping or not. */
	public final void setup(short margin, boolean clip, SpriteGroup view)
	{
		SpriteGroup group = view.parent;
		this.view = view;
		// Example: a view at 10, 20 sized 100 by 50 with margin 4 gives a frame at 6, 16, 108 by
		// 58.
		this.setBounds((short) (view.x - margin), (short) (view.y - margin), (short) (view.width + 2 * margin), (short) (view.height + 2 * margin));
		this.setOwner(group);
		if (group != null)
		{
			// Inserted just before the view, so the frame takes its place in drawing order.
			group.insertBefore(this, view);
		}
		view.setOwner(this);
		// The view's position is now relative to the frame, margin in from its corner.
		view.moveTo(margin, margin);
		this.clipToBounds = clip;
	}

	public final boolean isShown()
	{
		return this.attached && this.visible;
	}

	/** Puts the view back where the frame stands and leaves the group. */
	public final void detach()
	{
		SpriteGroup group = this.parent;
		SpriteGroup view = this.view;
		if (view != null)
		{
			view.setOwner(group);
			// Converts the view's position back from frame to group coordinates.
			view.moveTo((short) (this.x + view.x), (short) (this.y + view.y));
			if (group != null)
			{
				group.insertBefore(view, this);
			}
		}
		this.setOwner((SpriteGroup) null);
		this.view = null;
		this.attached = false;
	}
}
