/**
 * A screen that moves on by itself: once it has been active for `duration` ms it sends command
 * -79 (back to the screen below). `elapsed` holds the ms shown so far.
 */
public class TimedScreen extends Screen
{
    public int duration;
    public int elapsed;
    private boolean done;

    public TimedScreen(int type, int key, int duration)
    {
        super(type, key);
        this.duration = duration;
    }

    public void onOpen()
    {
        super.onOpen();
        // Reset on every open, so a reopened screen waits the full duration again.
        this.elapsed = 0;
        this.done = false;
    }

    public void tick(int time, int dt)
    {
        super.tick(time, dt);
        if (this.phase == PHASE_ACTIVE && !this.done)
        {
            // Time counts only while the screen is active.
            this.elapsed += dt;
            if (this.elapsed >= this.duration)
            {
                // done makes sure -79 is sent only once, even if ticks go on.
                this.done = true;
                this.applyEffect(-79);
            }
        }
    }
}
