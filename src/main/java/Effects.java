/**
 * Front for game cues (GameData.effects): play(id) runs the cue id through the root command
 * controller and reports whether it was handled (id -36 opens the in-game menu).
 */
public final class Effects
{
    public final boolean play(int id)
    {
        // The result is the root controller's own answer; false means nothing took the id.
        return AppHost.getRoot().handle(id);
    }
}
