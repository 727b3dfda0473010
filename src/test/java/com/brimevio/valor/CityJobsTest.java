package com.brimevio.valor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.State;

@RunWith(RobolectricTestRunner.class)
public class CityJobsTest {
	static void p(String s) { System.out.println(s); }
	static void show(Activity a) { p("=== " + (a == null ? "null" : a.getClass().getSimpleName() + "\n" + AppDriver.texts(a))); }
	static <T extends View> List<T> all(View root, Class<T> c) {
		List<T> out = new ArrayList<T>();
		collect(root, c, out);
		return out;
	}
	static <T extends View> void collect(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
	}
	static View text(Activity a, String t) {
		for (TextView v : all(a.getWindow().getDecorView(), TextView.class)) if (t.contentEquals(v.getText())) return v;
		return null;
	}
	static void dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) { p("no dialog"); return; }
		p("DIALOG: " + AppDriver.texts(d.getWindow().getDecorView()));
		d.getWindow().getDecorView().findViewWithTag("dialog").performClick();
		AppDriver.settle(3000);
	}
	static Map<String, Object> v101() { return State.cast(AppDriver.server().getState().villages().get("101")); }
	interface Step { void run() throws Exception; }
	static void step(String name, Step s) {
		p("##### " + name);
		try { s.run(); } catch (Throwable t) { p("FAILED " + name + ": " + t); t.printStackTrace(System.out); }
	}
	Activity city, hall, recruit, forge, speed;

	@Test
	public void explore2() {
		step("enter", () -> { city = AppDriver.enterCity(); AppDriver.settle(2000); });
		step("hall countdown+cancel", () -> {
			AppDriver.withTag(city, "city_hall").performClick();
			hall = AppDriver.follow(city);
			AppDriver.settle(1000);
			for (BuildingCell c : all(hall.getWindow().getDecorView(), BuildingCell.class)) if ("b_c".equals(c.getKey())) c.mCellHeader.performClick();
			AppDriver.withTag(hall, "b_c").performClick();
			AppDriver.settle(3000);
			p("before " + AppDriver.texts(hall).replace('\n', '|'));
			Thread.sleep(2500);
			AppDriver.settle(500);
			p("after " + AppDriver.texts(hall).replace('\n', '|'));
			List<View> cancels = new ArrayList<View>();
			for (View v : all(hall.getWindow().getDecorView(), View.class)) if ("cancel_button".equals(v.getTag())) cancels.add(v);
			View last = cancels.get(cancels.size() - 1);
			last.performClick();
			p("last dialog id " + org.robolectric.Shadows.shadowOf(hall).getLastShownDialogId());
			android.os.Bundle b = new android.os.Bundle();
			b.putInt("assignment_id", Integer.parseInt(last.getTag(R.id.assignmentID).toString()));
			Dialog d = ((PMActivity) hall).onCreateDialog(0, b);
			d.show();
			p("DIALOG " + AppDriver.texts(d.getWindow().getDecorView()));
			d.getWindow().getDecorView().findViewWithTag("dialog").performClick();
			AppDriver.settle(3000);
			p("after cancel " + AppDriver.texts(hall).replace('\n', '|'));
			p("server queue " + v101().get("queue_hq"));
		});
		step("rally details", () -> {
			p("" + AppDriver.server().call("api/rally", State.obj("serial", "serial-1", "wid", "1", "vid", 101, "rally_key", "a", "coords", "252,256", "troops", State.obj("t_sf", 5))).get("Success"));
			((PMActivity) city).refreshAction(null);
			AppDriver.settle(3000);
			for (View v : all(city.getWindow().getDecorView(), View.class)) if (v instanceof ExpandableCell) ((ExpandableCell<?>) v).mCellHeader.performClick();
			AppDriver.withTag(city, "queue_drill").performClick();
			android.content.Intent in = AppDriver.nextStarted(city);
			p("extra " + in.getSerializableExtra("extra"));
			Activity d = AppDriver.launch(in);
			AppDriver.settle(1000);
			show(d);
			AppDriver.withTag(d, "target_city").performClick();
			AppDriver.settle(3000);
			Activity cd = AppDriver.follow(d);
			AppDriver.settle(1000);
			show(cd);
			AppDriver.withTag(cd, "instant").performClick();
			Activity sp = AppDriver.follow(cd);
			AppDriver.settle(1000);
			show(sp);
			for (View v : all(sp.getWindow().getDecorView(), View.class)) if (v.getTag() instanceof String) p("tag " + v.getTag());
			AppDriver.withTag(sp, "buy_and_apply").performClick();
			AppDriver.settle(4000);
			p("toast " + ShadowToast.getTextOfLatestToast() + " gold " + AppDriver.server().getState().userById(1).get("gold") + " items " + AppDriver.server().getState().userById(1).get("items"));
			p("reports " + AppDriver.server().getState().reports().size());
			AppDriver.withTag(d, "cancel_rally").performClick();
			AppDriver.settle(3000);
			p("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + d.isFinishing());
			p("movements " + AppDriver.server().getState().data().get("movements"));
		});
		step("portal", () -> {
			Map<String, Object> v = new java.util.LinkedHashMap<String, Object>(v101());
			v.put("id", 110); v.put("name", "Lyonesse"); v.put("x", 260); v.put("y", 240); v.put("queue_hq", new ArrayList<Object>()); v.put("queue_troops", new java.util.LinkedHashMap<String, Object>());
			AppDriver.server().getState().villages().put("110", v);
			AppDriver.withTag(city, "portal_page").performClick();
			Activity portal = AppDriver.follow(city);
			AppDriver.settle(1000);
			show(portal);
			((PMActivity) portal).refreshAction(null);
			AppDriver.settle(3000);
			show(portal);
			for (View c : all(portal.getWindow().getDecorView(), View.class)) if ("go_to_city".equals(c.getTag()) && "110".equals(c.getTag(R.id.villageID))) c.performClick();
			AppDriver.settle(3000);
			Activity g = AppDriver.follow(portal);
			AppDriver.settle(2000);
			show(g);
		});
		step("overview", () -> {
			Activity o = AppDriver.launch(new android.content.Intent(city, CityOverviewActivity.class));
			AppDriver.settle(1000);
			show(o);
			for (String t : new String[] { "city_hall", "recruit", "research", "academy", "fortune", "rally", "market" }) {
				AppDriver.withTag(o, t).performClick();
				android.content.Intent in = AppDriver.nextStarted(o);
				p(t + " -> " + (in == null ? null : in.getComponent().getShortClassName()));
			}
		});
		step("graphical", () -> {
			CompatibilityTester.showGCO = true;
			Activity g = AppDriver.launch(new android.content.Intent(city, GCOActivity.class));
			AppDriver.settle(2000);
			show(g);
			for (View v : all(g.getWindow().getDecorView(), View.class)) if (v.getTag() instanceof GCOBuildingView.BuildingViewInfo) {
				GCOBuildingView.BuildingViewInfo bi = (GCOBuildingView.BuildingViewInfo) v.getTag();
				v.performClick();
				android.content.Intent in = AppDriver.nextStarted(g);
				p(bi.mKey + " -> " + (in == null ? null : in.getComponent().getShortClassName()));
			}
		});
	}
	static String Translator_t(String k) { return com.brimevio.valor_utils.Translator.translate(k); }
}
