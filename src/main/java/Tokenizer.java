/**
 * Splits a text at a delimiter (a comma-separated property list, for example). Tokens are the
 * texts between delimiters, with surrounding spaces removed; an empty text has no tokens.
 */
public final class Tokenizer
{
    public CharString text;
    public CharString delimiter;
    public int position;

    public Tokenizer(CharString text, CharString delimiter)
    {
        this.text = text;
        this.delimiter = delimiter;
        // Position -1 means no token is left, so an empty text reports no next token at once.
        this.position = text.size() > 0 ? 0 : -1;
    }

    /** Index of the next delimiter at or after from, or the text's length. */
    private int find(int from)
    {
        final int size = this.text.size();
        final int dlen = this.delimiter.size();
        for (int i = from; i + dlen <= size; i++)
        {
            int j = 0;
            while (j < dlen && this.text.charAt(i + j) == this.delimiter.charAt(j))
            {
                j++;
            }
            // An empty delimiter never matches, so the whole text is one token.
            if (j == dlen && dlen > 0)
            {
                return i;
            }
        }
        return size;
    }

    /** Number of tokens in the whole text. */
    public final int count()
    {
        if (this.text.size() == 0)
        {
            return 0;
        }
        int n = 1;
        int at = find(0);
        while (at < this.text.size())
        {
            n++;
            // A trailing delimiter counts one more, empty token. "a,b," with "," gives 3.
            at = find(at + this.delimiter.size());
        }
        return n;
    }

    public final boolean hasNext()
    {
        return this.position >= 0;
    }

    public final CharString next()
    {
        final int start = this.position;
        final int end = find(start);
        // After a delimiter the position may equal the text's length. The following next() then
        // returns an empty token and sets -1.
        this.position = end < this.text.size() ? end + this.delimiter.size() : -1;
        int from = start;
        int to = end;
        // Only spaces are trimmed, not tabs or other blanks.
        while (from < to && this.text.charAt(from) == ' ')
        {
            from++;
        }
        while (to > from && this.text.charAt(to - 1) == ' ')
        {
            to--;
        }
        return this.text.substring(from, to - from);
    }
}
