/**
 * Camera base. A target rectangle in board space is collected from squares (setRect, addRect);
 * keepRect() marks the rectangle as the fallback and snap() keeps a grown rectangle only while it
 * still fits the view, else falls back. resolve() then pans the main view of the play field
 * (GameLogic.mainView) so that the rectangle is centred, within the scroll bounds, easing over
 * the set duration while registered as a Watcher.
 */
public class PathMover extends Watcher
{
	// the mover that is panning now, if any
	private static PathMover moving;

	// view rectangle, margins kept free inside it, and the scroll bounds of the main view
	public short viewX;
	public short viewY;
	public short viewW;
	public short viewH;
	public short marginLeft;
	public short marginTop;
	public short marginRight;
	public short marginBottom;
	public short minX;
	public short minY;
	public short maxX;
	public short maxY;
	// pan time in ms, and the pan time per 100 pixels when that is longer
	public int duration;
	public int timePer100;

	// rectangle being collected, and the fallback one
	public short rectX;
	public short rectY;
	public short rectW;
	public short rectH;
	public short savedX;
	public short savedY;
	public short savedW;
	public short savedH;

	// pan state: start and end position of the main view, elapsed and total time
	public int fromX;
	public int fromY;
	public int toX;
	public int toY;
	public int elapsed;
	public int total;
	public int posX;
	public int posY;

	/**
	 * view x, y, w, h; margins left, top, right, bottom; scroll bounds minX, minY, maxX, maxY of
	 * the main view's position; the pan duration in ms and the extra time per 100 pixels.
	 */
	public final void init(short viewX, short viewY, short viewW, short viewH, short marginLeft, short marginTop, short marginRight, short marginBottom, short minX, short minY, short maxX, short maxY, int duration, int timePer100)
	{
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewW = viewW;
		this.viewH = viewH;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.marginRight = marginRight;
		this.marginBottom = marginBottom;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.duration = duration;
		this.timePer100 = timePer100;
		// In this class viewPosition() packs posX and posY, so the position is kept. A subclass
		// that overrides it starts from the real view.
		int position = viewPosition();
		posX = (short) (position >> 16);
		posY = (short) position;
	}

	public final void setRect(short x, short y, short w, short h)
	{
		rectX = x;
		rectY = y;
		rectW = w;
		rectH = h;
	}

	/** Grows the collected rectangle so that it also covers the given one. */
	public final void addRect(short x, short y, short w, short h)
	{
		// This gives the union with the collected rectangle, so setRect must come first or the old
		// rectangle is included.
		int left = Math.min(rectX, x);
		int top = Math.min(rectY, y);
		int right = Math.max(rectX + rectW, x + w);
		int bottom = Math.max(rectY + rectH, y + h);
		rectX = (short) left;
		rectY = (short) top;
		rectW = (short) (right - left);
		rectH = (short) (bottom - top);
	}

	/** Marks the collected rectangle as the fallback for snap(). */
	public final void keepRect()
	{
		savedX = rectX;
		savedY = rectY;
		savedW = rectW;
		savedH = rectH;
	}

	/** Keeps the grown rectangle when it fits the view, otherwise goes back to the fallback. */
	public final void snap()
	{
		if (isInside())
		{
			keepRect();
		}
		else
		{
			rectX = savedX;
			rectY = savedY;
			rectW = savedW;
			rectH = savedH;
		}
	}

	/** True when the collected rectangle fits the view inside the margins. */
	public final boolean isInside()
	{
		// Example: a 240-wide view with margins of 20 and 20 fits rectangles up to 200 wide.
		return rectW <= viewW - marginLeft - marginRight && rectH <= viewH - marginTop - marginBottom;
	}

	/**
	 * Ends collecting: the view pans to centre the collected rectangle. (onUpdate() is not run
	 * here: MovePlayer's onUpdate drops the scratch paths that every later collection needs.)
	 */
	public final void resolve()
	{
		// Example: viewX 0, viewW 240 and margins 20, 20 give centreX 120. A rectangle at x 300,
		// 40 wide, centres at 320, so the target x is 120 - 320 = -200 before clamping.
		int centreX = viewX + marginLeft + (viewW - marginLeft - marginRight) / 2;
		int centreY = viewY + marginTop + (viewH - marginTop - marginBottom) / 2;
		int position = viewPosition();
		startPan((short) (position >> 16), (short) position, centreX - (rectX + rectW / 2), centreY - (rectY + rectH / 2));
	}

	/** Pans the view by the given distance. */
	public final void panTo(int dx, int dy)
	{
		int position = viewPosition();
		short x = (short) (position >> 16);
		short y = (short) position;
		startPan(x, y, x + dx, y + dy);
	}

	public final int x()
	{
		return posX;
	}

	public final int y()
	{
		return posY;
	}

	public static boolean isMoving()
	{
		return moving != null;
	}

	/** A hook for subclasses; PathMover itself never calls it (see resolve()). */
	public void onUpdate()
	{
	}

	/** Runs when a pan arrives. */
	public void onStop()
	{
	}

	/** The current position of the main view, packed as x in the high and y in the low half. */
	public int viewPosition()
	{
		// y is masked to 16 bits so a negative y does not spill into x. Readers take x by an
		// arithmetic shift and y by a cast to short.
		return posX << 16 | posY & 0xFFFF;
	}

	private void startPan(int x, int y, int targetX, int targetY)
	{
		fromX = x;
		fromY = y;
		// The target is clamped to the scroll bounds; if min exceeds max, min wins.
		toX = Math.max(minX, Math.min(maxX, targetX));
		toY = Math.max(minY, Math.min(maxY, targetY));
		posX = x;
		posY = y;
		elapsed = 0;
		int dx = Math.abs(toX - fromX);
		int dy = Math.abs(toY - fromY);
		// Example: duration 300 and timePer100 200 over a 400-pixel pan give 400 * 200 / 100 = 800
		// ms, which is longer, so total is 800.
		total = Math.max(duration, Math.max(dx, dy) * timePer100 / 100);
		// With no distance to go, nothing is registered, onStop() is not called, and a pan running
		// in another mover carries on.
		if (toX == fromX && toY == fromY)
		{
			return;
		}
		if (moving != null && moving != this)
		{
			// The other mover stops where it is, without its onStop().
			moving.stop();
		}
		moving = this;
		if (!isRegistered())
		{
			register();
		}
	}

	private void stop()
	{
		unregister();
		if (moving == this)
		{
			moving = null;
		}
	}

	/** Moves the view along an ease-out curve; on arrival it stops and calls onStop(). */
	public void onEvent(int time, int dt)
	{
		elapsed += dt;
		// A total of 0 or an elapsed time past it jumps straight to the target.
		if (total <= 0 || elapsed >= total)
		{
			posX = toX;
			posY = toY;
		}
		else
		{
			// ease-out: f = 1 - (1 - t)^2, with t in 1/1024 steps
			int t = (elapsed << 10) / total;
			int f = 1024 - ((1024 - t) * (1024 - t) >> 10);
			posX = fromX + ((toX - fromX) * f >> 10);
			posY = fromY + ((toY - fromY) * f >> 10);
		}
		PlayField field = GameLogic.mainView;
		if (field != null)
		{
			field.getMain().moveTo((short) posX, (short) posY);
		}
		if (posX == toX && posY == toY)
		{
			// stop() runs before onStop(), so onStop() may start a new pan without being
			// unregistered afterwards.
			stop();
			onStop();
		}
	}
}
