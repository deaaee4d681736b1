/**
 * A text wrapped for measuring and drawing (GameController.glyphsOf / GameLogic.textItemOf).
 */
public final class TextItem
{
    public CharString text;

    public TextItem(CharString text)
    {
        // Holds the text as given; nothing is measured here.
        this.text = text;
    }
}
