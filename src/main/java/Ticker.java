/**
 * Scrolls a sprite group along one axis when its content is longer than its visible size.
 * setTarget undoes any earlier scroll, measures the content, moves it to its start and sets limit,
 * the offset where scrolling ends. onEvent then moves it one unit for each elapsed period until
 * limit, then reattaches the target so it starts over. Repeating targets are also Toggles whose
 * scrolling is switched on and off here.
 */
public final class Ticker extends Watcher {

	public short limit;
	public short offset;
	public int period;
	public int delay;
	public int timeLeft;
	public SpriteGroup target;
	// bit 0: axis, bit 1: repeat, remaining bits: trailing gap
	public int flags;

	public final void onEvent(int time, int elapsed) {
		this.timeLeft -= elapsed;
		if (this.timeLeft > 0) {
			return;
		}
		SpriteGroup s = this.target;
		if (this.offset == this.limit) {
			// Reattaching resets the offset to its start and the timer to delay; repeating targets
			// then wait only period.
			setTarget(null);
			setTarget(s);
			if (isRepeating()) {
				this.timeLeft = this.period;
				return;
			}
			return;
		}
		// timeLeft is at most 0 here, so step is negative: timeLeft -25 with period 10 gives step
		// -3 and leaves timeLeft at 5.
		int step = this.timeLeft / this.period - 1;
		this.timeLeft -= step * this.period;
		// Clamps the last step to land exactly on limit; a repeating target carries on at once,
		// others wait delay first.
		if (this.offset + step <= this.limit) {
			step = this.limit - this.offset;
			if (isRepeating()) {
				this.timeLeft = 0;
			} else {
				this.timeLeft += this.delay;
			}
		}

		GameController.offsetAlong(s, getAxis(), (short)step);

		this.offset = (short)(this.offset + step);
	}

	public final void configure(int axisBit, int repeatBit, int period, int delay, int gap) {
		this.period = period;
		this.delay = delay;
		this.flags = (0x0 | axisBit << 0 | repeatBit << 1 | gap << 2);
		this.target = null;
		this.offset = 0;
	}

	public final int getAxis() {
		return GameController.passThrough(this.flags >> 0 & 0x1);
	}

	private boolean isRepeating() {
		return getRepeatBit() == 1;
	}

	public final void setTarget(SpriteGroup s) {
		int axis = getAxis();

		boolean repeating = isRepeating();
		if (this.target != null) {
			GameController.offsetAlong(this.target, axis, (short)-this.offset);
			this.offset = 0;

			unregister();

			if (repeating) {
				Toggle toggle = (Toggle)this.target;
				toggle.setVertical(false);
				toggle.setHorizontal(false);
				toggle.stopScrolling();
			}
		}
		if ((repeating) && (s != null)) {
			Toggle toggle = (Toggle)s;

			toggle.setVertical(false);
			toggle.setHorizontal(false);
		}
		this.target = s;
		if (this.target == null) {
			return;
		}
		int range = GameController.childExtent(s, axis);

		short minPos = GameLogic.highHalf(range);
		int maxPos = GameController.lowShort(range);

		int length = maxPos - minPos;

		short visible = GameLogic.sizeAlong(this.target, axis);
		// Content that fits is left in place and the ticker stays unregistered.
		if (length <= visible) {
			return;
		}
		if (repeating) {
			Toggle toggle = (Toggle)s;
			int isVertical = (axis == 0) ? 1 : 0;
			toggle.setVertical(isVertical != 0);
			toggle.setHorizontal((isVertical == 0));
			toggle.startScrolling();
		}

		GameController.offsetAlong(s, axis, (short)-minPos);
		this.offset = (short)-minPos;

		// With content from 0 to 300 and 100 visible, limit is -200 so the end is shown last;
		// repeating with gap 20 scrolls to -320.
		int end = -minPos - length;
		if (repeating) {
			end -= getGap();
		} else {
			end += visible;
		}

		this.limit = ((short)end);

		this.timeLeft = this.delay;
		register();
	}

	private int getRepeatBit() {
		return this.flags >> 1 & 0x1;
	}

	private int getGapBits() {
		return this.flags >> 2 & 0x1FFFFFFF;
	}

	private short getGap() {
		return (short)getGapBits();
	}
}
