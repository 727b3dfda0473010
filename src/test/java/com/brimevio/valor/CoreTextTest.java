package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A rankings reply goes through RankingAdapter.updateData and the base Adapter to the screen,
 * which shows the score with thousands commas under its translated title.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTextTest {

	@Test
	public void rankingReplyIsShownWithCommasAndTranslatedTitle() {
		// Loaded game data, so the screen does not go to the intro first.
		ValorApplication app = (ValorApplication) RuntimeEnvironment.getApplication();
		app.datalist.put("total_points", 1234567);

		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("login", "ann");
		user.put("num_villages", 3);
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("rank", 1);
		row.put("score", 1234567);
		row.put("user_info", user);
		ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
		results.add(row);
		HashMap<String, Object> output = new HashMap<String, Object>();
		output.put("column_ids", new ArrayList<Object>());
		output.put("page_num", 0);
		output.put("total_pages", 1);
		output.put("rank", 1);
		output.put("results", results);
		HashMap<String, Object> reply = new HashMap<String, Object>();
		reply.put("output", output);

		Intent intent = new Intent(app, RankingActivity.class);
		intent.putExtra("extra", reply);
		// Only the screen's own content; the menus have their own art and tests.
		intent.putExtra("hide_top_bar", true);
		intent.putExtra("hide_bottom_bar", true);
		RankingActivity screen = Robolectric.buildActivity(RankingActivity.class, intent).setup().get();

		String texts = AppDriver.texts(screen);
		assertTrue(texts, texts.contains("Rankings"));
		assertTrue(texts, texts.contains("1,234,567"));
	}

	@Test
	public void linkifierKeepsADollarNameAsText() {
		assertEquals("hi $3!", new Linkifier("hi [player id=7]$3[/player]!").getRegexedText());
	}
}
