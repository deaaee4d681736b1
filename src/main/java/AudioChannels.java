/**
 * Two background sound channels set by the game states (slot 0 the primary, slot 1 the secondary
 * one; the value says what is going on: 0 nothing, 3 a question, ...). A changed value starts
 * the looping sound with id (slot + 1) * 1000 + value from the AudioManager's sound table on
 * that channel's playback slot (slot 2 or 3); value 0, or an id without a sound, stops it.
 */
public final class AudioChannels
{
    public AudioManager owner;
    public int[] values = new int[2];

    public AudioChannels(AudioManager owner)
    {
        this.owner = owner;
    }

    public final void set(int slot, int value)
    {
        // An unchanged value does nothing, so a running loop is not restarted.
        if (this.values[slot] == value)
        {
            return;
        }
        this.values[slot] = value;
        final MediaPlayer player = this.owner.playerAt(2 + slot);
        // The sound id is (slot + 1) * 1000 + value. For example, slot 1 with value 3 looks up id
        // 2003.
        final MediaPlayer sound = value == 0 ? null : this.owner.track((slot + 1) * 1000 + value);
        if (sound == null)
        {
            // The value stays recorded even when nothing plays, so setting it again does not
            // retry.
            player.stop();
            return;
        }
        player.setTrack(sound);
        player.setLooping(true);
        player.play();
    }
}
