/**
 * Clipped 360 by 612 sprite group whose refresh calls onUpdate, empty by default; subclasses must
 * implement setPaused.
 */
public abstract class GameScreen2 extends SpriteGroup
{
    public GameScreen2()
    {
        this.clipToBounds = true;
        this.setSize( (short) 360, (short) 612 );
    }

    public void onUpdate()
    {
    }

    public abstract void setPaused( boolean paused );

    public final void refresh()
    {
        this.onUpdate();
    }
}
