/**
 * Holds either text or an int list, chosen by mode when the object is built. With mode 0, chars
 * holds zero-terminated text: hasNoChars tests the first slot for 0, shiftChars copies until it
 * moves a 0, and appendArray copies the terminator along. With any other mode, values holds a
 * growable int list whose used count is length and whose growth is at least growthStep. capacity,
 * trimmedCopy, equals and hashCode branch on mode. Most public methods just forward to a private
 * method of the same purpose.
 */
public final class CharString
{
	/**
	 * Text storage for mode 0. The array always has at least one slot past the text, for the
	 * terminator.
	 */
	public short[] chars;

	/**
	 * Int storage for the other modes. It may stay null until the first growth, and valuesLength
	 * then reports 0.
	 */
	public int[] values;

	/**
	 * Number of ints in use in values. It is not the text length, which size reports.
	 */
	public int length;

	/**
	 * Minimum number of ints added per growth. The no-argument and copy paths set it to 32.
	 */
	public int growthStep;

	public byte mode;

	public final int size()
	{
		return this.countChars();
	}

	private int countChars()
	{
		return GameLogic.shortArrayLength(this.chars);
	}

	private void initFromInt(int value)
	{
		this.initNumber(value);
	}

	public final int capacity()
	{
		// In list mode this is the allocated int count. In text mode it is the short array length,
		// terminator slot included.
		if ( this.mode != 0 )
		{
			return this.valuesLength();
		}
		return this.arrayLength();
	}

	public final CharString appendText(String s)
	{
		return this.appendJavaString(s);
	}

	private CharString appendJavaString(String s)
	{
		this.appendChars(GameController.fromJavaString(s).chars);
		return this;
	}

	public final void replaceRange(int pos, CharString src, int len)
	{
		this.copyFromCharString(pos, src, len);
	}

	/**
	 * Overwrites len chars at pos with src, then removes the chars that are left over or inserts
	 * src's remaining chars. For example, "abcdef" with pos 1, src "XY" and len 3 becomes "aXYef".
	 * "abc" with pos 1, src "XYZ" and len 1 becomes "aXYZc".
	 */
	private void copyFromCharString(int pos, CharString src, int len)
	{
		int srcLen = src.size();
		if ( srcLen < len )
		{
			for ( int i = 0; i < srcLen; i++ )
				this.putChar(pos + i, src.charAt(i));
			this.removeRange(pos + srcLen, len - srcLen);
		}
		else
		{
			for ( int i = 0; i < len; i++ )
				this.putChar(pos + i, src.charAt(i));
			for ( int i = len; i < srcLen; i++ )
				this.insertChar(pos + i, src.charAt(i));
		}
	}

	public final void trimSpaces()
	{
		this.trimWhitespace();
	}

	/**
	 * Strips spaces, tabs, CR and LF from both ends. A string made only of these ends up empty,
	 * because left runs past the end.
	 */
	private void trimWhitespace()
	{
		int n = this.size();
		int left = 0;
		int right = n - 1;
		while ( left < n )
		{
			short c = this.charAt(left);
			if ( !( c == ' ' || c == '\t' || c == '\n' || c == '\r' ) ) break;
			left++;
		}
		// Stops at left, so a single non-blank char is never stripped from both sides.
		while ( right > left )
		{
			short c = this.charAt(right);
			if ( !( c == ' ' || c == '\t' || c == '\n' || c == '\r' ) ) break;
			right--;
		}
		// A new substring is built only when something was stripped. For example, "  ab " gives
		// left 2 and right 3, so substring(2, 2) yields "ab".
		if ( left > 0 || right < n - 1 )
			this.trimmedCopy(this.substring(left, right - left + 1));
	}

	public final void readFrom(GameState reader)
	{
		this.readContent(reader);
	}

	private void readContent(GameState reader)
	{
		// Reads a short count, then that many shorts, and replaces the whole array with them.
		short count = reader.readShort();
		this.chars = null;
		this.chars = reader.readShorts(count);
	}

	private short charAtRaw(int index)
	{
		return this.chars[index];
	}

	private void initFromShort(short value)
	{
		this.initNumber(value);
	}

	private void initNumber(int value)
	{
		this.formatNumber(value);
	}

	/**
	 * Writes value in decimal into a 16-slot buffer, then keeps the slots from the returned start
	 * onward, so at most 16 characters.
	 */
	private void formatNumber(int value)
	{
		short[] digits = new short[16];
		int start = GameLogic.formatInt(digits, value);
		this.copyCharsRange(digits, start, 16 - start);
	}

	public final void removeChar(int index)
	{
		this.shiftOne(index);
	}

