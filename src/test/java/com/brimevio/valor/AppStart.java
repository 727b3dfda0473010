package com.brimevio.valor;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: the stand-in server, then the launcher activity as a user opens
 * it, following each screen the app starts and printing its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void start() {
		AppDriver.startServer();
		// A new install: no serial until the permission screen makes one, so a new player.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().remove("serial").commit();
		Activity screen = AppDriver.launchApp();
		for (int step = 0; screen != null && step < 8; step++) {
			AppDriver.settle(6000);
			System.out.println("=== " + screen.getClass().getSimpleName());
			System.out.println(AppDriver.texts(screen));
			if (screen instanceof WorldsActivity) {
				// A user swipes to the next world's page.
				View pages = find(screen.getWindow().getDecorView(), DragableSpace.class);
				long t = SystemClock.uptimeMillis();
				float y = pages.getHeight() / 2f, from = pages.getWidth() * 0.9f, to = pages.getWidth() * 0.1f;
				pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
				pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
				pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
				pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
				AppDriver.settle();
				System.out.println("=== WorldsActivity, next world");
				System.out.println(AppDriver.texts(screen));
				// The new player enters that world: the server founds their city there.
				AppDriver.withTag(screen, "return_button").performClick();
				AppDriver.settle(6000);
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
