// Stand-in for the game server (not a rebuild of it): city bookkeeping of the plain local test
// server — time progress of a village (resources, queues) and the city keys of each reply.
package gameserver;

import static gameserver.State.cast;
import static gameserver.State.i;
import static gameserver.State.l;
import static gameserver.State.d;
import static gameserver.State.list;
import static gameserver.State.map;
import static gameserver.State.obj;
import static gameserver.State.s;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A village in the data file keeps: id, wid, owner, name, x, y, loyalty, buildings {key: level},
 * resources {r_w, r_c, r_i} (may be fractional), res_time (ms; 0 = now), troops {t_xx: n} (own
 * troops at home), research {rd_xx: level}, queue_hq [..], queue_troops {b_b: [..] ..},
 * queue_research [..], name_changed (0/1). Queue entries keep end_ms (absolute) and seconds.
 */
public final class Village {
	private Village() {
	}

	public static final String[] TROOP_BUILDINGS = { "b_b", "b_st", "b_wo", "b_a" };

	// ---- levels and derived numbers ------------------------------------------------------------

	public static int level(Map<String, Object> v, String building) {
		return i(map(v, "buildings").get(building));
	}

	/** Level a building will have once its queued upgrades/demolitions are done. */
	public static int plannedLevel(Map<String, Object> v, String building) {
		int level = level(v, building);
		for (Object o : list(v, "queue_hq")) {
			Map<String, Object> q = cast(o);
			if (building.equals(q.get("key"))) {
				level = i(q.get("level"));
			}
		}
		return level;
	}

	public static int capacity(Map<String, Object> v) {
		return Rules.warehouseCapacity(level(v, "b_wh"));
	}

	public static int populationCap(Map<String, Object> v) {
		return Rules.populationCap(level(v, "b_f"));
	}

	/** People used by buildings (incl. queued levels) and by troops (home, away and queued). */
	public static int population(State state, Map<String, Object> v) {
		int pop = 0;
		for (Rules.Building b : Rules.BUILDINGS.values()) {
			int planned = plannedLevel(v, b.key);
			for (int lv = 1; lv <= planned; lv++) {
				pop += b.cost(lv)[3];
			}
		}
		for (Map.Entry<String, Integer> e : ownTroops(state, v).entrySet()) {
			pop += e.getValue() * Rules.TROOPS.get(e.getKey()).people;
		}
		for (String tb : TROOP_BUILDINGS) {
			for (Object o : list(map(v, "queue_troops"), tb)) {
				Map<String, Object> q = cast(o);
				Rules.Troop t = Rules.TROOPS.get(s(q.get("key")));
				pop += (i(q.get("num_units")) - i(q.get("done"))) * (t == null ? 0 : t.people);
			}
		}
		return pop;
	}

	public static int points(Map<String, Object> v) {
		int points = 0;
		for (Object lv : map(v, "buildings").values()) {
			points += i(lv) * 8;
		}
		return points;
	}

	public static Map<String, Object> production(Map<String, Object> v) {
		return obj("r_w", Rules.production(level(v, "b_w")), "r_c", Rules.production(level(v, "b_c")), "r_i", Rules.production(level(v, "b_i")));
	}

	public static int continent(Map<String, Object> v) {
		int x = i(v.get("x")), y = i(v.get("y"));
		return x / 100 + (y / 100) * 10;
	}

	public static String coords(Map<String, Object> v) {
		return i(v.get("x")) + "," + i(v.get("y"));
	}

	/** Own troops: at home plus those away on movements (rally). */
	public static Map<String, Integer> ownTroops(State state, Map<String, Object> v) {
		Map<String, Integer> total = new LinkedHashMap<String, Integer>();
		for (String key : Rules.TROOPS.keySet()) {
			total.put(key, i(map(v, "troops").get(key)));
		}
		for (Map.Entry<String, Integer> e : MarketRallyApi.troopsAway(state, v).entrySet()) {
			total.put(e.getKey(), total.get(e.getKey()) + e.getValue());
		}
		return total;
	}

	// ---- resources -------------------------------------------------------------------------

	public static int[] resources(Map<String, Object> v) {
		Map<String, Object> r = map(v, "resources");
		return new int[] { (int) d(r.get("r_w")), (int) d(r.get("r_c")), (int) d(r.get("r_i")) };
	}

