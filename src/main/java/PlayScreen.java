/**
 * The in-game view (GameLogic.playScreen, made by GameLogic.newScreen()): the play field with the
 * board and the pieces, the question/score panel, the top bar, the category banner, the message
 * popup, the choice overlay and the results page (opened when a game or a level ends). The
 * level-mode HUD (announcer) and the players' bar (tracker) are built on first use. It puts itself on the layer of the screen on view and fills the
 * GameContext the turn state machine reads.
 */
public final class PlayScreen extends SpriteGroup
{
    public PlayField field;
    public BoardScreen boardView;
    public TopBar topBar;
    public Banner banner;
    public Popup popup;
    public Overlay overlay;
    public StatusPage results;
    private ScoreDisplay scoreDisplay;
    private SkillBar skillBar;

    public PlayScreen()
    {
        this.setBounds((short) 0, (short) 0, (short) 360, (short) 612);
        // The 2D layout (resources 221211) draws the board flat; the other one uses the 3D board.
        ScrollView board;
        if (GameLogic.leftCursorKey() == 221211)
        {
            board = new BoardRenderer(GameLogic.currentBattle().getBoard());
        }
        else
        {
            board = new Board();
        }
        // The piece animation works over the same board the field shows.
        this.field = new PlayField(board, new PieceAnimation(board));
        this.field.setOwner(this);
        this.boardView = new BoardScreen();
        this.boardView.setOwner(this);
        this.topBar = new TopBar();
        this.topBar.setOwner(this);
        this.banner = new Banner();
        this.banner.setOwner(this);
        // board theme: binds the dice timers 14/15 (GameController.applySetup has no other caller)
        GameController.applySetup(new Setup());
        // Popup, overlay and results are added after the field and panels; tracker() relies on
        // boardView coming before them when it inserts its bar.
        this.popup = new Popup();
        this.popup.setOwner(this);
        this.overlay = new Overlay();
        this.overlay.setOwner(this);
        this.results = new StatusPage();
        this.results.setOwner(this);
        // Hidden until a game or a level ends.
        this.results.setVisibleRecursive(false);

        GameContext context = GameController.getContext();
        // Without a context the turn state machine never sees this screen or its field.
        if (context != null)
        {
            context.view = this.field;
            context.screen = this;
        }
        Screen screen = ScreenDispatcher.current();
        // With no screen on view, or one without a frame, the play screen is left on no layer.
        if (screen != null && screen.frame != null)
        {
            this.setOwner(screen.frame);
        }
    }

    /** The score panel is the question/score view of the board. */
    public final BoardScreen scorePanel()
    {
        return this.boardView;
    }

    /** The level-mode HUD: turn counter and rating meter. */
    public final ScoreDisplay announcer()
    {
        // Built once, on the first call; later calls return the same HUD.
        if (this.scoreDisplay == null)
        {
            this.scoreDisplay = new ScoreDisplay();
            this.scoreDisplay.setOwner(this);
        }
        return this.scoreDisplay;
    }

    /** The bar with one slot per player; GameLogic marks the active one and updates a player's slot. */
    public final SkillBar tracker()
    {
        if (this.skillBar == null)
        {
            this.skillBar = new SkillBar();
            this.skillBar.setOwner(this);
            // under the answer cells, the top bar, the popups and the pages: the bar is as big as
            // the screen and would take their taps
            this.insertBefore(this.skillBar, this.boardView);
        }
        return this.skillBar;
    }
}
