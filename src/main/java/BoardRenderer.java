/**
 * Draws the board surface and cells.
 */
public final class BoardRenderer extends ScrollView {
    public Grid grid;
    /**
     * The 28 painters come from layout images 51 to 78, in order.
     */
    public Painter[] sprites = new Painter[28];

    public BoardRenderer(Grid g) {
        grid = g;
        GameState layout = GameController.loadLayout(221211);
        int i = 0;
        while (i < 28) {
            sprites[i] = GameController.imageAt(layout, i + 51);
            i++;
        }
    }

    public final void drawAll(Painter painter) {
        drawBackground(painter);
        // Cells are drawn in scrolled board coordinates; the translate is reversed before the
        // children draw, so they stay in view coordinates.
        painter.translate((short) (-scrollX), (short) (-scrollY));
        drawRegion(grid, painter);
        painter.translate(scrollX, scrollY);
        super.drawAll(painter);
    }

    private void drawBackground(Painter painter) {
        painter.fillArea(areaX, areaY, areaWidth, areaHeight, true, 0, 0, 0);
    }

    private void drawSprite(Painter painter, int i, short s, short s2) {
        Painter image = sprites[i];
        painter.drawImage(image, s, s2, (short) 0, (short) 0, image.getWidth(), image.getHeight());
    }

    public final int getCenterIndex() {
        Grid g = this.grid;
        int center = GameController.cellCenter(g.readPrimary((short) 1), g.readSecondary((short) 1), 1);
        // The fixed offsets +287 and -560 move cell 1's centre to the returned point.
        return GameController.makePoint((short) (GameLogic.xOf(center) + 287), (short) (GameController.yOf(center) - 560));
    }

    public final short findNearestCell(int i) {
        Grid g = this.grid;
        short hX = (short) (scrollX + GameLogic.xOf(i));
        short y = (short) (scrollY + GameController.yOf(i));
        int h = g.getCountH();
        int size = GameController.cellSize(2);
        int radius = GameLogic.vectorLength(GameLogic.xOf(size), GameController.yOf(size)) >> 1;
        // The allowed squared distance is 2 * r^2, which is twice the square of half the diagonal
        // of a size 2 cell.
        int limit = (radius * radius) << 1;
        // Only cells 1 to h - 1 with rows near y are examined; range packs the first and last cell
        // index.
        int range = GameLogic.cellRange(this.grid, (short) GameController.packPoint(hX, (short) (y - radius)), (short) GameLogic.pack(hX, (short) (y + radius)), (short) 1, (short) (h - 1));
        int m = GameLogic.xOf(range);
        short y2 = GameController.yOf(range);
        short nearest = -1;
        int best = limit + 1;
        for (; m <= y2; m++) {
            int c = GameController.cellCenter(g.readPrimary((short) m), g.readSecondary((short) m), 2);
            short cellX = GameLogic.xOf(c);
            short cellY = GameController.yOf(c);
            int distance = ((y - cellY) * (y - cellY)) + ((hX - cellX) * (hX - cellX));
            // The <= means that on equal distance the later cell wins.
            if (distance <= limit && distance <= best) {
                best = distance;
                nearest = (short) m;
            }
        }
        return nearest;
    }

    public final int getHeightCells() {
        return GameLogic.gridHeight(this.grid);
    }

    public final int getOriginY() {
        return GameLogic.gridOriginY(this.grid);
    }

    public final int getWidthCells() {
        return GameController.gridWidth(this.grid);
    }

    public final int getOriginX() {
        return GameController.gridOriginX(this.grid);
    }

    public final int getCellColor(short s) {
        Grid g = this.grid;
        return GameController.spritePoint(g.readPrimary(s), g.readSecondary(s), g.resolveFlag(s));
    }

    public final int getCellRow(short s) {
        return GameController.cellSize(this.grid.resolveFlag(s));
    }

    public final int getCellType(short s) {
        Grid g = this.grid;
        return GameController.cellCenter(g.readPrimary(s), g.readSecondary(s), g.resolveFlag(s));
    }

    private boolean drawCell(short s, int i, int i2, Grid grid, Painter painter) {
        int x = grid.readPrimary(s);
        int y = grid.readSecondary(s);
        // Rows are already filtered by the caller; cells outside the x clip are skipped and false
        // is returned.
        if (x > i2 || x < i) return false;

        int kind = grid.resolveFlag(s);
        int spriteIndex = 0;
        if (kind == 0 || kind == 1) {
            spriteIndex = 0;
        } else {
            boolean altKind = GameController.isAltKind(kind);
            int value = grid.getValueE(s);
            // Values 8 and 7 stand for the grid counts, the same mapping readCountA uses.
            if (value == 8) {
                value = grid.primaryCount;
            } else if (value == 7) {
                value = grid.secondaryCount;
            } else if (altKind && value == 6) {
                // For alternate kinds, a 6 is replaced by a wildcard chosen from the cell index
                // modulo 6.
                value = GameLogic.wildcardValue(s % 6);
            }
            spriteIndex = GameController.spriteIndexFor(value);
            if (altKind) {
                spriteIndex = GameLogic.altSprite(spriteIndex);
            }
        }
        int point = GameController.spritePoint(x, y, kind);
        short drawX = GameLogic.xOf(point);
        short drawY = GameController.yOf(point);
        // sprite 29 is never drawn
        if (spriteIndex != 29) {
            if (isSelected(s)) {
                spriteIndex = GameLogic.highlightSprite(spriteIndex);
            }
            drawSprite(painter, spriteIndex, drawX, drawY);
        }
        return true;
    }

    private boolean drawCellRange(short s, int i, int i2, int i3, int i4, Grid grid, Painter painter) {
        int y = grid.readSecondary(s);
        if (y > i4 || y < i3) return false;
        return drawCell(s, i, i2, grid, painter);
    }

    private void drawRegion(Grid grid, Painter painter) {
        int minX = GameController.clipMinX(painter);
        int maxX = GameLogic.clipMaxX(painter);
        int minY = GameController.clipMinY(painter);
        int maxY = GameLogic.clipMaxY(painter);
        // Cells 0 and 1 are left out of the range and drawn on their own, so cell 1 comes first
        // and cell 0 last.
        int startIndex = GameLogic.cellRange(grid, (short) minY, (short) maxY, (short) 2, (short) (grid.getCountH() - 1));
        short col = GameLogic.xOf(startIndex);
        short last = GameController.yOf(startIndex);

        // Cells 0 and 1 also get a row check; cells in the range only get the x check inside
        // drawCell.
        drawCellRange((short) 1, minX, maxX, minY, maxY, grid, painter);
        short cell = col;
        while (cell <= last) {
            drawCell(cell, minX, maxX, grid, painter);
            cell = (short) (cell + 1);
        }
        drawCellRange((short) 0, minX, maxX, minY, maxY, grid, painter);
    }

}
