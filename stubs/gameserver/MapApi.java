// Stand-in for the game server (not a rebuild of it): the world map of the plain local test
// server — map chunks, a city's details and a player's profile, from the villages in State.
package gameserver;

import static gameserver.State.cast;
import static gameserver.State.i;
import static gameserver.State.obj;
import static gameserver.State.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * maps          {my_x, my_y} (chunk origin tile) -> {"chunk": {"x,y": tile, ...}} for the chunk's
 *               tiles (6 x 6, fewer at the world edge 500). A village tile is
 *               {"village": {id, city_name, continent, points, is_barbarian}, "character": {user_id,
 *               login, total_points, gid, bp, guild_info: {tag, name, total_points} or {}}} (no
 *               "character" for a barbarian village); a terrain tile is its terrain code (an int);
 *               open land is left out.
 * maps/village  {coords "x,y"} (or {target_vid}) -> {"city_details": {"&lt;coords as sent&gt;":
 *               {"target_village": {id, coords, city_name, continent, points, morale},
 *               "target_char": {user_id, login, total_points, gid, guild_info}}}} (no target_char
 *               for a barbarian village). Error when no city stands there.
 * maps/user     {target_uid} -> {"player_details": {"&lt;uid as sent&gt;": {"target_char": {user_id,
 *               login, total_points, gid, guild_info, villages: [{id, city_name, points, coords,
 *               continent}], scores_and_ranks: [{"Points": "n"}, {"Rank": "n"}]}}}}
 * mapInfo()     the world's "map" entry ({"village_point_mapping": {tier: points}}) for the
 *               village replies that fill the client's datalist.
 */
public final class MapApi {
	public static final int WORLD_SIZE = 500;
	public static final int CHUNK_SIDE = 6;
	/** Terrain codes the client draws (MapScreenTile.modifyTile). */
	private static final int[] TERRAIN = {0, 1, 2, 3, 12, 22, 32, 42, 52, 62, 72, 82};

	private MapApi() {
	}

	public static void register(GameServer s) {
		s.register("maps", MapApi::chunk);
		s.register("maps/village", MapApi::village);
		s.register("maps/user", MapApi::user);
	}

	/** The data file's "map" entry, e.g. {"village_point_mapping": {"0": 0, "1": 300, ...}}. */
	public static Map<String, Object> mapInfo(State state) {
		return State.map(state.data(), "map");
	}

	// ---- maps ---------------------------------------------------------------------------------

	static Map<String, Object> chunk(State state, Map<String, Object> request) {
		String wid = state.wid(request);
		if (request.get("my_x") == null || request.get("my_y") == null) {
			throw new ApiError("Missing map coordinates");
		}
		int x0 = i(request.get("my_x"));
		int y0 = i(request.get("my_y"));
		if (x0 < 0 || y0 < 0 || x0 >= WORLD_SIZE || y0 >= WORLD_SIZE) {
			throw new ApiError("Invalid map coordinates");
		}
		int cols = Math.min(WORLD_SIZE - x0, CHUNK_SIDE);
		int rows = Math.min(WORLD_SIZE - y0, CHUNK_SIDE);

		Map<String, Object> tiles = new LinkedHashMap<String, Object>();
		for (Object o : state.villages().values()) {
			Map<String, Object> v = cast(o);
			int x = i(v.get("x")), y = i(v.get("y"));
			if (s(v.get("wid")).equals(wid) && x >= x0 && x < x0 + cols && y >= y0 && y < y0 + rows) {
				tiles.put(x + "," + y, villageTile(state, v, wid));
			}
		}
		for (int y = y0; y < y0 + rows; y++) {
			for (int x = x0; x < x0 + cols; x++) {
				int terrain = terrainAt(x, y);
				if (terrain >= 0 && !tiles.containsKey(x + "," + y)) {
					tiles.put(x + "," + y, terrain);
				}
			}
		}
		return obj("chunk", tiles);
	}

	/** A fixed scattering of terrain over the world: about one tile in 13, -1 for open land. */
	static int terrainAt(int x, int y) {
		if ((x * 31 + y * 17) % 13 != 0) {
			return -1;
		}
		return TERRAIN[(x + y) % TERRAIN.length];
	}

