/**
 * Media object with one role per kind (chosen by the constructor, as in GameLogic(int)):
 * <ul>
 * <li>kind 1, a playback slot of the AudioManager (GameController.newPlayers): setTrack, play,
 *     stop, setLooping, setNext (the sound to play when the current one ends), getState;</li>
 * <li>kind 2, a text style (resource type 83): a bitmap font (TableBase) with its glyph image
 *     (setPainter swaps the image, e.g. for another colour), the height of a glyph row and the gap
 *     between lines. Stored form: the font value, the glyph image value, a variable-length short
 *     row height, a byte line gap;</li>
 * <li>kind 3, a sound (resource type 36): MIME type and bytes. Stored form: a byte type
 *     (0 MIDI, 1 WAV, 2 AMR), an int length, then the bytes.</li>
 * </ul>
 */
public final class MediaPlayer
{
    public byte kind;

    // kind 2: text style
    public TableBase font;
    public Surface glyphs;
    public short rowHeight;
    public byte gap;

    // kind 3: sound
    public String mimeType;
    public byte[] data;
    /** The channel that plays this sound, if it was loaded. */
    public SoundChannel owner;

    // kind 1: playback slot
    public MediaPlayer track;
    public MediaPlayer next;
    public boolean looping;
    public SoundChannel channel;

    public MediaPlayer(int kind)
    {
        this.kind = (byte) kind;
    }

    public final void read(GameState state)
    {
        if (this.kind == 2)
        {
            // The font is read before the glyph image, and setPainter comes last because it needs
            // font.records.
            this.font = (TableBase) state.fetchValue((byte) 0, true, false);
            final Painter image = (Painter) state.fetchValue((byte) 0, true, false);
            this.rowHeight = state.readShort();
            this.gap = state.readByte();
            setPainter(image);
        }
        else if (this.kind == 3)
        {
            final byte type = state.readByte();
            if (type == 0)
            {
                this.mimeType = "audio/midi";
            }
            else if (type == 1)
            {
                this.mimeType = "audio/x-wav";
            }
            else
            {
                // Any type other than 0 and 1 is taken as AMR.
                this.mimeType = "audio/amr";
            }
            // The int length comes first, then exactly that many bytes.
            this.data = state.readBytes(state.readInt());
        }
    }

    /** A text style with the same font and glyph image, which can be changed on its own. */
    public final MediaPlayer copy()
    {
        // Only the text-style fields are copied; font and glyph sheet are shared, and setPainter
        // on the copy builds a new sheet, leaving the original's alone.
        final MediaPlayer style = new MediaPlayer(this.kind);
        style.font = this.font;
        style.glyphs = this.glyphs;
        style.rowHeight = this.rowHeight;
        style.gap = this.gap;
        return style;
    }

    /** Uses image as the glyph sheet; its frames are the font's glyph records. */
    public final void setPainter(Painter image)
    {
        this.glyphs = new Surface(image, this.font.records);
    }

    /** Height of a glyph row, without the gap between lines. */
    public final short lineHeight()
    {
        return this.rowHeight;
    }

    /** Extra space between two lines. */
    public final byte lineGap()
    {
        return this.gap;
    }

    /** Width of length characters of text from start (length -1: to the end). */
    public final int textWidth(CharString text, int start, int length)
    {
        return this.font.evaluateAt(this.glyphs, text, start, length, true, true);
    }

    /** Draws length characters of text from start (length -1: to the end), pen (top-left) at x, y. */
    public final void drawText(Painter painter, CharString text, int start, int length, short x, short y)
    {
        this.font.applyTo(this.glyphs, painter, text, x, y, start, length);
    }

    public final void setTrack(MediaPlayer sound)
    {
        // A new track stops the current sound; setting the same track again keeps it playing.
        if (sound != this.track)
        {
            stop();
            this.track = sound;
        }
    }

    /**
     * The sound this slot plays; a slot without one returns itself (its owner is null), so
     * currentSound().owner is always the channel of the slot's sound, or null.
     */
    public final MediaPlayer currentSound()
    {
        return this.track != null ? this.track : this;
    }

    public final void setLooping(boolean loop)
    {
        this.looping = loop;
    }

    public final void setNext(MediaPlayer sound)
    {
        this.next = sound;
    }

    public final void play()
    {
        final AudioManager audio = GameLogic.audioManager();
        // Pool and channel changes all happen under the audio manager's lock.
        synchronized (audio)
        {
            final MediaPlayer sound = this.track;
            // No track, sound switched off or audio not running: play does nothing.
            if (sound == null || !audio.soundEnabled || !audio.running)
            {
                return;
            }
            SoundChannel ch = sound.owner;
            if (ch != null && ch.player == null)
            {
                // Released (taken for another sound, or it failed): it gets a new pool place.
                audio.pool.remove(ch);
                ch = null;
            }
            if (ch == null)
            {
                final int index = audio.pool.findChannel(true, sound.mimeType);
                // A negative index means no pool place, and the sound is not played.
                if (index < 0)
                {
                    return;
                }
                ch = new SoundChannel(sound.data, sound.mimeType);
                audio.pool.assign(ch, index);
                // Kept on the sound, so a later play reuses this channel, from this slot or
                // another.
                sound.owner = ch;
            }
            // A slot drives one channel at a time; moving to another channel stops the old one.
            if (this.channel != null && this.channel != ch)
            {
                this.channel.stop();
            }
            this.channel = ch;
            ch.listener = this;
            audio.busy = true;
            if (!ch.start(this.looping, audio.gain))
            {
                // A failed start leaves the slot without a channel, so getState reports 0.
                this.channel = null;
            }
            audio.busy = false;
        }
    }

    public final void stop()
    {
        if (this.channel != null)
        {
            this.channel.stop();
            // The listener is cleared, so a late end from this channel no longer reaches the slot.
            this.channel.listener = null;
            this.channel = null;
        }
    }

    /** 1 while the slot's sound is playing, else 0. */
    public final short getState()
    {
        return (short) (this.channel != null && this.channel.isPlaying() ? 1 : 0);
    }

    /** Called by the channel when its sound reaches the end; plays the queued next sound. */
    public final void onEnd(SoundChannel ch)
    {
        // Ends from a channel the slot no longer plays, or of a looping sound, are ignored.
        if (ch != this.channel || this.looping)
        {
            return;
        }
        this.channel = null;
        ch.listener = null;
        if (this.next != null)
        {
            // The queued sound is used once: next is cleared before play so it does not repeat.
            this.track = this.next;
            this.next = null;
            // The replay keeps the slot's looping setting.
            play();
        }
    }
}
