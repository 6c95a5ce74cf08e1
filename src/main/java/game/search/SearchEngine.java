package game.search;

/**
 * Hashtable based search class using a zero width window to improve
 * the performance of the classic Alpha-Beta search. Plus quiescence search
 * and pruning tricks to increase speed.
 */
public class SearchEngine 
{
    /** Gaps for the Shell sort algorithm */
    public static final int[] shellGaps = {0,1,4,13,40,121,364,1093};

    /**
     * Sort a move array by key values.
     * 
     * @param moves
     *            the moves to sort
     * @param keys
     *            the keys for each move
     * @param start
     *            the first index to sort
     * @param end
     *            the last+1 index to sort
     */
    public static void shellSort(int[] moves, final int[] keys, int start, int end)
    {
        // Calculate initial gap index
        int gapIndex = 1;
        // Finds the first gap not below the range length, starting at index 1 so the 0 entry is
        // never read here. For a range of 20 this stops at 40 (index 4). Ranges are at most
        // MAX_MOVES, well under the largest gap 1093.
        while (shellGaps[gapIndex] < end - start)
        {
            gapIndex++;
        }
        // Steps back to the largest gap below the range length: 13 for a range of 20. For a range
        // of 0 or 1 this gives index 0 and no pass runs.
        gapIndex--;
        
        // Iteratively sort all pieces at the current gap distance
        while (gapIndex > 0)
        {
            // The last pass always uses gap 1, a plain insertion sort, which leaves the range
            // fully ordered.
            final int gap = shellGaps[gapIndex];
            for (int i = start + gap; i < end; i++)
            {
                final int moveVal = moves[i];
                final int keyVal = keys[i];
                int j = i - gap;
                // Strict comparison puts the highest keys first and does not move an element past
                // an equal key within a pass.
                while (j >= start && keyVal > keys[j])
                {
                    // Moves and keys shift together so each key stays paired with its move.
                    moves[j + gap] = moves[j];
                    keys[j + gap] = keys[j];
                    j -= gap;
                }
                moves[j + gap] = moveVal;
                keys[j + gap] = keyVal;
            }
            gapIndex--;
        }
    }

    /** Worst score that still means mate. */
    public static final int MATE_SCORE = 900;

    /** Infinity to use as a score. */
    public static final int INFINITY = 1000;

    /** Search abort value. */
    public static final int ABORT_SCORE = INFINITY + 1;

    /** Maximum search depth, sets size of killers table. */
    public static final int MAX_DEPTH = 64;

    /** Maximum number of legal moves, sets size of move arrays. */
    public static final int MAX_MOVES = 128;

    /** Exponent of 2 for the sizes of the transposition and history tables. */
    static final int TABLE_BITS = 12;

    public static final int PLY_BIAS = 4096;

    /** Flag for a node where an upper bound was found */
    public static final int FLAG_UPPER = 1;

    /** Flag for a node where a lower bound was found */
    public static final int FLAG_LOWER = 2;

    /** Flag for a node where an exact score was found */
    public static final int FLAG_EXACT = 3;

    /** Flag for a node which had a beta cutoff */
    public static final int FLAG_CUT = 2;

    /** History table to record good moves */
    public int[] history = new int[1 << TABLE_BITS];

    /** Killer moves heuristic table */
    public int[][] killers = new int[MAX_DEPTH][2];

    /** Number of nodes searched in game */
    public int nodeCount;

    /** Position information */
    public Position position;

    /** An entry from the transposition table. */
    public static class TableEntry
    {
        /** Flags: upper bound, lower bound, exact score */
        public byte bound;

        /** Search depth of the subtree */
        public byte depth;

        /** Score stored for the position */
        public short score;

        /** Best move in this position if one is found */
        public int move;

        /** Check value of the position stored in this entry */
        public int lock;
    }

    /** The transposition table. */
    public TableEntry[] table;

    /** Initializes the transposition table */
    public SearchEngine()
    {
        table = new TableEntry[1 << TABLE_BITS];
        
        System.gc();
        
        // Fills all 4096 slots so currentEntry never returns null.
        for (int i = 0; i < 1 << TABLE_BITS; i++)
        {
            table[i] = new TableEntry();
        }
        
        System.gc();
    }

