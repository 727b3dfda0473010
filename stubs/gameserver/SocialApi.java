// Stand-in for the game server (not a rebuild of it): mail, reports, guilds, guild forums and
// rankings of the plain local test server.
package gameserver;

import static gameserver.State.cast;
import static gameserver.State.i;
import static gameserver.State.l;
import static gameserver.State.list;
import static gameserver.State.map;
import static gameserver.State.obj;
import static gameserver.State.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mail threads: {id, wid, subject, participants [user ids], messages [{from, body, time_ms}],
 * read_by [user ids], deleted_by [user ids]}. Reports: {id, wid, user, time_ms, body {report as
 * the report screen reads it: report_type, report_subject, ...}}. Guild members have a level:
 * 0 Warlord, 1 General, 2 Captain, 3 Warrior; levels 0 and 1 run the guild.
 */
public final class SocialApi {
	private SocialApi() {
	}

	static final String[] RANKS = { "Warlord", "General", "Captain", "Warrior" };
	static final int POSTS_PER_PAGE = 10, RANKS_PER_PAGE = 20;

	public static void register(GameServer s) {
		s.register("r/get_mail", SocialApi::getMail);
		s.register("r/show_mail", SocialApi::showMail);
		s.register("r/send_mail", SocialApi::sendMail);
		s.register("r/reply_mail", SocialApi::replyMail);
		s.register("r/delete_mail", SocialApi::deleteMail);
		s.register("r/get_all_reports", SocialApi::getReports);
		s.register("r/delete_report", SocialApi::deleteReport);
		s.register("r/forward_report", SocialApi::forwardReport);

		// The guild screen's own view (it sends the guild id it has cached, which may be stale).
		s.register("g/show_logic", (state, request) -> mine(state, request));
		s.register("g/profile", SocialApi::profile);
		s.register("g/members", SocialApi::members);
		s.register("g/create", SocialApi::create);
		s.register("g/accept_invite", SocialApi::acceptInvite);
		s.register("g/show_invite_list", (state, request) -> mine(state, request));
		s.register("g/invite", SocialApi::invite);
		s.register("g/uninvite", SocialApi::uninvite);
		s.register("g/edit_news", SocialApi::editNews);
		s.register("g/diplomacy", (state, request) -> mine(state, request));
		s.register("g/add_diplomacy", SocialApi::addDiplomacy);
		s.register("g/remove_diplomacy", SocialApi::removeDiplomacy);
		s.register("g/kick", SocialApi::kick);
		s.register("g/promote", (state, request) -> changeLevel(state, request, -1, null));
		s.register("g/demote", (state, request) -> changeLevel(state, request, 1, null));
		s.register("g/set_access_level", (state, request) -> changeLevel(state, request, 0, i(request.get("level"))));
		s.register("g/leave", SocialApi::leave);
		s.register("g/destroy", SocialApi::destroy);

		s.register("forums/sub_forums", SocialApi::forums);
		s.register("forums/create", SocialApi::createForum);
		s.register("forums/update", SocialApi::updateForum);
		s.register("forums/destroy", SocialApi::destroyForum);
		s.register("topics", SocialApi::topics);
		s.register("topics/show", SocialApi::showTopic);
		s.register("topics/create", SocialApi::createTopic);
		s.register("topics/update", SocialApi::updateTopic);
		s.register("topics/destroy", SocialApi::destroyTopic);
		s.register("posts/create", SocialApi::createPost);

		s.register("rankings/show", SocialApi::rankings);
	}

	/** The player keys (and the city when there is one) for replies of this area. */
	private static Map<String, Object> reply(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		if (!state.villagesOf(user.get("id"), wid).isEmpty()) {
			return Village.fullFor(state, request);
		}
		return Village.common(state, request, user, wid);
	}

	private static int secs(long ms) {
		return (int) (ms / 1000);
	}

	private static final Pattern BB = Pattern.compile("\\[(player|guild|coord)\\]([^\\[\\]]*)\\[/\\1\\]");