	private void shiftOne(int index)
	{
		this.removeRange(index, 1);
	}

	public final void removeRange(int index, int count)
	{
		this.shiftChars(index, count);
	}

	private void copyCharsRange(short[] src, int index, int count)
	{
		// Copying from the string's own array leaves it unchanged.
		if ( this.chars == src )
		{
			return;
		}
		this.chars = null;
		// Allocates count + 1 slots, and the last slot is zeroed as the terminator.
		this.chars = new short[count + 1];
		GameLogic.copyChars(this.chars, src, 0, index, count);
		this.chars[this.capacity() - 1] = 0;
	}

	private void copyFromArray(short[] src, int index, int count)
	{
		this.copyCharsRange(src, index, count);
	}

	public final void toLowerCase()
	{
		this.lowerLatin();
	}

	public final boolean contentEquals(CharString other)
	{
		return this.compareContents(other);
	}

	/**
	 * Compares sizes first, then each char, reading other's array directly.
	 */
	private boolean compareContents(CharString other)
	{
		int n = this.size();
		if ( other.size() != n )
			return false;
		short[] otherChars = other.chars;
		for ( int i = 0; i < n; i++ )
		{
			if ( this.chars[i] != otherChars[i] )
				return false;
		}
		return true;
	}

	public final void setLength(int newLength)
	{
		this.setSize(newLength);
	}

	public final int firstIndexOf(short ch)
	{
		return this.indexOfFirstChar(ch);
	}

	private int indexOfFirstChar(short ch)
	{
		return this.indexOf(ch, 0);
	}

	public final int indexOf(short ch, int from)
	{
		return this.indexOfCharFrom(ch, from);
	}

	private int indexOfCharFrom(short ch, int from)
	{
		// Linear scan starting at from. It returns -1 when ch is not found or from is already at
		// or past the end.
		int n = this.size();
		for ( ; from < n; from++ )
		{
			if ( this.chars[from] == ch )
				return from;
		}
		return -1;
	}

	public final boolean isEmptyChars()
	{
		return this.hasNoChars();
	}

	public final void removeEntry(int value)
	{
		this.removeValue(value);
	}

	public final void insertChar(int index, short ch)
	{
		this.insertCharAt(index, ch);
	}

	public final int findInt(int value)
	{
		return this.lastIndexOfValue(value);
	}

	public final int intValue(int index)
	{
		return this.valueAt(index);
	}

	public final int getLength()
	{
		return this.valueCount();
	}

	public final CharString concatOther(CharString other)
	{
		return this.concatCopy(other);
	}

	private CharString concatCopy(CharString s)
	{
		return this.concatCopyOf(s.chars);
	}

	public final short charAt(int index)
	{
		return this.charAtRaw(index);
	}

	public final void storeValue(int value, int index)
	{
		this.setValueAt(value, index);
	}

	public final void removeIndex(int index)
	{
		this.removeAt(index);
	}

	public final void clearAll()
	{
		this.resetLength();
	}

	public final void growTo(int needed)
	{
		this.ensureIntCapacity(needed);
	}

	/**
	 * Growth is at least growthStep ints, so appends reallocate in steps. For example, with cap
	 * 32, growthStep 32 and needed 33, the new array holds 64. Only the first length values are
	 * copied.
	 */
	private void ensureIntCapacity(int needed)
	{
		int cap = this.capacity();
		if ( cap >= needed )
		{
			return;
		}
		// A shortfall smaller than growthStep is rounded up to a full step.
		if ( needed - cap < this.growthStep )
		{
			needed = cap + this.growthStep;
		}
		int[] fresh = new int[needed];
		for ( int i = 0; i < this.length; i++ )
			fresh[i] = this.values[i];
		this.values = fresh;
	}

	private void removeValue(int value)
	{
		int idx = this.findInt(value);
		if ( idx >= 0 )
			this.removeIndex(idx);
	}

	private void removeAt(int index)
	{
		// An index outside 0..length-1 is ignored. The values after index shift left by one, and
		// the old last slot keeps its value beyond length.
		if ( index >= 0 && index < this.length )
		{
			if ( this.length > 0 )
				this.length--;
			for ( int i = index; i < this.length; i++ )
			{
				this.values[i] = this.values[i + 1];
			}
		}
	}

	private int lastIndexOfValue(int value)
	{
		int i;
		// Scans from the end, so with duplicates the last occurrence is found and removeValue
		// removes only that one. The result is -1 when the value is absent.
		for ( i = this.length - 1; i >= 0 && this.values[i] != value; i-- )
		{
		}
		return i;
	}

	private int valueAt(int index)
	{
		return this.values[index];
	}

	private void setValueAt(int value, int index)
	{
		this.values[index] = value;
	}

