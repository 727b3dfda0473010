package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.brimevio.valor_utils.Translator;

import gameserver.State;

/** Settings, account transfer, legal pages, the worlds' info, start over, leaving a world, and the rim. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWorldsTest {
	private final Map<Activity, ActivityController<? extends Activity>> mControllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Launches a screen keeping its controller, so it can come to the front again (back()). */
	Activity start(Intent intent) {
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			mControllers.put(c.get(), c);
			AppDriver.settle(2000);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	Activity next(Activity from) {
		Intent i = AppDriver.nextStarted(from);
		return i == null ? null : start(i);
	}

	Activity open(Activity from, Object tag) {
		AppDriver.withTag(from, tag).performClick();
		AppDriver.settle();
		return next(from);
	}

	/** The screen comes to the front again (the spinner or the screen above it has closed). */
	void back(Activity a) {
		mControllers.get(a).pause().resume();
		AppDriver.settle(2000);
	}

	/** The worlds screen, the server's state changed first. */
	WorldsActivity worlds(Consumer<State> setup) {
		State state = AppDriver.startServer().getState();
		synchronized (state) {
			setup.accept(state);
		}
		Intent intro = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
		intro.putExtra("override_set", true);
		IntroActivity introActivity = (IntroActivity) start(intro);
		introActivity.valorIntroFrame.performClick();
		introActivity.valorIntroFrame.performClick();
		AppDriver.settle();
		return (WorldsActivity) next(introActivity);
	}

	/** Settings, through the title bar's settings button of the quests screen. */
	Activity settings(Consumer<State> setup) {
		WorldsActivity worlds = worlds(setup);
		Activity quests = open(open(worlds, "return_button"), "quest_page");
		for (ImageButton b : all(((PMActivity) quests).mTitleBar, ImageButton.class)) {
			if (b.getTag() == null && b.getVisibility() == View.VISIBLE) {
				b.performClick();
			}
		}
		return next(quests);
	}

	static <T extends View> List<T> all(View root, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		if (cls.isInstance(root)) {
			out.add(cls.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(all(((ViewGroup) root).getChildAt(i), cls));
		}
		return out;
	}

	static CheckBox row(Activity settings, String text) {
		for (SettingsRowLayout row : all(settings.getWindow().getDecorView(), SettingsRowLayout.class)) {
			if (AppDriver.texts(row).startsWith(text + "\n")) {
				return row.getCheckbox();
			}
		}
		return null;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
	}

	static Map<String, Object> user(int id) {
		return State.cast(AppDriver.server().getState().users().get(Integer.toString(id)));
	}

	static void confirm(Activity a, String key, String value) {
		Bundle b = new Bundle();
		b.putString("title", "WARNING");
		b.putString(key, value);
		((PMActivity) a).dialogReceiver(b);
		AppDriver.settle(3000);
	}

	@Test
	public void switchesAreSavedAndObeyed() throws Exception {
		Activity settings = settings(s -> { });
		String shown = AppDriver.texts(settings);
		assertTrue(shown, shown.contains("Account Transfer\nMusic\nSound Effects\nNotifications\n"));
		assertTrue(shown, shown.contains("Send Crash Reports\nLegal"));

		// Sound off: taps make no sound.
		row(settings, "Sound Effects").performClick();
		assertFalse(prefs().getBoolean("sound", true));
		java.lang.reflect.Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		shadowOf((SoundPool) pool.get(null)).clearPlayed();
		AppDriver.withTag(settings, "LEGAL").performClick();
		assertFalse(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.button_generic));
		row(settings, "Sound Effects").performClick();
		AppDriver.withTag(settings, "LEGAL").performClick();
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.button_generic));

		// Music off: it stops and does not come back when the app does.
		row(settings, "Music").performClick();
		assertFalse(prefs().getBoolean("music", true));
		assertTrue(MusicManager.isStopped());
		ValorApplication.getApplication().resumeBackgroundMusic();
		assertTrue(MusicManager.isStopped());
		row(settings, "Music").performClick();
		assertTrue(prefs().getBoolean("music", false));

		row(settings, "Notifications").performClick();
		assertFalse(prefs().getBoolean("notifications", true));
		boolean reports = prefs().getBoolean("acra.enable", false);
		row(settings, "Send Crash Reports").performClick();
		assertEquals(!reports, prefs().getBoolean("acra.enable", reports));
		assertEquals(!reports, row(settings, "Send Crash Reports").isChecked());
	}

	@Test
	public void emailIsChangedAndValidated() {
		Activity settings = settings(s -> { user(1).put("email", ""); user(1).put("email_validated", 0); });
		assertTrue(AppDriver.texts(settings).contains(Translator.translate("email_explain") + "\n"));

		// Not an address: the server refuses it.
		all(settings.getWindow().getDecorView(), EditText.class).get(0).setText("lord.example.org");
		AppDriver.withTag(settings, "change_name").performClick();
		AppDriver.settle(2000);
		assertTrue(AppDriver.logged("Error occurred: That is not an e-mail address."));
		assertEquals("", user(1).get("email"));

		all(settings.getWindow().getDecorView(), EditText.class).get(0).setText("lord@example.org");
		AppDriver.withTag(settings, "change_name").performClick();
		AppDriver.settle(2000);
		assertEquals("Your e-mail address is now lord@example.org.", ShadowToast.getTextOfLatestToast());
		assertEquals("lord@example.org", user(1).get("email"));

		AppDriver.withTag(settings, "validate").performClick();
		AppDriver.settle(2000);
		back(settings);
		assertEquals(Integer.valueOf(2), shadowOf(settings).getLastShownDialogId());
		assertEquals(1, State.i(user(1).get("email_validated")));
		// Validated: the address is shown and the validation help is gone.
		assertEquals("lord@example.org", all(settings.getWindow().getDecorView(), EditText.class).get(0).getHint().toString());
		assertNull(AppDriver.withTag(settings, "validate"));
	}

	@Test
	public void legalPagesAndAccountTransfer() {
		// The device's own serial, as the permission screen saves it at the first start.
		prefs().edit().putString("serial", "serial-1").commit();
		Activity settings = settings(s -> user(3).put("serial", "serial-3"));
		Activity legal = open(settings, "LEGAL");
		assertTrue(AppDriver.texts(legal).contains("Terms of Use\nPrivacy Policy"));
		ValorWebActivity web = (ValorWebActivity) open(legal, "Terms_Of_Use");
		assertTrue(AppDriver.texts(web).contains("Terms of Use"));
		assertTrue(web.mWebView.getUrl(), web.mWebView.getUrl().endsWith("/files/terms.pdf"));

		Activity transfer = open(settings, "TRANSFER");
		assertTrue(AppDriver.texts(transfer).contains("serial-1\n"));
		all(transfer.getWindow().getDecorView(), EditText.class).get(0).setText("serial-3");
		AppDriver.withTag(transfer, "transfer").performClick();
		Bundle ok = new Bundle();
		ok.putString("title", "Account Transfer");
		((PMActivity) transfer).dialogReceiver(ok);
		assertEquals("serial-3", prefs().getString("serial", null));
		// The game starts again from the intro (with the servers chosen, as for AppDriver).
		Intent again = AppDriver.nextStarted(transfer);
		assertEquals(IntroActivity.class.getName(), again.getComponent().getClassName());
		IntroActivity intro = (IntroActivity) start(again.putExtra("override_set", true));
		intro.valorIntroFrame.performClick();
		intro.valorIntroFrame.performClick();
		AppDriver.settle();
		assertNotNull(next(intro));
		assertEquals("Morgana", ValorApplication.getApplication().getUser_2().getLogin());
	}

	@Test
	public void startOverInTheWorld() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("referrer", "utm_source=friend"));
		AppDriver.settle();
		WorldsActivity worlds = worlds(s -> { });
		// The install referrer went with the requests.
		assertEquals("utm_source=friend", user(1).get("referrer"));

		Activity info = open(worlds, "info_button");
		String shown = AppDriver.texts(info);
		assertTrue(shown, shown.contains("World 1\n"));
		assertTrue(shown, shown.contains("Population\n3\nSpeed\n1x\nOpened\n2024-03-01\nThe first world. Beginner's protection lasts five days.\nAbandon"));

		AppDriver.withTag(info, "BUTTON_START_OVER").performClick();
		assertEquals(Integer.valueOf(2), shadowOf(info).getLastShownDialogId());
		confirm(info, "button", "Start Over");
		back(info);
		assertTrue(info.isFinishing());
		// Back on the worlds screen the compass asks where to begin anew.
		back(worlds);
		Activity city = open(worlds, "nw");
		AppDriver.settle(3000);
		assertNull(AppDriver.server().getState().village("101"));
		List<Map<String, Object>> mine = AppDriver.server().getState().villagesOf(1, "1");
		assertEquals(1, mine.size());
		assertTrue(State.i(mine.get(0).get("x")) < 250 && State.i(mine.get(0).get("y")) < 250);
		assertTrue(AppDriver.texts(city).contains("Player one's city"));
	}

	@Test
	public void leaveAWorldAfterARefusedStartOver() {
		WorldsActivity worlds = worlds(s -> State.map(user(1), "started_over").put("1", s.now() - 86400000L));

		// The galaxy list leads to the same world info.
		Activity galaxy = start(new Intent(worlds, GalaxyWorldsActivity.class));
		assertTrue(AppDriver.texts(galaxy).contains("World 1\n"));
		Activity info = open(galaxy, "1");
		assertTrue(AppDriver.texts(info).contains("Speed\n1x\n"));

		// Started over yesterday: the server says no and the screen stays.
		AppDriver.withTag(info, "BUTTON_START_OVER").performClick();
		confirm(info, "button", "Start Over");
		back(info);
		assertFalse(info.isFinishing());
		assertFalse(ValorApplication.getApplication().getDatalist().containsKey("start_over_wid"));

		AppDriver.withTag(info, "BUTTON_ABANDON").performClick();
		confirm(info, "button", "Abandon");
		assertEquals("You left the world.", ShadowToast.getTextOfLatestToast());
		shadowOf(info).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
		assertTrue(info.isFinishing());
		assertFalse(State.list(user(1), "worlds").contains("1"));
		assertNull(AppDriver.server().getState().village("101"));
		Map<?, ?> world = (Map<?, ?>) ValorApplication.getApplication().getDatalist().get("world");
		assertEquals("[]", ((Map<?, ?>) world.get("worlds_in_v2")).get("std").toString());
		// The worlds screen offers the world again as a new one: entering it founds a new city.
		back(worlds);
		AppDriver.withTag(worlds, "return_button").performClick();
		AppDriver.settle(3000);
		assertEquals(1, AppDriver.server().getState().villagesOf(1, "1").size());
	}

	@Test
	public void aQueuedRequestForAnotherWorldIsDroppedUnsent() {
		PMActivity city = AppDriver.enterCity();
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("wid", "2");
		ConnectionManager manager = ConnectionManager.getConnectionManager();
		assertTrue(manager.addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, new Connection(city, "base_server", "village/get", body)));
		assertTrue(manager.mQueuedConnections.get(ConnectionManager.BACKGROUND_PRIORITY).isEmpty());
		assertTrue(manager.mActiveConnections.isEmpty());
	}

	@Test
	public void opensOnTheSavedWorldNotJoined() {
		prefs().edit().putString("wid", "2").commit();
		assertTrue(AppDriver.texts(worlds(s -> { })).contains("Lyonesse"));
	}

	@Test
	public void rimmedPlayerStartsOver() {
		WorldsActivity worlds = worlds(s -> s.villages().remove("101"));
		AppDriver.withTag(worlds, "return_button").performClick();
		AppDriver.settle(3000);
		Activity rim = next(worlds);
		assertTrue(rim instanceof RimActivity);
		assertTrue(AppDriver.texts(rim).contains("OH NO!\n"));
		assertTrue(AppDriver.texts(rim).contains(Translator.translate("rimmed_text") + "\nStart Over\nTry Another World"));

		Activity city = open(rim, "start_over");
		AppDriver.settle(3000);
		assertEquals(1, AppDriver.server().getState().villagesOf(1, "1").size());
		assertTrue(AppDriver.texts(city).contains("Player one's city"));
	}
}
