// Stand-in for the game server (not a rebuild of it): gold store, premium items, quests, wheel of
// fortune, settings and world management of the plain local test server.
package gameserver;

import static gameserver.State.cast;
import static gameserver.State.i;
import static gameserver.State.l;
import static gameserver.State.list;
import static gameserver.State.map;
import static gameserver.State.obj;
import static gameserver.State.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Player items live on the user: gold, speed_ups {key: n}, items {key: n} (reveal_city,
 * reveal_incoming_troops, amulet), subscriptions {"&lt;id&gt;": expire ms}, bought_today
 * {"&lt;day&gt;": {key: n}}, quests_collected [type...], iap [order ids]. Gold is only ever
 * added by api/android_iap / api/amazon_iap (a verified purchase) and wheel rewards.
 */
public final class StoreApi {
	private StoreApi() {
	}

	public static final int RENAME_GOLD = 20, CITY_RENAME_GOLD = 10;

	// ---- catalogue ------------------------------------------------------------------------------

	/** Subscription ids "1".."9" in the order of the client's ESubscriptions. */
	static final String[][] SUBSCRIPTIONS = {
			// id, name, type, gold, days, description
			{ "1", "Lumber Boost", "wood", "20", "7", "Your cities produce 25% more wood." },
			{ "2", "Quarry Boost", "clay", "20", "7", "Your cities produce 25% more clay." },
			{ "3", "Mining Boost", "ore", "20", "7", "Your cities produce 25% more iron." },
			{ "4", "Queue Extender", "build_queue", "15", "7", "Queue up to five constructions at once." },
			{ "5", "Aurora's Blessing", "auroras", "25", "7", "Aurora's quests give double rewards." },
			{ "6", "Truce", "truce", "40", "3", "Nobody can attack your cities." },
			{ "7", "Combat Medics", "combat_medics", "30", "7", "A tenth of your fallen troops return." },
			{ "8", "Loot Thirst", "loot_thirst", "30", "7", "Your troops carry 20% more loot." },
			{ "9", "Prestige", "prestige", "10", "30", "A crown beside your name." } };
	public static final String SUB_QUEUE_EXTENDER = "4", SUB_TRUCE = "6";

	/** A speed-up item: key, name, gold, minutes. */
	public static final class SpeedUp {
		public final String key, name;
		public final int cost, minutes;

		SpeedUp(String key, String name, int cost, int minutes) {
			this.key = key;
			this.name = name;
			this.cost = cost;
			this.minutes = minutes;
		}
	}

	static final Map<String, SpeedUp> SPEED_UPS = new LinkedHashMap<String, SpeedUp>();
	static {
		for (SpeedUp su : new SpeedUp[] { new SpeedUp("su_5m", "5 Minute Speed Up", 1, 5), new SpeedUp("su_1h", "1 Hour Speed Up", 8, 60),
				new SpeedUp("su_8h", "8 Hour Speed Up", 40, 480) }) {
			SPEED_UPS.put(su.key, su);
		}
	}

	public static SpeedUp speedUp(String key) {
		SpeedUp su = SPEED_UPS.get(key);
		if (su == null) {
			throw new ApiError("Unknown item.");
		}
		return su;
	}

	/** Resource packs: key, name, resource key, amount, gold, image (the names StoreOfferPack knows). */
	static final String[][] RESOURCE_PACKS = { { "wood_1000", "Wood", "r_w", "1000", "5", "standard_wood" },
			{ "clay_1000", "Clay", "r_c", "1000", "5", "standard_clay" }, { "iron_1000", "Iron", "r_i", "1000", "5", "standard_iron" },
			{ "all_1000", "of each resource", "r_all", "1000", "12", "standard_all" } };
	static final int PACK_DAILY_LIMIT = 20;

	/** Premium items: key, name, gold, daily limit, description, image. */
	static final String[][] PREMIUM = {
			{ "reveal_city", "City Revealer", "5", "10", "Shows the troops and buildings of a city at once.", "premium_reveal_city.jpg" },
			{ "reveal_incoming_troops", "Troop Revealer", "5", "10", "Shows the troops of an incoming attack.", "premium_reveal_incoming_troops.jpg" },
			{ "amulet", "Amulet", "3", "5", "Amulets can be used at the Wheel of Fortune to win great prizes!", "wheel_amulet.png" } };

