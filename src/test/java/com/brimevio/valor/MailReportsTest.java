package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import gameserver.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Mail and reports from the city's inbox button, against the stand-in server (its player has the
 * mails "Your borders" from Mordred and "Alliance" with Morgana, and one attack report).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ArgsDialogs.class)
public class MailReportsTest {

	@Test
	public void readsAndRepliesToMail() {
		PMActivity inbox = mailTab();
		assertTrue(texts(inbox).contains("From: Mordred\nYour borders"));
		PMActivity mail = open(inbox, "Your borders");
		assertTrue(texts(mail).contains("Keep your knights away from my keep."));

		click(mail, "Reply");
		type(mail, 0, "Stay clear of [player]Morgana[/player]");
		click(mail, "Send");
		// The BB code comes back as a link named after the player.
		assertTrue(texts(mail).contains("From: Player one\n"));
		assertTrue(texts(mail).contains("Stay clear of Morgana"));
		assertEquals(2, State.list(thread(501), "messages").size());
	}

	@Test
	public void writesMail() {
		PMActivity inbox = mailTab();
		PMActivity compose = open(inbox, "Compose Mail");
		type(compose, 0, "Morgana");
		type(compose, 1, "Supplies");
		type(compose, 2, "Wagons leave at dawn.");
		click(compose, "Send Mail");
		assertEquals("Your mail was sent.", ShadowToast.getTextOfLatestToast());

		inbox.menuButtonAction(1);
		AppDriver.settle();
		assertTrue(texts(inbox).contains("To: Morgana\nSupplies"));
	}

	@Test
	public void deletesMail() {
		PMActivity inbox = mailTab();
		PMActivity mail = open(inbox, "Your borders");
		click(mail, "Delete");
		confirm();
		// The inbox drops the mail when the mail screen hands back its result.
		inbox.onActivityResult(MailActivity.ActivityID, shadowOf(mail).getResultCode(), shadowOf(mail).getResultIntent());
		assertFalse(texts(inbox).contains("Your borders"));
		assertTrue(texts(inbox).contains("Alliance"));
		assertTrue(State.list(thread(501), "deleted_by").contains(1));
	}

	@Test
	public void forwardingWithoutRecipientAsksForOne() {
		PMActivity mail = open(mailTab(), "Your borders");
		click(mail, "Forward");
		click(mail, "Send");
		assertEquals("Please add a recipient", dialogText().split("\n")[1]);
		assertEquals(2, AppDriver.server().getState().mail().size());
	}

	@Test
	public void readsAndForwardsReport() {
		PMActivity inbox = inbox();
		PMActivity report = open(inbox, "Camelot attacks Barbarian village");
		String shown = texts(report);
		assertTrue(shown, shown.contains("Attack Report") && shown.contains("Barbarian village (252,256)") && shown.contains("360 / 450"));

		click(report, "Forward");
		type(report, 0, "Mordred");
		click(report, "Send");
		assertEquals("The report was forwarded to Mordred.", ShadowToast.getTextOfLatestToast());
		Map<String, Object> copy = State.cast(AppDriver.server().getState().reports().get(1));
		assertEquals(2, State.i(copy.get("user")));
		assertEquals("FW: Camelot attacks Barbarian village", State.map(copy, "body").get("report_subject"));
	}

	@Test
	public void deletesReport() {
		PMActivity inbox = inbox();
		PMActivity report = open(inbox, "Camelot attacks Barbarian village");
		click(report, "Delete");
		confirm();
		inbox.onActivityResult(ReportActivity.ActivityID, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
		assertTrue(texts(inbox).contains("You have no reports."));
		assertTrue(AppDriver.server().getState().reports().isEmpty());
	}

	// ---- the way in and the state behind it -------------------------------------------------

	/** The inbox (reports tab), as the city's mail button opens it. */
	private static PMActivity inbox() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "mail_page").performClick();
		AppDriver.settle();
		return (PMActivity) AppDriver.follow(city);
	}

	private static PMActivity mailTab() {
		PMActivity inbox = inbox();
		inbox.menuButtonAction(1);
		AppDriver.settle();
		return inbox;
	}

	private static Map<String, Object> thread(int id) {
		for (Object o : AppDriver.server().getState().mail()) {
			if (State.i(State.cast(o).get("id")) == id) {
				return State.cast(o);
			}
		}
		return null;
	}

	// ---- a user's hands (also used by GuildTest) ----------------------------------------------

	/** Every text of the screen's content (title bar and cells), one per line. */
	static String texts(PMActivity a) {
		return AppDriver.texts(a.mContentView);
	}

	/** Taps what shows this text (a button, a row, or the button under a caption) and waits. */
	static void click(Activity a, String text) {
		View target = clickable(((PMActivity) a).mCellLayout, text);
		if (target == null) {
			target = clickable(((PMActivity) a).mContentView, text);
		}
		if (target == null) {
			throw new AssertionError("nothing to tap with the text " + text + " in\n" + texts((PMActivity) a));
		}
		target.performClick();
		AppDriver.settle();
	}

	/** Taps a text and returns the screen that opened. */
	static PMActivity open(Activity a, String text) {
		click(a, text);
		PMActivity next = (PMActivity) AppDriver.follow(a);
		AppDriver.settle();
		return next;
	}

	/** The tappable views showing exactly this text, in screen order. */
	static List<View> buttons(PMActivity a, String text) {
		List<View> found = new ArrayList<View>();
		collect(a.mContentView, text, found);
		found.removeIf(v -> !v.hasOnClickListeners());
		return found;
	}

	/** Types into the n-th text field on the screen. */
	static void type(Activity a, int n, String text) {
		List<View> fields = new ArrayList<View>();
		collect(((PMActivity) a).mContentView, null, fields);
		((EditText) fields.get(n)).setText(text);
	}

	/** The last prompt's texts (title, message, button), one per line. */
	static String dialogText() {
		return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Answers the last prompt with its button. */
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.getWindow().getDecorView().findViewWithTag("dialog").performClick();
		AppDriver.settle();
	}

	private static View clickable(View root, String text) {
		List<View> found = new ArrayList<View>();
		collect(root, text, found);
		for (View v : found) {
			if (v.hasOnClickListeners()) {
				return v;
			}
		}
		for (View v : found) {
			for (View up = v; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
				if (up.hasOnClickListeners()) {
					return up;
				}
			}
			// A caption drawn over its button (ButtonsCellView) or a label beside its checkbox.
			ViewGroup parent = (ViewGroup) v.getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i).hasOnClickListeners()) {
					return parent.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** Visible text views with exactly this text, or (text null) visible text fields. */
	private static void collect(View v, String text, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (text == null ? v instanceof EditText : v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), text, out);
			}
		}
	}
}
