/**
 * The sound engine: the playback slots (slot 0 music, used by the sound controller; slot 1 sound
 * effects; slots 2 and 3 the two AudioChannels), the pool of loaded sounds, the on/off switch
 * and the volume. It is also the lock the sound code synchronizes on.
 *
 * Sound table: chunk 4 (id 32772) holds pairs of slots: slot 2k an Integer sound id, slot 2k+1
 * the sound (MediaPlayer kind 3, resource type 36). Ids without an entry play nothing.
 */
public final class AudioManager
{
    public static final int SOUND_TABLE = 32772;

    public MediaPlayer[] slots = GameController.newPlayers(4);
    public SoundChannelPool pool = new SoundChannelPool();
    public AudioChannels channels = new AudioChannels(this);
    public boolean soundEnabled = true;
    public boolean running = true;
    /** Set while a sound is being started (creating a player can take a while). */
    public boolean busy;
    /** Volume, 16.16 fixed point (65536 = full). */
    public int gain = 65536;

    public final MediaPlayer playerAt(int slot)
    {
        return this.slots[slot];
    }

    /** The sound with this id from the sound table, or null. */
    public final MediaPlayer track(int id)
    {
        final GameState table = GameController.openState(SOUND_TABLE);
        // Entries are pairs, and i + 1 < slotCount skips an odd trailing slot. The table is
        // searched from the start on every call.
        for (int i = 0; i + 1 < table.slotCount; i += 2)
        {
            final Object key = table.getSlot(i);
            // Keys that are not Integers are skipped, as is an entry whose id differs.
            if (key instanceof Integer && ((Integer) key).intValue() == id)
            {
                return (MediaPlayer) table.getSlot(i + 1);
            }
        }
        return null;
    }

    /** Plays sound effect id once on the effects slot; false when there is no such sound. */
    public final boolean play(int id)
    {
        final MediaPlayer sound = track(id);
        if (sound == null)
        {
            return false;
        }
        // Effects share slot 1, so a new effect replaces the one still playing.
        final MediaPlayer player = this.slots[1];
        player.setTrack(sound);
        player.setLooping(false);
        player.play();
        return true;
    }

    /** Stops every slot. */
    public final void interrupt()
    {
        for (int i = 0; i < this.slots.length; i++)
        {
            this.slots[i].stop();
        }
    }

    /** Starts again the looping sounds the slots hold (music, background channels). */
    public final void resume()
    {
        for (int i = 0; i < this.slots.length; i++)
        {
            final MediaPlayer player = this.slots[i];
            // Only looping players that hold a track and report state 0 are restarted. One-shot
            // effects are not replayed.
            if (player.track != null && player.looping && player.getState() == 0)
            {
                player.play();
            }
        }
    }

    /** Switching off stops all sounds and frees the loaded players (on exit). */
    public final void setRunning(boolean run)
    {
        this.running = run;
        if (!run)
        {
            // The slots are stopped first, then the sounds they may be playing are freed.
            interrupt();
            flushChannels();
        }
    }

    /** Frees every loaded sound; they are loaded again when next played. */
    public final void flushChannels()
    {
        // Same lock as the rest of the sound code, so the pool is not changed while a sound is
        // being started.
        synchronized (this)
        {
            final SoundChannel[] loaded = this.pool.channels;
            for (int i = 0; i < loaded.length; i++)
            {
                if (loaded[i] != null)
                {
                    loaded[i].release();
                    this.pool.remove(loaded[i]);
                }
            }
        }
    }

    public final void setGain(int value)
    {
        // The gain is stored, and every sound loaded now gets it. For example, 32768 is half
        // volume.
        this.gain = value;
        final SoundChannel[] loaded = this.pool.channels;
        for (int i = 0; i < loaded.length; i++)
        {
            if (loaded[i] != null)
            {
                loaded[i].setGain(value);
            }
        }
    }
}
