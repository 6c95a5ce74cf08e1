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
        assertEquals(0, engine.position.ply);
    }

    @Test
    public void matesInOne()
    {
        assertEquals(move("d8h4"), bestMove("f2f3 e7e5 g2g4"));
    }

    @Test
    public void takesAHangingPiece()
    {
        assertEquals(move("f3g5"), bestMove("e2e4 e7e5 g1f3 d8g5"));
    }

    @Test
    public void playsTheLoneLegalMove()
    {
        assertEquals(move("g7g6"), bestMove("e2e4 f7f6 d1h5"));
    }

    @Test
    public void mateDistanceIsKeptAcrossProbes()
    {
        final SearchEngine engine = new SearchEngine();
        engine.position = new Position();
        engine.position.ply = 3;
        engine.storeEntry(SearchEngine.FLAG_EXACT, 950, 2, 0);
        engine.position.ply = 5;
        assertEquals(948, engine.probeEntry(-SearchEngine.INFINITY, SearchEngine.INFINITY, 1, new int[1]));
        assertEquals(948, engine.probeEntry(-SearchEngine.INFINITY, SearchEngine.INFINITY, 1, new int[1]));
    }

    @Test
    public void shellSortPutsHighestKeysFirstBesideTheirMoves()
    {
        final int[] moves = {1, 2, 3, 4, 5, 6}, keys = {3, 9, 1, 9, 5, 7};
        SearchEngine.shellSort(moves, keys, 0, 5);
        assertArrayEquals(new int[] {9, 9, 5, 3, 1, 7}, keys);
        assertArrayEquals(new int[] {2, 4, 5, 1, 3, 6}, moves);
    }
}
