public final class Board extends Map
{
	public Surface surface;

	public final int rowY(short ordinal)
	{
		return Tools.pack(this.surface.getCellWidth(ordinal), this.surface.getCellHeight(ordinal));
	}

	public final int getMinY()
	{
		return Tools.pack((short) -540, (short) -148);
	}

	public final int getMaxY()
	{
		return Tools.pack((short) 182, (short) -148);
	}

	public final int getHeight()
	{
		return Tools.pack((short) -540, (short) -406);
	}

	public final int getDepth()
	{
		return Tools.pack((short) 0, (short) -1006);
	}

	public final int columnX(short index)
	{
		return Tools.pack((short) ( this.surface.getCellX(index) - 540 ), (short) ( this.surface.getCellY(index) - 366 ));
	}

	public final int nearestCell(short index)
	{
		Layout options = Util.getGrid().getLayout();
		return Tools.packPoint(Tools.toScreen(options.xOf(index)), Tools.toScreen(options.yOf(index)), Tools.currentScale());
	}

	/**
	 * Returns the closest of the 73 cells whose centre lies within that cell's radius, or -1 when
	 * none does. The radius is half the distance of the cell's size vector, and the limit is
	 * 2*r*r.
	 */
	public final short pickCell(int point)
	{
		short px = (short) ( this.offsetX + Util.toX(point) );
		short py = (short) ( this.offsetY + Tools.toY(point) );
		short best = -1;
		int bestD = 2341448;
		for ( short i = 0; i < 73; i++ )
		{
			int pos = this.nearestCell(i);
			int anchor = this.rowY(i);
			short r = (short) ( Util.distance(Util.toX(anchor), Tools.toY(anchor)) >> 1 );
			int limit = r * r << 1;
			short cx = Util.toX(pos);
			short cy = Tools.toY(pos);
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
	private void handleChoice(boolean leftKey, InputState inputState)
	{
		if ( leftKey )
		{
			int line = inputState.getChoice();
			this.setSelectable(false);
			for ( byte i = 0; i < 4; i++ )
			{
				this.setCellSelected((short) Tools.clamp(line - i, 0, 72), true);
			}
		}
		else
			inputState.setChoice(-1);
		this.updateView();
	}

	public Board()
	{
		this.setSize((short) ( 720 / 2 ), (short) ( 1224 / 2 ));
		State mi = Tools.loadState(204825);
		this.surface = Tools.createSurface(mi, 72);
		for ( int i = 0; i < 5; i++ )
		{
			Util.getRecordAt(mi, 67 + i).attachTo(this);
		}
	}

	public final void handleEvent(int code, boolean leftKey, InputState inputState)
	{
		if ( code == 101 )
		{
			this.handleChoice(leftKey, inputState);
		}
		else
			super.handleEvent(code, leftKey, inputState);
	}

	public final int getWidth()
	{
		return Tools.pack((short) 182, (short) -406);
	}
}
