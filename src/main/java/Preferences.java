/**
 * On/off preferences of the session, indexed by a flag number: 0 sound (AppHost.isSoundOn), 1
 * vibration. All start on.
 */
public final class Preferences
{
    /**
     * Index 0 sound, 1 vibration; any other flag number throws.
     */
    public boolean[] flags = new boolean[] { true, true };

    public final boolean isEnabled(byte flag)
    {
        return this.flags[flag];
    }

    public final void setEnabled(byte flag, boolean on)
    {
        this.flags[flag] = on;
    }
}
