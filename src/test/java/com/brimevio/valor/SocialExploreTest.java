package com.brimevio.valor;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.State;

/** Scratch exploration (social helper); removed before hand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ArgsDialogs.class)
public class SocialExploreTest {
	static Dialog lastDialog;
	static void show(String label, Activity a) {
		System.out.println("=== " + label + " " + (a == null ? "null" : a.getClass().getSimpleName() + (a.isFinishing() ? " (finishing)" : "")) + "\n" + (a == null ? "" : AppDriver.texts(((PMActivity) a).mContentView)));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog) { System.out.println("--- dialog: " + AppDriver.texts(d.getWindow().getDecorView()).replace('\n', '|')); }
		lastDialog = d;
		System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
	}
	static void all(View v, String text, boolean exact, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText() != null && (exact ? ((TextView) v).getText().toString().equals(text) : ((TextView) v).getText().toString().toLowerCase().contains(text.toLowerCase()))) out.add(v);
		if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), text, exact, out); }
	}
	static View target(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) if (c.hasOnClickListeners()) return c;
		if (v.getParent() instanceof ViewGroup) { ViewGroup p = (ViewGroup) v.getParent(); for (int i = 0; i < p.getChildCount(); i++) if (p.getChildAt(i).hasOnClickListeners()) return p.getChildAt(i); }
		return null;
	}
	static View clickable(View root, String text) {
		for (boolean exact : new boolean[] { true, false }) {
			List<View> l = new ArrayList<View>(); all(root, text, exact, l);
			for (View v : l) if (v.hasOnClickListeners()) return v;
			for (View v : l) { View t = target(v); if (t != null) return t; }
		}
		return null;
	}
	static void click(Activity a, String text) {
		View t = clickable(((PMActivity) a).mCellLayout, text);
		if (t == null) t = clickable(((PMActivity) a).mContentView, text);
		if (t == null) throw new AssertionError("nothing clickable with text " + text);
		t.performClick();
		AppDriver.settle();
	}
	static void edits(View v, List<EditText> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof EditText) out.add((EditText) v);
		if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) edits(g.getChildAt(i), out); }
	}
	static void type(Activity a, int idx, String s) {
		List<EditText> l = new ArrayList<EditText>(); edits(((PMActivity) a).mContentView, l);
		l.get(idx).setText(s);
	}
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("--- confirming: " + AppDriver.texts(d.getWindow().getDecorView()).replace('\n', '|'));
		lastDialog = d;
		d.getWindow().getDecorView().findViewWithTag("dialog").performClick();
		AppDriver.settle();
	}
	static void spinnerDone(Activity a) { ((PMActivity) a).onActivityResult(0, Activity.RESULT_CANCELED, null); AppDriver.settle(); }
	static Activity next(Activity from) { Activity a = AppDriver.follow(from); AppDriver.settle(); return a; }
	static void run(String name, Runnable r) { try { r.run(); } catch (Throwable t) { System.out.println("!!! " + name); t.printStackTrace(System.out); } }
	static State state() { return AppDriver.server().getState(); }

	@Test
	public void mail() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "mail_page").performClick();
		AppDriver.settle();
		final PMActivity inbox = (PMActivity) next(city);
		show("reports", inbox);
		run("report", () -> {
			click(inbox, "Camelot attacks");
			Activity rep = next(inbox);
			click(rep, "Forward");
			type(rep, 0, "Mordred");
			click(rep, "Send");
			show("forwarded", rep);
			System.out.println("reports of 2: " + state().reports());
			click(inbox, "Camelot attacks");
			rep = next(inbox);
			click(rep, "Delete");
			confirm();
			show("deleted", rep);
			System.out.println("finishing " + rep.isFinishing() + " result " + shadowOf(rep).getResultCode());
			inbox.onActivityResult(100, shadowOf(rep).getResultCode(), shadowOf(rep).getResultIntent());
			AppDriver.settle();
			show("inbox after delete", inbox);
		});
		run("mail", () -> {
			inbox.menuButtonAction(1);
			AppDriver.settle();
			show("mail", inbox);
			click(inbox, "Your borders");
			Activity m = next(inbox);
			show("read", m);
			click(m, "Reply");
			type(m, 0, "Stay away [player]Mordred[/player]");
			click(m, "Send");
			show("replied", m);
			click(m, "Forward");
			click(m, "Send");
			show("fwd-empty", m);
			click(m, "Delete");
			confirm();
			show("deleted", m);
			System.out.println("finishing " + m.isFinishing() + " result " + shadowOf(m).getResultCode());
			inbox.onActivityResult(101, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
			AppDriver.settle();
			show("inbox after delete", inbox);
			click(inbox, "Compose Mail");
			Activity c = next(inbox);
			show("compose", c);
			type(c, 0, "Morgana"); type(c, 1, "Hello"); type(c, 2, "A new letter");
			click(c, "Send Mail");
			show("sent", c);
			spinnerDone(c);
			show("sent+spinner", c);
			inbox.menuButtonAction(1);
			AppDriver.settle();
			show("mail after", inbox);
		});
	}

	@Test
	public void guild() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "guild_page").performClick();
		AppDriver.settle();
		final PMActivity g = (PMActivity) next(city);
		show("guild", g);
		run("hierarchy", () -> {
			click(g, "Members"); Activity m = next(g);
			List<View> edits = new ArrayList<View>(); all(m.getWindow().getDecorView(), "Edit", true, edits);
			target(edits.get(edits.size() - 1)).performClick(); AppDriver.settle();
			Activity h = next(m); show("hierarchy", h);
			click(h, "General");
			click(h, "Save"); confirm(); show("saved", h);
			System.out.println("guild1 " + state().guild(1));
			click(m, "Morgana"); show("player", next(m));
			target(edits.get(edits.size() - 1)).performClick(); AppDriver.settle();
			h = next(m); click(h, "Kick From Guild"); confirm(); show("kicked", h);
			System.out.println("guild1 " + state().guild(1));
		});
		run("invite", () -> {
			click(g, "Invite"); Activity i = next(g); show("invite", i);
			type(i, 0, "Morgana"); click(i, "Send Invite"); show("invited", i);
			click(i, "Withdraw"); confirm(); show("withdrawn", i);
			type(i, 0, ""); click(i, "Send Invite"); show("empty invite", i);
		});
		run("news", () -> { click(g, "Announcement"); Activity n = next(g); type(n, 0, "Muster at dawn [coord]250,250[/coord] with [player]Morgana[/player]"); click(n, "Submit"); show("news sent", n);
			spinnerDone(n); System.out.println("news finishing " + n.isFinishing());
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(g);
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(g);
			AppDriver.settle();
			show("guild after news", g); });
		run("diplomacy", () -> {
			click(g, "Diplomacy"); PMActivity d = (PMActivity) next(g);
			click(d, "Diplomacy Type"); show("empty tag", d);
			type(d, 0, "BLK"); click(d, "Diplomacy Type"); Activity s = next(d);
			click(s, "Create"); show("no type", s);
			click(s, "NAP"); click(s, "Create"); show("nap set", s);
			d.onActivityResult(22, shadowOf(s).getResultCode(), null); AppDriver.settle(); show("diplomacy after nap", d);
			click(d, "Non-Aggression"); Activity r = next(d); show("rescind", r);
			click(r, "Rescind"); show("rescinded", r);
			System.out.println("dipl " + state().guild(1).get("diplomacy"));
		});
		run("forum", () -> {
			click(g, "Guild Forum"); PMActivity f = (PMActivity) next(g); show("forum", f);
			click(f, "Create Forum"); Activity cf = next(f);
			click(cf, "Create Forum"); show("empty title", cf);
			type(cf, 0, "War council"); click(cf, "Create Forum"); show("forum created", cf);
			spinnerDone(cf);
			f.onActivityResult(22, shadowOf(cf).getResultCode(), null);
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(f);
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(f);
			AppDriver.settle(); show("forum list after create", f);
			click(f, "General"); show("topics", f);
			click(f, "Create Thread"); Activity ct = next(f);
			type(ct, 0, "Plans"); type(ct, 1, "Meet at [coord]250,250[/coord]"); click(ct, "Create Thread"); show("thread created", ct);
			click(f, "Welcome"); show("posts", f);
			click(f, "Reply");
			type(f, 0, "Hail [player]Morgana[/player] of [guild]KOTR[/guild]");
			click(f, "Send"); show("posted", f);
		});
		run("chat", () -> { click(g, "Guild Chat"); Activity c = next(g); show("chat", c); type(c, 0, "For the king"); click(c, "Send"); AppDriver.settle(3000); show("chat sent", c); });
		run("leave", () -> { click(g, "Leave this Guild"); Activity l = next(g); click(l, "Leave Guild"); show("leave-click", l); });
		run("invitations", () -> {
			click(g, "Delete this Guild"); Activity l = next(g); click(l, "Delete Guild"); show("delete-click", l);
			g.onActivityResult(0, shadowOf(l).getResultCode(), null); AppDriver.settle(); show("guild after delete", g);
			State.list(state().guild(2), "invites").add(1);
			AppDriver.withTag(g, "refresh_screen").performClick(); AppDriver.settle(); show("refreshed", g);
			click(g, "Accept"); show("accepted", g);
			System.out.println("guild2 " + state().guild(2));
		});
		run("found", () -> { click(g, "Leave this Guild"); Activity l = next(g); click(l, "Leave Guild"); show("leave-click", l);
			g.onActivityResult(0, shadowOf(l).getResultCode(), null); AppDriver.settle(); show("guild after leave", g);
			g.menuButtonAction(1); AppDriver.settle();
			type(g, 0, "Round Table"); type(g, 1, "RT"); type(g, 2, "Knights old and new");
			click(g, "Establish New Guild"); show("founded", g);
		});
	}

	@Test
	public void rankings() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "rankings_page").performClick();
		AppDriver.settle();
		final Activity r = next(city);
		show("rankings", r);
		run("filters", () -> {
			click(r, "Player"); click(r, "Guild"); show("guild ranking", r);
			click(r, "Points"); click(r, "Kill Score as Attacker"); show("guild ksa", r);
			click(r, "Guild"); click(r, "Player"); show("player ksa", r);
			click(r, "Mordred"); Activity p = next(r); show("player details", p);
			click(p, "Dark Keep"); Activity c = next(p); show("city details", c);
			click(c, "Mordred"); show("player from city", next(c));
			click(c, "Black Order"); show("guild from city", next(c));
			Map<String, Object> blk = state().guild(2); State.list(blk, "members").clear();
			click(p, "Send Guild Invite"); show("invite sent", p);
			System.out.println("guild1 " + state().guild(1));
		});
	}
}
