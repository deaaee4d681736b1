/**
 * A sprite group kept in its parent's child list in ascending order of a packed state, with a draw
 * offset between its logical position and the one it stores. Every position and state change goes
 * through setStateCombined, which repacks the state and, when it changed, calls reorder to move
 * this slot among its siblings; setPositionInternal then moves the sprite by the offset. Layout
 * methods take sprites from game state sheets and adopt them as children, and loadFrom toggles six
 * flag sprites per slot from an actor. reorder casts every sibling to InventorySlot, so the parent
 * may hold only these.
 */
public final class InventorySlot extends SpriteGroup {
	public short drawOffsetX;
	public short drawOffsetY;
	// upper bits: primary index, low four bits: secondary index
	public int state;
	/**
	 * Slot number used to pick this slot's six flag sprites; resetSpecial sets it to -1.
	 */
	public int index;

	/**
	 * Zero keeps update from registering the slot; the one-argument constructor treats 2 as a
	 * layout slot and any other value as the special slot.
	 */
	public byte kind;

	public final void update() {
		registerIfActive();
	}

	public final void onChange(int prop, boolean set, Dialog value) {
		applyChange(prop, set, value);
	}

	private void setFlag(int flag, boolean on) {
		setFlagAt(flag, on);
	}

	public final void placeAt(int slot, int mode) {
		layoutAt(slot, mode);
	}

	private short baseX() {
		// x holds the logical position plus drawOffsetX, so this recovers the logical one: x 70
		// with offset -30 gives 100.
		return (short)(this.x - this.drawOffsetX);
	}

	private short baseY() {
		return (short)(this.y - this.drawOffsetY);
	}

	private short getBaseX() {
		return baseX();
	}

	private short getBaseY() {
		return baseY();
	}

	private int getPrimaryState() {
		// Arithmetic shift: state 50 (binary 11 0010) gives primary 3 and secondary 2.
		return this.state >> 4;
	}

	private int getPrimaryIndex() {
		return getPrimaryState();
	}

	private int getSecondaryState() {
		return this.state & 0xF;
	}

	private int getSecondaryIndex() {
		return getSecondaryState();
	}

	public final void setPosition(short x, short y, int primary) {
		setPositionInternal(x, y, primary);
	}

	private void setSecondaryState(int secondary) {
		// Keeps the primary part, so only the low four bits of the sort key change.
		setCombinedState(getPrimaryIndex(), secondary);
	}

	private void resetLayout() {
		initialize((short)-28, (short)-37, 0);
	}

	private void resetSpecial() {
		initialize((short)-28, (short)-45, 9);
		this.index = -1;
	}

	public final void setState(int secondary) {
		setSecondaryState(secondary);
	}

	private void setFlagAt(int flag, boolean on) {
		GameState sheet = GameController.openState(204825);

		// Six sprites per slot starting at 82: slot 2, flag 3 gives 82 + 12 + 3 = 97.
		int id = 82 + this.index * 6 + flag;

		GameLogic.spriteAt(sheet, id).setVisible(on);
	}

	private void registerSlot() {
		this.register();
	}

	private void setOffsets(short dx, short dy) {
		this.drawOffsetX = dx;
		this.drawOffsetY = dy;
	}

	private void applyChange(int prop, boolean set, Dialog value) {
		if ((set) && (prop == 1)) {
			// Setting prop 1 moves the slot to the dialog position and keeps its current state.
			// All other input goes to the base class.
			setPosition(value.getX(), value.getY(), getPrimaryIndex());
			return;
		}
		super.onChange(prop, set, value);
	}

	private void readItem(GameState sheet, int entry) {
		// The sheet sprite becomes a child as it is; attach() would lay the slot out again and recurse.
		GameLogic.asWidget(sheet.getSlot(entry)).setOwner(this);
	}

	private void initialize(short dx, short dy, int secondary) {
		this.drawOffsetX = dx;
		this.drawOffsetY = dy;
		// Primary 67108864 shifted left by 4 is 1 << 30, above the states that placed slots get from
		// their positions, which puts these slots last in the sort order.
		setStateCombined(67108864, secondary);
	}

	public final void initFromSlot(Actor actor, int slot, int mode) {
		// index must be set before loadFrom, since setFlagAt derives sprite ids from it.
		this.index = slot;
		attachEntry(33 + slot);
		setState(GameLogic.sameValue(actor.getLevel()));
		// Only mode 0 gets the -30, -46 offsets, the owning container and the flag sprites; other
		// modes just take entry 33 + slot and the state.
		if (mode == 0) {
			storeOffsets((short)-30, (short)-46);
			GameState sheet = GameController.openState(204825);
			SpriteGroup group = GameLogic.containerAt(sheet, 78 + slot);
			group.setOwner(this);
			loadFrom(actor);
		}
	}

