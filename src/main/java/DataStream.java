/**
 * Holds a fixed-size byte buffer with a single cursor shared by reads and writes, storing values
 * big-endian. A write that changes a byte sets dirty, and rewriting identical bytes leaves it
 * clear. Array writers prefix the elements with an int count, and the array readers consume that
 * prefix but loop by the caller's count. load and save move the hasData flag and the whole buffer
 * through another stream and then clear dirty. Positions are not checked, so reading or writing
 * past capacity throws ArrayIndexOutOfBoundsException.
 */
public final class DataStream
{
    public int capacity;
    public int position;
    public boolean dirty;
    public boolean hasData;
    public byte[] buffer;

    public DataStream( int capacity )
    {
        this.buffer = null;
        this.capacity = capacity;
        this.buffer = new byte[capacity];
    }

    public final void setHasData( boolean flag )
    {
        // dirty stays false only when the flag is unchanged and the stream was already clean;
        // hasData going from false to true on a clean stream sets dirty.
        this.dirty = this.hasData == flag && !this.dirty ? false : true;
        this.hasData = flag;
    }

    public final void writeByte( byte value )
    {
        int position = this.position;

        // Skipping identical bytes keeps dirty false when the same content is written again, while
        // the cursor still advances.
        if( this.buffer[position] != value )
        {
            this.buffer[position] = value;
            this.dirty = true;
        }

        this.position = position + 1;
    }

    public final void writeBoolean( boolean value )
    {
        if( value )
        {
            this.writeByte( (byte) 1 );
        }
        else
        {
            this.writeByte( (byte) 0 );
        }
    }

    public final void writeShort( short value )
    {
        // High byte first: 0x1234 writes 0x12 then 0x34.
        this.writeByte( (byte) ( value >> 8 ) );
        this.writeByte( (byte) ( value & 0xff ) );
    }

    public final void writeInt( int value )
    {
        // Two big-endian shorts: 0x01020304 writes bytes 01 02 03 04.
        this.writeShort( (short) ( value >> 16 ) );
        this.writeShort( (short) ( value & 0xffff ) );
    }

    public final void writeLowByte( int value )
    {
        // Only the low 8 bits are kept, so 0x1FF writes 0xFF.
        this.writeByte( (byte) ( value ) );
    }

    public final void writeBytes( byte[] values, int count )
    {
        // The count prefix takes 4 bytes, so writeBytes with count 3 advances the cursor by 7.
        this.writeInt( count );

        int i = 0;

        while( i < count )
        {
            this.writeByte( values[i] );
            ++i;
        }

    }

    public final void writeBooleans( boolean[] values, int count )
    {
        this.writeInt( count );

        int i = 0;

        while( i < count )
        {
            this.writeBoolean( values[i] );
            ++i;
        }

    }

    public final void writeShorts( short[] values, int count )
    {
        this.writeInt( count );

        int i = 0;

        while( i < count )
        {
            this.writeShort( values[i] );
            ++i;
        }

    }

    public final void writeInts( int[] values, int count )
    {
        this.writeInt( count );

        int i = 0;

        while( i < count )
        {
            this.writeInt( values[i] );
            ++i;
        }

    }

    public final byte readByte()
    {
        byte[] data = this.buffer;
        int index = this.position;
        this.position = index + 1;
        return data[index];
    }

    public final boolean readBoolean()
    {
        // Only byte 1 reads as true; 2 or -1 read as false.
        return this.readByte() == 1 ? true : false;
    }

    public final short readShort()
    {
        byte high = this.readByte();
        // The low byte is masked so its sign bit does not spread: bytes 0x01 and 0xFF give 0x01FF,
        // not -1.
        return (short) ( ( high << 8 ) | ( this.readByte() & 0xff ) );
    }

    public final int readInt()
    {
        short high = this.readShort();
        // The low short is masked for the same reason, so shorts 0x0001 and 0xFFFF give
        // 0x0001FFFF.
        return ( high << 16 ) | ( this.readShort() & 0xffff );
    }

    public final int readUnsignedByte()
    {
        return this.readByte() & 0xff;
    }

    public final void readBytes( byte[] values, int count )
    {
        // The stored count is read and discarded; the caller's count decides how many elements are
        // read, so it must match what was written.
        this.readInt();
        int i = 0;

        while( i < count )
        {
            values[i] = this.readByte();
            ++i;
        }

    }

    public final void readBooleans( boolean[] values, int count )
    {
        this.readInt();
        int i = 0;

        while( i < count )
        {
            values[i] = this.readBoolean();
            ++i;
        }

    }

    public final void readShorts( short[] values, int count )
    {
        this.readInt();
        int i = 0;

        while( i < count )
        {
            values[i] = this.readShort();
            ++i;
        }

    }

    public final void readInts( int[] values, int count )
    {
        this.readInt();
        int i = 0;

        while( i < count )
        {
            values[i] = this.readInt();
            ++i;
        }

    }

    public final void rewind()
    {
        this.position = 0;
    }

    public final int getSize()
    {
        // Returns capacity plus 4, e.g. 20 for a 16-byte stream.
        return 4 + this.capacity;
    }

    public final void load( DataStream source )
    {
        // Only this stream is rewound; source is read from its current position.
        this.rewind();
        this.setHasData( source.readInt() == 1 ? true : false );
        source.readBytes( this.buffer, this.capacity );
        // Cleared last, because setHasData may have set it although the buffer now matches the
        // source.
        this.dirty = false;
    }

    public final void save( DataStream target )
    {
        this.rewind();
        // The flag goes out as an int, 1 or 0, followed by the count-prefixed buffer; the target
        // marks itself dirty only if those bytes differ.
        target.writeInt( this.hasData ? 1 : 0 );
        target.writeBytes( this.buffer, this.capacity );
        this.dirty = false;
    }
}
