/**
 * The question supply of all six categories (GameData.pool, GameController.pool()). It deals
 * questions of a category at random into the TurnInfo and does not repeat one until every question
 * of that category has been dealt; then the category starts over.
 *
 * Question data: chunk {@link #CHUNK} (chunk 40, id 40 * 8193), loaded through
 * GameController.openState, which takes the language from Counter.getLanguage(), so every language
 * has its own copy. Slot layout of the chunk:
 * <pre>
 *   slot 0              Integer  number of categories C (6)
 *   slot 1 .. C         Integer  number of questions of category 0 .. C-1
 *   then, category 0 first, one record per question of (2 + answers) slots, answers being the
 *   constructor argument (3):
 *     +0                Integer  info: bits 0-3 correct answer index, bits 4-7 number of answers
 *                                (2 or 3), bit 8 set = bonus question
 *     +1                CharString (type 35) question text
 *     +2 .. +1+answers  CharString answer texts; unused trailing answers are null slots
 * </pre>
 */
public final class Pool
{
    /**
     * Chunk 40: its id is 40 * 8193.
     */
    public static final int CHUNK = 40 * 8193;

    public int answers;
    public GameState data;
    public short language;
    public int[] counts;
    public int[] firsts;
    public boolean[][] dealt;
    public int[] left;

    public Pool(int answers)
    {
        this.answers = answers;
    }

    /**
     * True when a question of the category can be dealt now: the data is loaded and the category has
     * questions.
     */
    public final boolean contains(int category)
    {
        if (!isLoaded())
            return false;
        // The number of categories comes from the chunk, so it can differ from six.
        return category >= 0 && category < this.counts.length && this.counts[category] > 0;
    }

    /**
     * Deals the next question of the category into turn: its category id, question, answers,
     * number of answers, correct answer and bonus mark. Callers check contains(category) first.
     */
    public final void deal(TurnInfo turn, int category)
    {
        if (!contains(category))
            return;
        int n = this.counts[category];
        boolean[] used = this.dealt[category];
        // Every question of the category has been dealt: clear the marks and start the category
        // over.
        if (this.left[category] == 0)
        {
            for (int i = 0; i < n; i++)
                used[i] = false;
            this.left[category] = n;
        }
        // Picks the k-th question not dealt yet, so every draw hits one.
        int k = GameController.randomBetween((short) 0, (short) (this.left[category] - 1));
        // Example: used = [T, F, T, F, F] with 3 left and k = 1 stops at q = 3, the second free
        // question.
        int q = 0;
        while (true)
        {
            if (!used[q])
            {
                if (k == 0)
                    break;
                k--;
            }
            q++;
        }
        used[q] = true;
        this.left[category]--;

        GameState state = this.data;
        // Records are 2 + answers slots long; with six categories and 3 answers, question 2 of
        // category 0 starts at 7 + 2 * 5 = 17.
        int slot = this.firsts[category] + q * (2 + this.answers);
        int info = state.getInt(slot);
        turn.id = category;
        turn.answer = info & 15;
        int count = info >> 4 & 15;
        // Capped so a bad count never reads past the record's answer slots.
        if (count > this.answers)
            count = this.answers;
        turn.choiceCount = count;
        turn.hasBonus = (info & 256) != 0;
        turn.title = new CharString((CharString) state.getSlot(slot + 1), 0);
        // Every answer slot of turn is filled; those past count, or null in the chunk, get empty
        // text, never null.
        for (int i = 0; i < turn.answers.length; i++)
        {
            CharString text = null;
            if (i < count)
                text = (CharString) state.getSlot(slot + 2 + i);
            if (text == null)
                turn.answers[i] = new CharString(0);
            else
                turn.answers[i] = new CharString(text, 0);
        }
    }

    // Opens the chunk when it is not loaded yet, or again after the language changed, and builds
    // the per-category tables the first time the loaded data is seen.
    private boolean isLoaded()
    {
        short lang = Counter.getLanguage();
        // A chunk that is not done is opened again, and the dealt questions are kept while the
        // language is the same.
        if (this.data == null || this.language != lang || !this.data.isDone())
        {
            this.data = GameController.openState(CHUNK);
            // A new language means another chunk: drop the tables so it is indexed again and
            // dealing starts fresh.
            if (this.language != lang)
                this.counts = null;
            this.language = lang;
        }
        // Not loaded yet: nothing can be dealt until the chunk is done.
        if (this.data == null || !this.data.isDone())
            return false;
        if (this.counts == null)
            index();
        return true;
    }

    private void index()
    {
        GameState state = this.data;
        int categories = state.getInt(0);
        this.counts = new int[categories];
        this.firsts = new int[categories];
        this.left = new int[categories];
        this.dealt = new boolean[categories][];
        // Records start right after the count slots: slot 7 for six categories.
        int slot = 1 + categories;
        for (int c = 0; c < categories; c++)
        {
            int n = state.getInt(1 + c);
            this.counts[c] = n;
            this.firsts[c] = slot;
            this.left[c] = n;
            this.dealt[c] = new boolean[n];
            // Example: 10 questions of 3 answers take 50 slots.
            slot += n * (2 + this.answers);
        }
    }
}
