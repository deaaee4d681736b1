/**
 * Drives a path mover that builds screen rectangles over board squares and pieces: coverSquare and
 * coverPiece set a new rectangle, addSquare and addPiece extend it, and keepRect, snap and resolve
 * come from PathMover. playRound finds paths from a step into the shared GameLogic.charStrings
 * buffer and adds squares one distance at a time, snapping after each. That buffer is allocated
 * with 14 strings in initialize and set to null in the constructor and onUpdate, so playRound
 * depends on initialize having run since the last onUpdate.
 */
public final class MovePlayer extends PathMover {
    public MovePlayer() {
        GameLogic.charStrings = null;
    }

    public final void playMove(BattleState battle, ScrollView view) {
        // Uses the current step, while playSingle and playSequence use the stored one.
        short step = battle.getCurrentSlot().currentStep;
        coverSquare(step, view);
        keepRect();
        playRound(step, battle.getBoard(), view);
        resolve();
    }

    /**
     * Works on the paths from the last one back to the second, then either restores or uses the
     * board entry area, then replays every path in reverse, including path 0.
     */
    private void playSequence(BattleState battle, PaintLayer board, ScrollView view) {
        int index = battle.getActiveIndex();
        short step = battle.getCurrentSlot().storedStep;
        CharString[] paths = battle.getPaths();
        int count = battle.getPathCount();
        coverSquare(GameLogic.lastCharOf(paths[0]), view);
        for (int i = count - 1; i >= 1; i--) {
            addSquare(GameLogic.lastCharOf(paths[i]), view);
        }
        // isInside decides between keeping the rectangle built so far and covering the active
        // piece instead.
        boolean inside = isInside();
        if (inside) {
            keepRect();
        }
        if (!inside) {
            coverPiece(index, board);
        }
        addSquare(step, view);
        keepRect();
        for (int i = count - 1; i >= 0; i--) {
            addSquare(GameLogic.lastCharOf(paths[i]), view);
        }
        snap();
        resolve();
    }

    private void playSingle(BattleState battle, PaintLayer board, ScrollView view) {
        int index = battle.getActiveIndex();
        short step = battle.getCurrentSlot().storedStep;
        CharString[] paths = battle.getPaths();
        int count = battle.getPathCount();
        // Starts from the end of the current path, then adds the active piece and the stored step
        // before keeping the rectangle.
        coverSquare(GameLogic.lastCharOf(battle.currentPath()), view);
        addPiece(index, board);
        addSquare(step, view);
        keepRect();
        for (int i = count - 1; i >= 0; i--) {
            addSquare(GameLogic.lastCharOf(paths[i]), view);
        }
        snap();
        resolve();
    }

    public final void playAt(short step, BattleState battle, ScrollView view) {
        coverSquare(step, view);
        playRound(step, battle.getBoard(), view);
        resolve();
    }

    /**
     * applyAt and playAt are the same operation; playOnce, playOrdered and playReverse likewise
     * just forward.
     */
    public final void applyAt(short step, BattleState battle, ScrollView view) {
        playAt(step, battle, view);
    }

    public final void playOnce(BattleState battle, ScrollView view) {
        playMove(battle, view);
    }

    public final void playOrdered(BattleState battle, PaintLayer board, ScrollView view) {
        playSingle(battle, board, view);
    }

    public final void playReverse(BattleState battle, PaintLayer board, ScrollView view) {
        playSequence(battle, board, view);
    }

    public final void onUpdate() {
        super.onUpdate();
        GameLogic.charStrings = null;
    }

    public final void initialize(PlayField field, short viewX, short viewY, short viewW, short viewH, short marginLeft, short marginTop, short marginRight, short marginBottom, short minX, short minY, short maxX, short maxY, int duration, int timePer100) {
        // Allocates the 14-entry path buffer that playRound fills; onUpdate drops it.
        GameLogic.charStrings = GameController.newStrings(14);
        GameLogic.mainView = field;
        init(viewX, viewY, viewW, viewH, marginLeft, marginTop, marginRight, marginBottom, minX, minY, maxX, maxY, duration, timePer100);
    }

    public final void onStop() {
        getBoard().updateChildren();
    }

    public final int viewPosition() {
        SpriteGroup frame = getBoard().getMain();
        // Packs the board frame's x and y into one int with GameController.pack.
        return GameController.pack(frame.x, frame.y);
    }

    private static PlayField getBoard() {
        return GameLogic.mainView;
    }

    private void coverPiece(int index, PaintLayer board) {
        Sprite piece = board.slotC(index);
        setRect(piece.x, piece.y, piece.width, piece.height);
    }

    private void coverSquare(short step, ScrollView view) {
        int position = view.positionOf(step);
        int size = view.sizeOf(step);
        // positionOf and sizeOf return packed values; highHalf yields x and width, lowShort yields
        // y and height.
        setRect(GameLogic.highHalf(position), GameController.lowShort(position), GameLogic.highHalf(size), GameController.lowShort(size));
    }

    private void addPiece(int index, PaintLayer board) {
        Sprite piece = board.slotC(index);
        addRect(piece.x, piece.y, piece.width, piece.height);
    }

    private void addSquare(short step, ScrollView view) {
        int position = view.positionOf(step);
        int size = view.sizeOf(step);
        addRect(GameLogic.highHalf(position), GameController.lowShort(position), GameLogic.highHalf(size), GameController.lowShort(size));
    }

    private void playRound(short step, Grid grid, ScrollView view) {
        CharString[] buffer = GameLogic.charStrings;
        GameLogic.fillCharStrings(buffer, 14);
        int pathCount = GameLogic.findPathsFrom(grid, step, (short) -1, buffer, 6);
        // For each distance 1 to 6, every path longer than that distance adds its square there,
        // then snap is called once per distance; a path of size 3 contributes at distances 1 and 2
        // only.
        for (int position = 1; position <= 6; position++) {
            for (int i = pathCount - 1; i >= 0; i--) {
                CharString path = buffer[i];
                if (GameLogic.sizeOf(path) > position) {
                    addSquare(GameLogic.toShort(position, path), view);
                }
            }
            snap();
        }
    }
}