	/** Gold packs of the Google Play / Amazon store: product id, title, gold, price. */
	static final String[][] GOLD = { { "gold_01", "Pouch of Gold", "100", "$0.99" }, { "gold_02", "Sack of Gold", "550", "$4.99" },
			{ "gold_03", "Chest of Gold", "1200", "$9.99" } };

	/** Quests: order number, name, category, type (building or troop key), level, reward wood/clay/iron. */
	static final Object[][] QUESTS = { { 1, "Lumberjack", 0, "b_w", 5, 200, 150, 100 }, { 2, "Stonecutter", 0, "b_c", 6, 150, 200, 100 },
			{ 3, "Harvest", 0, "b_f", 6, 150, 150, 150 }, { 4, "Drill Sergeant", 1, "b_b", 4, 250, 200, 150 },
			{ 5, "Standing Army", 1, "t_sf", 50, 300, 300, 300 } };
	static final String[] QUEST_CATEGORIES = { "City", "Military" };

	/**
	 * Wheel rewards: id, type, amount, name, image. Types: r_w/r_c/r_i (resources), a speed-up key,
	 * amulet. Sixteen cells, the ring of WheelOfFortuneLayout. Ids are 0.. in order (the wheel screen also takes the reward id as a cell index);
	 * images are the names WheelOfFortuneAdapter.CellData knows.
	 */
	static final Object[][] WHEEL = { { 0, "r_w", 500, "Wood", "wheelWood" }, { 1, "r_c", 500, "Clay", "wheelClay" },
			{ 2, "r_i", 500, "Iron", "wheelIron" }, { 3, "su_5m", 1, "5 Minute Speed Up", "speed_1" }, { 4, "amulet", 1, "Amulet", "wheelAmulet" },
			{ 5, "r_w", 1000, "Wood", "wheelWood" }, { 6, "r_c", 1000, "Clay", "wheelClay" }, { 7, "r_i", 1000, "Iron", "wheelIron" },
			{ 8, "su_5m", 2, "5 Minute Speed Ups", "speed_1" }, { 9, "r_w", 250, "Wood", "wheelWood" }, { 10, "r_c", 250, "Clay", "wheelClay" },
			{ 11, "r_i", 250, "Iron", "wheelIron" }, { 12, "amulet", 2, "Amulets", "wheelAmulet" }, { 13, "r_w", 2000, "Wood", "wheelWood" },
			{ 14, "r_c", 2000, "Clay", "wheelClay" }, { 15, "r_i", 2000, "Iron", "wheelIron" } };

	/**
	 * Aurora's quests, one after the other per world: level, type, description, reward
	 * wood/clay/iron, objectives {name, description, building or troop key, amount, go-to reference}.
	 */
	static final Object[][] AURORA = {
			{ 1, "aurora_1", "Welcome, my lord! A strong city needs a sound centre and soldiers to guard it.", 250, 250, 250,
					new String[][] { { "City Hall level 5", "Raise the City Hall to level 5.", "b_hq", "5", "b_hq" },
							{ "Barracks level 3", "Raise the Barracks to level 3.", "b_b", "3", "b_b" } } },
			{ 2, "aurora_2", "Your people grow restless. Show them that your city prospers.", 500, 500, 500,
					new String[][] { { "City Hall level 8", "Raise the City Hall to level 8.", "b_hq", "8", "b_hq" },
							{ "100 Lancers", "Have 100 Lancers in your city.", "t_sf", "100", "barracks" } } } };

