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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scratch exploration (social helper); removed before hand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialExploreTest {
	static Dialog lastDialog;
	static void show(String label, Activity a) {
		System.out.println("=== " + label + " " + (a == null ? "null" : a.getClass().getSimpleName()) + "\n" + (a == null ? "" : AppDriver.texts(a)));
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("--- dialogs shown: " + ShadowDialog.getShownDialogs().size());
		if (d != null && d != lastDialog) { System.out.println("--- dialog: " + AppDriver.texts(d.getWindow().getDecorView())); }
		lastDialog = d;
		System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
	}
	static void all(View v, String text, boolean exact, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText() != null && (exact ? ((TextView) v).getText().toString().equals(text) : ((TextView) v).getText().toString().toLowerCase().contains(text.toLowerCase()))) out.add(v);
		if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), text, exact, out); }
	}
	static View clickable(View root, String text) {
		for (boolean exact : new boolean[] { true, false }) {
			List<View> l = new ArrayList<View>(); all(root, text, exact, l);
			for (View v : l) {
				while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
				if (v != null) return v;
			}
		}
		throw new AssertionError("nothing clickable with text " + text);
	}
	static void click(Activity a, String text) {
		clickable(a.getWindow().getDecorView(), text).performClick();
		AppDriver.settle();
	}
	static void edits(View v, List<EditText> out) {
		if (v instanceof EditText) out.add((EditText) v);
		if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) edits(g.getChildAt(i), out); }
	}
	static void type(Activity a, int idx, String s) {
		List<EditText> l = new ArrayList<EditText>(); edits(a.getWindow().getDecorView(), l);
		l.get(idx).setText(s);
	}
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.getWindow().getDecorView().findViewWithTag("dialog").performClick();
		AppDriver.settle();
	}
	static Activity next(Activity from) { Activity a = AppDriver.follow(from); AppDriver.settle(); return a; }
	static void run(String name, Runnable r) { try { r.run(); } catch (Throwable t) { System.out.println("!!! " + name); t.printStackTrace(System.out); } }

	@Test
	public void mail() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "mail_page").performClick();
		AppDriver.settle();
		final Activity inbox = next(city);
		show("reports", inbox);
		run("report", () -> {
			click(inbox, "Camelot attacks");
			Activity rep = next(inbox);
			show("report", rep);
			click(rep, "Forward");
			type(rep, 0, "Mordred");
			click(rep, "Send");
			show("forwarded", rep);
			click(rep, "Delete");
			confirm();
			show("deleted", rep);
			System.out.println("finishing " + rep.isFinishing() + " result " + shadowOf(rep).getResultCode());
		});
		run("mail", () -> {
			((PMActivity) inbox).menuButtonAction(1);
			AppDriver.settle();
			show("mail", inbox);
			click(inbox, "Your borders");
			Activity m = next(inbox);
			show("read", m);
			click(m, "Reply");
			type(m, 1, "Stay away [player]Mordred[/player]");
			click(m, "Send");
			show("replied", m);
			click(m, "Forward");
			click(m, "Send");
			show("fwd-empty", m);
			click(m, "Delete");
			confirm();
			show("deleted", m);
			System.out.println("finishing " + m.isFinishing() + " result " + shadowOf(m).getResultCode());
			click(inbox, "Compose Mail");
			Activity c = next(inbox);
			show("compose", c);
			type(c, 0, "Morgana"); type(c, 1, "Hello"); type(c, 2, "A new letter");
			click(c, "Send Mail");
			show("sent", c);
			((PMActivity) inbox).menuButtonAction(1);
			AppDriver.settle();
			show("mail after", inbox);
		});
	}

	@Test
	public void guild() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "guild_page").performClick();
		AppDriver.settle();
		final Activity g = next(city);
		show("guild", g);
		run("hierarchy", () -> {
			click(g, "Members"); Activity m = next(g); show("members", m);
			View row = clickable(m.getWindow().getDecorView(), "Morgana");
			// edit button of Morgana's row: second "Edit"
			List<View> edits = new ArrayList<View>(); all(m.getWindow().getDecorView(), "Edit", true, edits);
			edits.get(edits.size() - 1).performClick(); AppDriver.settle();
			Activity h = next(m); show("hierarchy", h);
			List<View> cbs = new ArrayList<View>(); imgs(h.getWindow().getDecorView(), cbs);
			System.out.println("checkboxes " + cbs.size());
			cbs.get(1).performClick(); // General
			click(h, "Save"); confirm(); show("saved", h);
			
		});
		run("invite", () -> {
			click(g, "Invite"); Activity i = next(g); show("invite", i);
			type(i, 0, "Mordred"); click(i, "Send Invite"); show("invited", i);
			click(i, "Withdraw"); confirm(); show("withdrawn", i);
		});
		run("news", () -> { click(g, "Announcement"); Activity n = next(g); show("news", n); type(n, 0, "Muster at dawn [coord]250,250[/coord] with [player]Morgana[/player]"); click(n, "Submit"); show("news sent", n); show("guild after news", g); });
		run("diplomacy", () -> {
			click(g, "Diplomacy"); Activity d = next(g); show("diplomacy", d);
			click(d, "Diplomacy Type"); show("empty tag", d);
			type(d, 0, "BLK"); click(d, "Diplomacy Type"); Activity s = next(d); show("settings", s);
			click(s, "Create"); show("no type", s);
			List<View> cbs = new ArrayList<View>(); imgs(s.getWindow().getDecorView(), cbs);
			cbs.get(1).performClick(); click(s, "Create"); show("nap set", s);
			click(d, "Enemies"); Activity r = next(d); show("rescind", r);
		});
		run("forum", () -> {
			click(g, "Guild Forum"); Activity f = next(g); show("forum", f);
			click(f, "Create Forum"); Activity cf = next(f); show("create forum", cf);
			click(cf, "Create Forum"); show("empty title", cf);
			type(cf, 0, "War council"); click(cf, "Create Forum"); show("forum created", cf);
			click(f, "General"); show("topics", f);
			click(f, "Create Thread"); Activity ct = next(f); show("create thread", ct);
			type(ct, 0, "Plans"); type(ct, 1, "Meet at [coord]250,250[/coord]"); click(ct, "Create Thread"); show("thread created", ct);
			click(f, "Welcome"); show("posts", f);
			click(f, "Reply");
			type(f, 0, "Hail [player]Morgana[/player] of [guild]KOTR[/guild]");
			click(f, "Send"); show("posted", f);
		});
		run("chat", () -> { click(g, "Guild Chat"); Activity c = next(g); show("chat", c); type(c, 0, "For the king"); click(c, "Send"); AppDriver.settle(3000); show("chat sent", c); });
		run("leave", () -> { click(g, "Leave this Guild"); Activity l = next(g); show("leave", l); click(l, "Leave Guild"); show("leave-click", l); });
		run("delete", () -> { click(g, "Delete this Guild"); Activity l = next(g); show("delete", l); click(l, "Delete Guild"); show("delete-click", l); });
	}
	static void imgs(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) out.add(v);
		if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) imgs(g.getChildAt(i), out); }
	}

	@Test
	public void rankings() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "rankings_page").performClick();
		AppDriver.settle();
		final Activity r = next(city);
		show("rankings", r);
		run("filters", () -> {
			click(r, "Player");
			List<View> cbs = new ArrayList<View>(); imgs(r.getWindow().getDecorView(), cbs);
			System.out.println("cbs " + cbs.size());
			cbs.get(cbs.size() - 1).performClick(); AppDriver.settle(); show("guild ranking", r);
			click(r, "Mordred"); Activity p = next(r); show("player details", p);
			click(p, "Dark Keep"); Activity c = next(p); show("city details", c);
			click(p, "Send Guild Invite"); show("invite sent", p);
		});
	}
}
