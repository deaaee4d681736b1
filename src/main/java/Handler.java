/**
 * Placeholder type of GameLogic's static `handler` slot, which no code fills or reads.
 */
public final class Handler
{
}