	private void loadFrom(Actor actor) {
		int order = 5;
		// Walks flags 5 down to 0, each mapped through GameLogic.sameValue, showing a flag sprite
		// exactly when the actor has that flag.
		while (order >= 0) {
			int flag = GameLogic.sameValue(order);
			setFlag(flag, actor.hasFlag(flag));
			order--;
		}
	}

	private void attachTo(Sprite s) {
		// Lays the slot out first, using the sprite's imageId as slot number and its layer as
		// mode, then adopts the sprite.
		layoutAt(s.imageId, s.layer);
		s.setOwner(this);
	}

	private void storeOffsets(short dx, short dy) {
		setOffsets(dx, dy);
	}

	public final void copyStateFrom(InventorySlot other) {
		copyStateFromSlot(other);
	}

	private void copyStateFromSlot(InventorySlot other) {
		// Takes the other slot's logical position and primary state, but keeps this slot's
		// secondary state and adds this slot's own draw offsets.
		setPosition(other.getBaseX(), other.getBaseY(), other.getPrimaryIndex());
	}

	private void setCombinedState(int primary, int secondary) {
		setStateCombined(primary, secondary);
	}

	private void reorderTo(int oldState, int newState) {
		reorder(oldState, newState);
	}

	private void applyLayout(int entry) {
		readItemAt(GameController.currentState(), entry);
	}

	private int getRawState() {
		return this.state;
	}

	private void registerIfActive() {
		if (this.kind != 0)
		registerSlot();
	}

	private void readItemAt(GameState sheet, int entry) {
		readItem(sheet, entry);
	}

	public final void attach(Sprite s) {
		attachTo(s);
	}

	public final void loadFlagsFrom(Actor actor) {
		loadFrom(actor);
	}
	private void layoutAt(int slot, int mode) {
		// Any mode other than 0 keeps the offsets already set.
		if (mode == 0) {
			storeOffsets((short)-30, (short)-46);
		}
		attachEntry(37 + slot);
		// Resets the secondary state to 0, which can move the slot among its siblings.
		setState(0);
	}

	private void setStateCombined(int primary, int secondary) {
		int previous = this.state;
		// secondary must fit in four bits or it spills into the primary; primary 3 with secondary
		// 2 gives 50.
		int combined = primary << 4 | secondary;
		this.state = combined;
		if (previous != combined)
			reorderTo(previous, combined);
	}

	private void attachEntry(int entry) {
		applyLayout(entry);
	}

	private void setPositionInternal(short x, short y, int primary) {
		// The state is set first, so the slot is resorted before it moves.
		setCombinedState(primary, getSecondaryIndex());
		short newX = (short)(x + this.drawOffsetX);
		short newY = (short)(y + this.drawOffsetY);
		// moveTo runs only when the stored position changes; logical x 100 with offset -30 stores
		// 70.
		if ((newX != this.x) || (newY != this.y))
			moveTo(newX, newY);
	}

	// keeps the parent's children sorted by state
	private void reorder(int oldState, int newState) {
		SpriteGroup group = this.parent;

		if (group == null) {
			return;
		}
		short count = group.childCount();

		// Finds this slot's index by scanning from the end; if it is not found, the loop stops at
		// 0.
		int own = count - 1;
		while ((group.childAtIndex(own) != this) && (own > 0)) {
			own--;
		}
		// A lower state can only move toward the front: insert before the first earlier sibling
		// whose state exceeds the new one; if none does, the order already holds.
		if (newState < oldState) {
			int pos = 0;
			while (pos < own) {
				InventorySlot other = (InventorySlot)group.childAtIndex(pos);
				if (other.getRawState() > newState) {
					group.insertBefore(this, other);
					return;
				}
				pos++;
			}
			return;
		}
		// A higher state moves toward the back: insert after the last later sibling whose state is
		// below the new one.
		int pos = count - 1;
		while (pos > own) {
			InventorySlot other = (InventorySlot)group.childAtIndex(pos);
			if (other.getRawState() < newState) {
				group.insertAfter(this, other);
				return;
			}
			pos--;
		}
	}

	public InventorySlot(short dx, short dy, int secondary, int kind) {
		this.kind = (byte)kind;
		// kind is stored before initialize so it is already set during any reorder.
		initialize(dx, dy, secondary);
	}

	public InventorySlot(int kind) {
		this.kind = (byte)kind;
		switch (kind) {
		case 2:
			resetLayout();
			break;
		default:
			resetSpecial();
		}
	}

}
