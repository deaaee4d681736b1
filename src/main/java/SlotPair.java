/**
 * Keeps two controls, each showing a label for an int value; setSlotValue loads the label from
 * state entry 3 + value and updates the control's text only when the value changes. Both slots
 * start at 13, so setting 13 first leaves the text untouched.
 */
public final class SlotPair {
    public int[] slots;
    public GameController[] items = new GameController[2];

    /**
     * Labels come from state entries starting at entry 3, so value v reads entry 3 + v.
     */
    private static CharString loadLabel(int value) {
        return GameController.asString(GameController.openState(180246).getSlot(3 + value));
    }

    public final void setSlotValue(int i, int value) {
        if (this.slots[i] != value) {
            CharString label = loadLabel(value);
            this.slots[i] = value;
            this.items[i].setViewText(label);
        }
    }

    public SlotPair(GameController control0, GameController control1) {
        this.slots = new int[2];
        this.items[0] = control0;
        this.slots[0] = 13;
        this.items[1] = control1;
        this.slots[1] = 13;
    }
}
