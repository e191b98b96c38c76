package testkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;

/** Another user, played by speaking to the stand-in server's HTTP API directly. */
public final class Peer {
	private final StandInServer server;
	public final String name;
	public final String session;
	public final String uid;

	public Peer(StandInServer server, String name, String password) throws Exception {
		this.server = server;
		this.name = name;
		// The app key comes from the server's own config; any nonzero errcode makes construction
		// fail, so a Peer always holds a session.
		JSONObject profile = post(server, "getProfile", "key", server.config.getProperty("appkey"), "username", name, "pwd", password);
		if (profile.getInt("errcode") != 0) {
			throw new IllegalStateException("login of " + name + ": " + profile);
		}
		session = profile.getString("ss");
		uid = profile.getString("uid");
	}

	/** Calls /3.0/<name>.do with this peer's session and the given name/value pairs. */
	public JSONObject call(String api, String... pairs) throws Exception {
		// Two slots are added at the front, so call("ackMessage", "sl", "7") posts
		// ss=<session>&sl=7.
		String[] all = new String[pairs.length + 2];
		all[0] = "ss";
		all[1] = session;
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		return post(server, api, all);
	}

	/** The messages queued for this peer (acknowledged, so each comes once). */
	public List<JSONObject> fetch() throws Exception {
		JSONObject reply = call("getMessage", "sl", "0", "l", "100");
		JSONArray msgs = reply.getJSONObject("result").getJSONArray("msg");
		List<JSONObject> list = new ArrayList<JSONObject>();
		// max stays 0 when the reply has no messages, so no ackMessage is sent; for messages with
		// sl 3 and 5 it sends sl 5.
		long max = 0;
		for (int i = 0; i < msgs.length(); i++) {
			list.add(msgs.getJSONObject(i));
			max = Math.max(max, msgs.getJSONObject(i).getLong("sl"));
		}
		if (max > 0) {
			call("ackMessage", "sl", String.valueOf(max));
		}
		return list;
	}

	/** Waits up to ten seconds for a queued message of the given type. */
	public JSONObject await(String type) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		List<JSONObject> seen = new ArrayList<JSONObject>();
		while (System.currentTimeMillis() < end) {
			// Messages of other types are acknowledged by fetch as well, so they are lost to later
			// calls and kept here only for the failure text.
			for (JSONObject message : fetch()) {
				if (type.equals(message.optString("type"))) {
					return message;
				}
				seen.add(message);
			}
			Thread.sleep(100);
		}
		throw new AssertionError(name + " got no " + type + " message; saw " + seen);
	}

	public static JSONObject post(StandInServer server, String api, String... pairs) throws Exception {
		return new JSONObject(new String(postRaw(server, api, pairs), StandardCharsets.UTF_8));
	}

	public static byte[] postRaw(StandInServer server, String api, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are read two at a time and each part is URL-encoded as UTF-8; a trailing name with
		// no value is dropped, so ("a", "1", "b") sends just a=1.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server.host + ":" + server.httpPort()
				+ "/3.0/" + api + ".do").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws here for a status of 400 or more, so an HTTP error makes the
		// call fail instead of returning a body.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toByteArray();
		}
	}
}
