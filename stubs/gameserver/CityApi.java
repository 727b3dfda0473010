// Stand-in for the game server (not a rebuild of it): city actions of the plain local test
// server — construction, demolition, recruiting, research, speed-ups, renaming.
package gameserver;

import static gameserver.State.cast;
import static gameserver.State.i;
import static gameserver.State.l;
import static gameserver.State.list;
import static gameserver.State.map;
import static gameserver.State.obj;
import static gameserver.State.s;

import java.util.List;
import java.util.Map;

/**
 * Every action answers with the full city (as village/get), so the screens redraw from it.
 * Queues are sequential: a new entry starts when the last one of its queue ends.
 */
public final class CityApi {
	private CityApi() {
	}

	/** Construction queue length without / with the queue extender subscription. */
	public static final int QUEUE_LIMIT = 2, QUEUE_LIMIT_EXTENDED = 5;
	public static final int RESEARCH_QUEUE_LIMIT = 2;

	public static void register(GameServer s) {
		s.register("api/expand", CityApi::expand);
		s.register("api/demolish", CityApi::demolish);
		s.register("api/cancel_expand", CityApi::cancelExpand);
		s.register("api/change_village_name", CityApi::changeName);
		s.register("village/troops", CityApi::troops);
		s.register("api/recruit", CityApi::recruit);
		s.register("api/cancel_recruit", CityApi::cancelRecruit);
		s.register("village/rd", (state, request) -> Village.fullFor(state, request));
		s.register("api/research", CityApi::research);
		s.register("api/cancel_research", CityApi::cancelResearch);
		s.register("api/revoke", CityApi::revoke);
		s.register("village/speed_up", (state, request) -> Village.fullFor(state, request));
		s.register("api/speed_up", CityApi::speedUp);
		s.register("api/buy_and_apply", CityApi::buyAndApply);
	}

	private static Map<String, Object> village(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Village.tickWorld(state, s(v.get("wid")));
		return v;
	}

	private static Rules.Building building(Map<String, Object> request) {
		Rules.Building b = Rules.BUILDINGS.get(s(request.get("key")));
		if (b == null) {
			throw new ApiError("Unknown building.");
		}
		return b;
	}

	private static void checkQueueRoom(State state, Map<String, Object> v) {
		Map<String, Object> owner = state.userById(v.get("owner"));
		int limit = StoreApi.isSubscribed(state, owner, StoreApi.SUB_QUEUE_EXTENDER) ? QUEUE_LIMIT_EXTENDED : QUEUE_LIMIT;
		if (list(v, "queue_hq").size() >= limit) {
			Map<String, Object> e = GameServer.error("The construction queue is full.");
			e.put("reached_queue_limit", 1);
			throw new ApiError(e);
		}
	}

	static Map<String, Object> expand(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		Rules.Building b = building(request);
		String missing = Village.missing(v, b.prereqs);
		if (!missing.isEmpty()) {
			throw new ApiError(missing + ".");
		}
		int next = Village.plannedLevel(v, b.key) + 1;
		if (next > b.maxLevel) {
			throw new ApiError(b.name + " is at its maximum level.");
		}
		checkQueueRoom(state, v);
		int[] cost = b.cost(next);
		if (cost[3] > Village.populationCap(v) - Village.population(state, v)) {
			throw new ApiError("Not enough free people. Upgrade the Farm first.");
		}
		Village.pay(v, cost);
		int seconds = b.seconds(next, Village.level(v, "b_hq"));
		List<Object> queue = list(v, "queue_hq");
		queue.add(obj("assignment_id", state.nextId(), "key", b.key, "level", next, "is_upgrade", 1, "seconds", seconds,
				"end_ms", Village.queueEnd(state, queue) + seconds * 1000L, "cost", Village.listOf(cost[0], cost[1], cost[2])));
		return Village.full(state, request, v);
	}

	static Map<String, Object> demolish(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		Rules.Building b = building(request);
		if (Village.level(v, "b_hq") < 5) {
			throw new ApiError("Buildings can be demolished from City Hall level 5.");
		}
		int planned = Village.plannedLevel(v, b.key);
		if (planned <= (b.key.equals("b_hq") ? 1 : 0)) {
			throw new ApiError("This building cannot be demolished any more.");
		}
		checkQueueRoom(state, v);
		int seconds = b.seconds(planned, Village.level(v, "b_hq")) / 2;
		List<Object> queue = list(v, "queue_hq");
		queue.add(obj("assignment_id", state.nextId(), "key", b.key, "level", planned - 1, "is_upgrade", 0, "seconds", seconds,
				"end_ms", Village.queueEnd(state, queue) + seconds * 1000L));
		return Village.full(state, request, v);
	}

