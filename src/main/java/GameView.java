import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView
extends GameCanvas {
    public Graphics graphics;
    public Renderer renderer;
    public int scrollPosition;
    public short panelY;
    public short panelX;
    public short panelWidth;
    public short panelHeight;

    private void renderFrame(Graphics graphics) {
        short[] sArray = GameController.getViewport();
        this.panelY = GameController.getPanelY(sArray);
        this.panelX = GameLogic.getPanelX(sArray);
        this.panelWidth = GameLogic.getPanelWidth(sArray);
        this.panelHeight = GameController.getPanelHeight(sArray);
        this.renderer.setPanel(this.panelY, this.panelX, this.panelWidth, this.panelHeight);
        this.renderer.graphics = graphics;
        GameLogic.afterRender();
    }

    public GameView() {
        super(false);
        ((Canvas)this).setFullScreenMode(true);
        this.graphics = ((GameCanvas)this).getGraphics();
        this.renderer = (Renderer)GameLogic.createRenderer();
        this.renderer.graphics = this.graphics;
    }

    public final void scrollTo(int n) {
        GameController.getScreen().scroll(n, n - this.scrollPosition);
        this.scrollPosition = n;
        GameLogic.repaintNeeded = true;
    }

    /**
     * Keys without a dedicated action fall through to six ignored keys that map to 0. Anything
     * else goes to mapOtherKey.
     */
    private static int mapKeyToAction(int n) {
        if (n == GameLogic.keyForAction1()) {
            return 1;
        }
        if (n == GameController.keyForAction2()) {
            return 2;
        }
        if (n == GameController.keyForAction3()) {
            return 3;
        }
        if (n == GameLogic.keyForAction4()) {
            return 4;
        }
        if (n == GameLogic.keyForAction9()) {
            return 9;
        }
        if (n == GameController.keyForAction10()) {
            return 10;
        }
        if (n == GameLogic.keyForAction16()) {
            return 16;
        }
        if (n == GameController.keyForAction15()) {
            return 15;
        }
        if (n == GameLogic.keyForAction7()) {
            return 7;
        }
        if (n == GameController.keyForAction13()) {
            return 13;
        }
        if (n == GameLogic.keyForAction14()) {
            return 14;
        }
        if (n == GameController.firstIgnoredKey()) {
            return 0;
        }
        if (n == GameLogic.firstIgnoredKey()) {
            return 0;
        }
        if (n == GameLogic.secondIgnoredKey()) {
            return 0;
        }
        if (n == GameController.secondIgnoredKey()) {
            return 0;
        }
        if (n == GameLogic.thirdIgnoredKey()) {
            return 0;
        }
        if (n == GameController.thirdIgnoredKey()) {
            return 0;
        }
        return GameLogic.mapOtherKey(n);
    }

    /**
     * Pauses the event queue and sets its paused flag.
     */
    public final void hideNotify() {
        GameLogic.events.pause();
        GameLogic.events.paused = true;
    }

    /**
     * Resumes events and posts event 7 so the app can react to regaining the display.
     */
    public final void showNotify() {
        GameLogic.events.resume();
        GameLogic.events.post((short)7);
    }

    public final int getViewWidth() {
        return super.getWidth();
    }

    public final int getViewHeight() {
        return super.getHeight();
    }

    public final void sizeChanged(int n, int n2) {
        GameLogic.events.post((short)12, (short)n, (short)n2);
    }

    public final void reloadRenderer() {
        this.renderer = (Renderer)GameLogic.createRenderer();
    }

    public final void pointerDragged(int n, int n2) {
        GameLogic.events.post((short)10, (short)n, (short)n2);
    }

    public final void pointerPressed(int n, int n2) {
        GameLogic.events.post((short)9, (short)n, (short)n2);
    }

    public final void pointerReleased(int n, int n2) {
        GameLogic.events.post((short)11, (short)n, (short)n2);
    }

    public final void keyPressed(int n) {
        GameLogic.events.post((short)1, n);
    }

    public final void keyReleased(int n) {
        GameLogic.events.post((short)2, n);
    }

    /**
     * A size mismatch posts a resize event. A pending refresh relayouts the content and requests
     * another repaint after this frame.
     */
    public final void paintFrame() {
        Graphics graphics = this.graphics;
        if (!GameController.getScreen().hasSize(this.getViewWidth(), this.getViewHeight())) {
            GameLogic.events.post((short)12, (short)this.getViewWidth(), (short)this.getViewHeight());
        }
        // Drawing runs under renderLock so the panel and graphics are not changed mid-frame.
        synchronized (GameLogic.renderLock) {
            this.renderFrame(graphics);
        }
        GameLogic.repaintNeeded = false;
        if (GameLogic.events.needsRefresh) {
            GameLogic.repaintNeeded = true;
            GameLogic.display.content.relayout();
            GameLogic.events.needsRefresh = false;
        }
        ((GameCanvas)this).flushGraphics();
    }

    /**
     * Ignores a release for the key currently held in keyState.
     */
    public static void releaseKey(int n) {
        if (GameLogic.keyState.currentKey != n) {
            GameLogic.keyState.update(n, false);
        }
    }

    public static void pressKey(int n) {
        GameLogic.keyState.update(n, true);
    }

    public final void releaseMappedKey(int n) {
        GameView.releaseKey(GameView.mapKeyToAction(n));
    }

    public final void pressMappedKey(int n) {
        GameView.pressKey(GameView.mapKeyToAction(n));
    }
}
