public final class DataStream
{
    public int capacity;
    public int position;
    public boolean dirty;
    public boolean flag;
    public byte[] buffer;

    public DataStream( int arg2 )
    {
        this.buffer = null;
        this.capacity = arg2;
        this.buffer = new byte[arg2];
    }

    public final void setFlag( boolean arg2 )
    {
        boolean dirty = this.flag == arg2 && !this.dirty ? false : true;
        this.dirty = dirty;
        this.flag = arg2;
    }

    public final void writeByte( byte arg3 )
    {
        int position = this.position;

        if( this.buffer[position] != arg3 )
        {
            this.buffer[position] = arg3;
            this.dirty = true;
        }

        this.position = position + 1;
    }

    public final void writeBoolean( boolean arg2 )
    {
        if( arg2 )
        {
            this.writeByte( (byte) 1 );
        }
        else
        {
            this.writeByte( (byte) 0 );
        }
    }

    public final void writeShort( short arg2 )
    {
        this.writeByte( (byte) ( arg2 >> 8 ) );
        this.writeByte( (byte) ( arg2 & 0xff ) );
    }

    public final void writeInt( int arg2 )
    {
        this.writeShort( (short) ( arg2 >> 16 ) );
        this.writeShort( (short) ( arg2 & 0xffff ) );
    }

    public final void writeLowByte( int arg2 )
    {
        this.writeByte( (byte) ( arg2 ) );
    }

    public final void writeBytes( byte[] arg4, int arg5 )
    {
        this.writeInt( arg5 );

        int len = 0;

        while( len < arg5 )
        {
            this.writeByte( arg4[len] );
            ++len;
        }

    }

    public final void writeBooleans( boolean[] arg4, int arg5 )
    {
        this.writeInt( arg5 );

        int len = 0;

        while( len < arg5 )
        {
            this.writeBoolean( arg4[len] );
            ++len;
        }

    }

    public final void writeShorts( short[] arg4, int arg5 )
    {
        this.writeInt( arg5 );

        int len = 0;

        while( len < arg5 )
        {
            this.writeShort( arg4[len] );
            ++len;
        }

    }

    public final void writeInts( int[] arg4, int arg5 )
    {
        this.writeInt( arg5 );

        int len = 0;

        while( len < arg5 )
        {
            this.writeInt( arg4[len] );
            ++len;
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
        return this.readByte() == 1 ? true : false;
    }

    public final short readShort()
    {
        byte high = this.readByte();
        return (short) ( ( high << 8 ) | ( this.readByte() & 0xff ) );
    }

    public final int readInt()
    {
        short high = this.readShort();
        return ( high << 16 ) | ( this.readShort() & 0xffff );
    }

    public final int readUnsignedByte()
    {
        return this.readByte() & 0xff;
    }

    public final void readBytes( byte[] arg4, int arg5 )
    {
        this.readInt();
        int i = 0;

        while( i < arg5 )
        {
            arg4[i] = this.readByte();
            ++i;
        }

    }

    public final void readBooleans( boolean[] arg4, int arg5 )
    {
        this.readInt();
        int i = 0;

        while( i < arg5 )
        {
            arg4[i] = this.readBoolean();
            ++i;
        }

    }

    public final void readShorts( short[] arg4, int arg5 )
    {
        this.readInt();
        int i = 0;

        while( i < arg5 )
        {
            arg4[i] = this.readShort();
            ++i;
        }

    }

    public final void readInts( int[] arg4, int arg5 )
    {
        this.readInt();
        int i = 0;

        while( i < arg5 )
        {
            arg4[i] = this.readInt();
            ++i;
        }

    }

    public final void rewind()
    {
        this.position = 0;
    }

    public final int getSize()
    {
        return 4 + this.capacity;
    }

    public final void load( DataStream arg3 )
    {
        this.rewind();
        boolean flag = arg3.readInt() == 1 ? true : false;
        this.setFlag( flag );
        arg3.readBytes( this.buffer, this.capacity );
        this.dirty = false;
    }

    public final void save( DataStream arg3 )
    {
        this.rewind();
        int value = this.flag ? 1 : 0;
        arg3.writeInt( value );
        arg3.writeBytes( this.buffer, this.capacity );
        this.dirty = false;
    }
}
