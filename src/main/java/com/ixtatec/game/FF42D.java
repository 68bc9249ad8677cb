/*
 * Connects the platform lifecycle to one static Game engine: the first startApp builds it and
 * loads its data, later startApp and pauseApp calls forward show and hide notices, and destroyApp
 * stops music and sets destroyed before notifying the platform.
 */
package com.ixtatec.game;

import javax.microedition.lcdui.Display;

import unnamed.FixedMath;
import unnamed.Game;

public class FF42D extends FixedMath {
	
	public static Game engine = null;
	public static boolean destroyed = false;
	public Display display;
	
	public FF42D() {
		super();
		this.display = Display.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) {
		Game.stopMusic();
		destroyed = true;
		notifyDestroyed();
	}

	public void pauseApp() {
		engine.hideNotify();
	}
	
	/**
	 * Opens a link in the MIDs browser.
	 */
	public final void openUrl(String url) {
		boolean connected = false;
		try {
			connected = platformRequest(url);
		} 
		catch (Exception e) { }
		// platformRequest returns true when the application must exit before the request can be
		// served, so the app destroys itself only in that case.
		if (connected)
			try {
				destroyApp(true);
			} 
			catch (Exception e) { }
	}

	public void startApp() {
		if (engine != null) {
			engine.showNotify();
		} 
		else {
			engine = new Game(display, this);
			engine.loadGameData();
		}
	}

}
