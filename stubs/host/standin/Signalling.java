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
 * The conference (meetings): a DIAL to ROOM_PREFIX + <room> joins that room as the registered account:
 *   CALL <n>, then EV 1 enc({"callNo":n,"state":4,"info":"<the conference's SDP>"}); a TEXT
 *   "CNF MUTE <uid>" / "CNF UNMUTE <uid>" mutes or unmutes that member; joining, leaving (HANGUP or
 *   a closed connection), muting and unmuting reach every member of the room as
 *   EV 4 enc({"info":"CNF MEMBER <uid> <role> <user name> <1 join | 2 leave | 3 unmute | 4 mute>"}).
 * Call numbers are the server's, one per side of a call. "info" carries the sender's text verbatim
 * (the senders escape their own quotes). A closed connection drops its registrations and ends its
 * calls.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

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
	final class Connection extends StandInServer.LineConnection {
		/** Its registrations: register id -> uid. */
		final Map<Integer, String> registrations = new HashMap<Integer, String>();
		String name = "";

		Connection(Socket socket) throws IOException {
			super(socket);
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
		if (dest.startsWith(ROOM_PREFIX)) {
			join(caller, dest);
			return;
		}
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
		if (leg != null && members.containsKey(leg)) {
			conferenceText(members.get(leg), content);
		} else if (leg != null && leg.other != null) {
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
				leave(side);
				side.connection.event(1, "{\"callNo\":" + side.callNo + ",\"state\":0}");
			}
		}
	}

	// ---------------------------------------------------------------- conference (meetings)

	/** A dial to ROOM_PREFIX + a room name joins that room's conference (getRoom.do hands out the prefix). */
	public static final String ROOM_PREFIX = "cnf-";

	/** A member of a conference: its side of the call, its room and account, and whether it is muted. */
	public static final class Member {
		final Leg leg;
		final String room;
		public final String uid;
		public final String name;
		public volatile boolean muted;

		Member(Leg leg, String room, StandInServer.User user) {
			this.leg = leg;
			this.room = room;
			this.uid = user.uid;
			this.name = user.name;
		}
	}

	/** The members of all conferences by their side of the call, in the order they joined. */
	private final Map<Leg, Member> members = new LinkedHashMap<Leg, Member>();

	/** The members now in a room (ROOM_PREFIX + name). */
	public synchronized List<Member> members(String room) {
		List<Member> list = new ArrayList<Member>();
		for (Member member : members.values()) {
			if (member.room.equals(room)) {
				list.add(member);
			}
		}
		return list;
	}

	/** The dialler's registered account joins: the conference answers with its SDP, and the members hear of it. */
	private void join(Leg leg, String room) {
		StandInServer.User user = null;
		for (String uid : leg.connection.registrations.values()) {
			user = server.userByUid(uid);
		}
		if (user == null) {
			end(leg);
			return;
		}
		Member member = new Member(leg, room, user);
		members.put(leg, member);
		String sdp = "v=0\r\no=- " + leg.callNo + " 1 IN IP4 " + server.host + "\r\ns=conference\r\nc=IN IP4 "
				+ server.host + "\r\nt=0 0\r\nm=audio 9 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";
		leg.connection.event(1, "{\"callNo\":" + leg.callNo + ",\"state\":4,\"info\":" + JSONObject.quote(sdp) + "}");
		broadcast(member, 1);
	}

	/** A member's side ended: the others hear that it left. */
	private void leave(Leg leg) {
		Member member = members.remove(leg);
		if (member != null) {
			broadcast(member, 2);
		}
	}

	/** "CNF MUTE <uid>" and "CNF UNMUTE <uid>" from a member mute or unmute that member of the room. */
	private void conferenceText(Member from, String content) {
		String[] words = content.split(" ");
		if (words.length != 3 || !"CNF".equals(words[0]) || !("MUTE".equals(words[1]) || "UNMUTE".equals(words[1]))) {
			return;
		}
		for (Member member : members(from.room)) {
			if (member.uid.equals(words[2])) {
				member.muted = "MUTE".equals(words[1]);
				broadcast(member, member.muted ? 4 : 3);
			}
		}
	}

	/** Event 4 to every member of the room: "CNF MEMBER <uid> <role> <user name> <1 join | 2 leave | 3 unmute | 4 mute>". */
	private void broadcast(Member about, int state) {
		String info = "CNF MEMBER " + about.uid + " 0 " + about.name + " " + state;
		for (Member member : members(about.room)) {
			member.leg.connection.event(4, "{\"info\":" + JSONObject.quote(info) + "}");
		}
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
