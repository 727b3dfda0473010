// Stand-in for the Pusher client library (com.justinschultz.pusherclient.Pusher), which spoke to the
// hosted Pusher service: a replacement client that speaks a small JSON protocol over a WebSocket
// (the Java-WebSocket library) to the stand-in chat hub, stubs/gameserver/ChatHub.java, on
// localhost.
package com.justinschultz.pusherclient;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frames both ways are JSON objects {"event": name, "channel": name, "data": ...}. The hub sends
 * "connection_established" (data: JSON text {"socket_id": id}) and then every event of the
 * channels this client subscribed to; the client sends "subscribe" (data: {"channel", "auth",
 * "channel_data"}) and "unsubscribe" (data: {"channel"}).
 *
 * The hub address is the system property chat.url (default ws://localhost:18081). Callbacks run on
 * the main looper when there is one, so a channel's bind calls made right after subscribe (on
 * that thread) are in place before any of its events is delivered.
 */
public class Pusher {
	public static final String DEFAULT_URL = "ws://localhost:18081";

	public enum EConnectionStatus {
		kNoInit, kConnecting, kConnected, kError
	}

	/** A subscribed channel; events are handed to the listeners bound to their name. */
	public class Channel {
		private final HashMap<String, ArrayList<ChannelListener>> mListeners = new HashMap<String, ArrayList<ChannelListener>>();

		public void bind(String event, ChannelListener listener) {
			synchronized (mListeners) {
				ArrayList<ChannelListener> list = mListeners.get(event);
				if (list == null) {
					list = new ArrayList<ChannelListener>();
					mListeners.put(event, list);
				}
				list.add(listener);
			}
		}

		void dispatch(String event, JSONObject message) {
			ArrayList<ChannelListener> list;
			synchronized (mListeners) {
				list = mListeners.get(event);
				if (list == null) {
					return;
				}
				list = new ArrayList<ChannelListener>(list);
			}
			for (ChannelListener listener : list) {
				listener.onMessage(message);
			}
		}
	}

	private final Handler mHandler;
	private final Map<String, Channel> mChannels = new ConcurrentHashMap<String, Channel>();
	private PusherListener mListener;
	private volatile Socket mSocket;
	private volatile EConnectionStatus mStatus = EConnectionStatus.kNoInit;

	/** The application key is not needed by the stand-in hub. */
	public Pusher(String key) {
		Looper main = Looper.getMainLooper();
		mHandler = (main != null) ? new Handler(main) : null;
	}

	public void setPusherListener(PusherListener listener) {
		mListener = listener;
	}

	public EConnectionStatus getConnectionStatus() {
		return mStatus;
	}

	public boolean isConnected() {
		return mStatus == EConnectionStatus.kConnected;
	}

	/** Opens the connection; onConnect follows once the hub has given a socket id. */
	public void connect() {
		Socket socket;
		synchronized (this) {
			if (mStatus == EConnectionStatus.kConnecting || mStatus == EConnectionStatus.kConnected) {
				return;
			}
			mStatus = EConnectionStatus.kConnecting;
			socket = new Socket(URI.create(System.getProperty("chat.url", DEFAULT_URL)));
			mSocket = socket;
		}
		socket.connect();
	}

	/** Closes the connection and drops every channel; no onDisconnect follows, connect() may. */
	public void disconnect() {
		Socket socket;
		synchronized (this) {
			socket = mSocket;
			mSocket = null;
			mStatus = EConnectionStatus.kNoInit;
			mChannels.clear();
		}
		if (socket != null) {
			socket.close();
		}
	}

	public Channel subscribe(String channelName, String auth, String channelData) {
		Channel channel = new Channel();
		mChannels.put(channelName, channel);
		JSONObject data = new JSONObject();
		try {
			data.put("channel", channelName);
			data.put("auth", auth);
			data.put("channel_data", channelData);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		send("subscribe", data);
		return channel;
	}

	public void unsubscribe(String channelName) {
		if (channelName == null || mChannels.remove(channelName) == null) {
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("channel", channelName);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		send("unsubscribe", data);
	}

	public boolean isSubscribed(String channelName) {
		return channelName != null && mChannels.containsKey(channelName);
	}

	private void send(String event, JSONObject data) {
		Socket socket = mSocket;
		if (socket == null || !socket.isOpen()) {
			return;
		}
		JSONObject frame = new JSONObject();
		try {
			frame.put("event", event);
			frame.put("data", data);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		socket.send(frame.toString());
	}

	private void post(Runnable r) {
		if (mHandler != null) {
			mHandler.post(r);
		} else {
			r.run();
		}
	}

	/** One frame from the hub, on the callback thread; frames of a replaced socket are dropped. */
	private void receive(Socket socket, JSONObject message) {
		if (socket != mSocket) {
			return;
		}
		String event = message.optString("event", null);
		PusherListener listener = mListener;
		if ("connection_established".equals(event)) {
			String socketId;
			try {
				socketId = new JSONObject(message.getString("data")).getString("socket_id");
			} catch (JSONException e) {
				return;
			}
			mStatus = EConnectionStatus.kConnected;
			if (listener != null) {
				listener.onMessage(message);
				listener.onConnect(socketId);
			}
			return;
		}
		if (listener != null) {
			listener.onMessage(message);
		}
		String channelName = message.optString("channel", null);
		Channel channel = (channelName != null) ? mChannels.get(channelName) : null;
		if (channel != null) {
			if ("pusher_internal:subscription_error".equals(event)) {
				mChannels.remove(channelName);
			}
			channel.dispatch(event, message);
		}
	}

	/** The socket closed, or never opened; only a lost established connection is reported. */
	private void closed(Socket socket) {
		boolean wasConnected;
		synchronized (this) {
			if (socket != mSocket) {
				return;
			}
			mSocket = null;
			wasConnected = (mStatus == EConnectionStatus.kConnected);
			mStatus = EConnectionStatus.kError;
			mChannels.clear();
		}
		PusherListener listener = mListener;
		if (wasConnected && listener != null) {
			listener.onDisconnect();
		}
	}

	private class Socket extends WebSocketClient {
		Socket(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String text) {
			final JSONObject message;
			try {
				message = new JSONObject(text);
			} catch (JSONException e) {
				return;
			}
			post(new Runnable() {
				public void run() {
					receive(Socket.this, message);
				}
			});
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			post(new Runnable() {
				public void run() {
					closed(Socket.this);
				}
			});
		}

		@Override
		public void onError(Exception e) {
			if (!isOpen()) {
				onClose(0, String.valueOf(e), false);
			}
		}
	}
}
