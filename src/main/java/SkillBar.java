/**
 * Builds a row of skill slot containers from the 204825 sheet under one shared center container
 * and shows each actor's six flags. One slot is active: it and every slot before it slide 26 units
 * left, and only its button label is visible. setActiveSlot undoes the previous shift before
 * applying the new one, so selected must match the slots' current positions. onUpdate detaches the
 * slots before the base update.
 */
public final class SkillBar extends GameScreen2 {

	public SpriteGroup[] slots = new SpriteGroup[4];
	public int selected = -1;

	/**
	 * Read once at construction; it must not exceed 4, the size of slots.
	 */
	public int slotCount = GameLogic.currentBattle().getSlotCount();

	public SkillBar() {
		GameState state = GameController.openState(204825);
		BattleState battle = GameLogic.currentBattle();

		int last = this.slotCount - 1;
		SpriteGroup center = getCenterSlot();
		center.setOwner(this);

		for (int slotIdx = 0; slotIdx < this.slotCount; slotIdx++) {
			SpriteGroup slot = GameController.asContainer(state.getSlot(41 + slotIdx));
			setSlot(slotIdx, slot);

			slot.setOwner(center);
			// Slots sit 42 apart and end at 320: with four slots, slot 0 lands at 360 - 160 - 6 =
			// 194 and slot 3 at 320.
			slot.moveTo((short)(360 - (this.slotCount - slotIdx) * 40 - (last - slotIdx) * 2), (short)0);

			Actor actor = battle.getSlot(slotIdx);
			if (actor.isFree()) {
				getButtonAt(slotIdx).setText(GameLogic.textAt(state, 49));
			}

			updateSlot(actor, slotIdx);
		}

		setActiveSlot(battle.getActiveIndex());
		refreshBindings();
	}

	private void unshiftSlots(int last) {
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
			// The flag sprites are children 3 to 8 of each slot container.
			s.childAtIndex(3 + flag).setVisible(actor.hasFlag(flag));
		}
	}

	private void refreshBindings() {
		GameState state = GameController.openState(204825);
		GameController.timers().bindResource(state, 18, 55);
	}

	public final void setPaused(boolean paused) {
		int rate;
		if (paused)
			rate = GameLogic.fixedOne();
		else {
			rate = GameController.negativeOneFixed();
		}
		rate = GameController.counted(rate);
		TimerSet timers = GameController.timers();
		// A running timer 18 only gets its rate changed, otherwise it is started repeating;
		// pausing and resuming pass rates of opposite sign.
		if (TimerSet.isRunning(18))
			TimerSet.setRate(18, rate);
		else
			timers.startRepeat(18, rate, true);
	}

	public final void setActiveSlot(int slotIdx) {
		if (this.selected != -1)
			unshiftSlots(this.selected);
		this.selected = slotIdx;
		for (int i = 0; i <= this.selected; i++) {
			Sprite s = getSlot(i);
			s.moveTo((short)(s.x - 26), s.y);
		}
		for (int i = 0; i < 4; i++) {
			Sprite s = getButtonAt(i);
			s.setVisible(i == this.selected);
		}
	}

	private static SpriteGroup getCenterSlot() {
		GameState state = GameController.openState(204825);
		return GameLogic.containerAt(state, 54);
	}
	private static TextBox getButtonAt(int i) {
		GameState state = GameController.openState(204825);
		return GameLogic.labelAt(state, 50 + i);
	}
	private SpriteGroup getSlot(int i) {
		return this.slots[i];
	}

	private void setSlot(int i, SpriteGroup s) {
		this.slots[i] = s;
	}

	public final void onUpdate() {
		for (int i = this.slotCount - 1; i >= 0; i--) {
			getSlot(i).setOwner((SpriteGroup) null);
		}
		super.onUpdate();
	}
}