	public final int appendValue(int value)
	{
		return this.appendInt(value);
	}

	private int appendInt(int value)
	{
		// Returns the index where the value was stored. For example, at length 3 it stores at
		// index 3, length becomes 4 and the call returns 3.
		int idx = this.length;
		int needed = idx + 1;
		this.growTo(needed);
		this.values[idx] = value;
		this.length = needed;
		return idx;
	}

	private boolean hasNoChars()
	{
		if ( this.chars[0] == 0 )
		{
			return true;
		}
		return false;
	}

	private int valuesLength()
	{
		return this.values == null ? 0 : this.values.length;
	}

	private int arrayLength()
	{
		return this.chars.length;
	}

	private void lowerLatin()
	{
		int n = this.size();
		for ( int i = 0; i < n; i++ )
		{
			short c = this.charAt(i);
			// A to Z and the Latin-1 capitals 192 to 214 and 216 to 222 each move up by 32, so 'É'
			// (201) becomes 233. Code 215 lies between the two Latin-1 ranges and is left alone.
			if ( c >= 'A' && c <= 'Z' )
			{
				this.putChar(i, (short) (c - 'A' + 97));
			}
			else if ( c >= 192 && c <= 214 )
			{
				this.putChar(i, (short) (c - 192 + 224));
			}
			else if ( c >= 216 && c <= 222 )
			{
				this.putChar(i, (short) (c - 216 + 248));
			}
		}
	}

	private void putChar(int index, short ch)
	{
		this.storeChar(index, ch);
	}

	private void storeChar(int index, short ch)
	{
		this.chars[index] = ch;
	}

	private void insertCharAt(int pos, short ch)
	{
		int n = this.size();
		// A pos past the end is ignored. The loop starts at n + 1 so that the terminator moves up
		// with the text, and reserveChars(n + 1) leaves room for it.
		if ( pos <= n )
		{
			this.reserveChars(n + 1);
			for ( int i = n + 1; i > pos; i-- )
				this.chars[i] = this.chars[i - 1];
			this.chars[pos] = ch;
		}
	}

	private void shiftChars(int index, int shift)
	{
		// Copies chars down by shift until a 0 has been copied, and the do-while always copies at
		// least once. For example, "abcde" with removeRange(1, 2) becomes "ade".
		do
		{
			this.chars[index] = this.chars[index + shift];
		}
		while ( this.chars[index++] != 0 );
	}

	private static int emptyLength()
	{
		return 0;
	}

	private int baseOffset()
	{
		return emptyLength();
	}

	private int valueCount()
	{
		// baseOffset is 0, so this equals length.
		return this.length - this.baseOffset();
	}

	private void setupValues(int initialLength, int growth)
	{
		this.values = null;
		this.growthStep = growth;
		// An initial length of 0 leaves values null, and the first append allocates it.
		if ( initialLength != 0 )
			this.values = new int[initialLength];
	}

	public CharString(short[] arr, int mode)
	{
		this.mode = (byte) mode;
		this.setFromChars(arr);
	}

	private void setFromChars(short[] arr)
	{
		this.copyFromArray(arr, 0, GameLogic.shortArrayLength(arr));
	}

	public CharString(short value, int mode)
	{
		this.mode = (byte) mode;
		this.initFromShort(value);
	}

	public CharString(int value, int mode)
	{
		this.mode = (byte) mode;
		this.initFromInt(value);
	}

	public CharString(int initialLength, int growth, int mode)
	{
		this.mode = (byte) mode;
		this.setupValues(initialLength, growth);
	}

	public CharString(int mode)
	{
		this.mode = (byte) mode;
		// A non-zero mode starts an empty int list with step 32, and mode 0 starts an empty text
		// holding just the terminator.
		if ( mode != 0 )
			this.initValuesArray();
		else
			this.initEmpty();
	}

	private void initValuesArray()
	{
		this.values = null;
		this.growthStep = 32;
	}

	public CharString(byte value, int mode)
	{
		this.mode = (byte) mode;
		this.initFromByte(value);
	}

	private void initFromByte(byte value)
	{
		this.initNumber(value);
	}

	private void setSize(int newSize)
	{
		// Slots created by growth start at 0, but slots that already existed past the old length
		// keep their old values.
		this.growTo(newSize);
		this.length = newSize;
	}

	public CharString(CharString model, int mode)
	{
		this.mode = (byte) mode;
		// In list mode the model's ints are copied, and in text mode its text is copied.
		if ( mode != 0 )
		{
			this.resetFrom(model);
		}
		else
		{
			this.copyFrom(model);
		}
	}

