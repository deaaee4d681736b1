/**
 * Base class with empty event hooks; register, unregister and isRegistered manage this object's
 * place in GameLogic's shared watcher list.
 */
public class Watcher {

    public void onEvent(int time, int dt) {
    }

    public void onChange(int property, boolean set, Dialog value) {
    }

    /**
     * Registering twice puts the watcher in the list twice.
     */
    public final void register() {
        GameLogic.getWatchers().addElement(this);
    }

    public final void unregister() {
        GameLogic.getWatchers().removeElement(this);
    }

    public final boolean isRegistered() {
        return GameLogic.getWatchers().contains(this);
    }
}
