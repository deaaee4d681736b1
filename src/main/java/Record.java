/**
 * A flag record loaded into a Context (GameLogic.applyRecord). Flag 4 selects controller mode 1
 * (GameLogic.applyRecordFlag).
 */
public final class Record
{
    public int flags;

    public Record(int flags)
    {
        this.flags = flags;
    }

    public final boolean hasFlag(int flag)
    {
        // True when any bit of flag is set, so a mask of several bits matches on one.
        return (this.flags & flag) != 0;
    }
}