	private void resetFrom(CharString model)
	{
		this.values = null;
		this.growthStep = 32;
		this.trimmedCopy(model);
	}

	private void copyFrom(CharString model)
	{
		this.copyFromArray(model.chars, 0, model.size());
	}

	private CharString appendChars(short[] src)
	{
		return this.appendArray(src);
	}

	/**
	 * Appends src including its terminator, so srcLength + 1 shorts are copied. Appending the same
	 * array to itself is a no-op.
	 */
	private CharString appendArray(short[] src)
	{
		if ( this.chars == src )
		{
			return this;
		}
		int length = this.size();
		int srcLength = GameLogic.shortArrayLength(src);
		// Reserving length + srcLength is enough, because ensureShortCapacity adds one slot for
		// the copied terminator.
		this.reserveChars(length + srcLength);
		GameLogic.copyChars(this.chars, src, length, 0, srcLength + 1);
		return this;
	}

	private void reserveChars(int needed)
	{
		this.ensureShortCapacity(needed);
	}

	private void ensureShortCapacity(int needed)
	{
		if ( needed + 1 > this.capacity() )
		{
			short[] old = this.chars;
			// Rounds the size up to a multiple of 16 with at least one spare slot. For example,
			// needed 20 gives 32 and needed 14 gives 16, then the old contents are copied in.
			this.chars = new short[((needed + 1) >> 4) + 1 << 4];
			GameController.copyShorts(this.chars, old);
		}
	}

	public CharString(CharString model, int start, int len, int mode)
	{
		this.mode = (byte) mode;
		this.copyRange(model, start, len);
	}

	private void copyRange(CharString model, int start, int len)
	{
		this.copyFromArray(model.chars, start, len);
	}

	public final CharString substring(int idx, int count)
	{
		return this.substringImpl(idx, count);
	}

	private CharString substringImpl(int idx, int count)
	{
		int len = this.size();
		// A start at or past the end gives an empty string. A negative or too-long count is
		// clamped to the rest, so "hello" with substring(1, -1) gives "ello".
		if ( idx >= len )
			return new CharString(0);
		int maxLen = len - idx;
		if ( count < 0 || count > maxLen )
			count = maxLen;
		return new CharString(this, idx, count, 0);
	}

	public final CharString append(CharString other)
	{
		return this.concatChars(other);
	}

	private CharString concatChars(CharString other)
	{
		return this.appendChars(other.chars);
	}

	private CharString newConcat(short[] src)
	{
		// Builds a new string, leaving this one unchanged, whereas append modifies this one in
		// place.
		CharString result = new CharString(this.chars, 0);
		result.appendChars(src);
		return result;
	}

	private void resetLength()
	{
		this.length = 0;
	}

	public final CharString trimmedCopy(CharString other)
	{
		if ( this.mode != 0 )
		{
			return this.copyValuesFrom(other);
		}
		return this.assignFrom(other);
	}

	/**
	 * Copies other's first length ints into an array the size of other's capacity, and takes
	 * other's growthStep.
	 */
	private CharString copyValuesFrom(CharString other)
	{
		// Rebuilds length from 0 while copying, so this ends with other's count.
		this.length = 0;
		this.growthStep = other.growthStep;
		this.values = null;
		if ( other.capacity() > 0 )
			this.values = new int[other.capacity()];
		for ( int i = 0; i < other.length; i++ )
		{
			this.values[i] = other.intValue(i);
			this.length++;
		}
		return this;
	}

	private CharString assignFrom(CharString other)
	{
		this.copyFromArray(other.chars, 0, other.size());
		return this;
	}

	public final boolean equals(Object o)
	{
		if ( this.mode != 0 )
		{
			// Strings in list mode compare by identity. Text strings equal only another CharString
			// whose mode passes equalsCounted(mode, 0) and whose text matches.
			return super.equals(o);
		}
		return this.equalsOther(o);
	}

	/**
	 * Matches equals: a mode-0 string hashes its text, any other mode its identity.
	 */
	public final int hashCode()
	{
		if ( this.mode != 0 )
			return super.hashCode();
		int hash = 0;
		for ( int i = 0; i < this.size(); i++ )
			hash = 31 * hash + this.chars[i];
		return hash;
	}

	private boolean equalsOther(Object o)
	{
		if ( o instanceof CharString && GameController.equalsCounted(( (CharString) o ).mode, 0) )
			return this.contentEquals((CharString) o);
		return false;
	}

	private void initEmpty()
	{
		// A one-slot array with count 0 yields chars of length 1 holding just the terminator.
		this.copyFromArray(new short[]{0}, 0, 0);
	}

	private CharString concatCopyOf(short[] src)
	{
		return this.newConcat(src);
	}
}
