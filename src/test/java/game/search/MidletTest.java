/*
 * Runs the game's MIDlet in a headless MicroEmulator host and drives its screen through keys,
 * commands and reflection. startInHost launches the MIDlet once, so every test shares the same
 * static display and screen, and the game state one test leaves behind is what the next test sees.
 * Tests run in name order; job7 ends the MIDlet, so only job8 comes after it, and job8 touches
 * nothing but a sound object it builds itself. press sends keys through the host's event queue,
 * while play calls makeMove directly and skips the screen's input handling.
 */
package game.search;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as the phone does and plays through its screen.
 * The host loads the game's classes itself, so they are reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest
{
    static DisplayAccess display;
    static Canvas screen;

    @BeforeClass
    public static void startInHost() throws Exception
    {
        Headless.main(new String[] {"game.search.Midlet"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Polls up to 100 times at 100 ms, about 10 seconds, until the MIDlet has set a
        // displayable; if none appears, screen stays null.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++)
        {
            Thread.sleep(100);
        }
        screen = (Canvas) display.getCurrent();
    }

    /**
     * getField finds only public fields, which is why the screen and Position fields the tests
     * read are public.
     */
    static Object get(Object target, String name) throws Exception
    {
        return target.getClass().getField(name).get(target);
    }

    static Object position() throws Exception
    {
        return get(screen, "position");
    }

    static int[] board() throws Exception
    {
        return (int[]) get(position(), "board");
    }

    static Object call(Object target, String name) throws Exception
    {
        // getDeclaredMethod also finds non-public methods such as status, and setAccessible lets
        // them be invoked; only methods without arguments can be called this way.
        final Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /** Plays moves such as "e2e4" on the screen's position. */
    static void play(String line) throws Exception
    {
        // The screen reads the position while it paints, so a queued paint is let finish first.
        awaitQueuedEvents();
        // Moves are separated by single spaces, and each names its source square at offset 0 and
        // its target at offset 2. makeMove's boolean result is ignored, so an illegal move is
        // taken back without the test noticing.
        for (String move : line.split(" "))
        {
            position().getClass().getMethod("makeMove", int.class).invoke(position(),
                    Position.move(PositionTest.square(move, 0), PositionTest.square(move, 2)));
        }
    }

    /** Presses keys given as game actions, or as number keys. */
    static void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            // MIDP game action constants are all smaller than the number-key codes, which are the
            // character codes of '0' to '9'. So a smaller value is converted with getKeyCode, and
            // a number key is sent as it is.
            display.keyPressed(key >= KEY_NUM2 ? key : screen.getKeyCode(key));
        }
        awaitQueuedEvents();
    }

    static void awaitQueuedEvents() throws Exception
    {
        // Keys and paints go through the host's event queue; a call queued after them runs once they are handled.
        final CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        // If nothing is handled within 10 seconds, the await times out and the test carries on
        // anyway.
        handled.await(10, TimeUnit.SECONDS);
    }

    /**
     * Calls the listener directly instead of going through the host's command menu.
     */
    static void command(String name) throws Exception
    {
        ((CommandListener) screen).commandAction((Command) get(screen, name), screen);
    }

    @Test
    public void job1StartShowsTheStartPositionAndPlaysTheTheme() throws Exception
    {
        assertEquals("game.search.GameScreen", screen.getClass().getName());
        assertArrayEquals(new Position().board, board());
        assertEquals(0, get(position(), "side"));
        assertEquals(Player.STARTED, ((Player) get(get(screen, "theme"), "player")).getState());
    }

    @Test
    public void job2PauseAndResumeKeepTheGame() throws Exception
    {
        final Object position = position();
        // Pausing and then resuming must keep both the same screen and the same Position object.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(screen, display.getCurrent());
        assertSame(position, position());
    }

    @Test
    public void job3PlayersMoveIsPlayedAndABlockedOneRefused() throws Exception
    {
        // The cursor starts on e2. The rook on a1 cannot pass its pawn to a3.
        press(LEFT, LEFT, LEFT, LEFT, DOWN, FIRE, UP, UP, FIRE);
        // e2 is square 12. Four LEFT presses reach a2 (8), DOWN reaches a1 (0), FIRE picks up the
        // rook, and two UP presses reach a3 (16). The second FIRE tries a1a3, which isValidMove
        // rejects, so picked is cleared.
        assertEquals(PositionTest.square("a3", 0), get(screen, "cursor"));
        assertArrayEquals(new Position().board, board());
        assertEquals(-1, get(screen, "picked"));

        // On the number keys, 6 is RIGHT, 8 is DOWN, 2 is UP and 5 is FIRE. The cursor goes from
        // a3 to e3 (20), down to e2 (12), picks up the pawn, moves up to e4 (28) and plays e2e4,
        // which starts the computer's thread.
        press(KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM8, KEY_NUM5, KEY_NUM2, KEY_NUM2, KEY_NUM5);
        // The search moves the pieces while it thinks, so the board is read once it is done.
        for (int i = 0; i < 300 && (Boolean) get(screen, "thinking"); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(Position.PAWN, board()[PositionTest.square("e4", 0)]);
    }

    @Test
    public void job4ComputerReplies() throws Exception
    {
        command("newCommand");
        play("e2e4");
        final int[] before = board().clone();
        // As after the player's move, the screen then paints without reading the searched position.
        screen.getClass().getField("thinking").setBoolean(screen, true);
        ((Runnable) screen).run();
        assertEquals(0, get(position(), "side"));
        assertFalse(Arrays.equals(before, board()));
    }

    @Test
    public void job5CheckmateEndsTheGame() throws Exception
    {
        command("newCommand");
        play("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6");
        // The moves played above leave the queen on h5 with Qxf7 giving mate. Two LEFT presses
        // reach f5 and two UP presses reach f7.
        screen.getClass().getField("cursor").setInt(screen, PositionTest.square("h5", 0));
        press(FIRE, LEFT, LEFT, UP, UP, FIRE);
        // The game is over after the mate, so keyPressed starts no search.
        assertEquals(false, get(screen, "thinking"));
        assertEquals("Checkmate: you win", call(screen, "status"));
        // Once the game has ended, keyPressed returns at once, so FIRE picks nothing up.
        press(FIRE);
        assertEquals(-1, get(screen, "picked"));
    }

    @Test
    public void job6NewGameSetsUpTheStartPosition() throws Exception
    {
        play("d2d4 d7d5");
        final Object old = position();
        command("newCommand");
        assertNotSame(old, position());
        assertSame(position(), get(get(screen, "engine"), "position"));
        assertArrayEquals(new Position().board, board());
        assertEquals(0, get(position(), "side"));
    }

    @Test
    public void job7ExitReleasesTheSoundsAndEndsTheMidlet() throws Exception
    {
        // The players are read before exit, because the ended MIDlet is no longer reachable
        // through the screen afterwards.
        final Player theme = (Player) get(get(screen, "theme"), "player");
        final Player moveSound = (Player) get(get(screen, "moveSound"), "player");
        final Object midlet = get(screen, "midlet");
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        command("exitCommand");
        assertEquals(Player.CLOSED, theme.getState());
        assertEquals(Player.CLOSED, moveSound.getState());
        // The host's launcher takes the place of the ended MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job8SoundPlaysOnceOrLoopsFromTheStart() throws Exception
    {
        final Object sound = get(screen, "moveSound").getClass().getConstructor(String.class, String.class)
                .newInstance("move.wav", "audio/x-wav");
        final StringBuilder calls = new StringBuilder();
        // A proxy replaces the real player and logs each call's name and arguments. It returns 0L
        // for methods returning long, such as setMediaTime, and null for the rest.
        sound.getClass().getField("player").set(sound, Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] {Player.class}, (proxy, method, args) -> {
                    calls.append(method.getName()).append(args == null ? " " : Arrays.toString(args) + " ");
                    return method.getReturnType() == long.class ? 0L : null;
                }));
        // Plays once without looping, then twice with looping, so the log shows the sequence used
        // each time.
        for (boolean loop : new boolean[] {false, true, true})
        {
            sound.getClass().getMethod("play", boolean.class).invoke(sound, loop);
        }
        // A started player takes no loop count, so it is set after the stop.
        assertEquals("stop setMediaTime[0] start stop setMediaTime[0] setLoopCount[-1] start "
                + "stop setMediaTime[0] start ", calls.toString());
    }
}
