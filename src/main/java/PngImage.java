import javax.microedition.lcdui.Image;

public final class PngImage extends Painter
{
    /** PNG chunk name "PLTE", two bytes per char as writeTag stores it. */
    private static final String PLTE = "\u504c\u5445";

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

        // The chunk names go through writeTag, which stores two bytes per char: the 8-byte PNG
        // signature plus the IHDR length and name make 16 bytes, IEND with its CRC makes 12.
        byte[] data = new byte[len + ( 4 + chunkLength - 21 + 12 + 4 )];

        int pos = this.readChunk( arg11, 17, data, GameController.writeChars( "\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", data, 0 ) ) + buf;
        if( alphaLength > 0 )
        {
            data[pos] = 0;
            data[pos + 1] = 0;
            data[pos + 2] = ( ( byte ) ( alphaLength >>> 8 ) );
            data[pos + 3] = ( ( byte ) ( alphaLength & 0x00ff ) );
            pos = this.readChunk( arg11, alphaLength + 4, data, GameController.writeChars( "\u7452\u4e53", data, pos + 4 ) );
        }

        pos = this.readChunk( arg11, 4, data, pos );
        pos = this.readChunk( arg11, chunkLength - 21, data, GameController.writeChars( "\u4944\u4154", data, pos ) );
        GameController.writeChars( "\u0000\u0000\u4945\u4e44\uae42\u6082", data, pos );

        byte[] values = GameController.asBytes( arg11.fetchValue( (byte) 33, false, false ) );
        values = GameController.sameBytes( values );

        if( values != null )
        {
            this.applyImageData( data, PngImage.withPaletteCrc( values ) );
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
        Painter from = GameController.asPainter( arg7.fetchValue( (byte) 21, true, false ) );
        this.copyFrom( from );

        byte[] values = GameController.asBytes( arg7.fetchValue( (byte) 33, false, false ) );
        values = GameController.sameBytes( values );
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

            GameController.writeChars( PngImage.PLTE, arg5, 37 );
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
        arg2 = PngImage.withPaletteCrc( arg2 );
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

    /**
     * Returns the palette followed by its 4-byte PNG CRC, which covers the chunk name "PLTE" and
     * the palette bytes.
     */
    private static byte[] withPaletteCrc( byte[] arg1 )
    {
        if( arg1 == null )
        {
            return null;
        }
        int count = arg1.length;
        byte[] chunk = new byte[count + 4];
        GameController.writeChars( PngImage.PLTE, chunk, 0 );
        System.arraycopy( arg1, 0, chunk, 4, count );
        long crc = GameLogic.crc32( chunk, 0, count + 4 );
        byte[] result = new byte[count + 4];
        System.arraycopy( arg1, 0, result, 0, count );
        result[count] = (byte) ( crc >>> 24 );
        result[count + 1] = (byte) ( crc >>> 16 );
        result[count + 2] = (byte) ( crc >>> 8 );
        result[count + 3] = (byte) crc;
        return result;
    }
}
