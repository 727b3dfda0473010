// Stand-in for the hosted Pusher service that carried the guild chat's live channel: a plain local
// WebSocket hub (Java-WebSocket) for the replacement client in stubs/com/justinschultz/pusherclient.
package gameserver;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.ObjectMapper;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Frames both ways are JSON objects {"event": name, "channel": name, "data": ...}.
 * <ul>
 * <li>hub to client: "connection_established" (data: JSON text {"socket_id": id}) on connect;
 * "pusher_internal:subscription_succeeded" (data: JSON text of the member list, each
 * {"user_id", "user_info": {"login"}}), "pusher_internal:subscription_error" (data: JSON text
 * {"message"}); "pusher_internal:member_added" / "pusher_internal:member_removed" (data: JSON text
 * of that member) to the other subscribers of a presence channel; and every event published on a
 * subscribed channel (data: the JSON text given to publish).</li>
 * <li>client to hub: "subscribe" (data: {"channel", "auth", "channel_data"}), "unsubscribe"
 * (data: {"channel"}).</li>
 * </ul>
 * Channels named "private-..." or "presence-..." take only the auth that chat/auth handed out for
 * this socket id, channel and channel data (see sign). A presence channel's member is its
 * channel_data.
 */
public class ChatHub {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final byte[] SECRET = new byte[32];
	static {
		RANDOM.nextBytes(SECRET);
	}

	private static Hub sHub;

	private ChatHub() {
	}

