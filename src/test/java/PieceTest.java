/*
 * Tests Piece on its own Board with ScriptedColours. land activates a piece and runs update at
 * LEVEL until it reports no more motion. The tests cover entry, landing, wall stops for moves and
 * turns, and the vanish sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Piece: how a block of a pair comes in, moves, turns, lands and vanishes. */
public class PieceTest {
    private static final int LEVEL = 2;
    private final Board board = new Board();

    private Piece newPiece(boolean turning) {
        Piece piece = new Piece();
        if (turning) {
            piece.initRotating(new ScriptedColours(), board);
        } else {
            piece.init(new ScriptedColours(), board);
        }
        return piece;
    }

    /**
     * update returns true while the piece is still moving, and the 1000-frame cap stops a piece
     * that never lands from hanging the test.
     */
    private Piece land(Piece piece) {
        assertTrue(piece.activate());
        for (int i = 0; i < 1000 && piece.update(LEVEL); i++) {
        }
        return piece;
    }

    @Test
    public void aRestingPieceUnderTheEntryBlocksActivation() {
        Piece resting = newPiece(false);
        // A LANDED piece in the entry cell (3,8) makes activate fail and leaves the new piece
        // WAITING. Once that cell is cleared, the piece drops from y 8.
        resting.setState(Piece.LANDED);
        board.setCell(3, 8, resting);
        Piece blocked = newPiece(false);
        assertFalse(blocked.activate());
        assertEquals(Piece.WAITING, blocked.getState());

        board.setCell(3, 8, null);
        assertTrue(blocked.activate());
        assertEquals(Piece.DROPPING, blocked.getState());
        assertEquals(8, blocked.getY());
    }

    @Test
    public void aPieceLandsOnTheFloorAndOnAnotherPiece() {
        // y counts up from the floor: the first piece rests at y 0 in column 3, and the second
        // rests on it at y 1.
        Piece first = land(newPiece(false));
        assertEquals(0, first.getY());
        assertSame(first, board.getCell(3, 0));
        assertEquals(Piece.LANDED, first.getState());

        Piece second = land(newPiece(false));
        assertEquals(1, second.getY());
        assertSame(second, board.getCell(3, 1));
        assertSame(first, board.getCell(3, 0));
    }

    @Test
    public void wallsStopMovingAndTurning() {
        Piece piece = newPiece(false);
        piece.activate();
        for (int x = 2; x >= 0; x--) {
            assertTrue(piece.canMoveLeft());
            piece.moveLeft();
            assertEquals(x, piece.getX());
        }
        assertFalse(piece.canMoveLeft());

        Piece turning = newPiece(true);
        turning.activate();
        // A turning piece cannot turn up at its entry height. At x 7, a left turn takes four
        // updates to bring it to x 6, and after it moves back to x 7 the right wall blocks turning
        // right.
        assertFalse("the top stops turning up", turning.rotateRight());
        while (turning.canMoveRight()) {
            turning.moveRight();
        }
        assertEquals(7, turning.getX());
        assertTrue(turning.rotateLeft());
        for (int i = 0; i < 4; i++) {
            turning.update(LEVEL);
        }
        assertEquals(6, turning.getX());
        turning.moveRight();
        assertEquals(7, turning.getX());
        assertFalse("the right wall stops turning", turning.rotateRight());
    }

    @Test
    public void aMarkedPieceFlashesThenLeavesTheBoard() {
        Piece piece = land(newPiece(false));
        piece.setState(Piece.VANISHING);
        // The flash count climbs by one each update up to VANISH_DELAY - 1 while update returns
        // true. The next update returns false, sets REMOVAL and clears (3,0).
        for (int flash = 1; flash < Board.VANISH_DELAY; flash++) {
            assertTrue(piece.update(LEVEL));
            assertEquals(flash, piece.getFlashCount());
        }
        assertFalse(piece.update(LEVEL));
        assertEquals(Piece.REMOVAL, piece.getState());
        assertNull(board.getCell(3, 0));
    }
}