	/** Cancels a construction; an upgrade's resources come back. Later entries move up. */
	static Map<String, Object> cancelExpand(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		Object id = request.get("assignment_id");
		List<Object> queue = list(v, "queue_hq");
		Map<String, Object> entry = null;
		for (Object o : queue) {
			if (s(cast(o).get("assignment_id")).equals(s(id))) {
				entry = cast(o);
			}
		}
		if (entry == null) {
			throw new ApiError("This construction has already finished.");
		}
		// A later entry of the same building depends on this one, so it goes too.
		for (Object o : queue.toArray()) {
			Map<String, Object> q = cast(o);
			if (q.get("key").equals(entry.get("key")) && i(q.get("level")) * sign(q) > i(entry.get("level")) * sign(entry) && q != entry) {
				refundAndRemove(state, v, queue, q);
			}
		}
		refundAndRemove(state, v, queue, entry);
		return Village.full(state, request, v);
	}

	private static int sign(Map<String, Object> q) {
		return i(q.get("is_upgrade")) > 0 ? 1 : -1;
	}

	private static void refundAndRemove(State state, Map<String, Object> v, List<Object> queue, Map<String, Object> q) {
		Village.removeFromQueue(state, queue, q.get("assignment_id"));
		List<Object> cost = list(q, "cost");
		if (cost.size() == 3) {
			Village.add(v, i(cost.get(0)), i(cost.get(1)), i(cost.get(2)));
		}
	}

	/** Cities per page of the portal's city list (PortalActivity.CITIES_PER_PAGE). */
	public static final int OVERVIEWS_PER_PAGE = 10;

	/**
	 * The portal's city list, sent with a village/get that carries "overviews_page": that page of
	 * the player's cities in this world ("new_overviews", by id) and their total points.
	 */
	static void putOverviews(State state, Map<String, Object> request, Map<String, Object> v, Map<String, Object> r) {
		List<Map<String, Object>> mine = state.villagesOf(v.get("owner"), s(v.get("wid")));
		int page = i(request.get("overviews_page"));
		Map<String, Object> overviews = new java.util.LinkedHashMap<String, Object>();
		int total = 0;
		for (int k = 0; k < mine.size(); k++) {
			Map<String, Object> c = mine.get(k);
			total += Village.points(c);
			if (k / OVERVIEWS_PER_PAGE == page) {
				overviews.put(s(c.get("id")), obj("village", obj("id", i(c.get("id")), "city_name", c.get("name"), "coords", Village.coords(c),
						"continent", Integer.toString(Village.continent(c)), "points", Integer.toString(Village.points(c))),
						"num_incoming_attacks_current", MarketRallyApi.incomingAttacksOn(state, c)));
			}
		}
		r.put("new_overviews", overviews);
		r.put("total_points", total);
	}

	/** Renames the city: free the first time, then for gold. */
	static Map<String, Object> changeName(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		String name = s(request.get("name")).trim();
		if (name.length() < 3 || name.length() > 24) {
			throw new ApiError("A city name must have 3 to 24 characters.");
		}
		if (i(v.get("name_changed")) > 0) {
			Map<String, Object> user = state.userById(v.get("owner"));
			StoreApi.spendGold(user, StoreApi.CITY_RENAME_GOLD);
		}
		v.put("name", name);
		v.put("name_changed", 1);
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", "Your city is now called " + name + ".");
		return r;
	}

	/** The recruit screen: the city plus what each building can recruit. */
	static Map<String, Object> troops(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		Map<String, Object> r = Village.full(state, request, v);
		r.put("troops", Village.recruitable(v));
		return r;
	}

