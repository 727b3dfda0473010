package com.brimevio.valor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

/**
 * Asks for a store rating once the game has been started often enough over enough days. The
 * counts live in the "Settings" preferences; "No, thanks" or rating stops the prompt for good,
 * "Remind me later" starts the counting again.
 */
public class AppRater {
	/** Days since the first counted start before the prompt may show. */
	private final static int DAYS_UNTIL_PROMPT = 3;
	/** Counted starts before the prompt may show. */
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	private final static String DONT_SHOW_AGAIN = "apprater_dont_show_again";
	private final static String LAUNCH_COUNT = "apprater_launch_count";
	private final static String FIRST_LAUNCH = "apprater_first_launch";

	/**
	 * Counts one start and shows the prompt when both thresholds are reached.
	 */
	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		editor.putLong(LAUNCH_COUNT, launchCount);

		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(FIRST_LAUNCH, firstLaunch);
		}
		editor.commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
			showRateDialog(context);
		}
	}

	private static void showRateDialog(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		final String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

		final Dialog dialog = new Dialog(context);
		dialog.setTitle(String.format(Translator.translate("Rate %s"), appName));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);

		TextView text = new TextView(context);
		text.setText(String.format(Translator.translate("If you enjoy playing %s, please take a moment to rate it. Thanks for your support!"), appName));
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		text.setPadding(0, 0, 0, pad * 2);
		layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button rate = new Button(context);
		rate.setText(String.format(Translator.translate("Rate %s"), appName));
		rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl(context))));
				} catch (ActivityNotFoundException e) {
					// No store app on this device; the prompt still stays off.
				}
				dialog.dismiss();
			}
		});
		layout.addView(rate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button later = new Button(context);
		later.setText(Translator.translate("Remind me later"));
		later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(LAUNCH_COUNT, 0);
				editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
				editor.commit();
				dialog.dismiss();
			}
		});
		layout.addView(later, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button never = new Button(context);
		never.setText(Translator.translate("No, thanks"));
		never.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				dialog.dismiss();
			}
		});
		layout.addView(never, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * The store page of this app in the store the build is made for.
	 */
	private static String getStoreUrl(Context context) {
		String packageName = context.getPackageName();
		if (ValorApplication.getApplication() != null
				&& ValorApplication.getApplication().getMarketRelease() == ValorApplication.MarketType.AMAZON) {
			return "amzn://apps/android?p=" + packageName;
		}
		return "market://details?id=" + packageName;
	}
}
