/**
 * Two-sided resource sprite: a front and a back group whose first child is a Picture
 * (GameLogic.applyFrame sets the same frame image on both sides).
 */
public final class Entity
{
    /**
     * The first child of each group must be a Picture for GameLogic.applyFrame.
     */
    public SpriteGroup front;
    public SpriteGroup back;
}