	/** Recruits "recruit_&lt;vid&gt;_&lt;troop key&gt;" units; each kind is a queue entry of its building. */
	static Map<String, Object> recruit(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		String prefix = "recruit_" + s(v.get("id")) + "_";
		int free = Village.populationCap(v) - Village.population(state, v);
		int[] total = new int[4];
		Map<Rules.Troop, Integer> wanted = new java.util.LinkedHashMap<Rules.Troop, Integer>();
		for (Map.Entry<String, Object> e : request.entrySet()) {
			if (e.getKey().startsWith(prefix) && i(e.getValue()) > 0) {
				Rules.Troop t = Rules.TROOPS.get(e.getKey().substring(prefix.length()));
				if (t == null) {
					throw new ApiError("Unknown unit.");
				}
				if (!Village.canRecruit(v, t)) {
					throw new ApiError(t.name + "s cannot be recruited yet.");
				}
				int n = i(e.getValue());
				wanted.put(t, n);
				total[0] += t.wood * n;
				total[1] += t.clay * n;
				total[2] += t.iron * n;
				total[3] += t.people * n;
			}
		}
		if (wanted.isEmpty()) {
			throw new ApiError("Choose how many units to recruit.");
		}
		if (total[3] > free) {
			throw new ApiError("Not enough free people. Upgrade the Farm first.");
		}
		Village.pay(v, total);
		for (Map.Entry<Rules.Troop, Integer> e : wanted.entrySet()) {
			Rules.Troop t = e.getKey();
			List<Object> queue = list(map(v, "queue_troops"), t.building);
			long start = state.now();
			for (Object o : queue) {
				Map<String, Object> q = cast(o);
				start = Math.max(start, l(q.get("start_ms")) + l(q.get("seconds")) * 1000L * i(q.get("num_units")));
			}
			queue.add(obj("assignment_id", state.nextId(), "key", t.key, "num_units", e.getValue(), "done", 0, "seconds", t.seconds,
					"start_ms", start));
		}
		Map<String, Object> r = Village.full(state, request, v);
		r.put("troops", Village.recruitable(v));
		return r;
	}

	/** Cancels the units of a recruit entry that are not done yet; their cost comes back. */
	static Map<String, Object> cancelRecruit(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		Object id = request.get("assignment_id");
		for (String tb : Village.TROOP_BUILDINGS) {
			List<Object> queue = list(map(v, "queue_troops"), tb);
			for (int k = 0; k < queue.size(); k++) {
				Map<String, Object> q = cast(queue.get(k));
				if (s(q.get("assignment_id")).equals(s(id))) {
					Rules.Troop t = Rules.TROOPS.get(s(q.get("key")));
					int left = i(q.get("num_units")) - i(q.get("done"));
					Village.add(v, t.wood * left, t.clay * left, t.iron * left);
					queue.remove(k);
					rechain(state, queue);
					Map<String, Object> r = Village.full(state, request, v);
					r.put("troops", Village.recruitable(v));
					return r;
				}
			}
		}
		throw new ApiError("These units have already been recruited.");
	}

	/** Chains a recruit queue again after a removal: each entry starts when the one before ends. */
	static void rechain(State state, List<Object> queue) {
		long prev = state.now();
		for (int j = 0; j < queue.size(); j++) {
			Map<String, Object> q = cast(queue.get(j));
			boolean running = j == 0 && (i(q.get("done")) > 0 || l(q.get("start_ms")) <= prev);
			if (!running) {
				q.put("start_ms", prev);
			}
			prev = l(q.get("start_ms")) + l(q.get("seconds")) * 1000L * i(q.get("num_units"));
		}
	}

	private static String researchKey(Map<String, Object> request) {
		String key = s(request.get("key"));
		if (!Rules.RESEARCH.containsKey(key)) {
			throw new ApiError("Unknown research.");
		}
		return key;
	}

	/** Research points in use: research levels reached or queued. */
	static int usedPoints(Map<String, Object> v) {
		int used = 0;
		for (String key : Rules.RESEARCH.keySet()) {
			used += Village.plannedResearch(v, key);
		}
		return used;
	}

	static Map<String, Object> research(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		String key = researchKey(request);
		Rules.Troop t = Rules.TROOPS.get(Rules.RESEARCH.get(key));
		String missing = Village.missing(v, t.prereqs);
		if (!missing.isEmpty()) {
			throw new ApiError(missing + ".");
		}
		if (Village.level(v, "b_s") < 1) {
			throw new ApiError("Build a Forge first.");
		}
		int next = Village.plannedResearch(v, key) + 1;
		if (next > Rules.RESEARCH_MAX_LEVEL) {
			throw new ApiError(t.name + " research is complete.");
		}
		if (usedPoints(v) >= Village.level(v, "b_s") * 2) {
			throw new ApiError("No research points left. Upgrade the Forge.");
		}
		List<Object> queue = list(v, "queue_research");
		if (queue.size() >= RESEARCH_QUEUE_LIMIT) {
			throw new ApiError("The research queue is full.");
		}
		int[] cost = Rules.researchCost(key, next);
		Village.pay(v, cost);
		int seconds = Rules.researchSeconds(key, next);
		queue.add(obj("assignment_id", state.nextId(), "key", key, "level", next, "is_upgrade", 1, "seconds", seconds,
				"end_ms", Village.queueEnd(state, queue) + seconds * 1000L, "cost", Village.listOf(cost[0], cost[1], cost[2])));
		return Village.full(state, request, v);
	}

