import java.util.Vector;

/**
 * Master time source of the host (SelectMenu.clock). The main loop adds the frame time to offset and
 * calls advance(offset, dt), which stores the time and passes it to every registered Watcher as
 * onEvent(time, dt).
 */
public final class Clock
{
    public int time;
    public int offset;

    public final void advance(int now, int delta)
    {
        // The time is stored before the watchers run, so they can read it from the clock.
        this.time = now;
        Vector watchers = GameLogic.getWatchers();
        int n = watchers.size();
        // With no watchers, the time is still stored.
        if (n == 0)
            return;
        // A copy is walked, so watchers may register or unregister from inside onEvent.
        Watcher[] list = new Watcher[n];
        watchers.copyInto(list);
        for (int i = 0; i < n; i++)
            list[i].onEvent(now, delta);
    }
}
