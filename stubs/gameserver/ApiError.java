// Stand-in for the game server (not a rebuild of it): error reply of the plain local test server.
package gameserver;

import java.util.Map;

/**
 * Thrown by a handler; the server answers {"Error": message}, which the client shows. A handler
 * that must send more keys with the error (e.g. "recommended_names") passes the whole reply.
 */
public class ApiError extends RuntimeException {
	private final Map<String, Object> mReply;

	public ApiError(String message) {
		super(message);
		mReply = null;
	}

	/** reply must hold "Error". */
	public ApiError(Map<String, Object> reply) {
		super(String.valueOf(reply.get("Error")));
		mReply = reply;
	}

	public Map<String, Object> reply() {
		return mReply != null ? mReply : GameServer.error(getMessage());
	}
}
