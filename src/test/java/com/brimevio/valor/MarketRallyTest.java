package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import gameserver.GameServer;
import gameserver.State;
import gameserver.Village;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Market and rally point, each job from the city screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MarketRallyTest {
	private GameServer mServer;
	private State mState;
	private PMActivity mCity;

	@Before
	public void enterCity() {
		mServer = AppDriver.startServer();
		mState = mServer.getState();
		mCity = AppDriver.enterCity();
	}

	// ---- market --------------------------------------------------------------------------------

	@Test
	public void createListAndCancelOffer() {
		Activity market = open("market");
		click(withText(market, "Your Offers"));
		assertTrue(AppDriver.texts(market).contains("You have not created any offers."));
		MarketCreateOfferView create = (MarketCreateOfferView) find(market, v -> v instanceof MarketCreateOfferView);
		create.performClick();
		// Offering iron instead of wood cuts a quantity above the iron in stock to that stock.
		type(market, "Market_Create_Offer_OfferQuantity", "800");
		click(AppDriver.withTag(market, "Market_Create_Offer_OfferIron"));
		int iron = create.mAdapter.mResources.getCurrentResources(2);
		assertTrue(iron < 800);
		assertEquals(Integer.toString(iron), ((EditText) AppDriver.withTag(market, "Market_Create_Offer_OfferQuantity")).getText().toString());
		click(AppDriver.withTag(market, "Market_Create_Offer_OfferWood"));
		type(market, "Market_Create_Offer_OfferQuantity", "200");
		type(market, "Market_Create_Offer_ForQuantity", "150");
		click(AppDriver.withTag(market, "Market_Create_Offer_CreateOffer"));

		Map<String, Object> offer = offerOf(101);
		assertEquals(200, State.i(offer.get("offer_amount")));
		assertEquals("r_c", offer.get("for_type"));
		String texts = AppDriver.texts(market);
		assertTrue(texts, texts.contains("200") && texts.contains("150"));

		click(AppDriver.withTag(market, "Market_Create_Offer_CancelOffer"));
		assertNull(offerOf(101));
		assertTrue(AppDriver.texts(market).contains("You have not created any offers."));
	}

	@Test
	public void searchOtherOffersAndAcceptOne() {
		Activity market = open("market");
		click(withText(market, "Other Offers"));
		assertNotNull(AppDriver.withTag(market, "MARKET_INSPECT_OFFER_701"));

		// Fay Tower asks for iron: a search for offers wanting clay finds none.
		find(market, v -> v instanceof MarketOtherOffersView).performClick();
		AppDriver.withTag(market, "Market_Search_Offer_ForClay").performClick();
		click(AppDriver.withTag(market, "Market_Search_Offer_Search"));
		assertTrue(AppDriver.texts(market).contains("No offers available."));
		find(market, v -> v instanceof MarketOtherOffersView).performClick();
		AppDriver.withTag(market, "Market_Search_Offer_ForIron").performClick();
		click(AppDriver.withTag(market, "Market_Search_Offer_Search"));

		click(AppDriver.withTag(market, "MARKET_INSPECT_OFFER_701"));
		Activity details = AppDriver.follow(market);
		String texts = AppDriver.texts(details);
		assertTrue(texts, texts.contains("Trade with Fay Tower") && texts.contains("Morgana") && texts.contains("Fay Tower (246,255) R22"));
		// a refresh fetches the offer's city again
		State.cast(mState.villages().get("103")).put("name", "Fay Keep");
		click(AppDriver.withTag(details, "refresh_screen"));
		assertTrue(AppDriver.texts(details).contains("Fay Keep (246,255) R22"));
		AppDriver.withTag(details, "Market_Offer_Details_AcceptMoreOffers").performClick();
		click(AppDriver.withTag(details, "Market_Accept_Offer"));

		assertEquals("The trade is on its way.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertNull(offerOf(103));
		Map<String, Object> paid = movement(101, "merchants");
		assertEquals(500, State.i(State.map(paid, "resources").get("r_i")));
	}

	@Test
	public void emptyQuantityFieldsSendNothing() {
		Activity market = open("market");
		click(withText(market, "Your Offers"));
		find(market, v -> v instanceof MarketCreateOfferView).performClick();
		type(market, "Market_Create_Offer_OfferQuantity", "");
		for (String t : new String[] {"OfferClay", "NumOffersMore", "CreateOffer"}) {
			click(AppDriver.withTag(market, "Market_Create_Offer_" + t));
		}
		assertNull(offerOf(101));

		click(withText(market, "Other Offers"));
		click(AppDriver.withTag(market, "MARKET_INSPECT_OFFER_701"));
		Activity details = AppDriver.follow(market);
		type(details, "Market_Offer_Details_AcceptOffersQuantity", "");
		click(AppDriver.withTag(details, "Market_Offer_Details_AcceptMoreOffers"));
		assertEquals("1", ((EditText) AppDriver.withTag(details, "Market_Offer_Details_AcceptOffersQuantity")).getText().toString());
		type(details, "Market_Offer_Details_AcceptOffersQuantity", "");
		click(AppDriver.withTag(details, "Market_Accept_Offer"));
		assertNotNull(offerOf(103));
		assertNull(movement(101, "merchants"));
	}

	@Test
	public void sendResourcesAndShowTransportDetails() {
		Activity market = open("market");
		type(market, "Market_Send_Resources_Target_Coords_X", "246");
		type(market, "Market_Send_Resources_Target_Coords_Y", "255");
		type(market, MarketSendCommandsCellView.SEND_QUANTITY_TEXTEDIT, "300");
		click(AppDriver.withTag(market, "MARKET_SEND_RESOURCES"));

		Map<String, Object> sent = movement(101, "merchants");
		assertEquals(300, State.i(State.map(sent, "resources").get("r_w")));
		assertTrue(AppDriver.texts(market).contains("Sending to Fay Tower"));
		click(AppDriver.withTag(market, "MARKET_INSPECT_SENDING_" + sent.get("id")));
		String texts = AppDriver.texts(AppDriver.follow(market));
		assertTrue(texts, texts.contains("Sending Details") && texts.contains("Camelot (250,250) R22")
				&& texts.contains("Fay Tower (246,255) R22") && texts.contains("300"));
	}

	@Test
	public void sendChecksItsQuantities() {
		Activity market = open("market");
		click(AppDriver.withTag(market, "MARKET_SEND_RESOURCES"));
		// The "no resources" notice (PMActivity's dialog 2); nothing goes to the server.
		assertEquals(2, (int) shadowOf(market).getLastShownDialogId());

		// More wood than the city has is cut down to what it has.
		EditText wood = (EditText) AppDriver.withTag(market, MarketSendCommandsCellView.SEND_QUANTITY_TEXTEDIT);
		wood.setText("99999");
		wood.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		int have = State.i(((Map<?, ?>) ValorApplication.getApplication().getDatalist().get("market_info")).get("max_w"));
		assertEquals(Integer.toString(have), wood.getText().toString());
		assertNull(movement(101, "merchants"));
	}

	// ---- rally point ---------------------------------------------------------------------------

	@Test
	public void attackSeesMovementsAndCallsBack() {
		// Dark Keep's attack on Camelot, an hour away.
		long now = mState.now();
		State.list(mState.data(), "movements").add(State.obj("id", 950, "wid", "1", "kind", "troops", "type", "a", "from", 102, "to", 101,
				"units", State.obj("t_a", 20), "start_ms", now, "arrive_ms", now + 3600000L, "status", "going"));
		Activity rally = open("rally");
		Activity details = command(rally, "252", "256", "Attack");
		assertTrue(AppDriver.texts(details).contains("Barbarian village"));
		send(rally, details);

		assertEquals("Your troops march on Barbarian village.", ShadowToast.getTextOfLatestToast());
		Map<String, Object> attack = movement(101, "troops");
		assertEquals(10, State.i(State.map(attack, "units").get("t_sf")));
		String texts = AppDriver.texts(rally);
		assertTrue(texts, texts.contains("Attack on Barbarian") && texts.contains("Incoming (1)"));

		click(AppDriver.withTag(rally, "cancel_button"));
		assertEquals("returning", attack.get("status"));
		assertTrue(AppDriver.texts(rally).contains("Returning from Barbarian"));
		click(withText(rally, "Incoming (1)"));
		assertTrue(AppDriver.texts(rally).contains("Attack from Dark Keep"));
	}

	@Test
	public void supportAbroadIsWithdrawn() {
		withdrawSupport(false);
	}

	/** Select-all ticks the rows to withdraw; a tap on the flipper side already shown first changes nothing. */
	@Test
	public void selectAllWithdrawsSupportAbroad() {
		withdrawSupport(true);
	}

	private void withdrawSupport(boolean all) {
		Activity rally = open("rally");
		send(rally, command(rally, "246", "255", "Support"));
		Map<String, Object> support = movement(101, "troops");
		assertEquals("s", support.get("type"));

		// Once the support has arrived it stands abroad, until it is called home.
		mState.advance(3 * 3600000L);
		click(withText(rally, "Troops"));
		click(AppDriver.withTag(rally, "refresh_screen"));
		if (all) {
			click(withText(rally, "In City"));
		}
		click(withText(rally, "Abroad"));
		View v = withText(rally, all ? "Total abroad" : "Fay Tower (246,255) R22");
		((ViewGroup) (all ? (View) v.getParent() : v).getParent()).getChildAt(0).performClick();
		click(withText(rally, "Withdraw Troops"));

		assertEquals("returning", support.get("status"));
		assertEquals("Your troops are on their way home.", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.texts(rally).indexOf("Fay Tower (246,255)") < 0);
		assertTrue(AppDriver.texts(rally).contains("Total abroad\n0\n"));
	}

	@Test
	public void commandNeedsCoordinates() {
		Activity rally = open("rally");
		click(withText(rally, "Commands"));
		((EditText) rally.findViewById(100)).setText("");
		click(withText(rally, "Attack"));
		assertEquals(1, (int) shadowOf(rally).getLastShownDialogId());
		assertNull(AppDriver.nextStarted(rally));
		assertNull(movement(101, "troops"));
	}

	@Test
	public void simulatorShowsBattleReport() {
		Activity rally = open("rally");
		click(withText(rally, "Simulator"));
		type(rally, "sim_a_t_sf", "40");
		type(rally, "sim_d_t_sw", "5");
		type(rally, "sim_t_wall", "1");
		click(withText(rally, "Calculate Battle"));
		Activity report = AppDriver.follow(rally);
		String texts = AppDriver.texts(report);
		assertTrue(texts, texts.contains("The Attacker Wins") && texts.contains("40") && texts.contains("Losses"));
	}

	@Test
	public void attackWithBallistasLowersTheirTarget() {
		State.map(mState.village(101), "troops").put("t_c", 8);
		Activity rally = open("rally");
		click(withText(rally, "Commands"));
		ViewGroup cells = (ViewGroup) find(rally, v -> v instanceof RallyCommandsCellView).getParent();
		((RallyCommandsCellView) cells.getChildAt(7)).getTroopSelect().setText("8");
		// Ballistas along: the target building is picked before the preview.
		Activity target = command(rally, "252", "256", "Attack");
		find(target, v -> "ballista_target".equals(v.getTag()) && "b_hq".equals(v.getTag(R.id.assignmentID))).performClick();
		shadowOf(rally).receiveResult(target.getIntent(), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		AppDriver.settle();
		send(rally, AppDriver.follow(rally));
		assertEquals("b_hq", movement(101, "troops").get("ballista_target"));

		// The battle: eight surviving ballistas take the headquarters down a level.
		mState.advance(5 * 3600000L);
		click(AppDriver.withTag(rally, "refresh_screen"));
		assertEquals(1, Village.level(mState.village(104), "b_hq"));
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** Taps a building button of the city screen and returns the screen it opens. */
	private Activity open(String button) {
		AppDriver.withTag(mCity, button).performClick();
		Activity a = AppDriver.follow(mCity);
		AppDriver.settle();
		return a;
	}

	/** On the Commands tab: coordinates and 10 lancers, then Attack or Support; the preview. */
	private Activity command(Activity rally, String x, String y, String button) {
		click(withText(rally, "Commands"));
		((EditText) rally.findViewById(100)).setText(x);
		((EditText) rally.findViewById(101)).setText(y);
		EditText lancers = ((RallyCommandsCellView) find(rally, v -> v instanceof RallyCommandsCellView)).getTroopSelect();
		lancers.setText("10");
		lancers.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		click(withText(rally, button));
		return AppDriver.follow(rally);
	}

	/** Confirms the preview and hands its result back to the rally point, as Android does. */
	private void send(Activity rally, Activity details) {
		click(AppDriver.withTag(details, "send_rally"));
		shadowOf(rally).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		AppDriver.settle();
	}

	private static void click(View v) {
		v.performClick();
		AppDriver.settle();
	}

	private static void type(Activity a, String tag, String text) {
		((EditText) AppDriver.withTag(a, tag)).setText(text);
	}

	private static View withText(Activity a, String text) {
		return find(a, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	private static View find(Activity a, Predicate<View> p) {
		List<View> todo = new ArrayList<View>();
		todo.add(a.getWindow().getDecorView());
		while (!todo.isEmpty()) {
			View v = todo.remove(0);
			if (p.test(v)) {
				return v;
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					todo.add(((ViewGroup) v).getChildAt(i));
				}
			}
		}
		throw new AssertionError("no such view on " + a.getClass().getSimpleName() + ":\n" + AppDriver.texts(a));
	}

	private Map<String, Object> offerOf(int vid) {
		synchronized (mState) {
			for (Object o : mState.offers()) {
				if (State.i(State.cast(o).get("village")) == vid) {
					return State.cast(o);
				}
			}
		}
		return null;
	}

	private Map<String, Object> movement(int from, String kind) {
		synchronized (mState) {
			for (Object o : State.list(mState.data(), "movements")) {
				Map<String, Object> m = State.cast(o);
				if (State.i(m.get("from")) == from && kind.equals(m.get("kind"))) {
					return m;
				}
			}
		}
		return null;
	}
}
