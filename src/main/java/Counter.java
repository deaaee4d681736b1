/**
 * Saved settings record, one class with two kinds. Kind 1 is the global settings record
 * (GameData.optionsRecord, AppHost.getOptionsRecord()): the language and the two option flags, sound (primary,
 * Preferences flag 0) and vibration (secondary, Preferences flag 1), plus the `enabled` default the
 * reset command gives both flags. Kind 2 is the profile's sub-record (Actor.counter): the two
 * category values of the versus board (GridSize). Both kinds save themselves to a DataStream.
 */
public final class Counter
{
    // 1 means "not known yet": the loader stores the first real language code it finds.
    private static short language = 1;

    public byte kind;
    public boolean enabled;
    public GridSize size;

    public Counter(int kind)
    {
        this.kind = (byte) kind;
        this.size = new GridSize();
        reset();
    }

    public static short getLanguage()
    {
        return language;
    }

    public static void setLanguage(short code)
    {
        language = code;
    }

    /**
     * Sound on or off, at once: off stops every sound, on lets sounds play again and restarts the
     * looping ones that were asked for meanwhile.
     */
    public static void setPrimaryEnabled(boolean on)
    {
        // The stored flag and the pool switch are set before the slots are resumed or stopped.
        GameLogic.preferences().setEnabled((byte) 0, on);
        SoundChannelPool.setEnabled(on);
        if (on)
            GameLogic.audioManager().resume();
        else
            GameLogic.audioManager().interrupt();
    }

    /** Vibration on or off (the Vibrator; off also stops a running vibration). */
    public static void setSecondaryEnabled(boolean on)
    {
        GameLogic.preferences().setEnabled((byte) 1, on);
        GameLogic.getFeedback().setEnabled(on);
    }

    public final void reset()
    {
        // Defaults: enabled is true and the board is 6 by 6. These hold until a saved section is
        // read.
        this.enabled = true;
        this.size.columns = 6;
        this.size.rows = 6;
    }

    /**
     * The profile this record belongs to; its counter is the one the game uses.
     */
    public final Actor getOwner()
    {
        // Returns the host's current player, whatever the kind of this record.
        return AppHost.getPlayer();
    }

    public final GridSize getSize()
    {
        return this.size;
    }

    // Kind 1 writes language, sound, vibration and enabled; kind 2 the two board values. read
    // mirrors it, and keeps the defaults when the section is missing (flag not set).
    public final void write(DataStream stream)
    {
        if (this.kind == 1)
        {
            Preferences prefs = GameLogic.preferences();
            // The field order here is the read order: a short, then three booleans for kind 1, or
            // two bytes for kind 2.
            stream.writeShort(language);
            stream.writeBoolean(prefs.isEnabled((byte) 0));
            stream.writeBoolean(prefs.isEnabled((byte) 1));
            stream.writeBoolean(this.enabled);
        }
        else
        {
            // The board values are read back unsigned, so only 0..255 survive a save and load.
            stream.writeLowByte(this.size.columns);
            stream.writeLowByte(this.size.rows);
        }
        // Marks the section as present. read keeps the defaults when this flag is unset.
        stream.setHasData(true);
    }

    public final void read(DataStream stream)
    {
        if (!stream.hasData)
            return;
        if (this.kind == 1)
        {
            // Language is shared by all records, so reading any kind 1 record replaces it.
            language = stream.readShort();
            // Loading applies the flags at once: sound is stopped or resumed and vibration
            // switched, not just stored.
            setPrimaryEnabled(stream.readBoolean());
            setSecondaryEnabled(stream.readBoolean());
            this.enabled = stream.readBoolean();
        }
        else
        {
            this.size.columns = stream.readUnsignedByte();
            this.size.rows = stream.readUnsignedByte();
        }
    }
}
