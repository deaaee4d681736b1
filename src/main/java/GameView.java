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
        short[] sArray = GameController.currentPainterShorts();
        this.panelY = GameController.firstShort(sArray);
        this.panelX = GameLogic.secondShort(sArray);
        this.panelWidth = GameLogic.thirdShort(sArray);
        this.panelHeight = GameController.fourthShort(sArray);
        this.renderer.setPanel(this.panelY, this.panelX, this.panelWidth, this.panelHeight);
        this.renderer.graphics = graphics;
        GameLogic.afterRender();
    }

    public GameView() {
        super(false);
        ((Canvas)this).setFullScreenMode(true);
        this.graphics = this.getGraphics();
        this.renderer = (Renderer)GameLogic.createRenderer();
        this.renderer.graphics = this.graphics;
    }

    public final void scrollTo(int n) {
        GameController.getSelectMenu().scroll(n, n - this.scrollPosition);
        this.scrollPosition = n;
        GameLogic.repaintNeeded = true;
    }

    /**
     * Keys without a dedicated action fall through to six ignored keys that map to 0. Anything
     * else goes to mapOtherKey.
     */
    private static int mapKeyToAction(int n) {
        if (n == GameLogic.scoreLimit()) {
            return 1;
        }
        if (n == GameController.getCap()) {
            return 2;
        }
        if (n == GameController.getMaxPoints()) {
            return 3;
        }
        if (n == GameLogic.timeLimit()) {
            return 4;
        }
        if (n == GameLogic.countLimit()) {
            return 9;
        }
        if (n == GameController.getPenalty()) {
            return 10;
        }
        if (n == GameLogic.fortyTwo()) {
            return 16;
        }
        if (n == GameController.getTileCount()) {
            return 15;
        }
        if (n == GameLogic.tenCount()) {
            return 7;
        }
        if (n == GameController.getMaxTime()) {
            return 13;
        }
        if (n == GameLogic.valueLimit()) {
            return 14;
        }
        if (n == GameController.getFloorHigh()) {
            return 0;
        }
        if (n == GameLogic.smallLimit()) {
            return 0;
        }
        if (n == GameLogic.negativeLimit()) {
            return 0;
        }
        if (n == GameController.getFloor()) {
            return 0;
        }
        if (n == GameLogic.negativeOffset()) {
            return 0;
        }
        if (n == GameController.getCapLow()) {
            return 0;
        }
        return GameLogic.mapKeyCode(n);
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
        if (!GameController.getSelectMenu().hasSize(this.getViewWidth(), this.getViewHeight())) {
            GameLogic.events.post((short)12, (short)this.getViewWidth(), (short)this.getViewHeight());
        }
        // Drawing runs under renderLock so the panel and graphics are not changed mid-frame.
        synchronized (GameLogic.lock) {
            this.renderFrame(graphics);
        }
        GameLogic.repaintNeeded = false;
        if (GameLogic.events.needsRefresh) {
            GameLogic.repaintNeeded = true;
            GameLogic.selectMenu.layout();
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