	static Map<String, Object> cancelResearch(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		List<Object> queue = list(v, "queue_research");
		Map<String, Object> removed = Village.removeFromQueue(state, queue, request.get("assignment_id"));
		if (removed == null) {
			throw new ApiError("This research has already finished.");
		}
		List<Object> cost = list(removed, "cost");
		if (cost.size() == 3) {
			Village.add(v, i(cost.get(0)), i(cost.get(1)), i(cost.get(2)));
		}
		// Queued levels above the cancelled one of the same research cannot stand alone.
		for (Object o : queue.toArray()) {
			Map<String, Object> q = cast(o);
			if (q.get("key").equals(removed.get("key")) && i(q.get("level")) > i(removed.get("level"))) {
				Village.removeFromQueue(state, queue, q.get("assignment_id"));
				List<Object> c = list(q, "cost");
				if (c.size() == 3) {
					Village.add(v, i(c.get(0)), i(c.get(1)), i(c.get(2)));
				}
			}
		}
		return Village.full(state, request, v);
	}

	/** Gives back one research level (frees its point) after half the research time. */
	static Map<String, Object> revoke(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		String key = researchKey(request);
		List<Object> queue = list(v, "queue_research");
		if (!queue.isEmpty()) {
			throw new ApiError("Research can be revoked only while nothing is being researched.");
		}
		int level = i(map(v, "research").get(key));
		if (level <= 0) {
			throw new ApiError("Nothing to revoke.");
		}
		int seconds = Rules.researchSeconds(key, level) / 2;
		queue.add(obj("assignment_id", state.nextId(), "key", key, "level", level - 1, "is_upgrade", 0, "seconds", seconds,
				"end_ms", state.now() + seconds * 1000L));
		return Village.full(state, request, v);
	}

	/** The queue entry (construction, research or recruit) with this id in the village, or null. */
	static List<Object> queueOf(Map<String, Object> v, Object id) {
		for (List<Object> queue : allQueues(v)) {
			for (Object o : queue) {
				if (s(cast(o).get("assignment_id")).equals(s(id))) {
					return queue;
				}
			}
		}
		return null;
	}

	private static List<List<Object>> allQueues(Map<String, Object> v) {
		List<List<Object>> all = new java.util.ArrayList<List<Object>>();
		all.add(list(v, "queue_hq"));
		all.add(list(v, "queue_research"));
		for (String tb : Village.TROOP_BUILDINGS) {
			all.add(list(map(v, "queue_troops"), tb));
		}
		return all;
	}

	/** Uses an owned speed-up item on a queue entry: it and the entries after it finish sooner. */
	static Map<String, Object> speedUp(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		Map<String, Object> user = state.userById(v.get("owner"));
		String item = s(request.get("item_key"));
		StoreApi.SpeedUp su = StoreApi.speedUp(item);
		Map<String, Object> owned = map(user, "speed_ups");
		if (i(owned.get(item)) <= 0) {
			throw new ApiError("You have no " + su.name + " left.");
		}
		apply(state, v, request.get("assignment_id"), su);
		owned.put(item, i(owned.get(item)) - 1);
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", su.name + " used.");
		return r;
	}

	/** Buys a speed-up item for gold and uses it at once. */
	static Map<String, Object> buyAndApply(State state, Map<String, Object> request) {
		Map<String, Object> v = village(state, request);
		Map<String, Object> user = state.userById(v.get("owner"));
		StoreApi.SpeedUp su = StoreApi.speedUp(s(request.get("item_key")));
		if (queueOf(v, request.get("assignment_id")) == null) {
			throw new ApiError("This has already finished.");
		}
		StoreApi.spendGold(user, su.cost);
		apply(state, v, request.get("assignment_id"), su);
		Map<String, Object> r = Village.full(state, request, v);
		r.put("Success", su.name + " used.");
		return r;
	}

	private static void apply(State state, Map<String, Object> v, Object id, StoreApi.SpeedUp su) {
		List<Object> queue = queueOf(v, id);
		if (queue == null) {
			throw new ApiError("This has already finished.");
		}
		for (Object o : queue) {
			Map<String, Object> q = cast(o);
			if (s(q.get("assignment_id")).equals(s(id))) {
				if (i(q.get("has_used_speedup")) > 0) {
					throw new ApiError("A speed up was already used on this.");
				}
				q.put("has_used_speedup", 1);
			}
		}
		Village.shorten(queue, id, su.minutes * 60L, state.now());
		Village.tick(state, v);
	}
}