	private static Map<String, Object> villageTile(State state, Map<String, Object> v, String wid) {
		Map<String, Object> tile = new LinkedHashMap<String, Object>();
		boolean barbarian = i(v.get("owner")) == 0;
		tile.put("village", obj("id", i(v.get("id")), "city_name", s(v.get("name")), "continent", Village.continent(v),
				"points", Village.points(v), "is_barbarian", barbarian ? 1 : 0));
		if (!barbarian) {
			Map<String, Object> character = character(state, state.userById(v.get("owner")), wid);
			character.put("bp", i(state.userById(v.get("owner")).get("bp")));
			tile.put("character", character);
		}
		return tile;
	}

	// ---- maps/village -------------------------------------------------------------------------

	static Map<String, Object> village(State state, Map<String, Object> request) {
		String wid = state.wid(request);
		Map<String, Object> v = null;
		String key = s(request.get("coords")).trim();
		if (!key.isEmpty()) {
			String[] xy = key.split(",");
			if (xy.length != 2) {
				throw new ApiError("Invalid coordinates: " + key);
			}
			try {
				v = state.villageAt(wid, Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			} catch (NumberFormatException e) {
				throw new ApiError("Invalid coordinates: " + key);
			}
			key = s(request.get("coords"));
		} else {
			v = state.village(request.get("target_vid"));
			if (v != null && !s(v.get("wid")).equals(wid)) {
				v = null;
			}
			if (v != null) {
				key = Village.coords(v);
			}
		}
		if (v == null) {
			throw new ApiError("There is no city at these coordinates.");
		}

		Map<String, Object> details = new LinkedHashMap<String, Object>();
		details.put("target_village", obj("id", i(v.get("id")), "coords", Village.coords(v), "city_name", s(v.get("name")),
				"continent", Village.continent(v), "points", Village.points(v),
				"morale", v.containsKey("morale") ? i(v.get("morale")) : 100));
		if (i(v.get("owner")) != 0) {
			details.put("target_char", character(state, state.userById(v.get("owner")), wid));
		}
		return obj("city_details", obj(key, details));
	}

	// ---- maps/user ----------------------------------------------------------------------------

	static Map<String, Object> user(State state, Map<String, Object> request) {
		String wid = state.wid(request);
		Map<String, Object> u = state.userById(request.get("target_uid"));
		if (u == null) {
			throw new ApiError("This player does not exist.");
		}
		Map<String, Object> character = character(state, u, wid);
		List<Object> villages = new ArrayList<Object>();
		for (Map<String, Object> v : state.villagesOf(u.get("id"), wid)) {
			villages.add(obj("id", i(v.get("id")), "city_name", s(v.get("name")), "points", Village.points(v),
					"coords", Village.coords(v), "continent", Village.continent(v)));
		}
		character.put("villages", villages);
		List<Object> scores = new ArrayList<Object>();
		scores.add(obj("Points", Integer.toString(i(character.get("total_points")))));
		scores.add(obj("Rank", Integer.toString(rank(state, u, wid))));
		character.put("scores_and_ranks", scores);
		return obj("player_details", obj(s(request.get("target_uid")), obj("target_char", character)));
	}

	// ---- shared ---------------------------------------------------------------------------------

	/** A player as the map and details screens read it; gid 0 and guild_info {} without a guild. */
	private static Map<String, Object> character(State state, Map<String, Object> u, String wid) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("user_id", i(u.get("id")));
		c.put("login", s(u.get("login")));
		c.put("total_points", playerPoints(state, u.get("id"), wid));
		Map<String, Object> guild = state.guildOf(u.get("id"), wid);
		c.put("gid", guild != null ? i(guild.get("id")) : 0);
		Map<String, Object> guildInfo = new LinkedHashMap<String, Object>();
		if (guild != null) {
			int guildPoints = 0;
			for (Object m : State.list(guild, "members")) {
				guildPoints += playerPoints(state, cast(m).get("user"), wid);
			}
			guildInfo.put("tag", s(guild.get("tag")));
			guildInfo.put("name", s(guild.get("name")));
			guildInfo.put("total_points", guildPoints);
		}
		c.put("guild_info", guildInfo);
		return c;
	}

	static int playerPoints(State state, Object uid, String wid) {
		int points = 0;
		for (Map<String, Object> v : state.villagesOf(uid, wid)) {
			points += Village.points(v);
		}
		return points;
	}

	/** 1 for the player with the most points in the world (ties share the better rank). */
	private static int rank(State state, Map<String, Object> u, String wid) {
		int mine = playerPoints(state, u.get("id"), wid);
		int rank = 1;
		for (Object o : state.users().values()) {
			if (playerPoints(state, cast(o).get("id"), wid) > mine) {
				rank++;
			}
		}
		return rank;
	}
}
