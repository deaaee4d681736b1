public abstract class GameScreen2 extends SpriteGroup
{
    public GameScreen2()
    {
        this.clipToBounds = true;
        this.setSize( (short) 0x168, (short) 0x264 );
    }

    public void onUpdate()
    {
    }

    public abstract void setPaused( boolean arg1 );

    public final void refresh()
    {
        this.onUpdate();
    }
}
