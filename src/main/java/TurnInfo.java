/**
 * The current question and turn record of a match (BattleState.counters, saved with it). It holds
 * the category (id, 6 = none), the question text and its answers as the Pool dealt them, the
 * correct answer, the selection (5 = none) and the turn flags. `revealed` means the question on
 * record has been used up, so the next question state deals a new one from the pool.
 */
public final class TurnInfo
{
    public static final int MAX_ANSWERS = 3;

    public int id;
    public int choiceCount;
    public int selection;
    public int answer;
    public boolean revealed;
    public boolean active;
    public boolean settled;
    public int state;
    public int kind;
    public boolean hasBonus;
    public boolean bonus;
    public CharString title;
    public CharString[] answers;

    public TurnInfo()
    {
        this.answers = new CharString[MAX_ANSWERS];
        clear();
    }

    public final CharString getTitle()
    {
        return this.title;
    }

    public final CharString getCurrentValue(int index)
    {
        // The index must be below MAX_ANSWERS.
        return this.answers[index];
    }

    /**
     * Starts a fresh match record: no question, no category, and a question is needed.
     */
    public final void clear()
    {
        this.id = 6;
        this.choiceCount = 0;
        this.answer = 0;
        // Empty texts rather than null, so write() can take their size before any question is
        // dealt.
        this.title = new CharString(0);
        for (int i = 0; i < MAX_ANSWERS; i++)
            this.answers[i] = new CharString(0);
        this.hasBonus = false;
        this.bonus = false;
        this.settled = false;
        this.state = 0;
        this.kind = 0;
        this.active = false;
        this.selection = 5;
        this.revealed = true;
    }

    /**
     * Readies the record for answering the question it holds: the first answer selected, not yet
     * revealed.
     */
    public final void reset()
    {
        this.selection = 0;
        this.revealed = false;
    }

    // The texts are saved as a length followed by their characters, so a resumed game shows the
    // same question.
    public final void write(DataStream stream)
    {
        // Only the low byte is kept and read() reads it unsigned, so these values must lie in 0 to
        // 255. The field order must match read().
        stream.writeLowByte(this.id);
        stream.writeLowByte(this.choiceCount);
        stream.writeLowByte(this.selection);
        stream.writeLowByte(this.answer);
        stream.writeBoolean(this.revealed);
        stream.writeBoolean(this.active);
        stream.writeBoolean(this.settled);
        stream.writeLowByte(this.state);
        stream.writeLowByte(this.kind);
        stream.writeBoolean(this.hasBonus);
        stream.writeBoolean(this.bonus);
        writeText(stream, this.title);
        for (int i = 0; i < MAX_ANSWERS; i++)
            writeText(stream, this.answers[i]);
    }

    public final void read(DataStream stream)
    {
        // Same order as write(), field for field.
        this.id = stream.readUnsignedByte();
        this.choiceCount = stream.readUnsignedByte();
        this.selection = stream.readUnsignedByte();
        this.answer = stream.readUnsignedByte();
        this.revealed = stream.readBoolean();
        this.active = stream.readBoolean();
        this.settled = stream.readBoolean();
        this.state = stream.readUnsignedByte();
        this.kind = stream.readUnsignedByte();
        this.hasBonus = stream.readBoolean();
        this.bonus = stream.readBoolean();
        this.title = readText(stream);
        for (int i = 0; i < MAX_ANSWERS; i++)
            this.answers[i] = readText(stream);
    }

    private static void writeText(DataStream stream, CharString text)
    {
        int n = text.size();
        // The length is stored as a signed short, so a text must hold at most 32767 characters to
        // read back.
        stream.writeShort((short) n);
        for (int i = 0; i < n; i++)
            stream.writeShort(text.charAt(i));
    }

    private static CharString readText(DataStream stream)
    {
        int n = stream.readShort();
        // The array is 0-terminated, which is how CharString finds its length.
        short[] chars = new short[n + 1];
        for (int i = 0; i < n; i++)
            chars[i] = stream.readShort();
        return new CharString(chars, 0);
    }
}
