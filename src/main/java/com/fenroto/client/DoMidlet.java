/*
 * MIDlet entry point that builds the game canvas on first start, shows it and starts its thread.
 * The static instance lets quit and requestUrl reach the running MIDlet from any class.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;

public class DoMidlet extends MIDlet {
	public static DoMidlet instance;
	public boolean started;

	public GameConfig canvas;

	public DoMidlet() {
		instance = this;
	}

	public void startApp() {
		// startApp runs again when the app resumes after pauseApp, so the flag keeps a resume from
		// building a second canvas.
		if (!started) {
			started = true;
			canvas = new GameConfig();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		}
	}

	public void pauseApp() {
		// Assumes startApp has already run, since canvas is only assigned there.
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void requestUrl(String url) {
		try {
			instance.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
