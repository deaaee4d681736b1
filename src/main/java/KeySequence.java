/**
 * One of the 24 cheat/debug codes that KeySequenceDetector matches after its trigger sequence:
 * a fixed prefix of keys followed by `digits` digit keys (internal keys 17..26 = 0..9). A code
 * without digits is a switch that the full prefix toggles; a code with digits takes the number
 * typed (apply). isActive() tells whether the code is in effect.
 */
public final class KeySequence
{
    public int index;
    public int[] keys;
    public int digits;
    public boolean active;
    /**
     * Used only by codes with digits; a switch keeps 0.
     */
    public int value;

    public KeySequence(int index, int[] keys, int digits)
    {
        this.index = index;
        this.keys = keys;
        this.digits = digits;
    }

    public final int index()
    {
        return this.index;
    }

    public final int[] keys()
    {
        return this.keys;
    }

    /** Length of the fixed prefix. */
    public final int length()
    {
        return this.keys.length;
    }

    public final int digits()
    {
        return this.digits;
    }

    public final boolean isSwitch()
    {
        return this.digits == 0;
    }

    /**
     * Each full entry of the prefix flips the switch, so entering it twice turns it off.
     */
    public final void toggle()
    {
        this.active = !this.active;
    }

    /**
     * A new number replaces the old one; the code stays active until reset.
     */
    public final void apply(int number)
    {
        this.value = number;
        this.active = true;
    }

    /**
     * Clears both the state and the number.
     */
    public final void reset()
    {
        this.active = false;
        this.value = 0;
    }

    public final boolean isActive()
    {
        return this.active;
    }
}
