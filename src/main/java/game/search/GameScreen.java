package game.search;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The board the player sees. The player has white; after each of the player's moves
 * the computer answers with black on its own thread.
 */
public class GameScreen extends Canvas implements CommandListener, Runnable
{
    /** Seconds the computer may think about its move. */
    public static final int THINK_SECONDS = 2;

    /** Letter of each white piece type; black pieces are drawn in lower case. */
    static final String LETTERS = " PNBRQK";

    /** Game action of each number key: 2, 4, 6 and 8 move the cursor and 5 is FIRE. */
    static final int[] NUMBER_ACTIONS = {0, 0, UP, 0, LEFT, FIRE, RIGHT, 0, DOWN, 0};

    public Midlet midlet;
    public Position position;
    public SearchEngine engine = new SearchEngine();
    public SoundPlayer moveSound = new SoundPlayer("move.wav", SoundPlayer.WAV_TYPE);
    public SoundPlayer theme = new SoundPlayer("theme.mid", SoundPlayer.MIDI_TYPE);
    public Command newCommand = new Command("New", Command.SCREEN, 1);
    public Command exitCommand = new Command("Exit", Command.EXIT, 1);

    /** Square under the cursor, and the square of the picked-up piece or -1. */
    public int cursor = 12, picked = -1;

    /** True while the computer searches for its move. */
    public volatile boolean thinking;

    /** The board as last seen outside a search, which moves the pieces while it thinks. */
    int[] shown = new int[64];

    public GameScreen(Midlet midlet)
    {
        this.midlet = midlet;
        newGame();
        addCommand(newCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        theme.play(true);
    }

    /** Sets up the start position and points the engine at it. */
    void newGame()
    {
        position = new Position();
        engine.position = position;
        picked = -1;
    }

    protected void paint(Graphics g)
    {
        // While the search runs, position.board holds whatever line it is trying, so the last
        // board copied into shown is drawn instead.
        if (!thinking)
        {
            System.arraycopy(position.board, 0, shown, 0, 64);
        }
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // One row of text is kept below the board. For example, 240 by 320 pixels with a 20-pixel
        // font gives squares of min(240, 300) / 8 = 30 pixels.
        final int size = Math.min(getWidth(), getHeight() - font.getHeight()) / 8;
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int square = 0; square < 64; square++)
        {
            // Rank 0 is drawn at the bottom, so white plays up the screen.
            final int x = (square & 7) * size, y = (7 - (square >> 3)) * size, piece = shown[square];
            // Squares whose file plus rank is even are dark, so a1 (0) is dark and h1 (7) is
            // light.
            g.setColor((square + (square >> 3)) % 2 == 0 ? 0x8b5a2b : 0xd2a56e);
            g.fillRect(x, y, size, size);
            if (piece != 0)
            {
                final char letter = LETTERS.charAt(piece & 7);
                g.setColor(piece < Position.BLACK ? 0xffffff : 0x000000);
                g.drawChar(piece < Position.BLACK ? letter : Character.toLowerCase(letter),
                        x + size / 2, y + (size - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (square == cursor || square == picked)
            {
                // The outline is two pixels wide. The picked square is green and the cursor red,
                // and green wins when both fall on one square.
                g.setColor(square == picked ? 0x00c000 : 0xff0000);
                g.drawRect(x, y, size - 1, size - 1);
                g.drawRect(x + 1, y + 1, size - 3, size - 3);
            }
        }
        g.setColor(0x000000);
        g.drawString(status(), 0, size * 8, Graphics.TOP | Graphics.LEFT);
    }

    /** The status line. */
    String status()
    {
        if (thinking)
        {
            return "Thinking...";
        }
        final int state = position.gameState();
        if (state == Position.CHECKMATE)
        {
            // Side 0 to move and mated means white, the player, has lost.
            return position.side == 0 ? "Checkmate: you lose" : "Checkmate: you win";
        }
        return state == Position.STALEMATE ? "Stalemate" : position.inCheck() ? "Check! Your move" : "Your move";
    }

    protected void keyPressed(int keyCode)
    {
        // Keys do nothing while the computer thinks or once the game has ended.
        if (thinking || position.gameState() != 0)
        {
            return;
        }
        // Not every phone gives the number keys a game action, so they are read here.
        final int action = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9
                ? NUMBER_ACTIONS[keyCode - KEY_NUM0] : getGameAction(keyCode);
        // UP adds a rank because rank 7 is drawn at the top. Each test keeps the cursor on the
        // board and stops it wrapping to another file.
        if (action == UP && cursor < 56)
        {
            cursor += 8;
        }
        else if (action == DOWN && cursor >= 8)
        {
            cursor -= 8;
        }
        else if (action == LEFT && (cursor & 7) > 0)
        {
            cursor--;
        }
        else if (action == RIGHT && (cursor & 7) < 7)
        {
            cursor++;
        }
        else if (action == FIRE && picked < 0)
        {
            // Only the player's own (white) pieces can be picked up.
            if (position.board[cursor] != 0 && position.board[cursor] < Position.BLACK)
            {
                picked = cursor;
            }
        }
        else if (action == FIRE)
        {
            final int move = Position.move(picked, cursor);
            // The pick is dropped whether or not the move stands, so a refused move needs a new
            // pick.
            picked = -1;
            // makeMove expects a pseudo-legal move, so the move is checked first. makeMove then
            // refuses one that leaves the king attacked.
            if (position.isValidMove(move) && position.makeMove(move))
            {
                moveSound.play(false);
                // The computer searches only when black still has a legal move.
                if (position.gameState() == 0)
                {
                    // The player's move stays shown while the search moves the pieces.
                    System.arraycopy(position.board, 0, shown, 0, 64);
                    // The flag is set before the thread starts, so a key or paint in between
                    // already sees it.
                    thinking = true;
                    new Thread(this).start();
                }
            }
        }
        repaint();
    }

    /** The computer's move. */
    public void run()
    {
        engine.iterate(THINK_SECONDS);
        position.makeMove(engine.bestMove);
        moveSound.play(false);
        // The flag is cleared only after the move is made, so the next paint copies the board with
        // the computer's move.
        thinking = false;
        repaint();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == exitCommand)
        {
            moveSound.release();
            theme.release();
            midlet.destroyApp(true);
        }
        else if (!thinking)
        {
            newGame();
            repaint();
        }
    }
}
