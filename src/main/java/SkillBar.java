public final class SkillBar extends GameScreen2 {

	/**
	 * Fixed at four entries, so slotCount must not exceed 4.
	 */
	public SpriteGroup[] slots = new SpriteGroup[4];
	public int selected = -1;

	public int slotCount = GameUtil.currentBattle().getSlotCount();

	public SkillBar() {
		GameState state = GameLib.loadState(204825);
		BattleState battle = GameUtil.currentBattle();

		int last = this.slotCount - 1;
		SpriteGroup center = getCenterSlot();
		center.setScreen(this);

		for (int slotIdx = 0; slotIdx < this.slotCount; slotIdx++) {
			SpriteGroup slot = GameLib.createGroup(state.getEntry(41 + slotIdx));
			setSlot(slotIdx, slot);

			slot.setParent(center);
			// Slots are packed to end at x = 360, 40 pixels per slot plus a 2-pixel gap. For
			// example, with 4 slots, slot 0 sits at 360 - 160 - 6 = 194.
			slot.moveTo((short)(360 - (this.slotCount - slotIdx) * 40 - (last - slotIdx) * 2), (short)0);

			Actor actor = battle.getActor(slotIdx);
			if (actor.isMarked()) {
				Button button = getButtonAt(slotIdx);
				button.setText(GameUtil.getText(state, 49));
			}

			updateSlot(actor, slotIdx);
		}

		setActiveSlot(battle.getActiveIndex());
		refreshBindings();
	}

	/**
	 * Moves slots 0..last back 26 pixels to the right, undoing the shift made in setActiveSlot.
	 */
	private void liftSlots(int last) {
		int slotIdx = 0;
		while (slotIdx <= last) {
			SpriteGroup s = getSlot(slotIdx);
			s.moveTo((short)(s.x + 26), s.y);
			slotIdx++;
		}
	}

	public final void updateSlot(Actor actor, int slotIdx) {
		for (int flag = 0; flag < 6; flag++) {
			SpriteGroup s = getSlot(slotIdx);
			// Child indices 3 to 8 show the actor's six flags.
			s.getChild(3 + flag).setVisible(actor.hasFlag(flag));
		}
	}

	private void refreshBindings() {
		GameState state = GameLib.loadState(204825);
		Input input = GameLib.getInput();
		input.bindAll(state, 18, 55);
	}

	public final void setPaused(boolean paused) {
		int label;
		if (paused)
			label = GameUtil.activeLabelId();
		else {
			label = GameLib.idleLabelId();
		}
		label = GameLib.resolveLabel(label);
		Input input = GameLib.getInput();
		// Binding 18 is updated in place when it exists, and added otherwise.
		if (input.hasBinding(18))
			Input.updateBinding(18, label);
		else
			input.addBinding(18, label, true);
	}

	/**
	 * The previous selection is undone first, so the offset never accumulates. After that, slots 0
	 * up to the selected one shift 26 pixels left.
	 */
	public final void setActiveSlot(int slotIdx) {
		if (this.selected != -1)
			liftSlots(this.selected);
		this.selected = slotIdx;
		for (int i = 0; i <= this.selected; i++) {
			Sprite s = getSlot(i);
			s.moveTo((short)(s.x - 26), s.y);
		}
		// All four buttons are visited, so only the selected one is shown.
		for (int i = 0; i < 4; i++) {
			Sprite s = getButtonAt(i);
			boolean ready = (i == this.selected);
			s.setVisible(ready);
		}
	}

	private static SpriteGroup getCenterSlot() {
		GameState state = GameLib.loadState(204825);
		return GameUtil.getGroup(state, 54);
	}
	private static Button getButtonAt(int i) {
		GameState state = GameLib.loadState(204825);
		return GameUtil.getButton(state, 50 + i);
	}
	private SpriteGroup getSlot(int i) {
		return this.slots[i];
	}

	private void setSlot(int i, SpriteGroup s) {
		this.slots[i] = s;
	}

	public final void onUpdate() {
		// Slots are detached from the center group before the base update runs.
		for (int i = this.slotCount - 1; i >= 0; i--) {
			getSlot(i).setParent(null);
		}
		super.onUpdate();
	}
}