	public static boolean canPay(Map<String, Object> v, int[] cost) {
		int[] have = resources(v);
		return have[0] >= cost[0] && have[1] >= cost[1] && have[2] >= cost[2];
	}

	/** Takes wood, clay, iron (cost[0..2]); error when there is not enough. */
	public static void pay(Map<String, Object> v, int[] cost) {
		if (!canPay(v, cost)) {
			throw new ApiError("Not enough resources.");
		}
		add(v, -cost[0], -cost[1], -cost[2]);
	}

	/** Adds resources (negative takes), capped at the warehouse. */
	public static void add(Map<String, Object> v, double wood, double clay, double iron) {
		Map<String, Object> r = map(v, "resources");
		int cap = capacity(v);
		r.put("r_w", Math.max(0, Math.min(cap, d(r.get("r_w")) + wood)));
		r.put("r_c", Math.max(0, Math.min(cap, d(r.get("r_c")) + clay)));
		r.put("r_i", Math.max(0, Math.min(cap, d(r.get("r_i")) + iron)));
	}

	// ---- time progress -----------------------------------------------------------------------

	/** Brings every village of the world up to now (resources, finished queues, movements). */
	public static void tickWorld(State state, String wid) {
		for (Object o : new ArrayList<Object>(state.villages().values())) {
			Map<String, Object> v = cast(o);
			if (wid == null || wid.equals(s(v.get("wid")))) {
				tick(state, v);
			}
		}
		MarketRallyApi.tick(state);
	}

	/** Brings one village up to now. */
	public static void tick(State state, Map<String, Object> v) {
		long now = state.now();
		long last = l(v.get("res_time"));
		if (last == 0 || last > now) {
			last = now;
		}
		// Resources accrue piecewise, so a building finished in between produces from its end on.
		List<Object> hq = list(v, "queue_hq");
		while (!hq.isEmpty() && l(cast(hq.get(0)).get("end_ms")) <= now) {
			Map<String, Object> q = cast(hq.remove(0));
			long end = l(q.get("end_ms"));
			accrue(v, last, end);
			last = end;
			map(v, "buildings").put(s(q.get("key")), i(q.get("level")));
		}
		accrue(v, last, now);
		v.put("res_time", now);

		for (String tb : TROOP_BUILDINGS) {
			List<Object> tq = list(map(v, "queue_troops"), tb);
			while (!tq.isEmpty()) {
				Map<String, Object> q = cast(tq.get(0));
				long each = l(q.get("seconds")) * 1000L;
				int total = i(q.get("num_units"));
				int done = (int) Math.min(total, (now - l(q.get("start_ms"))) / Math.max(each, 1));
				int already = i(q.get("done"));
				if (done > already) {
					Map<String, Object> troops = map(v, "troops");
					troops.put(s(q.get("key")), i(troops.get(s(q.get("key")))) + done - already);
					q.put("done", done);
				}
				if (done < total) {
					break;
				}
				tq.remove(0);
			}
		}

		List<Object> rq = list(v, "queue_research");
		while (!rq.isEmpty() && l(cast(rq.get(0)).get("end_ms")) <= now) {
			Map<String, Object> q = cast(rq.remove(0));
			map(v, "research").put(s(q.get("key")), i(q.get("level")));
		}
	}

	private static void accrue(Map<String, Object> v, long from, long to) {
		if (to <= from) {
			return;
		}
		double hours = (to - from) / 3600000.0;
		Map<String, Object> p = production(v);
		add(v, i(p.get("r_w")) * hours, i(p.get("r_c")) * hours, i(p.get("r_i")) * hours);
	}

	/** End of the last entry of a sequential queue, or now when it is empty. */
	public static long queueEnd(State state, List<Object> queue) {
		long end = state.now();
		for (Object o : queue) {
			end = Math.max(end, l(cast(o).get("end_ms")));
		}
		return end;
	}

	/**
	 * Shortens a sequential queue: the entry with this id finishes `seconds` earlier, and so does
	 * every entry after it. Returns false when no entry has the id.
	 */
	public static boolean shorten(List<Object> queue, Object id, long seconds, long now) {
		boolean found = false;
		for (Object o : queue) {
			Map<String, Object> q = cast(o);
			if (!found && s(q.get("assignment_id")).equals(s(id))) {
				found = true;
			}
			if (found) {
				if (q.containsKey("end_ms")) {
					q.put("end_ms", Math.max(now, l(q.get("end_ms")) - seconds * 1000L));
				}
				if (q.containsKey("start_ms")) {
					q.put("start_ms", l(q.get("start_ms")) - seconds * 1000L);
				}
			}
		}
		return found;
	}

