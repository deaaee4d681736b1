/**
 * Per-session cache object, created on first use by GameController.getCache(); no caller reads a
 * member of it yet.
 */
public final class Cache
{
}
