public final class ShortArrayLayer extends Dialog {
    
    public short[] values;
    
    /**
     * Does nothing until a source is set; the second parameter is not used.
     */
    public final void updateRange(int time, int unused) {
        if (target == null) {
            return;
        }
        GameController.sampleTrack(time, sample, values);
        invalidate();
    }
    
    public final void readFrom(GameState state) {
        super.readFrom(state);
        // Replaces values with the short array read under tag 89.
        values = GameLogic.asShorts(state.fetchValue((byte) 89, false, false));
    }
}
