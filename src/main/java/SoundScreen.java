/**
 * The sound prompt shown on top of the start-up screens: the chosen item runs its own action (the
 * sound switch), then the prompt gives way to the screen below (-79).
 */
public final class SoundScreen extends DialogScreen
{
    public SoundScreen(int type, int key)
    {
        super(type, key);
    }

    public final boolean applyEffect(int command)
    {
        if (command == -106 && this.isActive())
        {
            // The item's own action runs first; the prompt closes only if it is still the current
            // screen and active afterwards.
            super.applyEffect(command);
            if (ScreenDispatcher.current() == this && this.phase == PHASE_ACTIVE)
            {
                return super.applyEffect(-79);
            }
            return true;
        }
        return super.applyEffect(command);
    }
}
