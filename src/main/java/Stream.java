/**
 * Element type of GameLogic's four static stream arrays, which are only ever reset to null.
 */
public final class Stream
{
}
