/*
 * Tests the search engine by setting its position to a played line, calling iterate(1) and reading
 * bestMove. Other tests call quiesce, storeEntry, probeEntry and shellSort directly. The table
 * tests depend on the position's ply and hash, so they make and unmake moves on the engine's own
 * position between store and probe.
 */
package game.search;

import static game.search.PositionTest.play;
import static game.search.PositionTest.square;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchEngineTest
{
    /** The move the engine chooses after the given moves. */
    static int bestMove(String line)
    {
        final SearchEngine engine = new SearchEngine();
        engine.position = play(line);
        engine.iterate(1);
        return engine.bestMove;
    }

    static int move(String move)
    {
        return Position.move(square(move, 0), square(move, 2));
    }

    @Test
    public void findsASoundOpeningMoveInTime()
    {
        final SearchEngine engine = new SearchEngine();
        engine.position = new Position();
        final long start = System.currentTimeMillis();
        engine.iterate(1);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(engine.position.isValidMove(engine.bestMove));
        assertTrue(engine.nodeCount > 0);
        // The search must unmake every move it makes, leaving the root at ply 0.
        assertEquals(0, engine.position.ply);
    }

    @Test
    public void matesInOne()
    {
        // After these moves the queen mates at once on h4.
        assertEquals(move("d8h4"), bestMove("f2f3 e7e5 g2g4"));
    }

    @Test
    public void takesAHangingPiece()
    {
        // The black queen on g5 stands where the knight on f3 can take it.
        assertEquals(move("f3g5"), bestMove("e2e4 e7e5 g1f3 d8g5"));
    }

    @Test
    public void quiescenceSearchPlaysOutTheCaptures()
    {
        final SearchEngine engine = new SearchEngine();
        engine.position = play("e2e4 e7e5 g1f3 d8g5");
        final int evaluation = engine.position.evaluate();
        // The capture of the queen is played out, so the quiet score must beat the static
        // evaluation by more than 80.
        assertTrue(engine.quiesce(-SearchEngine.INFINITY, SearchEngine.INFINITY) > evaluation + 80);
    }

    @Test
    public void playsTheLoneLegalMove()
    {
        // g7g6 is the only move that blocks the queen's check along the h5 to e8 diagonal.
        assertEquals(move("g7g6"), bestMove("e2e4 f7f6 d1h5"));
    }

    @Test
    public void deepIterationsStayWithinTheKillerTable()
    {
        // A sparse ending where the iterations run through to MAX_DEPTH within the time.
        final String line = "e2e4 a7a5 b1c3 g8f6 d2d4 c7c6 a2a4 d7d5 c1f4 f6e4 c3e4 d5e4 d1e2 d8d4 "
                + "c2c3 d4d5 a1d1 d5e6 e2d2 f7f5 d2d8 e8f7 g1e2 b8d7 e2d4 e6d5 f1e2 d7f6 d8c7 h7h5 "
                + "d4c6 d5c6 e2c4 c8e6 c4e6 f7e6 c7e5 e6f7 e5f5 c6a4 f4g5 b7b5 g5f6 g7f6 f5d5 f7g7 "
                + "d5a8 e7e5 b2b4 a5b4 d1d7 g7h6 a8a4 b5a4 d7d8 b4c3 g2g4 h5g4 h2h3 h6g6 h1g1 f6f5 "
                + "h3g4 a4a3 g4f5 g6f5 f2f3 e4f3 g1f1";
        assertTrue(play(line).isValidMove(bestMove(line)));
    }

    @Test
    public void mateDistanceIsKeptAcrossProbes()
    {
        final SearchEngine engine = new SearchEngine();
        engine.position = new Position();
        engine.position.ply = 3;
        // A value of 950 is stored while the position is at ply 3.
        engine.storeEntry(SearchEngine.FLAG_EXACT, 950, 2, 0);
        engine.position.ply = 5;
        // Probed two plies deeper, the value comes back as 950 + 3 - 5 = 948. The second probe
        // must return the same 948, so probing does not change the stored value.
        assertEquals(948, engine.probeEntry(-SearchEngine.INFINITY, SearchEngine.INFINITY, 1, new int[1]));
        assertEquals(948, engine.probeEntry(-SearchEngine.INFINITY, SearchEngine.INFINITY, 1, new int[1]));
    }

    @Test
    public void tableKeepsEachPositionInItsOwnSlot()
    {
        final SearchEngine engine = new SearchEngine();
        engine.position = new Position();
        engine.storeEntry(SearchEngine.FLAG_EXACT, 12, 2, 0);
        engine.position.makeMove(move("e2e4"));
        engine.storeEntry(SearchEngine.FLAG_EXACT, -30, 2, 0);
        engine.position.unmakeMove();
        // The entry stored after e2e4 must not replace the one for the start position, which still
        // reads 12.
        assertEquals(12, engine.probeEntry(-SearchEngine.INFINITY, SearchEngine.INFINITY, 1, new int[1]));
    }

    @Test
    public void shellSortPutsHighestKeysFirstBesideTheirMoves()
    {
        final int[] moves = {1, 2, 3, 4, 5, 6}, keys = {3, 9, 1, 9, 5, 7};
        // The bound 5 is exclusive: indices 0 to 4 are sorted from the highest key down, and each
        // move travels with its key. Key 7 and move 6 at index 5 stay where they were.
        SearchEngine.shellSort(moves, keys, 0, 5);
        assertArrayEquals(new int[] {9, 9, 5, 3, 1, 7}, keys);
        assertArrayEquals(new int[] {2, 4, 5, 1, 3, 6}, moves);
    }
}
