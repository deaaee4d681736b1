import javax.microedition.lcdui.Image;

public final class PngImage extends Painter
{
    /** PNG chunk name "PLTE", two bytes per char as GameController.writeChars stores it. */
    private static final String PLTE = "\u504c\u5445";

    public Image image;
    public byte kind;

    public PngImage( int kind )
    {
        super();
        this.kind = ( (byte) kind );
        if( kind != 0 )
        {
            return;
        }
    }

    public final void readFrom( GameState data )
    {
        if( this.kind != 0 )
        {
            this.readCompressed( data );
        }
        else
        {
            this.readPlain( data );
        }
    }

    private static int readBytes( GameState data, int length, byte[] dest, int pos )
    {
        data.readInto( dest, pos, length );
        return pos + length;
    }

    private int readChunk( GameState data, int length, byte[] dest, int pos )
    {
        return PngImage.readBytes( data, length, dest, pos );
    }

    private void readPlain( GameState data )
    {
        int chunkLength = data.readInt();
        short paletteCount = data.readShort();
        short alphaLength = data.readShort();
        boolean keepData = data.readFlag();

        int len = 33;
        int paletteSize = paletteCount * 3;

        if( paletteCount > 0 )
        {
            paletteSize = paletteSize + 12;
            len = 33 + paletteSize;
        }

        if( alphaLength > 0 )
        {
            len = len + alphaLength + 12;
            chunkLength = chunkLength - ( alphaLength + 4 );
        }

        // The chunk names go through writeChars, which stores two bytes per char: the 8-byte PNG
        // signature plus the IHDR length and name make 16 bytes, IEND with its CRC makes 12.
        byte[] png = new byte[len + ( 4 + chunkLength - 21 + 12 + 4 )];

        int pos = this.readChunk( data, 17, png, GameController.writeChars( "\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", png, 0 ) ) + paletteSize;
        if( alphaLength > 0 )
        {
            png[pos] = 0;
            png[pos + 1] = 0;
            png[pos + 2] = ( ( byte ) ( alphaLength >>> 8 ) );
            png[pos + 3] = ( ( byte ) ( alphaLength & 0x00ff ) );
            pos = this.readChunk( data, alphaLength + 4, png, GameController.writeChars( "\u7452\u4e53", png, pos + 4 ) );
        }

        pos = this.readChunk( data, 4, png, pos );
        pos = this.readChunk( data, chunkLength - 21, png, GameController.writeChars( "\u4944\u4154", png, pos ) );
        GameController.writeChars( "\u0000\u0000\u4945\u4e44\uae42\u6082", png, pos );

        byte[] palette = GameController.asBytes( data.fetchValue( (byte) 33, false, false ) );
        palette = GameController.sameBytes( palette );

        if( palette != null )
        {
            this.applyImageData( png, PngImage.withPaletteCrc( palette ) );
        }
        else
        {
            this.applyImageData( png, null );
        }

        if( !keepData )
        {
            png = null;
        }

        this.payload = png;
    }

    private void readCompressed( GameState data )
    {
        Painter from = GameController.asPainter( data.fetchValue( (byte) 21, true, false ) );
        this.copyFrom( from );

        byte[] palette = GameController.asBytes( data.fetchValue( (byte) 33, false, false ) );
        palette = GameController.sameBytes( palette );
        this.loadPayload( from, palette );
    }

    private void setImageData( byte[] png, byte[] palette )
    {
        if( palette != null )
        {
            int count = palette.length - 4;
            png[33] = 0;
            png[34] = 0;
            png[35] = ( ( byte ) ( count >>> 8 ) );
            png[36] = ( ( byte ) ( count & 0x00ff ) );

            GameController.writeChars( PngImage.PLTE, png, 37 );
            System.arraycopy( palette, 0, png, 41, palette.length );

        }

        Image created = Image.createImage( png, 0, png.length );
        this.width = (short) created.getWidth();
        this.height = (short) created.getHeight();
        this.image = created;
    }

    private void applyImageData( byte[] png, byte[] palette )
    {
        this.setImageData( png, palette );
    }

    private void restorePayload( Painter from, byte[] palette )
    {
        this.copyPayload( from, palette );
    }

    private void loadPayload( Painter from, byte[] palette )
    {
        this.restorePayloadAlt( from, palette );
    }

    private void copyPayload( Painter from, byte[] palette )
    {
        palette = PngImage.withPaletteCrc( palette );
        this.applyImageData( from.payload, palette );
        this.payload = null;
    }

    private void restorePayloadAlt( Painter from, byte[] palette )
    {
        this.restorePayload( from, palette );
    }

    private void copyFrom( Painter from )
    {
        this.copySize( from );
    }

    private void copySize( Painter from )
    {
        this.width = from.getWidth();
        this.height = from.getHeight();
    }

    public final Image getImage()
    {
        return this.image;
    }

    /**
     * Returns the palette followed by its 4-byte PNG CRC, which covers the chunk name "PLTE" and
     * the palette bytes.
     */
    private static byte[] withPaletteCrc( byte[] palette )
    {
        if( palette == null )
        {
            return null;
        }
        int count = palette.length;
        byte[] chunk = new byte[count + 4];
        GameController.writeChars( PngImage.PLTE, chunk, 0 );
        System.arraycopy( palette, 0, chunk, 4, count );
        long crc = GameLogic.crc32( chunk, 0, count + 4 );
        byte[] result = new byte[count + 4];
        System.arraycopy( palette, 0, result, 0, count );
        result[count] = (byte) ( crc >>> 24 );
        result[count + 1] = (byte) ( crc >>> 16 );
        result[count + 2] = (byte) ( crc >>> 8 );
        result[count + 3] = (byte) crc;
        return result;
    }
}
