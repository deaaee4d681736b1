/**
 * Measures and draws text with a font table read from a game state. read loads glyph records
 * sorted by character code and a 17-byte header, plus a sorted table of kerning pairs when the
 * header's first byte is above 3. Each character is mapped by glyphCode and looked up by binary
 * search in findRecord, and the index found selects eight shorts of the surface's metrics, which
 * must be in the same order as records. evaluateAt sums widths from evaluate plus kerning; applyTo
 * draws through emitChar and advances the pen the same way.
 */
public final class TableBase extends Action {

	// eight shorts per glyph record; the character code sits at offset 7
	public short[] records;
	/**
	 * Sorted ascending by their first int, the packed pair key; the second int is the kerning
	 * added to the width or pen x.
	 */
	public int[][] pairKeys;
	/**
	 * Stays 0 unless read finds a header limit above 3; findPair then returns -1 without touching
	 * pairKeys.
	 */
	public short pairCount;
	public byte[] header = null;

	private short glyphCode(short chr, boolean last) {
		int code = chr & 0xFFFF;
		// Line breaks and these codes map to 0, which applyTo skips.
		if (code == 10 || code == 13 || code == 31 || code == 29 || code == 255) return 0;
		// 160 (no-break space) and 30 draw as an ordinary space.
		if (code == 160 || code == 30) return 32;
		// A soft hyphen (173) shows as '-' only at the end of the run and vanishes anywhere else.
		if (code == 173) {
			if (last) {
				return 45;
			}
			return 0;
		}
		return chr;
	}
	private int findRecord(short c)
	{
		int low = 0;
		// Binary search over record indexes 0 to lengthShift(records) - 1, comparing codes as
		// unsigned.
		int high = GameLogic.lengthShift(records) - 1;

		int code = c & 0xFFFF;
		while (low <= high) {
			int mid = low + high >> 1;
			int midCode = records[((mid << 3) + 7)] & 0xFFFF;
			if (code == midCode) {
				return mid;
			}
			if (code < midCode)
				high = mid - 1;
			else {
				low = mid + 1;
			}
		}
		// 65535 means not found; every caller compares against this same value.
		return 65535;
	}

	public final int evaluate(Surface surface, short chr, boolean first, boolean last, boolean trimLast)
	{
		short[] metrics = surface.metrics;
		int rec = findRecord(glyphCode(chr, last));
		int width = 0;
		if (rec == 65535)
			width = 0;
		else {
			int base = rec << 3;
			// With trimLast the last glyph uses offset 2 instead of the advance at offset 6; every
			// glyph but the first adds its bearing at offset 4, so advance 7 with bearing 1 gives
			// 8.
			if ((last) && (trimLast))
				width = metrics[(base + 2)];
			else {
				width = metrics[(base + 6)];
			}
			if (!first)
				width += metrics[(base + 4)];
		}
		return width;
	}

	/**
	 * A negative strLen means "to the end of text". Kerning from the pair table is added only when
	 * the header limit is above 3, matching applyTo.
	 */
	public final int evaluateAt(Surface surface, CharString text, int strIdx, int strLen, boolean trimLast, boolean first) {
		int width = 0;
		if (strLen < 0)
			strLen = text.size() - strIdx;
		if (strLen > 0) {
			short tail;
			// skip trailing characters that have no glyph
			do {
				tail = text.charAt(strIdx + strLen - 1);
			}
			while (((tail == 255) || (tail == 10) || (findRecord(glyphCode(tail, true)) == 65535)) && (--strLen > 0));
			int remaining = strLen;
			int pos = strIdx;
			short next = text.charAt(pos++);
			// Every character but the last is measured as not last and paired with the next one,
			// which counts as last only when it ends the run.
			while (remaining-- > 1) {
				short prev = next;
				next = text.charAt(pos++);
				width += evaluate(surface, prev, first, false, trimLast);
				if (getLimit() > 3) {
					int pairIdx = findPair(glyphCode(prev, false), glyphCode(next, remaining == 1));
					if (pairIdx != -1)
						width += (short)GameLogic.intArraySecond(pairKeys[pairIdx]);
				}
				// first stays set past characters without a record, so the bearing is left off
				// until a real glyph has been measured.
				if (findRecord(glyphCode(prev, false)) != 65535)
					first = false;
			}
			width += evaluate(surface, next, first, true, trimLast);
		}
		return width;
	}

