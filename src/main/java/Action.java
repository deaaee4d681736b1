public abstract class Action {
    /**
     * Width of one character in pixels: first leaves out the spacing before it, and a last
     * character with trimLast set takes its trimmed width.
     */
    public abstract int evaluate(Surface surface, short chr, boolean first, boolean last, boolean trimLast);

    public abstract void applyTo(Surface surface, Painter painter, CharString text, short x, short y, int strIdx, int strLen);

    public abstract byte getFlags();

    public abstract int evaluateAt(Surface surface, CharString text, int strIdx, int strLen, boolean trimLast, boolean first);

    public abstract byte getKind();
}
