/**
 * A modal results panel built from the state opened with GameController.openState(180246), whose
 * entries supply its labels, sprites and caption strings. refresh reads the current battle and
 * shows one of two stat layouts, depending on whether the battle's category is unset: a rate, an
 * attempt total and a counter, or attempts, a one-decimal ratio and a counter. It then picks a
 * caption from the living units, the active slot and a score tier, and chooses a star sprite and
 * indicator phase from either a grade or a percent tier. updateIndicator starts a repeating timer
 * 12 for phases up to 2, and onClose stops that timer through clearIndicator before closing.
 */
public final class StatusPage extends Panel {
    public GameState panel;

    public StatusPage() {
        super(0);
        setModal(true);
        GameState layout = GameController.openState(180246);
        panel = layout;
        captureInput = true;
        configure((short) 4, (short) 175, (short) 353, (short) 262, 3);
        // Sprite 85 keeps its x and moves to y 262, the same value passed fourth to configure.
        Sprite decorLeft = GameLogic.spriteAt(layout, 85);
        decorLeft.moveTo(decorLeft.x, (short) 262);
        decorLeft.setOwner(this);
    }

    public final void refresh() {
        AppHost.getRoot().setModeSlots(3);

        final GameState layout = panel;
        final BattleState battle = GameLogic.currentBattle();
        // Completed means the battle's category is unset; this one flag chooses both the label set
        // and the caption branch.
        final boolean completed = battle.isCategoryUnset();
        final int activeSlot = battle.getActiveIndex();
        final Actor active = battle.getSlot(activeSlot);
        Actor shown;
        // A free active actor is replaced by the actor in slot 0 for the stats shown.
        if (active.isFree()) {
            shown = battle.getSlot(0);
        } else {
            shown = active;
        }

        final StatBlock motionStats = shown.motion;
        final StatBlock summaryStats = shown.aux;
        if (completed) {
            GameLogic.labelAt(layout, 86).setText(new CharString((int) summaryStats.getRate(), 0));
            GameLogic.labelAt(layout, 87).setText(new CharString((int) summaryStats.getTotalAttempts(), 0));
            GameLogic.labelAt(layout, 88).setText(new CharString(motionStats.getCounterAt(3), 0));
        } else {
            GameLogic.labelAt(layout, 90).setText(new CharString((int) summaryStats.getTotalAttempts(), 0));
            final short consecutive = summaryStats.consecutive;
            final int successCount = motionStats.getCounterAt(0);
            final TextBox progressLabel = GameLogic.labelAt(layout, 92);
            int whole = 0;
            int tenths = 0;
            // Worked example: 17 successes over 5 gives whole 3 and tenths (17 - 15) * 10 / 5 = 4,
            // shown as 3.4; digits are truncated, not rounded, and a zero divisor shows 0.0.
            if (consecutive != 0) {
                whole = successCount / consecutive;
                tenths = ((successCount - whole * consecutive) * 10) / consecutive;
            }
            CharString progressText = new CharString(whole, 0);
            progressText.append(GameController.fromJavaString("."));
            progressText.append(new CharString(tenths, 0));
            progressLabel.setText(progressText);
            GameLogic.labelAt(layout, 94).setText(new CharString(motionStats.getCounterAt(3), 0));
        }

        // Sprite 98 shows only for an unfinished battle and sprite 97 only for a completed one.
        GameLogic.spriteAt(layout, 98).setVisible(!completed);
        GameLogic.spriteAt(layout, 97).setVisible(completed);

        CharString heroCaption;
        if (completed) {
            if (battle.hasLivingUnits()) {
                heroCaption = new CharString(makeLabel(156), 0);
                // Marker 0 in caption 156 is replaced by the active slot plus one, so slot 0 is
                // shown as 1.
                GameLogic.replaceMarker(heroCaption, 0, new CharString(activeSlot + 1, 0));
            } else if (activeSlot == 0) {
                int starIndex = 0;
                short completedRate = summaryStats.getRate();
                // The first threshold the rate reaches picks the caption 150 + i; if none is
                // reached, caption 150 is used.
                for (int i = 0; i < 5; i++) {
                    if (completedRate >= GameLogic.scoreThresholds[i]) {
                        starIndex = i;
                        break;
                    }
                }
                heroCaption = makeLabel(150 + starIndex);
            } else {
                heroCaption = makeLabel(154);
            }
        } else {
            final short attempts = summaryStats.getTotalAttempts();
            final int total = battle.getCellY();
            if (GameController.computePercentTier(attempts, total) != 3 && battle.isPaused()) {
                heroCaption = makeLabel(155);
            } else if (battle.hasLivingUnits()) {
                heroCaption = new CharString(makeLabel(156), 0);
                GameLogic.replaceMarker(heroCaption, 0, new CharString(activeSlot + 1, 0));
            } else if (activeSlot == 0) {
                // 100 * attempts / total gives a percentage; a total of 0 throws here.
                int totalScore = GameController.maxOf(1, (100 * attempts) / total);
                int starIndex = 0;
                // The scan runs from index 4 down and stops at the first range value the score
                // exceeds; for example, 3 attempts out of 4 give a score of 75.
                for (int i = 4; i >= 0; i--) {
                    if (totalScore > GameLogic.rangeTable[i]) {
                        starIndex = i;
                        break;
                    }
                }
                heroCaption = makeLabel(150 + starIndex);
            } else {
                heroCaption = makeLabel(154);
            }
        }
        setTitle(heroCaption);
        relayout();

        // Label 96 is only updated when the category is set and otherwise keeps its previous text.
        if (battle.isCategorySet()) {
            GameLogic.labelAt(layout, 96).setText(GameLogic.charStringAt(battle.getCellX()));
        }

        final int starPhase;
        // With the category unset, a settled active actor shows the grade of its rate, any other phase 3.
        if (battle.isCategoryUnset()) {
            short rate = summaryStats.getRate();
            if (active.isSettled()) {
                starPhase = GameLogic.gradeFor(rate);
            } else {
                starPhase = 3;
            }
        } else {
            starPhase = GameController.computePercentTier(summaryStats.getTotalAttempts(), battle.getCellY());
        }
        // The star sprite is entry 99 + phase, so phase 3 uses entry 102.
        final Sprite starsSprite = GameLogic.spriteAt(layout, 99 + starPhase);
        starsSprite.setOwner(this);
        starsSprite.register();
        updateIndicator(starPhase);

        invalidate();
        setDirty(true);
    }

    public final void onClose() {
        clearIndicator();
        setOpen(false);
    }

    private CharString makeLabel(int index) {
        return GameLogic.textAt(panel, index);
    }

    /**
     * Sprite 15 is hidden only for phase 3; phases above 3 still show it but start no timer.
     */
    private void updateIndicator(int phase) {
        TimerSet timers = GameController.timers();
        if (phase <= 2) {
            timers.startRepeat(12, GameLogic.fixedOne(), true);
        }
        (GameLogic.spriteAt(panel, 15)).setVisible(phase != 3);
    }

    private static void clearIndicator() {
        GameController.timers().stop(12);
    }
}
