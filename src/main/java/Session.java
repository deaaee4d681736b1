import java.util.Vector;

/**
 * Holder of the global subsystems that are created on first use (GameLogic.session): the random
 * seed, the form store, the level setting, the preferences, the cache, the purchase/URL front
 * (audio), the root host (selectMenu), the board zoom, the read-only switch that keeps the
 * statistics unchanged and the queue of resource chunks waiting to be loaded.
 */
public final class Session
{
    public int seed;
    public Store store;
    public LevelSetting level;
    public Preferences preferences;
    public Cache cache;
    public GameAudio audio;
    public SelectMenu selectMenu;
    // Board zoom in 16.16 fixed point (GameController.scaleByZoom); 65536 is 1.0.
    public int zoom = 65536;
    public boolean readOnly;
    // Resource chunks waiting to be streamed in (GameLogic.context().loader: GameState.startLoad/unload
    // queue and dequeue them, the main loop drains it).
    public Vector loader = new Vector();

    public Session()
    {
        // The seed is the low 32 bits of the clock when the session is made, so each run starts
        // from a different value.
        this.seed = (int) System.currentTimeMillis();
    }
}