    /** Best move from the most recently completed search. */
    public int bestMove;

    /** Gets the hash entry for the current position */
    public TableEntry currentEntry()
    {
        // The mask keeps the low 12 bits, giving a slot from 0 to 4095 even for a negative hash
        // key.
        return table[position.hashKey & ((1 << TABLE_BITS) - 1)];
    }

    /**
     * Determine if there is useful information in the table for this node. If
     * there is usable information (exact score or bound cutoff), cut off search.
     */
    public int probeEntry(int alpha, int beta, int depth, int[] moves)
    {
        TableEntry entry = currentEntry();

        // Not useful if position isn't the same
        if (entry.lock != position.hashLock)
        {
            return ABORT_SCORE;
        }

        // Copy move at this point even if we can't cut off
        moves[0] = entry.move;

        // Correct for mate distance problem during cutoffs
        boolean isMate = false;
        // Stored mate scores carry the ply at which they were stored. Stored at ply 3 as 950, the
        // entry holds 953; probed at ply 5 it reads 948. The entry itself stays as stored.
        int score = entry.score;
        if (score > MATE_SCORE)
        {
            isMate = true;
            score -= position.ply;
        }
        else if (score < -MATE_SCORE)
        {
            isMate = true;
            score += position.ply;
        }

        // Not useful if there is too little depth remaining
        if (entry.depth < depth && !isMate)
        {
            return ABORT_SCORE;
        }

        // Return value to cutoff
        if (entry.bound == FLAG_CUT)
        {
            return score < beta ? ABORT_SCORE : score;
        }
        else if (entry.bound == FLAG_UPPER)
        {
            return score > alpha ? ABORT_SCORE : score;
        }
        else
        {
            return score;
        }
    }

    /**
     * Inform the table that a line starting from this position has a
     * given score.
     * 
     * @param bound
     *            upper bound, lower bound, or exact score
     * @param score
     *            the score found
     * @param depth
     *            depth of search leading to this information
     * @param move
     *            the best move
     */
    public void storeEntry(int bound, int score, int depth, int move)
    {
        TableEntry entry = currentEntry();

        // Keep an entry from a deeper search
        if (entry.depth > depth)
        {
            return;
        }

        entry.bound = (byte) bound;
        entry.depth = (byte) depth;

        // Correct for mate distance problem
        if (score > MATE_SCORE)
        {
            // Mate scores are pushed away from zero by the current ply, the reverse of the
            // adjustment in probeEntry.
            entry.score = (short) (score + position.ply);
        }
        else if (score < -MATE_SCORE)
        {
            entry.score = (short) (score - position.ply);
        }
        else
        {
            entry.score = (short) score;
        }
        entry.move = move;
        entry.lock = position.hashLock;
    }

    /**
     * MoveIterator can be used to loop through the moves in a position. First,
     * the hash move is returned. Then killers. Then the
     * moves are generated and returned.
     */
    public class MoveIterator
    {
        /** Current stage of the generator */
        public int stage;

        /** Move from the transposition table */
        public int hashMove;

        /** Killers for this ply */
        public int killer1, killer2;

        /** Moves and scores from move generator */
        public int count, index;

        /** The moves that are pulled from the generator */
        public int[] moves, scores;

        /** Outputs the next move in the sequence. */
        public int next()
        {
            // First stage return the hash move
            if (stage == STAGE_INIT)
            {
                stage = STAGE_HASH;
                // Zero means no move. probeEntry only copies a move after the hashLock matched, so
                // the hash move comes from this position.
                if (hashMove > 0)
                {
                    return hashMove;
                }
            }

            // Second stage return first killer
            if (stage == STAGE_HASH)
            {
                stage = STAGE_KILLER1;
                // Killers come from other positions at the same ply, so each must be checked for
                // validity and must not repeat the hash move.
                if (killer1 != hashMove && killer1 > 0 && position.isValidMove(killer1))
                {
                    return killer1;
                }
            }

            // Third stage return second killer
            if (stage == STAGE_KILLER1)
            {
                stage = STAGE_KILLER2;
                if (killer2 != hashMove && killer2 > 0 && position.isValidMove(killer2))
                {
                    return killer2;
                }
            }

            // Fourth stage generate and sort the moves
            if (stage == STAGE_KILLER2)
            {
                stage = STAGE_MOVES;
                // Generation waits until the early moves are used, so a cutoff on the hash move or
                // a killer skips it.
                moves = new int[MAX_MOVES];
                scores = new int[MAX_MOVES];
                count = position.generateMoves(moves);

                for (int i = 0; i < count; i++)
                {
                    // Quiet moves are ordered by how often they produced good results earlier.
                    scores[i] = history[position.historyIndex(moves[i])];
                }
                shellSort(moves, scores, 0, count);
                index = 0;
            }

            // Loop through the moves looking for one not already tried
            while (index < count)
            {
                final int move = moves[index++];
                // Skips moves already offered in the earlier stages.
                if (move != hashMove && move != killer1 && move != killer2)
                {
                    return move;
                }
            }

            // Out of moves
            return 0;
        }

