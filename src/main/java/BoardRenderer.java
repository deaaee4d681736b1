/**
 * Draws the board surface and cells.
 */
public final class BoardRenderer extends ScrollView {
    public Grid grid;
    public Painter[] sprites = new Painter[28];

    /**
     * The grid is kept by reference, not copied, so later changes to its records or counts show on
     * the next paint.
     */
    public BoardRenderer(Grid grid) {
        this.grid = grid;
        GameState layout = GameController.openState(221211);
        int i = 0;
        while (i < 28) {
            sprites[i] = GameController.readPainter(layout, i + 51);
            i++;
        }
    }

    /**
     * The background fill runs before any translation so it covers the panel area unscrolled;
     * cells are then drawn with the origin moved by minus the scroll offsets, and the second
     * translate passes the opposite offsets to undo that shift before super.paint draws the rest
     * of the view.
     */
    public final void paint(Painter painter) {
        drawBackground(painter);
        painter.translate((short) (-offsetX), (short) (-offsetY));
        drawRegion(grid, painter);
        painter.translate(offsetX, offsetY);
        super.paint(painter);
    }

    private void drawBackground(Painter painter) {
        painter.fillArea(areaX, areaY, areaWidth, areaHeight, true, 0, 0, 0);
    }

    /**
     * The whole image is copied from its own origin at full width and height, so x and y are the
     * top-left corner on the target.
     */
    private void drawSprite(Painter painter, int index, short x, short y) {
        Painter image = sprites[index];
        painter.drawImage(image, x, y, (short) 0, (short) 0, image.getWidth(), image.getHeight());
    }

    /**
     * Cell 1 is projected with mode 1 and then moved 287 right and 560 up before repacking; for
     * example, a centre packed as (100, 700) gives (387, 140).
     */
    public final int homePoint() {
        Grid g = this.grid;
        int center = GameController.shiftProject(g.xOf((short) 1), g.yOf((short) 1), 1);
        return GameController.pack((short) (GameLogic.highHalf(center) + 287), (short) (GameController.lowShort(center) - 560));
    }

    /**
     * The tapped point is turned into content coordinates by adding the scroll offsets, and the
     * search radius is half the length of the packed size for type 2, with limit = 2 * radius
     * squared. With radius 10 the limit is 200, so a cell centre 8 right and 6 down (distance 100)
     * is accepted. The result is -1 when no cell in the range lies within the limit.
     */
    public final short pickCell(int point) {
        Grid g = this.grid;
        short x = (short) (offsetX + GameLogic.highHalf(point));
        short y = (short) (offsetY + GameController.lowShort(point));
        int count = g.cellCount();
        int size = GameController.packedSizeFor(2);
        int radius = GameLogic.vectorLength(GameLogic.highHalf(size), GameController.lowShort(size)) >> 1;
        int limit = (radius * radius) << 1;
        // Only cells 1 to count - 1 with rows near y are examined; range packs the first and last
        // cell index.
        int range = GameLogic.searchRange(this.grid, (short) GameController.pack(x, (short) (y - radius)), (short) GameController.pack(x, (short) (y + radius)), (short) 1, (short) (count - 1));
        int cell = GameLogic.highHalf(range);
        short last = GameController.lowShort(range);
        short nearest = -1;
        // Starting one above the limit makes the first cell inside the limit win at once.
        int best = limit + 1;
        for (; cell <= last; cell++) {
            int center = GameController.shiftProject(g.xOf((short) cell), g.yOf((short) cell), 2);
            short cellX = GameLogic.highHalf(center);
            short cellY = GameController.lowShort(center);
            int distance = ((y - cellY) * (y - cellY)) + ((x - cellX) * (x - cellX));
            // Because ties use <=, the later cell in the range wins when two centres are equally
            // close.
            if (distance <= limit && distance <= best) {
                best = distance;
                nearest = (short) cell;
            }
        }
        return nearest;
    }

    public final int cornerC() {
        return GameLogic.projectRowCorner(this.grid);
    }

