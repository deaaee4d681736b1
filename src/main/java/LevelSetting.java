/**
 * A 0..255 level setting kept in the session (GameLogic.levelSetting()); GameLogic moves it in steps
 * of 51.
 */
public final class LevelSetting
{
    /**
     * Starts at the top; steps of 51 give six levels, 0, 51, 102, 153, 204 and 255.
     */
    public short value = 255;

    public final void setValue(short value)
    {
        // Steps past either end stop at 0 or 255.
        if (value < 0)
            value = 0;
        else if (value > 255)
            value = 255;
        this.value = value;
    }
}
