package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void entersWorldAndShowsCity() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.settle(3000);
		String texts = AppDriver.texts(city);
		System.out.println("=== " + city.getClass().getSimpleName() + "\n" + texts);
		assertTrue(texts, texts.length() > 0);
	}

	@Test
	public void serverDownShowsConnectionError() {
		WorldsActivity worlds = AppDriver.toWorlds();
		// The server goes away: nothing listens on port 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
				.putString("base_server", "http://localhost:1/").commit();
		AppDriver.withTag(worlds, "return_button").performClick();
		AppDriver.settle(3000);
		// Robolectric's showDialog(id, args) skips onCreateDialog(id, args): the error dialog's
		// id and the text the app built for it are checked instead.
		assertEquals(ValorDialog.ERROR, (int) shadowOf(worlds).getLastShownDialogId());
		assertTrue(AppDriver.logged("Please Check Your Internet Connection"));
	}
}
