package com.brimevio.valor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brimevio.valor_utils.Translator;

import gameserver.State;
import gameserver.Village;

/** Quests, Aurora's quests, the tutorial and the wheel of fortune, from the city as a player. */
@RunWith(RobolectricTestRunner.class)
public class QuestsWheelTest {

	/** Into the city like AppDriver.enterCity, with the server's state changed first. */
	static PMActivity enter(Consumer<State> setup) {
		State state = AppDriver.startServer().getState();
		synchronized (state) {
			setup.accept(state);
		}
		Intent intro = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
		intro.putExtra("override_set", true);
		IntroActivity introActivity = (IntroActivity) AppDriver.launch(intro);
		introActivity.valorIntroFrame.performClick();
		introActivity.valorIntroFrame.performClick();
		AppDriver.settle();
		Activity worlds = AppDriver.follow(introActivity);
		AppDriver.withTag(worlds, "return_button").performClick();
		AppDriver.settle(6000);
		return (PMActivity) AppDriver.follow(worlds);
	}

	static Activity open(Activity from, Object tag) {
		AppDriver.withTag(from, tag).performClick();
		AppDriver.settle();
		Activity next = AppDriver.follow(from);
		AppDriver.settle(2000);
		return next;
	}

	/** The first clickable view whose tag is of this class and passes the check. */
	static <T> View tagged(Activity a, Class<T> cls, java.util.function.Predicate<T> check) {
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			if (cls.isInstance(v.getTag()) && check.test(cls.cast(v.getTag()))) {
				return v;
			}
		}
		return null;
	}

	/** The connection spinner (request code 0) closes, as it does when the reply has arrived. */
	static void spinnerClosed(Activity a) {
		shadowOf(a).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
	}

	static Bitmap image(View rewardCell) {
		return ((BitmapDrawable) ((ImageView) rewardCell.findViewWithTag("WHEEL_OF_FORTUNE_REWARD_IMG")).getDrawable()).getBitmap();
	}

	static Map<String, Object> user() {
		return State.cast(AppDriver.server().getState().users().get("1"));
	}

	static Map<String, Object> resources() {
		return State.map(AppDriver.server().getState().village("101"), "resources");
	}

	@Test
	public void questsAndAurorasQuestAreCollected() {
		PMActivity city = enter(s -> { });
		Activity quests = open(city, "quest_page");
		String shown = AppDriver.texts(quests);
		assertTrue(shown, shown.contains("City\nLumberjack\nStonecutter\nHarvest\nMilitary\nDrill Sergeant\nStanding Army"));
		assertTrue(shown, shown.contains("Level 1\nCity Hall level 5\nBarracks level 3"));

		// A quest not done yet has no collect button.
		tagged(quests, Quest.class, q -> q.getName().equals("Stonecutter")).performClick();
		Activity notDone = AppDriver.follow(quests);
		assertTrue(AppDriver.texts(notDone).contains("Upgrade the Quarry to level 6."));
		assertEquals(View.GONE, AppDriver.withTag(notDone, "COLLECT_REWARD").getVisibility());

		// The Lumber Mill is at level 5: Lumberjack is done and pays 200/150/100.
		int wood = State.i(resources().get("r_w"));
		tagged(quests, Quest.class, q -> q.getName().equals("Lumberjack")).performClick();
		Activity collect = AppDriver.follow(quests);
		assertTrue(AppDriver.texts(collect).contains("Congratulations\n"));
		assertTrue(AppDriver.texts(collect).contains("Upgrade the Lumber Mill to level 5.\nWhat you'll get:\n200\n150\n100\nCollect Reward"));
		AppDriver.withTag(collect, "COLLECT_REWARD").performClick();
		AppDriver.settle(3000);
		assertEquals("Reward collected.", ShadowToast.getTextOfLatestToast());
		assertTrue(State.list(user(), "quests_collected").contains("b_w"));
		assertTrue(State.i(resources().get("r_w")) >= wood + 200);
		spinnerClosed(collect);
		assertTrue(collect.isFinishing());

		// Aurora's first quest: both objectives are met, so it can be collected.
		Activity aurora = open(quests, "auroras_quest");
		assertTrue(AppDriver.texts(aurora).contains("Welcome, my lord! A strong city needs a sound centre and soldiers to guard it."));
		tagged(aurora, AurorasQuest.Objective.class, o -> o.mName.equals("Barracks level 3")).performClick();
		assertTrue(AppDriver.texts(AppDriver.follow(aurora)).contains("Raise the Barracks to level 3.\nCompleted"));
		AppDriver.withTag(aurora, "AURORAS_QUEST_COLLECT_REWARD").performClick();
		AppDriver.settle(3000);
		assertEquals("Aurora's reward collected.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, State.i(State.map(user(), "aurora_collected").get("1")));
		assertEquals("aurora_2", ((Map<?, ?>) ValorApplication.getApplication().getDatalist().get("aurora_quests")).get("type"));
	}

	@Test
	public void tutorialFollowsTheCityAndCanBeSkipped() {
		PMActivity city = enter(s -> State.cast(s.users().get("1")).put("tutorial_complete", 0));
		assertFalse(Tutorial.isComplete());
		assertTrue(AppDriver.texts(city).contains("Welcome, my lord! This is your city. Tap the City Hall to see your buildings."));
		// A tutorial arrow starts its animation a second after it is prepared, on the UI thread.
		TutorialArrow arrow = new TutorialArrow(city);
		((ViewGroup) city.findViewById(android.R.id.content)).addView(arrow);
		arrow.prepAnimation();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(((AnimationDrawable) arrow.getDrawable()).isRunning());

		// Opening the City Hall finishes step 1; the prompt shows step 2.
		Activity hall = open(city, "city_hall");
		assertEquals(2, Tutorial.getCurrentStep());
		assertTrue(AppDriver.texts(hall).contains(Translator.translate("tutorial_step_two")));

		AppDriver.withTag(hall, "tutorial_skip_button").performClick();
		assertEquals(Integer.valueOf(2), shadowOf(hall).getLastShownDialogId());
		Bundle skip = new Bundle();
		skip.putString("title", "Skip");
		((PMActivity) hall).dialogReceiver(skip);
		AppDriver.settle(2000);
		assertTrue(Tutorial.isComplete());
		assertEquals(1, State.i(user().get("tutorial_complete")));
	}

	@Test
	public void questAwardsKeepEveryKeyWithWoodClayAndIronFirst() {
		HashMap<String, Object> quest = new HashMap<String, Object>();
		for (String[] field : new String[][] { { "name", "Q" }, { "level", "1" }, { "done", "0" }, { "gid", "a" }, { "obj", "o" },
				{ "descr", "d" }, { "id", "1" }, { "type", "t" } }) {
			quest.put(field[0], field[1]);
		}
		Map<String, Object> award = new LinkedHashMap<String, Object>();
		award.put("amulet", 1);
		award.put("r_w", 10);
		award.put("r_c", 20);
		quest.put("award", award);
		Quest q = new Quest(quest);
		assertArrayEquals(new String[] { "r_w", "r_c", "amulet" }, q.getAwardKeys());
		assertArrayEquals(new int[] { 10, 20, 1 }, q.getAward());

		award.clear();
		award.put("r_i", 50);
		award.put("amulet", 1);
		q = new Quest(quest);
		assertArrayEquals(new String[] { "r_i", "amulet" }, q.getAwardKeys());
		assertArrayEquals(new int[] { 50, 1 }, q.getAward());
	}

	@Test
	public void wheelSpinsForAnAmulet() {
		PMActivity city = enter(s -> State.map(State.cast(s.users().get("1")), "items").put("amulet", 1));
		WheelOfFortuneActivity wheel = (WheelOfFortuneActivity) open(city, "fortune");
		String shown = AppDriver.texts(wheel);
		assertTrue(shown, shown.contains("Amulets owned: 1\nSpin"));
		// The sixteen cells go round the ring: the first five make its top row.
		assertEquals(16, wheel.mRewards.size());
		assertEquals(wheel.mRewards.get(0).getTop(), wheel.mRewards.get(4).getTop());
		assertTrue(wheel.mRewards.get(4).getLeft() > wheel.mRewards.get(0).getLeft());
		assertTrue(wheel.mRewards.get(5).getTop() > wheel.mRewards.get(4).getTop());
		Map<String, Object> before = new HashMap<String, Object>(resources());

		AppDriver.withTag(wheel, "WHEEL_OF_FORTUNE_PLAY").performClick();
		AppDriver.settle(2000);
		// The spin timer's ticks, run on the main looper until the wheel stops on the prize.
		for (int n = 0; n < 5000 && wheel.mState != WheelOfFortuneActivity.EState.kIdle; n++) {
			wheel.updateSpinningWheel();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(WheelOfFortuneActivity.EState.kIdle, wheel.mState);
		WheelOfFortuneAdapter.CellData won = null;
		for (WheelOfFortuneAdapter.CellData c : wheel.mAdapter.mCellData) {
			if (c.id == wheel.mAdapter.mRewardID) {
				won = c;
			}
		}
		assertNotNull(won);
		int amulets = won.key.equals("amulet") ? won.amount : 0;
		shown = AppDriver.texts(wheel);
		assertTrue(shown, shown.contains(won.description + "\nAmulets owned: " + amulets + "\n"));
		assertEquals(amulets, State.i(State.map(user(), "items").get("amulet")));
		if (won.key.startsWith("r_")) {
			// A resource prize fills the warehouse at most.
			int capacity = Village.capacity(AppDriver.server().getState().village("101"));
			assertTrue(State.i(resources().get(won.key)) >= Math.min(capacity, State.i(before.get(won.key)) + won.amount));
		}

		// A refresh lays the wheel out again: the prize shown is still the won cell, though the
		// cells are shuffled.
		AppDriver.withTag(wheel, "refresh_screen").performClick();
		AppDriver.settle(2000);
		View wonCell = wheel.mRewards.get(wheel.mAdapter.mCellData.indexOf(won));
		assertEquals(Integer.toString(won.amount), ((TextView) wheel.mPrize.findViewWithTag("WHEEL_OF_FORTUNE_REWARD_QUANTITY")).getText().toString());
		assertTrue(image(wheel.mPrize).sameAs(image(wonCell)));

		// Without amulets the button leads to the amulet in the store instead of spinning.
		if (!won.key.equals("amulet")) {
			AppDriver.withTag(wheel, "WHEEL_OF_FORTUNE_ADD_MORE_AMULETS").performClick();
			Intent store = AppDriver.nextStarted(wheel);
			assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
			assertEquals("amulet", store.getStringExtra("store_item_id"));
		}
	}
}
