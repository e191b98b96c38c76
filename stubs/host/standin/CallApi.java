/*
 * Part of the stand-in server (see StandInServer): the endpoints of AV calls (ptype 2): getRs.do, newCall.do.
 * The call's signals RJC, RMC and ASR go through the core's pushMessage.do.
 */
package standin;

import org.json.JSONObject;

final class CallApi {
	static void register(StandInServer server) {
		// Where to reach the callee: this server's signalling part, or status 0 when dest is not logged in.
		// The ICE host is the "ice" setting, else the signalling part; a blank setting means none (no "ice").
		server.register("getRs", (call, reply) -> {
			StandInServer.User dest = server.user(call.get("dest"));
			if (dest == null || dest.session == null) {
				reply.put("status", 0);
				return;
			}
			String port = String.valueOf(server.signalling.port());
			String ice = server.config.getProperty("ice", server.host + ":" + port);
			reply.put("status", 1).put("rs", server.host).put("tcp", port).put("tls", port).put("wss", port)
					.put("ice", ice.isEmpty() ? null : ice).put("authnm", call.user.name).put("authpwd", server.newId());
		});
		// Queues the new call request (NCR) for the callee.
		server.register("newCall", (call, reply) -> {
			StandInServer.User dest = server.user(call.get("dest"));
			if (dest == null) {
				throw new StandInServer.ApiError(1006);
			}
			JSONObject ncr = new JSONObject().put("type", "NCR").put("src", call.user.uid).put("srcname", call.user.name)
					.put("id", call.get("id")).put("isvideo", "1".equals(call.get("isvideo")) ? 1 : 0)
					.put("time", System.currentTimeMillis() / 1000).put("dest", dest.name);
			for (String key : new String[] { "rs", "ice", "authnm", "authpwd", "tcp", "tls", "wss", "sdp" }) {
				ncr.put(key, call.get(key));
			}
			server.queue(dest, ncr, 2);
		});
	}
}