	public static void register(GameServer s) {
		s.register("village/store_subscriptions", (state, request) -> Village.fullFor(state, request));
		s.register("api/buy_subscription", StoreApi::buySubscription);
		s.register("api/cancel_subscription", StoreApi::cancelSubscription);
		s.register("api/buy_consumable", StoreApi::buyConsumable);
		s.register("api/buy_mass_consumables", StoreApi::buyMassConsumables);
		s.register("api/android_iap", StoreApi::androidIap);
		s.register("api/amazon_iap", StoreApi::amazonIap);
		s.register("village/quests", (state, request) -> Village.fullFor(state, request));
		s.register("api/quest_collect", StoreApi::questCollect);
		s.register("api/aurora_quest_collect", StoreApi::auroraQuestCollect);
		s.register("village/wheel", StoreApi::wheel);
		s.register("api/spin_wheel", StoreApi::spinWheel);
		s.register("api/user_output", StoreApi::userOutput);
		s.register("api/notifications", StoreApi::userOutput);
		s.register("api/get_email_validation_data", StoreApi::emailValidation);
		s.register("app_center/profile_edit", StoreApi::profileEdit);
		s.register("api/delete_world", StoreApi::deleteWorld);
		s.register("village/start_over", StoreApi::canStartOver);
		s.register("api/start_over", StoreApi::startOver);
	}

	// ---- helpers used by other areas -------------------------------------------------------------

	public static void spendGold(Map<String, Object> user, int gold) {
		if (i(user.get("gold")) < gold) {
			throw new ApiError("You do not have enough gold.");
		}
		user.put("gold", i(user.get("gold")) - gold);
	}

	public static boolean isSubscribed(State state, Map<String, Object> user, String id) {
		return user != null && l(map(user, "subscriptions").get(id)) > state.now();
	}

