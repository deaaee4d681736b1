/**
 * A menu-list screen whose back key runs its own command (when the command controller knows it),
 * and with autoHighlight a highlight box follows the selected item of the menu list.
 */
public class MenuBase extends DialogScreen
{
    /** Colour of the highlight box (0xRRGGBB). */
    public static final int HIGHLIGHT_COLOR = 0x2F5FA8;

    /**
     * Command that applyEffect() hands to the root when command -107 arrives.
     */
    public int backCommand;
    public boolean autoHighlight;

    public MenuBase(int type, int key, int backCommand, boolean autoHighlight)
    {
        super(type, key);
        this.backCommand = backCommand;
        this.autoHighlight = autoHighlight;
    }

    /** Width of the highlight box; 0 takes the item's width. */
    public short highlightWidth()
    {
        return 0;
    }

    /** Height of the highlight box; 0 takes the item's height. */
    public short highlightHeight()
    {
        return 0;
    }

    public void load()
    {
        super.load();
        // The box is built only on the first load; later loads reuse it, since unload() only
        // detaches and hides it.
        if (this.highlight == null)
        {
            ShapeSprite box = new ShapeSprite(1);
            box.color = HIGHLIGHT_COLOR;
            box.visible = false;
            this.highlight = box;
        }
    }

    public void unload()
    {
        if (this.highlight != null)
        {
            // The box is detached and hidden but kept, so the next load() finds it non-null and
            // reuses it.
            this.highlight.setOwner((SpriteGroup) null);
            this.highlight.visible = false;
        }
        super.unload();
    }

    public void refresh()
    {
        super.refresh();
        if (this.autoHighlight && this.menuList != null && this.menuList.size() > 0)
        {
            int index = this.savedIndex;
            // A saved index outside the list, such as -1, falls back to the first item.
            if (index < 0 || index >= this.menuList.size())
            {
                index = 0;
            }
            this.placeHighlight(this.menuList.itemAt(index));
        }
    }

    /** Puts the highlight box behind the item, sized by highlightWidth()/highlightHeight(). */
    public final void placeHighlight(Sprite item)
    {
        Sprite box = this.highlight;
        if (box == null || item == null)
        {
            return;
        }
        SpriteGroup group = item.parent;
        // The box is reparented only when the item sits in another group, so repeated calls do not
        // add it twice. A null group just detaches it.
        if (box.parent != group)
        {
            box.setOwner(group);
            if (group != null)
            {
                group.addFirstChild(box);
            }
        }
        short w = this.highlightWidth();
        short h = this.highlightHeight();
        if (w == 0)
        {
            w = item.width;
        }
        if (h == 0)
        {
            h = item.height;
        }
        // Example: with both sizes 0, an item 120 by 24 gets a 120 by 24 box at the item's x, y.
        box.setBounds(item.x, item.y, w, h);
        box.setVisible(true);
    }

    public boolean onMessage(Sprite source, int event, int value)
    {
        boolean used = super.onMessage(source, event, value);
        // Only a ToggleControl in this menu list's viewport moves the box. Super sees the event
        // first, and its result is returned unchanged.
        if (this.autoHighlight && event == -127 && value == 1 && source instanceof ToggleControl
                && this.menuList != null && source.parent != null && this.menuList.viewport == source.parent)
        {
            this.placeHighlight(source);
        }
        return used;
    }

    public boolean applyEffect(int command)
    {
        // If the root does not handle backCommand, -107 falls through to the default handling.
        if (command == -107 && AppHost.getRoot().handle(this.backCommand))
        {
            return true;
        }
        return super.applyEffect(command);
    }
}
