/**
 * Holds player statistics in one of three layouts chosen by kind, each with matching load, save
 * and clear. Kind 1 is a profile record: four summary ints, 25 per-level best values, a kind-0
 * parent with four counters and a kind-2 current block. Kind 2 tallies successes and attempts over
 * six slots plus a running count. reportTo and recordRound forward to the parent and to the
 * player's tallies, and only for player 0 outside read-only sessions.
 */
public final class StatBlock {
	/**
	 * Kind 1 only: index 0 counts uses, 1 hits, 2 is the peak level and 3 the record level, with
	 * -1 meaning none.
	 */
	public int[] summary;

	/**
	 * Kind 1 holds 25 per-level best values (-1 unset, at most 99); kind 0 holds four: text
	 * length, counted rounds, current streak and best streak.
	 */
	public int[] counters;

	/**
	 * Kind 2 only, indexed by slot 0 to 5.
	 */
	public short[] successes;
	public short[] attempts;

	public short consecutive;

	public StatBlock parent;

	public byte kind;

	// Kind 1 only: the profile's tallies of every question the local player answered (per
	// category), saved with the profile and cleared only by the reset.
	public StatBlock current;

	/**
	 * kind chooses the layout: 1 is parent, summary, counters and current, 2 is the tallies, and anything
	 * else is 4 counters. Save must write in the same order as load reads.
	 */
	public final void load(DataStream stream) {
		switch (this.kind) {
		case 1:
			loadSummary(stream);
			break;
		case 2:
			loadTallies(stream);
			break;
		default:
			loadCounters(stream);
		}
	}

	public final void save(DataStream stream) {
		switch (this.kind) {
		case 1:
			saveAll(stream);
			break;
		case 2:
			saveTallies(stream);
			break;
		default:
			saveCounters(stream);
		}
	}

	private void loadCounters(DataStream stream) {
		// Without data the counters are zeroed, unlike kind 1 whose counters start at -1.
		if (stream.hasData)
			stream.readInts(this.counters, 4);
		else
			clear();
	}

	private void saveCounters(DataStream stream) {
		stream.writeInts(this.counters, 4);
		stream.setHasData(true);
	}

	private void loadSummary(DataStream stream) {
		if (stream.hasData) {
			// Nested blocks are read where saveAll writes them: parent, summary, counters, then
			// current.
			this.parent.load(stream);
			stream.readInts(this.summary, 4);
			stream.readInts(this.counters, 25);
			this.current.load(stream);
		} else {
			reset();
			// reset clears only this block's own arrays, so current is cleared here separately and
			// the parent is left as it was.
			this.current.clear();
		}
	}

	private void saveAll(DataStream stream) {
		this.parent.save(stream);
		stream.writeInts(this.summary, 4);
		stream.writeInts(this.counters, 25);
		this.current.save(stream);
		stream.setHasData(true);
	}

	private void loadTallies(DataStream stream) {
		if (stream.hasData) {
			stream.readShorts(this.successes, 6);
			stream.readShorts(this.attempts, 6);
			this.consecutive = stream.readShort();
		} else {
			clear();
		}
	}

	private void saveTallies(DataStream stream) {
		stream.writeShorts(this.successes, 6);
		stream.writeShorts(this.attempts, 6);
		stream.writeShort(this.consecutive);
	}

	public final void reportTo(CharString text, int player) {
		if ((!GameLogic.session().readOnly) && (player == 0)) {
			this.parent.addLength(text);
		}
	}

	public final void addLength(CharString text) {
		// Adds GameLogic.sizeOf(text) minus one to counters[0] of the block it is called on, the
		// parent when it comes through reportTo.
		this.counters[0] += GameLogic.sizeOf(text) - 1;
	}

	public final void recordRound(boolean counted, int slot, boolean success, int player, boolean skipStreak) {
		if (!GameLogic.session().readOnly && player == 0) {
			// Streak and round counts go to the parent; per-slot tallies go to the block found
			// through the player, not to this.current directly.
			this.parent.recordOutcome(counted, success);
			getCurrent().addEvent(slot, success, skipStreak);
		}
	}