        /**
         * Constructor for the move iterator.
         * 
         * @param hm
         *            the best move from the table for this position,
         *            or zero.
         */
        public MoveIterator(int hm)
        {
            hashMove = hm;
            // position.ply must stay below MAX_DEPTH to index the killer table.
            killer1 = killers[position.ply][0];
            killer2 = killers[position.ply][1];
        }

        /** Moves loop generating stages */
        public static final int STAGE_INIT = 0, STAGE_HASH = 1,
                STAGE_KILLER1 = 2, STAGE_KILLER2 = 3, STAGE_MOVES = 4;
    }

    /**
     * Quiescence search to return a stable static evaluation. Plays out the
     * best scored moves and returns the score from that position, with
     * delta pruning.
     */
    public int quiesce(int alpha, int beta)
    {
        // Pay for node then score the position statically
        nodeCount++;
        int score = position.evaluate();

        // Stand pat and return this value, now a lower bound on our position
        if (score >= beta)
        {
            return score;
        }

        // Didn't stand pat, check for the end of the game
        score = position.gameState();
        // A positive game state means the game has ended here.
        if (score > 0)
        {
            return position.gameStateScore(score);
        }

        // We should abort the search on this line
        if (position.ply == MAX_DEPTH)
        {
            return position.standPatScore();
        }

        // No stand pat yet, search moves
        int best = -INFINITY;

        // Generate moves and trial the best ones
        int[] moves = new int[MAX_MOVES];
        int count = 0;

        // If I'm not in check, moves should be generated
        if (!position.inCheck())
        {
            // Outside check, standing pat gives a lower bound. In check, every move must be tried
            // instead.
            score = position.standPatScore();
            if (score > best)
            {
                if (score >= beta)
                {
                    return score;
                }
                best = score;
                alpha = Math.max(score, alpha);
            }
            int[] scores = new int[MAX_MOVES];
            count = position.generateScoredMoves(moves, scores);
            shellSort(moves, scores, 0, count); //ordenar por scores en array moves

            for (int i = 0; i < count; i++)
            {
                // Truncate the list at low scoring moves
                if (scores[i] < 10)
                {
                    // Scores are sorted highest first, so the first score under 10 ends the list.
                    count = i;
                    break;
                }
                // Delta pruning
                if (scores[i] < 20 && Position.isOnSide(Position.moveTarget(moves[i]), position.side))
                {
                    // Moves scoring under 20 whose target lies on the mover's side also end the
                    // list here.
                    count = i;
                    break;
                }
            }
        }
        else
        {
            // In check, all moves are searched and ordered by history.
            count = position.generateMoves(moves);
            int[] scores = new int[MAX_MOVES];
            for (int i = 0; i < count; i++)
            {
                scores[i] = history[position.historyIndex(moves[i])];
            }
            shellSort(moves, scores, 0, count);
        }

        // Loop through the remaining moves choosing the best one
        for (int i = 0; i < count; i++)
        {
            // Make the move if it is legal
            if (position.makeMove(moves[i]))
            {
                // Recurse the search deeper
                score = -quiesce(-beta, -alpha);
                // The move is undone before any return so the position stays balanced.
                position.unmakeMove();

                // Update the best move statistics
                if (score > best)
                {
                    if (score >= beta)
                    {
                        return score;
                    }
                    alpha = Math.max(score, alpha);
                    best = score;
                }
            }
        }

        // Static evaluation if no move was searched
        return best != -INFINITY ? best : position.evaluate();
    }

