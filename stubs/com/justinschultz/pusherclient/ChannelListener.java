// Stand-in for the Pusher client library's ChannelListener (com.justinschultz.pusherclient): a
// callback bound to one event name on one channel of the replacement client in Pusher.java.
package com.justinschultz.pusherclient;

import org.json.JSONObject;

public interface ChannelListener {
	/** The whole frame, {"event": ..., "channel": ..., "data": "<JSON text>"}. */
	void onMessage(JSONObject message);
}
