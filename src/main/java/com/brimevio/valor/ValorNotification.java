package com.brimevio.valor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Local notifications: one when an entry of the city hall build queue finishes and one when
 * beginner's protection ends. Each reply that carries the data replaces the reminders set up
 * before. A reminder shows only while the game is in the background and "notifications" is on in
 * Settings.
 */
public class ValorNotification {
	private static final String CHANNEL_ID = "valor_reminders";
	private static final int BEGINNERS_NOTIFICATION_ID = 1;
	/**
	 * Build queue entry i gets the id QUEUE_NOTIFICATION_ID + i.
	 */
	private static final int QUEUE_NOTIFICATION_ID = 100;

	private static Handler sHandler;

	/**
	 * queue is "queue_hq" from a reply. The first entry carries its "end_time"; each later one
	 * starts when the one before ends and runs for the first value of its "duration".
	 */
	public static void setupQueueNotification(final ValorApplication app, ArrayList<Runnable> runnables, ArrayList<HashMap<String, Object>> queue) {
		cancel(runnables);

		long endTime = 0;
		for (int i = 0; i < queue.size(); i++) {
			HashMap<String, Object> entry = queue.get(i);
			Object end = entry.get("end_time");
			if (end != null) {
				Date endDate = PMTime.dateFromServer(end.toString());
				if (endDate == null) {
					return;
				}
				endTime = endDate.getTime();
			} else {
				ArrayList<?> duration = (ArrayList<?>) entry.get("duration");
				endTime += PMTime.millisecondsFromInterval(duration.get(0).toString());
			}

			// The same title the city hall queue shows, e.g. "Farm (Level 3)".
			String title;
			if (Integer.parseInt(entry.get("is_upgrade").toString()) > 0) {
				title = entry.get("name").toString() + String.format(" (Level %s)", entry.get("level"));
			} else {
				title = entry.get("name").toString() + " (Demolish)";
			}
			final String text = String.format(Translator.translate("notification_queue_finished"), title);
			final int id = QUEUE_NOTIFICATION_ID + i;
			schedule(runnables, endTime, new Runnable() {
				public void run() {
					show(app, id, text);
				}
			});
		}
	}

	/**
	 * data is a reply with "beginners_protection_on". While protection is on, the reminder is
	 * set for "beginners_protection_end_date".
	 */
	public static void setupBeginnersNotification(final ValorApplication app, ArrayList<Runnable> runnables, HashMap<String, Object> data) {
		cancel(runnables);

		Object on = data.get("beginners_protection_on");
		boolean protectionOn = (on instanceof Boolean) ? (Boolean) on : (on != null && Integer.parseInt(on.toString()) > 0);
		Object end = data.get("beginners_protection_end_date");
		if (!protectionOn || end == null) {
			return;
		}
		Date endDate = PMTime.dateFromServer(end.toString());
		if (endDate == null) {
			return;
		}
		final String text = Translator.translate("notification_beginners_protection_ended");
		schedule(runnables, endDate.getTime(), new Runnable() {
			public void run() {
				show(app, BEGINNERS_NOTIFICATION_ID, text);
			}
		});
	}

	private static Handler getHandler() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	/**
	 * Drops the reminders still waiting from an earlier call.
	 */
	private static void cancel(ArrayList<Runnable> runnables) {
		for (Runnable r : runnables) {
			getHandler().removeCallbacks(r);
		}
		runnables.clear();
	}

	/**
	 * endTime is in server time; a time already past sets no reminder.
	 */
	private static void schedule(ArrayList<Runnable> runnables, long endTime, Runnable reminder) {
		long delay = endTime - PMTime.currentTime().getTime();
		if (delay <= 0) {
			return;
		}
		runnables.add(reminder);
		getHandler().postDelayed(reminder, delay);
	}

	private static void show(ValorApplication app, int id, String text) {
		if (!app.getSharedPreferences("Settings", 0).getBoolean("notifications", true) || !app.isApplicationInBackground()) {
			return;
		}

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = app.getApplicationInfo().loadLabel(app.getPackageManager());
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(app, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(app);
		}
		builder.setSmallIcon(R.drawable.icon)
			.setContentTitle(appName)
			.setContentText(text)
			.setAutoCancel(true);

		// A tap opens the game as the launcher icon does.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(app, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		manager.notify(id, builder.build());
	}
}
