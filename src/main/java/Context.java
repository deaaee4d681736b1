/**
 * Loading context handed to GameController.useContext; it holds the Record it was loaded with.
 */
public final class Context
{
    public Record record;

    public final void load(Record record)
    {
        // A later load replaces the record held before.
        this.record = record;
    }
}
