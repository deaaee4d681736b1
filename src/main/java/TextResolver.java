public abstract class TextResolver
{
    public CharString result;

    public TextResolver()
    {
        this.result = new CharString( 0 );
    }

    public final CharString resolve( CharString arg4 )
    {
        String text = GameController.toJavaString( arg4 );
        this.result.appendText( this.translate( text ) );
        return this.result;
    }

    public abstract String translate( String arg1 );

}
