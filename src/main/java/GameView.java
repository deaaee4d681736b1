/*
 * A full-screen MIDP game canvas that turns platform callbacks into events on GameLogic.events and
 * draws each frame through a Renderer. Key, pointer, size and visibility callbacks post coded
 * short events rather than acting directly. paintFrame posts a size event when the select menu's
 * size differs from the view, renders under GameLogic.lock, lays the menu out again if the event
 * queue asked for a refresh, then flushes. pressMappedKey and releaseMappedKey map raw key codes
 * to action numbers before updating GameLogic.keyState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView
extends GameCanvas {
    public Graphics graphics;
    public Renderer renderer;
    public int scrollPosition;
    public short panelLeft;
    public short panelTop;
    public short panelWidth;
    public short panelHeight;

    /**
     * The current painter's four shorts become the panel's left, top, width and height. They and
     * the graphics go to the renderer, then GameLogic.afterRender runs.
     */
    private void renderFrame(Graphics graphics) {
        short[] viewport = GameController.currentPainterShorts();
        this.panelLeft = GameController.firstShort(viewport);
        this.panelTop = GameLogic.secondShort(viewport);
        this.panelWidth = GameLogic.thirdShort(viewport);
        this.panelHeight = GameController.fourthShort(viewport);
        this.renderer.setPanel(this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight);
        this.renderer.graphics = graphics;
        GameLogic.afterRender();
    }

    public GameView() {
        // Passing false to GameCanvas keeps key events coming to keyPressed and keyReleased.
        super(false);
        ((Canvas)this).setFullScreenMode(true);
        this.graphics = this.getGraphics();
        this.renderer = (Renderer)GameLogic.createRenderer();
        this.renderer.graphics = this.graphics;
    }

    public final void scrollTo(int position) {
        // The select menu gets both the new position and the change from the last one. Example:
        // moving from 40 to 100 passes 100 and 60.
        GameController.getSelectMenu().scroll(position, position - this.scrollPosition);
        this.scrollPosition = position;
        GameLogic.repaintNeeded = true;
    }

    /**
     * Keys without a dedicated action fall through to six ignored keys that map to 0. Anything
     * else goes to GameLogic.mapKeyCode.
     */
    private static int mapKeyToAction(int keyCode) {
        if (keyCode == GameLogic.scoreLimit()) {
            return 1;
        }
        if (keyCode == GameController.getCap()) {
            return 2;
        }
        if (keyCode == GameController.getMaxPoints()) {
            return 3;
        }
        if (keyCode == GameLogic.timeLimit()) {
            return 4;
        }
        if (keyCode == GameLogic.countLimit()) {
            return 9;
        }
        if (keyCode == GameController.getPenalty()) {
            return 10;
        }
        if (keyCode == GameLogic.fortyTwo()) {
            return 16;
        }
        if (keyCode == GameController.poundKey()) {
            return 15;
        }
        if (keyCode == GameLogic.tenCount()) {
            return 7;
        }
        if (keyCode == GameController.leftSoftKey()) {
            return 13;
        }
        if (keyCode == GameLogic.rightSoftKey()) {
            return 14;
        }
        if (keyCode == GameController.getFloorHigh()) {
            return 0;
        }
        if (keyCode == GameLogic.smallLimit()) {
            return 0;
        }
        if (keyCode == GameLogic.negativeLimit()) {
            return 0;
        }
        if (keyCode == GameController.getFloor()) {
            return 0;
        }
        if (keyCode == GameLogic.negativeOffset()) {
            return 0;
        }
        if (keyCode == GameController.getCapLow()) {
            return 0;
        }
        return GameLogic.mapKeyCode(keyCode);
    }

    public final void hideNotify() {
        GameLogic.events.pause();
        // The queue is paused first, then its paused flag is set.
        GameLogic.events.paused = true;
    }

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

    public final void sizeChanged(int width, int height) {
        // Width and height are narrowed to short for the event.
        GameLogic.events.post((short)12, (short)width, (short)height);
    }

    public final void reloadRenderer() {
        // The replacement renderer gets no graphics here; renderFrame assigns graphics on every
        // frame.
        this.renderer = (Renderer)GameLogic.createRenderer();
    }

    public final void pointerDragged(int x, int y) {
        GameLogic.events.post((short)10, (short)x, (short)y);
    }

    public final void pointerPressed(int x, int y) {
        GameLogic.events.post((short)9, (short)x, (short)y);
    }

    public final void pointerReleased(int x, int y) {
        GameLogic.events.post((short)11, (short)x, (short)y);
    }

    public final void keyPressed(int keyCode) {
        GameLogic.events.post((short)1, keyCode);
    }

    public final void keyReleased(int keyCode) {
        GameLogic.events.post((short)2, keyCode);
    }

    public final void paintFrame() {
        Graphics graphics = this.graphics;
        // When the menu size no longer matches the view, a size event with the current dimensions
        // is queued.
        if (!GameController.getSelectMenu().hasSize(this.getViewWidth(), this.getViewHeight())) {
            GameLogic.events.post((short)12, (short)this.getViewWidth(), (short)this.getViewHeight());
        }
        // Drawing runs under GameLogic.lock so the panel and graphics are not changed mid-frame.
        synchronized (GameLogic.lock) {
            this.renderFrame(graphics);
        }
        // The flag is cleared after drawing and set again only if the queue asked for a refresh,
        // which also relays out the select menu.
        GameLogic.repaintNeeded = false;
        if (GameLogic.events.needsRefresh) {
            GameLogic.repaintNeeded = true;
            GameLogic.selectMenu.layout();
            GameLogic.events.needsRefresh = false;
        }
        ((GameCanvas)this).flushGraphics();
    }

    public static void releaseKey(int key) {
        // A release updates keyState only when the key differs from keyState.currentKey.
        if (GameLogic.keyState.currentKey != key) {
            GameLogic.keyState.update(key, false);
        }
    }

    public static void pressKey(int key) {
        GameLogic.keyState.update(key, true);
    }

    public final void releaseMappedKey(int keyCode) {
        // Raw codes pass through mapKeyToAction first, so ignored keys arrive as action 0.
        GameView.releaseKey(GameView.mapKeyToAction(keyCode));
    }

    public final void pressMappedKey(int keyCode) {
        GameView.pressKey(GameView.mapKeyToAction(keyCode));
    }
}
