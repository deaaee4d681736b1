/**
 * Text screen (help, chunk 9; GameController.buildItem -37): a DialogScreen whose chunk holds a
 * TextView among its slots. While the text is longer than its view, the up and down keys scroll
 * it by a line, as its arrows do; the list below holds the back entry.
 */
public class InfoScreen extends DialogScreen
{
    public InfoScreen(int type, int key)
    {
        super(type, key);
    }

    /** The first TextView among the chunk's slots, or null. */
    public final TextView textView()
    {
        // content is null before the chunk is in place; the result is then null.
        for (int i = 0; this.content != null && i < this.content.slotCount; i++)
        {
            if (this.content.getSlot(i) instanceof TextView)
            {
                return (TextView) this.content.getSlot(i);
            }
        }
        return null;
    }

    public boolean onMessage(Sprite source, int event, int value)
    {
        final TextView view = this.textView();
        // Keys scroll only while the arrows are shown, that is, while the text overflows;
        // otherwise they go on to the list.
        if (event == -119 && (value == 1 || value == 2) && this.isActive() && view != null
                && view.prevArrow != null && view.prevArrow.visible)
        {
            // Up acts as a click on the previous arrow, down as one on the next.
            return view.handleEvent(value == 1 ? view.prevArrow : view.nextArrow, -125, 1);
        }
        return super.onMessage(source, event, value);
    }
}
