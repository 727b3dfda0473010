package com.brimevio.valor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import gameserver.GameServer;

/**
 * Drives the app as a user would under Robolectric: the stand-in server on localhost, the
 * launcher activity, each screen the app starts, and the main looper between steps.
 */
public class AppDriver {
	private static GameServer sServer;

	/**
	 * Starts the stand-in server once per JVM (port: system property server.port, default the
	 * app's BASE_URL port 18080), gives it fresh state from its data file and points the app's
	 * Settings at it, playing the data file's player (serial-1, as SelectOverrideActivity's list
	 * picks it) unless the test set another serial first. Images decode as on a device: a
	 * drawable that is no image (an animation list) gives no bitmap, so ImageManager inflates it.
	 */
	public static GameServer startServer() {
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		if (sServer == null) {
			sServer = GameServer.start(Integer.getInteger("server.port", 18080));
		}
		sServer.reset();
		String url = "http://localhost:" + sServer.getPort() + "/";
		android.content.SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
		settings.edit().putString("base_server", url).putString("pm_server", url)
				.putString("serial", settings.getString("serial", "serial-1")).commit();
		return sServer;
	}

	/**
	 * The way in as a user takes it, from the intro (with the servers already chosen, as
	 * SelectOverrideActivity leaves them) to the worlds screen.
	 */
	public static WorldsActivity toWorlds() {
		startServer();
		Intent intro = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
		intro.putExtra("override_set", true);
		IntroActivity introActivity = (IntroActivity) launch(intro);
		introActivity.valorIntroFrame.performClick();
		introActivity.valorIntroFrame.performClick();
		settle();
		return (WorldsActivity) follow(introActivity);
	}

	/** From the worlds screen into the first world's city; returns the city screen. */
	public static PMActivity enterCity() {
		WorldsActivity worlds = toWorlds();
		withTag(worlds, "return_button").performClick();
		settle(6000);
		return (PMActivity) follow(worlds);
	}

	/** Launches the manifest's LAUNCHER activity with the phone-state permission granted. */
	public static Activity launchApp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return launch(launcher);
	}

	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			c.setup();
			settle();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper, advancing its clock in small steps, for timeoutMs on the looper's
	 * clock; while a connection is open, it waits for the server's reply with the clock stopped.
	 * A reply that takes more than a minute of real time fails the test.
	 */
	public static void settle(long timeoutMs) {
		long giveUp = System.currentTimeMillis() + 60000;
		for (long waited = 0; waited < timeoutMs; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			while (!ConnectionManager.getConnectionManager().mActiveConnections.isEmpty()) {
				if (System.currentTimeMillis() > giveUp) {
					throw new AssertionError("no reply within a minute to " + ConnectionManager.getConnectionManager().mActiveConnections);
				}
				try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	public static void settle() {
		settle(1500);
	}

	/** The next activity that {@code from} started, skipping the connection spinner. */
	public static Intent nextStarted(Activity from) {
		Intent i;
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && !i.getComponent().getClassName().endsWith(".SpinnerActivity")) {
				return i;
			}
		}
		return null;
	}

	/** Launches the next screen {@code from} started; null when it started none. */
	public static Activity follow(Activity from) {
		Intent i = nextStarted(from);
		return i == null ? null : launch(i);
	}

	/** Every text on the screen, one per line. */
	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** The first view on the screen with this tag, or null. */
	public static View withTag(Activity a, Object tag) {
		return a.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** The running stand-in server (after enterCity/startServer), to read or move its state. */
	public static GameServer server() {
		return sServer;
	}

	/** Whether the app logged a line containing this text (e.g. an error dialog's message). */
	public static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows showDialog(id, args) dialogs with Android's own code: onCreateDialog(id, args) builds
	 * the dialog for an id once, and it is shown again until removeDialog(id). The stock shadow
	 * calls onCreateDialog(id), which the screens leave empty, so their prompts and error dialogs
	 * never appear. With @Config(shadows = AppDriver.ArgsDialogs.class) on a test class,
	 * ShadowDialog.getLatestDialog() is the screen's last prompt.
	 */
	@org.robolectric.annotation.Implements(Activity.class)
	public static class ArgsDialogs extends org.robolectric.shadows.ShadowActivity {
		@org.robolectric.annotation.RealObject
		private Activity mReal;

		@org.robolectric.util.reflector.ForType(value = Activity.class, direct = true)
		interface RealDialogs {
			boolean showDialog(int id, android.os.Bundle args);

			void removeDialog(int id);
		}

		@org.robolectric.annotation.Implementation
		protected boolean showDialog(int id, android.os.Bundle args) {
			return org.robolectric.util.reflector.Reflector.reflector(RealDialogs.class, mReal).showDialog(id, args);
		}

		@org.robolectric.annotation.Implementation
		protected void removeDialog(int id) {
			org.robolectric.util.reflector.Reflector.reflector(RealDialogs.class, mReal).removeDialog(id);
		}
	}
}
