/**
 * Builds a hidden 360x612 sprite group from state 204825, where entry 59 becomes an owned button
 * and clips 57 and 58 feed a RotaryDial that starts inactive. setValue passes a stage to the dial.
 * handleEvent sends event -118 with key index 0 to the top screen as command -106, and otherwise
 * defers to the superclass. dispose detaches both children and drops the dial reference,
 * refreshing the dial after it leaves the group.
 */
public final class ControlPanel extends SpriteGroup {
    
    public RotaryDial dial;
    public boolean locked;
    public FrameSprite   button;
    
    public final void dispose() {
        dial.setOwner((SpriteGroup) null);
        dial.refresh();
        dial = null;
        button.setOwner((SpriteGroup) null);
    }
    
    public ControlPanel() {
        GameState state = GameController.openState(204825);
        setSize((short) 360, (short) 612);
        locked = false;
        Surface  textureSurface = GameController.readClip(state, 58);
        Surface  mapSurface = GameController.readClip(state, 57);
        button = GameLogic.indexedAt(state, 59);
        button.setOwner(this);
        RotaryDial dial = new RotaryDial(mapSurface, textureSurface);
        this.dial = dial;
        dial.setOwner(this);
        dial.setActive(false);
        setVisibleRecursive(false);
    }
    
    public final void setValue(int step) {
        dial.setStage(step);
    }
    
    public final boolean handleEvent(Sprite source, int event, int value) {
        boolean handled = false;
        // Event -118 with key code 0 is forwarded to the top screen as command -106.
        if (event == -118 && GameController.keyCodeIndex(value) == 0) {
            handled = AppHost.getTopScreen().applyEffect(-106);
        }
        if (handled || super.handleEvent(source, event, value)) {
            return true;
        }
        return false;
    }
}