    /**
     * Search method without null move pruning at this node.
     * 
     * @param alpha
     *            the lower bound on score
     * @param beta
     *            the upper bound on score
     * @param depth
     *            the depth in ply remaining to search
     * @return a lower bound on the score of this position, but beta if it is
     *         fail high
     */
    public int searchDepth(int alpha, int beta, int depth)
    {
        // Passing true here means no null move at that node, because search tries one only when
        // the flag is false.
        return search(alpha, beta, depth, true);
    }

    /**
     * Search method that may try null move pruning at this node.
     * 
     * @param alpha
     *            the lower bound on score
     * @param beta
     *            the upper bound on score
     * @param depth
     *            the depth in ply remaining to search
     * @return a lower bound on the score of this position, but beta if it is
     *         fail high
     */
    public int searchWithNull(int alpha, int beta, int depth)
    {
        return search(alpha, beta, depth, false);
    }

    /**
     * Search method which takes an alpha and beta bound. The search goes on
     * until depth 0, where it is handed off to the quiescence search.
     * 
     * @param alpha
     *            the lower bound on score
     * @param beta
     *            the upper bound on score
     * @param depth
     *            the depth in ply remaining to search
     * @param noNullMove
     *            when true, no null move is tried at this node
     * @return a lower bound on the score of this position, but beta if it is
     *         fail high
     */
    public int search(int alpha, int beta, int depth, boolean noNullMove)
    {
        // Search quiescent moves once depth runs out, or the ply reaches the end of the killer
        // table; quiesce stops at that ply.
        if (depth <= 0 || position.ply == MAX_DEPTH)
        {
            // quiesce counts its own node, so nodeCount is raised only past this point.
            return quiesce(alpha, beta);
        }

        // Pay for node then score the position statically
        nodeCount++;
        int rc = position.evaluate();

        // Stand pat and return this value, now a lower bound on our position
        if (rc >= beta)
        {
            return rc;
        }

        // Didn't stand pat, check for the end of the game
        rc = position.gameState();
        if (rc > 0)
        {
            return position.gameStateScore(rc);
        }

        // Probe the table for a cutoff
        int[] tableMove = new int[1]; // stupid java
        // tableMove carries the move out even when there is no cutoff.
        rc = probeEntry(alpha, beta, depth, tableMove);
        if (rc != ABORT_SCORE)
        {
            return rc;
        }

        // Try null move idea if allowed
        if (!noNullMove && !position.inCheck() && position.canMakeNullMove())
        {
            // Null move tried
            position.makeNullMove();

            // Search the null move with reduced depth
            int score = -searchDepth(-beta, 1 - beta, depth - 2 - 1);

            // Undo the null move
            position.unmakeNullMove();

            // On a fail high, verify with a full depth search
            if (score >= beta)
            {
                if (position.shouldVerifyNullMove())
                {
                    // A full-depth check through searchDepth, which tries no second null move.
                    final int verify = searchDepth(alpha, beta, depth);
                    if (verify >= beta)
                    {
                        return score;
                    }
                }
            }
        }

        // Prepare for a fail-low situation (or stalemate)
        int type = FLAG_UPPER;
        // best stays -INFINITY only when no legal move was made.
        int best = -INFINITY;
        int pv = 0;

        // Generate moves and trial the best ones
        for (MoveIterator i = new MoveIterator(tableMove[0]); true;)
        {
            // Get move, abort on end of generation (stalemate)
            final int move = i.next();
            if (move <= 0)
            {
                break;
            }

            // Make it if it is legal
            if (position.makeMove(move))
            {
                // Possibly extend search depth by ply if in check
                final int extend = depth - 1 + (position.inCheck() ? 1 : 0);

                // Search Fail-Soft Principal Variation
                if (best == -INFINITY)
                {
                    // The first legal move is searched with the full window.
                    rc = -searchWithNull(-beta, -alpha, extend);
                }
                else
                {
                    // Later moves get a zero-width window. With alpha 30 the child searches (-31,
                    // -30). A score strictly inside (alpha, beta) means a re-search is needed.
                    rc = -searchWithNull(-alpha - 1, -alpha, extend);
                    if (rc > alpha && rc < beta)
                    {
                        rc = -searchWithNull(-beta, -alpha, extend);
                    }
                }

                // Undo the move
                position.unmakeMove();

                // Update the best known score
                if (rc > best)
                {
                    best = rc;
                    if (rc >= beta)
                    {
                        // A cutoff stores its move and a lower-bound flag.
                        type = FLAG_CUT;
                        pv = move;
                        break;
                    }
                    else if (rc > alpha)
                    {
                        alpha = rc;
                        type = FLAG_EXACT;
                        pv = move;
                    }
                }
            }
        }

        // Set the best move at the root
        if (position.ply == 0)
        {
            // Only the root result becomes bestMove.
            bestMove = pv;
        }

        // Static evaluation if we couldn't move
        if (best == -INFINITY)
        {
            // With no legal move nothing is stored, and no history or killer is updated.
            return position.evaluate();
        }

        // Record new bounds in the table to avoid more failures
        storeEntry(type, best, depth, pv);

        // Update history and killer tables with this move
        if (pv > 0)
        {
            // Deeper results weigh more: a cutoff at depth 4 adds 16.
            history[position.historyIndex(pv)] += (depth * depth);
            // Keeps two distinct killers with the newest first. Repeating the first killer changes
            // nothing.
            if (killers[position.ply][0] != pv)
            {
                killers[position.ply][1] = killers[position.ply][0];
                killers[position.ply][0] = pv;
            }
        }
        return best;
    }

