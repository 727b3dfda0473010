package com.brimevio.valor;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the stand-in server, then the launcher activity as a user opens
 * it, following each screen the app starts and printing its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		AppDriver.startServer();
		Activity screen = AppDriver.launchApp();
		for (int step = 0; screen != null && step < 8; step++) {
			AppDriver.settle(6000);
			System.out.println("=== " + screen.getClass().getSimpleName());
			System.out.println(AppDriver.texts(screen));
			if (screen instanceof WorldsActivity) {
				break;
			}
			if (screen instanceof IntroActivity) {
				// A user taps past the splash and then the title screen.
				((IntroActivity) screen).valorIntroFrame.performClick();
				((IntroActivity) screen).valorIntroFrame.performClick();
			}
			screen = AppDriver.follow(screen);
		}
	}
}
