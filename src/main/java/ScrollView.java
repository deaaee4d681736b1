/**
 * Scrollable board map, the base of the 3D board (Board) and the 2D board (BoardRenderer). The
 * scroll offset is SpriteGroup's offsetX/offsetY. Subclasses give the board geometry as packed
 * points (x in the high, y in the low half); the base keeps the set of selected (highlighted)
 * cells and the view rectangle.
 */
public abstract class ScrollView extends SpriteGroup
{
	// view rectangle in the parent's space; kept equal to the bounds by layout() and updateView()
	public short areaX;
	public short areaY;
	public short areaWidth;
	public short areaHeight;
	// one bit per cell
	public int[] selectedCells = new int[4];
	public boolean selectable;

	/** Centre of the cell. */
	public abstract int positionOf(short cell);

	/** Width and height of the cell. */
	public abstract int sizeOf(short cell);

	/** Point where the cell's sprite is drawn. */
	public abstract int spritePoint(short cell);

	/** The cell under a point of the view, or -1. */
	public abstract short pickCell(int point);

	/** The four corner points of the board (scroll limits); their order is up to the board. */
	public abstract int cornerA();

	public abstract int cornerB();

	public abstract int cornerC();

	public abstract int cornerD();

	/** The point the view starts on. */
	public abstract int homePoint();

	public final boolean isCellSelected(short cell)
	{
		// Cell 37 is word 1, bit 5. Negative cells and cells past the array read as not selected;
		// cell >= 0 is checked before the array is read.
		int word = cell >> 5;
		return cell >= 0 && word < selectedCells.length && (selectedCells[word] & 1 << (cell & 31)) != 0;
	}

	public final void setCellSelected(short cell, boolean selected)
	{
		if (cell < 0)
		{
			return;
		}
		int word = cell >> 5;
		if (word >= selectedCells.length)
		{
			// The array grows to just word + 1 words: cell 200 (word 6) makes it 7 long. The four
			// initial words hold cells 0 to 127.
			int[] grown = new int[word + 1];
			System.arraycopy(selectedCells, 0, grown, 0, selectedCells.length);
			selectedCells = grown;
		}
		if (selected)
		{
			selectedCells[word] |= 1 << (cell & 31);
		}
		else
		{
			selectedCells[word] &= ~(1 << (cell & 31));
		}
		invalidate();
	}

	/** Allows cell selection; switching it off clears every selected cell. */
	public final void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
		if (!selectable)
		{
			// The bits are cleared, but the array keeps its grown length.
			for (int i = 0; i < selectedCells.length; i++)
			{
				selectedCells[i] = 0;
			}
			invalidate();
		}
	}

	public void layout()
	{
		super.layout();
		updateView();
	}

	/** Takes the view rectangle from the current bounds and asks for a repaint. */
	public final void updateView()
	{
		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight = height;
		invalidate();
	}
}
