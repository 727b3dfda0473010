// Stand-in for the game server (not a rebuild of it): a plain local HTTP server for the client to
// talk to in development and tests. It answers the apis the client posts from an in-memory State.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Every request is a POST of a JSON object to /&lt;api&gt; (e.g. /village/get). The reply is a
 * JSON object; errors are {"Error": "..."} with status 200, the shape the client shows.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=gameserver.GameServer
 * (system properties: server.port, default 18080; chat.port, default 18081; server.data, default
 * stubs/gameserver/data.json).
 */
public class GameServer {
	public static final ObjectMapper JSON = new ObjectMapper();
	static {
		JSON.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
	}

	private final HttpServer mHttp;
	private final State mState;
	private final Map<String, Handler> mHandlers = new ConcurrentHashMap<String, Handler>();

	private GameServer(int port, State state) throws IOException {
		mState = state;
		mHttp = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mHttp.createContext("/", this::serve);
		ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "game-server");
			t.setDaemon(true);
			return t;
		});
		mHttp.setExecutor(executor);
	}

	public static void main(String[] args) throws Exception {
		GameServer server = start(Integer.getInteger("server.port", 18080));
		System.out.println("game server stand-in listening on http://localhost:" + server.getPort() + "/");
		Thread.currentThread().join();
	}

	/** Loads the data file, registers every area and starts listening (also the chat hub). */
	public static GameServer start(int port) {
		try {
			GameServer server = new GameServer(port, State.load());
			StartApi.register(server);
			CityApi.register(server);
			MarketRallyApi.register(server);
			SocialApi.register(server);
			StoreApi.register(server);
			MapApi.register(server);
			ChatHub.start(Integer.getInteger("chat.port", 18081));
			ChatApi.register(server);
			server.mHttp.start();
			return server;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int getPort() {
		return mHttp.getAddress().getPort();
	}

	public State getState() {
		return mState;
	}

	/** Drops every change: the state is the data file's again (tests). */
	public void reset() {
		synchronized (mState) {
			mState.reset();
		}
	}

	/**
	 * api is the path without the leading slash, e.g. "village/get". An api ending in "/*" takes
	 * every path below it that has no handler of its own (e.g. "maps/chunk/*").
	 */
	public void register(String api, Handler h) {
		mHandlers.put(api, h);
	}

	/** Runs one api as if posted (used by tests and by handlers that reply like another api). */
	public Map<String, Object> call(String api, Map<String, Object> request) {
		Handler h = find(api);
		if (h == null) {
			return error("Unknown request: " + api);
		}
		synchronized (mState) {
			try {
				Map<String, Object> reply = h.handle(mState, request);
				return reply != null ? reply : new LinkedHashMap<String, Object>();
			} catch (ApiError e) {
				return e.reply();
			} catch (RuntimeException e) {
				e.printStackTrace();
				return error("Server error: " + e);
			}
		}
	}

	public static Map<String, Object> error(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Error", message);
		return m;
	}

	private Handler find(String api) {
		Handler h = mHandlers.get(api);
		String prefix = api;
		while (h == null && prefix.lastIndexOf('/') > 0) {
			prefix = prefix.substring(0, prefix.lastIndexOf('/'));
			h = mHandlers.get(prefix + "/*");
		}
		return h;
	}

	@SuppressWarnings("unchecked")
	private void serve(HttpExchange ex) throws IOException {
		Map<String, Object> reply;
		String api = ex.getRequestURI().getPath();
		while (api.startsWith("/")) {
			api = api.substring(1);
		}
		try {
			Map<String, Object> request = new LinkedHashMap<String, Object>();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						request.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
								URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
					}
				}
			}
			byte[] body = readAll(ex.getRequestBody());
			if (body.length > 0) {
				Object parsed = JSON.readValue(body, Object.class);
				if (parsed instanceof Map) {
					request.putAll((Map<String, Object>) parsed);
				}
			}
			reply = call(api, request);
		} catch (IOException e) {
			reply = error("Bad request: " + e.getMessage());
		}
		byte[] out = JSON.writeValueAsBytes(reply);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
