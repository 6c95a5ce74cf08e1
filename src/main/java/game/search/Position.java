package game.search;

import java.util.Random;

/**
 * A chess position and its rules. Squares run from 0 (a1) to 63 (h8), eight to a
 * rank. A move is its source square times 64 plus its target square; castling,
 * en passant and promotion to a queen follow from the pieces that move.
 */
public class Position
{
    /** Piece types. A black piece adds BLACK to its type; 0 is an empty square. */
    public static final int PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5,
            KING = 6, BLACK = 8;

    /** Positive game states for a side to move that has no legal move. */
    public static final int CHECKMATE = 1, STALEMATE = 2;

    /** Material value of each piece type. */
    public static final int[] VALUES = {0, 10, 30, 30, 50, 90, 0};

    /** Piece types of the first rank from a to h. */
    static final int[] FIRST_RANK = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};

    /** File and rank steps: 4 straight, then 4 diagonal, then the 8 knight jumps. */
    static final int[] FILE_STEPS = {1, -1, 0, 0, 1, 1, -1, -1, 1, 2, 2, 1, -1, -2, -2, -1};
    /**
     * This pairs with FILE_STEPS by index. Index 8, for example, is the jump one file right and
     * two ranks up.
     */
    static final int[] RANK_STEPS = {0, 0, 1, -1, 1, -1, 1, -1, 2, 1, -1, -2, -2, -1, 1, 2};

    /** En passant value when no pawn may be taken en passant. */
    static final int NO_SQUARE = 64;

    /** Key offsets: piece * 64 + square, then castling rights, en passant square, side. */
    static final int CASTLING_KEYS = 16 * 64, EN_PASSANT_KEYS = CASTLING_KEYS + 16,
            SIDE_KEY = EN_PASSANT_KEYS + NO_SQUARE + 1;

    /** Two independent sets of Zobrist keys; the empty square's keys stay 0. */
    static final int[] KEYS = new int[SIDE_KEY + 1], LOCKS = new int[SIDE_KEY + 1];

    /**
     * A fixed seed gives the same keys on every run.
     */
    static
    {
        final Random random = new Random(1);
        // Starting at 64 leaves the empty square's keys 0. Piece indexes reach at most 15 * 64 +
        // 63 = 1023, below CASTLING_KEYS = 1024.
        for (int i = 64; i <= SIDE_KEY; i++)
        {
            KEYS[i] = random.nextInt();
            LOCKS[i] = random.nextInt();
        }
    }

    /** Ints kept for each move made: move, piece, captured, castling, en passant, keys. */
    static final int UNDO_SIZE = 7;

    /** The piece on each square. */
    public int[] board = new int[64];

    /** Side to move: 0 white, 1 black. Moves made below the search root. */
    public int side, ply;

    /** Two independent hashes of the whole position. */
    public int hashKey, hashLock;

    /** Castling rights: 1 white short, 2 white long, 4 black short, 8 black long. */
    public int castling = 15;

    /** Square passed over by a pawn's double step in the last move, else NO_SQUARE. */
    public int enPassant = NO_SQUARE;

    /** Square of each side's king. */
    public int[] kings = {4, 60};

    /** Undo records of the moves made, the last one ending at undoTop. */
    int[] undo = new int[UNDO_SIZE * 128];
    /**
     * push doubles the array when all 128 records are full.
     */
    int undoTop;

    /** Sets up the start position, white to move. */
    public Position()
    {
        // put adds each piece to both hashes, which start at 0 on the empty board.
        for (int file = 0; file < 8; file++)
        {
            put(file, FIRST_RANK[file]);
            put(8 + file, PAWN);
            put(48 + file, PAWN + BLACK);
            put(56 + file, FIRST_RANK[file] + BLACK);
        }
        // This adds castling 15, en passant NO_SQUARE and white to move to both hashes.
        hashState();
    }

    /** The move from one square to another. */
    public static int move(int from, int to)
    {
        // from takes bits 6 to 11, and to must be below 64. For example, e2e4 is 12 * 64 + 28 =
        // 796.
        return from << 6 | to;
    }

    public static int moveTarget(int move)
    {
        return move & 63;
    }

    /** Index of the move in SearchEngine.history. */
    public int historyIndex(int move)
    {
        // The move itself is the index, so it runs from 0 to 4095.
        return move;
    }

    /** True when the square lies in that side's own half of the board. */
    public static boolean isOnSide(int square, int side)
    {
        // Squares 0 to 31 (ranks 1 to 4) give 0, and squares 32 to 63 give 1.
        return square >> 5 == side;
    }

    /** Puts a piece, or 0, on a square and keeps both hashes current. */
    void put(int square, int piece)
    {
        // XOR takes out the old piece's key and adds the new one's. Empty-square keys are 0.
        hashKey ^= KEYS[board[square] * 64 + square] ^ KEYS[piece * 64 + square];
        hashLock ^= LOCKS[board[square] * 64 + square] ^ LOCKS[piece * 64 + square];
        board[square] = piece;
    }

    /** Adds or removes castling rights, en passant square and side to move in both hashes. */
    void hashState()
    {
        // XOR toggles these values, so this is called once before they change and once after. The
        // side key counts only when black is to move, because side is 0 or 1.
        hashKey ^= KEYS[CASTLING_KEYS + castling] ^ KEYS[EN_PASSANT_KEYS + enPassant]
                ^ KEYS[SIDE_KEY] * side;
        hashLock ^= LOCKS[CASTLING_KEYS + castling] ^ LOCKS[EN_PASSANT_KEYS + enPassant]
                ^ LOCKS[SIDE_KEY] * side;
    }

    /** Castling rights kept when a piece leaves or lands on the square. */
    static int castlingMask(int square)
    {
        // Each rook or king square clears its rights. a1 (0) gives 13, clearing white long (2). e1
        // (4) gives 12, clearing both white rights. h8 (63) gives 11, clearing black short (4).
        return square == 0 ? 13 : square == 4 ? 12 : square == 7 ? 14
                : square == 56 ? 7 : square == 60 ? 3 : square == 63 ? 11 : 15;
    }

    /** True when a piece of bySide attacks the square. */
    public boolean isAttacked(int square, int bySide)
    {
        for (int d = 0; d < 16; d++)
        {
            int file = (square & 7) + FILE_STEPS[d], rank = (square >> 3) + RANK_STEPS[d];
            for (int distance = 1; file >= 0 && file < 8 && rank >= 0 && rank < 8; distance++)
            {
                final int piece = board[rank * 8 + file], type = piece & 7;
                if (piece != 0)
                {
                    // A white pawn attacks upwards, so it lies one rank below the square.
                    if (piece >> 3 == bySide && (d >= 8 ? type == KNIGHT
                            : type == QUEEN || type == (d < 4 ? ROOK : BISHOP)
                            || distance == 1 && (type == KING || type == PAWN && d >= 4
                                    && RANK_STEPS[d] == (bySide == 0 ? -1 : 1))))
                    {
                        return true;
                    }
                    // Any piece on the ray blocks it, whether or not it attacks.
                    break;
                }
                // A knight jump is a single step.
                if (d >= 8)
                {
                    break;
                }
                file += FILE_STEPS[d];
                rank += RANK_STEPS[d];
            }
        }
        return false;
    }

    /** True when the side to move's king is attacked. */
    public boolean inCheck()
    {
        return isAttacked(kings[side], side ^ 1);
    }

    /**
     * Fills moves with the side to move's pseudo-legal moves, castling only through
     * squares that are not attacked.
     * 
     * @return the number of moves
     */
    public int generateMoves(int[] moves)
    {
        int count = 0;
        for (int from = 0; from < 64; from++)
        {
            final int piece = board[from], type = piece & 7;
            if (piece == 0 || piece >> 3 != side)
            {
                continue;
            }
            if (type == PAWN)
            {
                // A pawn reaching the last rank always becomes a queen, so the square ahead of a
                // pawn always lies on the board.
                final int forward = side == 0 ? 8 : -8, to = from + forward;
                if (board[to] == 0)
                {
                    moves[count++] = move(from, to);
                    // The double step is allowed only from the starting rank and only when both
                    // squares are empty, hence it sits inside the single step's test.
                    if ((from >> 3) == (side == 0 ? 1 : 6) && board[to + forward] == 0)
                    {
                        moves[count++] = move(from, to + forward);
                    }
                }
                for (int file = (from & 7) - 1; file <= (from & 7) + 1; file += 2)
                {
                    // to & ~7 is the first square of the rank ahead. The file test stops the
                    // captures wrapping to the other edge.
                    final int target = (to & ~7) + file;
                    // The en passant square is empty but still a capture target. NO_SQUARE (64)
                    // never matches.
                    if (file >= 0 && file < 8 && (target == enPassant
                            || board[target] != 0 && board[target] >> 3 != side))
                    {
                        moves[count++] = move(from, target);
                    }
                }
                continue;
            }
            // Rooks use steps 0 to 3, bishops 4 to 7, queen and king 0 to 7, and knights 8 to 15.
            final int first = type == KNIGHT ? 8 : type == BISHOP ? 4 : 0;
            final int last = type == KNIGHT ? 16 : type == ROOK ? 4 : 8;
            for (int d = first; d < last; d++)
            {
                int file = (from & 7) + FILE_STEPS[d], rank = (from >> 3) + RANK_STEPS[d];
                while (file >= 0 && file < 8 && rank >= 0 && rank < 8)
                {
                    final int target = board[rank * 8 + file];
                    if (target == 0 || target >> 3 != side)
                    {
                        moves[count++] = move(from, rank * 8 + file);
                    }
                    if (target != 0 || type == KNIGHT || type == KING)
                    {
                        break;
                    }
                    file += FILE_STEPS[d];
                    rank += RANK_STEPS[d];
                }
            }
            // Castling rights hold only while king and rook stand unmoved on their squares.
            final int shortRight = side == 0 ? 1 : 4, enemy = side ^ 1;
            // shortRight * 3 covers both of the side's rights: 3 for white, 12 for black. A king
            // in check may not castle.
            if (type == KING && (castling & shortRight * 3) != 0 && !isAttacked(from, enemy))
            {
                if ((castling & shortRight) != 0 && board[from + 1] == 0 && board[from + 2] == 0
                        && !isAttacked(from + 1, enemy) && !isAttacked(from + 2, enemy))
                {
                    moves[count++] = move(from, from + 2);
                }
                // Long castling needs three empty squares, but only the two the king crosses must
                // be unattacked.
                if ((castling & shortRight * 2) != 0 && board[from - 1] == 0
                        && board[from - 2] == 0 && board[from - 3] == 0
                        && !isAttacked(from - 1, enemy) && !isAttacked(from - 2, enemy))
                {
                    moves[count++] = move(from, from - 2);
                }
            }
        }
        return count;
    }

    /**
     * Fills moves as generateMoves does and scores each by the material it gains.
     * 
     * @return the number of moves
     */
    public int generateScoredMoves(int[] moves, int[] scores)
    {
        final int count = generateMoves(moves);
        for (int i = 0; i < count; i++)
        {
            scores[i] = gain(moves[i]);
        }
        return count;
    }

    /** Material a move gains: the piece it takes, plus a queen for a pawn on promotion. */
    int gain(int move)
    {
        final int to = move & 63;
        if ((board[move >> 6] & 7) != PAWN)
        {
            return VALUES[board[to] & 7];
        }
        // The en passant target is empty, so the taken pawn is counted directly. A pawn taking a
        // rook as it promotes gains 50 + 90 - 10 = 130.
        return (to == enPassant ? VALUES[PAWN] : VALUES[board[to] & 7])
                + (to < 8 || to >= 56 ? VALUES[QUEEN] - VALUES[PAWN] : 0);
    }

    /** True when generateMoves gives this move here. */
    public boolean isValidMove(int move)
    {
        // This accepts pseudo-legal moves; one that leaves the king attacked is refused later by
        // makeMove.
        final int[] moves = new int[SearchEngine.MAX_MOVES];
        for (int i = generateMoves(moves) - 1; i >= 0; i--)
        {
            if (moves[i] == move)
            {
                return true;
            }
        }
        return false;
    }

    /** Keeps what unmakeMove needs to take a move back. */
    void push(int move, int piece, int captured)
    {
        if (undoTop == undo.length)
        {
            final int[] larger = new int[undo.length * 2];
            System.arraycopy(undo, 0, larger, 0, undoTop);
            undo = larger;
        }
        undo[undoTop] = move;
        undo[undoTop + 1] = piece;
        undo[undoTop + 2] = captured;
        undo[undoTop + 3] = castling;
        undo[undoTop + 4] = enPassant;
        undo[undoTop + 5] = hashKey;
        undo[undoTop + 6] = hashLock;
        undoTop += UNDO_SIZE;
    }

    /**
     * Plays a pseudo-legal move. A move that leaves the mover's king attacked is
     * taken back at once.
     * 
     * @return false when the move was illegal and taken back
     */
    public boolean makeMove(int move)
    {
        final int from = move >> 6, to = move & 63, piece = board[from];
        // The record is pushed before any change, so it keeps the castling rights, en passant
        // square and hashes from before the move.
        push(move, piece, board[to]);
        // This takes the old castling, en passant and side out of the hashes. The call after the
        // side changes puts the new ones in.
        hashState();
        if ((piece & 7) == PAWN)
        {
            // enPassant still holds the square from the previous move here; it is replaced only
            // below.
            if (to == enPassant)
            {
                // The pawn taken en passant stands beside the target, on the mover's side of it.
                put(side == 0 ? to - 8 : to + 8, 0);
            }
            // Adding QUEEN - PAWN keeps the BLACK bit, so a black pawn (9) becomes a black queen
            // (13).
            put(to, to < 8 || to >= 56 ? piece + QUEEN - PAWN : piece);
        }
        else
        {
            put(to, piece);
        }
        put(from, 0);
        if ((piece & 7) == KING)
        {
            kings[side] = to;
            // Castling moves the king two squares and the rook over it.
            if (to - from == 2)
            {
                // The rook comes from h (from + 3) to f (from + 1). A king's single step never
                // moves it 2, so only castling reaches here.
                put(from + 1, board[from + 3]);
                put(from + 3, 0);
            }
            else if (from - to == 2)
            {
                // The rook comes from a (from - 4) to d (from - 1).
                put(from - 1, board[from - 4]);
                put(from - 4, 0);
            }
        }
        // Masking both squares also clears a right when its rook is captured. A capture on h8
        // gives 11 and drops black short.
        castling &= castlingMask(from) & castlingMask(to);
        // The square passed over is the midpoint. e2e4 gives (12 + 28) / 2 = 20, which is e3.
        enPassant = (piece & 7) == PAWN && (to - from == 16 || from - to == 16)
                ? (from + to) / 2 : NO_SQUARE;
        side ^= 1;
        hashState();
        ply++;
        // side has already changed, so this asks whether the new side to move attacks the mover's
        // king.
        if (isAttacked(kings[side ^ 1], side))
        {
            unmakeMove();
            return false;
        }
        return true;
    }

    /** Takes back the last move made, or the last null move. */
    public void unmakeMove()
    {
        // The board is written directly rather than through put, because both hashes come back
        // from the record.
        undoTop -= UNDO_SIZE;
        final int move = undo[undoTop], piece = undo[undoTop + 1];
        castling = undo[undoTop + 3];
        enPassant = undo[undoTop + 4];
        hashKey = undo[undoTop + 5];
        hashLock = undo[undoTop + 6];
        side ^= 1;
        ply--;
        // A move of 0 marks a null move, which changed no square.
        if (move == 0)
        {
            return;
        }
        final int from = move >> 6, to = move & 63;
        // piece is the one that moved, so a promoted queen turns back into the pawn.
        board[from] = piece;
        board[to] = undo[undoTop + 2];
        // enPassant was restored above, so this matches an en passant capture. The taken pawn
        // belongs to the side not moving.
        if ((piece & 7) == PAWN && to == enPassant)
        {
            board[side == 0 ? to - 8 : to + 8] = PAWN + BLACK * (side ^ 1);
        }
        if ((piece & 7) == KING)
        {
            kings[side] = from;
            if (to - from == 2)
            {
                board[from + 3] = board[from + 1];
                board[from + 1] = 0;
            }
            else if (from - to == 2)
            {
                board[from - 4] = board[from - 1];
                board[from - 1] = 0;
            }
        }
    }

    /** Number of the side's pieces besides king and pawns. */
    int pieceCount(int forSide)
    {
        int count = 0;
        for (int square = 0; square < 64; square++)
        {
            final int type = board[square] & 7;
            // Empty squares have type 0 and fall outside the type range.
            if (board[square] >> 3 == forSide && type > PAWN && type < KING)
            {
                count++;
            }
        }
        return count;
    }

    /** Not right after another null move, and the side to move has more than king and pawns. */
    public boolean canMakeNullMove()
    {
        // The last record's move is 0 after a null move, so two null moves in a row are refused.
        return (undoTop == 0 || undo[undoTop - UNDO_SIZE] != 0) && pieceCount(side) > 0;
    }

    /** Passes the turn. */
    public void makeNullMove()
    {
        push(0, 0, 0);
        // This toggles like makeMove: state out before en passant and side change, back in after.
        hashState();
        enPassant = NO_SQUARE;
        side ^= 1;
        hashState();
        ply++;
    }

    public void unmakeNullMove()
    {
        unmakeMove();
    }

    /** With few pieces left zugzwang is likely, so a null move fail high needs checking. */
    public boolean shouldVerifyNullMove()
    {
        return pieceCount(side) < 3;
    }

    /**
     * @return 0 while the side to move has a legal move, else CHECKMATE or STALEMATE
     */
    public int gameState()
    {
        final int[] moves = new int[SearchEngine.MAX_MOVES];
        for (int i = generateMoves(moves) - 1; i >= 0; i--)
        {
            // makeMove has already taken back a move it refuses, so only an accepted move is
            // unmade.
            if (makeMove(moves[i]))
            {
                unmakeMove();
                return 0;
            }
        }
        return inCheck() ? CHECKMATE : STALEMATE;
    }

    /** Score of an ended game for the side to move; a nearer mate is worse. */
    public int gameStateScore(int state)
    {
        // A mate at ply 3 scores 3 above -INFINITY, so the mating side prefers the shortest mate.
        return state == CHECKMATE ? -SearchEngine.INFINITY + ply : 0;
    }

    /** Material and a small bonus for central and advanced minor pieces and pawns, for the side to move. */
    public int evaluate()
    {
        int score = 0;
        for (int square = 0; square < 64; square++)
        {
            final int piece = board[square], type = piece & 7, rank = square >> 3;
            int value = VALUES[type];
            if (type == PAWN)
            {
                // A pawn on its starting rank gives 0, and one a step from promotion gives (6 - 1)
                // / 2 = 2. Black counts the mirrored ranks.
                value += (piece < BLACK ? rank - 1 : 6 - rank) / 2;
            }
            if (type != 0 && type <= BISHOP)
            {
                // This is half the sum of distances to the nearest file and rank edge, for pawns,
                // knights and bishops. d4 (3 and 3) gets 3, and a corner gets 0.
                value += (Math.min(square & 7, 7 - (square & 7)) + Math.min(rank, 7 - rank)) / 2;
            }
            // An empty square adds VALUES[0] = 0.
            score += piece >> 3 == side ? value : -value;
        }
        return score;
    }

    /** The score the side to move keeps by not moving. */
    public int standPatScore()
    {
        return evaluate();
    }

    /**
     * A move to play without a full search: a legal move that mates, else the legal
     * move that gains the most material, else 0.
     */
    public int suggestedMove()
    {
        final int[] moves = new int[SearchEngine.MAX_MOVES];
        // With bestGain at 0, a move that takes nothing is never picked.
        int best = 0, bestGain = 0;
        for (int i = generateMoves(moves) - 1; i >= 0; i--)
        {
            // The gain is read before the move, while the target still holds the taken piece.
            final int gain = gain(moves[i]);
            if (makeMove(moves[i]))
            {
                final boolean mate = gameState() == CHECKMATE;
                unmakeMove();
                if (mate)
                {
                    return moves[i];
                }
                if (gain > bestGain)
                {
                    best = moves[i];
                    bestGain = gain;
                }
            }
        }
        return best;
    }

    /**
     * Material the side to move can win within depth plies, a mate counting as a
     * full loss; 0 when it wins nothing.
     */
    public int threatSearch(int depth)
    {
        // Starting at 0 lets the side decline every capture.
        int best = 0;
        if (depth > 0)
        {
            final int[] moves = new int[SearchEngine.MAX_MOVES];
            for (int i = generateMoves(moves) - 1; i >= 0; i--)
            {
                final int gain = gain(moves[i]);
                if (makeMove(moves[i]))
                {
                    // Each capture is worth its gain minus what the opponent wins back within the
                    // remaining depth.
                    final int score = gameState() == CHECKMATE ? SearchEngine.INFINITY
                            : gain - threatSearch(depth - 1);
                    unmakeMove();
                    best = Math.max(best, score);
                }
            }
        }
        return best;
    }
}
