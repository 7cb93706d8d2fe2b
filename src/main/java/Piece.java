/**
 * Models one colored piece on a Board, moving through WAITING, DROPPING, LANDED, VANISHING and
 * REMOVAL as update is called with an elapsed time. activate starts the fall from a row above the
 * grid; move lowers row once per GRAVITY_STEP of elapsed time until it reaches row 0 or an
 * occupied cell below, then stores the piece in that cell. A rotating piece sits beside a pivot
 * (col, row) in one of eight directions, resting on even ones and passing an odd, diagonal one
 * while turning. flashCount drives a bouncing flash phase, then a countdown once Board marks the
 * piece VANISHING.
 */
public final class Piece {
    public static final int WAITING = 0;
    public static final int LANDED = 1;
    public static final int VANISHING = 2;
    public static final int DROPPING = 3;
    public static final int REMOVAL = 99;

    private static final int CELL_SIZE = 19;
    private static final int DIR_COUNT = 8;
    private static final int ROTATE_DELAY = 4;
    /**
     * Twice CELL_SIZE, so fallTimer >> 1 in getPixelY spans one cell: right after a row step 38 >>
     * 1 adds 19 pixels, the previous row's position, and the offset shrinks toward 0 as the timer
     * runs down.
     */
    private static final int GRAVITY_STEP = 38;
    private static final int MAX_ROTATION = DIR_COUNT - 1;

