/**
 * Told when an item of a ListenerScreen is chosen.
 */
public interface SelectionListener
{
    /**
     * Called with the sprite of the item that was chosen.
     */
    void onSelect(Sprite item);
}
