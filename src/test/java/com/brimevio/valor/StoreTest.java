/*
 * Drives the store screens from the city through AppDriver and checks the server's gold, items,
 * subscriptions and purchases after each action. The player starts with 250 gold, so every price
 * shows as a difference: a 20 gold subscription leaves 230, a further 10 gold item 220. Buying
 * gold goes through the billing helpers, which refuse unless the test marks the next purchase as
 * paid; the Amazon route is chosen by the market_type metadata. The helpers at the end find views
 * by class, tag or text by walking the view tree depth first.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.brimevio.amazoniap.AmazonActivity;
import com.brimevio.dungeons.Dungeons;
import com.brimevio.dungeons.GoldCellView;
import com.iap.util.IabHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Store jobs from the city: premium store, instant resources, buying gold (Google Play and
 * Amazon, unpaid through the billing stand-ins), offer wall and notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ArgsDialogs.class)
public class StoreTest {

	@Test
	public void premiumStoreSubscribesCancelsAndSellsItems() {
		PMActivity city = AppDriver.enterCity();
		// The city's store button opens the premium store, whose list includes boosts, resource
		// packs and items.
		Activity store = open(city, AppDriver.withTag(city, "store_page"));
		String list = AppDriver.texts(store);
		assertTrue(list, list.contains("Lumber Boost") && list.contains("1000 Wood") && list.contains("City Revealer"));

		Activity detail = open(store, storeItem(store, "1"));
		AppDriver.withTag(detail, "subscribe").performClick();
		AppDriver.settle(2000);
		assertEquals("Lumber Boost is active.", ShadowToast.getTextOfLatestToast());
		// Subscribing to Lumber Boost takes 20 from the starting 250.
		assertEquals(230, gold());
		assertTrue(AppDriver.texts(detail).contains("Extend For 20 Gold"));

		AppDriver.withTag(detail, "cancel").performClick();
		AppDriver.settle(2000);
		assertEquals("Lumber Boost was cancelled.", ShadowToast.getTextOfLatestToast());
		// Cancelling removes the subscription from the server at once.
		assertTrue(State.map(user(), "subscriptions").isEmpty());

		Activity item = open(store, storeItem(store, "reveal_city"));
		// One increment makes the price 10 gold; the user then holds two of the item and the
		// client's gold falls from 230 to 220.
		AppDriver.withTag(item, "increment").performClick();
		assertEquals("Buy For 10 Gold", ((Button) AppDriver.withTag(item, "purchase")).getText().toString());
		AppDriver.withTag(item, "purchase").performClick();
		AppDriver.settle(2000);
		assertEquals("Thank you for your purchase.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, State.i(State.map(user(), "items").get("reveal_city")));
		assertEquals(220, city.delegate.getUser_2().getGoldOwned());
	}

	@Test
	public void instantResourcesFillUpTheCity() {
		WorldsActivity worlds = AppDriver.toWorlds();
		// Wood, clay and iron are cut to 100 before entering, so the Barracks upgrade still needs
		// resources and the shop offers them.
		Map<String, Object> res = State.map(AppDriver.server().getState().village(101), "resources");
		res.put("r_w", 100);
		res.put("r_c", 100);
		res.put("r_i", 100);
		AppDriver.withTag(worlds, "return_button").performClick();
		AppDriver.settle(6000);
		PMActivity city = (PMActivity) AppDriver.follow(worlds);
		Activity hall = open(city, AppDriver.withTag(city, "city_hall"));
		((View) withText(hall, "Barracks").getParent()).performClick();
		AppDriver.settle();
		Activity shop = open(hall, AppDriver.withTag(hall, "add_resources_for_b_b"));
		String texts = AppDriver.texts(shop);
		assertTrue(texts, texts.contains("To build Barracks (Level 4) you still need 300 Wood, 240 Clay, 80 Iron."));

		// An empty order is the screen's own check: a prompt, no purchase.
		for (String row : new String[] { "WOOD", "CLAY", "IRON" }) {
			// Decrementing each row brings the order to nothing, so the buy button only prompts
			// and no gold is spent.
			AppDriver.withTag(shop, "INSTANT_RESOURCES_ROW_DECREMENT_" + row).performClick();
		}
		Button buy = (Button) AppDriver.withTag(shop, "INSTANT_RESOURCES_BUY");
		buy.performClick();
		AppDriver.settle();
		// The dialog's second line is its message, below the title.
		assertEquals("Please choose an amount to buy.", dialogText(ShadowDialog.getLatestDialog()).split("\n")[1]);
		assertEquals(250, gold());

		// Wood and clay take one step each for 10 gold in all, leaving 240; each rises from 100 to
		// at least 1100 while iron, not bought, stays under 1000.
		AppDriver.withTag(shop, "INSTANT_RESOURCES_ROW_INCREMENT_WOOD").performClick();
		AppDriver.withTag(shop, "INSTANT_RESOURCES_ROW_INCREMENT_CLAY").performClick();
		assertEquals("Buy for 10 Gold", buy.getText().toString());
		buy.performClick();
		AppDriver.settle(2000);
		assertEquals("Thank you for your purchase.", ShadowToast.getTextOfLatestToast());
		assertEquals(240, gold());
		int[] cityRes = (int[]) city.delegate.getCityModel().getProperty("mResources");
		assertTrue(cityRes[0] >= 1100 && cityRes[1] >= 1100 && cityRes[2] < 1000);
	}

	@Test
	public void googlePlayGoldIsCreditedOnlyWhenPaid() {
		PMActivity city = AppDriver.enterCity();
		Activity gold = open(city, AppDriver.withTag(city, "gold_page"));
		assertTrue(gold instanceof Dungeons);
		String texts = AppDriver.texts(gold);
		assertTrue(texts, texts.contains("Pouch of Gold") && texts.contains("1200 Gold"));
		// Opening the gold store counts one impression on the server.
		assertEquals(1, State.i(State.map(user(), "page_impressions").get("gold_store")));
		// Each pack's buy button shows its price.
		assertEquals("$0.99", first(all(gold.getWindow().getDecorView(), GoldCellView.class).get(0), Button.class).getText().toString());

		first(all(gold.getWindow().getDecorView(), GoldCellView.class).get(0), Button.class).performClick();
		AppDriver.settle(2000);
		// Without a paid purchase the billing helper reports the service unavailable, and neither
		// gold nor an entry in iap is recorded.
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Billing service unavailable."));
		assertEquals(250, gold());
		assertTrue(State.list(user(), "iap").isEmpty());

		// Only this test's own call makes the stand-in pay: the order is then credited once.
		IabHelper.setNextPurchasePaid("order-1", "{\"orderId\":\"order-1\",\"productId\":\"gold_01\"}:::signature");
		first(all(gold.getWindow().getDecorView(), GoldCellView.class).get(0), Button.class).performClick();
		AppDriver.settle(2000);
		assertEquals("100 gold added.", ShadowToast.getTextOfLatestToast());
		// The paid pack adds 100 to 250 on the server and in the client's user.
		assertEquals(350, gold());
		assertEquals(350, city.delegate.getUser_2().getGoldOwned());
	}

	@Test
	public void amazonGoldStaysUnpaid() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The package's metadata names the market, which makes the gold page open AmazonActivity
		// instead of the other store.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("market_type", "Amazon");
		PMActivity city = AppDriver.enterCity();
		Activity gold = open(city, AppDriver.withTag(city, "gold_page"));
		assertTrue(gold instanceof AmazonActivity);
		assertTrue(AppDriver.texts(gold).contains("Sack of Gold"));

		// The second pack is bought; the purchase fails, so gold stays at 250 and no purchase is
		// recorded.
		first(all(gold.getWindow().getDecorView(), GoldCellView.class).get(1), Button.class).performClick();
		AppDriver.settle(2000);
		assertEquals("Purchase Unsuccessful", ShadowToast.getTextOfLatestToast());
		assertEquals(250, gold());
		assertTrue(State.list(user(), "iap").isEmpty());
	}

	@Test
	public void notificationsShowMarkdownAndOpenTheGoldStore() {
		PMActivity city = AppDriver.enterCity();
		Activity page = open(city, AppDriver.withTag(city, "notification_page"));
		// The title counts two notifications; the second is the news, whose markdown yields two
		// style spans and which opens the gold store when clicked.
		assertTrue(AppDriver.texts(page).contains("Notifications (2)"));
		List<View> cells = all(page.getWindow().getDecorView(), NotificationCell.class);
		NotificationCell news = (NotificationCell) cells.get(1);
		assertEquals("Double gold weekend! Every gold pack brings twice the gold until Sunday.", news.getText().trim());
		Spanned text = (Spanned) first(news, TextView.class).getText();
		assertEquals(2, text.getSpans(0, text.length(), StyleSpan.class).length);

		news.performClick();
		assertTrue(AppDriver.follow(page) instanceof Dungeons);
	}

	@Test
	public void offerWallOpensAndItsGoldIsFetched() {
		PMActivity city = AppDriver.enterCity();
		Activity gold = open(city, AppDriver.withTag(city, "gold_page"));
		AppDriver.withTag(gold, "earn_more_gold").performClick();
		// The wall's intent is only recorded, so it is launched separately to read the URL its
		// WebView loaded.
		Intent wall = AppDriver.nextStarted(gold);
		Activity web = AppDriver.launch(wall);
		String url = shadowOf(first(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://www.trialpay.com/") && url.contains("sid=1"));
		assertTrue(AppDriver.texts(web).contains("Earn More Gold!"));

		// The wall's provider credits the player on the server; coming back fetches the gold.
		user().put("gold", 300);
		// Delivering the wall's result to the gold screen makes it fetch the user again, picking
		// up the gold set on the server.
		shadowOf(gold).receiveResult(wall, Activity.RESULT_OK, null);
		AppDriver.settle(2000);
		assertEquals(300, city.delegate.getUser_2().getGoldOwned());
	}

	// ---- helpers ----

	private static Activity open(Activity from, View view) {
		// Click, wait for posted work, take the started screen, then wait for its server replies.
		view.performClick();
		AppDriver.settle();
		Activity next = AppDriver.follow(from);
		AppDriver.settle(2000);
		return next;
	}

	private static Map<String, Object> user() {
		// Player 1 as the server stores it.
		return AppDriver.server().getState().userById(1);
	}

	private static int gold() {
		return State.i(user().get("gold"));
	}

	/**
	 * Store cells carry their item id under R.id.storeItemID; null comes back when no cell has it.
	 */
	private static View storeItem(Activity store, String id) {
		for (View v : all(store.getWindow().getDecorView(), StoreItemCell.class)) {
			if (id.equals(v.getTag(R.id.storeItemID))) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Exact match of the whole text; the first such view in layout order wins, or null.
	 */
	private static View withText(Activity a, String text) {
		for (View v : all(a.getWindow().getDecorView(), TextView.class)) {
			if (text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	private static String dialogText(Dialog d) {
		return AppDriver.texts(d.getWindow().getDecorView());
	}

	/**
	 * First match in depth-first order, or null when none.
	 */
	private static <T extends View> T first(View root, Class<T> cls) {
		List<View> found = all(root, cls);
		return found.isEmpty() ? null : cls.cast(found.get(0));
	}

	private static List<View> all(View root, Class<?> cls) {
		List<View> out = new ArrayList<View>();
		collect(root, cls, out);
		return out;
	}

	/**
	 * Each view is added before its children, so results follow layout order.
	 */
	private static void collect(View v, Class<?> cls, List<View> out) {
		if (cls.isInstance(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), cls, out);
			}
		}
	}
}
