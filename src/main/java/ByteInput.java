import java.io.IOException;
import java.io.InputStream;

/**
 * Seekable big-endian byte reader over one resource pack file. Seeking forward skips bytes;
 * seeking backward closes the stream, opens the file again and skips from its start. A read
 * past the end of the file gives 0 bytes (a truncated pack reads as zeros instead of throwing).
 */
public final class ByteInput
{
    public String path;
    public InputStream stream;
    public int position;

    public ByteInput(String path)
    {
        this.path = path;
        reopen();
    }

    private void reopen()
    {
        // Any stream still open is closed before the file is opened again at position 0.
        close();
        this.stream = GameLogic.openResource(this.path);
        this.position = 0;
    }

    public final void close()
    {
        if (this.stream != null)
        {
            try
            {
                this.stream.close();
            }
            catch (IOException e)
            {
            }
            this.stream = null;
        }
    }

    public final void seek(int offset)
    {
        // Going backward, or after the stream was lost, the reader starts over from the start of
        // the file and skips forward.
        if (offset < this.position || this.stream == null)
        {
            reopen();
        }
        int left = offset - this.position;
        // skip() may skip fewer bytes than asked, and 0 at the end of the stream.
        while (left > 0 && this.stream != null)
        {
            long skipped;
            try
            {
                skipped = this.stream.skip(left);
            }
            catch (IOException e)
            {
                skipped = 0;
            }
            // When skip makes no progress, a single byte is read instead. At the end of the file
            // the loop stops, and position stays short of offset.
            if (skipped <= 0)
            {
                if (readRaw() < 0)
                {
                    break;
                }
                // readRaw has already advanced position, so only left is reduced here.
                skipped = 1;
            }
            else
            {
                this.position += (int) skipped;
            }
            left -= (int) skipped;
        }
    }

    private int readRaw()
    {
        int b = -1;
        if (this.stream != null)
        {
            try
            {
                b = this.stream.read();
            }
            catch (IOException e)
            {
                b = -1;
            }
        }
        if (b >= 0)
        {
            // position counts only bytes really read, which keeps seek's backward test correct.
            this.position++;
        }
        return b;
    }

    public final byte readByte()
    {
        int b = readRaw();
        // End of file or an error reads as 0, so readInt past the end gives 0.
        return b < 0 ? (byte) 0 : (byte) b;
    }

    /** Four bytes, most significant first. */
    public final int readInt()
    {
        int value = 0;
        for (int i = 0; i < 4; i++)
        {
            // The & 0xff keeps a negative byte from spreading its sign. For example, bytes 12 34
            // 56 78 give 0x12345678.
            value = value << 8 | readByte() & 0xff;
        }
        return value;
    }

    /** Fills len bytes at off and returns len; bytes past the end of the file are left 0. */
    public final int read(byte[] buffer, int off, int len)
    {
        int done = 0;
        while (done < len && this.stream != null)
        {
            int n;
            try
            {
                n = this.stream.read(buffer, off + done, len - done);
            }
            catch (IOException e)
            {
                n = -1;
            }
            if (n < 0)
            {
                break;
            }
            done += n;
            this.position += n;
        }
        // The tail that could not be read is zeroed, and len is always returned, so a short read
        // cannot be told apart.
        for (int i = done; i < len; i++)
        {
            buffer[off + i] = 0;
        }
        return len;
    }
}
