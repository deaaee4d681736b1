/**
 * The statistics screen (chunk 23; GameController.buildItem -7): shows the profile's figures
 * (GameController.getActorStats()) in the text boxes of the chunk, filled each time the screen is
 * built: slot 2 + i right answers / questions answered of category i (0..5), 8 questions
 * answered, 9 right answers, 10 the rate in percent, 11 the best streak of right answers, 12 the
 * best and 13 the weakest category (a dash while nothing is answered).
 */
public final class DetailScreen extends DialogScreen
{
    public DetailScreen(int type, int key)
    {
        super(type, key);
    }

    public final void refresh()
    {
        super.refresh();
        // Filled on every build, so the figures match the profile at that time.
        final StatBlock profile = GameController.getActorStats();
        final StatBlock tallies = profile.current;
        final GameState content = this.content;
        for (int i = 0; i < 6; i++)
        {
            // Each category reads "right / answered". For example, 7 right of 10 gives "7 / 10".
            CharString text = new CharString((int) tallies.getSuccessAt(i), 0);
            text.append(GameController.fromJavaString(" / "));
            text.append(new CharString((int) tallies.getAttemptAt(i), 0));
            GameLogic.labelAt(content, 2 + i).setText(text);
        }
        GameLogic.labelAt(content, 8).setText(new CharString((int) tallies.getTotalAttempts(), 0));
        GameLogic.labelAt(content, 9).setText(new CharString((int) tallies.totalSuccesses(), 0));
        // The rate is shown as an integer with a percent sign, for example "70%".
        CharString rate = new CharString((int) tallies.getRate(), 0);
        rate.append(GameController.fromJavaString("%"));
        GameLogic.labelAt(content, 10).setText(rate);
        // The best streak comes from counter 3 of the parent block, not from the current tallies.
        GameLogic.labelAt(content, 11).setText(new CharString(profile.parent.getCounterAt(3), 0));
        CharString best, weakest;
        // With nothing answered, getStrongest and getWeakest are not called, and both boxes show
        // the same mark.
        if (tallies.getTotalAttempts() == 0)
        {
            // Nothing answered yet: the unset mark of StatBlock.getCounterText.
            best = GameLogic.textAt(GameController.openState(155667), 61);
            weakest = best;
        }
        else
        {
            best = GameLogic.charStringAt(tallies.getStrongest());
            weakest = GameLogic.charStringAt(tallies.getWeakest());
        }
        GameLogic.labelAt(content, 12).setText(best);
        GameLogic.labelAt(content, 13).setText(weakest);
    }
}
