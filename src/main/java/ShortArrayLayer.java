public final class ShortArrayLayer extends Dialog {
    
    public short[] values;
    
    /**
     * Does nothing until a source is set; n2 is not used.
     */
    public final void updateRange(int n, int n2) {
        if (source == null) {
            return;
        }
        GameController.sampleTrack(n, sample, values);
        invalidate();
    }
    
    public final void readFrom(GameState GameState) {
        super.readFrom(GameState);
        // Replaces values with the short array read under tag 89.
        values = GameLogic.asShorts(GameState.fetchValue((byte) 89, false, false));
    }
}
