/*
 * Holds Sprite items in a Vector that starts with capacity 0 and grows by 32 slots at a time;
 * getItem casts each element back to Sprite.
 */
import java.util.Vector;

public final class ItemList {
    public Vector items;

    private ItemList(int capacity, int increment) {
        this.items = new Vector(capacity, increment);
    }

    public ItemList() {
        this(0, 32);
    }

    public static int defaultCapacity() {
        return 0;
    }

    public final int size() {
        return this.items.size();
    }

    public final Sprite getItem(int index) {
        return (Sprite)this.items.elementAt(index);
    }
}