	/** The "subscriptions" key: ids 1..9 with offer data and expire_time (null when inactive). */
	public static Map<String, Object> subscriptions(State state, Map<String, Object> user) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (String[] sub : SUBSCRIPTIONS) {
			boolean active = isSubscribed(state, user, sub[0]);
			r.put(sub[0], obj("name", sub[1], "type", sub[2], "cost", i(sub[3]), "days", i(sub[4]), "descr", sub[5], "tag", sub[4] + " days",
					"image", "subscription_" + sub[2] + "_img", "can_cancel", 1, "free_trial", 0,
					"expire_time", active ? State.time(l(map(user, "subscriptions").get(sub[0]))) : null));
		}
		return r;
	}

	private static String today(State state) {
		return Long.toString(state.now() / 86400000L);
	}

	private static int boughtToday(State state, Map<String, Object> user, String key) {
		return i(map(map(user, "bought_today"), today(state)).get(key));
	}

	private static int boughtYesterday(State state, Map<String, Object> user, String key) {
		return i(map(map(user, "bought_today"), Long.toString(state.now() / 86400000L - 1)).get(key));
	}

	private static void countBought(State state, Map<String, Object> user, String key, int n) {
		Map<String, Object> day = map(map(user, "bought_today"), today(state));
		day.put(key, i(day.get(key)) + n);
	}

	/** The store keys every in-world reply carries (what the store and item screens read). */
	public static void putPlayerItems(State state, Map<String, Object> user, String wid, Map<String, Object> r) {
		List<Object> speedUps = new ArrayList<Object>();
		Map<String, Object> suMap = new LinkedHashMap<String, Object>();
		for (SpeedUp su : SPEED_UPS.values()) {
			suMap.put(su.key, obj("name", su.name, "cost", su.cost, "num_owned", i(map(user, "speed_ups").get(su.key)), "image", "speed_up_img",
					"descr", "Finishes a construction, research or recruitment " + su.minutes + " minutes sooner."));
		}
		speedUps.add(suMap);
		r.put("speed_up", speedUps);

		Map<String, Object> packs = new LinkedHashMap<String, Object>();
		List<Object> packOrder = new ArrayList<Object>();
		for (String[] p : RESOURCE_PACKS) {
			packs.put(p[0], obj("name", p[1], "resource_key", p[2], "resource_amt", i(p[3]), "cost", i(p[4]), "image", p[5],
					"descr", "Delivers " + p[3] + " " + p[1].toLowerCase() + " to your city at once.", "daily_limit", PACK_DAILY_LIMIT,
					"purchased_today", boughtToday(state, user, p[0]), "num_owned", 0, "is_premium", 0));
			packOrder.add(p[0]);
		}
		r.put("buy_resources", packs);
		r.put("store_order", obj("buy_resources", packOrder));
		r.put("subscriptions_order", Village.listOf("1", "2", "3", "4", "6", "9"));
		List<Object> active = new ArrayList<Object>();
		for (String[] sub : SUBSCRIPTIONS) {
			if (isSubscribed(state, user, sub[0])) {
				active.add(sub[2]);
			}
		}
		r.put("active_subscriptions", active);

		Map<String, Object> premium = new LinkedHashMap<String, Object>();
		for (String[] p : PREMIUM) {
			Map<String, Object> item = obj("name", p[1], "cost", i(p[2]), "daily_limit", i(p[3]), "descr", p[4], "image", p[5],
					"num_owned", i(map(user, "items").get(p[0])), "purchased_today", boughtToday(state, user, p[0]),
					"purchased_yday", boughtYesterday(state, user, p[0]), "premium_item", 1);
			if (p[0].equals("amulet")) {
				r.put("amulet", item);
			} else {
				premium.put(p[0], item);
			}
		}
		r.put("premium_items", premium);
		r.put("player_name", obj("name", "Change your name", "cost", RENAME_GOLD));
		r.put("city_name", obj("name", "Rename your city", "cost", CITY_RENAME_GOLD));
		r.put("quests", quests(state, user, wid));
		r.put("aurora_quests", auroraQuest(state, user, wid));
		r.put("wheel", wheelCells());
		r.put("offerwall", user.get("offerwall") != null ? user.get("offerwall") : "trialpay");
		if (i(user.get("tutorial_complete")) == 0) {
			Map<String, Object> steps = new LinkedHashMap<String, Object>();
			List<Object> order = new ArrayList<Object>();
			for (int n = 0; n < TUTORIAL.length; n++) {
				steps.put(Integer.toString(n + 1), obj("descr", TUTORIAL[n]));
				order.add(n + 1);
			}
			r.put("tutorial_client", steps);
			r.put("tutorial_order", order);
		}
	}

	/** The tutorial's steps 1..7 (the step numbers of the client's Tutorial), shown until it is complete. */
	static final String[] TUTORIAL = { "Welcome, my lord! This is your city. Tap the City Hall to see your buildings.",
			"Upgrade the Quarry in the City Hall.", "Speed up the construction with a Speed Up.", "Tap Map to see the lands around your city.",
			"Send your troops from the Rally Point.", "Tap Store and look at the Lumber Boost.", "Tap Quests to collect your first reward." };

	/** Gold packs (the gold store reads android_google_gold / android_gold from the datalist). */
	public static Map<String, Object> goldOffers() {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		List<Object> order = new ArrayList<Object>();
		for (String[] g : GOLD) {
			data.put(g[0], obj("title", g[1], "gold", i(g[2]), "base", g[2], "price", g[3], "image", "gold_iap_coins.png"));
			order.add(g[0]);
		}
		return obj("sale_start", null, "sale_end", null, "order", order, "data", data);
	}

	// ---- subscriptions and items ----------------------------------------------------------------

	static String[] subscription(Object id) {
		for (String[] sub : SUBSCRIPTIONS) {
			if (sub[0].equals(s(id))) {
				return sub;
			}
		}
		throw new ApiError("Unknown subscription.");
	}

	/** Buys (or extends) a subscription for its days. */
	static Map<String, Object> buySubscription(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String[] sub = subscription(request.get("sub_id"));
		spendGold(user, i(sub[3]));
		Map<String, Object> subs = map(user, "subscriptions");
		long from = Math.max(state.now(), l(subs.get(sub[0])));
		subs.put(sub[0], from + i(sub[4]) * 86400000L);
		Map<String, Object> r = reply(state, request, user);
		r.put("Success", sub[1] + " is active.");
		return r;
	}

	/** Ends a subscription at once (no refund). */
	static Map<String, Object> cancelSubscription(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String[] sub = subscription(request.get("sub_id"));
		if (!isSubscribed(state, user, sub[0])) {
			throw new ApiError(sub[1] + " is not active.");
		}
		map(user, "subscriptions").remove(sub[0]);
		Map<String, Object> r = reply(state, request, user);
		r.put("Success", sub[1] + " was cancelled.");
		return r;
	}

	/** The full city when the request is in a world with a city, else the player keys. */
	private static Map<String, Object> reply(State state, Map<String, Object> request, Map<String, Object> user) {
		Object wid = request.get("wid");
		if (wid != null && state.world(wid) != null && !state.villagesOf(user.get("id"), s(wid)).isEmpty()) {
			return Village.fullFor(state, request);
		}
		Map<String, Object> r = Village.common(state, request, user, wid != null && state.world(wid) != null ? s(wid) : null);
		r.put("subscriptions", subscriptions(state, user));
		return r;
	}

	/** Buys `amount` of an item: a resource pack (delivered now), a speed-up or a premium item. */
	static Map<String, Object> buyConsumable(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String key = s(request.get("item_key"));
		int amount = Math.max(1, i(request.get("amount")));
		buy(state, request, user, key, amount);
		Map<String, Object> r = reply(state, request, user);
		r.put("Success", "Thank you for your purchase.");
		return r;
	}

	private static void buy(State state, Map<String, Object> request, Map<String, Object> user, String key, int amount) {
		for (String[] p : RESOURCE_PACKS) {
			if (p[0].equals(key)) {
				if (boughtToday(state, user, key) + amount > PACK_DAILY_LIMIT) {
					throw new ApiError("You reached today's limit for this item.");
				}
				Map<String, Object> v = state.myVillage(request);
				Village.tick(state, v);
				spendGold(user, i(p[4]) * amount);
				int n = i(p[3]) * amount;
				if (p[2].equals("r_all")) {
					Village.add(v, n, n, n);
				} else {
					Village.add(v, p[2].equals("r_w") ? n : 0, p[2].equals("r_c") ? n : 0, p[2].equals("r_i") ? n : 0);
				}
				countBought(state, user, key, amount);
				return;
			}
		}
		if (SPEED_UPS.containsKey(key)) {
			spendGold(user, SPEED_UPS.get(key).cost * amount);
			Map<String, Object> owned = map(user, "speed_ups");
			owned.put(key, i(owned.get(key)) + amount);
			return;
		}
		for (String[] p : PREMIUM) {
			if (p[0].equals(key)) {
				if (boughtToday(state, user, key) + amount > i(p[3])) {
					throw new ApiError("You reached today's limit for this item.");
				}
				spendGold(user, i(p[2]) * amount);
				Map<String, Object> owned = map(user, "items");
				owned.put(key, i(owned.get(key)) + amount);
				countBought(state, user, key, amount);
				return;
			}
		}
		throw new ApiError("Unknown item.");
	}

	/** Buys several resource packs at once: "consumables" {pack key: amount}. */
	static Map<String, Object> buyMassConsumables(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Object c = request.get("consumables");
		if (!(c instanceof Map)) {
			throw new ApiError("Nothing to buy.");
		}
		int total = 0;
		for (Map.Entry<String, Object> e : cast(c).entrySet()) {
			for (String[] p : RESOURCE_PACKS) {
				if (p[0].equals(e.getKey())) {
					total += i(p[4]) * i(e.getValue());
				}
			}
		}
		if (i(user.get("gold")) < total) {
			throw new ApiError("You do not have enough gold.");
		}
		for (Map.Entry<String, Object> e : cast(c).entrySet()) {
			if (i(e.getValue()) > 0) {
				buy(state, request, user, e.getKey(), i(e.getValue()));
			}
		}
		Map<String, Object> r = reply(state, request, user);
		r.put("Success", "Thank you for your purchase.");
		return r;
	}

	// ---- gold purchases ----------------------------------------------------------------------------

	/**
	 * A Google Play purchase to credit: signed_data is the store's purchase JSON (orderId,
	 * productId). This stand-in cannot check the store's signature; it credits each order once and
	 * takes back the gold of a cancelled ("cancelled") one.
	 */
	static Map<String, Object> androidIap(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String product;
		try {
			Map<String, Object> signed = cast(GameServer.JSON.readValue(s(request.get("signed_data")), Map.class));
			product = s(signed.get("productId"));
			if (product.isEmpty() && signed.get("orders") instanceof List && !((List<?>) signed.get("orders")).isEmpty()) {
				product = s(cast(((List<?>) signed.get("orders")).get(0)).get("productId"));
			}
		} catch (java.io.IOException | ClassCastException e) {
			throw new ApiError("The purchase could not be verified.");
		}
		return credit(state, request, user, s(request.get("id")), product, request.get("cancelled") != null);
	}

	/** An Amazon purchase to credit: the receipt (purchase_token) names the product after a ":". */
	static Map<String, Object> amazonIap(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String token = s(request.get("purchase_token"));
		String product = token.contains(":") ? token.substring(token.lastIndexOf(':') + 1) : token;
		Map<String, Object> r = credit(state, request, user, s(request.get("id")), product, false);
		r.put("is_processed", true);
		return r;
	}

	private static Map<String, Object> credit(State state, Map<String, Object> request, Map<String, Object> user, String orderId, String product, boolean cancelled) {
		String[] pack = null;
		for (String[] g : GOLD) {
			if (g[0].equals(product)) {
				pack = g;
			}
		}
		if (pack == null) {
			throw new ApiError("Unknown product.");
		}
		List<Object> done = list(user, "iap");
		String mark = (cancelled ? "cancel:" : "") + orderId;
		if (!done.contains(mark)) {
			done.add(mark);
			user.put("gold", Math.max(0, i(user.get("gold")) + (cancelled ? -i(pack[2]) : i(pack[2]))));
		}
		Map<String, Object> r = reply(state, request, user);
		r.put("Success", cancelled ? "The purchase was cancelled." : pack[2] + " gold added.");
		return r;
	}

	// ---- quests ------------------------------------------------------------------------------------------

	/** Quests not yet collected, keyed by order number; "done" when the city meets them. */
	static Map<String, Object> quests(State state, Map<String, Object> user, String wid) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> cities = wid == null ? new ArrayList<Map<String, Object>>() : state.villagesOf(user.get("id"), wid);
		for (Object[] q : QUESTS) {
			String type = (String) q[3];
			if (list(user, "quests_collected").contains(type)) {
				continue;
			}
			boolean done = false;
			for (Map<String, Object> v : cities) {
				int have = type.startsWith("t_") ? Village.ownTroops(state, v).get(type) : Village.level(v, type);
				done |= have >= (Integer) q[4];
			}
			String what = type.startsWith("t_") ? "Have " + q[4] + " " + Rules.TROOPS.get(type).name + "s"
					: "Upgrade the " + Rules.BUILDINGS.get(type).name + " to level " + q[4];
			r.put(Integer.toString((Integer) q[0]), obj("id", q[0], "name", q[1], "level", q[4], "done", done ? 1 : 0,
					"gid", QUEST_CATEGORIES[(Integer) q[2]].toLowerCase(), "obj", what + ".", "descr", what + " to earn a reward.",
					"type", type, "award", obj("r_w", q[5], "r_c", q[6], "r_i", q[7])));
		}
		return r;
	}

	/** The quest categories for api/init's "world" (QuestsAdapter orders quests by them). */
	public static List<Object> questCategories() {
		List<Object> r = new ArrayList<Object>();
		for (int c = 0; c < QUEST_CATEGORIES.length; c++) {
			List<Object> order = new ArrayList<Object>();
			for (Object[] q : QUESTS) {
				if ((Integer) q[2] == c) {
					order.add(q[0]);
				}
			}
			r.add(obj("name", QUEST_CATEGORIES[c], "order", order));
		}
		return r;
	}

	/** Collects a done quest ("quest_type"): its reward goes to the current city. */
	static Map<String, Object> questCollect(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		String type = s(request.get("quest_type"));
		Map<String, Object> quest = null;
		for (Object o : quests(state, user, wid).values()) {
			if (type.equals(cast(o).get("type"))) {
				quest = cast(o);
			}
		}
		if (quest == null) {
			throw new ApiError("This quest was already collected.");
		}
		if (i(quest.get("done")) != 1) {
			throw new ApiError("This quest is not done yet.");
		}
		Map<String, Object> v = state.myVillage(request);
		Village.tick(state, v);
		Map<String, Object> award = cast(quest.get("award"));
		Village.add(v, i(award.get("r_w")), i(award.get("r_c")), i(award.get("r_i")));
		list(user, "quests_collected").add(type);
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", "Reward collected.");
		return r;
	}

	/** How far the player's cities in the world are towards an objective key (building level or troops). */
	private static int progress(State state, List<Map<String, Object>> cities, String key) {
		int best = 0;
		for (Map<String, Object> v : cities) {
			best = Math.max(best, key.startsWith("t_") ? Village.ownTroops(state, v).get(key) : Village.level(v, key));
		}
		return best;
	}

	/** Aurora's current quest in the world ("all_done" once every one is collected). */
	static Map<String, Object> auroraQuest(State state, Map<String, Object> user, String wid) {
		int collected = i(map(user, "aurora_collected").get(wid));
		if (wid == null || collected >= AURORA.length) {
			return obj("all_done", 1);
		}
		Object[] q = AURORA[collected];
		List<Map<String, Object>> cities = state.villagesOf(user.get("id"), wid);
		List<Object> objectives = new ArrayList<Object>();
		boolean done = true;
		for (String[] o : (String[][]) q[6]) {
			int need = i(o[3]), have = Math.min(progress(state, cities, o[2]), need);
			done &= have >= need;
			objectives.add(obj("name", o[0], "descr", o[1], "obj", o[1], "done", have >= need ? 1 : 0, "type", "aurora_objective",
					"ref_key", o[4], "award", obj("is_progress", 1, "numerator", have, "denominator", need)));
		}
		return obj("all_done", 0, "done", done ? 1 : 0, "level", q[0], "type", q[1], "descr", q[2],
				"award", obj("r_w", q[3], "r_c", q[4], "r_i", q[5]), "objectives", objectives);
	}

	/** Collects Aurora's current quest ("quest_type") once all its objectives are met. */
	static Map<String, Object> auroraQuestCollect(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		Map<String, Object> quest = auroraQuest(state, user, wid);
		if (i(quest.get("all_done")) != 0 || !s(request.get("quest_type")).equals(quest.get("type"))) {
			throw new ApiError("This quest was already collected.");
		}
		if (i(quest.get("done")) != 1) {
			throw new ApiError("Aurora's quest is not done yet.");
		}
		Map<String, Object> v = state.myVillage(request);
		Village.tick(state, v);
		Map<String, Object> award = cast(quest.get("award"));
		Village.add(v, i(award.get("r_w")), i(award.get("r_c")), i(award.get("r_i")));
		map(user, "aurora_collected").put(wid, i(map(user, "aurora_collected").get(wid)) + 1);
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", "Aurora's reward collected.");
		return r;
	}

	// ---- wheel of fortune ---------------------------------------------------------------------------

	private static Map<String, Object> wheelCells() {
		Map<String, Object> cells = new LinkedHashMap<String, Object>();
		for (Object[] w : WHEEL) {
			String type = (String) w[1];
			cells.put(Integer.toString((Integer) w[0]), obj("type", type, "amount", w[2], "image", w[4], "descr", w[2] + " " + w[3],
					"popup_title", "You won!", "popup_descr", "You won " + w[2] + " " + w[3] + "."));
		}
		return cells;
	}

	static Map<String, Object> wheel(State state, Map<String, Object> request) {
		Map<String, Object> r = Village.fullFor(state, request);
		r.put("wheel", wheelCells());
		return r;
	}

	/** Uses one amulet and gives a random reward. */
	static Map<String, Object> spinWheel(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Map<String, Object> items = map(user, "items");
		if (i(items.get("amulet")) <= 0) {
			throw new ApiError("You need an Amulet of Fortune to spin the wheel.");
		}
		Map<String, Object> v = state.myVillage(request);
		Village.tick(state, v);
		items.put("amulet", i(items.get("amulet")) - 1);
		Object[] w = WHEEL[new Random(state.now()).nextInt(WHEEL.length)];
		String type = (String) w[1];
		int amount = (Integer) w[2];
		if (type.equals("amulet")) {
			items.put("amulet", i(items.get("amulet")) + amount);
		} else if (type.startsWith("r_")) {
			Village.add(v, type.equals("r_w") ? amount : 0, type.equals("r_c") ? amount : 0, type.equals("r_i") ? amount : 0);
		} else {
			Map<String, Object> owned = map(user, "speed_ups");
			owned.put(type, i(owned.get(type)) + amount);
		}
		Map<String, Object> r = Village.full(state, request, v);
		r.put("wheel", wheelCells());
		r.put("reward_id", w[0]);
		return r;
	}

	// ---- settings ------------------------------------------------------------------------------------

	/** The player keys again (gold refresh of the offer wall and top bar). */
	static Map<String, Object> userOutput(State state, Map<String, Object> request) {
		return reply(state, request, state.user(request));
	}

	/** Sends the validation mail; this stand-in has no mail, so the address counts as confirmed. */
	static Map<String, Object> emailValidation(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		if (s(user.get("email")).isEmpty()) {
			throw new ApiError("Enter your e-mail address first.");
		}
		user.put("email_validated", 1);
		Map<String, Object> r = reply(state, request, user);
		r.put("Success", "Your e-mail address " + user.get("email") + " is confirmed.");
		return r;
	}

	/** Changes the player's e-mail address (it must be confirmed again). */
	static Map<String, Object> profileEdit(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String email = s(request.get("email")).trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new ApiError("That is not an e-mail address.");
		}
		user.put("email", email);
		user.put("email_validated", 0);
		Map<String, Object> r = reply(state, request, user);
		r.put("Success", "Your e-mail address is now " + email + ".");
		return r;
	}

	// ---- worlds ----------------------------------------------------------------------------------------

	/** Leaves a world for good: the player's cities there are gone. */
	static Map<String, Object> deleteWorld(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		if (!list(user, "worlds").remove(wid)) {
			throw new ApiError("You are not in this world.");
		}
		for (Map<String, Object> v : state.villagesOf(user.get("id"), wid)) {
			state.villages().remove(s(v.get("id")));
		}
		Map<String, Object> r = Village.common(state, request, user, null);
		Map<String, Object> world = StartApi.worldOverview(state, user);
		world.put("worlds_deleted", Village.listOf(wid));
		r.put("world", world);
		r.put("Success", "You left the world.");
		return r;
	}

	static final long START_OVER_PAUSE = 14 * 86400000L;

	private static String startOverRefusal(State state, Map<String, Object> user, String wid) {
		List<Map<String, Object>> cities = state.villagesOf(user.get("id"), wid);
		if (cities.size() != 1) {
			return "You must have exactly one city to start over.";
		}
		if (state.now() - l(map(user, "started_over").get(wid)) < START_OVER_PAUSE) {
			return "You may start over only once in 14 days.";
		}
		return null;
	}

	/** Asks whether the player may start over in the world (start_over.can_start_over). */
	static Map<String, Object> canStartOver(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		String refusal = startOverRefusal(state, user, wid);
		Map<String, Object> r = Village.common(state, request, user, wid);
		r.put("start_over", refusal == null ? obj("can_start_over", 1) : obj("can_start_over", 0, "misc_text", refusal));
		return r;
	}

	/** Starts over: the player's city in the world is replaced by a new one in the direction. */
	static Map<String, Object> startOver(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		String refusal = startOverRefusal(state, user, wid);
		if (refusal != null) {
			throw new ApiError(refusal);
		}
		for (Map<String, Object> v : state.villagesOf(user.get("id"), wid)) {
			state.villages().remove(s(v.get("id")));
		}
		map(user, "started_over").put(wid, state.now());
		Map<String, Object> v = StartApi.foundCity(state, user, wid, i(request.get("direction")));
		return Village.full(state, request, v);
	}
}
