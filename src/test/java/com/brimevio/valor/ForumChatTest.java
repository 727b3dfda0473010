package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import gameserver.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Guild chat and guild forums, each job from the city as a user reaches it, against the stand-in
 * server (whose guild 1 has the forum "General" with the topic "Welcome" and one chat message).
 */
@RunWith(RobolectricTestRunner.class)
public class ForumChatTest {

	@Test
	public void chatShowsHistoryAndASentMessageReachesEveryScreen() {
		PMActivity city = AppDriver.enterCity();
		// the chat bar: the history (chat/history) and the join
		waitFor(() -> AppDriver.texts(city).contains("Morgana: Scouts are out, hold the walls.\nYou joined the guild chat."));

		AppDriver.withTag(city, "guild_chat_bar").performClick();
		Activity chat = AppDriver.follow(city);
		assertTrue(chat instanceof GuildChatActivity);
		String shown = AppDriver.texts(chat);
		assertTrue(shown.contains("Morgana\n") && shown.contains("Scouts are out, hold the walls."));
		assertTrue(shown.contains("Present\nPlayer one"));

		edit(chat, 0).setText("For the king");
		click(chat, "Send");
		assertEquals("", edit(chat, 0).getText().toString());
		// back live through the chat hub, on the chat screen and on the city's chat bar
		waitFor(() -> AppDriver.texts(chat).contains("For the king"));
		waitFor(() -> AppDriver.texts(city).contains("Player one: For the king"));
		assertEquals(2, chatMessages().size());

		// the keyboard's Send key
		edit(chat, 0).setText("Hold the gate");
		edit(chat, 0).onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("", edit(chat, 0).getText().toString());
		waitFor(() -> AppDriver.texts(chat).contains("Hold the gate"));
		assertEquals(3, chatMessages().size());
	}

	@Test
	public void twoMessagesInTheSameSecondAreBothShown() {
		WorldsActivity worlds = AppDriver.toWorlds();
		// the history has a second message in the same second as its first
		chatMessages().add(State.obj("user_id", "3", "login", "Morgana", "message", "Riders at dawn.",
				"timestamp", State.cast(chatMessages().get(0)).get("timestamp")));
		AppDriver.withTag(worlds, "return_button").performClick();
		AppDriver.settle(6000);
		PMActivity city = (PMActivity) AppDriver.follow(worlds);
		waitFor(() -> AppDriver.texts(city).contains("Morgana: Scouts are out, hold the walls.\nYou joined the guild chat."));
		AppDriver.withTag(city, "guild_chat_bar").performClick();
		String shown = AppDriver.texts(AppDriver.follow(city));
		assertTrue(shown, shown.contains("Riders at dawn.") && shown.contains("Scouts are out, hold the walls."));
	}

	@Test
	public void createEditAndDeleteAForum() {
		Activity forum = openForum();
		assertTrue(AppDriver.texts(forum).contains("General\n(1)"));

		click(forum, "Create Forum");
		Activity create = AppDriver.follow(forum);
		click(create, "Create Forum");
		assertEquals(1L, (long) shadowOf(create).getLastShownDialogId());
		assertEquals(1, forums().size());

		// a title stored by Enter, then edited before the button
		edit(create, 0).setText("War");
		enter(edit(create, 0));
		edit(create, 0).setText("War council");
		click(create, "Create Forum");
		assertEquals("The forum was created.", ShadowToast.getTextOfLatestToast());
		closeSpinner(create);
		assertTrue(create.isFinishing());
		returnTo(forum, create);
		assertTrue(AppDriver.texts(forum).contains("War council\n(0)"));

		clickEdit(forum, "War council");
		Activity editor = AppDriver.follow(forum);
		edit(editor, 0).setText("War room");
		click(editor, "Edit Forum");
		Activity edited = AppDriver.follow(editor);
		assertTrue(AppDriver.texts(edited).contains("War room"));
		assertEquals("War room", State.cast(forums().get(1)).get("name"));

		clickEdit(edited, "War room");
		Activity deleter = AppDriver.follow(edited);
		click(deleter, "Delete Forum");
		resume(deleter);
		assertTrue(deleter.isFinishing());
		returnTo(edited, deleter);
		assertFalse(AppDriver.texts(edited).contains("War room"));
		assertEquals(1, forums().size());
	}

