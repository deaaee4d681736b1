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
        GameState layout = GameController.openState(221211);
        int i = 0;
        while (i < 28) {
            sprites[i] = GameController.readPainter(layout, i + 51);
            i++;
        }
    }

    public final void paint(Painter painter) {
        drawBackground(painter);
        // Cells are drawn in scrolled board coordinates; the translate is reversed before the
        // children draw, so they stay in view coordinates.
        painter.translate((short) (-offsetX), (short) (-offsetY));
        drawRegion(grid, painter);
        painter.translate(offsetX, offsetY);
        super.paint(painter);
    }

    private void drawBackground(Painter painter) {
        painter.fillArea(areaX, areaY, areaWidth, areaHeight, true, 0, 0, 0);
    }

    private void drawSprite(Painter painter, int i, short s, short s2) {
        Painter image = sprites[i];
        painter.drawImage(image, s, s2, (short) 0, (short) 0, image.getWidth(), image.getHeight());
    }

    public final int homePoint() {
        Grid g = this.grid;
        int center = GameController.shiftProject(g.readPrimary((short) 1), g.readSecondary((short) 1), 1);
        // The fixed offsets +287 and -560 move cell 1's centre to the returned point.
        return GameController.pack((short) (GameLogic.highHalf(center) + 287), (short) (GameController.lowShort(center) - 560));
    }

    public final short pickCell(int i) {
        Grid g = this.grid;
        short hX = (short) (offsetX + GameLogic.highHalf(i));
        short y = (short) (offsetY + GameController.lowShort(i));
        int h = g.getCountH();
        int size = GameController.packedSizeFor(2);
        int radius = GameLogic.vectorLength(GameLogic.highHalf(size), GameController.lowShort(size)) >> 1;
        // The allowed squared distance is 2 * r^2, which is twice the square of half the diagonal
        // of a size 2 cell.
        int limit = (radius * radius) << 1;
        // Only cells 1 to h - 1 with rows near y are examined; range packs the first and last cell
        // index.
        int range = GameLogic.computeTriple(this.grid, (short) GameController.pack(hX, (short) (y - radius)), (short) GameController.pack(hX, (short) (y + radius)), (short) 1, (short) (h - 1));
        int m = GameLogic.highHalf(range);
        short y2 = GameController.lowShort(range);
        short nearest = -1;
        int best = limit + 1;
        for (; m <= y2; m++) {
            int c = GameController.shiftProject(g.readPrimary((short) m), g.readSecondary((short) m), 2);
            short cellX = GameLogic.highHalf(c);
            short cellY = GameController.lowShort(c);
            int distance = ((y - cellY) * (y - cellY)) + ((hX - cellX) * (hX - cellX));
            // The <= means that on equal distance the later cell wins.
            if (distance <= limit && distance <= best) {
                best = distance;
                nearest = (short) m;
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

    public final int spritePoint(short s) {
        Grid g = this.grid;
        return GameController.offsetProject(g.readPrimary(s), g.readSecondary(s), g.resolveFlag(s));
    }

    public final int sizeOf(short s) {
        return GameController.packedSizeFor(this.grid.resolveFlag(s));
    }

    public final int positionOf(short s) {
        Grid g = this.grid;
        return GameController.shiftProject(g.readPrimary(s), g.readSecondary(s), g.resolveFlag(s));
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
            boolean altKind = GameController.isMidRange(kind);
            int value = grid.getValueE(s);
            // Values 8 and 7 stand for the grid counts, the same mapping readCountA uses.
            if (value == 8) {
                value = grid.primaryCount;
            } else if (value == 7) {
                value = grid.secondaryCount;
            } else if (altKind && value == 6) {
                // For alternate kinds, a 6 is replaced by a wildcard chosen from the cell index
                // modulo 6.
                value = GameLogic.baseStyle(s % 6);
            }
            spriteIndex = GameController.spriteIndexFor(value);
            if (altKind) {
                spriteIndex = GameLogic.plusSeven(spriteIndex);
            }
        }
        int point = GameController.offsetProject(x, y, kind);
        short drawX = GameLogic.highHalf(point);
        short drawY = GameController.lowShort(point);
        // sprite 29 is never drawn
        if (spriteIndex != 29) {
            if (isCellActive(s)) {
                spriteIndex = GameLogic.plusFourteen(spriteIndex);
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
        int minX = GameController.cellOf(painter);
        int maxX = GameLogic.panelAnchor(painter);
        int minY = GameController.rightCellOf(painter);
        int maxY = GameLogic.panelBase(painter);
        // Cells 0 and 1 are left out of the range and drawn on their own, so cell 1 comes first
        // and cell 0 last.
        int startIndex = GameLogic.computeTriple(grid, (short) minY, (short) maxY, (short) 2, (short) (grid.getCountH() - 1));
        short col = GameLogic.highHalf(startIndex);
        short last = GameController.lowShort(startIndex);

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