    public final int cornerA() {
        return GameLogic.projectDepthCorner(this.grid);
    }

    public final int cornerD() {
        return GameController.firstRange(this.grid);
    }

    public final int cornerB() {
        return GameController.secondRange(this.grid);
    }

    /**
     * spritePoint uses offsetProject while positionOf uses shiftProject; both take the cell's
     * resolved type, so a type change moves both points.
     */
    public final int spritePoint(short cell) {
        Grid g = this.grid;
        return GameController.offsetProject(g.xOf(cell), g.yOf(cell), g.cellType(cell));
    }

    public final int sizeOf(short cell) {
        return GameController.packedSizeFor(this.grid.cellType(cell));
    }

    public final int positionOf(short cell) {
        Grid g = this.grid;
        return GameController.shiftProject(g.xOf(cell), g.yOf(cell), g.cellType(cell));
    }

    /**
     * The result is false only when x lies outside [minX, maxX]; a cell that is in range but
     * skipped because its sprite is 29 still returns true. For a mid-range kind whose category is
     * 6, the style comes from cell % 6, so cell 14 uses baseStyle(2).
     */
    private boolean drawCell(short cell, int minX, int maxX, Grid grid, Painter painter) {
        int x = grid.xOf(cell);
        int y = grid.yOf(cell);
        if (x > maxX || x < minX) return false;

        int kind = grid.cellType(cell);
        int spriteIndex = 0;
        if (kind == 0 || kind == 1) {
            spriteIndex = 0;
        } else {
            boolean altKind = GameController.isMidRange(kind);
            int value = grid.rawCategory(cell);
            // Values 8 and 7 stand for the grid counts, the same mapping Grid.readStoredCategory uses.
            if (value == 8) {
                value = grid.primaryCount;
            } else if (value == 7) {
                value = grid.secondaryCount;
            } else if (altKind && value == 6) {
                value = GameLogic.baseStyle(cell % 6);
            }
            spriteIndex = GameController.spriteIndexFor(value);
            if (altKind) {
                spriteIndex = GameLogic.plusSeven(spriteIndex);
            }
        }
        // The draw point is derived from the same x, y and kind as spritePoint, so the two stay
        // consistent.
        int point = GameController.offsetProject(x, y, kind);
        short drawX = GameLogic.highHalf(point);
        short drawY = GameController.lowShort(point);
        // sprite 29 is never drawn
        if (spriteIndex != 29) {
            if (isCellSelected(cell)) {
                spriteIndex = GameLogic.plusFourteen(spriteIndex);
            }
            drawSprite(painter, spriteIndex, drawX, drawY);
        }
        return true;
    }

    /**
     * Adds the y bounds test that drawRegion's search range already applies to the cells drawn in
     * its loop.
     */
    private boolean drawCellRange(short cell, int minX, int maxX, int minY, int maxY, Grid grid, Painter painter) {
        int y = grid.yOf(cell);
        if (y > maxY || y < minY) return false;
        return drawCell(cell, minX, maxX, grid, painter);
    }

    /**
     * Cells 2 to count - 1 come from a y-bounded search, so only x is tested for them; cell 1 is
     * drawn first, under everything, and cell 0 last, on top, each with both bounds tested.
     */
    private void drawRegion(Grid grid, Painter painter) {
        int minX = GameController.cellOf(painter);
        int maxX = GameLogic.panelAnchor(painter);
        int minY = GameController.rightCellOf(painter);
        int maxY = GameLogic.panelBase(painter);
        int range = GameLogic.searchRange(grid, (short) minY, (short) maxY, (short) 2, (short) (grid.cellCount() - 1));
        short first = GameLogic.highHalf(range);
        short last = GameController.lowShort(range);

        drawCellRange((short) 1, minX, maxX, minY, maxY, grid, painter);
        short cell = first;
        while (cell <= last) {
            drawCell(cell, minX, maxX, grid, painter);
            cell = (short) (cell + 1);
        }
        drawCellRange((short) 0, minX, maxX, minY, maxY, grid, painter);
    }

}