	/** Starts the hub on localhost:port and waits until it listens; does nothing if running. */
	public static synchronized void start(int port) {
		if (sHub != null) {
			return;
		}
		Hub hub = new Hub(port);
		hub.start();
		try {
			if (!hub.mStarted.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("chat hub did not start on port " + port);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		if (hub.mStartError != null) {
			throw new IllegalStateException("chat hub could not start on port " + port, hub.mStartError);
		}
		sHub = hub;
	}

	/** Sends event with data (JSON text) to every client subscribed to channel. */
	public static void publish(String channel, String event, String data) {
		Hub hub = sHub;
		if (hub != null) {
			hub.sendToChannel(channel, event, data, null);
		}
	}

	/** The auth a client must give to subscribe this socket to a private or presence channel. */
	public static String sign(String socketId, String channel, String channelData) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
			String text = socketId + ":" + channel + (channelData != null ? ":" + channelData : "");
			StringBuilder hex = new StringBuilder("local:");
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The WebSocket server; one runs at a time, in sHub. */
	private static class Hub extends WebSocketServer {
		private final AtomicLong mNextSocket = new AtomicLong();
		private final CountDownLatch mStarted = new CountDownLatch(1);
		private volatile Exception mStartError;
		/** channel name to its subscribers, each with its member data (null off presence channels) */
		private final Map<String, Map<WebSocket, Map<String, Object>>> mChannels =
				new LinkedHashMap<String, Map<WebSocket, Map<String, Object>>>();

		Hub(int port) {
			super(new InetSocketAddress("localhost", port));
			setReuseAddr(true);
		}

		@Override
		public void onStart() {
			mStarted.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			String socketId = mNextSocket.incrementAndGet() + "." + (RANDOM.nextInt(900000) + 100000);
			conn.setAttachment(socketId);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("socket_id", socketId);
			send(conn, "connection_established", null, toJson(data));
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			List<String> channels;
			synchronized (mChannels) {
				channels = new ArrayList<String>(mChannels.keySet());
			}
			for (String channel : channels) {
				leave(conn, channel);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onMessage(WebSocket conn, String text) {
			Map<String, Object> frame;
			Map<String, Object> data;
			try {
				frame = JSON.readValue(text, Map.class);
				Object d = frame.get("data");
				data = (d instanceof String) ? JSON.readValue((String) d, Map.class) : (Map<String, Object>) d;
			} catch (Exception e) {
				return;
			}
			if (data == null || !(data.get("channel") instanceof String)) {
				return;
			}
			String channel = (String) data.get("channel");
			if ("subscribe".equals(frame.get("event"))) {
				join(conn, channel, (String) data.get("auth"), (String) data.get("channel_data"));
			} else if ("unsubscribe".equals(frame.get("event"))) {
				leave(conn, channel);
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				// the server itself failed (e.g. the port is taken)
				mStartError = ex;
				mStarted.countDown();
			}
		}

		@SuppressWarnings("unchecked")
		private void join(WebSocket conn, String channel, String auth, String channelData) {
			boolean presence = channel.startsWith("presence-");
			if ((presence || channel.startsWith("private-"))
					&& !sign((String) conn.getAttachment(), channel, channelData).equals(auth)) {
				send(conn, "pusher_internal:subscription_error", channel, "{\"message\":\"Invalid auth\"}");
				return;
			}
			Map<String, Object> member = null;
			if (presence) {
				try {
					member = JSON.readValue(channelData, Map.class);
				} catch (Exception e) {
					send(conn, "pusher_internal:subscription_error", channel, "{\"message\":\"Invalid channel_data\"}");
					return;
				}
			}
			List<Map<String, Object>> members;
			boolean newMember;
			synchronized (mChannels) {
				Map<WebSocket, Map<String, Object>> subscribers = mChannels.get(channel);
				if (subscribers == null) {
					subscribers = new LinkedHashMap<WebSocket, Map<String, Object>>();
					mChannels.put(channel, subscribers);
				}
				newMember = presence && !hasMember(subscribers, member, conn);
				subscribers.put(conn, member);
				members = presence ? members(subscribers) : null;
			}
			send(conn, "pusher_internal:subscription_succeeded", channel, presence ? toJson(members) : "{}");
			if (newMember) {
				sendToChannel(channel, "pusher_internal:member_added", toJson(member), conn);
			}
		}

		private void leave(WebSocket conn, String channel) {
			Map<String, Object> member;
			boolean gone;
			synchronized (mChannels) {
				Map<WebSocket, Map<String, Object>> subscribers = mChannels.get(channel);
				if (subscribers == null || !subscribers.containsKey(conn)) {
					return;
				}
				member = subscribers.remove(conn);
				if (subscribers.isEmpty()) {
					mChannels.remove(channel);
				}
				gone = member != null && !hasMember(subscribers, member, conn);
			}
			if (gone) {
				sendToChannel(channel, "pusher_internal:member_removed", toJson(member), conn);
			}
		}

		/** Whether a socket other than conn is subscribed as the same user. */
		private static boolean hasMember(Map<WebSocket, Map<String, Object>> subscribers, Map<String, Object> member, WebSocket conn) {
			for (Map.Entry<WebSocket, Map<String, Object>> e : subscribers.entrySet()) {
				if (e.getKey() != conn && e.getValue() != null
						&& String.valueOf(e.getValue().get("user_id")).equals(String.valueOf(member.get("user_id")))) {
					return true;
				}
			}
			return false;
		}

		/** One entry per user. */
		private static List<Map<String, Object>> members(Map<WebSocket, Map<String, Object>> subscribers) {
			Map<String, Map<String, Object>> byUser = new LinkedHashMap<String, Map<String, Object>>();
			for (Map<String, Object> m : subscribers.values()) {
				if (m != null) {
					byUser.put(String.valueOf(m.get("user_id")), m);
				}
			}
			return new ArrayList<Map<String, Object>>(byUser.values());
		}

		private void sendToChannel(String channel, String event, String data, WebSocket except) {
			List<WebSocket> targets;
			synchronized (mChannels) {
				Map<WebSocket, Map<String, Object>> subscribers = mChannels.get(channel);
				if (subscribers == null) {
					return;
				}
				targets = new ArrayList<WebSocket>(subscribers.keySet());
			}
			for (WebSocket conn : targets) {
				if (conn != except) {
					send(conn, event, channel, data);
				}
			}
		}

		private static void send(WebSocket conn, String event, String channel, String data) {
			Map<String, Object> frame = new LinkedHashMap<String, Object>();
			frame.put("event", event);
			if (channel != null) {
				frame.put("channel", channel);
			}
			frame.put("data", data);
			try {
				conn.send(toJson(frame));
			} catch (WebsocketNotConnectedException e) {
				// the client has just gone; its onClose cleans up
			}
		}
	}

	static String toJson(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
