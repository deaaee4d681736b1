/**
 * Animated scene group: shows its children one at a time, each for frameTime ms, in a cycle
 * (or once, stopping on the last child). It runs while registered as a Watcher; a frame time
 * of 0 makes a still group.
 */
public class SceneNode extends SpriteGroup
{
	public short frameTime;
	public boolean loop;
	public int current;
	public int elapsed;

	/** Layout: SpriteGroup fields and children, then short frameTime, flag loop. */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		frameTime = data.readShort();
		loop = data.readFlag();
		// A frame time of 0 leaves every child as read: a still scene.
		if (frameTime > 0)
		{
			showFrame(0);
		}
	}

	/** Starts the scene from its first frame. */
	public final void play()
	{
		elapsed = 0;
		if (frameTime > 0)
		{
			showFrame(0);
		}
		// Registered at most once, however often play() is called.
		if (!isRegistered())
		{
			register();
		}
	}

	/** Stops the scene and goes back to its first frame. */
	public final void stop()
	{
		unregister();
		elapsed = 0;
		if (frameTime > 0)
		{
			showFrame(0);
		}
	}

	public void onEvent(int time, int dt)
	{
		int count = childCount();
		// Still scene, or fewer than two children: nothing to cycle.
		if (frameTime <= 0 || count < 2)
		{
			return;
		}
		elapsed += dt;
		int frame = current;
		// A long dt can pass several frames: frameTime 100 and dt 250 advance two and keep 50 ms.
		while (elapsed >= frameTime)
		{
			elapsed -= frameTime;
			if (frame + 1 < count)
			{
				frame++;
			}
			else if (loop)
			{
				frame = 0;
			}
			else
			{
				// Played once: stays on the last child and stops taking frame events.
				elapsed = 0;
				unregister();
				break;
			}
		}
		if (frame != current)
		{
			showFrame(frame);
		}
	}

	private void showFrame(int frame)
	{
		current = frame;
		int i = 0;
		for (Sprite child = firstChild; child != null; child = child.next)
		{
			// Only the child at the frame index is visible; all the others are hidden.
			child.setVisible(i == frame);
			i++;
		}
	}
}