	private int findPair(short left, short right) {
		// both characters packed into one key
		int key = (right & 0xFFFF | left << 16 & 0xFFFF0000);
		int low = 0;
		int high = pairCount - 1;
		while (low <= high) {
			int mid = low + high >> 1;
			int midKey = GameController.firstValue(pairKeys[mid]);
			if (key == midKey) {
				return mid;
			}
			if (key < midKey)
				high = mid - 1;
			else {
				low = mid + 1;
			}
		}
		return -1;
	}

	public final byte getKind() {
		return header[1];
	}
	private byte getLimit() {
		return header[0];
	}
	public final byte getFlags() {
		return header[2];
	}

	public TableBase() {
        this.pairKeys = null;
    }

    /**
     * Draws one glyph and returns the next pen x as x + advance + bearing. For the first glyph
     * the bearing is subtracted first, so its offset 4 cancels out, as in evaluate.
     */
    private short emitChar(Surface surface, Painter painter, int idx, short x, short y, boolean first) {
        short[] metrics = surface.metrics;
        int i = idx << 3;
        short advance = metrics[(i + 6)];
        short bearing = metrics[(i + 4)];
        if (first) {
            x = (short)(x - bearing);
        }
        surface.drawGlyph(idx, painter, x, y, advance, metrics[(i + 7)], false, false);
        return (short)(x + advance + bearing);
    }

    public final void applyTo(Surface surface, Painter painter, CharString text, short x, short y, int strIdx, int strLen) {
        if (strLen < 0) {
            strLen = text.size() - strIdx;
        }
        // An empty run draws nothing; this also keeps the do-while below from reading past the
        // run.
        if (strLen == 0) {
            return;
        }
        boolean isFirst = true;
        if (getLimit() > 3) {
            int charIdx = strIdx + 1;
            short nextChr = glyphCode(text.charAt(strIdx), strLen == 1);
            // nextChr looks one character ahead so the kerning pair for the current glyph can be
            // found. It is counted as last only when strLen reaches 1.
            while (strLen-- > 1) {
                short curChr = nextChr;
                nextChr = glyphCode(text.charAt(charIdx++), strLen == 1);
                // Code 0 and characters without a record draw nothing, keep isFirst set and add no
                // kerning.
                if (curChr != 0) {
                    int rec = findRecord(curChr);
                    if (rec != 0xFFFF) {
                        x = emitChar(surface, painter, rec, x, y, isFirst);
                        isFirst = false;
                        int pairIdx = findPair(curChr, nextChr);
                        if (pairIdx != -1) {
                            x = (short)(x + GameLogic.intArraySecond(pairKeys[pairIdx]));
                        }
                    }
                }
            }
            // The final character is drawn after the loop; its returned pen position is not
            // needed.
            if (nextChr != 0) {
                int rec = findRecord(nextChr);
                if (rec != 0xFFFF) {
                    emitChar(surface, painter, rec, x, y, isFirst);
                }
            }
        } else {
            // Without kerning, each character counts as last only when strLen is 1 before the
            // decrement.
            do {
                short chr = glyphCode(text.charAt(strIdx++), strLen == 1);
                if (chr != 0) {
                    int rec = findRecord(chr);
                    if (rec != 0xFFFF) {
                        x = emitChar(surface, painter, rec, x, y, isFirst);
                        isFirst = false;
                    }
                }
            } while (--strLen != 0);
        }
    }

	public final Action read(GameState state) {
		this.records = GameController.asShorts(state.fetchValue((byte)52, false, false));
		// One int is read and discarded between the records and the header.
		state.readInt();
        this.header = state.readBytes(17);
		if (getLimit() > 3) {
			this.pairCount = state.readShort();
			// With no pairs pairKeys stays null and the loop below does nothing.
			if (this.pairCount > 0) {
				this.pairKeys = new int[this.pairCount][];
			}
			for (int i = 0; i < this.pairCount; i++) {
				this.pairKeys[i] = GameController.asInts(state.fetchValue((byte)111, false, false));
			}
		}
		return this;
	}
}
