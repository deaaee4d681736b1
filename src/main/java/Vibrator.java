/*
 * Gates device vibration behind an enabled flag, dividing the requested milliseconds by
 * GameController.getStep().
 */
import javax.microedition.lcdui.Display;

public final class Vibrator {
    public boolean enabled;

    public final void cancel() {
        vibrate(0);
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            // cancel runs before the flag turns off, so the zero-length vibrate still passes the
            // enabled check.
            if (!enabled) {
                cancel();
            }
            this.enabled = enabled;
        }
    }

    public final void vibrate(int ms) {
        int duration = ms / GameController.getStep();
        if (this.enabled) {
            Display.getDisplay(GameLogic.app).vibrate(duration);
            GameController.bumpCounter();
        }
    }
}
