package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;
import gameserver.State;

/**
 * The city jobs, each from the program's start (the world's city) against the stand-in server:
 * what the user taps, what the server's reply shows, and how the server's state changed.
 */
@RunWith(RobolectricTestRunner.class)
public class CityJobsTest {
	private Activity city;
	/** Every screen this test opened: their countdowns stop with the test. */
	private final List<Activity> mOpened = new ArrayList<Activity>();

	private void enter() {
		city = seen(AppDriver.enterCity());
		AppDriver.settle(2000);
	}

	private Activity seen(Activity a) {
		mOpened.add(a);
		return a;
	}

	@After
	public void stopCountdowns() {
		CompatibilityTester.showGCO = false;
		for (Activity a : mOpened) {
			((PMActivity) a).mPerSecondTimerTask.setSilent(true);
		}
	}

	// ---- the user's hands and eyes --------------------------------------------------------------

	private static <T extends View> List<T> views(View root, Class<T> type, Object tag) {
		List<T> found = new ArrayList<T>();
		collect(root, type, tag, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> type, Object tag, List<T> found) {
		if (type.isInstance(v) && (tag == null || tag.equals(v.getTag()))) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, tag, found);
			}
		}
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static View last(Activity a, Object tag) {
		List<View> all = views(root(a), View.class, tag);
		return all.get(all.size() - 1);
	}

	private static void tap(Activity a, Object tag) {
		View v = AppDriver.withTag(a, tag);
		assertNotNull("no " + tag + " on " + a.getClass().getSimpleName(), v);
		v.performClick();
		AppDriver.settle(3000);
	}

	/** Taps a view and opens the screen it started. */
	private Activity open(Activity a, Object tag) {
		tap(a, tag);
		return follow(a);
	}

	private Activity follow(Activity a) {
		Activity next = AppDriver.follow(a);
		assertNotNull(a.getClass().getSimpleName() + " opened nothing", next);
		AppDriver.settle(1500);
		return seen(next);
	}

	/** The class of the screen a tap on this view starts (without opening it). */
	private static String started(Activity a, View v) {
		v.performClick();
		Intent i = AppDriver.nextStarted(a);
		return i == null ? null : i.getComponent().getShortClassName().substring(1);
	}

	private static View withText(Activity a, String text) {
		for (TextView v : views(root(a), TextView.class, null)) {
			if (text.contentEquals(v.getText())) {
				return v;
			}
		}
		return null;
	}

	private static void type(Activity a, Object tag, String text) {
		((EditText) AppDriver.withTag(a, tag)).setText(text);
	}

	/** Opens the cell of a building or research by its key. */
	private static void expand(Activity a, String key) {
		for (ExpandableCell<?> cell : views(root(a), ExpandableCell.class, null)) {
			Object data = cell.mData;
			if ((data instanceof CityHallBuilding && key.equals(((CityHallBuilding) data).mKey))
					|| (data instanceof ForgeResearch && key.equals(((ForgeResearch) data).mKey))) {
				cell.mCellHeader.performClick();
			}
		}
	}

	/** The time shown in the queue row with this text. */
	private static String rowTime(Activity a, String rowText) {
		ViewGroup row = (ViewGroup) withText(a, rowText).getParent();
		List<TextView> texts = views(row, TextView.class, null);
		return texts.get(texts.size() - 1).getText().toString();
	}

	/** The seconds left that the queue row with this text shows after a tick of the screen's timer. */
	private static int secondsLeft(Activity a, String rowText) {
		((PMActivity) a).mPerSecondTimerTask.run();
		shadowOf(Looper.getMainLooper()).idle();
		String[] hms = rowTime(a, rowText).split(":");
		return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
	}

	/** The wood the top menu shows. */
	private static int wood(Activity a) {
		return Integer.parseInt(((TextView) AppDriver.withTag(a, "resource_text")).getText().toString().trim().replace(",", ""));
	}

	/**
	 * Robolectric's showDialog(id, args) never hands the args to the app, so the app's own
	 * dialog for them is built here as Android would and its button pressed.
	 */
	private static void confirm(PMActivity a, int dialogId, Bundle args) {
		assertEquals(Integer.valueOf(dialogId), shadowOf(a).getLastShownDialogId());
		Dialog d = a.onCreateDialog(dialogId, args);
		d.show();
		d.getWindow().getDecorView().findViewWithTag("dialog").performClick();
		AppDriver.settle(3000);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- the server's state -------------------------------------------------------------------

	private static Map<String, Object> camelot() {
		return State.cast(AppDriver.server().getState().villages().get("101"));
	}

	private static Map<String, Object> player() {
		return AppDriver.server().getState().userById(1);
	}

	private static Map<String, Object> lastEntry(List<Object> queue) {
		return State.cast(queue.get(queue.size() - 1));
	}

	private static List<Object> hqQueue() {
		return State.list(camelot(), "queue_hq");
	}

	private static List<Object> barracksQueue() {
		return State.list(State.map(camelot(), "queue_troops"), "b_b");
	}

	// ---- City Hall ----------------------------------------------------------------------------

	@Test
	public void upgradeCountsDownAndIsCancelled() throws Exception {
		enter();
		Activity hall = open(city, "city_hall");
		int wood = wood(hall);
		expand(hall, "b_c");
		tap(hall, "b_c");

		Map<String, Object> entry = lastEntry(hqQueue());
		assertEquals("b_c", entry.get("key"));
		assertEquals(6, State.i(entry.get("level")));
		assertTrue(AppDriver.texts(hall).contains("Quarry (Level 6)"));
		assertTrue(wood(hall) < wood);

		// The running construction counts down each second of the device's clock.
		int left = secondsLeft(hall, "Lumber Mill (Level 6)");
		long until = System.currentTimeMillis() + 10000;
		while (secondsLeft(hall, "Lumber Mill (Level 6)") >= left && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		int later = secondsLeft(hall, "Lumber Mill (Level 6)");
		assertTrue(left + " then " + later, later < left);

		View cancel = last(hall, "cancel_button");
		cancel.performClick();
		Bundle args = new Bundle();
		args.putInt("assignment_id", Integer.parseInt(cancel.getTag(R.id.assignmentID).toString()));
		confirm((PMActivity) hall, ValorDialog.CANCEL_QUEUE_ENTRY, args);

		assertEquals(1, hqQueue().size());
		assertFalse(AppDriver.texts(hall).contains("Quarry (Level 6)"));
		assertTrue(wood(hall) >= wood);
	}

	@Test
	public void finishedConstructionIsRemindedOnlyInTheBackgroundAndWhenOn() {
		enter();
		Activity hall = open(city, "city_hall");
		expand(hall, "b_c");
		tap(hall, "b_c");
		// The Lumber Mill finishes while the game is in front: no reminder.
		finish(State.cast(hqQueue().get(0)), false);
		assertTrue(reminders().isEmpty());
		// The Quarry finishes in the background with reminders switched off (the Settings switch's
		// preference): none either.
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
		settings.edit().putBoolean("notifications", false).commit();
		finish(lastEntry(hqQueue()), true);
		assertTrue(reminders().isEmpty());

		// Switched on again, a new construction finishing in the background is reminded of.
		settings.edit().putBoolean("notifications", true).commit();
		expand(hall, "b_i");
		tap(hall, "b_i");
		finish(lastEntry(hqQueue()), true);
		assertEquals(1, reminders().size());
		assertEquals("Iron Mine (Level 5) is finished.", reminders().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * The system reports the game in front or in the background; the server's clock and the
	 * app's pass the entry's end by 30 s (less than the Quarry ends after the Lumber Mill).
	 */
	private static void finish(Map<String, Object> entry, boolean background) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		game.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
		long left = State.l(entry.get("end_ms")) - AppDriver.server().getState().now() + 30000;
		AppDriver.server().getState().advance(left);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
	}

	private static List<Notification> reminders() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void fullQueueOffersTheQueueExtender() {
		enter();
		Activity hall = open(city, "city_hall");
		expand(hall, "b_c");
		tap(hall, "b_c");
		expand(hall, "b_i");
		tap(hall, "b_i");
		assertEquals(2, hqQueue().size());
		assertTrue(AppDriver.logged("Error occurred: The construction queue is full."));

		Bundle args = new Bundle();
		args.putBoolean("queue_limit", true);
		confirm((PMActivity) hall, ValorDialog.QUEUE, args);
		Intent store = AppDriver.nextStarted(hall);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("4", store.getStringExtra("store_item_id"));
	}

	@Test
	public void demolishQueuesTheLowerLevel() {
		enter();
		Activity hall = open(city, "city_hall");
		withText(hall, "Demolish").performClick();
		AppDriver.settle(500);
		expand(hall, "b_h");
		tap(hall, "b_h");

		Map<String, Object> entry = lastEntry(hqQueue());
		assertEquals("b_h", entry.get("key"));
		assertEquals(0, State.i(entry.get("level")));
		assertEquals(0, State.i(entry.get("is_upgrade")));
		assertTrue(AppDriver.texts(hall).contains("Hiding Place (Demolish)"));
	}

	@Test
	public void renameIsFreeOnceThenCostsGold() {
		enter();
		Activity hall = open(city, "city_hall");
		type(hall, "Edit", "New Camelot");
		tap(hall, "change_name");
		assertEquals("Your city is now called New Camelot.", toast());
		assertEquals("New Camelot", camelot().get("name"));
		assertTrue(AppDriver.texts(hall).startsWith("New Camelot\n"));

		// The second change goes through the paid rename screen.
		type(hall, "Edit", "Lyonesse");
		Activity buy = open(hall, "change_name");
		assertTrue(AppDriver.texts(buy).contains("Rename your city"));
		assertTrue(AppDriver.texts(buy).contains("Lyonesse"));
		tap(buy, "change_city");
		assertEquals("Lyonesse", camelot().get("name"));
		assertEquals(240, State.i(player().get("gold")));
	}

	@Test
	public void buildingInfoShowsTheServersDetails() {
		enter();
		Activity hall = open(city, "city_hall");
		for (BuildingCell cell : views(root(hall), BuildingCell.class, null)) {
			if ("b_f".equals(cell.getKey())) {
				cell.mInfoButton.performClick();
			}
		}
		Activity info = follow(hall);
		String texts = AppDriver.texts(info);
		assertTrue(texts, texts.contains("The Farm feeds your people. Higher levels raise the population limit."));
		assertTrue(texts, texts.contains("45 / 40 / 30"));
	}

	// ---- speed-ups ---------------------------------------------------------------------------

	@Test
	public void ownedSpeedUpShortensTheConstruction() {
		enter();
		Activity hall = open(city, "city_hall");
		long end = State.l(State.cast(hqQueue().get(0)).get("end_ms"));
		Activity speed = open(hall, "speed_up");
		assertTrue(AppDriver.texts(speed).contains("5 Minute Speed Up\n2 Owned"));
		tap(speed, "apply");

		assertEquals("5 Minute Speed Up used.", toast());
		assertEquals(1, State.i(State.map(player(), "speed_ups").get("su_5m")));
		assertEquals(end - 300000L, State.l(State.cast(hqQueue().get(0)).get("end_ms")));
	}

	@Test
	public void boughtSpeedUpIsPaidInGold() {
		enter();
		Activity speed = open(open(city, "city_hall"), "speed_up");
		tap(speed, "buy_and_apply");
		assertEquals("8 Hour Speed Up used.", toast());
		assertEquals(210, State.i(player().get("gold")));
		assertTrue(hqQueue().isEmpty());
	}

	@Test
	public void speedUpIsRefusedWhenGoldIsShort() {
		enter();
		player().put("gold", 20);
		Activity speed = open(open(city, "city_hall"), "speed_up");
		tap(speed, "buy_and_apply");
		assertEquals(Integer.valueOf(ValorDialog.ERROR), shadowOf(speed).getLastShownDialogId());
		assertTrue(AppDriver.logged("Error occurred: You do not have enough gold."));
		assertEquals(20, State.i(player().get("gold")));
		assertEquals(1, hqQueue().size());
	}

	// ---- recruiting --------------------------------------------------------------------------

	@Test
	public void recruitQueuesTroopsAndCancelGivesThemBack() {
		enter();
		Activity recruit = open(city, "recruit");
		type(recruit, "t_sf", "3");
		tap(recruit, "recruit_troops");
		Map<String, Object> entry = lastEntry(barracksQueue());
		assertEquals("t_sf", entry.get("key"));
		assertEquals(3, State.i(entry.get("num_units")));
		assertTrue(AppDriver.texts(recruit).contains("3 Lancer"));

		last(recruit, "cancel_button").performClick();
		AppDriver.settle(3000);
		assertEquals(1, barracksQueue().size());
		assertFalse(AppDriver.texts(recruit).contains("3 Lancer"));

		assertTrue(AppDriver.texts(open(recruit, "troop")).contains("Troop Info"));
	}

	@Test
	public void recruitQuantityIsCappedAndMustNotBeZero() {
		enter();
		Activity recruit = open(city, "recruit");
		type(recruit, "t_sf", "500");
		EditText field = (EditText) AppDriver.withTag(recruit, "t_sf");
		int max = views(root(recruit), SeekBar.class, null).get(0).getMax();
		assertTrue(max > 0 && max < 500);
		assertEquals(Integer.toString(max), field.getText().toString());
		tap(recruit, "recruit_troops");
		assertEquals(max, State.i(lastEntry(barracksQueue()).get("num_units")));

		type(recruit, "t_sf", "0");
		tap(recruit, "recruit_troops");
		assertEquals(Integer.valueOf(ValorDialog.ERROR), shadowOf(recruit).getLastShownDialogId());
		assertEquals(2, barracksQueue().size());
	}

	// ---- forge and academy ----------------------------------------------------------------------

	@Test
	public void researchCancelAndRevoke() {
		enter();
		Activity forge = open(city, "research");
		expand(forge, "rd_sw");
		tap(forge, "FORGE_CELL_DO_RESEARCH_rd_sw");
		List<Object> queue = State.list(camelot(), "queue_research");
		assertEquals("rd_sw", lastEntry(queue).get("key"));
		assertEquals(2, State.i(lastEntry(queue).get("level")));
		assertTrue(AppDriver.texts(forge).contains("Sentry (Level 2)"));
		// The Forge (level 1) has two research points: the queued level takes the second.
		assertTrue(AppDriver.texts(forge).contains("2 / 2"));
		expand(forge, "rd_sw");
		assertNull(AppDriver.withTag(forge, "FORGE_CELL_DO_RESEARCH_rd_sw"));
		assertTrue(AppDriver.texts(forge).contains("All research points are allocated."));

		tap(forge, "cancel_button");
		assertTrue(State.list(camelot(), "queue_research").isEmpty());
		assertFalse(AppDriver.texts(forge).contains("Sentry (Level 2)"));

		withText(forge, com.brimevio.valor_utils.Translator.translate("forge_revoke")).performClick();
		AppDriver.settle(500);
		expand(forge, "rd_sw");
		tap(forge, "FORGE_CELL_DO_REVOKE_rd_sw");
		assertEquals(0, State.i(lastEntry(State.list(camelot(), "queue_research")).get("level")));
		assertTrue(AppDriver.texts(forge).contains("Sentry (Level 0)"));
	}

	@Test
	public void researchInfoShowsItsTablesUnderTheSectionDivider() {
		enter();
		Activity forge = open(city, "research");
		for (ForgeCell cell : views(root(forge), ForgeCell.class, null)) {
			if ("rd_sw".equals(((ForgeResearch) cell.mData).mKey)) {
				cell.mInfoButton.performClick();
			}
		}
		View header = withText(follow(forge), "Cost (wood / clay / iron)");
		assertFalse(header.getBackground() instanceof ColorDrawable);
	}

	@Test
	public void academyShowsWhatItTrains() {
		enter();
		assertTrue(AppDriver.texts(open(city, "academy")).contains("Scholar"));
	}

	// ---- troop movements and instant actions -----------------------------------------------------

	@Test
	public void movementDetailsCancelAndInstantSpyOnItsTarget() {
		enter();
		// Troops already on their way, as sent from the rally point.
		AppDriver.server().call("api/rally", State.obj("serial", "serial-1", "wid", "1", "vid", 101, "rally_key", "a", "coords", "252,256",
				"troops", State.obj("t_sf", 5)));
		tap(city, "refresh_screen");
		for (ExpandableCell<?> cell : views(root(city), ExpandableCell.class, null)) {
			cell.mCellHeader.performClick();
		}
		Activity details = open(city, "queue_drill");
		String texts = AppDriver.texts(details);
		assertTrue(texts, texts.contains("Origin\nCamelot\n(250,250) R22\nTarget\nBarbarian village\n(252,256) R22\nArrival:"));

		Activity target = open(details, "target_city");
		assertTrue(AppDriver.texts(target).contains("Barbarian village (252,256) R22"));
		Activity spy = open(target, "instant");
		assertTrue(AppDriver.texts(spy).contains("City Revealer"));
		int reports = AppDriver.server().getState().reports().size();
		tap(spy, "buy_and_apply");
		AppDriver.settle(2000);
		assertEquals("A spy report on Barbarian village is in your reports.", toast());
		assertEquals(245, State.i(player().get("gold")));
		assertEquals(reports + 1, AppDriver.server().getState().reports().size());

		tap(details, "cancel_rally");
		assertEquals("Your troops turn back.", toast());
		List<Object> movements = State.list(AppDriver.server().getState().data(), "movements");
		assertEquals("returning", State.cast(movements.get(0)).get("status"));
	}

	// ---- cities and menus ---------------------------------------------------------------------

	@Test
	public void cityListSwitchesCity() throws Exception {
		enter();
		// A second city, as if just founded.
		Map<String, Object> second = State.cast(GameServer.JSON.readValue(GameServer.JSON.writeValueAsString(camelot()), Map.class));
		second.putAll(State.obj("id", 110, "name", "Lyonesse", "x", 260, "y", 240, "queue_hq", new ArrayList<Object>(), "queue_troops",
				new java.util.LinkedHashMap<String, Object>()));
		AppDriver.server().getState().villages().put("110", second);

		Activity portal = open(city, "portal_page");
		tap(portal, "refresh_screen");
		assertTrue(AppDriver.texts(portal).contains("Player one (2 Cities)"));
		assertTrue(AppDriver.texts(portal).contains("Lyonesse (260,240) R22"));
		for (View cell : views(root(portal), View.class, "go_to_city")) {
			if ("110".equals(cell.getTag(R.id.villageID))) {
				cell.performClick();
			}
		}
		AppDriver.settle(3000);
		Activity lyonesse = follow(portal);
		assertTrue(AppDriver.texts(lyonesse).startsWith("Lyonesse\n(260,240) R22"));

		// The top menu's arrow steps to the next city.
		tap(lyonesse, "top_bar_right_btn");
		assertTrue(AppDriver.texts(lyonesse).startsWith("Camelot\n(250,250) R22"));
	}

	@Test
	public void listCityViewsAndMenusReachTheirScreens() {
		enter();
		String[][] buttons = { { "city_hall", "CityHallActivity" }, { "recruit", "RecruitActivity" }, { "research", "ForgeActivity" },
				{ "academy", "AcademyActivity" }, { "fortune", "WheelOfFortuneActivity" }, { "rally", "RallyPointActivity" },
				{ "market", "MarketActivity" } };
		Activity overview = seen(AppDriver.launch(new Intent(city, CityOverviewActivity.class)));
		for (Activity view : new Activity[] { city, overview }) {
			for (String[] b : buttons) {
				assertEquals(b[0], b[1], started(view, AppDriver.withTag(view, b[0])));
			}
		}

		// A bottom tab locks the others until its screen is left, so each is tried on its own screen.
		Activity hall = open(city, "city_hall");
		Object[][] menus = { { city, "portal_page", "PortalActivity" }, { overview, "quest_page", "QuestsActivity" },
				{ hall, "city_overview_page", "GCOActivity" }, { hall, "notification_page", "NotificationActivity" }, { hall, "map_page", "MapGLGame" },
				{ open(city, "recruit"), "guild_page", "GuildActivity" }, { open(city, "research"), "store_page", "StoreActivity" } };
		for (Object[] m : menus) {
			assertEquals((String) m[1], m[2], started((Activity) m[0], AppDriver.withTag((Activity) m[0], m[1])));
		}
	}

	@Test
	public void graphicalCityReachesItsBuildingsAndShowsTheBuildTimer() {
		CompatibilityTester.showGCO = true;
		enter();
		((PMActivity) city).mPerSecondTimerTask.run();
		AppDriver.settle(300);
		assertTrue(AppDriver.texts(city).matches("(?s).*\n00:1[0-9]:[0-5][0-9]\n.*"));
		String mill = null;
		for (GCOBuildingView b : views(root(city), GCOBuildingView.class, null)) {
			if (AppDriver.texts(b).contains("Lumber Mill")) {
				mill = AppDriver.texts(b);
			}
		}
		// the production rate, found by the building's key, not its translated name
		assertTrue(mill, mill.contains("/hr"));

		String[][] buildings = { { "b_hq", "CityHallActivity" }, { "b_r", "RallyPointActivity" }, { "loyalty", "ShowInfoActivity" },
				{ "fortune", "WheelOfFortuneActivity" }, { "b_b", "RecruitActivity" }, { "b_s", "ForgeActivity" }, { "b_m", "MarketActivity" },
				{ "b_f", "ShowInfoActivity" }, { "b_st", null } };
		for (String[] b : buildings) {
			View hitBox = null;
			for (View v : views(root(city), View.class, null)) {
				if (hitBox == null && v.isClickable() && v.getTag() instanceof GCOBuildingView.BuildingViewInfo
						&& b[0].equals(((GCOBuildingView.BuildingViewInfo) v.getTag()).mKey)) {
					hitBox = v;
				}
			}
			assertEquals(b[0], b[1], started(city, hitBox));
		}
	}

	@Test
	public void beginnersProtectionCountsDownInTheLoyaltyInfoAndTheListCity() throws Exception {
		CompatibilityTester.showGCO = true;
		enter();
		for (View v : views(root(city), View.class, null)) {
			if (v.isClickable() && v.getTag() instanceof GCOBuildingView.BuildingViewInfo
					&& "loyalty".equals(((GCOBuildingView.BuildingViewInfo) v.getTag()).mKey)) {
				v.performClick();
				break;
			}
		}
		// Three days of protection (data.json), in the loyalty info and, with the graphical city
		// switched off, in the list city.
		Activity info = follow(city);
		CompatibilityTester.showGCO = false;
		Activity list = open(info, "city_overview_page");
		String inInfo = rowTime(info, "Beginner's Protection ends in"), inList = rowTime(list, "Beginner's Protection");
		assertTrue(inInfo, inInfo.matches("71:5[0-9]:[0-5][0-9]"));
		Thread.sleep(1100);
		((PMActivity) info).mPerSecondTimerTask.run();
		((PMActivity) list).mPerSecondTimerTask.run();
		assertTrue(inInfo, rowTime(info, "Beginner's Protection ends in").compareTo(inInfo) < 0);
		assertTrue(inList, rowTime(list, "Beginner's Protection").compareTo(inList) < 0);
	}
}
