/**
 * Board theme: the palette that GameController.applySetup gives to the board's animations.
 */
public final class Setup
{
    /**
     * Only held here; GameController.applySetup passes it to the board's animations.
     */
    public Palette palette;
}
