// Stand-in for the Pusher client library's PusherListener (com.justinschultz.pusherclient): the
// connection callbacks of the replacement client in Pusher.java.
package com.justinschultz.pusherclient;

import org.json.JSONObject;

public interface PusherListener {
	/** The hub has accepted the connection and given it this socket id. */
	void onConnect(String socketId);

	/** Every frame the hub sends, as {"event": ..., "channel": ..., "data": "..."}. */
	void onMessage(JSONObject message);

	/** An established connection was lost (not called for disconnect()). */
	void onDisconnect();
}
