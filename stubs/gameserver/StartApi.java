// Stand-in for the game server (not a rebuild of it): the start path of the plain local test
// server — api/init (worlds), api/init_world (join a world), village/get (the city), and what the
// intro, worlds and city screens post on the way.
package gameserver;

import static gameserver.State.cast;
import static gameserver.State.i;
import static gameserver.State.list;
import static gameserver.State.map;
import static gameserver.State.obj;
import static gameserver.State.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class StartApi {
	private StartApi() {
	}

	public static void register(GameServer s) {
		s.register("api/init", StartApi::init);
		s.register("api/init_world", StartApi::initWorld);
		s.register("village/get", StartApi::villageGet);
		// ShowInfoActivity and CityOverviewActivity refresh through the bare "village".
		s.register("village", StartApi::villageGet);
		s.register("village/get_process_data", StartApi::villageGet);
		s.register("api/tutorial_client_complete", StartApi::tutorialComplete);
		s.register("api/update_login", StartApi::updateLogin);
		s.register("api/page_impression", StartApi::pageImpression);
	}

	/** The worlds overview: joined worlds first, the others after, with names and details. */
	static Map<String, Object> init(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Map<String, Object> r = Village.common(state, request, user, null);
		r.put("world", worldOverview(state, user));
		Map<String, Object> names = new LinkedHashMap<String, Object>();
		for (Object o : state.worlds().values()) {
			names.put(s(cast(o).get("id")), cast(o).get("name"));
		}
		r.put("config", obj("world_names", names));
		r.put("android_google_gold", StoreApi.goldOffers());
		r.put("android_gold", StoreApi.goldOffers());
		if (user.get("prompts") != null) {
			r.put("prompts", user.get("prompts"));
		}
		return r;
	}

	/** The "world" key of api/init (also sent again by api/delete_world). */
	public static Map<String, Object> worldOverview(State state, Map<String, Object> user) {
		List<Object> in = new ArrayList<Object>();
		List<Object> out = new ArrayList<Object>();
		Map<String, Object> details = new LinkedHashMap<String, Object>();
		List<Object> joined = list(user, "worlds");
		for (Object o : state.worlds().values()) {
			Map<String, Object> w = cast(o);
			String wid = s(w.get("id"));
			(joined.contains(wid) ? in : out).add(wid);
			List<Object> d = new ArrayList<Object>();
			d.add(obj("Population", population(state, wid)));
			for (Object row : list(w, "details")) {
				d.add(row);
			}
			details.put(wid, d);
		}
		return obj("worlds_in_v2", obj("std", in), "worlds_not_in_v2", obj("std", out), "all_worlds_details", details,
				"quest_categories", StoreApi.questCategories());
	}

	/** Players with at least one city in the world. */
	static int population(State state, String wid) {
		List<String> owners = new ArrayList<String>();
		for (Object o : state.villages().values()) {
			Map<String, Object> v = cast(o);
			String owner = s(v.get("owner"));
			if (wid.equals(s(v.get("wid"))) && i(owner) > 0 && !owners.contains(owner)) {
				owners.add(owner);
			}
		}
		return owners.size();
	}

	/**
	 * Enters a world. A player new to the world gets a new city placed in the chosen direction
	 * (0 NW, 1 NE, 2 SW, 3 SE, 4 random); a player already there gets their city.
	 */
	static Map<String, Object> initWorld(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		if (state.villagesOf(user.get("id"), wid).isEmpty()) {
			foundCity(state, user, wid, i(request.get("direction")));
		}
		Map<String, Object> v = state.villagesOf(user.get("id"), wid).get(0);
		return Village.full(state, request, v);
	}

	/** Makes a new starting city for the user in the world and adds the world to their list. */
	public static Map<String, Object> foundCity(State state, Map<String, Object> user, String wid, int direction) {
		int[] spot = freeSpot(state, wid, direction);
		int id = state.nextId();
		Map<String, Object> buildings = obj("b_hq", 1, "b_w", 1, "b_c", 1, "b_i", 1, "b_f", 1, "b_wh", 1, "b_r", 1);
		Map<String, Object> v = obj("id", id, "wid", wid, "owner", user.get("id"), "name", user.get("login") + "'s city",
				"x", spot[0], "y", spot[1], "loyalty", 100, "buildings", buildings,
				"resources", obj("r_w", 500, "r_c", 500, "r_i", 500), "res_time", state.now(), "troops", new LinkedHashMap<String, Object>(),
				"research", new LinkedHashMap<String, Object>(), "founded", state.now());
		state.villages().put(Integer.toString(id), v);
		List<Object> worlds = list(user, "worlds");
		if (!worlds.contains(wid)) {
			worlds.add(wid);
		}
		return v;
	}

	private static int[] freeSpot(State state, String wid, int direction) {
		Random random = new Random(state.now());
		if (direction < 0 || direction > 3) {
			direction = random.nextInt(4);
		}
		int x0 = (direction == 1 || direction == 3) ? 250 : 150;
		int y0 = (direction == 2 || direction == 3) ? 250 : 150;
		for (int tries = 0; tries < 10000; tries++) {
			int x = x0 + random.nextInt(100);
			int y = y0 + random.nextInt(100);
			if (state.villageAt(wid, x, y) == null) {
				return new int[] { x, y };
			}
		}
		throw new ApiError("This world is full.");
	}

	/**
	 * The city. The request's "vid" picks one of the player's cities; without one (entering from
	 * the worlds screen) the first city of the world is sent, with the world's "map" entry
	 * (village_point_mapping) that the map screen reads from the datalist.
	 */
	static Map<String, Object> villageGet(State state, Map<String, Object> request) {
		Map<String, Object> v = state.myVillage(request);
		Map<String, Object> r = Village.full(state, request, v);
		r.put("map", MapApi.mapInfo(state));
		if (request.containsKey("overviews_page")) {
			CityApi.putOverviews(state, request, v, r);
		}
		return r;
	}

	static Map<String, Object> tutorialComplete(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		user.put("tutorial_complete", 1);
		return obj("tutorial_complete", 1);
	}

	/** Changes the player's name. The first change is free, later ones cost gold. */
	static Map<String, Object> updateLogin(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String login = s(request.get("new_login")).trim();
		if (login.length() < 3 || login.length() > 20) {
			throw new ApiError("A name must have 3 to 20 characters.");
		}
		Map<String, Object> other = state.userByLogin(login);
		if (other != null && other != user) {
			Map<String, Object> r = GameServer.error("That name is taken.");
			r.put("recommended_names", Village.listOf(login + "1", login + "_" + (state.now() % 1000), "Sir " + login));
			return r;
		}
		if (i(user.get("has_edited_login")) > 0) {
			int cost = StoreApi.RENAME_GOLD;
			if (i(user.get("gold")) < cost) {
				throw new ApiError("You do not have enough gold.");
			}
			user.put("gold", i(user.get("gold")) - cost);
		}
		user.put("login", login);
		user.put("has_edited_login", 1);
		Map<String, Object> r = Village.common(state, request, user, request.get("wid") == null || state.world(request.get("wid")) == null ? null : s(request.get("wid")));
		r.put("Success", "Your name is now " + login + ".");
		return r;
	}

	/** Store page views are counted per page. */
	static Map<String, Object> pageImpression(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Map<String, Object> views = map(user, "page_impressions");
		String page = s(request.get("page"));
		views.put(page, i(views.get(page)) + 1);
		return obj("page_impressions", i(views.get(page)));
	}
}
