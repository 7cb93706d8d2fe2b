/*
 * Checks Board.removeGroups on a bare board: put gives each piece one scripted colour and sets it
 * straight into a cell, without dropping it, and each test compares piece states after a single
 * call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Board.removeGroups: which touching blocks are marked to vanish. */
public class BoardTest {
    private final Board board = new Board();

    private Piece put(int x, int y, int colour) {
        Piece piece = new Piece();
        piece.init(new ScriptedColours(colour), board);
        board.setCell(x, y, piece);
        return piece;
    }

    @Test
    public void fourTouchingOfOneColourAreMarkedAndTheirNeighboursAreNot() {
        // An L of four colour-1 pieces. The colour-3 piece touches it at (1,0), and the colour-1
        // piece at (3,2) is cut off by the empty (2,2), so neither one joins.
        Piece[] group = {put(0, 0, 1), put(1, 0, 1), put(1, 1, 1), put(1, 2, 1)};
        Piece other = put(2, 0, 3);
        Piece apart = put(3, 2, 1);
        assertTrue(board.removeGroups());
        for (Piece piece : group) {
            assertEquals(Piece.VANISHING, piece.getState());
        }
        assertEquals(Piece.WAITING, other.getState());
        assertEquals(Piece.WAITING, apart.getState());
    }

    @Test
    public void threeOfOneColourOrFourOfTwoAreNotMarked() {
        // Three of colour 2 in a row, and a touching row of two colour 0 and two colour 4.
        Piece[] pieces = {put(0, 0, 2), put(1, 0, 2), put(2, 0, 2), put(0, 3, 0), put(1, 3, 0), put(2, 3, 4), put(3, 3, 4)};
        assertFalse(board.removeGroups());
        for (Piece piece : pieces) {
            assertEquals(Piece.WAITING, piece.getState());
        }
    }
}
