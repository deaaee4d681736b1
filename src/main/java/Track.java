/**
 * The music track now selected (GameController.currentTrack()); no caller reads a member of it.
 */
public final class Track
{
}
