// Stand-in for the game server (not a rebuild of it): market and rally point of the plain local
// test server — resource offers and trades, merchants, troop movements (attack, support, return),
// battle simulator and the revealer items.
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

/**
 * Movements are kept in the state's "movements" list:
 * {id, wid, kind: "troops" | "merchants", type ("a" attack, "s" support / "s" send, "t" trade),
 * from, to (village ids), units {t_xx: n}, resources {r_w, r_c, r_i}, merchants, start_ms,
 * arrive_ms, status: "going" | "stationed" | "returning", return_ms, loot {...}, revealed}.
 * Offers are in "offers": {id, wid, village, offer_type, offer_amount, for_type, for_amount,
 * num_offers, trade_radius}.
 */
public final class MarketRallyApi {
	private MarketRallyApi() {
	}

	/** Minutes a merchant needs per field; resources one merchant carries. */
	public static final int MERCHANT_MINUTES = 10, MERCHANT_CAPACITY = 1000;
	/** Seconds after sending in which a movement may still be called back. */
	public static final int CANCEL_WINDOW = 600;

	public static void register(GameServer s) {
		s.register("village/market", (state, request) -> Village.fullFor(state, request));
		s.register("village/market_other", MarketRallyApi::marketOther);
		s.register("api/create_offer", MarketRallyApi::createOffer);
		s.register("api/cancel_offer", MarketRallyApi::cancelOffer);
		s.register("api/accept_offer", MarketRallyApi::acceptOffer);
		s.register("api/send_resources", MarketRallyApi::sendResources);
		s.register("village/rally", (state, request) -> Village.fullFor(state, request));
		s.register("api/rally", MarketRallyApi::sendTroops);
		s.register("api/cancel_rally", MarketRallyApi::cancelRally);
		s.register("api/cancel_support", MarketRallyApi::cancelSupport);
		s.register("api/simulator", MarketRallyApi::simulator);
		s.register("api/reveal_incoming", MarketRallyApi::revealIncoming);
		s.register("api/instant_spy", MarketRallyApi::instantSpy);
	}

	// ---- geometry --------------------------------------------------------------------------------

