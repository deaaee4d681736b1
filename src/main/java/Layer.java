/**
 * One layer of the host's view stack (the host's `view` is the top one, `below` links down). A
 * layer holds the root sprite of a screen or dialog as its only child and passes the events that
 * bubble up from it, and the keys the host gives it, to the screen that owns it.
 */
public class Layer extends SpriteGroup
{
    public Layer below;
    public Screen screen;
    public Sprite content;

    public Layer()
    {
        // Without a host yet, the layer keeps its default bounds.
        SelectMenu host = GameController.getSelectMenu();
        if (host != null)
        {
            // Every layer covers the whole host screen.
            this.setBounds((short) 0, (short) 0, host.width, host.height);
        }
    }

    /** Swaps the shown sprite; null only removes the old one. */
    public final void setContent(Sprite content)
    {
        // The old sprite is detached only while it still belongs to this layer; one already moved
        // elsewhere is left alone.
        if (this.content != null && this.content.parent == this)
        {
            this.content.setOwner((SpriteGroup) null);
        }
        this.content = content;
        if (content != null)
        {
            content.setOwner(this);
        }
        this.invalidate();
    }

    /** Puts the layer on top of the host's view stack. */
    public final void show()
    {
        GameController.showDialog((byte) 1, this, -2);
    }

    /** Takes the layer out of the host's view stack, wherever it is. */
    public final void hide()
    {
        SelectMenu host = GameController.getSelectMenu();
        if (host == null)
        {
            return;
        }
        // The stack is linked from the top down, so a layer in the middle is unlinked through the
        // layer above it.
        if (host.view == this)
        {
            host.view = this.below;
        }
        else
        {
            for (Layer l = host.view; l != null; l = l.below)
            {
                if (l.below == this)
                {
                    l.below = this.below;
                    break;
                }
            }
        }
        // Cleared so that a hidden layer keeps no link into the stack and goes on top when shown
        // again.
        this.below = null;
        // Focus inside the hidden layer would point at sprites that are no longer shown.
        if (Sprite.focus != null && this.holds(Sprite.focus))
        {
            Sprite.focus = null;
        }
        host.refresh();
    }

    private boolean holds(Sprite sprite)
    {
        for (Sprite s = sprite; s != null; s = s.parent)
        {
            if (s == this)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * -111 tells the layer it was shown (value -2) or that a layer above it closed with a result:
     * the result goes to the screen as a command. Any other event goes to the screen.
     */
    public boolean handleEvent(Sprite source, int event, int value)
    {
        Screen owner = this.screen;
        if (owner == null)
        {
            // A layer without a screen reports every event as unhandled.
            return false;
        }
        if (event == -111)
        {
            // -2 (shown) and 0 carry no command; both are used up here.
            if (value != -2 && value != 0)
            {
                return owner.applyEffect(value);
            }
            return true;
        }
        return owner.onMessage(source, event, value);
    }
}
