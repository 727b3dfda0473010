// Stand-in for the game server (not a rebuild of it): one api of the plain local test server.
package gameserver;

import java.util.Map;

/**
 * Answers one api. The request is the JSON object the client posted (serial, wid, vid, ... plus
 * the api's own keys); the reply is the JSON object sent back. Called with the State locked, so a
 * handler may read and change the state freely. Throw ApiError for an error reply.
 */
public interface Handler {
	Map<String, Object> handle(State state, Map<String, Object> request);
}
