/*
 * Part of the stand-in server (see StandInServer): the endpoints of Meetings (ptype 3): getRoom.do, getMeetingInfo.do.
 * The invitations (pushMessage.do, type INV) go through the core's generic relay; the conference
 * itself is in Signalling.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class MeetingApi {
	static void register(StandInServer server) {
		// Where a meeting room is: the signalling part (one listener serves tls, tcp and wss), the
		// dial prefix and the ICE host; the TURN credentials are the caller's uid and session.
		server.register("getRoom", (call, reply) -> {
			int port = server.signalling.port();
			reply.put("rs", server.host);
			reply.put("tls", port);
			reply.put("tcp", port);
			reply.put("wss", port);
			reply.put("prefix", Signalling.ROOM_PREFIX);
			reply.put("room", call.get("room"));
			reply.put("ice", server.host + ":" + port);
			reply.put("authnm", call.user.uid);
			reply.put("authpwd", call.user.session);
		});
		// The members now in the room: uid, user name, role, state (4 muted, 3 not).
		server.register("getMeetingInfo", (call, reply) -> {
			JSONArray members = new JSONArray();
			for (Signalling.Member member : server.signalling.members(Signalling.ROOM_PREFIX + call.get("room"))) {
				members.put(new JSONObject().put("uid", member.uid).put("un", member.name).put("role", 0)
						.put("ste", member.muted ? 4 : 3));
			}
			reply.put("result", new JSONObject().put("mbs", members));
		});
	}
}
