/*
 * Tests the Position class by playing text moves from the start position and checking the results.
 * Move counts at fixed depths, special moves, refusal of moves into check, game end detection and
 * the hash pair are each checked. The perft and play helpers drive every check through
 * generateMoves, makeMove and unmakeMove, so a failure points at move making as well as move
 * finding.
 */
package game.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PositionTest
{
    /** Square of a name such as "e2" at index i of the text. */
    static int square(String text, int i)
    {
        // Rank times eight plus file: for "e2", ('2' - '1') * 8 + ('e' - 'a') = 8 + 4 = 12.
        return (text.charAt(i + 1) - '1') * 8 + text.charAt(i) - 'a';
    }

    /** Plays moves such as "e2e4" from the start position, each one legal. */
    static Position play(String line)
    {
        final Position position = new Position();
        for (String move : line.split(" "))
        {
            final int m = Position.move(square(move, 0), square(move, 2));
            // The move text is passed as the assertion message, so a failing line names the move
            // it stopped at.
            assertTrue(move, position.isValidMove(m) && position.makeMove(m));
        }
        return position;
    }

    static long perft(Position position, int depth)
    {
        // Each level needs its own array, because the deeper calls fill theirs while this loop is
        // still reading.
        final int[] moves = new int[SearchEngine.MAX_MOVES];
        long nodes = 0;
        for (int i = position.generateMoves(moves) - 1; i >= 0; i--)
        {
            // Generated moves can leave the king in check; makeMove returns false for those and
            // leaves the position as it was, so only accepted moves are counted and unmade.
            if (position.makeMove(moves[i]))
            {
                // At depth 1 each accepted move is one leaf, with no further call; callers pass a
                // depth of 1 or more.
                nodes += depth == 1 ? 1 : perft(position, depth - 1);
                position.unmakeMove();
            }
        }
        return nodes;
    }

    /** The special position: white may castle short, take en passant and promote. */
    static final String SPECIAL = "a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 b8c6 g1f3 g8f6 e2e4 h7h6 "
            + "f1e2 h6h5 e4e5 d7d5";

    @Test
    public void movesMatchKnownCounts()
    {
        // Counts the leaf nodes four plies deep from the start position.
        assertEquals(197281, perft(new Position(), 4));
        assertEquals(42067, perft(play(SPECIAL), 3));

        Position position = play(SPECIAL + " e5d6");
        // After the capture en passant onto d6, the pawn taken stood on d5, so that square must
        // read 0.
        assertEquals(0, position.board[square("d5", 0)]);
        position = play(SPECIAL + " e1g1");
        // Short castling moves the rook as well as the king.
        assertEquals(Position.ROOK, position.board[square("f1", 0)]);
        position = play(SPECIAL + " b7b8");
        // A move built from two squares alone promotes to a queen.
        assertEquals(Position.QUEEN, position.board[square("b8", 0)]);
    }

    @Test
    public void moveIntoCheckIsRefusedAndPositionKept()
    {
        // The queen on h5 checks the king on e8 along the diagonal opened by f7f5.
        final Position position = play("e2e4 f7f5 d1h5");
        final int[] board = position.board.clone();
        final int key = position.hashKey, lock = position.hashLock;

        // a7a6 leaves the check standing, so it is refused. The board, both hash words and the
        // side to move must then match the snapshot taken before.
        assertFalse(position.makeMove(Position.move(square("a7", 0), square("a6", 0))));
        assertArrayEquals(board, position.board);
        assertEquals(key, position.hashKey);
        assertEquals(lock, position.hashLock);
        assertEquals(1, position.side);
    }

    @Test
    public void checkmateAndStalemateAreFound()
    {
        assertEquals(0, new Position().gameState());

        final Position mate = play("f2f3 e7e5 g2g4 d8h4");
        assertEquals(Position.CHECKMATE, mate.gameState());
        // The mate score is offset by ply, so it depends on how far from the root the mate is
        // found.
        assertEquals(-SearchEngine.INFINITY + mate.ply, mate.gameStateScore(Position.CHECKMATE));

        final Position stalemate = play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 "
                + "c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
        assertFalse(stalemate.inCheck());
        assertEquals(Position.STALEMATE, stalemate.gameState());
        assertEquals(0, stalemate.gameStateScore(Position.STALEMATE));
    }

    @Test
    public void hashesFollowThePosition()
    {
        final Position start = new Position();
        // The knights go out and come back, so the hash must depend only on the position reached
        // and not on the moves taken to reach it.
        final Position back = play("g1f3 g8f6 f3g1 f6g8");
        assertEquals(start.hashKey, back.hashKey);
        assertEquals(start.hashLock, back.hashLock);

        final Position position = play(SPECIAL);
        final int key = position.hashKey, lock = position.hashLock;
        final int[] moves = new int[SearchEngine.MAX_MOVES];
        for (int i = position.generateMoves(moves) - 1; i >= 0; i--)
        {
            // Every move generated here must also be accepted, since no piece of the side to move
            // is pinned and its king is not in check.
            assertTrue(position.makeMove(moves[i]));
            assertNotEquals(key, position.hashKey);
            position.unmakeMove();
            assertEquals(key, position.hashKey);
            assertEquals(lock, position.hashLock);
        }

        // A null move passes the turn once, and is taken back whole.
        assertTrue(position.canMakeNullMove());
        position.makeNullMove();
        assertNotEquals(key, position.hashKey);
        // Right after a null move another one is refused.
        assertFalse(position.canMakeNullMove());
        position.unmakeNullMove();
        assertEquals(key, position.hashKey);
        assertEquals(lock, position.hashLock);
    }
}