    /**
     * Main entry point for searching. Deepens the search one ply at a time
     * until a mate score is found, the maximum depth is reached or the time
     * runs out. The result is left in bestMove.
     * 
     * @param timeOut
     *            the time limit in seconds
     */
    public void iterate(int timeOut)
    {
        bestMove = position.suggestedMove();
        if (bestMove > 0)
        {
            // Try the suggested move first
            position.makeMove(bestMove);

            // The threat search runs with the suggested move already made. A result of 0 keeps
            // that move without a full search.
            final int threat = position.threatSearch(3);

            // Keep the suggested move without searching
            if (threat == 0)
            {
                // Both branches undo the trial move before going on.
                position.unmakeMove();
                return;
            }
            position.unmakeMove();
        }

        // Trial moves and count how many are legal
        int best = 0, count = 0;
        int[] moves = new int[MAX_MOVES];
        int moveCount = position.generateMoves(moves);
        for (int i = 0; i < moveCount; i++)
        {
            // makeMove returns false for an illegal move. The last legal move stays in bestMove,
            // so a lone legal move is ready without a search.
            if (position.makeMove(moves[i]))
            {
                position.unmakeMove();
                bestMove = moves[i];
                count++;
            }
        }
        
        // Single legal move, do it with no search
        if (count == 1)
        {
            return;
        }

        // Clear the tables of information
        for (int i = 0; i < (1 << TABLE_BITS); i++)
        {
            final TableEntry entry = table[i];
            entry.bound = 0;
            entry.depth = 0;
            entry.score = 0;
            entry.lock = 0;
            entry.move = 0;
        }
        for (int i = 0; i < MAX_DEPTH; i++)
        {
            killers[i][1] = 0;
            killers[i][0] = 0;
        }
        for (int i = 0; i < (1 << TABLE_BITS); i++)
        {
            history[i] = 0;
        }
        // Ply 0 marks the root, which search uses to set bestMove.
        position.ply = 0;
        nodeCount = 0;

        final long ts = System.currentTimeMillis();

        // Loop through all depths from one to max to implement iteration
        for (int i = 1; i <= MAX_DEPTH; i++)
        {
            // Only will get toplevel best move change, so
            // no need to copy it out
            best = searchDepth(-INFINITY, INFINITY, i);
            // Once a mate is found, deeper iterations are not run.
            if (best > MATE_SCORE || best < -MATE_SCORE)
            {
                break;
            }
            final long te = System.currentTimeMillis();
            // Time is only checked between iterations, so one deep iteration can run past timeOut,
            // which is in seconds.
            if (te - ts > timeOut * 1000)
            {
                break;
            }
        }
    }
}
