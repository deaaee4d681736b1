/**
 * Handle of a loaded scene model (ModelView): the resource stream slot that holds it. release()
 * drops one use of the slot; reset() detaches and clears it.
 */
public final class Model
{
    public StreamSlot slot;

    public Model(StreamSlot slot)
    {
        this.slot = slot;
        // Each Model holds one use of the slot from construction on; release() gives it back.
        slot.enter();
    }

    public final void release()
    {
        this.slot.exit();
    }

    public final void reset()
    {
        this.slot.reset();
    }
}
