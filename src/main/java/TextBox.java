/**
 * Text sprite: draws a CharString in a text style, broken into lines at line feeds and, when wrap
 * is set, at spaces so that each line fits the width. With wrap set the height follows the text.
 */
public class TextBox extends Sprite
{
	public MediaPlayer font;
	public int color;
	// 0 left, 1 centre, 2 right
	public byte alignment;
	public CharString text;
	public boolean wrap;
	public short lineCount;
	// start index and length of each line in text
	public short[] lineStart = new short[0];
	public short[] lineLength = new short[0];

	/**
	 * Layout: Sprite fields, then the style object (tagged value), int color, byte alignment,
	 * flag wrap, and the text (tag 35 value).
	 */
	public void readFrom(GameState data)
	{
		super.readFrom(data);
		font = (MediaPlayer) data.fetchValue((byte) 36, true, false);
		color = data.readInt();
		alignment = data.readByte();
		wrap = data.readFlag();
		setText((CharString) data.fetchValue((byte) 35, false, false));
	}

	public final void setStyle(MediaPlayer style)
	{
		font = style;
		reflow();
	}

	public final void setColor(int color)
	{
		this.color = color;
		invalidate();
	}

	public final void setAlignment(int alignment)
	{
		this.alignment = (byte) alignment;
		invalidate();
	}

	public final void setWrap(boolean wrap)
	{
		this.wrap = wrap;
		reflow();
	}

	public final void setText(CharString text)
	{
		this.text = text;
		reflow();
	}

	public void layout()
	{
		super.layout();
		reflow();
	}

	/** Height of one line including the gap below it. */
	public final short lineHeight()
	{
		if (font == null)
		{
			return 0;
		}
		// Returns 0 without a style, so a wrapped box with no style has no height.
		return (short) (font.lineHeight() + font.lineGap());
	}

	/** Width of the widest line. */
	public final short textWidth()
	{
		int widest = 0;
		for (int i = 0; i < lineCount; i++)
		{
			// Without a style reflow leaves lineCount at 0, so this loop never touches font.
			int w = font.textWidth(text, lineStart[i], lineLength[i]);
			if (w > widest)
			{
				widest = w;
			}
		}
		return (short) widest;
	}

	/**
	 * The first run of digits in the text as a number, or 0 when there is none. A '-' just before
	 * the digits makes it negative.
	 */
	public final short number()
	{
		if (text == null)
		{
			return 0;
		}
		int n = text.size();
		int i = 0;
		while (i < n && (text.charAt(i) < '0' || text.charAt(i) > '9'))
		{
			i++;
		}
		// Only a '-' right before the first digit counts, e.g. "x-12" gives -12 and "- 12" gives
		// 12.
		boolean negative = i > 0 && i < n && text.charAt(i - 1) == '-';
		int value = 0;
		while (i < n && text.charAt(i) >= '0' && text.charAt(i) <= '9')
		{
			value = value * 10 + (text.charAt(i) - '0');
			i++;
		}
		return (short) (negative ? -value : value);
	}

	public void paint(Painter painter)
	{
		if (font == null)
		{
			return;
		}
		short step = lineHeight();
		for (int i = 0; i < lineCount; i++)
		{
			// free is negative when a line is wider than the box; a centred or right-aligned line
			// then starts left of x.
			int free = width - font.textWidth(text, lineStart[i], lineLength[i]);
			int dx = 0;
			if (alignment == 1)
			{
				// E.g. width 100 and a 60-wide line: centred starts at 20, right-aligned at 40.
				dx = free / 2;
			}
			else if (alignment == 2)
			{
				dx = free;
			}
			font.drawText(painter, text, lineStart[i], lineLength[i], (short) (x + dx), (short) (y + i * step));
		}
	}

	/**
	 * Splits the text into lines. Without wrap only line feeds break; with wrap a line also breaks
	 * after the last space that still fits, or inside a word longer than the width.
	 */
	private void reflow()
	{
		lineCount = 0;
		if (text != null && font != null)
		{
			int n = text.size();
			int start = 0;
			// An empty text still gets one empty line; a text ending in a line feed gets no empty
			// line after it.
			while (start < n || (start == n && lineCount == 0))
			{
				int end = start;
				int lastBreak = -1;
				while (end < n && text.charAt(end) != 10)
				{
					// The first character of a line always fits (end > start), so every line takes
					// at least one character and the loop advances.
					if (wrap && end > start && font.textWidth(text, start, end - start + 1) > width)
					{
						break;
					}
					if (text.charAt(end) == ' ')
					{
						lastBreak = end;
					}
					end++;
				}
				int next;
				// Breaks at the last space only when it lies after the line start; a single word
				// that is too long is cut where it overflows.
				if (end < n && text.charAt(end) != 10 && lastBreak > start)
				{
					// broke inside a word: end the line at the last space and skip it
					end = lastBreak;
					next = lastBreak + 1;
				}
				else if (end < n && text.charAt(end) == 10)
				{
					next = end + 1;
				}
				else
				{
					next = end;
				}
				addLine(start, end - start);
				// Only an empty text takes no characters; this stops after its one empty line.
				if (next == start)
				{
					break;
				}
				start = next;
			}
		}
		if (wrap)
		{
			// The gap below the last line is not counted, e.g. 3 lines of height 10 with gap 2
			// give 34.
			int h = lineCount * lineHeight();
			if (font != null && lineCount > 0)
			{
				h -= font.lineGap();
			}
			height = (short) h;
		}
		invalidate();
	}

	private void addLine(int start, int length)
	{
		if (lineCount == lineStart.length)
		{
			// The line arrays grow by 4 entries at a time.
			short[] starts = new short[lineCount + 4];
			short[] lengths = new short[lineCount + 4];
			System.arraycopy(lineStart, 0, starts, 0, lineCount);
			System.arraycopy(lineLength, 0, lengths, 0, lineCount);
			lineStart = starts;
			lineLength = lengths;
		}
		lineStart[lineCount] = (short) start;
		lineLength[lineCount] = (short) length;
		lineCount++;
	}
}