	public final void recordOutcome(boolean counted, boolean success) {
		int[] values = this.counters;
		// A success extends the streak and raises the best when beaten: streak 4 and best 4 become
		// 5 and 5. A failure resets the streak to 0 but keeps the best.
		if (success) {
			values[2] += 1;
			if (values[2] > values[3]) {
				values[3] = values[2];
			}
			if (values[2] > values[3]) {
				values[3] = values[2];
			}
		} else {
			values[2] = 0;
		}
		if (counted)
			values[1] += 1;
	}

	public final void markUsed(boolean hit) {
		int[] values = this.summary;
		if (!GameLogic.session().readOnly) {
			values[0] += 1;
			if (hit)
				values[1] += 1;
		}
	}

	// The profile's tallies of the local player in the running game.
	private static StatBlock findCurrent() {
		return AppHost.getPlayer().getMotion().current;
	}

	public final StatBlock getCurrent() {
		return findCurrent();
	}

	/**
	 * A new game starts: the current success streak (parent counter 2) starts again at 0.
	 */
	public final void clearStreak() {
		this.parent.counters[2] = 0;
	}

	public final void recordBest(int level, int value, boolean passed) {
		// Keeps the lowest value per level, with -1 as unset: an unset level given 120 stores 99,
		// then 40 replaces it and 60 does not. level must be below 25.
		if ((value < this.counters[level]) || (this.counters[level] == -1))
			this.counters[level] = GameController.minOf(value, 99);
		// The peak only rises, and only on a pass, while the record below takes any passed level,
		// even a lower one.
		if ((level > this.summary[2]) && (passed))
			this.summary[2] = level;
		if (passed) {
			setRecord(level);
		}
	}

	private void setRecord(int level) {
		this.summary[3] = level;
	}

	public final void addEvent(int slot, boolean success, boolean skipStreak) {
		// slot must be 0 to 5; attempts always grow, successes only on success, and the running
		// count unless skipStreak.
		if (success) this.successes[slot] += 1;
		this.attempts[slot] += 1;
		if (!skipStreak) {
			this.consecutive += 1;
		}
	}

	public final void initLevel() {
		this.summary[2] = 24;
	}

	public final void clear() {
		switch (this.kind) {
		case 1:
			clearSummary();
			break;
		case 2:
			clearTallies();
			break;
		default:
			clearCounters();
		}
	}

	private void clearCounters() {
		for (int i = 0; i < 4; i++)
			this.counters[i] = 0;
	}

	private void clearTallies() {
		for (int i = 0; i < 6; i++) {
			this.attempts[i] = 0;
			this.successes[i] = 0;
		}
		this.consecutive = 0;
	}

	private void reset() {
		clearAll();
	}

	private static int lookupStatic(int index) {
		// Reads int 6 + index from the state opened by that id; none of this block's fields are
		// used.
		return GameController.openState(-2146631622).getInt(6 + index);
	}

	/**
	 * Counters start at -1, meaning unset, so recordBest accepts the first value. summary[2] and
	 * summary[3] also start at -1.
	 */
	private void clearAll() {
		int[] values = this.summary;
		for (int i = 0; i < 4; i++) {
			values[i] = 0;
		}
		for (int i = 0; i < 25; i++) {
			this.counters[i] = -1;
		}
		values[2] = -1;
		values[3] = -1;
	}

	private void clearSummary() {
		// Clears parent and current before its own arrays; loading kind 1 without data does the
		// same except for the parent.
		this.parent.clear();
		this.current.clear();
		reset();
	}

	public final int getStrongest() {
		return findStrongest();
	}

	private int findStrongest() {
		return findBestOf(false);
	}

	public final int getWeakest() {
		return findBestOf(true);
	}

	public final int getPeak() {
		return readPeak();
	}

	public final int getBestValue() {
		return readRecord();
	}

	private int readRecord() {
		return this.summary[3];
	}

