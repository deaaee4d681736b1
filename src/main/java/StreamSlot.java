public final class StreamSlot {

	public GameState stream;
	public int mode = 83;

	public boolean dirty;
	
	public int depth;

	public final void reset() {
		if (this.stream != null) {
			// The stream is unloaded only when it is done or active. In every case it is detached
			// and the depth and dirty flag are cleared.
			if ((this.stream.isDone()) || (this.stream.isActive())) {
				this.stream.unload();
			}
			this.stream = null;
		}
		this.depth = 0;
		this.dirty = false;
	}

	public final void attach(GameState stream, int mode) {
		this.stream = stream;
		this.mode = mode;
		// Some modes need a refresh as soon as they are attached.
		if (GameController.hasFlag2(mode))
			markDirty();
	}

	public final void enter() {
		this.depth += 1;
	}

	public final void exit() {
		this.depth -= 1;
	}

	public final boolean isAttached() {
		return this.stream != null;
	}

	public final boolean isOpen() {
		// Open means attached and done, not merely attached.
		return (this.stream != null) && (this.stream.isDone());
	}

	public final void markDirty() {
		this.dirty = true;
	}

}
