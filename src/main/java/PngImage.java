import javax.microedition.lcdui.Image;

public final class PngImage extends Painter
{
    public Image image;
    public byte kind;

    public PngImage( int arg2 )
    {
        super();
        this.kind = ( (byte) arg2 );
        if( arg2 != 0 )
        {
            return;
        }
    }

    public final void readFrom( GameState arg4 )
    {
        if( this.kind != 0 )
        {
            this.readCompressed( arg4 );
        }
        else
        {
            this.readPlain( arg4 );
        }
    }

    private static int readBytes( GameState arg2, int arg3, byte[] arg4, int arg5 )
    {
        arg2.readInto( arg4, arg5, arg3 );
        return arg5 + arg3;
    }

    private int readChunk( GameState arg2, int arg3, byte[] arg4, int arg5 )
    {
        return PngImage.readBytes( arg2, arg3, arg4, arg5 );
    }

    private void readPlain( GameState arg11 )
    {
        int chunkLength = arg11.readInt();
        short paletteCount = arg11.readShort();
        short alphaLength = arg11.readShort();
        boolean keepData = arg11.readFlag();

        int len = 33;
        int buf = paletteCount * 3;

        if( paletteCount > 0 )
        {
            buf = buf + 12;
            len = 33 + buf;
        }

        if( alphaLength > 0 )
        {
            len = len + alphaLength + 12;
            chunkLength = chunkLength - ( alphaLength + 4 );
        }

        byte[] data = new byte[len + ( 4 + chunkLength - 21 + 10 + 4 )];

        int pos = this.readChunk( arg11, 17, data, GameController.writeTag( "", data, 0 ) ) + buf;
        if( alphaLength > 0 )
        {
            data[pos] = 0;
            data[pos + 1] = 0;
            data[pos + 2] = ( ( byte ) ( alphaLength >>> 8 ) );
            data[pos + 3] = ( ( byte ) ( alphaLength & 0x00ff ) );
            pos = this.readChunk( arg11, alphaLength + 4, data, GameController.writeTag( "", data, pos + 4 ) );
        }

        pos = this.readChunk( arg11, 4, data, pos );
        pos = this.readChunk( arg11, chunkLength - 21, data, GameController.writeTag( "", data, pos ) );
        GameController.writeTag( "", data, pos );

        byte[] values = arg11.readValue( (byte) 33, false, false );
        values = GameController.copyBytes( values );

        if( values != null )
        {
            this.applyImageData( data, GameLogic.crc32( values ) );
        }
        else
        {
            this.applyImageData( data, null );
        }

        if( !keepData )
        {
            data = null;
        }

        this.payload = data;
    }

    private void readCompressed( GameState arg7 )
    {
        Painter from = GameController.readPainter( arg7.readValue( (byte) 21, true, false ) );
        this.copyFrom( from );

        byte[] values = arg7.readValue( (byte) 33, false, false );
        values = GameController.copyBytes( values );
        this.loadPayload( from, values );
    }

    private void setImageData( byte[] arg5, byte[] arg6 )
    {
        if( arg6 != null )
        {
            int count = arg6.length - 4;
            arg5[33] = 0;
            arg5[34] = 0;
            arg5[35] = ( ( byte ) ( count >>> 8 ) );
            arg5[36] = ( ( byte ) ( count & 0x00ff ) );

            GameController.writeTag( "", arg5, 37 );
            System.arraycopy( arg6, 0, arg5, 41, arg6.length );

        }

        Image header = Image.createImage( arg5, 0, arg5.length );
        short val = (short) header.getWidth();
        this.width = val;
        val = (short) header.getHeight();
        this.height = val;
        this.image = header;
    }

    private void applyImageData( byte[] arg1, byte[] arg2 )
    {
        this.setImageData( arg1, arg2 );
    }

    private void restorePayload( Painter arg1, byte[] arg2 )
    {
        this.copyPayload( arg1, arg2 );
    }

    private void loadPayload( Painter arg1, byte[] arg2 )
    {
        this.restorePayloadAlt( arg1, arg2 );
    }

    private void copyPayload( Painter arg1, byte[] arg2 )
    {
        arg2 = GameLogic.crc32( arg2 );
        this.applyImageData( arg1.payload, arg2 );
        this.payload = null;
    }

    private void restorePayloadAlt( Painter arg1, byte[] arg2 )
    {
        this.restorePayload( arg1, arg2 );
    }

    private void copyFrom( Painter arg1 )
    {
        this.copySize( arg1 );
    }

    private void copySize( Painter arg3 )
    {
        this.width = arg3.getWidth();
        this.height = arg3.getHeight();
    }

    public final Image getImage()
    {
        return this.image;
    }
}
