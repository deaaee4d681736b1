/*
 * Runs the game's main loop on its own thread, started by start() once the view exists. GameView
 * threads post events into a shared queue, and the loop thread drains it each frame. A frame
 * dispatches key, pointer and resize events, advances the start-up loading queue until it reports
 * done, and drains finished loads. Unless paused, it then advances the clock, which drives every
 * watcher, and paints if GameLogic.repaintNeeded is set.
 */
import java.util.Vector;

/**
 * The event queue and the main loop: takes the events GameView posts, runs the start-up steps,
 * the chunk loading queue, the clock with its watchers and the host, and paints when asked.
 */
public final class EventLoop implements Runnable
{
    public boolean paused;
    public boolean needsRefresh;
    private boolean running;
    private boolean resumed;
    private final Vector queue = new Vector();
    private GameView view;
    /**
     * Start-up loading state from GameLogic.newQueue; it is cleared to null once advanceLoading
     * returns true, so finished loading is not stepped again.
     */
    private int[] progress;
    private long lastTime;

    public final void start(GameView view)
    {
        this.view = view;
        // the painter viewport record must exist before the first frame is painted
        GameController.tryLoadRecord(new int[] {0, 0, view.getViewWidth(), view.getViewHeight()});
        this.progress = GameLogic.newQueue();
        this.running = true;
        new Thread(this).start();
    }

    public final void stop()
    {
        this.running = false;
    }

    public final synchronized void pause()
    {
        this.paused = true;
    }

    public final synchronized void resume()
    {
        // The resumed flag is only raised for a real pause, so host.onResumed runs once, on the
        // next type 7 event.
        if (this.paused)
        {
            this.paused = false;
            this.resumed = true;
        }
    }

    public final void post(short type)
    {
        this.post(type, 0, 0);
    }

    public final void post(short type, int value)
    {
        this.post(type, value, 0);
    }

    public final void post(short type, short x, short y)
    {
        this.post(type, (int) x, (int) y);
    }

    /**
     * Each event is stored as [type, a, b]; posting and take() share the lock because posts come
     * from other threads than the loop.
     */
    private synchronized void post(int type, int a, int b)
    {
        int[] event = new int[3];
        event[0] = type;
        event[1] = a;
        event[2] = b;
        this.queue.addElement(event);
    }

    private synchronized int[] take()
    {
        if (this.queue.isEmpty())
        {
            return null;
        }
        // Oldest first, so key presses and releases are dispatched in the order they were posted.
        int[] event = (int[]) this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        return event;
    }

    private void dispatch(int[] event)
    {
        SelectMenu host = (SelectMenu) GameLogic.selectMenu;
        switch (event[0])
        {
            case 1:
                this.view.pressMappedKey(event[1]);
                break;
            case 2:
                this.view.releaseMappedKey(event[1]);
                break;
            case 7:
                if (this.resumed)
                {
                    this.resumed = false;
                    host.onResumed();
                }
                GameLogic.repaintNeeded = true;
                break;
            case 9:
            case 10:
            case 11:
                host.onPointer(event[0], event[1], event[2]);
                break;
            case 12:
                GameController.getSelectMenu().setSize((short) event[1], (short) event[2]);
                // Rebuilds the painter viewport record for the new size, as start() does for the
                // first size.
                GameController.tryLoadRecord(new int[] {0, 0, event[1], event[2]});
                this.needsRefresh = true;
                GameLogic.repaintNeeded = true;
                break;
            default:
                break;
        }
    }

    /** One frame: events, start-up steps, loading, clock and watchers, host, paint. */
    private void frame(int elapsed)
    {
        // take() is called until the queue is empty, so events posted while dispatching are
        // handled in this same frame.
        for (int[] event = this.take(); event != null; event = this.take())
        {
            this.dispatch(event);
        }
        if (this.progress != null && GameController.advanceLoading(this.progress))
        {
            this.progress = null;
        }
        GameLogic.drainFinished(GameLogic.context().loader);
        // While paused, offset does not grow, so game time stands still but events and loading go
        // on.
        if (!this.paused)
        {
            Clock clock = GameLogic.currentClock();
            clock.offset += elapsed;
            clock.advance(clock.offset, elapsed);
        }
        if (GameLogic.repaintNeeded)
        {
            this.view.paintFrame();
        }
    }

    public final void run()
    {
        this.lastTime = System.currentTimeMillis();
        while (this.running)
        {
            long now = System.currentTimeMillis();
            // Caps a stall, for example 3000 ms, at 200 ms, so the clock never jumps by more than
            // 200 ms in one frame.
            int elapsed = (int) Math.min(now - this.lastTime, 200L);
            this.lastTime = now;
            this.frame(elapsed);
            // Aims at 40 ms per frame: a 12 ms frame sleeps 28 ms, and a 38 ms frame still sleeps
            // the 5 ms minimum.
            long rest = 40 - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the loop thread even though running stays true.
                return;
            }
        }
    }
}