	private int findBestOf(boolean lowest) {
		return chooseBest(lowest);
	}

	// slot with the highest (or, when lowest is set, the lowest) success ratio
	private int chooseBest(boolean lowest) {
		// Falls back to slotOrder(0) when no slot has any attempts.
		int best = GameLogic.slotOrder(0);
		int bestRatio;
		// 1000 is a full ratio, so with <= even a slot at 100% can be picked as weakest.
		if (lowest) bestRatio = 1000;
		else {
			bestRatio = 0;
		}
		// Scans order 5 down to 0 with >= or <=, so on a tie the slot earlier in slotOrder wins.
		for (int order = 5; order >= 0; order--) {
			int slot = GameLogic.slotOrder(order);
			short tries = getAttemptAt(slot);
			short hits = getSuccessAt(slot);
			if (tries > 0) {
				// Ratio in thousandths: 3 hits in 4 tries gives 750.
				int ratio = hits * 1000 / tries;
				if (lowest && ratio <= bestRatio || !lowest && ratio >= bestRatio) {
					best = slot;
					bestRatio = ratio;
				}
			}
		}
		return best;
	}

	public final int getHits() {
		return getHitCount();
	}

	private int getHitCount() {
		return this.summary[1];
	}

	public final int getCounter(int index) {
		return readCounter(index);
	}

	private int readCounter(int index) {
		return this.counters[index];
	}

	public final int getCounterAt(int index) {
		return peekCounter(index);
	}

	private int peekCounter(int index) {
		return this.counters[index];
	}

	public final int lookupCount(int index) {
		return lookupStatic(index);
	}

	public final CharString getCounterText(int index) {
		return counterText(index);
	}

	private CharString counterText(int index) {
		CharString text;
		// -1 shows text 61 of state 155667 instead of a number; other values show as at most 99.
		if (this.counters[index] == -1) {
			text = GameLogic.textAt(GameController.openState(155667), 61);
		} else {
			int value = GameController.minOf(this.counters[index], 99);
			text = new CharString(value, 0);
		}
		return text;
	}

	public final short getRate() {
		return computeRatePercent();
	}

	private short computeRatePercent() {
		short total = getTotalAttempts();
		short hits = sumSuccesses();
		short rate = 0;
		if (total != 0) {
			// Integer percent, rounded down: 7 of 9 gives 77; zero attempts give 0.
			rate = (short)(hits * 100 / total);
		}
		return rate;
	}

	public final short getTotalAttempts() {
		return sumAttempts();
	}

	private short sumAttempts() {
		short total = 0;
		for (int i = 0; i < 6; i++)
			total = (short)(total + this.attempts[i]);
		return total;
	}

	private short getAttemptCount(int i) {
		return this.attempts[i];
	}

	public final short getSuccessAt(int i) {
		return getSuccesses(i);
	}

	private short getSuccesses(int i) {
		return this.successes[i];
	}

	private short sumSuccesses() {
		return totalSuccesses();
	}

	public final short totalSuccesses() {
		short total = 0;
		for (int i = 0; i < 6; i++)
			total = (short)(total + this.successes[i]);
		return total;
	}

	public final short getAttemptAt(int i) {
		return getAttemptCount(i);
	}

	private int readPeak() {
		return this.summary[2];
	}

	private void initSummary() {
		this.summary = new int[4];
		this.counters = new int[25];

		this.parent = new StatBlock(0);
		this.current = new StatBlock(2);

		reset();
	}

	private void initTallies() {
		this.successes = new short[6];
		this.attempts = new short[6];

		clear();
	}

	private void initCounters() {
		this.counters = new int[4];

		clear();
	}

	public StatBlock(int kind) {
		this.kind = (byte)kind;
        switch (kind)
        {
            case 1:
                // Kind 1 also creates a kind-0 parent and a kind-2 current, each cleared by its
                // own constructor.
                initSummary();
                break;
            case 2:
                initTallies();
                break;
            default:
                initCounters();
        }
    }
}
