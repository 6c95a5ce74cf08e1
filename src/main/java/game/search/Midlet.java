package game.search;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Builds its screen once, so each later startApp call shows the same canvas.
 */
public class Midlet extends MIDlet {
	
	
	GameScreen canvas;
	
	public Midlet() {
		canvas = new GameScreen(this);
		
		System.gc();// Collects garbage once initialization is finished
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() {
		// startApp runs again after a pause and only reattaches the existing canvas.
		Display.getDisplay(this).setCurrent(canvas);
	}

}
