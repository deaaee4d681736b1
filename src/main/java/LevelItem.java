/**
 * One product of the store list (LevelScreen2): its SKU, rating, description, price text, caption
 * and picture, read from the store layout chunk.
 */
public final class LevelItem
{
    public CharString sku;
    public CharString rating;
    public CharString info;
    public CharString price;
    public CharString caption;
    public Painter picture;

    public LevelItem(CharString sku, CharString rating, CharString info, CharString price, CharString caption, Painter picture)
    {
        // References are kept as given, so the item shares the strings and picture with the
        // caller.
        this.sku = sku;
        this.rating = rating;
        this.info = info;
        this.price = price;
        this.caption = caption;
        this.picture = picture;
    }
}
