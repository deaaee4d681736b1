/**
 * The in-game view (GameLogic.playScreen, made by GameLogic.newScreen()): the play field with the
 * board and the pieces, the question/score panel, the top bar, the category banner, the dice panel,
 * the message popup and the choice overlay. The level-mode HUD (announcer) and the players' bar
 * (tracker) are built on first use. It puts itself on the layer of the screen on view and fills the
 * GameContext the turn state machine reads.
 */
public final class PlayScreen extends SpriteGroup
{
    public PlayField field;
    public BoardScreen boardView;
    public TopBar topBar;
    public Banner banner;
    public ControlPanel dice;
    public Popup popup;
    public Overlay overlay;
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
        this.field = new PlayField(board, new PieceAnimation(board));
        this.field.setOwner(this);
        this.boardView = new BoardScreen();
        this.boardView.setOwner(this);
        this.topBar = new TopBar();
        this.topBar.setOwner(this);
        this.banner = new Banner();
        this.banner.setOwner(this);
        this.dice = new ControlPanel();
        this.dice.setOwner(this);
        // board theme: binds the dice timers 14/15 (GameController.applySetup has no other caller)
        GameController.applySetup(new Setup());
        this.popup = new Popup();
        this.popup.setOwner(this);
        this.overlay = new Overlay();
        this.overlay.setOwner(this);

        GameContext context = GameController.getContext();
        if (context != null)
        {
            context.view = this.field;
            context.screen = this;
        }
        Screen screen = ScreenDispatcher.current();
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
        if (this.scoreDisplay == null)
        {
            this.scoreDisplay = new ScoreDisplay();
            this.scoreDisplay.setOwner(this);
        }
        return this.scoreDisplay;
    }

    /** The bar with one slot per player (GL: mark(i) -> setActiveSlot(i), record(p,i) -> updateSlot(p,i)). */
    public final SkillBar tracker()
    {
        if (this.skillBar == null)
        {
            this.skillBar = new SkillBar();
            this.skillBar.setOwner(this);
        }
        return this.skillBar;
    }
}
