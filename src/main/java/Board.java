/**
 * Represents the 8x9 play field and the group matching rules that act on it.
 */
public final class Board {
    public static final int GRID_COLUMNS = 8;
    public static final int GRID_ROWS = 9;
    public static final int VANISH_DELAY = 5;
    /**
     * Groups of at least this many same-coloured, edge-connected pieces are flagged. Runs of three
     * stay on the board.
     */
    private static final int GROUP_REMOVE_THRESHOLD = 4;

    public Piece[][] cells = new Piece[GRID_COLUMNS][GRID_ROWS];
    /**
     * Scratch marks for countGroup. They are all false between calls to removeGroups.
     */
    public boolean[][] visited = new boolean[GRID_COLUMNS][GRID_ROWS];
    public boolean dirty = false;

    /**
     * Removes every piece from the grid.
     */
    public void clear() {
        for (int x = 0; x < GRID_COLUMNS; x++) {
            for (int y = 0; y < GRID_ROWS; y++) {
                cells[x][y] = null;
            }
        }
        clearVisited();
    }

    private void clearVisited() {
        for (int x = 0; x < GRID_COLUMNS; x++) {
            for (int y = 0; y < GRID_ROWS; y++) {
                visited[x][y] = false;
            }
        }
    }

    /**
     * Retrieves the piece currently stored in the specified board cell.
     *
     * @param x column index
     * @param y row index
     * @return the piece, or {@code null} when the slot is empty or out of bounds
     */
    public Piece getCell(final int x, final int y) {
        if ((x < 0) || (x >= GRID_COLUMNS)) {
            return null;
        }
        if ((y < 0) || (y >= GRID_ROWS)) {
            return null;
        }
        return cells[x][y];
    }

    /**
     * Places a piece on the board.
     *
     * @param x     column index
     * @param y     row index
     * @param piece piece instance to store, may be {@code null}
     * @return {@code true} when the assignment succeeded, {@code false} for invalid coordinates
     */
    public boolean setCell(final int x, final int y, final Piece piece) {
        if ((x < 0) || (x >= GRID_COLUMNS)) {
            return false;
        }
        if ((y < 0) || (y >= GRID_ROWS)) {
            return false;
        }
        cells[x][y] = piece;
        return true;
    }

    /**
     * Counts the 4-connected run of one colour reachable from (x, y). (startX, startY) is the cell
     * the step came from, and every cell in the chain shares its colour. Visited cells count 0,
     * which ends the recursion and lets each group be counted once per scan.
     */
    private int countGroup(final int startX, final int startY, final int x, final int y) {
        if ((cells[startX][startY] == null) || (cells[x][y] == null)) {
            return 0;
        }

        if (visited[x][y] || (cells[startX][startY].getColor() != cells[x][y].getColor())) {
            return 0;
        }

        visited[x][y] = true;
        int total = 1;

        if ((y > 0) && (cells[x][y - 1] != null)) {
            total += countGroup(x, y, x, y - 1);
        }
        if ((x > 0) && (cells[x - 1][y] != null)) {
            total += countGroup(x, y, x - 1, y);
        }
        if ((y < (GRID_ROWS - 1)) && (cells[x][y + 1] != null)) {
            total += countGroup(x, y, x, y + 1);
        }
        if ((x < (GRID_COLUMNS - 1)) && (cells[x + 1][y] != null)) {
            total += countGroup(x, y, x + 1, y);
        }
        return total;
    }

    /**
     * Flags the same group as VANISHING. It needs no visited marks because an already vanishing
     * piece stops the walk. The first call is only made on a non-null cell, since countGroup
     * returned at least 4 for it.
     */
    private void markGroup(final int startX, final int startY, final int x, final int y) {
        if (cells[x][y].getState() == Piece.VANISHING) {
            return;
        }
        if (cells[startX][startY].getColor() != cells[x][y].getColor()) {
            return;
        }

        cells[x][y].setState(Piece.VANISHING);

        if ((y > 0) && (cells[x][y - 1] != null)) {
            markGroup(x, y, x, y - 1);
        }
        if ((x > 0) && (cells[x - 1][y] != null)) {
            markGroup(x, y, x - 1, y);
        }
        if ((y < (GRID_ROWS - 1)) && (cells[x][y + 1] != null)) {
            markGroup(x, y, x, y + 1);
        }
        if ((x < (GRID_COLUMNS - 1)) && (cells[x + 1][y] != null)) {
            markGroup(x, y, x + 1, y);
        }
    }

    /**
     * Scans the board for connected colors and flags groups that meet the
     * removal threshold.
     *
     * @return {@code true} when at least one group has been detected and is ready for removal.
     */
    public boolean removeGroups() {
        boolean removed = false;
        // Visited marks are kept across start cells within one scan, so later cells of an already
        // counted group score 0 and are not flagged twice.
        for (int x = 0; x < GRID_COLUMNS; x++) {
            for (int y = 0; y < GRID_ROWS; y++) {
                if (countGroup(x, y, x, y) >= GROUP_REMOVE_THRESHOLD) {
                    markGroup(x, y, x, y);
                    removed = true;
                }
            }
        }
        // Reset so the next scan starts with every cell unvisited.
        clearVisited();
        return removed;
    }
}
