/**
 * A scrollable board of 73 cells that maps touch points to cells, draws the selected cells, and
 * selects a run of four cells when property 101 changes. Points and sizes are two shorts packed
 * into one int by GameController.pack and read back with GameLogic.highHalf and
 * GameController.lowShort. pickCell compares the touch point, shifted by the scroll offset, with
 * each cell's projected position from positionOf and its sprite size from sizeOf. paint draws
 * selected cells with the same (-540, -366) offset that spritePoint uses. The constructor loads
 * surface, so it must finish before any method that reads it.
 */
public final class Board extends ScrollView
{
	public Surface surface;

	public final int sizeOf(short cell)
	{
		return GameController.pack(this.surface.getWidthAt(cell), this.surface.getHeightAt(cell));
	}

	/**
	 * The corners are fixed packed points: A and C share x -540, B and D share x 182, A and B
	 * share y -148, and C and D share y -406.
	 */
	public final int cornerA()
	{
		return GameController.pack((short) -540, (short) -148);
	}

	public final int cornerB()
	{
		return GameController.pack((short) 182, (short) -148);
	}

	public final int cornerC()
	{
		return GameController.pack((short) -540, (short) -406);
	}

	public final int homePoint()
	{
		return GameController.pack((short) 0, (short) -1006);
	}

	public final int spritePoint(short cell)
	{
		// Uses the same (-540, -366) offset that paint passes to drawSprite, so the point matches
		// where the cell's sprite is drawn.
		return GameController.pack((short) ( this.surface.getCellX(cell) - 540 ), (short) ( this.surface.getCellY(cell) - 366 ));
	}

	public final int positionOf(short cell)
	{
		Layout layout = GameController.currentBattle().getBoard().getLayout();
		// Positions come from the current battle's board layout, not from surface. Each layout
		// coordinate goes through shiftLeftBy with 8 before projection, with zeroFixed as the
		// third coordinate.
		return GameController.projectPoint(GameLogic.shiftLeftBy(layout.xOf(cell), 8), GameLogic.shiftLeftBy(layout.yOf(cell), 8), GameController.zeroFixed());
	}

	public final short pickCell(int point)
	{
		// Converts the touch point into board coordinates by adding the scroll offset, the same
		// space positionOf works in.
		short px = (short) ( this.offsetX + GameLogic.highHalf(point) );
		short py = (short) ( this.offsetY + GameController.lowShort(point) );
		short best = -1;
		int bestD = 2341448;
		for ( short i = 0; i < 73; i++ )
		{
			int pos = this.positionOf(i);
			int size = this.sizeOf(i);
			// r is half the vectorLength of the cell's size, and a hit must fall inside 2·r². For
			// example, r 25 gives a limit of 1250, so a touch 30 px away (d 900) counts and one 40
			// px away (d 1600) does not.
			short r = (short) ( GameLogic.vectorLength(GameLogic.highHalf(size), GameController.lowShort(size)) >> 1 );
			int limit = r * r << 1;
			short cx = GameLogic.highHalf(pos);
			short cy = GameController.lowShort(pos);
			int dx = px - cx;
			int dy = py - cy;
			int d = dx * dx + dy * dy;
			// Both tests are strict, so on equal distances the lower cell index wins. If no cell
			// has the point inside its limit, -1 is returned.
			if ( d < limit && d < bestD )
			{
				best = i;
				bestD = d;
			}
		}
		return best;
	}

	public final void paint(Painter g)
	{
		super.paint(g);
		short ox = this.offsetX;
		short oy = this.offsetY;
		// Shifts drawing into board coordinates. The translate after the loop undoes it, so the
		// two calls must stay paired.
		g.translate((short) ( -ox ), (short) ( -oy ));
		for ( short cell = 0; cell < 73; cell++ )
		{
			if ( this.isCellSelected(cell) )
			{
				this.surface.drawSprite(cell, g, (short) -540, (short) -366);
			}
		}
		g.translate(ox, oy);
	}

	/**
	 * Selects the chosen line and the three before it, wrapping round within cells 0..72. Other input clears
	 * the choice.
	 */
	private void handleChoice(boolean set, Dialog value)
	{
		if ( set )
		{
			int line = value.getValue();
			this.setSelectable(false);
			for ( byte i = 0; i < 4; i++ )
			{
				this.setCellSelected((short) GameController.wrap(line - i, 0, 72), true);
			}
		}
		else
			value.setValue(-1);
		// Runs in both branches, so clearing the choice also refreshes the view.
		this.updateView();
	}

	public Board()
	{
		this.setSize((short) ( 720 / 2 ), (short) ( 1224 / 2 ));
		GameState layout = GameController.openState(204825);
		// Loads clip 72 of state 204825 as the cell sprites, then makes this board the owner of
		// sprites 67 to 71 of that state.
		this.surface = GameController.readClip(layout, 72);
		for ( int i = 0; i < 5; i++ )
		{
			GameLogic.spriteAt(layout, 67 + i).setOwner(this);
		}
	}

	public final void onChange(int property, boolean set, Dialog value)
	{
		// Only property 101 is handled here, and every other property goes to the superclass.
		if ( property == 101 )
		{
			this.handleChoice(set, value);
		}
		else
			super.onChange(property, set, value);
	}

	public final int cornerD()
	{
		return GameController.pack((short) 182, (short) -406);
	}
}
