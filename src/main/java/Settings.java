/**
 * Set-up of the current game: the mode id (mode 1 restricts some trophies, see Actor.checkCanAct),
 * the simple flag (fixed level statistics) and the board layout (1 = flat 2D board, chunk 27;
 * otherwise the 3D board, chunk 25).
 */
public final class Settings
{
    public int modeId;
    public boolean simple;
    public int layoutId;

    public final int getModeId()
    {
        return this.modeId;
    }

    public final boolean isSimple()
    {
        return this.simple;
    }

    /**
     * Returns layoutId as set: 1 means the flat 2D board, every other value the 3D board.
     */
    public final int layout()
    {
        return this.layoutId;
    }
}
