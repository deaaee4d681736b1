/**
 * SpriteGroup whose cell-update hook does nothing unless a subclass overrides it.
 */
public class CellListener extends SpriteGroup {

    public void onCellUpdate(boolean visible, ShapeSprite cell) {
    }
}
