/**
 * Passes a subclass's translation of the given text to appendText on one result buffer, created
 * once and returned on every call.
 */
public abstract class TextResolver
{
    public CharString result;

    public TextResolver()
    {
        this.result = new CharString( 0 );
    }

    public final CharString resolve( CharString source )
    {
        this.result.appendText( this.translate( GameController.toJavaString( source ) ) );
        return this.result;
    }

    public abstract String translate( String text );

}
