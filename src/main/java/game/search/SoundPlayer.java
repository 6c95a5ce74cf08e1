package game.search;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {

	public Player player;
	public boolean active = false;
	public boolean loopPending = true;
	public static final String WAV_TYPE = "audio/x-wav";
    public static final String MIDI_TYPE = "audio/midi";

	Thread thread;
	
	/*
	 * Load sound file and create player
	 */
	public SoundPlayer(String resourceName, String type) {
		player = createPlayer(resourceName, type);
	}


	/*
	 * Creates the player from the sound resource file
	 */
	private Player createPlayer(String resourceName, String type) {
		
		Player player = null;
		try {
	
			// The leading "/" makes the resource path absolute. On failure player stays null and
			// play, stop and release do nothing.
			player = Manager.createPlayer("".getClass().getResourceAsStream("/" + resourceName), type);
			// Realizing here moves the setup cost out of the first play.
			player.realize();
		} catch (MediaException me) {}
		  catch (IOException ioe) {}

		return player;
	}
	
	/*
	 * Stop any playing sound, then play this sound.
	 * Sets endless looping on the first call that asks for loop mode.
	 */
	public void play(boolean useLoopMode) {
			
		if (player == null) return;
		
		try {
			
			// Stopping first rewinds to the start, so every play begins from the beginning, and
			// the loop count can only be set on a player that is not started.
			this.stop();
			
			if (useLoopMode && loopPending) {
				
				// A count of -1 loops without end. loopPending makes this happen only once.
				player.setLoopCount(-1);
				loopPending = false;
			}
			
			player.start();
		} 
		catch (MediaException e) {
		} 
	}
	
	/*
	 * Stops the sound, resetting playback position to start
	 */
	public void stop() {
		if (player == null) return;
		try {
			player.stop();
			player.setMediaTime(0);
		} catch (MediaException me) {}
	}
	
	/*
	 * Frees the player's resources and closes it
	 */
	public void release() {
			if (player == null) return;
			player.deallocate();
			player.close();
	}
}
