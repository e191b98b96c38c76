/*
 * Stand-in for the cloud service (the maker's servers, which cannot be had here). One small
 * program, listening on 127.0.0.1 only, with real in-memory state: accounts from
 * stubs/standin.properties, sessions, a message queue per user with increasing serials ("sl"),
 * and the parts that the SDK speaks to:
 *   1. the HTTP API: form or multipart POSTs to /3.0/<name>.do, JSON replies with "errcode";
 *   2. the push server that the SDK's push client (com.calvodor.android.lps.LPS) connects to,
 *      in the same line protocol: "AUTH <uid> <session>" -> "AUTH OK" | "AUTH FAIL",
 *      "PING" -> "PONG", and "NMN" pushed whenever something is queued for the user;
 *   3. the signalling and conference part (Signalling) that the native stand-in connects to.
 * The endpoints of each SDK module are in their own class (ChatApi, GroupApi, CallApi, MeetingApi).
 * Run: mvn -q test-compile exec:java (see README.md).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
	/** An error reply: {"errcode": code} plus any fields put on it. */
	public static final class ApiError extends Exception {
		final int code;
		final JSONObject reply = new JSONObject();

		public ApiError(int code) {
			super("errcode " + code);
			this.code = code;
		}
	}

	/** An uploaded file part. */
	public static final class Part {
		public final String fileName;
		public final byte[] data;

		Part(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	/** One request: its form fields, its files and, once checked, the session's user. */
	public static final class Call {
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, Part> files = new HashMap<String, Part>();
		public User user;
		/** Set by an endpoint that answers with raw bytes instead of JSON. */
		public byte[] body;

		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}
	}

	/** An endpoint: fills the reply (errcode 0 is added) or throws ApiError. */
	public interface Endpoint {
		void handle(Call call, JSONObject reply) throws Exception;
	}

	/** An account. */
	public static final class User {
		public final String name;
		public final String password;
		public final String uid;
		public volatile boolean banned;
		public volatile String session;
		/** The last Xiaomi register id sent with getProfile.do. */
		public volatile String mid;
		private final List<JSONObject> queue = new ArrayList<JSONObject>();
		private long serial = 0;
		/** Free storage for the module parts (settings and the like). */
		public final Map<String, Object> data = new HashMap<String, Object>();

		User(String name, String password, String uid, boolean banned) {
			this.name = name;
			this.password = password;
			this.uid = uid;
			this.banned = banned;
		}
	}

	public final Properties config;
	public final String host;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Map<String, List<LineConnection>> pushConnections = new HashMap<String, List<LineConnection>>();
	private final HttpServer http;
	private final ServerSocket push;
	public final Signalling signalling;
	private final AtomicLong idSeed = new AtomicLong(System.currentTimeMillis());

	public StandInServer(Properties config) throws IOException {
		this.config = config;
		host = config.getProperty("host", "127.0.0.1");
		Set<String> banned = new HashSet<String>(Arrays.asList(config.getProperty("banned", "").split(",")));
		int uid = 10001;
		for (String account : config.getProperty("accounts", "").split(",")) {
			String[] pair = account.trim().split(":");
			if (pair.length == 2) {
				users.put(pair[0], new User(pair[0], pair[1], String.valueOf(uid++), banned.contains(pair[0])));
			}
		}
		InetAddress address = InetAddress.getByName(host);
		http = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(config.getProperty("http.port", "0"))), 50);
		http.createContext("/3.0/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		push = new ServerSocket(Integer.parseInt(config.getProperty("push.port", "0")), 50, address);
		signalling = new Signalling(this, new ServerSocket(Integer.parseInt(config.getProperty("sip.port", "0")), 50, address));

		registerCore();
		ChatApi.register(this);
		GroupApi.register(this);
		CallApi.register(this);
		MeetingApi.register(this);
	}

	/** Loads stubs/standin.properties, then applies the overrides (ports 0 in the tests). */
	public static Properties loadConfig(String... overrides) throws IOException {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("standin.config", "stubs/standin.properties"))) {
			config.load(in);
		}
		for (int i = 0; i + 1 < overrides.length; i += 2) {
			config.setProperty(overrides[i], overrides[i + 1]);
		}
		return config;
	}

	public StandInServer start() {
		http.start();
		daemon("standin-push", this::acceptPush);
		signalling.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		close(push);
		signalling.stop();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int pushPort() {
		return push.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(loadConfig()).start();
		System.out.println("stand-in server: http " + server.host + ":" + server.httpPort() + ", push "
				+ server.pushPort() + ", signalling " + server.signalling.port());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- state

	public void register(String name, Endpoint endpoint) {
		endpoints.put(name, endpoint);
	}

	public synchronized User user(String name) {
		return name == null ? null : users.get(name.toLowerCase());
	}

	public synchronized User userByUid(String uid) {
		for (User user : users.values()) {
			if (user.uid.equals(uid)) {
				return user;
			}
		}
		return null;
	}

	/** A new id for stored things (files, calls, groups). */
	public String newId() {
		return Long.toString(idSeed.incrementAndGet(), 36);
	}

	/** Queues a message for a user with the next serial and the ptype, pushes "NMN"; returns the serial. */
	public long queue(User user, JSONObject message, int ptype) {
		long sl;
		try {
			JSONObject copy = new JSONObject(message.toString());
			synchronized (user) {
				copy.put("sl", sl = ++user.serial);
				copy.put("ptype", ptype);
				user.queue.add(copy);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		pushLine(user, "NMN");
		return sl;
	}

	/** Takes the user's next serial without queuing anything (for what the user keeps but is not sent, e.g. his own messages). */
	public long nextSerial(User user) {
		synchronized (user) {
			return ++user.serial;
		}
	}

	/** How many messages wait in the user's queue (not yet acknowledged). */
	public int queued(User user) {
		synchronized (user) {
			return user.queue.size();
		}
	}

	/** Sends one line to every push connection of the user. */
	public void pushLine(User user, String line) {
		List<LineConnection> list;
		synchronized (pushConnections) {
			list = new ArrayList<LineConnection>(pushConnections.getOrDefault(user.name, new ArrayList<LineConnection>()));
		}
		for (LineConnection connection : list) {
			connection.send(line);
		}
	}

	/** Closes the user's push connections (a dropped connection). */
	public void dropPush(User user) {
		List<LineConnection> list;
		synchronized (pushConnections) {
			list = pushConnections.remove(user.name);
		}
		if (list != null) {
			for (LineConnection connection : list) {
				close(connection.socket);
			}
		}
	}

	// ---------------------------------------------------------------- core endpoints

	private void registerCore() {
		register("getProfile", (call, reply) -> {
			if (!config.getProperty("appkey").equals(call.get("key"))) {
				throw new ApiError(1003);
			}
			User user = user(call.get("username"));
			if (user == null || !user.password.equals(call.get("pwd"))) {
				throw new ApiError(1010);
			}
			if (user.banned) {
				throw new ApiError(1999);
			}
			String ss = call.get("ss");
			if (ss.isEmpty()) {
				user.session = UUID.randomUUID().toString().replace("-", "");
			} else if (!ss.equals(user.session)) {
				throw new ApiError(1011);
			}
			if (call.params.containsKey("mid")) {
				user.mid = call.get("mid");
			}
			reply.put("ss", user.session);
			reply.put("uid", user.uid);
			reply.put("api", host + ":" + httpPort());
			reply.put("lps", host + ":" + pushPort());
			for (String limit : new String[] { "groupmax", "attendeemax", "mmsmax", "revinter", "suphis" }) {
				reply.put(limit, Long.parseLong(config.getProperty(limit, "0")));
			}
		});
		register("getMessage", (call, reply) -> {
			long sl = Long.parseLong(call.get("sl"));
			int limit = Integer.parseInt(call.get("l"));
			JSONArray msgs = new JSONArray();
			int left = 0;
			synchronized (call.user) {
				for (JSONObject message : call.user.queue) {
					if (message.getLong("sl") > sl) {
						if (msgs.length() < limit) {
							msgs.put(message);
						} else {
							left++;
						}
					}
				}
			}
			reply.put("result", new JSONObject().put("msg", msgs).put("hasmsg", left));
		});
		register("ackMessage", (call, reply) -> {
			long sl = Long.parseLong(call.get("sl"));
			synchronized (call.user) {
				for (Iterator<JSONObject> it = call.user.queue.iterator(); it.hasNext();) {
					if (it.next().getLong("sl") <= sl) {
						it.remove();
					}
				}
			}
		});
		// Relays a module's signal text (JSON) to each dest, with the request's ptype; the sender's
		// "src" (uid) and "srcname" are added where the text has none.
		register("pushMessage", (call, reply) -> {
			JSONObject text = new JSONObject(call.get("text"));
			if (!text.has("type")) {
				text.put("type", call.get("type"));
			}
			if (!text.has("src")) {
				text.put("src", call.user.uid);
			}
			if (!text.has("srcname")) {
				text.put("srcname", call.user.name);
			}
			List<User> dests = new ArrayList<User>();
			for (String dest : call.get("dest").split(",")) {
				User to = user(dest.trim());
				if (to == null) {
					throw new ApiError(1006);
				}
				dests.add(to);
			}
			if ("ASR".equals(call.get("type")) && !dests.contains(call.user)) {
				dests.add(call.user);
			}
			for (User to : dests) {
				queue(to, text, Integer.parseInt(call.get("ptype")));
			}
		});
		// The app's own back end queues a user-defined message (ptype 0); it is the host's part.
		register("pushUserMsg", (call, reply) -> {
			if (!config.getProperty("appkey").equals(call.get("key"))) {
				throw new ApiError(1003);
			}
			User to = user(call.get("to"));
			if (to == null) {
				throw new ApiError(1006);
			}
			queue(to, new JSONObject().put("type", "PPM").put("srcname", call.get("from"))
					.put("content", call.get("content")).put("time", System.currentTimeMillis() / 1000), 0);
		});
	}

	/** Endpoints that need no session. */
	private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("getProfile", "pushUserMsg"));

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject();
		Call call = new Call();
		try {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring("/3.0/".length()).replace(".do", "");
			Endpoint endpoint = endpoints.get(name);
			if (endpoint == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			readBody(exchange, call);
			if (!OPEN.contains(name)) {
				call.user = sessionUser(call.get("ss"));
			}
			reply.put("errcode", 0);
			endpoint.handle(call, reply);
		} catch (ApiError e) {
			reply = e.reply;
			try {
				reply.put("errcode", e.code);
			} catch (JSONException ignored) {
				// a literal key cannot fail
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		byte[] bytes;
		if (call.body != null && reply.optInt("errcode") == 0) {
			bytes = call.body;
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized User sessionUser(String ss) throws ApiError {
		for (User user : users.values()) {
			if (ss.equals(user.session)) {
				if (user.banned) {
					throw new ApiError(1999);
				}
				return user;
			}
		}
		throw new ApiError(1011);
	}

	/** Marks an account banned or not while the server runs (the operator's part). */
	public void ban(String name) {
		user(name).banned = true;
	}

	private static void readBody(HttpExchange exchange, Call call) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
			parseMultipart(body, boundary.getBytes(StandardCharsets.ISO_8859_1), call);
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					call.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
	}

	/** Splits a multipart/form-data body into fields and files. */
	private static void parseMultipart(byte[] body, byte[] boundary, Call call) {
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, boundary, headersStart);
			if (headersEnd < 0 || next < 0) {
				return;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (fileName != null) {
				call.files.put(name, new Part(fileName, data));
			} else if (name != null) {
				call.params.put(name, new String(data, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String headerValue(String headers, String key) {
		String marker = " " + key + "=\"";
		int i = headers.indexOf(marker);
		if (i < 0) {
			marker = ";" + key + "=\"";
			i = headers.indexOf(marker);
		}
		if (i < 0) {
			return null;
		}
		int from = i + marker.length();
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- push server

	/** A connection that is sent one line at a time (the push server's, the signalling part's). */
	static class LineConnection {
		final Socket socket;
		final Writer writer;

		LineConnection(Socket socket) throws IOException {
			this.socket = socket;
			writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(String line) {
			try {
				writer.write(line + "\n");
				writer.flush();
			} catch (IOException e) {
				close(socket);
			}
		}
	}

	private void acceptPush() {
		while (!push.isClosed()) {
			try {
				Socket socket = push.accept();
				daemon("standin-push-client", () -> servePush(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void servePush(Socket socket) {
		User user = null;
		LineConnection connection = null;
		try {
			connection = new LineConnection(socket);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("AUTH ") && user == null) {
					String[] parts = line.split(" ");
					User candidate = parts.length == 3 ? userByUid(parts[1]) : null;
					if (candidate == null || !parts[2].equals(candidate.session)) {
						connection.send("AUTH FAIL");
						break;
					}
					user = candidate;
					synchronized (pushConnections) {
						pushConnections.computeIfAbsent(user.name, k -> new CopyOnWriteArrayList<LineConnection>()).add(connection);
					}
					connection.send("AUTH OK");
					boolean pending;
					synchronized (user) {
						pending = !user.queue.isEmpty();
					}
					if (pending) {
						connection.send("NMN");
					}
				} else if ("PING".equals(line)) {
					connection.send("PONG");
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (user != null) {
				synchronized (pushConnections) {
					List<LineConnection> list = pushConnections.get(user.name);
					if (list != null) {
						list.remove(connection);
					}
				}
			}
			close(socket);
		}
	}

	// ---------------------------------------------------------------- helpers

	static void daemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
