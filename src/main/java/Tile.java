/**
 * One entry of the 4-entry tile table built by GameLogic.newTiles(): a single int value.
 */
public final class Tile
{
    public final int value;

    public Tile(int value)
    {
        // Final: a tile's value never changes after construction.
        this.value = value;
    }
}
