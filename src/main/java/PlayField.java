/**
 * Board play area of the play screen: a clipped group holding the main layer, which carries the
 * board map and the piece layer above it. The camera pans the main layer.
 */
public class PlayField extends SpriteGroup
{
	public MovePlayer camera;
	public SpriteGroup main;
	public ScrollView board;
	public PaintLayer pieces;

	public PlayField(ScrollView board, PaintLayer pieces)
	{
		this.board = board;
		this.pieces = pieces;
		clipToBounds = true;
		main = new SpriteGroup();
		main.setOwner(this);
		// The board's picture sprites (from its layout chunk) lie on the main layer under the
		// board, so they stay on view while GameLogic hides the board's square selection.
		GameController.moveChildren(board, main);
		// Board's picture sprites moved first, so they come before the board in the main layer and
		// stay under it.
		board.setOwner(main);
		pieces.setOwner(main);
		camera = new MovePlayer();
		// the field covers the whole 360x612 screen unless placed otherwise
		setBounds((short) 0, (short) 0, (short) 360, (short) 612);
	}

	public final ScrollView selector()
	{
		return board;
	}

	public final PaintLayer animation()
	{
		return pieces;
	}

	public final SpriteGroup getMain()
	{
		return main;
	}

	/**
	 * Runs when the camera stops: the board takes its view rectangle again and everything is
	 * repainted.
	 */
	public final void updateChildren()
	{
		board.updateView();
		invalidate();
	}

	/**
	 * The main layer and the board fill the field, and the camera is set up for the field: the
	 * whole field is the view with a 16 pixel margin, and the main layer may move only so far that
	 * the board's corners stay at or beyond the field's edges; pans take 600 ms, or 100 ms per 100
	 * pixels when longer.
	 */
	public void layout()
	{
		super.layout();
		// Sized after super.layout(), so the field's own width and height are already set.
		main.setSize(width, height);
		board.setSize(width, height);
		int[] corners = { board.cornerA(), board.cornerB(), board.cornerC(), board.cornerD() };
		// Start at the extremes so the first corner sets all four bounds.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int i = 0; i < 4; i++)
		{
			// Each corner packs x in the high 16 bits and y in the low 16, both signed; 0xFFF00020
			// gives x = -16, y = 32.
			int cx = (short) (corners[i] >> 16);
			int cy = (short) corners[i];
			minX = Math.min(minX, cx);
			minY = Math.min(minY, cy);
			maxX = Math.max(maxX, cx);
			maxY = Math.max(maxY, cy);
		}
		// The corners bound the board's scroll offset (Board: the art spans the offset range plus
		// one field), so the main layer's position runs from -max to -min.
		camera.initialize(this, (short) 0, (short) 0, width, height, (short) 16, (short) 16, (short) 16, (short) 16, (short) -maxX, (short) -maxY, (short) -minX, (short) -minY, 600, 100);
	}
}
