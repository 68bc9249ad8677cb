package com.ixtatec.game;

import javax.microedition.lcdui.Display;

import unnamed.BaseMidlet;
import unnamed.GameEngine;

public class FF42D extends BaseMidlet {
	
	public static GameEngine engine = null;
	public static boolean destroyed = false;
	public Display display;
	
	public FF42D() {
		super();
		this.display = Display.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) {
		GameEngine.releaseResources();
		destroyed = true;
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
			engine = new GameEngine(display, this);
			engine.initialize();
		}
	}

}