	/** Removes the entry with this id and moves the later ones forward by its length. */
	public static Map<String, Object> removeFromQueue(State state, List<Object> queue, Object id) {
		Map<String, Object> removed = null;
		long gap = 0;
		long now = state.now();
		for (Iterator<Object> it = queue.iterator(); it.hasNext();) {
			Map<String, Object> q = cast(it.next());
			if (removed == null && s(q.get("assignment_id")).equals(s(id))) {
				removed = q;
				long start = Math.max(now, l(q.get("end_ms")) - l(q.get("seconds")) * 1000L);
				gap = l(q.get("end_ms")) - start;
				it.remove();
			} else if (removed != null) {
				q.put("end_ms", l(q.get("end_ms")) - gap);
				if (q.containsKey("start_ms")) {
					q.put("start_ms", l(q.get("start_ms")) - gap);
				}
			}
		}
		return removed;
	}

	// ---- replies ------------------------------------------------------------------------------

	/** The player-wide keys every in-world reply carries (user, gold, mail flags, guild, ...). */
	public static Map<String, Object> common(State state, Map<String, Object> request, Map<String, Object> user, String wid) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("current_server_time", State.time(state.now()));
		r.put("user", obj("login", user.get("login"), "user_id", user.get("id"), "email", s(user.get("email")), "email_validated", i(user.get("email_validated"))));
		r.put("has_edited_login", i(user.get("has_edited_login")));
		r.put("gold", obj("amount_owned", i(user.get("gold"))));
		r.put("tutorial_complete", i(user.get("tutorial_complete")));
		if (wid != null) {
			List<Object> ids = new ArrayList<Object>();
			for (Map<String, Object> mine : state.villagesOf(user.get("id"), wid)) {
				ids.add(i(mine.get("id")));
			}
			r.put("villages", ids);
			r.put("new_mail", SocialApi.unreadMail(state, user, wid));
			r.put("new_report", SocialApi.unreadReports(state, user, wid));
			r.put("num_incoming_attacks", MarketRallyApi.incomingAttacks(state, user, wid));
			SocialApi.putGuildInfo(state, user, wid, r);
			StoreApi.putPlayerItems(state, user, wid, r);
		}
		putNotifications(state, request, user, r);
		return r;
	}

	private static void putNotifications(State state, Map<String, Object> request, Map<String, Object> user, Map<String, Object> r) {
		int since = i(request.get("last_notification_poll"));
		int now = (int) (state.now() / 1000);
		List<Object> fresh = new ArrayList<Object>();
		for (Object o : list(user, "notifications")) {
			Map<String, Object> n = cast(o);
			if (i(n.get("created_at")) > since) {
				fresh.add(n);
			}
		}
		r.put("last_notification_poll", now);
		r.put("notifications", fresh);
	}

	/** Adds a notification for a user (shown in the notifications screen). */
	public static void notify(State state, Map<String, Object> user, String category, String text, String attribute, Object attributeData) {
		list(user, "notifications").add(obj("id", state.nextId(), "text", text, "image", category + "_icon", "category", category,
				"attribute", attribute, "attribute_data", attributeData, "created_at", (int) (state.now() / 1000)));
	}

	/** Everything of the current village that the city screens read (CityModel and adapters). */
	public static Map<String, Object> city(State state, Map<String, Object> v) {
		tick(state, v);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("village", obj("id", i(v.get("id")), "city_name", v.get("name"), "coords", coords(v), "continent", Integer.toString(continent(v)),
				"points", Integer.toString(points(v))));
		r.put("loyalty", i(v.get("loyalty")));
		r.put("resources", obj("r_w", resources(v)[0], "r_c", resources(v)[1], "r_i", resources(v)[2]));
		r.put("resources_production", production(v));
		r.put("resources_capacity", capacity(v));
		r.put("max_population", populationCap(v));
		r.put("current_population", population(state, v));
		r.put("has_free_name_change", i(v.get("name_changed")));
		// Beginner's protection: until "protection_end_ms" the city cannot be attacked.
		boolean protectedCity = State.l(v.get("protection_end_ms")) > state.now();
		r.put("beginners_protection_on", protectedCity ? 1 : 0);
		if (protectedCity) {
			r.put("beginners_protection_end_date", State.time(State.l(v.get("protection_end_ms"))));
		}
		r.put("can_demolish", level(v, "b_hq") >= 5 ? 1 : 0);

		Map<String, Object> levels = new LinkedHashMap<String, Object>();
		Map<String, Object> details = new LinkedHashMap<String, Object>();
		List<Object> buildings = new ArrayList<Object>();
		for (Rules.Building b : Rules.BUILDINGS.values()) {
			levels.put(b.key, level(v, b.key));
			details.put(b.key, buildingDetails(b));
			buildings.add(building(v, b));
		}
		// building_details goes before buildings: the client resolves buildings against it.
		r.put("building_details", details);
		r.put("building_levels", levels);
		r.put("buildings", buildings);

		r.put("queue_hq", hqQueue(state, v));
		Map<String, Object> troopQueues = new LinkedHashMap<String, Object>();
		for (String tb : TROOP_BUILDINGS) {
			troopQueues.put(tb, troopQueue(state, v, tb));
		}
		r.put("queue_troops", troopQueues);
		r.put("queue_research", researchQueue(state, v));
		r.put("queue_market", MarketRallyApi.marketQueue(state, v));
		r.put("queue_rally", MarketRallyApi.rallyQueue(state, v));
		r.put("num_incoming_attacks_current", MarketRallyApi.incomingAttacksOn(state, v));
		r.put("num_incoming_merchants", MarketRallyApi.incomingMerchants(state, v));

		Map<String, Object> home = new LinkedHashMap<String, Object>();
		for (String key : Rules.TROOPS.keySet()) {
			home.put(key, i(map(v, "troops").get(key)));
		}
		r.put("troops_in_village", home);
		r.put("troops_total", new LinkedHashMap<String, Object>(ownTroops(state, v)));
		r.put("support", MarketRallyApi.support(state, v));
		// Minutes per field of each troop type (the rally point's travel times).
		Map<String, Object> speed = new LinkedHashMap<String, Object>();
		for (Rules.Troop t : Rules.TROOPS.values()) {
			speed.put(t.key, t.speed);
		}
		r.put("speed", speed);

		r.put("research_details", researchDetails(state, v));
		r.put("research", research(state, v));
		r.put("flag_research", Rules.RESEARCH_MAX_LEVEL);
		r.put("can_revoke", canRevoke(v) ? 1 : 0);
		r.put("market_info", MarketRallyApi.marketInfo(state, v));
		Map<String, Object> academy = new LinkedHashMap<String, Object>();
		for (Object o : list(recruitable(v), "b_a")) {
			academy.put(s(cast(o).get("key")), o);
		}
		r.put("academy", academy);
		// The recruit screen lays itself out from the city data it already has.
		r.put("troops", recruitable(v));
		return r;
	}

	/** The full reply of village/get: common keys plus the city. */
	public static Map<String, Object> full(State state, Map<String, Object> request, Map<String, Object> v) {
		Map<String, Object> user = state.userById(v.get("owner"));
		String wid = s(v.get("wid"));
		tickWorld(state, wid);
		Map<String, Object> r = common(state, request, user, wid);
		r.putAll(city(state, v));
		r.put("subscriptions", StoreApi.subscriptions(state, user));
		return r;
	}

	/** Shortcut for handlers: the requester's current village, brought up to date, full reply. */
	public static Map<String, Object> fullFor(State state, Map<String, Object> request) {
		return full(state, request, state.myVillage(request));
	}

	// ---- pieces -------------------------------------------------------------------------------

	private static Map<String, Object> buildingDetails(Rules.Building b) {
		List<Object> rows = new ArrayList<Object>();
		for (int lv = 1; lv <= Math.min(b.maxLevel, 5); lv++) {
			int[] c = b.cost(lv);
			rows.add(obj("Level " + lv, c[0] + " / " + c[1] + " / " + c[2]));
		}
		List<Object> tables = new ArrayList<Object>();
		tables.add(obj("header", "Cost (wood / clay / iron)", "table", rows));
		return obj("max_level", b.maxLevel, "building_details", b.description, "tables", tables);
	}

	/** Missing prerequisites as text, or "" when all are met. */
	public static String missing(Map<String, Object> v, Map<String, Integer> prereqs) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> e : prereqs.entrySet()) {
			if (level(v, e.getKey()) < e.getValue()) {
				sb.append(sb.length() == 0 ? "Requires " : ", ").append(Rules.BUILDINGS.get(e.getKey()).name).append(" level ").append(e.getValue());
			}
		}
		return sb.toString();
	}

	private static Map<String, Object> building(Map<String, Object> v, Rules.Building b) {
		int level = level(v, b.key);
		int planned = plannedLevel(v, b.key);
		int next = planned >= b.maxLevel ? -1 : planned + 1;
		int[] cost = b.cost(next < 0 ? planned : next);
		int hq = level(v, "b_hq");
		int nextDemolish = planned <= (b.key.equals("b_hq") ? 1 : 0) ? -1 : planned - 1;
		String missing = missing(v, b.prereqs);
		Map<String, Object> m = obj("key", b.key, "name", b.name, "level", level, "next_level", next,
				"r_w", cost[0], "r_c", cost[1], "r_i", cost[2], "p_u", cost[3],
				"time", State.interval(b.seconds(next < 0 ? planned : next, hq)),
				"has_prereqs", missing.isEmpty() ? 1 : 0, "prereqs_string", missing,
				"time_demolish", State.interval(nextDemolish < 0 ? 0 : b.seconds(planned, hq) / 2),
				"next_level_demolish", nextDemolish);
		if (nextDemolish < 0) {
			m.put("prereq_string_demolish", "This building cannot be demolished any more.");
		}
		return m;
	}

	private static List<Object> hqQueue(State state, Map<String, Object> v) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : list(v, "queue_hq")) {
			Map<String, Object> q = cast(o);
			out.add(obj("assignment_id", i(q.get("assignment_id")), "key", q.get("key"), "name", Rules.BUILDINGS.get(s(q.get("key"))).name,
					"level", i(q.get("level")), "is_upgrade", i(q.get("is_upgrade")), "end_time", State.time(l(q.get("end_ms"))),
					"speedup_timespan", 0, "duration", listOf(State.interval(l(q.get("seconds")))),
					"has_used_speedup", i(q.get("has_used_speedup"))));
		}
		return out;
	}

	private static List<Object> troopQueue(State state, Map<String, Object> v, String building) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : list(map(v, "queue_troops"), building)) {
			Map<String, Object> q = cast(o);
			int left = i(q.get("num_units")) - i(q.get("done"));
			long end = l(q.get("start_ms")) + l(q.get("seconds")) * 1000L * i(q.get("num_units"));
			out.add(obj("id", i(q.get("assignment_id")), "assignment_id", i(q.get("assignment_id")), "key", q.get("key"),
					"num_units", left, "primary_type", Rules.TROOPS.get(s(q.get("key"))).name,
					"end_time", State.time(end), "duration", State.interval(l(q.get("seconds")) * left), "speedup_timespan", 0,
					"has_used_speedup", i(q.get("has_used_speedup"))));
		}
		return out;
	}

	private static List<Object> researchQueue(State state, Map<String, Object> v) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : list(v, "queue_research")) {
			Map<String, Object> q = cast(o);
			out.add(obj("assignment_id", i(q.get("assignment_id")), "key", q.get("key"), "name", researchName(s(q.get("key"))),
					"level", i(q.get("level")), "is_upgrade", 1, "end_time", State.time(l(q.get("end_ms"))),
					"speedup_timespan", 0, "duration", listOf(State.interval(l(q.get("seconds")))),
					"has_used_speedup", i(q.get("has_used_speedup"))));
		}
		return out;
	}

	public static String researchName(String key) {
		return Rules.TROOPS.get(Rules.RESEARCH.get(key)).name;
	}

	public static int plannedResearch(Map<String, Object> v, String key) {
		int level = i(map(v, "research").get(key));
		for (Object o : list(v, "queue_research")) {
			if (key.equals(cast(o).get("key"))) {
				level = i(cast(o).get("level"));
			}
		}
		return level;
	}

	private static boolean canRevoke(Map<String, Object> v) {
		for (Object lv : map(v, "research").values()) {
			if (i(lv) > 0) {
				return list(v, "queue_research").isEmpty();
			}
		}
		return false;
	}

	private static Map<String, Object> researchDetails(State state, Map<String, Object> v) {
		Map<String, Object> r = obj("allocated_points", CityApi.usedPoints(v), "max_points", level(v, "b_s") * 2,
				"description", "Each Forge level gives two research points.");
		for (String key : Rules.RESEARCH.keySet()) {
			List<Object> rows = new ArrayList<Object>();
			for (int lv = 1; lv <= Rules.RESEARCH_MAX_LEVEL; lv++) {
				int[] c = Rules.researchCost(key, lv);
				List<Object> row = new ArrayList<Object>();
				row.add("Level " + lv);
				row.add(c[0] + " / " + c[1] + " / " + c[2]);
				rows.add(row);
			}
			List<Object> tables = new ArrayList<Object>();
			tables.add(obj("header", "Cost (wood / clay / iron)", "table", rows));
			r.put(key, obj("max_level", Rules.RESEARCH_MAX_LEVEL, "research_details", "Research to recruit " + researchName(key) + "s.", "tables", tables));
		}
		return r;
	}

	private static List<Object> research(State state, Map<String, Object> v) {
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<String, String> e : Rules.RESEARCH.entrySet()) {
			String key = e.getKey();
			Rules.Troop t = Rules.TROOPS.get(e.getValue());
			int level = i(map(v, "research").get(key));
			int planned = plannedResearch(v, key);
			boolean maxed = planned >= Rules.RESEARCH_MAX_LEVEL;
			int next = maxed ? -1 : planned + 1;
			int[] cost = Rules.researchCost(key, maxed ? planned : next);
			String missing = missing(v, t.prereqs);
			long seconds = Rules.researchSeconds(key, maxed ? planned : next);
			Map<String, Object> m = obj("key", key, "name", t.name, "level", level, "next_level", next, "max_level", maxed ? 1 : 0,
					"has_prereqs", missing.isEmpty() ? 1 : 0, "prereqs_string", missing,
					"gold", Rules.goldForSeconds(seconds), "time", State.interval(seconds), "image_key", t.key, "ref_key", t.building,
					"p_u", cost[3], "r_w", cost[0], "r_c", cost[1], "r_i", cost[2],
					"prereqs_string_revoke", level > 0 ? "" : "Nothing to revoke.", "time_revoke", State.interval(level > 0 ? seconds / 2 : 0),
					"next_level_revoke", level > 0 ? level - 1 : -1);
			out.add(m);
		}
		return out;
	}

	/** The recruit catalogue per building (village/troops): what can be recruited and its cost. */
	public static Map<String, Object> recruitable(Map<String, Object> v) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (String tb : TROOP_BUILDINGS) {
			r.put(tb, new ArrayList<Object>());
		}
		for (Rules.Troop t : Rules.TROOPS.values()) {
			String missing = missing(v, t.prereqs);
			if (missing.isEmpty() && level(v, t.building) < 1) {
				missing = "Requires " + Rules.BUILDINGS.get(t.building).name + " level 1";
			}
			String research = null;
			for (Map.Entry<String, String> e : Rules.RESEARCH.entrySet()) {
				if (e.getValue().equals(t.key)) {
					research = e.getKey();
				}
			}
			if (missing.isEmpty() && research != null && i(map(v, "research").get(research)) < 1) {
				missing = "Research " + t.name + "s in the Forge first";
			}
			Map<String, Object> m = obj("key", t.key, "name", t.name, "r_w", t.wood, "r_c", t.clay, "r_i", t.iron, "p_u", t.people,
					"time", State.interval(t.seconds), "prereqs_string", missing, "attack", t.attack, "defense", t.defense);
			if (missing.isEmpty()) {
				m.put("has_prereqs", 1);
			}
			list(r, t.building).add(m);
		}
		return r;
	}

	public static boolean canRecruit(Map<String, Object> v, Rules.Troop t) {
		for (Object o : list(recruitable(v), t.building)) {
			if (t.key.equals(cast(o).get("key"))) {
				return cast(o).containsKey("has_prereqs");
			}
		}
		return false;
	}

	public static List<Object> listOf(Object... items) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : items) {
			l.add(o);
		}
		return l;
	}
}
