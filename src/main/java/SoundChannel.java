import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One loaded sound: an MMAPI Player made from a sound's bytes. SoundChannelPool limits how many
 * exist per MIME type; mimeType is one of the literals "audio/midi", "audio/x-wav" and
 * "audio/amr" (the pool compares them with ==). A released channel has no player; it is made
 * again on the next start.
 */
public final class SoundChannel implements PlayerListener
{
    public String mimeType;
    public byte[] data;
    public Player player;
    /** Taken out of the pool while it was still playing: it is released when it stops. */
    public boolean reserved;
    /** The playback slot to tell when the sound ends. */
    public MediaPlayer listener;

    public SoundChannel(byte[] data, String mimeType)
    {
        this.data = data;
        this.mimeType = mimeType;
    }

    /** Starts the sound, looping forever when loop is set; false when the device cannot play it. */
    public final boolean start(boolean loop, int gain)
    {
        try
        {
            if (this.player == null)
            {
                // Built once and reused until release(); realize and prefetch run here, so later
                // starts reuse the loaded player.
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.mimeType);
                this.player.addPlayerListener(this);
                this.player.realize();
                this.player.prefetch();
            }
            // A sound that is still playing is stopped before the rewind, so start always plays
            // from the beginning.
            if (this.player.getState() == Player.STARTED)
            {
                this.player.stop();
            }
            this.player.setMediaTime(0);
            // A loop count of -1 repeats forever in MMAPI; 1 plays the sound once.
            this.player.setLoopCount(loop ? -1 : 1);
            setGain(gain);
            this.player.start();
            return true;
        }
        catch (Exception e)
        {
            // On any failure the player is dropped, so the next start builds it again.
            release();
            return false;
        }
    }

    public final void stop()
    {
        if (this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch (Exception e)
            {
            }
        }
        // A reserved channel has left the pool, so stopping it also closes its player.
        if (this.reserved)
        {
            release();
        }
    }

    public final boolean isPlaying()
    {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    /** gain is 16.16 fixed point, 1.0 = full volume. */
    public final void setGain(int gain)
    {
        if (this.player != null)
        {
            final VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
            if (volume != null)
            {
                // 16.16 gain to a 0..100 level: 65536 gives 100 and 32768 gives 50. The long keeps
                // gain * 100 from overflowing, and the result is clamped.
                volume.setLevel(Math.max(0, Math.min(100, (int) ((long) gain * 100 >> 16))));
            }
        }
    }

    public final void reserve()
    {
        this.reserved = true;
    }

    public final void release()
    {
        if (this.player != null)
        {
            try
            {
                // Errors on close are ignored; the player is dropped either way.
                this.player.close();
            }
            catch (Exception e)
            {
            }
            this.player = null;
        }
    }

    public final void playerUpdate(Player source, String event, Object value)
    {
        if (PlayerListener.END_OF_MEDIA.equals(event))
        {
            // Runs on the player's event thread, holding the audio manager's lock while the
            // channel is released and the slot is told.
            synchronized (GameLogic.audioManager())
            {
                if (this.reserved)
                {
                    release();
                }
                if (this.listener != null)
                {
                    this.listener.onEnd(this);
                }
            }
        }
    }
}
