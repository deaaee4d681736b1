public final class Board extends ScrollView
{
	public Surface surface;

	public final int sizeOf(short ordinal)
	{
		return GameController.pack(this.surface.getWidthAt(ordinal), this.surface.getHeightAt(ordinal));
	}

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

	public final int spritePoint(short index)
	{
		return GameController.pack((short) ( this.surface.getCellX(index) - 540 ), (short) ( this.surface.getCellY(index) - 366 ));
	}

	public final int positionOf(short index)
	{
		Layout options = GameController.currentBattle().getBoard().getLayout();
		return GameController.projectPoint(GameLogic.shiftedClamp(options.xOf(index), 8), GameLogic.shiftedClamp(options.yOf(index), 8), GameController.zeroFixed());
	}

	/**
	 * Returns the closest of the 73 cells whose centre lies within that cell's radius, or -1 when
	 * none does. The radius is half the distance of the cell's size vector, and the limit is
	 * 2*r*r.
	 */
	public final short pickCell(int point)
	{
		short px = (short) ( this.offsetX + GameLogic.highHalf(point) );
		short py = (short) ( this.offsetY + GameController.lowShort(point) );
		short best = -1;
		int bestD = 2341448;
		for ( short i = 0; i < 73; i++ )
		{
			int pos = this.positionOf(i);
			int anchor = this.sizeOf(i);
			short r = (short) ( GameLogic.vectorLength(GameLogic.highHalf(anchor), GameController.lowShort(anchor)) >> 1 );
			int limit = r * r << 1;
			short cx = GameLogic.highHalf(pos);
			short cy = GameController.lowShort(pos);
			int dx = px - cx;
			int dy = py - cy;
			int d = dx * dx + dy * dy;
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
		short ox = (short) this.offsetX;
		short oy = (short) this.offsetY;
		// Drawing works in board space, and the translation is undone after the loop.
		g.translate((short) ( -ox ), (short) ( -oy ));
		for ( short pid = 0; pid < 73; pid++ )
		{
			if ( this.isCellActive(pid) )
			{
				this.surface.drawSprite(pid, g, (short) -540, (short) -366);
			}
		}
		g.translate(ox, oy);
	}

	/**
	 * Selects the chosen line and the three before it, clamped to cells 0..72. Other input clears
	 * the choice.
	 */
	private void handleChoice(boolean leftKey, Dialog inputState)
	{
		if ( leftKey )
		{
			int line = inputState.getValue();
			this.setSelectable(false);
			for ( byte i = 0; i < 4; i++ )
			{
				this.setCellSelected((short) GameController.wrap(line - i, 0, 72), true);
			}
		}
		else
			inputState.setValue(-1);
		this.updateView();
	}

	public Board()
	{
		this.setSize((short) ( 720 / 2 ), (short) ( 1224 / 2 ));
		GameState mi = GameController.openState(204825);
		this.surface = GameController.readClip(mi, 72);
		for ( int i = 0; i < 5; i++ )
		{
			GameLogic.spriteAt(mi, 67 + i).setOwner(this);
		}
	}

	public final void onChange(int code, boolean leftKey, Dialog inputState)
	{
		if ( code == 101 )
		{
			this.handleChoice(leftKey, inputState);
		}
		else
			super.onChange(code, leftKey, inputState);
	}

	public final int cornerD()
	{
		return GameController.pack((short) 182, (short) -406);
	}
}
