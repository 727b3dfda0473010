// Stand-in for the game server (not a rebuild of it): the in-memory game state of the plain local
// test server, loaded from one small JSON data file and changed by each request.
package gameserver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The whole state is one JSON tree (see data.json), kept as plain maps and lists:
 * <pre>
 * next_id       int, source of new ids (nextId())
 * users         { "&lt;user id&gt;": user }      user: id, serial (only players with a device),
 *               login, email, email_validated, has_edited_login, gold, tutorial_complete,
 *               worlds [wid...] (worlds joined), settings {...}, quests {...}, ...
 * worlds        { "&lt;wid&gt;": world }           world: id, name, details [ {label: value} ... ]
 * villages      { "&lt;vid&gt;": village }         village: id, wid, owner (user id, 0 = barbarian),
 *               name, x, y, continent, loyalty, buildings {b_hq: level ...}, resources {r_w, r_c,
 *               r_i}, res_time (ms of last resource update), troops {t_sf: n ...}, queue_hq [...],
 *               queue_troops {b_b: [...] ...}, queue_research [...], research {...}, ...
 * guilds        { "&lt;gid&gt;": guild }           guild: id, wid, name, tag, description, news,
 *               members [ {user: id, level: n} ], invites [user id...], diplomacy {...}, forums [...]
 * mail          [ mail ]      mail: id, wid, from, to (user ids), subject, body, time, read, ...
 * reports       [ report ]    report: id, wid, user, type, subject, time, read, details {...}
 * offers        [ offer ]     market offers
 * chat          { "&lt;channel&gt;": [ message ] }
 * </pre>
 * Handlers run with the State locked (GameServer synchronizes on it).
 */
public class State {
	private final String mPath;
	private Map<String, Object> mData;
	/** Milliseconds added to the clock; tests may move time forward with advance(). */
	private long mClockOffset = 0;

	State(String path) {
		mPath = path;
		reset();
	}

	/** Loads from system property server.data, default stubs/gameserver/data.json. */
	public static State load() {
		return new State(System.getProperty("server.data", "stubs/gameserver/data.json"));
	}

