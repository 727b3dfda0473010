package com.brimevio.valor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	static void tags(View v, StringBuilder sb) {
		if (v.getTag() != null) sb.append(v.getClass().getSimpleName()).append('#').append(v.getTag()).append(' ');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tags(((ViewGroup) v).getChildAt(i), sb);
	}
	static void dump(String what, Activity a) {
		if (a == null) { System.out.println("=== " + what + ": null"); return; }
		StringBuilder sb = new StringBuilder();
		tags(a.getWindow().getDecorView(), sb);
		System.out.println("=== " + what + " " + a.getClass().getSimpleName() + "\n" + AppDriver.texts(a).replace('\n', '|') + "\nTAGS " + sb);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null) System.out.println("DIALOG " + AppDriver.texts(d.getWindow().getDecorView()).replace('\n', '|'));
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
	}
	static View click(Activity a, Object tag) {
		View v = AppDriver.withTag(a, tag);
		System.out.println("CLICK " + tag + " -> " + v);
		if (v != null) v.performClick();
		AppDriver.settle();
		return v;
	}

	static Activity open(Activity from, Object tag) {
		click(from, tag);
		Activity a = AppDriver.follow(from);
		AppDriver.settle(2000);
		dump(String.valueOf(tag), a);
		return a;
	}
	static View find(Activity a, Class<?> cls) {
		for (View v : a.getWindow().getDecorView().getTouchables()) if (cls.isInstance(v)) return v;
		return null;
	}
	static void dialogOk() {
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG OK " + AppDriver.texts(d.getWindow().getDecorView()).replace('\n', '|'));
		d.getWindow().getDecorView().findViewWithTag("dialog").performClick();
		AppDriver.settle(2000);
	}

	@Test
	public void exploreQuests() {
		PMActivity city = AppDriver.enterCity();
		Activity quests = open(city, "quest_page");
		try {
			Activity aurora = open(quests, "auroras_quest");
			for (View v : aurora.getWindow().getDecorView().getTouchables()) {
				if (v.getTag() instanceof AurorasQuest.Objective) { v.performClick(); break; }
			}
			Activity obj = AppDriver.follow(aurora);
			dump("objective", obj);
			click(aurora, "AURORAS_QUEST_COLLECT_REWARD");
			AppDriver.settle(2000);
			dump("aurora after", aurora);
		} catch (Throwable t) { t.printStackTrace(System.out); }
		try {
			for (View v : quests.getWindow().getDecorView().getTouchables()) {
				if (v.getTag() instanceof Quest && ((Quest) v.getTag()).isDone()) { v.performClick(); break; }
			}
			Activity collect = AppDriver.follow(quests);
			dump("collect", collect);
			click(collect, "COLLECT_REWARD");
			AppDriver.settle(2000);
			dump("collect after", collect);
			if (ShadowDialog.getLatestDialog() != null) dialogOk();
			dump("collect after2", collect);
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}

	@Test
	public void exploreWheel() {
		PMActivity city = AppDriver.enterCity();
		Activity w = open(city, "fortune");
		try {
			Activity d = open(w, "WHEEL_OF_FORTUNE_ADD_MORE_AMULETS");
			click(d, "purchase");
			AppDriver.settle(2000);
			dump("amulet bought", d);
			Activity w2 = AppDriver.launch(new android.content.Intent(city, WheelOfFortuneActivity.class));
			AppDriver.settle(1000);
			dump("wheel2", w2);
			click(w2, "WHEEL_OF_FORTUNE_PLAY");
			AppDriver.settle(15000);
			dump("wheel spun", w2);
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}

	@Test
	public void exploreGold() {
		PMActivity city = AppDriver.enterCity();
		Activity g = open(city, "gold_page");
		try {
			View cell = find(g, com.brimevio.dungeons.GoldCellView.class);
			for (View v : cell.getTouchables()) System.out.println("GOLD TOUCH " + v);
			cell.getTouchables().get(cell.getTouchables().size() - 1).performClick();
			AppDriver.settle(2000);
			dump("gold bought", g);
			click(g, "earn_more_gold");
			dump("offerwall", AppDriver.follow(g));
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}

	@Test
	public void exploreAmazon() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("market_type", "Amazon");
		PMActivity city = AppDriver.enterCity();
		Activity g = open(city, "gold_page");
		try {
			View cell = find(g, com.brimevio.dungeons.GoldCellView.class);
			cell.getTouchables().get(cell.getTouchables().size() - 1).performClick();
			AppDriver.settle(2000);
			dump("amazon bought", g);
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}

	@Test
	public void exploreCityHall() {
		PMActivity city = AppDriver.enterCity();
		Activity ch = open(city, "city_hall");
		try {
			for (View v : ch.getWindow().getDecorView().getTouchables()) {
				if (v instanceof BuildingCell) { v.performClick(); }
			}
			AppDriver.settle(1000);
			dump("cityhall expanded", ch);
			View add = null;
			for (View v : ch.getWindow().getDecorView().getTouchables()) {
				if (v.getTag() instanceof String && ((String) v.getTag()).startsWith("add_resources_for_")) { add = v; }
			}
			add.performClick();
			Activity ir = AppDriver.follow(ch);
			AppDriver.settle(1000);
			dump("instant", ir);
			click(ir, "INSTANT_RESOURCES_BUY");
			AppDriver.settle(2000);
			dump("instant bought", ir);
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}

	@Test
	public void exploreSettings() {
		PMActivity city = AppDriver.enterCity();
		city.showSettings();
		Activity st = AppDriver.follow(city);
		AppDriver.settle(1000);
		dump("settings", st);
		try {
			java.util.ArrayList<View> boxes = new java.util.ArrayList<View>();
			for (View v : st.getWindow().getDecorView().getTouchables()) if (v instanceof android.widget.CheckBox) boxes.add(v);
			boxes.get(0).performClick();
			boxes.get(1).performClick();
			System.out.println("PREFS " + st.getSharedPreferences("Settings", 0).getAll());
			System.out.println("MUSIC stopped " + MusicManager.isStopped());
			((android.widget.EditText) AppDriver.withTag(st, "Edit")).setText("lord@example.com");
			click(st, "change_name");
			AppDriver.settle(2000);
			dump("email", st);
			open(st, "TRANSFER");
			Activity legal = open(st, "LEGAL");
			open(legal, "Terms_Of_Use");
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}

	@Test
	public void exploreWorlds() {
		AppDriver.startServer();
		android.content.Intent intro = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), IntroActivity.class);
		intro.putExtra("override_set", true);
		IntroActivity introActivity = (IntroActivity) AppDriver.launch(intro);
		introActivity.valorIntroFrame.performClick();
		introActivity.valorIntroFrame.performClick();
		AppDriver.settle();
		Activity worlds = AppDriver.follow(introActivity);
		dump("worlds", worlds);
		try {
			Activity info = open(worlds, "info_button");
			click(info, "BUTTON_START_OVER");
			dialogOk();
			dump("info after start over", info);
			Activity worlds2 = AppDriver.launch(new android.content.Intent(info, WorldsActivity.class));
			dump("worlds2", worlds2);
			click(worlds2, "ne");
			AppDriver.settle(4000);
			dump("after ne", worlds2);
			Activity city = AppDriver.follow(worlds2);
			dump("new city", city);
		} catch (Throwable t) { t.printStackTrace(System.out); }
		try {
			Activity info = open(worlds, "info_button");
			click(info, "BUTTON_ABANDON");
			dialogOk();
			dump("info after abandon", info);
			Activity g = open(worlds, "galaxy_button");
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}
}
