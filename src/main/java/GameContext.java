/**
 * Gives the turn state machine (StateMachine) access to the in-game view: the play field whose piece
 * layer and status panel it updates, and the play screen it marks for redraw. The play screen fills
 * it when it opens (GameController.getContext() returns GameData.context).
 */
public final class GameContext
{
    /**
     * Both stay null until the play screen fills them when it opens.
     */
    public PlayField view;
    public PlayScreen screen;
}
