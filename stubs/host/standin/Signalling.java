/*
 * Part of the stand-in server (see StandInServer): the SIP-like signalling and conference part that
 * the native stand-in (ShadowZaldaViaSipJNI) connects to over loopback.
 *
 * Line protocol (one line each way per message; free text is URL-encoded, "enc" below):
 *   client -> server                      server -> client
 *   REG <regid> <uid> <pwd(enc)>          EV 0 enc({"regid":regid,"state":0 | 1 refused})
 *   UNREG <regid>
 *   NAME <uid> <name(enc)>                (the display name of the connection)
 *   DIAL <dest> <info(enc)>               CALL <n> (the caller's call number, at once), then
 *                                         to dest: EV 1 enc({"callNo":m,"state":2,"info":"<info>"});
 *                                         an unreachable dest ends the call (state 0)
 *   ANSWER <n> <sdp(enc)>                 to the other side: EV 1 enc({"callNo":m,"state":4,"info":"<sdp>"})
 *   HANGUP <n>                            to both sides: EV 1 enc({"callNo":..,"state":0})
 *   TEXT <n> <content(enc)>               to the other side: EV 2 enc({"callNo":m,"info":"<content>"})
 * Call numbers are the server's, one per side of a call. "info" carries the sender's text verbatim
 * (the senders escape their own quotes). A closed connection drops its registrations and ends its
 * calls.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Signalling {
	private final StandInServer server;
	private final ServerSocket socket;
	/** The connection registered for each uid. */
	private final Map<String, Connection> registered = new HashMap<String, Connection>();
	/** Every live side of a call, by its call number. */
	private final Map<Integer, Leg> legs = new HashMap<Integer, Leg>();
	private int lastCallNo = 0;

	Signalling(StandInServer server, ServerSocket socket) {
		this.server = server;
		this.socket = socket;
	}

	public int port() {
		return socket.getLocalPort();
	}

	void start() {
		StandInServer.daemon("standin-signalling", this::accept);
	}

	void stop() {
		StandInServer.close(socket);
	}

	/** One connected native stand-in. */
	final class Connection {
		final Socket socket;
		final Writer writer;
		/** Its registrations: register id -> uid. */
		final Map<Integer, String> registrations = new HashMap<Integer, String>();
		String name = "";

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(String line) {
			try {
				writer.write(line + "\n");
				writer.flush();
			} catch (IOException e) {
				StandInServer.close(socket);
			}
		}

		void event(int type, String json) {
			send("EV " + type + " " + encode(json));
		}
	}

	/** One side of a call: its number, its connection and the side it speaks to. */
	static final class Leg {
		final int callNo;
		final Connection connection;
		Leg other;

		Leg(int callNo, Connection connection) {
			this.callNo = callNo;
			this.connection = connection;
		}
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				StandInServer.daemon("standin-signalling-client", () -> serve(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		Connection connection = null;
		try {
			connection = new Connection(client);
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split(" ", 4);
				switch (parts[0]) {
				case "REG":
					register(connection, Integer.parseInt(parts[1]), parts[2], decode(parts[3]));
					break;
				case "UNREG":
					unregister(connection, Integer.parseInt(parts[1]));
					break;
				case "NAME":
					connection.name = decode(parts[2]);
					break;
				case "DIAL":
					dial(connection, parts[1], decode(parts[2]));
					break;
				case "ANSWER":
					answer(connection, Integer.parseInt(parts[1]), decode(parts[2]));
					break;
				case "HANGUP":
					hangup(connection, Integer.parseInt(parts[1]));
					break;
				case "TEXT":
					text(connection, Integer.parseInt(parts[1]), decode(parts[2]));
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (connection != null) {
				closed(connection);
			}
			StandInServer.close(client);
		}
	}

	/** Accepts a known uid with its account's password. */
	private synchronized void register(Connection connection, int regId, String uid, String pwd) {
		StandInServer.User user = server.userByUid(uid);
		boolean accepted = user != null && !user.banned && user.password.equals(pwd);
		if (accepted) {
			connection.registrations.put(regId, uid);
			registered.put(uid, connection);
		}
		connection.event(0, "{\"regid\":" + regId + ",\"state\":" + (accepted ? 0 : 1) + "}");
	}

	private synchronized void unregister(Connection connection, int regId) {
		String uid = connection.registrations.remove(regId);
		if (uid != null && registered.get(uid) == connection) {
			registered.remove(uid);
		}
	}

	private synchronized void dial(Connection connection, String dest, String info) {
		Leg caller = newLeg(connection);
		connection.send("CALL " + caller.callNo);
		Connection callee = registered.get(dest);
		if (callee == null) {
			end(caller);
			return;
		}
		caller.other = newLeg(callee);
		caller.other.other = caller;
		callee.event(1, "{\"callNo\":" + caller.other.callNo + ",\"state\":2,\"info\":\"" + info + "\"}");
	}

	private synchronized void answer(Connection connection, int callNo, String sdp) {
		Leg leg = leg(connection, callNo);
		if (leg != null && leg.other != null) {
			leg.other.connection.event(1, "{\"callNo\":" + leg.other.callNo + ",\"state\":4,\"info\":\"" + sdp + "\"}");
		}
	}

	private synchronized void hangup(Connection connection, int callNo) {
		Leg leg = leg(connection, callNo);
		if (leg != null) {
			end(leg);
		}
	}

	private synchronized void text(Connection connection, int callNo, String content) {
		Leg leg = leg(connection, callNo);
		if (leg != null && leg.other != null) {
			leg.other.connection.event(2, "{\"callNo\":" + leg.other.callNo + ",\"info\":\"" + content + "\"}");
		}
	}

	private synchronized void closed(Connection connection) {
		registered.values().removeIf(registeredConnection -> registeredConnection == connection);
		List<Leg> own = new ArrayList<Leg>();
		for (Leg leg : legs.values()) {
			if (leg.connection == connection) {
				own.add(leg);
			}
		}
		for (Leg leg : own) {
			end(leg);
		}
	}

	private Leg newLeg(Connection connection) {
		Leg leg = new Leg(++lastCallNo, connection);
		legs.put(leg.callNo, leg);
		return leg;
	}

	private Leg leg(Connection connection, int callNo) {
		Leg leg = legs.get(callNo);
		return leg != null && leg.connection == connection ? leg : null;
	}

	/** Ends the call of a side: both sides get state 0. */
	private void end(Leg leg) {
		for (Leg side : new Leg[] { leg, leg.other }) {
			if (side != null && legs.remove(side.callNo) != null) {
				side.connection.event(1, "{\"callNo\":" + side.callNo + ",\"state\":0}");
			}
		}
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
