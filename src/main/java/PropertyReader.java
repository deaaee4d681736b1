/**
 * Reads a MIDlet property (JAD / manifest attribute) as a CharString; a missing property reads
 * as the text "NULL", which callers test for.
 */
public final class PropertyReader
{
    public final CharString read(CharString name)
    {
        String value = GameLogic.app.getAppProperty(GameController.toJavaString(name));
        if (value == null)
        {
            // A property whose value is "NULL" reads the same as a missing one.
            value = "NULL";
        }
        // Leading and trailing blanks are dropped.
        return GameController.fromJavaString(value.trim());
    }
}
