/**
 * Holds every global object of the running application (GameLogic.gameData). The AppHost
 * constructor creates it and calls setup(), which builds what no other code creates: the resource
 * loader, the command controllers that AppHost hands out, the profile, the settings record, the
 * timer set, the question pool, the sound channels, the vibrator, the cheat-code detector and the
 * purchase manager. The constructor makes sure GameLogic.session exists and keeps it in `session`.
 */
public final class GameData
{
    public Session session;
    public ResourceLoader loader;
    public Settings settings;
    public GameController panel;
    public GameController root;
    public GameController pages;
    public GameController timer;
    public GameController menu;
    public GameController soundController;
    public GameController level;
    public Actor player;
    public KeySequence[] keySequences;
    public ScreenStack screens;
    public StreamSlot pending;
    public boolean soundOn;
    public TimerSet timers;
    public Counter optionsRecord;
    public LocaleInfo localeInfo;
    public Effects effects;
    public PurchaseManager catalog;
    public PurchaseManager purchases;
    public AudioManager audio;
    public Service service;
    public Pool pool;
    public StateMachine machine;
    public KeySequenceDetector detector;
    public SoundChannelPool channels;
    public Vibrator vibrator;
    public GameContext context;

    public GameData()
    {
        // The session may already exist: the host that creates this object is itself kept in it.
        if (GameLogic.session == null)
            GameLogic.session = new Session();
        // Both now name the same session; a later replacement of GameLogic.session does not update
        // this field.
        this.session = GameLogic.session;
    }

    /**
     * Call once, after the constructor; a second call replaces every global object here with a new
     * one and drops their state.
     */
    public final void setup()
    {
        this.loader = new ResourceLoader();
        this.settings = new Settings();
        // Also published as GameLogic.settings, so code reading that static sees this same record.
        GameLogic.settings = this.settings;
        this.timers = new TimerSet();
        this.timers.register();
        this.optionsRecord = new Counter(1);
        this.player = new Actor(1);
        this.keySequences = GameLogic.newSequenceArray();
        // The 24 key sequences must exist (the game asks them whether they are in effect); each
        // code is "0 0" and the two digits of the index, then the digits of the number that
        // StateMachine.onCommand takes (16: the player's index, 17: player and square, 20 and 21:
        // the sound volume).
        for (int i = 0; i < 24; i++)
        {
            // Example: index 17 gives keys {17, 17, 18, 24}, typed as 0 0 1 7, then four digits;
            // index 5 gives 0 0 0 5 and no digits, so it is a switch.
            GameController.storeCell(new KeySequence(i, new int[] { 17, 17, 17 + i / 10, 17 + i % 10 },
                    i == 17 ? 4 : i == 16 || i == 20 || i == 21 ? 1 : 0), this.keySequences);
        }
        this.screens = new ScreenStack();
        this.localeInfo = new LocaleInfo();
        this.effects = new Effects();
        this.catalog = new PurchaseManager();
        // Catalog and purchases are one object; a change made through either field shows in both.
        this.purchases = this.catalog;
        this.audio = new AudioManager();
        this.service = new Service();
        this.pool = new Pool(TurnInfo.MAX_ANSWERS);
        this.detector = new KeySequenceDetector();
        // The trigger that opens code entry (nothing else sets one): "* # * #" released in a row
        // (internal keys '*' 16, '#' 15).
        this.detector.setExpectedKeys(new int[] { 16, 15, 16, 15 }, 4);
        this.channels = new SoundChannelPool();
        this.vibrator = new Vibrator();
        this.context = new GameContext();
        // Controller kinds: 1 keeps the save pages, 5 the music player, 7 the two point texts, 8 the
        // mode slots, 10 clears the running battle; the root one only routes commands. The menu
        // controller is built from the start-up chunk 0 (GameController.reload() rebuilds it).
        this.pages = new GameController(1);
        this.soundController = new GameController(5);
        this.panel = new GameController(7);
        this.level = new GameController(8);
        this.timer = new GameController(10);
        this.root = new GameController(0);
        this.menu = new GameController(GameController.loadStream(0));
    }

    /**
     * Starts a reload of the start-up chunk; AppHost.onTick resets the session once it is ready.
     */
    public final void reloadStartup()
    {
        // Replaces any reload still pending; only the latest stream is kept.
        this.pending = GameController.loadStream(0);
    }
}