	static double distance(Map<String, Object> a, Map<String, Object> b) {
		double dx = i(a.get("x")) - i(b.get("x"));
		double dy = i(a.get("y")) - i(b.get("y"));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Travel ms of troops: the slowest unit sets the pace (minutes per field). */
	static long troopTravel(Map<String, Object> units, Map<String, Object> from, Map<String, Object> to) {
		int slowest = 1;
		for (Map.Entry<String, Object> e : units.entrySet()) {
			if (i(e.getValue()) > 0 && Rules.TROOPS.containsKey(e.getKey())) {
				slowest = Math.max(slowest, Rules.TROOPS.get(e.getKey()).speed);
			}
		}
		return Math.max(1000L, Math.round(distance(from, to) * slowest * 60000L));
	}

	static long merchantTravel(Map<String, Object> from, Map<String, Object> to) {
		return Math.max(1000L, Math.round(distance(from, to) * MERCHANT_MINUTES * 60000L));
	}

	static Map<String, Object> villageRef(Map<String, Object> v) {
		return obj("id", i(v.get("id")), "city_name", v.get("name"), "coords", Village.coords(v), "continent", Integer.toString(Village.continent(v)));
	}

	static Map<String, Object> charRef(State state, Map<String, Object> v) {
		Map<String, Object> owner = state.userById(v.get("owner"));
		return owner == null ? obj("user_id", 0, "login", "Barbarians") : obj("user_id", i(owner.get("id")), "login", owner.get("login"));
	}

	private static List<Map<String, Object>> movements(State state) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : list(state.data(), "movements")) {
			out.add(cast(o));
		}
		return out;
	}

	private static Map<String, Object> units(Map<String, Object> m) {
		return map(m, "units");
	}

	// ---- time progress ---------------------------------------------------------------------------

	/** Arrivals and returns up to now, in time order. */
	public static void tick(State state) {
		long now = state.now();
		while (true) {
			Map<String, Object> next = null;
			long when = Long.MAX_VALUE;
			for (Map<String, Object> m : movements(state)) {
				long t = "going".equals(m.get("status")) ? l(m.get("arrive_ms")) : "returning".equals(m.get("status")) ? l(m.get("return_ms")) : Long.MAX_VALUE;
				if (t <= now && t < when) {
					when = t;
					next = m;
				}
			}
			if (next == null) {
				return;
			}
			if ("going".equals(next.get("status"))) {
				arrive(state, next);
			} else {
				home(state, next);
			}
		}
	}

	private static void arrive(State state, Map<String, Object> m) {
		Map<String, Object> from = state.village(m.get("from"));
		Map<String, Object> to = state.village(m.get("to"));
		long at = l(m.get("arrive_ms"));
		if (to == null || from == null) {
			goBack(m, at);
			return;
		}
		Village.tick(state, to);
		if ("merchants".equals(m.get("kind"))) {
			Map<String, Object> r = map(m, "resources");
			Village.add(to, i(r.get("r_w")), i(r.get("r_c")), i(r.get("r_i")));
			boolean trade = "t".equals(m.get("type"));
			Map<String, Object> body = obj("report_type", "re_t", "report_subtype", trade ? "re_tc" : "re_ts", "report_subject",
					(trade ? "Trade: " : "Supply: ") + from.get("name") + " to " + to.get("name"), "report_time", State.time(at),
					"origin_char", charRef(state, from), "origin_village", villageRef(from), "out_resources", r,
					"target_char", charRef(state, to), "target_village", villageRef(to), "in_resources", new LinkedHashMap<String, Object>());
			SocialApi.addReport(state, from, body, at);
			if (!s(from.get("owner")).equals(s(to.get("owner")))) {
				SocialApi.addReport(state, to, body, at);
			}
			map(m, "resources").clear();
			goBack(m, at);
		} else if ("s".equals(m.get("type"))) {
			m.put("status", "stationed");
			Map<String, Object> body = obj("report_type", "re_s", "report_subtype", "re_s", "report_subject",
					from.get("name") + " supports " + to.get("name"), "report_time", State.time(at),
					"origin_char", charRef(state, from), "origin_village", villageRef(from), "units", new LinkedHashMap<String, Object>(units(m)),
					"target_char", charRef(state, to), "target_village", villageRef(to));
			SocialApi.addReport(state, from, body, at);
			if (!s(from.get("owner")).equals(s(to.get("owner")))) {
				SocialApi.addReport(state, to, body, at);
			}
		} else {
			attack(state, m, from, to, at);
		}
	}

	private static void goBack(Map<String, Object> m, long at) {
		m.put("status", "returning");
		m.put("return_ms", at + (l(m.get("arrive_ms")) - l(m.get("start_ms"))));
	}

	private static void home(State state, Map<String, Object> m) {
		list(state.data(), "movements").remove(m);
		Map<String, Object> from = state.village(m.get("from"));
		if (from == null) {
			return;
		}
		Village.tick(state, from);
		Map<String, Object> troops = map(from, "troops");
		for (Map.Entry<String, Object> e : units(m).entrySet()) {
			troops.put(e.getKey(), i(troops.get(e.getKey())) + i(e.getValue()));
		}
		Map<String, Object> loot = map(m, "loot");
		Village.add(from, i(loot.get("r_w")), i(loot.get("r_c")), i(loot.get("r_i")));
	}

	// ---- battle --------------------------------------------------------------------------------------

	/** Outcome of a fight. */
	static final class Battle {
		boolean attackerWins;
		Map<String, Object> deadAttackers = new LinkedHashMap<String, Object>();
		Map<String, Object> deadDefenders = new LinkedHashMap<String, Object>();
		int wallAfter;
	}

	/** Attack strength vs. defence (walls add 5% a level); the loser dies, the winner loses part. */
	static Battle fight(Map<String, Object> attackers, Map<String, Object> defenders, int wall, int luck, int morale) {
		double attack = 0;
		for (Map.Entry<String, Object> e : attackers.entrySet()) {
			Rules.Troop t = Rules.TROOPS.get(e.getKey());
			if (t != null) {
				attack += t.attack * (double) i(e.getValue());
			}
		}
		attack *= (100 + luck) / 100.0 * Math.max(morale, 1) / 100.0;
		double defence = 10;
		for (Map.Entry<String, Object> e : defenders.entrySet()) {
			Rules.Troop t = Rules.TROOPS.get(e.getKey());
			if (t != null) {
				defence += t.defense * (double) i(e.getValue());
			}
		}
		defence *= 1 + wall * 0.05;
		Battle b = new Battle();
		b.attackerWins = attack > defence;
		double lossRatio = b.attackerWins ? Math.pow(defence / attack, 1.5) : Math.pow(attack / defence, 1.5);
		for (Map.Entry<String, Object> e : attackers.entrySet()) {
			int n = i(e.getValue());
			b.deadAttackers.put(e.getKey(), b.attackerWins ? (int) Math.round(n * lossRatio) : n);
		}
		for (Map.Entry<String, Object> e : defenders.entrySet()) {
			int n = i(e.getValue());
			b.deadDefenders.put(e.getKey(), b.attackerWins ? n : (int) Math.round(n * lossRatio));
		}
		int rams = i(attackers.get("t_r")) - i(b.deadAttackers.get("t_r"));
		b.wallAfter = Math.max(0, wall - rams / 4);
		return b;
	}

	private static void attack(State state, Map<String, Object> m, Map<String, Object> from, Map<String, Object> to, long at) {
		Map<String, Object> sent = new LinkedHashMap<String, Object>(units(m));
		// Defenders: the city's own troops at home plus support stationed there.
		Map<String, Object> defenders = new LinkedHashMap<String, Object>();
		for (String key : Rules.TROOPS.keySet()) {
			defenders.put(key, i(map(to, "troops").get(key)));
		}
		List<Map<String, Object>> stationed = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> o : movements(state)) {
			if ("stationed".equals(o.get("status")) && s(o.get("to")).equals(s(to.get("id")))) {
				stationed.add(o);
				for (Map.Entry<String, Object> e : units(o).entrySet()) {
					defenders.put(e.getKey(), i(defenders.get(e.getKey())) + i(e.getValue()));
				}
			}
		}
		boolean scoutsOnly = i(sent.get("t_sc")) > 0;
		for (Map.Entry<String, Object> e : sent.entrySet()) {
			if (!e.getKey().equals("t_sc") && i(e.getValue()) > 0) {
				scoutsOnly = false;
			}
		}
		int wall = Village.level(to, "b_wa");
		Battle b = fight(sent, defenders, wall, 0, 100);
		// Losses: the attacker's movement shrinks; the defender's own troops and support shrink in
		// proportion.
		for (Map.Entry<String, Object> e : b.deadAttackers.entrySet()) {
			units(m).put(e.getKey(), i(units(m).get(e.getKey())) - i(e.getValue()));
		}
		for (Map.Entry<String, Object> e : b.deadDefenders.entrySet()) {
			int dead = i(e.getValue());
			int total = i(defenders.get(e.getKey()));
			if (dead <= 0 || total <= 0) {
				continue;
			}
			int home = i(map(to, "troops").get(e.getKey()));
			int homeDead = (int) Math.round(dead * (double) home / total);
			map(to, "troops").put(e.getKey(), home - homeDead);
			int left = dead - homeDead;
			for (Map<String, Object> o : stationed) {
				int n = i(units(o).get(e.getKey()));
				int d = Math.min(n, left);
				units(o).put(e.getKey(), n - d);
				left -= d;
			}
		}
		// Surviving ballistas lower their target building as the simulator does.
		String catTarget = (String) m.get("ballista_target");
		int cat = catTarget == null ? 0 : Village.level(to, catTarget);
		if (b.attackerWins) {
			map(to, "buildings").put("b_wa", b.wallAfter);
			if (cat > 0) {
				map(to, "buildings").put(catTarget, Math.max(0, Village.level(to, catTarget) - i(units(m).get("t_c")) / 8));
			}
		}
		int capacity = 0;
		for (Map.Entry<String, Object> e : units(m).entrySet()) {
			Rules.Troop t = Rules.TROOPS.get(e.getKey());
			capacity += t == null ? 0 : t.carry * i(e.getValue());
		}
		Map<String, Object> haul = obj("r_w", 0, "r_c", 0, "r_i", 0);
		if (b.attackerWins && !scoutsOnly) {
			int hidden = Village.level(to, "b_h") * 150;
			int[] have = Village.resources(to);
			int left = capacity;
			String[] keys = { "r_w", "r_c", "r_i" };
			for (int k = 0; k < 3; k++) {
				int take = Math.max(0, Math.min(left / (3 - k), have[k] - hidden));
				haul.put(keys[k], take);
				left -= take;
			}
			Village.add(to, -i(haul.get("r_w")), -i(haul.get("r_c")), -i(haul.get("r_i")));
			m.put("loot", haul);
		}
		boolean allDead = true;
		for (Object n : units(m).values()) {
			allDead &= i(n) <= 0;
		}
		Map<String, Object> body = obj("report_type", "re_a", "report_subject", from.get("name") + " attacks " + to.get("name"),
				"report_time", State.time(at), "is_attacker_win", b.attackerWins ? 1 : 0, "luck", 0, "morale", 100,
				"attacking_char", charRef(state, from), "attacking_village", villageRef(from), "attacking_units", sent,
				"dead_attacking_units", b.deadAttackers, "defending_char", charRef(state, to), "defending_village", villageRef(to),
				"defending_units", defenders, "dead_defending_units", b.deadDefenders, "haul", haul, "haul_capacity", capacity,
				"original_wall_level", wall, "resulting_wall_level", b.attackerWins ? b.wallAfter : wall);
		if (cat > 0) {
			body.put("cat_target", catTarget);
			body.put("original_cat_target_level", cat);
			body.put("resulting_cat_target_level", Village.level(to, catTarget));
		}
		if (allDead) {
			body.put("all_attacking_dead", 1);
		}
		if (scoutsOnly && b.attackerWins) {
			body.put("spied_resources", obj("r_w", Village.resources(to)[0], "r_c", Village.resources(to)[1], "r_i", Village.resources(to)[2]));
			body.put("spied_buildings", new LinkedHashMap<String, Object>(map(to, "buildings")));
			body.put("spied_units_out", new LinkedHashMap<String, Object>(troopsAway(state, to)));
		}
		addKills(state, from, "ksa", b.deadDefenders);
		addKills(state, to, "ksd", b.deadAttackers);
		SocialApi.addReport(state, from, body, at);
		Map<String, Object> defenderBody = new LinkedHashMap<String, Object>(body);
		defenderBody.put("report_type", "re_d");
		defenderBody.put("report_subject", to.get("name") + " was attacked by " + from.get("name"));
		if (allDead) {
			defenderBody.remove("attacking_units");
		}
		SocialApi.addReport(state, to, defenderBody, at);
		if (allDead) {
			list(state.data(), "movements").remove(m);
		} else {
			goBack(m, at);
		}
	}

	/** Kill counts for the rankings: ksa (killed while attacking), ksd (while defending). */
	private static void addKills(State state, Map<String, Object> v, String key, Map<String, Object> dead) {
		Map<String, Object> owner = state.userById(v.get("owner"));
		if (owner == null) {
			return;
		}
		int n = 0;
		for (Object d : dead.values()) {
			n += i(d);
		}
		owner.put(key, i(owner.get(key)) + n);
	}

	// ---- what the city reply shows ---------------------------------------------------------------

	/** Own troops not at home: moving or stationed as support elsewhere. */
	public static Map<String, Integer> troopsAway(State state, Map<String, Object> v) {
		Map<String, Integer> away = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> m : movements(state)) {
			if ("troops".equals(m.get("kind")) && s(m.get("from")).equals(s(v.get("id")))) {
				for (Map.Entry<String, Object> e : units(m).entrySet()) {
					away.put(e.getKey(), (away.containsKey(e.getKey()) ? away.get(e.getKey()) : 0) + i(e.getValue()));
				}
			}
		}
		return away;
	}

	private static Map<String, Object> rallyEntry(State state, Map<String, Object> m, boolean outgoing) {
		Map<String, Object> from = state.village(m.get("from"));
		Map<String, Object> to = state.village(m.get("to"));
		boolean returning = "returning".equals(m.get("status"));
		long end = returning ? l(m.get("return_ms")) : l(m.get("arrive_ms"));
		Map<String, Object> e = obj("id", i(m.get("id")), "primary_type", outgoing ? "o" : "i",
				"subtype", returning ? "r" + m.get("type") : m.get("type"),
				"origin_name", from == null ? "" : from.get("name"), "origin_coords", from == null ? "" : Village.coords(from),
				"target_name", to == null ? "" : to.get("name"), "target_coords", to == null ? "" : Village.coords(to),
				"start_time", State.time(l(m.get("start_ms"))), "end_time", State.time(end), "title",
				(returning ? "Returning from " : "a".equals(m.get("type")) ? "Attack on " : "Support for ") + (to == null ? "" : to.get("name")));
		if (outgoing || i(m.get("revealed")) > 0 || "s".equals(m.get("type"))) {
			e.put("units", new LinkedHashMap<String, Object>(units(m)));
		}
		if (outgoing && !returning) {
			long cancelUntil = Math.min(l(m.get("start_ms")) + CANCEL_WINDOW * 1000L, l(m.get("arrive_ms")));
			if (cancelUntil > state.now()) {
				e.put("cctcd", State.time(cancelUntil));
				e.put("cancel", 1);
			}
		}
		e.put("queueID", i(m.get("id")));
		return e;
	}

	/** queue_rally: ra_o (own movements out and back), ra_i (movements coming to this city). */
	public static Map<String, Object> rallyQueue(State state, Map<String, Object> v) {
		List<Object> out = new ArrayList<Object>();
		List<Object> in = new ArrayList<Object>();
		for (Map<String, Object> m : movements(state)) {
			if (!"troops".equals(m.get("kind")) || "stationed".equals(m.get("status"))) {
				continue;
			}
			if (s(m.get("from")).equals(s(v.get("id")))) {
				out.add(rallyEntry(state, m, true));
			} else if (s(m.get("to")).equals(s(v.get("id"))) && "going".equals(m.get("status"))) {
				in.add(rallyEntry(state, m, false));
			}
		}
		return obj("ra_i", in, "ra_o", out);
	}

	/** support: received (stationed here) and sent (own troops stationed elsewhere). */
	public static Map<String, Object> support(State state, Map<String, Object> v) {
		List<Object> received = new ArrayList<Object>();
		List<Object> sent = new ArrayList<Object>();
		for (Map<String, Object> m : movements(state)) {
			if (!"stationed".equals(m.get("status"))) {
				continue;
			}
			Map<String, Object> from = state.village(m.get("from"));
			Map<String, Object> to = state.village(m.get("to"));
			if (s(m.get("to")).equals(s(v.get("id"))) && from != null) {
				received.add(obj("id", i(m.get("id")), "origin_village_data", villageRef(from), "units", new LinkedHashMap<String, Object>(units(m))));
			}
			if (s(m.get("from")).equals(s(v.get("id"))) && to != null) {
				sent.add(obj("id", i(m.get("id")), "target_village_data", villageRef(to), "units", new LinkedHashMap<String, Object>(units(m))));
			}
		}
		return obj("received", received, "sent", sent);
	}

	public static int incomingAttacksOn(State state, Map<String, Object> v) {
		int n = 0;
		for (Map<String, Object> m : movements(state)) {
			if ("troops".equals(m.get("kind")) && "a".equals(m.get("type")) && "going".equals(m.get("status")) && s(m.get("to")).equals(s(v.get("id")))) {
				n++;
			}
		}
		return n;
	}

	public static int incomingAttacks(State state, Map<String, Object> user, String wid) {
		int n = 0;
		for (Map<String, Object> v : state.villagesOf(user.get("id"), wid)) {
			n += incomingAttacksOn(state, v);
		}
		return n;
	}

	public static int incomingMerchants(State state, Map<String, Object> v) {
		int n = 0;
		for (Map<String, Object> m : movements(state)) {
			if ("merchants".equals(m.get("kind")) && "going".equals(m.get("status")) && s(m.get("to")).equals(s(v.get("id")))) {
				n++;
			}
		}
		return n;
	}

	// ---- market -----------------------------------------------------------------------------------------

	public static int totalMerchants(Map<String, Object> v) {
		return Village.level(v, "b_m") * 2;
	}

	private static int merchantsFor(int amount) {
		return (amount + MERCHANT_CAPACITY - 1) / MERCHANT_CAPACITY;
	}

	/** Merchants not travelling and not held by the city's open offers. */
	public static int availableMerchants(State state, Map<String, Object> v) {
		int used = 0;
		for (Map<String, Object> m : movements(state)) {
			if ("merchants".equals(m.get("kind")) && s(m.get("from")).equals(s(v.get("id")))) {
				used += i(m.get("merchants"));
			}
		}
		for (Object o : state.offers()) {
			Map<String, Object> offer = cast(o);
			if (s(offer.get("village")).equals(s(v.get("id")))) {
				used += merchantsFor(i(offer.get("offer_amount"))) * i(offer.get("num_offers"));
			}
		}
		return Math.max(0, totalMerchants(v) - used);
	}

	private static Map<String, Object> offerEntry(State state, Map<String, Object> offer, Map<String, Object> viewer) {
		Map<String, Object> owner = state.village(offer.get("village"));
		Map<String, Object> e = obj("id", i(offer.get("id")), "offer_type", offer.get("offer_type"), "offer_amount", i(offer.get("offer_amount")),
				"for_type", offer.get("for_type"), "for_amount", i(offer.get("for_amount")), "num_offers", i(offer.get("num_offers")),
				"trade_radius", i(offer.get("trade_radius")), "coords", owner == null ? "" : Village.coords(owner),
				"city_name", owner == null ? "" : owner.get("name"), "vid", owner == null ? 0 : i(owner.get("id")));
		// A city's own offers show their trade radius (hours) instead of a travel time.
		if (owner != null && owner != viewer) {
			e.put("duration_string", State.interval(merchantTravel(owner, viewer) / 1000));
		}
		return e;
	}

	/** market_info of a city: merchants, limits and its own offers. */
	public static Map<String, Object> marketInfo(State state, Map<String, Object> v) {
		List<Object> mine = new ArrayList<Object>();
		for (Object o : state.offers()) {
			if (s(cast(o).get("village")).equals(s(v.get("id")))) {
				mine.add(offerEntry(state, cast(o), v));
			}
		}
		int[] r = Village.resources(v);
		return obj("max_transport_amount", MERCHANT_CAPACITY, "resources_min", 100, "resources_interval", 100,
				"total_merchants", totalMerchants(v), "available_merchants", availableMerchants(state, v),
				"max_w", r[0], "max_c", r[1], "max_i", r[2], "max_trade_radius", 24, "your_offers", mine);
	}

	/** Offers a page of village/market_other holds. */
	public static final int OFFERS_PAGE = 20;

	/**
	 * Other cities' offers in the world within trade_radius hours, optionally offering offer_type
	 * and asking for search_type (the search's "Offer" and "For" rows); page (from 0) of
	 * OFFERS_PAGE offers.
	 */
	static Map<String, Object> marketOther(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Map<String, Object> r = Village.full(state, request, v);
		String offerType = request.get("offer_type") == null ? null : s(request.get("offer_type"));
		String type = request.get("search_type") == null ? null : s(request.get("search_type"));
		int radius = request.get("trade_radius") == null ? 24 : Math.max(1, i(request.get("trade_radius")));
		int skip = Math.max(0, i(request.get("page"))) * OFFERS_PAGE;
		List<Object> offers = new ArrayList<Object>();
		for (Object o : state.offers()) {
			Map<String, Object> offer = cast(o);
			Map<String, Object> owner = state.village(offer.get("village"));
			if (owner == null || !s(owner.get("wid")).equals(s(v.get("wid"))) || s(owner.get("owner")).equals(s(v.get("owner")))) {
				continue;
			}
			if ((offerType != null && !offerType.equals(offer.get("offer_type"))) || (type != null && !type.equals(offer.get("for_type")))) {
				continue;
			}
			if (merchantTravel(owner, v) > radius * 3600000L || merchantTravel(owner, v) > i(offer.get("trade_radius")) * 3600000L) {
				continue;
			}
			if (skip-- > 0 || offers.size() >= OFFERS_PAGE) {
				continue;
			}
			offers.add(offerEntry(state, offer, v));
		}
		cast(r.get("market_info")).put("offers", offers);
		return r;
	}

	private static String resource(Object key) {
		String k = s(key);
		if (!k.equals("r_w") && !k.equals("r_c") && !k.equals("r_i")) {
			throw new ApiError("Choose a resource.");
		}
		return k;
	}

	private static int[] cost(String type, int amount) {
		return new int[] { type.equals("r_w") ? amount : 0, type.equals("r_c") ? amount : 0, type.equals("r_i") ? amount : 0, 0 };
	}

	/** Puts resources on offer: they and the merchants to carry them are held until it ends. */
	static Map<String, Object> createOffer(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		String offerType = resource(request.get("offer_type"));
		String forType = resource(request.get("for_type"));
		int amount = i(request.get("offer_amount"));
		int forAmount = i(request.get("for_amount"));
		int count = Math.max(1, i(request.get("num_offers")));
		if (offerType.equals(forType)) {
			throw new ApiError("Offer and demand must be different resources.");
		}
		if (amount < 100 || forAmount < 100) {
			throw new ApiError("Offer at least 100 of a resource.");
		}
		if (merchantsFor(amount) * count > availableMerchants(state, v)) {
			throw new ApiError("Not enough merchants.");
		}
		Village.pay(v, cost(offerType, amount * count));
		state.offers().add(obj("id", state.nextId(), "wid", v.get("wid"), "village", i(v.get("id")), "offer_type", offerType,
				"offer_amount", amount, "for_type", forType, "for_amount", forAmount, "num_offers", count,
				"trade_radius", Math.max(1, i(request.get("trade_radius"))), "time_ms", state.now()));
		return Village.full(state, request, v);
	}

	private static Map<String, Object> offer(State state, Object id) {
		for (Object o : state.offers()) {
			if (s(cast(o).get("id")).equals(s(id))) {
				return cast(o);
			}
		}
		throw new ApiError("This offer is no longer available.");
	}

	/** Withdraws an own offer; the held resources come back. */
	static Map<String, Object> cancelOffer(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		Map<String, Object> offer = offer(state, request.get("offer_id"));
		if (!s(offer.get("village")).equals(s(v.get("id")))) {
			throw new ApiError("This is not your offer.");
		}
		state.offers().remove(offer);
		int[] back = cost(s(offer.get("offer_type")), i(offer.get("offer_amount")) * i(offer.get("num_offers")));
		Village.add(v, back[0], back[1], back[2]);
		return Village.full(state, request, v);
	}

	private static Map<String, Object> dispatchMerchants(State state, Map<String, Object> from, Map<String, Object> to, String type, int[] res) {
		int total = res[0] + res[1] + res[2];
		long travel = merchantTravel(from, to);
		Map<String, Object> m = obj("id", state.nextId(), "wid", from.get("wid"), "kind", "merchants", "type", type, "from", i(from.get("id")),
				"to", i(to.get("id")), "resources", obj("r_w", res[0], "r_c", res[1], "r_i", res[2]), "merchants", merchantsFor(total),
				"start_ms", state.now(), "arrive_ms", state.now() + travel, "status", "going");
		list(state.data(), "movements").add(m);
		return m;
	}

	/** Takes num_offers of another city's offer: both sides' merchants set out. */
	static Map<String, Object> acceptOffer(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		Map<String, Object> offer = offer(state, request.get("offer_id"));
		Map<String, Object> seller = state.village(offer.get("village"));
		if (seller == null || s(seller.get("id")).equals(s(v.get("id")))) {
			throw new ApiError("You cannot accept your own offer.");
		}
		int count = Math.max(1, i(request.get("num_offers")));
		if (count > i(offer.get("num_offers"))) {
			throw new ApiError("Only " + offer.get("num_offers") + " of this offer are left.");
		}
		String forType = s(offer.get("for_type"));
		int pay = i(offer.get("for_amount")) * count;
		if (merchantsFor(pay) > availableMerchants(state, v)) {
			throw new ApiError("Not enough merchants.");
		}
		Village.pay(v, cost(forType, pay));
		offer.put("num_offers", i(offer.get("num_offers")) - count);
		if (i(offer.get("num_offers")) == 0) {
			state.offers().remove(offer);
		}
		Map<String, Object> paid = dispatchMerchants(state, v, seller, "t", cost(forType, pay));
		Map<String, Object> sold = dispatchMerchants(state, seller, v, "t", cost(s(offer.get("offer_type")), i(offer.get("offer_amount")) * count));
		// Each side's trade row also names what comes back for it.
		paid.put("trade_in", new LinkedHashMap<String, Object>(map(sold, "resources")));
		sold.put("trade_in", new LinkedHashMap<String, Object>(map(paid, "resources")));
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", "The trade is on its way.");
		return r;
	}

	/** Sends resources to the city at target_x, target_y. */
	static Map<String, Object> sendResources(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		Map<String, Object> target = state.villageAt(s(v.get("wid")), i(request.get("target_x")), i(request.get("target_y")));
		if (target == null) {
			throw new ApiError("There is no city at those coordinates.");
		}
		if (target == v) {
			throw new ApiError("You cannot send resources to the same city.");
		}
		int[] res = { i(request.get("r_w")), i(request.get("r_c")), i(request.get("r_i")), 0 };
		int total = res[0] + res[1] + res[2];
		if (total <= 0 || res[0] < 0 || res[1] < 0 || res[2] < 0) {
			throw new ApiError("Choose what to send.");
		}
		if (merchantsFor(total) > availableMerchants(state, v)) {
			throw new ApiError("Not enough merchants.");
		}
		Village.pay(v, res);
		dispatchMerchants(state, v, target, "s", res);
		return Village.full(state, request, v);
	}

	private static Map<String, Object> positive(Map<String, Object> resources) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : resources.entrySet()) {
			if (i(e.getValue()) > 0) {
				out.put(e.getKey(), i(e.getValue()));
			}
		}
		return out;
	}

	/** queue_market of a city: its merchants out and back (s/t, r) and merchants coming in (s). */
	public static List<Object> marketQueue(State state, Map<String, Object> v) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> m : movements(state)) {
			if (!"merchants".equals(m.get("kind"))) {
				continue;
			}
			boolean mine = s(m.get("from")).equals(s(v.get("id")));
			boolean incoming = s(m.get("to")).equals(s(v.get("id"))) && "going".equals(m.get("status"));
			if (!mine && !incoming) {
				continue;
			}
			Map<String, Object> from = state.village(m.get("from"));
			Map<String, Object> to = state.village(m.get("to"));
			boolean returning = "returning".equals(m.get("status"));
			long end = returning ? l(m.get("return_ms")) : l(m.get("arrive_ms"));
			Map<String, Object> res = positive(map(m, "resources"));
			// An own trade on its way in_resources holds what the partner sends back.
			Map<String, Object> back = mine && !returning && m.get("trade_in") != null ? positive(map(m, "trade_in")) : new LinkedHashMap<String, Object>();
			out.add(obj("id", i(m.get("id")), "primary_type", returning ? "r" : mine ? m.get("type") : "s",
					"out_resources", mine ? res : new LinkedHashMap<String, Object>(), "in_resources", mine ? back : res,
					"out_merchants", mine ? i(m.get("merchants")) : 0, "end_time", State.time(end),
					"duration", State.interval(Math.max(0, end - state.now()) / 1000),
					"origin_name", from == null ? "" : from.get("name"), "origin_coords", from == null ? "" : Village.coords(from),
					"target_name", to == null ? "" : to.get("name"), "target_coords", to == null ? "" : Village.coords(to)));
		}
		return out;
	}

	// ---- rally --------------------------------------------------------------------------------------------

	/**
	 * Sends troops from the current city: rally_key "a" (attack) or "s" (support), coords "x,y",
	 * troops as a list in the rally point's order (t_sf, t_sw, t_a, t_sc, t_lc, t_hc, t_r, t_c, t_n)
	 * or as a map {t_xx: n}.
	 */
	static Map<String, Object> sendTroops(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		String type = s(request.get("rally_key"));
		if (!type.equals("a") && !type.equals("s")) {
			throw new ApiError("Choose attack or support.");
		}
		String[] xy = s(request.get("coords")).split(",");
		Map<String, Object> target = xy.length == 2 ? state.villageAt(s(v.get("wid")), i(xy[0].trim()), i(xy[1].trim())) : null;
		if (target == null) {
			throw new ApiError("There is no city at those coordinates.");
		}
		if (target == v) {
			throw new ApiError("Your troops are already in this city.");
		}
		if (type.equals("a") && state.userById(target.get("owner")) != null
				&& StoreApi.isSubscribed(state, state.userById(target.get("owner")), StoreApi.SUB_TRUCE)) {
			throw new ApiError("This city is under a truce.");
		}
		String[] order = { "t_sf", "t_sw", "t_a", "t_sc", "t_lc", "t_hc", "t_r", "t_c", "t_n" };
		Map<String, Object> units = new LinkedHashMap<String, Object>();
		Object troops = request.get("troops");
		for (int k = 0; k < order.length; k++) {
			int n = troops instanceof List ? (k < ((List<?>) troops).size() ? i(((List<?>) troops).get(k)) : 0)
					: troops instanceof Map ? i(cast(troops).get(order[k])) : 0;
			if (n < 0 || n > i(map(v, "troops").get(order[k]))) {
				throw new ApiError("You do not have that many " + Rules.TROOPS.get(order[k]).name + "s.");
			}
			if (n > 0) {
				units.put(order[k], n);
			}
		}
		if (units.isEmpty()) {
			throw new ApiError("Choose troops to send.");
		}
		for (Map.Entry<String, Object> e : units.entrySet()) {
			map(v, "troops").put(e.getKey(), i(map(v, "troops").get(e.getKey())) - i(e.getValue()));
		}
		long travel = troopTravel(units, v, target);
		Map<String, Object> m = obj("id", state.nextId(), "wid", v.get("wid"), "kind", "troops", "type", type, "from", i(v.get("id")),
				"to", i(target.get("id")), "units", units, "start_ms", state.now(), "arrive_ms", state.now() + travel, "status", "going");
		if (request.get("ballista_target") != null) {
			m.put("ballista_target", s(request.get("ballista_target")));
		}
		list(state.data(), "movements").add(m);
		Map<String, Object> defender = state.userById(target.get("owner"));
		if (defender != null && !defender.equals(state.userById(v.get("owner")))) {
			Village.notify(state, defender, type.equals("a") ? "attack" : "support",
					(type.equals("a") ? "Attack on " : "Support for ") + target.get("name") + " from " + v.get("name"), "", null);
		}
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", (type.equals("a") ? "Your troops march on " : "Your troops set out to support ") + target.get("name") + ".");
		return r;
	}

	/** Calls back an own movement within its cancel window: the troops turn around. */
	static Map<String, Object> cancelRally(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		for (Map<String, Object> m : movements(state)) {
			if (s(m.get("id")).equals(s(request.get("assignment_id"))) && s(m.get("from")).equals(s(v.get("id")))) {
				long until = Math.min(l(m.get("start_ms")) + CANCEL_WINDOW * 1000L, l(m.get("arrive_ms")));
				if (!"going".equals(m.get("status")) || until <= state.now()) {
					throw new ApiError("These troops can no longer be called back.");
				}
				m.put("status", "returning");
				m.put("return_ms", state.now() + (state.now() - l(m.get("start_ms"))));
				Map<String, Object> r = Village.full(state, request, v);
				r.put("Success", "Your troops turn back.");
				return r;
			}
		}
		throw new ApiError("These troops can no longer be called back.");
	}

	/**
	 * Ends support: support_type "ss" withdraws this city's troops from the cities in support_ids,
	 * "sr" sends the support stationed here back; ids are movement ids.
	 */
	static Map<String, Object> cancelSupport(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		boolean withdraw = "ss".equals(s(request.get("support_type")));
		Object ids = request.get("support_ids");
		List<String> wanted = new ArrayList<String>();
		if (ids instanceof List) {
			for (Object o : (List<?>) ids) {
				wanted.add(s(o));
			}
		} else if (ids != null) {
			for (String part : s(ids).replaceAll("[\\[\\]\\s]", "").split(",")) {
				wanted.add(part);
			}
		}
		int n = 0;
		for (Map<String, Object> m : movements(state)) {
			String side = withdraw ? s(m.get("from")) : s(m.get("to"));
			if ("stationed".equals(m.get("status")) && side.equals(s(v.get("id"))) && wanted.contains(s(m.get("id")))) {
				Map<String, Object> from = state.village(m.get("from"));
				Map<String, Object> to = state.village(m.get("to"));
				m.put("status", "returning");
				m.put("start_ms", state.now());
				m.put("return_ms", state.now() + (from == null || to == null ? 1000L : troopTravel(units(m), to, from)));
				n++;
			}
		}
		if (n == 0) {
			throw new ApiError("Choose the support to end.");
		}
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", withdraw ? "Your troops are on their way home." : "The support is sent home.");
		return r;
	}

	/** Battle simulator: sim_a_t_xx / sim_d_t_xx troops, sim_wall, sim_luck, sim_t_morale, sim_cat. */
	static Map<String, Object> simulator(State state, Map<String, Object> request) {
		Map<String, Object> attackers = new LinkedHashMap<String, Object>();
		Map<String, Object> defenders = new LinkedHashMap<String, Object>();
		for (String key : Rules.TROOPS.keySet()) {
			attackers.put(key, Math.max(0, i(request.get("sim_a_" + key))));
			defenders.put(key, Math.max(0, i(request.get("sim_d_" + key))));
		}
		int morale = request.get("sim_t_morale") == null || i(request.get("sim_t_morale")) <= 0 ? 100 : i(request.get("sim_t_morale"));
		int wall = Math.max(0, i(request.get("sim_wall")));
		Battle b = fight(attackers, defenders, wall, i(request.get("sim_luck")), morale);
		int ballistas = i(attackers.get("t_c")) - i(b.deadAttackers.get("t_c"));
		int cat = Math.max(0, i(request.get("sim_cat")));
		return obj("winner", b.attackerWins ? "sim_a" : "sim_d", "dead_attacking_units", b.deadAttackers, "dead_defending_units", b.deadDefenders,
				"resulting_wall_level", b.attackerWins ? b.wallAfter : wall, "resulting_cat_target_level", b.attackerWins ? Math.max(0, cat - ballistas / 8) : cat);
	}

	private static void useItem(Map<String, Object> user, String key) {
		Map<String, Object> items = map(user, "items");
		if (i(items.get(key)) <= 0) {
			throw new ApiError("You have none of this item. Buy one in the store.");
		}
		items.put(key, i(items.get(key)) - 1);
	}

	/** Uses a Troop Revealer on an incoming attack (assignment_id): its troops become visible. */
	static Map<String, Object> revealIncoming(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Village.tickWorld(state, state.wid(request));
		for (Map<String, Object> m : movements(state)) {
			Map<String, Object> to = state.village(m.get("to"));
			if (s(m.get("id")).equals(s(request.get("assignment_id"))) && to != null && s(to.get("owner")).equals(s(user.get("id")))
					&& "going".equals(m.get("status"))) {
				useItem(user, s(request.get("item_key")).isEmpty() ? "reveal_incoming_troops" : s(request.get("item_key")));
				m.put("revealed", 1);
				Map<String, Object> r = Village.full(state, request, to);
				r.put("Success", "The incoming troops are revealed.");
				return r;
			}
		}
		throw new ApiError("This attack has already arrived.");
	}

	/** Uses a City Revealer on a city (target_vid or coords): a spy report arrives at once. */
	static Map<String, Object> instantSpy(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		Map<String, Object> target = state.village(request.get("target_vid"));
		if (target == null && request.get("coords") != null) {
			String[] xy = s(request.get("coords")).split(",");
			target = xy.length == 2 ? state.villageAt(s(v.get("wid")), i(xy[0].trim()), i(xy[1].trim())) : null;
		}
		if (target == null) {
			throw new ApiError("There is no city there.");
		}
		useItem(user, "reveal_city");
		Map<String, Object> home = new LinkedHashMap<String, Object>();
		for (String key : Rules.TROOPS.keySet()) {
			home.put(key, i(map(target, "troops").get(key)));
		}
		int[] res = Village.resources(target);
		Map<String, Object> body = obj("report_type", "re_is", "report_subject", "Instant spy on " + target.get("name"),
				"report_time", State.time(state.now()), "attacking_char", charRef(state, v), "defending_char", charRef(state, target),
				"defending_village", villageRef(target), "defending_units", home,
				"spied_resources", obj("r_w", res[0], "r_c", res[1], "r_i", res[2]),
				"spied_buildings", new LinkedHashMap<String, Object>(map(target, "buildings")),
				"spied_units_out", new LinkedHashMap<String, Object>(troopsAway(state, target)));
		SocialApi.addReport(state, v, body, state.now());
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", "A spy report on " + target.get("name") + " is in your reports.");
		return r;
	}
}