	@Test
	public void createEditAndDeleteAThread() {
		Activity forum = openForum();
		click(forum, "General");
		assertTrue(AppDriver.texts(forum).contains("Welcome\n(1)"));

		click(forum, "Create Thread");
		Activity create = AppDriver.follow(forum);
		edit(create, 0).setText("Plans");
		edit(create, 1).setText("Meet at the gate.");
		click(create, "Create Thread");
		assertEquals("The topic was created.", ShadowToast.getTextOfLatestToast());
		closeSpinner(create);
		returnTo(forum, create);
		assertTrue(AppDriver.texts(forum).contains("Plans\n(1)"));

		clickEdit(forum, "Plans");
		Activity editor = AppDriver.follow(forum);
		edit(editor, 0).setText("Battle plans");
		click(editor, "Edit Thread");
		Activity edited = AppDriver.follow(editor);
		assertTrue(AppDriver.texts(edited).contains("Battle plans\n(1)"));
		assertEquals("Battle plans", State.cast(topics().get(1)).get("title"));

		clickEdit(edited, "Battle plans");
		Activity deleter = AppDriver.follow(edited);
		click(deleter, "Delete Thread");
		resume(deleter);
		returnTo(edited, deleter);
		assertFalse(AppDriver.texts(edited).contains("Battle plans"));
		assertEquals(1, topics().size());
	}

	@Test
	public void postAReplyWithBBCodes() {
		Activity forum = openForum();
		click(forum, "General");
		click(forum, "Welcome");
		assertTrue(AppDriver.texts(forum).contains("From: Player one"));
		assertTrue(AppDriver.texts(forum).contains("Welcome to the guild!"));

		click(forum, "Reply");
		EditText reply = edit(forum, 0);
		// a reply stored by Enter, then edited before Send
		reply.setText("Hi");
		enter(reply);
		reply.setText("Hail ");
		find(forum.getWindow().getDecorView(), v -> "player".equals(v.getTag())).performClick();
		Editable text = reply.getText();
		text.replace(Selection.getSelectionStart(text), Selection.getSelectionEnd(text), "Morgana");
		assertEquals("Hail [player]Morgana[/player]", text.toString());
		click(forum, "Send");

		assertTrue(AppDriver.texts(forum).contains("Hail Morgana\n"));
		List<Object> posts = State.list(State.cast(topics().get(0)), "posts");
		assertEquals("Hail [player id=3]Morgana[/player]", State.cast(posts.get(1)).get("body"));
	}

	/** City, Guild, Guild Forum: the forum list. */
	private static Activity openForum() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "guild_page").performClick();
		AppDriver.settle();
		Activity guild = AppDriver.follow(city);
		click(guild, "Guild Forum");
		return AppDriver.follow(guild);
	}

	private static Map<String, Object> guild() {
		return State.cast(AppDriver.server().getState().guilds().get("1"));
	}

	private static List<Object> forums() {
		return State.list(guild(), "forums");
	}

	private static List<Object> topics() {
		return State.list(State.cast(forums().get(0)), "topics");
	}

	private static List<Object> chatMessages() {
		return State.list(State.map(AppDriver.server().getState().data(), "chat"), "presence-guild-1");
	}

	/** The server's reply has come: the connection spinner the screen started closes again. */
	private static void closeSpinner(Activity a) {
		shadowOf(a).receiveResult(new Intent(a, SpinnerActivity.class), Activity.RESULT_OK, null);
	}

	private static void resume(Activity a) {
		new Instrumentation().callActivityOnResume(a);
		AppDriver.settle();
	}

	/** child has closed: parent gets its result and comes to the front again. */
	private static void returnTo(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		resume(parent);
	}

	/** Taps the first shown button with this text, else the first such text in something tappable. */
	private static void click(Activity a, String text) {
		Predicate<View> withText = x -> x instanceof TextView && text.equals(((TextView) x).getText().toString());
		View v = find(a.getWindow().getDecorView(), withText.and(View::hasOnClickListeners));
		if (v == null) {
			v = tappable(find(a.getWindow().getDecorView(), withText.and(x -> tappable(x) != null)));
		}
		v.performClick();
		AppDriver.settle();
	}

	private static View tappable(View v) {
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return v;
	}

	/** The Edit button of the forum or thread row titled title. */
	private static void clickEdit(Activity a, String title) {
		View row = find(a.getWindow().getDecorView(), x -> x instanceof ForumCellView && AppDriver.texts(x).contains(title + "\n"));
		find(row, x -> x instanceof TextView && "Edit".equals(((TextView) x).getText().toString())).performClick();
		AppDriver.settle();
	}

	private static void enter(EditText field) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static EditText edit(Activity a, int index) {
		int[] left = { index };
		return (EditText) find(a.getWindow().getDecorView(), x -> x instanceof EditText && left[0]-- == 0);
	}

	/** The first shown view (in layout order) that matches. */
	private static View find(View v, Predicate<View> p) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (p.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper until the chat's live events have come (at most about 20 s). */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