	/**
	 * The BB codes the client's buttons write ([player]LOGIN[/player], [guild]TAG[/guild],
	 * [coord]X,Y[/coord]) get the id its Linkifier links with: [player id=7]LOGIN[/player]. A
	 * player or guild tag this world does not know stays as typed.
	 */
	public static String bbCodes(State state, String wid, String text) {
		Matcher m = BB.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String type = m.group(1), name = m.group(2).trim();
			String id = null;
			if (type.equals("player")) {
				Map<String, Object> u = state.userByLogin(name);
				id = u == null ? null : s(u.get("id"));
			} else if (type.equals("guild")) {
				for (Object o : state.guilds().values()) {
					if (s(cast(o).get("wid")).equals(wid) && s(cast(o).get("tag")).equalsIgnoreCase(name)) {
						id = s(cast(o).get("id"));
					}
				}
			} else if (name.matches("[0-9]+ *, *[0-9]+")) {
				id = name.replace(" ", "");
			}
			m.appendReplacement(out, Matcher.quoteReplacement(id == null ? m.group() : "[" + type + " id=" + id + "]" + name + "[/" + type + "]"));
		}
		m.appendTail(out);
		return out.toString();
	}

	// ---- mail -------------------------------------------------------------------------------

	private static List<Map<String, Object>> threadsOf(State state, Object uid, String wid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : state.mail()) {
			Map<String, Object> t = cast(o);
			if (s(t.get("wid")).equals(wid) && contains(list(t, "participants"), uid) && !contains(list(t, "deleted_by"), uid)) {
				out.add(t);
			}
		}
		Collections.sort(out, (a, b) -> Long.compare(lastTime(b), lastTime(a)));
		return out;
	}

	private static boolean contains(List<Object> ids, Object id) {
		for (Object o : ids) {
			if (s(o).equals(s(id))) {
				return true;
			}
		}
		return false;
	}

	private static void removeId(List<Object> ids, Object id) {
		ids.removeIf(o -> s(o).equals(s(id)));
	}

	private static long lastTime(Map<String, Object> thread) {
		List<Object> m = list(thread, "messages");
		return m.isEmpty() ? 0 : l(cast(m.get(m.size() - 1)).get("time_ms"));
	}

	public static int unreadMail(State state, Map<String, Object> user, String wid) {
		int n = 0;
		for (Map<String, Object> t : threadsOf(state, user.get("id"), wid)) {
			if (!contains(list(t, "read_by"), user.get("id"))) {
				n++;
			}
		}
		return n;
	}

	private static String login(State state, Object uid) {
		Map<String, Object> u = state.userById(uid);
		return u == null ? "" : s(u.get("login"));
	}

	/** The mail list: newest thread first. */
	static Map<String, Object> getMail(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		List<Object> feed = new ArrayList<Object>();
		for (Map<String, Object> t : threadsOf(state, user.get("id"), wid)) {
			List<Object> messages = list(t, "messages");
			Map<String, Object> last = cast(messages.get(messages.size() - 1));
			List<String> others = new ArrayList<String>();
			for (Object p : list(t, "participants")) {
				if (!s(p).equals(s(user.get("id")))) {
					others.add(login(state, p));
				}
			}
			feed.add(obj("i", s(t.get("id")), "s", t.get("subject"), "d", secs(lastTime(t)), "r", contains(list(t, "read_by"), user.get("id")) ? 1 : 0,
					"tl", String.join(", ", others), "b", obj("from_login", login(state, last.get("from")), "from_id", i(last.get("from")))));
		}
		Map<String, Object> r = reply(state, request);
		r.put("output", obj("time_offset", 0, "num_mail_unread", unreadMail(state, user, wid), "newsfeed", feed));
		return r;
	}

	private static Map<String, Object> thread(State state, Map<String, Object> user, Object id) {
		for (Object o : state.mail()) {
			Map<String, Object> t = cast(o);
			if (s(t.get("id")).equals(s(id)) && contains(list(t, "participants"), user.get("id")) && !contains(list(t, "deleted_by"), user.get("id"))) {
				return t;
			}
		}
		throw new ApiError("This mail no longer exists.");
	}

	private static Map<String, Object> threadOutput(State state, Map<String, Object> user, Map<String, Object> t) {
		List<Object> mail = new ArrayList<Object>();
		for (Object o : list(t, "messages")) {
			Map<String, Object> m = cast(o);
			mail.add(obj("from_id", i(m.get("from")), "from_login", login(state, m.get("from")), "msg", m.get("body"), "time", secs(l(m.get("time_ms")))));
		}
		List<Object> others = new ArrayList<Object>();
		for (Object p : list(t, "participants")) {
			if (!s(p).equals(s(user.get("id")))) {
				others.add(i(p));
			}
		}
		return obj("time_offset", 0, "mail", mail, "properties", obj("user_ids", others, "subject", t.get("subject")));
	}

	/** One mail thread (subject_id); it counts as read now. */
	static Map<String, Object> showMail(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		state.wid(request);
		Map<String, Object> t = thread(state, user, request.get("subject_id"));
		if (!contains(list(t, "read_by"), user.get("id"))) {
			list(t, "read_by").add(i(user.get("id")));
		}
		Map<String, Object> r = reply(state, request);
		r.put("output", threadOutput(state, user, t));
		return r;
	}

	/** New mail to recipient_name (one login, or several separated by commas). */
	static Map<String, Object> sendMail(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		List<Object> participants = new ArrayList<Object>();
		participants.add(i(user.get("id")));
		for (String name : s(request.get("recipient_name")).split(",")) {
			if (name.trim().isEmpty()) {
				continue;
			}
			Map<String, Object> to = state.userByLogin(name.trim());
			if (to == null) {
				throw new ApiError("There is no player called " + name.trim() + ".");
			}
			if (!contains(participants, to.get("id"))) {
				participants.add(i(to.get("id")));
			}
		}
		if (participants.size() < 2) {
			throw new ApiError("Please add a recipient");
		}
		String body = bbCodes(state, wid, s(request.get("body")));
		if (body.trim().isEmpty()) {
			throw new ApiError("Write a message first.");
		}
		String subject = s(request.get("subject")).trim().isEmpty() ? "(no subject)" : s(request.get("subject")).trim();
		List<Object> messages = new ArrayList<Object>();
		messages.add(obj("from", i(user.get("id")), "body", body, "time_ms", state.now()));
		state.mail().add(obj("id", state.nextId(), "wid", wid, "subject", subject, "participants", participants, "messages", messages,
				"read_by", Village.listOf(i(user.get("id"))), "deleted_by", new ArrayList<Object>()));
		Map<String, Object> r = reply(state, request);
		r.put("output", obj("body", body));
		r.put("Success", "Your mail was sent.");
		return r;
	}

	/** Adds a message to a thread (subject_id); it is unread again for the others. */
	static Map<String, Object> replyMail(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		Map<String, Object> t = thread(state, user, request.get("subject_id"));
		String body = bbCodes(state, wid, s(request.get("body")));
		if (body.trim().isEmpty()) {
			throw new ApiError("Write a message first.");
		}
		list(t, "messages").add(obj("from", i(user.get("id")), "body", body, "time_ms", state.now()));
		List<Object> readBy = list(t, "read_by");
		readBy.clear();
		readBy.add(i(user.get("id")));
		list(t, "deleted_by").clear();
		Map<String, Object> r = reply(state, request);
		r.put("output", obj("body", body));
		r.put("Success", "");
		return r;
	}

	static Map<String, Object> deleteMail(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		state.wid(request);
		Map<String, Object> t = thread(state, user, request.get("subject_id"));
		list(t, "deleted_by").add(i(user.get("id")));
		Map<String, Object> r = reply(state, request);
		r.put("Success", "The mail was deleted.");
		return r;
	}

	// ---- reports ----------------------------------------------------------------------------

	/** Files a report for the owner of a city (barbarian cities get none). */
	public static void addReport(State state, Map<String, Object> village, Map<String, Object> body, long at) {
		if (i(village.get("owner")) <= 0) {
			return;
		}
		state.reports().add(obj("id", state.nextId(), "wid", s(village.get("wid")), "user", i(village.get("owner")), "time_ms", at,
				"body", new LinkedHashMap<String, Object>(body)));
		Map<String, Object> owner = state.userById(village.get("owner"));
		if (owner != null) {
			Village.notify(state, owner, "report", s(body.get("report_subject")), "", null);
		}
	}

	private static List<Map<String, Object>> reportsOf(State state, Object uid, String wid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : state.reports()) {
			Map<String, Object> rep = cast(o);
			if (s(rep.get("wid")).equals(wid) && s(rep.get("user")).equals(s(uid))) {
				out.add(rep);
			}
		}
		Collections.sort(out, (a, b) -> Long.compare(l(b.get("time_ms")), l(a.get("time_ms"))));
		return out;
	}

	/** Reports newer than the last time the player opened the report list. */
	public static int unreadReports(State state, Map<String, Object> user, String wid) {
		long seen = l(map(user, "reports_seen").get(wid));
		int n = 0;
		for (Map<String, Object> rep : reportsOf(state, user.get("id"), wid)) {
			if (l(rep.get("time_ms")) > seen) {
				n++;
			}
		}
		return n;
	}

	static Map<String, Object> getReports(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		Village.tickWorld(state, wid);
		Map<String, Object> r = reply(state, request);
		r.put("report_info", reportInfo(state, user, wid));
		return r;
	}

	/** The report list as MailReportAdapter reads it; opening it counts the reports as seen. */
	private static Map<String, Object> reportInfo(State state, Map<String, Object> user, String wid) {
		Map<String, Object> feed = new LinkedHashMap<String, Object>();
		List<Object> order = new ArrayList<Object>();
		for (Map<String, Object> rep : reportsOf(state, user.get("id"), wid)) {
			Map<String, Object> body = new LinkedHashMap<String, Object>(map(rep, "body"));
			body.put("report_id", i(rep.get("id")));
			if (body.get("report_time") == null) {
				body.put("report_time", State.time(l(rep.get("time_ms"))));
			}
			feed.put(s(rep.get("id")), obj("s", body.get("report_subject"), "d", secs(l(rep.get("time_ms"))), "b", body));
			order.add(i(rep.get("id")));
		}
		map(user, "reports_seen").put(wid, state.now());
		return obj("newsfeed", feed, "nf_order", order, "num_mail_unread", unreadMail(state, user, wid), "time_offset", 0);
	}

	private static Map<String, Object> report(State state, Map<String, Object> user, Object id) {
		for (Object o : state.reports()) {
			Map<String, Object> rep = cast(o);
			if (s(rep.get("id")).equals(s(id)) && s(rep.get("user")).equals(s(user.get("id")))) {
				return rep;
			}
		}
		throw new ApiError("This report no longer exists.");
	}

	/** The reply carries the new report list: the report screen hands it back to the inbox. */
	static Map<String, Object> deleteReport(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		state.reports().remove(report(state, user, request.get("report_id")));
		Map<String, Object> r = reply(state, request);
		r.put("report_info", reportInfo(state, user, wid));
		r.put("Success", "The report was deleted.");
		return r;
	}

	/** Sends a copy of a report (report_body) to the player recipient_login. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> forwardReport(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		Map<String, Object> to = state.userByLogin(s(request.get("recipient_login")).trim());
		if (to == null) {
			throw new ApiError("There is no player called " + s(request.get("recipient_login")).trim() + ".");
		}
		Object raw = request.get("report_body");
		Map<String, Object> body;
		try {
			body = raw instanceof Map ? cast(raw) : GameServer.JSON.readValue(s(raw), LinkedHashMap.class);
		} catch (java.io.IOException e) {
			throw new ApiError("This report cannot be forwarded.");
		}
		body = new LinkedHashMap<String, Object>(body);
		body.remove("report_id");
		String subject = s(request.get("report_subject"));
		body.put("report_subject", subject.isEmpty() ? "FW: " + s(body.get("report_subject")) : subject);
		state.reports().add(obj("id", state.nextId(), "wid", wid, "user", i(to.get("id")), "time_ms", state.now(), "body", body,
				"forwarded_by", i(user.get("id"))));
		Map<String, Object> r = reply(state, request);
		r.put("Success", "The report was forwarded to " + to.get("login") + ".");
		return r;
	}

	// ---- guilds --------------------------------------------------------------------------------

	private static int memberLevel(Map<String, Object> guild, Object uid) {
		for (Object m : list(guild, "members")) {
			if (s(cast(m).get("user")).equals(s(uid))) {
				return i(cast(m).get("level"));
			}
		}
		return -1;
	}

	private static int userPoints(State state, Object uid, String wid) {
		int p = 0;
		for (Map<String, Object> v : state.villagesOf(uid, wid)) {
			p += Village.points(v);
		}
		return p;
	}

	private static List<Object> memberList(State state, Map<String, Object> guild) {
		List<Object> out = new ArrayList<Object>();
		String wid = s(guild.get("wid"));
		for (Object o : list(guild, "members")) {
			Map<String, Object> m = cast(o);
			int level = i(m.get("level"));
			out.add(obj("login", login(state, m.get("user")), "user_id", i(m.get("user")), "rank", RANKS[Math.max(0, Math.min(3, level))],
					"num_villages", state.villagesOf(m.get("user"), wid).size(), "total_points", userPoints(state, m.get("user"), wid),
					"level", level, "admin", level <= 1 ? 1 : 0));
		}
		return out;
	}

	private static Map<String, Object> diplomacy(State state, Map<String, Object> guild) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		for (String type : new String[] { "e", "a", "n" }) {
			Map<String, Object> named = new LinkedHashMap<String, Object>();
			for (Object gid : list(map(guild, "diplomacy"), type)) {
				Map<String, Object> other = state.guild(gid);
				if (other != null) {
					named.put(s(other.get("name")), i(other.get("id")));
				}
			}
			d.put(type, named);
		}
		return d;
	}

	/** Everything the guild screens read about a guild; with the viewer's own rights. */
	static Map<String, Object> guildInfo(State state, Map<String, Object> guild, Object viewer) {
		int points = 0;
		int admins = 0;
		for (Object o : list(guild, "members")) {
			points += userPoints(state, cast(o).get("user"), s(guild.get("wid")));
			if (i(cast(o).get("level")) == 0) {
				admins++;
			}
		}
		List<Object> details = new ArrayList<Object>();
		details.add(obj("Tag", guild.get("tag")));
		details.add(obj("Members", list(guild, "members").size()));
		details.add(obj("Points", points));
		Map<String, Object> invites = new LinkedHashMap<String, Object>();
		for (Object uid : list(guild, "invites")) {
			invites.put(s(uid), login(state, uid));
		}
		int level = memberLevel(guild, viewer);
		return obj("id", i(guild.get("id")), "name", guild.get("name"), "tag", guild.get("tag"), "description", s(guild.get("description")),
				"news", s(guild.get("news")), "num_admins", admins, "admin", level >= 0 && level <= 1 ? 1 : 0, "guild_details", details,
				"diplomacy", diplomacy(state, guild), "members", memberList(state, guild), "invite_list", invites);
	}

	/** guild_info (and chat channel) for every in-world reply; invites when not in a guild. */
	public static void putGuildInfo(State state, Map<String, Object> user, String wid, Map<String, Object> reply) {
		Map<String, Object> guild = state.guildOf(user.get("id"), wid);
		if (guild == null) {
			List<Object> invites = new ArrayList<Object>();
			for (Object o : state.guilds().values()) {
				Map<String, Object> g = cast(o);
				if (s(g.get("wid")).equals(wid) && contains(list(g, "invites"), user.get("id"))) {
					invites.add(obj("gname", g.get("name"), "vgid", i(g.get("id"))));
				}
			}
			reply.put("guild_info", obj("invites", invites));
			// -1, the id of the client's empty GuildModel; the guild screens read below 0 as none.
			reply.put("char_gid", -1);
			return;
		}
		reply.put("guild_info", guildInfo(state, guild, user.get("id")));
		reply.put("char_gid", i(guild.get("id")));
		long last = l(guild.get("news_ms"));
		for (Object f : list(guild, "forums")) {
			for (Object t : list(cast(f), "topics")) {
				for (Object p : list(cast(t), "posts")) {
					last = Math.max(last, l(cast(p).get("time_ms")));
				}
			}
		}
		reply.put("guild_last_post_time", State.time(last));
		reply.put("guild_channel", ChatApi.channelOf(guild));
		reply.put("chat_enabled", Boolean.TRUE);
	}

	private static Map<String, Object> myGuild(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Map<String, Object> g = state.guildOf(user.get("id"), state.wid(request));
		if (g == null) {
			throw new ApiError("You are not in a guild.");
		}
		return g;
	}

	private static Map<String, Object> myGuildAsAdmin(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuild(state, request);
		int level = memberLevel(g, state.user(request).get("id"));
		if (level > 1) {
			throw new ApiError("Only the guild's leaders may do this.");
		}
		return g;
	}

	/** The own guild (guild_info of the player keys). */
	private static Map<String, Object> mine(State state, Map<String, Object> request) {
		return reply(state, request);
	}

	/** Another guild: target_guild_info instead of guild_info. */
	private static Map<String, Object> target(State state, Map<String, Object> request, Map<String, Object> guild) {
		Map<String, Object> r = reply(state, request);
		r.remove("guild_info");
		r.put("target_guild", 1);
		r.put("target_guild_info", guildInfo(state, guild, state.user(request).get("id")));
		return r;
	}

	private static Map<String, Object> requestedGuild(State state, Map<String, Object> request) {
		Map<String, Object> g = state.guild(request.get("id"));
		if (g == null || !s(g.get("wid")).equals(state.wid(request))) {
			return null;
		}
		return g;
	}

	static Map<String, Object> showGuild(State state, Map<String, Object> request) {
		Map<String, Object> g = requestedGuild(state, request);
		Map<String, Object> own = state.guildOf(state.user(request).get("id"), state.wid(request));
		if (g != null && g != own) {
			return target(state, request, g);
		}
		return mine(state, request);
	}

	static Map<String, Object> profile(State state, Map<String, Object> request) {
		Map<String, Object> g = requestedGuild(state, request);
		if (g == null) {
			throw new ApiError("This guild no longer exists.");
		}
		return target(state, request, g);
	}

	static Map<String, Object> members(State state, Map<String, Object> request) {
		return showGuild(state, request);
	}

	static Map<String, Object> create(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		if (state.guildOf(user.get("id"), wid) != null) {
			throw new ApiError("Leave your guild first.");
		}
		String name = s(request.get("name")).trim();
		String tag = s(request.get("tag")).trim();
		if (name.isEmpty() || name.length() > 20 || tag.isEmpty() || tag.length() > 6) {
			throw new ApiError("A guild needs a name of 1 to 20 and a tag of 1 to 6 characters.");
		}
		for (Object o : state.guilds().values()) {
			Map<String, Object> g = cast(o);
			if (s(g.get("wid")).equals(wid) && (name.equalsIgnoreCase(s(g.get("name"))) || tag.equalsIgnoreCase(s(g.get("tag"))))) {
				throw new ApiError("That guild name or tag is taken.");
			}
		}
		for (Object o : state.guilds().values()) {
			removeId(list(cast(o), "invites"), user.get("id"));
		}
		int id = state.nextId();
		List<Object> members = new ArrayList<Object>();
		members.add(obj("user", i(user.get("id")), "level", 0));
		state.guilds().put(Integer.toString(id), obj("id", id, "wid", wid, "name", name, "tag", tag, "description", s(request.get("description")),
				"news", "", "news_ms", state.now(), "members", members, "invites", new ArrayList<Object>(),
				"diplomacy", obj("e", new ArrayList<Object>(), "a", new ArrayList<Object>(), "n", new ArrayList<Object>()), "forums", new ArrayList<Object>()));
		Map<String, Object> r = mine(state, request);
		r.put("Success", "The guild " + name + " was founded.");
		return r;
	}

	static Map<String, Object> acceptInvite(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		Map<String, Object> g = requestedGuild(state, request);
		if (g == null || !contains(list(g, "invites"), user.get("id"))) {
			throw new ApiError("This invitation is no longer valid.");
		}
		if (state.guildOf(user.get("id"), wid) != null) {
			throw new ApiError("Leave your guild first.");
		}
		for (Object o : state.guilds().values()) {
			removeId(list(cast(o), "invites"), user.get("id"));
		}
		list(g, "members").add(obj("user", i(user.get("id")), "level", 3));
		Map<String, Object> r = mine(state, request);
		r.put("Success", "You joined " + g.get("name") + ".");
		return r;
	}

	/** Invites the player `login` (who must have a city in the world); they get a report. */
	static Map<String, Object> invite(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuildAsAdmin(state, request);
		String wid = state.wid(request);
		Map<String, Object> to = state.userByLogin(s(request.get("login")).trim());
		if (to == null || state.villagesOf(to.get("id"), wid).isEmpty()) {
			throw new ApiError("There is no player called " + s(request.get("login")).trim() + " in this world.");
		}
		if (state.guildOf(to.get("id"), wid) != null) {
			throw new ApiError(to.get("login") + " is already in a guild.");
		}
		if (!contains(list(g, "invites"), to.get("id"))) {
			list(g, "invites").add(i(to.get("id")));
			Map<String, Object> user = state.user(request);
			Map<String, Object> sender = obj("user_id", i(user.get("id")), "login", user.get("login"), "gid", i(g.get("id")),
					"guild_info", obj("name", g.get("name"), "id", i(g.get("id"))));
			state.reports().add(obj("id", state.nextId(), "wid", wid, "user", i(to.get("id")), "time_ms", state.now(), "body",
					obj("report_type", "re_gi", "report_subject", "Invitation to " + g.get("name"), "report_time", State.time(state.now()), "sender_char", sender)));
		}
		Map<String, Object> r = mine(state, request);
		r.put("Success", to.get("login") + " was invited.");
		return r;
	}

	static Map<String, Object> uninvite(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuildAsAdmin(state, request);
		if (!contains(list(g, "invites"), request.get("user_id"))) {
			throw new ApiError("This player has no invitation.");
		}
		removeId(list(g, "invites"), request.get("user_id"));
		Map<String, Object> r = mine(state, request);
		r.put("Success", "The invitation was withdrawn.");
		return r;
	}

	static Map<String, Object> editNews(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuildAsAdmin(state, request);
		g.put("news", bbCodes(state, s(g.get("wid")), s(request.get("news"))));
		g.put("news_ms", state.now());
		Map<String, Object> r = mine(state, request);
		r.put("Success", "The announcement was saved.");
		return r;
	}

	private static Map<String, Object> guildByTag(State state, String wid, String tag) {
		for (Object o : state.guilds().values()) {
			Map<String, Object> g = cast(o);
			if (s(g.get("wid")).equals(wid) && s(g.get("tag")).equalsIgnoreCase(tag.trim())) {
				return g;
			}
		}
		throw new ApiError("There is no guild with the tag " + tag.trim() + ".");
	}

	private static String diplomacyType(Object type) {
		String t = s(type);
		if (!t.equals("e") && !t.equals("a") && !t.equals("n")) {
			throw new ApiError("Choose enemy, ally or non-aggression pact.");
		}
		return t;
	}

	/** Marks the guild with `tag` as enemy (e), ally (a) or non-aggression pact (n). */
	static Map<String, Object> addDiplomacy(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuildAsAdmin(state, request);
		String type = diplomacyType(request.get("type"));
		Map<String, Object> other = guildByTag(state, state.wid(request), s(request.get("tag")));
		if (other == g) {
			throw new ApiError("That is your own guild.");
		}
		for (String t : new String[] { "e", "a", "n" }) {
			removeId(list(map(g, "diplomacy"), t), other.get("id"));
		}
		list(map(g, "diplomacy"), type).add(s(other.get("id")));
		Map<String, Object> r = mine(state, request);
		r.put("Success", "Diplomacy with " + other.get("name") + " was set.");
		return r;
	}

	static Map<String, Object> removeDiplomacy(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuildAsAdmin(state, request);
		// The rescind screen sends the guild's id, and its name under "tag".
		Map<String, Object> other = request.get("id") != null ? state.guild(request.get("id")) : guildByTag(state, state.wid(request), s(request.get("tag")));
		if (other == null) {
			throw new ApiError("There is no such guild.");
		}
		List<Object> list = list(map(g, "diplomacy"), request.get("type") == null ? "e" : diplomacyType(request.get("type")));
		if (!contains(list, other.get("id"))) {
			throw new ApiError("There is no such diplomacy.");
		}
		removeId(list, other.get("id"));
		Map<String, Object> r = mine(state, request);
		r.put("Success", "Diplomacy with " + other.get("name") + " was ended.");
		return r;
	}

	private static Map<String, Object> member(Map<String, Object> guild, Object uid) {
		for (Object m : list(guild, "members")) {
			if (s(cast(m).get("user")).equals(s(uid))) {
				return cast(m);
			}
		}
		throw new ApiError("This player is not in your guild.");
	}

	static Map<String, Object> kick(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuildAsAdmin(state, request);
		Map<String, Object> user = state.user(request);
		Map<String, Object> m = member(g, request.get("user_id"));
		if (s(m.get("user")).equals(s(user.get("id"))) || i(m.get("level")) <= memberLevel(g, user.get("id"))) {
			throw new ApiError("You cannot kick this player.");
		}
		list(g, "members").remove(m);
		Map<String, Object> r = mine(state, request);
		r.put("Success", login(state, m.get("user")) + " was kicked.");
		return r;
	}

	/** Moves a member by `delta` levels (promote -1, demote +1) or to `level`. */
	static Map<String, Object> changeLevel(State state, Map<String, Object> request, int delta, Integer level) {
		Map<String, Object> g = myGuildAsAdmin(state, request);
		Map<String, Object> user = state.user(request);
		int mine = memberLevel(g, user.get("id"));
		Map<String, Object> m = member(g, request.get("user_id"));
		int target = level != null ? level : i(m.get("level")) + delta;
		if (target < 0 || target > 3) {
			throw new ApiError("Choose a rank.");
		}
		if (s(m.get("user")).equals(s(user.get("id"))) || i(m.get("level")) < mine || target < mine) {
			throw new ApiError("You cannot change this player's rank.");
		}
		m.put("level", target);
		Map<String, Object> r = mine(state, request);
		r.put("Success", login(state, m.get("user")) + " is now " + RANKS[target] + ".");
		return r;
	}

	static Map<String, Object> leave(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuild(state, request);
		Map<String, Object> user = state.user(request);
		list(g, "members").remove(member(g, user.get("id")));
		if (list(g, "members").isEmpty()) {
			state.guilds().remove(s(g.get("id")));
		} else {
			boolean leader = false;
			for (Object o : list(g, "members")) {
				leader |= i(cast(o).get("level")) == 0;
			}
			if (!leader) {
				cast(list(g, "members").get(0)).put("level", 0);
			}
		}
		Map<String, Object> r = mine(state, request);
		r.put("Success", "You left " + g.get("name") + ".");
		return r;
	}

	static Map<String, Object> destroy(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuild(state, request);
		if (memberLevel(g, state.user(request).get("id")) != 0) {
			throw new ApiError("Only a Warlord may disband the guild.");
		}
		state.guilds().remove(s(g.get("id")));
		for (Object o : state.guilds().values()) {
			for (String t : new String[] { "e", "a", "n" }) {
				removeId(list(map(cast(o), "diplomacy"), t), g.get("id"));
			}
		}
		Map<String, Object> r = mine(state, request);
		r.put("Success", g.get("name") + " was disbanded.");
		return r;
	}

	// ---- guild forums ---------------------------------------------------------------------------

	private static Map<String, Object> forumGuild(State state, Map<String, Object> request) {
		Map<String, Object> g = myGuild(state, request);
		if (request.get("group_id") != null && !s(request.get("group_id")).equals(s(g.get("id")))) {
			throw new ApiError("You are not in this guild.");
		}
		return g;
	}

	private static Map<String, Object> forum(Map<String, Object> g, Object id) {
		for (Object f : list(g, "forums")) {
			if (s(cast(f).get("id")).equals(s(id))) {
				return cast(f);
			}
		}
		throw new ApiError("This forum no longer exists.");
	}

	private static Map<String, Object> topicOf(Map<String, Object> g, Object id) {
		for (Object f : list(g, "forums")) {
			for (Object t : list(cast(f), "topics")) {
				if (s(cast(t).get("id")).equals(s(id))) {
					return cast(t);
				}
			}
		}
		throw new ApiError("This topic no longer exists.");
	}

	private static Map<String, Object> forumOfTopic(Map<String, Object> g, Map<String, Object> topic) {
		for (Object f : list(g, "forums")) {
			if (list(cast(f), "topics").contains(topic)) {
				return cast(f);
			}
		}
		return null;
	}

	private static long updated(Map<String, Object> topic) {
		long t = l(topic.get("time_ms"));
		for (Object p : list(topic, "posts")) {
			t = Math.max(t, l(cast(p).get("time_ms")));
		}
		return t;
	}

	private static String yesNo(Object flag) {
		return i(flag) > 0 || "true".equals(s(flag)) ? "true" : "false";
	}

	private static Map<String, Object> forumsReply(State state, Map<String, Object> request, Map<String, Object> g) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : list(g, "forums")) {
			Map<String, Object> f = cast(o);
			long last = l(f.get("time_ms"));
			for (Object t : list(f, "topics")) {
				last = Math.max(last, updated(cast(t)));
			}
			out.add(obj("Id", i(f.get("id")), "Title", f.get("name"), "Description", s(f.get("description")), "Locked", yesNo(f.get("locked")),
					"Topic Count", list(f, "topics").size(), "Updated At", State.time(last)));
		}
		Map<String, Object> r = reply(state, request);
		r.put("Forums", out);
		return r;
	}

	private static Map<String, Object> topicsReply(State state, Map<String, Object> request, Map<String, Object> f) {
		Object me = state.user(request).get("id");
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();
		for (Object o : list(f, "topics")) {
			sorted.add(cast(o));
		}
		Collections.sort(sorted, (a, b) -> i(b.get("sticky")) != i(a.get("sticky")) ? i(b.get("sticky")) - i(a.get("sticky")) : Long.compare(updated(b), updated(a)));
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> t : sorted) {
			out.add(obj("Topic Id", i(t.get("id")), "Title", t.get("title"), "Self", s(t.get("author")).equals(s(me)) ? "true" : "false",
					"Sticky", yesNo(t.get("sticky")), "Locked", yesNo(t.get("locked")), "Posts", list(t, "posts").size(), "Updated At", State.time(updated(t))));
		}
		Map<String, Object> r = reply(state, request);
		r.put("Topics", out);
		return r;
	}

	private static String ago(State state, long ms) {
		long minutes = Math.max(0, (state.now() - ms) / 60000);
		if (minutes < 60) {
			return minutes + " minutes ago";
		}
		if (minutes < 48 * 60) {
			return minutes / 60 + " hours ago";
		}
		return minutes / 1440 + " days ago";
	}

	private static Map<String, Object> postsReply(State state, Map<String, Object> request, Map<String, Object> t, int page) {
		Object me = state.user(request).get("id");
		List<Object> posts = list(t, "posts");
		List<Object> out = new ArrayList<Object>();
		for (int k = (page - 1) * POSTS_PER_PAGE; k < Math.min(posts.size(), page * POSTS_PER_PAGE); k++) {
			Map<String, Object> p = cast(posts.get(k));
			out.add(obj("Post Id", i(p.get("id")), "Body", p.get("body"), "User Name", login(state, p.get("author")), "User Id", i(p.get("author")),
					"Self", s(p.get("author")).equals(s(me)) ? "true" : "false", "Updated At", ago(state, l(p.get("time_ms")))));
		}
		Map<String, Object> r = reply(state, request);
		r.put("Topic", obj("Title", t.get("title"), "Post Count", posts.size(), "Id", i(t.get("id")), "Locked", yesNo(t.get("locked"))));
		r.put("Posts", out);
		return r;
	}

	static Map<String, Object> forums(State state, Map<String, Object> request) {
		return forumsReply(state, request, forumGuild(state, request));
	}

	static Map<String, Object> createForum(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		myGuildAsAdmin(state, request);
		String title = s(request.get("forum_title")).trim();
		if (title.isEmpty()) {
			throw new ApiError("Give the forum a title.");
		}
		list(g, "forums").add(obj("id", state.nextId(), "name", title, "description", s(request.get("forum_description")),
				"locked", i(request.get("forum_locked")), "time_ms", state.now(), "topics", new ArrayList<Object>()));
		Map<String, Object> r = forumsReply(state, request, g);
		r.put("Success", "The forum was created.");
		return r;
	}

	static Map<String, Object> updateForum(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		myGuildAsAdmin(state, request);
		Map<String, Object> f = forum(g, request.get("forum_id"));
		if (!s(request.get("forum_title")).trim().isEmpty()) {
			f.put("name", s(request.get("forum_title")).trim());
		}
		if (request.get("forum_description") != null) {
			f.put("description", s(request.get("forum_description")));
		}
		f.put("locked", i(request.get("forum_locked")));
		Map<String, Object> r = forumsReply(state, request, g);
		r.put("Success", "The forum was saved.");
		return r;
	}

	static Map<String, Object> destroyForum(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		myGuildAsAdmin(state, request);
		list(g, "forums").remove(forum(g, request.get("id") != null ? request.get("id") : request.get("forum_id")));
		Map<String, Object> r = forumsReply(state, request, g);
		r.put("Success", "The forum was deleted.");
		return r;
	}

	static Map<String, Object> topics(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		return topicsReply(state, request, forum(g, request.get("forum_id")));
	}

	static Map<String, Object> showTopic(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		Map<String, Object> t = topicOf(g, request.get("topic_id"));
		int page = Math.max(1, request.get("page") == null ? 1 : i(request.get("page")));
		return postsReply(state, request, t, page);
	}

	static Map<String, Object> createTopic(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		Map<String, Object> f = forum(g, request.get("forum_id"));
		Object me = state.user(request).get("id");
		if (i(f.get("locked")) > 0 && memberLevel(g, me) > 1) {
			throw new ApiError("This forum is locked.");
		}
		String title = s(request.get("title")).trim();
		if (title.isEmpty() || s(request.get("body")).trim().isEmpty()) {
			throw new ApiError("Give the topic a title and a first post.");
		}
		List<Object> posts = new ArrayList<Object>();
		posts.add(obj("id", state.nextId(), "author", i(me), "body", bbCodes(state, s(g.get("wid")), s(request.get("body"))), "time_ms", state.now()));
		boolean leader = memberLevel(g, me) <= 1;
		list(f, "topics").add(obj("id", state.nextId(), "title", title, "author", i(me), "sticky", leader ? i(request.get("sticky")) : 0,
				"locked", leader ? i(request.get("locked")) : 0, "time_ms", state.now(), "posts", posts));
		Map<String, Object> r = topicsReply(state, request, f);
		r.put("Success", "The topic was created.");
		return r;
	}

	private static void checkTopicRights(State state, Map<String, Object> request, Map<String, Object> g, Map<String, Object> t) {
		Object me = state.user(request).get("id");
		if (!s(t.get("author")).equals(s(me)) && memberLevel(g, me) > 1) {
			throw new ApiError("Only the author or the guild's leaders may change this topic.");
		}
	}

	static Map<String, Object> updateTopic(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		Map<String, Object> t = topicOf(g, request.get("topic_id"));
		checkTopicRights(state, request, g, t);
		if (!s(request.get("title")).trim().isEmpty()) {
			t.put("title", s(request.get("title")).trim());
		}
		t.put("locked", i(request.get("locked")));
		t.put("sticky", i(request.get("sticky")));
		Map<String, Object> r = topicsReply(state, request, forumOfTopic(g, t));
		r.put("Success", "The topic was saved.");
		return r;
	}

	static Map<String, Object> destroyTopic(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		Map<String, Object> t = topicOf(g, request.get("topic_id"));
		checkTopicRights(state, request, g, t);
		Map<String, Object> f = forumOfTopic(g, t);
		list(f, "topics").remove(t);
		Map<String, Object> r = topicsReply(state, request, f);
		r.put("Success", "The topic was deleted.");
		return r;
	}

	static Map<String, Object> createPost(State state, Map<String, Object> request) {
		Map<String, Object> g = forumGuild(state, request);
		Map<String, Object> t = topicOf(g, request.get("topic_id"));
		Object me = state.user(request).get("id");
		if (i(t.get("locked")) > 0 && memberLevel(g, me) > 1) {
			throw new ApiError("This topic is locked.");
		}
		if (s(request.get("body")).trim().isEmpty()) {
			throw new ApiError("Write a message first.");
		}
		list(t, "posts").add(obj("id", state.nextId(), "author", i(me), "body", bbCodes(state, s(g.get("wid")), s(request.get("body"))), "time_ms", state.now()));
		// The client reads a reply to a request without "page" as page 1 (and counts the pages
		// from it), so that is the page sent back.
		return postsReply(state, request, t, 1);
	}

	// ---- rankings ------------------------------------------------------------------------------

	/**
	 * lb_class user | guild, lb_type global | continent (the current city's), lb_info score |
	 * ksa (kills attacking) | ksd (kills defending) | kst (both); page_num 0 = the page with the
	 * player.
	 */
	static Map<String, Object> rankings(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		String wid = state.wid(request);
		boolean guilds = "guild".equals(s(request.get("lb_class")));
		String info = request.get("lb_info") == null ? "score" : s(request.get("lb_info"));
		Integer continent = null;
		if ("continent".equals(s(request.get("lb_type")))) {
			continent = Village.continent(state.myVillage(request));
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object o : state.users().values()) {
			Map<String, Object> u = cast(o);
			List<Map<String, Object>> cities = state.villagesOf(u.get("id"), wid);
			boolean inContinent = continent == null;
			for (Map<String, Object> v : cities) {
				inContinent |= continent != null && Village.continent(v) == continent;
			}
			if (cities.isEmpty() || !inContinent) {
				continue;
			}
			int score = info.equals("score") ? userPoints(state, u.get("id"), wid)
					: info.equals("ksa") ? i(u.get("ksa")) : info.equals("ksd") ? i(u.get("ksd")) : i(u.get("ksa")) + i(u.get("ksd"));
			rows.add(obj("user_id", i(u.get("id")), "score", score, "user_info", obj("login", u.get("login"), "num_villages", cities.size())));
		}
		if (guilds) {
			Map<String, Map<String, Object>> byGuild = new LinkedHashMap<String, Map<String, Object>>();
			for (Map<String, Object> row : rows) {
				Map<String, Object> g = state.guildOf(row.get("user_id"), wid);
				if (g == null) {
					continue;
				}
				Map<String, Object> gr = byGuild.get(s(g.get("id")));
				if (gr == null) {
					gr = obj("user_id", i(g.get("id")), "guild_id", i(g.get("id")), "score", 0,
							"user_info", obj("gname", g.get("name"), "num_members", list(g, "members").size()));
					byGuild.put(s(g.get("id")), gr);
				}
				gr.put("score", i(gr.get("score")) + i(row.get("score")));
			}
			rows = new ArrayList<Map<String, Object>>(byGuild.values());
		}
		Collections.sort(rows, (a, b) -> i(b.get("score")) - i(a.get("score")));
		int myRank = 0;
		Map<String, Object> myGuild = state.guildOf(user.get("id"), wid);
		for (int k = 0; k < rows.size(); k++) {
			Map<String, Object> row = rows.get(k);
			row.put("rank", k + 1);
			if (guilds ? myGuild != null && s(row.get("guild_id")).equals(s(myGuild.get("id"))) : s(row.get("user_id")).equals(s(user.get("id")))) {
				myRank = k + 1;
			}
		}
		int totalPages = Math.max(1, (rows.size() + RANKS_PER_PAGE - 1) / RANKS_PER_PAGE);
		int page = i(request.get("page_num"));
		if (page <= 0) {
			page = myRank > 0 ? (myRank - 1) / RANKS_PER_PAGE + 1 : 1;
		}
		page = Math.min(page, totalPages);
		List<Object> results = new ArrayList<Object>();
		for (int k = (page - 1) * RANKS_PER_PAGE; k < Math.min(rows.size(), page * RANKS_PER_PAGE); k++) {
			results.add(rows.get(k));
		}
		List<Object> columns = Village.listOf(obj("Rank", "rank"), obj(guilds ? "Guild" : "Player", "name"),
				obj(info.equals("score") ? "Points" : "Kills", "score"), obj(guilds ? "Members" : "Cities", "num"));
		Map<String, Object> output = obj("column_ids", columns, "page_num", page, "total_pages", totalPages, "rank", myRank);
		if (!results.isEmpty()) {
			output.put("results", results);
		}
		Map<String, Object> r = reply(state, request);
		r.put("output", output);
		return r;
	}
}