	/** Drops every change and reloads the data file (for tests). */
	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		try {
			mData = GameServer.JSON.readValue(new File(mPath), LinkedHashMap.class);
		} catch (IOException e) {
			throw new RuntimeException("cannot read game data " + new File(mPath).getAbsolutePath(), e);
		}
		mClockOffset = 0;
		resolveTimes(mData, System.currentTimeMillis());
	}

	/**
	 * The data file gives times relative to the server start: "end_in"/"start_in" (seconds from
	 * now) become "end_ms"/"start_ms", "ago" (seconds before now) becomes "time_ms" and
	 * "&lt;name&gt;_ago" becomes "&lt;name&gt;_ms", all in epoch milliseconds.
	 */
	@SuppressWarnings("unchecked")
	private static void resolveTimes(Object node, long now) {
		if (node instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) node;
			for (String key : new ArrayList<String>(m.keySet())) {
				Object value = m.get(key);
				if (key.endsWith("_in") && value instanceof Number) {
					m.remove(key);
					m.put(key.substring(0, key.length() - 3) + "_ms", now + ((Number) value).longValue() * 1000L);
				} else if (key.equals("ago") && value instanceof Number) {
					m.remove(key);
					m.put("time_ms", now - ((Number) value).longValue() * 1000L);
				} else if (key.endsWith("_ago") && value instanceof Number) {
					m.remove(key);
					m.put(key.substring(0, key.length() - 4) + "_ms", now - ((Number) value).longValue() * 1000L);
				} else {
					resolveTimes(value, now);
				}
			}
		} else if (node instanceof List) {
			for (Object o : (List<Object>) node) {
				resolveTimes(o, now);
			}
		}
	}

	public Map<String, Object> data() {
		return mData;
	}

	// ---- time -----------------------------------------------------------------------------

	public long now() {
		return System.currentTimeMillis() + mClockOffset;
	}

	/** Moves the server clock forward (tests: finish queues without waiting). */
	public synchronized void advance(long millis) {
		mClockOffset += millis;
	}

	/** The date form the client parses (PMTime.dateFromServer): "yyyy-MM-dd HH:mm:ss z". */
	public static String time(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	/** Seconds as "HH:MM:SS", the interval form the client parses (PMTime.millisecondsFromInterval). */
	public static String interval(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public int nextId() {
		int id = i(mData.get("next_id"));
		mData.put("next_id", id + 1);
		return id;
	}

	// ---- collections ------------------------------------------------------------------------

	public Map<String, Object> users() {
		return map(mData, "users");
	}

	public Map<String, Object> worlds() {
		return map(mData, "worlds");
	}

	public Map<String, Object> villages() {
		return map(mData, "villages");
	}

	public Map<String, Object> guilds() {
		return map(mData, "guilds");
	}

	public List<Object> mail() {
		return list(mData, "mail");
	}

	public List<Object> reports() {
		return list(mData, "reports");
	}

	public List<Object> offers() {
		return list(mData, "offers");
	}

	// ---- lookups ----------------------------------------------------------------------------

	/**
	 * The player who posted the request, found by its "serial". A serial it does not know yet (a
	 * new install) is a new player, with no city and no world until they enter one.
	 */
	public Map<String, Object> user(Map<String, Object> request) {
		String serial = s(request.get("serial"));
		for (Object o : users().values()) {
			Map<String, Object> u = cast(o);
			if (serial.equals(u.get("serial"))) {
				return referred(u, request);
			}
		}
		int id = nextId();
		Map<String, Object> u = obj("id", id, "serial", serial, "login", "Player " + id, "worlds", new ArrayList<Object>());
		users().put(Integer.toString(id), u);
		return referred(u, request);
	}

	/** Keeps the install referrer (the "referrer" every request sends) once one arrives. */
	private static Map<String, Object> referred(Map<String, Object> user, Map<String, Object> request) {
		if (user.get("referrer") == null && !s(request.get("referrer")).isEmpty()) {
			user.put("referrer", request.get("referrer"));
		}
		return user;
	}

	public Map<String, Object> userById(Object id) {
		return cast(users().get(s(id)));
	}

	/** Any user (also other players) by login, or null. */
	public Map<String, Object> userByLogin(String login) {
		for (Object o : users().values()) {
			if (login != null && login.equalsIgnoreCase(s(cast(o).get("login")))) {
				return cast(o);
			}
		}
		return null;
	}

	public Map<String, Object> world(Object wid) {
		return cast(worlds().get(s(wid)));
	}

	/** The world of the request: its "wid" (sent as a String by the client). */
	public String wid(Map<String, Object> request) {
		Object wid = request.get("wid");
		if (wid == null || world(wid) == null) {
			throw new ApiError("Unknown world");
		}
		return s(wid);
	}

	public Map<String, Object> village(Object vid) {
		return vid == null ? null : cast(villages().get(s(vid)));
	}

	/** Villages of one user in one world, in id order. */
	public List<Map<String, Object>> villagesOf(Object uid, String wid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : villages().values()) {
			Map<String, Object> v = cast(o);
			if (s(v.get("wid")).equals(wid) && s(v.get("owner")).equals(s(uid))) {
				out.add(v);
			}
		}
		return out;
	}

	/** The village at x,y in a world, or null. */
	public Map<String, Object> villageAt(String wid, int x, int y) {
		for (Object o : villages().values()) {
			Map<String, Object> v = cast(o);
			if (s(v.get("wid")).equals(wid) && i(v.get("x")) == x && i(v.get("y")) == y) {
				return v;
			}
		}
		return null;
	}

	/**
	 * The requesting player's current village: the request's "vid" when it is one of theirs in
	 * the request's world, otherwise their first village there. Error when they have none.
	 */
	public Map<String, Object> myVillage(Map<String, Object> request) {
		Map<String, Object> user = user(request);
		String wid = wid(request);
		Map<String, Object> v = village(request.get("vid"));
		if (v != null && s(v.get("owner")).equals(s(user.get("id"))) && s(v.get("wid")).equals(wid)) {
			return v;
		}
		List<Map<String, Object>> mine = villagesOf(user.get("id"), wid);
		if (mine.isEmpty()) {
			// A player of the world whose last city was taken is "rimmed": the client offers to start over.
			throw new ApiError(list(user, "worlds").contains(wid) ? obj("Error", "Your last city was lost.", "is_rimmed", 1)
					: GameServer.error("You have no city in this world."));
		}
		return mine.get(0);
	}

	/** The guild of a user in a world, or null. */
	public Map<String, Object> guildOf(Object uid, String wid) {
		for (Object o : guilds().values()) {
			Map<String, Object> g = cast(o);
			if (s(g.get("wid")).equals(wid)) {
				for (Object m : list(g, "members")) {
					if (s(cast(m).get("user")).equals(s(uid))) {
						return g;
					}
				}
			}
		}
		return null;
	}

	public Map<String, Object> guild(Object gid) {
		return gid == null ? null : cast(guilds().get(s(gid)));
	}

	// ---- value helpers (JSON numbers may arrive as Integer, Long, Double or String) ----------

	public static int i(Object o) {
		if (o == null) {
			return 0;
		}
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		String t = o.toString().trim();
		if (t.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(t);
		} catch (NumberFormatException e) {
			return (int) Double.parseDouble(t);
		}
	}

	public static long l(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		return o == null || o.toString().trim().isEmpty() ? 0 : Long.parseLong(o.toString().trim());
	}

	public static double d(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		return o == null || o.toString().trim().isEmpty() ? 0 : Double.parseDouble(o.toString().trim());
	}

	public static String s(Object o) {
		return o == null ? "" : o.toString();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> cast(Object o) {
		return (Map<String, Object>) o;
	}

	/** The map under key, created empty when absent. */
	public static Map<String, Object> map(Map<String, Object> parent, String key) {
		Object o = parent.get(key);
		if (!(o instanceof Map)) {
			o = new LinkedHashMap<String, Object>();
			parent.put(key, o);
		}
		return cast(o);
	}

	/** The list under key, created empty when absent. */
	@SuppressWarnings("unchecked")
	public static List<Object> list(Map<String, Object> parent, String key) {
		Object o = parent.get(key);
		if (!(o instanceof List)) {
			o = new ArrayList<Object>();
			parent.put(key, o);
		}
		return (List<Object>) o;
	}

	/** A new ordered map from key, value pairs: obj("a", 1, "b", "x"). */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			m.put(kv[k].toString(), kv[k + 1]);
		}
		return m;
	}
}
