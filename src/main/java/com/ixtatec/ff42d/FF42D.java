/*
 * Runs the application lifecycle around one shared GameCanvas. The first startApp builds the
 * canvas and starts its game thread, later startApp calls resume it through showNotify, and
 * pauseApp hands off to hideNotify. destroyApp stops sound before telling the platform the MIDlet
 * has ended.
 */
package com.ixtatec.ff42d;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MathUtil;

public class FF42D extends MathUtil {
    /**
     * Stays null until the first startApp, so pauseApp relies on startApp having already run.
     */
    public static GameCanvas game = null;

    public void destroyApp(boolean yes) {
        GameCanvas.stopSound();
        notifyDestroyed();
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void startApp() {
        if (game != null) {
            game.showNotify();
        } else {
            game = new GameCanvas(Display.getDisplay(this), this);
            game.startGameThread();
        }
    }

    // Asks the platform to open the URL and exits the MIDlet if the request was accepted.
    public final void openUrl(String url) {
        boolean successfullyOpened = false;
        try {
            successfullyOpened = platformRequest(url);
        } catch (Exception | Error exception) {
        }
        // Only an accepted request closes the app; a false result or any throwable from
        // platformRequest leaves it running.
        if (successfullyOpened) {
            try {
                destroyApp(true);
                return;
            } catch (Exception exception2) {
                return;
            }
        }
    }

}