    /**
     * Unit grid offsets for directions 0 to 7 in 45-degree steps: even indices are orthogonal (0
     * is +x, 2 is +y, 4 is -x, 6 is -y) and odd indices are diagonal.
     */
    private static final int[] DX = new int[]{1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DY = new int[]{0, 1, 1, 1, 0, -1, -1, -1};

    private SineTable table;
    private Board board;

    private int color = 2;
    private int state;
    private int col;
    private int row;
    private int rotateDelay;
    private int rotateDir;
    private int angle;
    private int flashCount;

    private int[] pixelXs = new int[DIR_COUNT];
    private int[] pixelYs = new int[DIR_COUNT];

    private boolean rotating;

    private int tick;
    private int speed;
    private int step;
    private int frameCounter;
    private int fallTimer;

    /**
     * Binds the piece to the board and spawns a non-rotating instance.
     *
     * @param sineTable shared sine lookup table
     * @param gameBoard board used for collision tests
     */
    public void init(final SineTable sineTable, final Board gameBoard) {
        table = sineTable;
        rotating = false;
        // angle is used as a DX/DY index only when rotating is true; 100 is even, so the odd-angle
        // checks in the sideways moves never block a non-rotating piece.
        this.angle = 100;
        reset(gameBoard);
    }

    /**
     * Binds the piece to the board and enables rotational movement tables.
     *
     * @param sineTable shared sine lookup table
     * @param gameBoard board used for collision tests
     */
    public void initRotating(final SineTable sineTable, final Board gameBoard) {
        final int pi = sineTable.getPi();

        table = sineTable;
        rotating = true;
        angle = 0;
        for (int i = 0; i < DIR_COUNT; i++) {
            // Pixel offsets on a circle of radius CELL_SIZE: with scale 1024, pi is 3217 and pi >>
            // 2 is 804, so direction 0 gets x = (19 * 1023) >> 10 = 18 and y = 0, while diagonal
            // direction 1 gets (13, 13) rather than a full cell each way.
            pixelXs[i] = CELL_SIZE * table.cos(i * (pi >> 2)) >> 10;
            pixelYs[i] = CELL_SIZE * table.sin(i * (pi >> 2)) >> 10;
        }
        reset(gameBoard);
    }

    private void reset(final Board gameBoard) {
        this.board = gameBoard;
        // Color is 0 to 4, the starting flash phase 0 to 2 and speed 1 or 2 updates per flash
        // step; row 9 lies one above the top grid row, 8, so a waiting piece is off the board.
        color = table.nextRandom(5);
        col = 3;
        row = 9;
        fallTimer = 0;
        rotateDelay = 0;
        flashCount = table.nextRandom(3);
        state = WAITING;
        speed = table.nextRandom(2) + 1;
        step = 1;
        tick = 0;
        frameCounter = 0;
    }

    /**
     * Starts the drop of a waiting piece.
     *
     * @return {@code true} when the piece started to drop, {@code false} otherwise.
     */
    public boolean activate() {
        if (state != WAITING) {
            return false;
        }

        // For a fresh piece this is the top row; a LANDED piece there means the column is full and
        // the drop is refused.
        final Piece below = board.getCell(getX(), getY() - 1);
        if ((below != null) && (below.getState() == LANDED)) {
            return false;
        }

        state = DROPPING;
        --row;
        fallTimer = GRAVITY_STEP;
        return true;
    }

    /**
     * Updates animation and movement for the piece.
     *
     * @param elapsed elapsed time step
     * @return {@code true} while the piece still moves or animates, {@code false} once it rests or has been removed
     */
    public boolean update(final int elapsed) {
        if (state == REMOVAL) {
            return false;
        }

        if (state == DROPPING) {
            if (move(elapsed)) {
                flashCount = 0;
                step = 1;
                state = LANDED;
            }
        } else if (state == VANISHING) {
            // frameCounter is reset each time it reaches 1, so the countdown advances on every
            // update; starting from the 0 set by setState, the fifth call sees 4 + 1 >=
            // VANISH_DELAY and clears the cell.
            ++frameCounter;
            if (frameCounter == 1) {
                frameCounter = 0;
                if ((flashCount + 1) >= Board.VANISH_DELAY) {
                    board.setCell(getX(), getY(), null);
                    flashCount = -100;
                    state = REMOVAL;
                    return false;
                } else {
                    ++flashCount;
                }
            }
            return true;
        }

        // Every speed-th update flashCount moves by step, reversing at 0 and at VANISH_DELAY - 1,
        // e.g. 2, 3, 4, 3, 2, 1, 0, 1.
        ++tick;
        if (tick == speed) {
            tick = 0;
            flashCount += step;
            if ((flashCount == 0) || (flashCount == (Board.VANISH_DELAY - 1))) {
                step = -step;
            }
        }

        if (state == LANDED) {
            // move returns false once the support below is gone; it has then already begun the
            // fall, and the piece still occupies its old board cell until it lands again.
            if (!move(elapsed)) {
                state = DROPPING;
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean move(final int elapsed) {
        final int x = getX();
        final int y = getY();

        // The floor, or a LANDED or VANISHING piece below, holds a landed piece; a DROPPING piece
        // below does not.
        if (state == LANDED) {
            if (y == 0) {
                return true;
            }

            final Piece below = board.getCell(x, y - 1);
            if (below != null) {
                final int belowState = below.getState();
                if ((belowState == LANDED) || (belowState == VANISHING)) {
                    return true;
                }
            }
        }

        // An odd angle is the midpoint of a turn; ROTATE_DELAY calls later the second half-step
        // finishes it, with 7 + 1 wrapping to 0.
        if (rotating && ((angle & 1) == 1)) {
            --rotateDelay;
            if (rotateDelay == 0) {
                angle += rotateDir;
                if (angle < 0) {
                    angle = MAX_ROTATION;
                } else if (angle > MAX_ROTATION) {
                    angle = 0;
                }
            }
        }

        if (fallTimer <= 0) {
            final int nx;
            final int ny;

            if (rotating) {
                // rotateDelay above 0 means a turn is only half done; it is completed now so the
                // next cell, and any landing cell, uses an orthogonal direction.
                if (rotateDelay > 0) {
                    rotateDelay = 0;
                    angle += rotateDir;
                    if (angle < 0) {
                        angle = MAX_ROTATION;
                    } else if (angle > MAX_ROTATION) {
                        angle = 0;
                    }
                }
                nx = col + DX[angle];
                ny = row + DY[angle];
            } else {
                nx = col;
                ny = row;
            }

            // Any piece below, whatever its state, stops the fall; since row is unchanged here,
            // (nx, ny) equals getX(), getY().
            if ((ny == 0) || (board.getCell(nx, ny - 1) != null)) {
                // Clears a cell the piece still holds from an earlier landing, so a piece that
                // fell again is not stored twice; a first landing finds nothing.
                for (int bx = 0; bx < Board.GRID_COLUMNS; bx++) {
                    for (int by = 0; by < Board.GRID_ROWS; by++) {
                        if (board.getCell(bx, by) == this) {
                            board.setCell(bx, by, null);
                            break;
                        }
                    }
                }
                board.setCell(nx, ny, this);
                state = LANDED;
                return true;
            } else {
                fallTimer = GRAVITY_STEP;
                --row;
            }
        }

        fallTimer -= elapsed;
        return false;
    }

    /**
     * Only a LANDED piece beside the piece's own cell blocks, and never while mid-turn; moveLeft
     * repeats these checks except the state test.
     */
    public boolean canMoveLeft() {
        if (state != DROPPING) {
            return false;
        }
        if ((angle & 1) == 1) {
            return false;
        }
        if (getX() > 0) {
            final Piece left = board.getCell(getX() - 1, getY());
            if ((left == null) || (left.getState() != LANDED)) {
                return true;
            }
        }
        return false;
    }

    public void moveLeft() {
        if ((angle & 1) == 1) {
            return;
        }
        if (getX() > 0) {
            final Piece left = board.getCell(getX() - 1, getY());
            if ((left == null) || (left.getState() != LANDED)) {
                --col;
            }
        }
    }

    public boolean canMoveRight() {
        if (state != DROPPING) {
            return false;
        }
        if ((angle & 1) == 1) {
            return false;
        }
        if (getX() < (Board.GRID_COLUMNS - 1)) {
            final Piece right = board.getCell(getX() + 1, getY());
            if ((right == null) || (right.getState() != LANDED)) {
                return true;
            }
        }
        return false;
    }

    public void moveRight() {
        if ((angle & 1) == 1) {
            return;
        }
        if (getX() < (Board.GRID_COLUMNS - 1)) {
            final Piece right = board.getCell(getX() + 1, getY());
            if ((right == null) || (right.getState() != LANDED)) {
                ++col;
            }
        }
    }

    public boolean rotateRight() {
        return tryRotate(true);
    }

    public boolean rotateLeft() {
        return tryRotate(false);
    }

    /**
     * Clockwise targets angle + 2 with 6 wrapping to 0, otherwise angle - 2 with 0 wrapping to 6;
     * the target cell must be inside the grid and hold no LANDED piece, and then the angle moves
     * only halfway, e.g. 0 to 7 counterclockwise.
     */
    private boolean tryRotate(final boolean clockwise) {
        if (state != DROPPING) {
            return false;
        }
        if (!rotating) {
            return false;
        }
        if ((angle & 1) == 1) {
            return false;
        }

        int index;
        if (clockwise) {
            rotateDir = 1;
            index = (angle < (DIR_COUNT - 2)) ? angle + 2 : 0;
        } else {
            rotateDir = -1;
            index = (angle >= (2)) ? angle - 2 : (DIR_COUNT - 2);
        }

        final int nx = col + DX[index];
        final int ny = row + DY[index];
        if ((nx < 0) || (nx > (Board.GRID_COLUMNS - 1))) {
            return false;
        }
        if ((ny < 0) || (ny > Board.GRID_ROWS - 1)) {
            return false;
        }

        final Piece target = board.getCell(nx, ny);
        if ((target != null) && (target.getState() == LANDED)) {
            return false;
        }

        angle += rotateDir;
        if (angle < 0) {
            angle = MAX_ROTATION;
        }
        rotateDelay = ROTATE_DELAY;

        return true;
    }

    public int getState() {
        return this.state;
    }

    public void setState(final int newState) {
        // Only entering VANISHING resets the countdown, so marking an already vanishing piece
        // again does not restart it.
        if ((newState == VANISHING) && (state != VANISHING)) {
            this.flashCount = 0;
            this.step = 1;
        }
        this.state = newState;
    }

    public int getColor() {
        return color;
    }

    public int getX() {
        if (rotating) {
            return col + DX[angle];
        }
        return col;
    }

    public int getY() {
        if (rotating) {
            return row + DY[angle];
        }
        return row;
    }

    public int getFlashCount() {
        return flashCount;
    }

    public int getPixelX() {
        if (rotating) {
            return (col * CELL_SIZE) + pixelXs[angle];
        }
        return col * CELL_SIZE;
    }

    public int getPixelY() {
        if (rotating) {
            return (row * CELL_SIZE) + pixelYs[angle] + (fallTimer >> 1);
        }
        return (row * CELL_SIZE) + (fallTimer >> 1);
    }
}
