public abstract class Action {
    /**
     * The three flags are passed through as given.
     */
    public abstract int evaluate(Surface surface, short kind, boolean first, boolean second, boolean third);

    public abstract void applyTo(Surface surface, Painter painter, CharString text, short x, short y, int width, int height);

    public abstract byte getFlags();

    public abstract int evaluateAt(Surface surface, CharString text, int x, int y, boolean first, boolean second);

    public abstract byte getKind();
}
