// Stand-in for the game server (not a rebuild of it): the guild chat apis of the plain local test
// server. Live delivery goes through the stand-in chat hub, ChatHub.
package gameserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each guild has one presence channel, channelOf(guild), which is what the client's datalist
 * "guild_channel" names. A guild's messages are kept in the state under chat.&lt;channel&gt;, each
 * {"user_id", "login", "message", "timestamp"}; the timestamp is in the form the client parses
 * (PMTime.dateFromChatServer), e.g. "Tue Dec 16 11:24:00 UTC 2025".
 * <ul>
 * <li>chat/auth (channel_name, socket_id): {"auth", "channel_data"} for subscribing this socket to
 * the channel, channel_data being {"user_id", "user_info": {"login"}} as JSON text.</li>
 * <li>chat/history (channel_name): {"history": [message ...]}, oldest first.</li>
 * <li>chat/message (channel_name, chat_event, chat_message): stores the message and publishes it
 * on the channel as chat_event ("new-message"), data being the message as JSON text.</li>
 * </ul>
 * Only members of the guild (the requesting player's guild in the request's world) may use its
 * channel.
 */
public class ChatApi {
	public static void register(GameServer server) {
		server.register("chat/auth", new Handler() {
			public Map<String, Object> handle(State state, Map<String, Object> request) {
				String channel = guildChannel(state, request);
				Map<String, Object> user = state.user(request);
				String channelData = ChatHub.toJson(State.obj("user_id", State.s(user.get("id")),
						"user_info", State.obj("login", State.s(user.get("login")))));
				String socketId = State.s(request.get("socket_id"));
				return State.obj("auth", ChatHub.sign(socketId, channel, channelData), "channel_data", channelData);
			}
		});
		server.register("chat/history", new Handler() {
			public Map<String, Object> handle(State state, Map<String, Object> request) {
				String channel = guildChannel(state, request);
				List<Object> history = State.list(State.map(state.data(), "chat"), channel);
				return State.obj("history", new ArrayList<Object>(history));
			}
		});
		server.register("chat/message", new Handler() {
			public Map<String, Object> handle(State state, Map<String, Object> request) {
				String channel = guildChannel(state, request);
				Map<String, Object> user = state.user(request);
				Map<String, Object> message = State.obj("user_id", State.s(user.get("id")),
						"login", State.s(user.get("login")),
						"message", SocialApi.bbCodes(state, state.wid(request), State.s(request.get("chat_message"))),
						"timestamp", timestamp(state.now()));
				State.list(State.map(state.data(), "chat"), channel).add(message);
				String event = request.get("chat_event") != null ? State.s(request.get("chat_event")) : "new-message";
				ChatHub.publish(channel, event, ChatHub.toJson(message));
				return State.obj();
			}
		});
	}

	/** The chat channel of a guild. */
	public static String channelOf(Map<String, Object> guild) {
		return "presence-guild-" + State.s(guild.get("id"));
	}

	/** The request's channel_name, when it is the channel of the requesting player's guild. */
	private static String guildChannel(State state, Map<String, Object> request) {
		Map<String, Object> user = state.user(request);
		Map<String, Object> guild = state.guildOf(user.get("id"), state.wid(request));
		String channel = State.s(request.get("channel_name"));
		if (guild == null || !channel.equals(channelOf(guild))) {
			throw new ApiError("You are not in this guild chat.");
		}
		return channel;
	}

	static String timestamp(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}
}
