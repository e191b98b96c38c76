/*
 * Part of the stand-in server (see StandInServer): the endpoints of Chat groups (ptype 1): group operations, group messages and group notices.
 * It replaces the group part of the cloud service. State (in memory): the groups, each with its
 * name, description, owner, creation time, invite setting (1: every member may invite, 0: only the
 * owner) and its members in joining order with each one's reminder mask. Every change queues the
 * notice the SDK's MessageReceiver reads (CMG, JMG, LMG, GUP, TRG) for the members it concerns,
 * except the member who made it (his client applies it itself). The owner leaving dissolves the
 * group (LMG with ltype 3). Group messages (GMG) go through ChatApi.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.ApiError;
import standin.StandInServer.Call;
import standin.StandInServer.User;

final class GroupApi {
	private static final class Group {
		final String gid;
		String gname;
		String descri = "";
		String owner;
		final long created = System.currentTimeMillis() / 1000;
		int invite = 1;
		/** member name -> mask (1: reminders off) */
		final Map<String, Integer> members = new LinkedHashMap<String, Integer>();

		Group(String gid) {
			this.gid = gid;
		}
	}

	private static final Map<StandInServer, GroupApi> ALL = new java.util.HashMap<StandInServer, GroupApi>();

	private final StandInServer server;
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

	private GroupApi(StandInServer server) {
		this.server = server;
	}

	static void register(StandInServer server) {
		GroupApi api = new GroupApi(server);
		synchronized (GroupApi.class) {
			ALL.put(server, api);
		}
		server.register("createGroup", (call, reply) -> {
			synchronized (api) {
				api.create(call, reply);
			}
		});
		server.register("getAllGroupsInfo", (call, reply) -> {
			JSONArray result = new JSONArray();
			synchronized (api) {
				for (Group group : api.groups.values()) {
					if (group.members.containsKey(call.user.name)) {
						JSONArray members = new JSONArray();
						for (Map.Entry<String, Integer> member : group.members.entrySet()) {
							members.put(new JSONObject().put("uname", member.getKey()).put("mask", member.getValue()));
						}
						result.put(new JSONObject().put("gid", group.gid).put("gname", group.gname).put("owner", group.owner)
								.put("created", group.created).put("total", group.members.size()).put("invite", group.invite)
								.put("descri", group.descri).put("members", members));
					}
				}
			}
			reply.put("result", result);
		});
		server.register("getGroupInfo", (call, reply) -> {
			synchronized (api) {
				Group group = api.member(call);
				reply.put("gname", group.gname).put("owner", group.owner).put("created", group.created)
						.put("total", group.members.size()).put("invite", group.invite).put("mask", group.members.get(call.user.name));
			}
		});
		server.register("getGroupMemberInfo", (call, reply) -> {
			synchronized (api) {
				reply.put("result", new JSONArray(api.member(call).members.keySet()));
			}
		});
		server.register("updateGroupInfo", (call, reply) -> {
			synchronized (api) {
				Group group = api.owned(call);
				if (call.params.containsKey("gname")) {
					group.gname = call.get("gname");
				}
				if (call.params.containsKey("descri")) {
					group.descri = call.get("descri");
				}
				for (String name : group.members.keySet()) {
					if (!name.equals(call.user.name)) {
						JSONObject cmg = api.notice("CMG", group, call).put("gname", call.params.containsKey("gname") ? group.gname : "")
								.put("descri", call.params.containsKey("descri") ? group.descri : "")
								.put("total", group.members.size()).put("mask", group.members.get(name));
						server.queue(server.user(name), cmg, 1);
					}
				}
			}
		});
		server.register("operatorGroupAuthority", (call, reply) -> {
			synchronized (api) {
				Group group = api.owned(call);
				group.invite = Integer.parseInt(call.get("status"));
				api.tell(group, call.user, new JSONObject().put("type", "GUP").put("group", group.gid));
			}
		});
		server.register("inviteGroup", (call, reply) -> {
			synchronized (api) {
				Group group = api.member(call);
				if (group.invite != 1 && !group.owner.equals(call.user.name)) {
					throw new ApiError(3009);
				}
				List<String> names = api.names(call.get("members"));
				List<String> already = new ArrayList<String>();
				for (String name : names) {
					if (group.members.containsKey(name)) {
						already.add(name);
					}
				}
				if (!already.isEmpty()) {
					ApiError error = new ApiError(3010);
					error.reply.put("fail", String.join(",", already));
					throw error;
				}
				if (group.members.size() + names.size() > api.limit("attendeemax")) {
					throw new ApiError(3001);
				}
				for (String name : names) {
					group.members.put(name, 0);
				}
				api.tell(group, call.user, api.notice("JMG", group, call).put("total", group.members.size())
						.put("join", String.join(",", names)));
				reply.put("total", group.members.size());
			}
		});
		server.register("leaveGroup", (call, reply) -> {
			synchronized (api) {
				Group group = api.member(call);
				group.members.remove(call.user.name);
				boolean dissolved = group.owner.equals(call.user.name);
				if (dissolved) {
					api.groups.remove(group.gid);
				}
				api.tell(group, call.user, api.notice("LMG", group, call).put("total", dissolved ? 0 : group.members.size())
						.put("leave", call.user.name).put("ltype", dissolved ? 3 : 1));
			}
		});
		server.register("kickFromGroup", (call, reply) -> {
			synchronized (api) {
				Group group = api.owned(call, 3008);
				String name = call.get("member").toLowerCase();
				if (!group.members.containsKey(name)) {
					throw new ApiError(9999);
				}
				JSONObject lmg = api.notice("LMG", group, call).put("leave", name).put("ltype", 2);
				api.tell(group, call.user, lmg.put("total", group.members.size() - 1));
				group.members.remove(name);
				reply.put("total", group.members.size());
			}
		});
		server.register("transferGroup", (call, reply) -> {
			synchronized (api) {
				Group group = api.owned(call, 3008);
				String name = call.get("toname").toLowerCase();
				if (!group.members.containsKey(name)) {
					throw new ApiError(9999);
				}
				group.owner = name;
				api.tell(group, call.user, new JSONObject().put("type", "TRG").put("gid", group.gid).put("owner", name)
						.put("srcname", call.user.name).put("time", System.currentTimeMillis() / 1000));
			}
		});
		server.register("maskMsgRemind", (call, reply) -> {
			synchronized (api) {
				api.member(call).members.put(call.user.name, Integer.parseInt(call.get("mask")));
			}
		});
		server.register("sendGroupMessage", (call, reply) -> api.send(call, false, reply));
		server.register("sendGroupMms", (call, reply) -> api.send(call, true, reply));
	}

	private void create(Call call, JSONObject reply) throws Exception {
		List<String> names = names(call.get("members"));
		names.remove(call.user.name);
		List<String> unknown = new ArrayList<String>();
		for (String name : names) {
			if (server.user(name) == null) {
				unknown.add(name);
			}
		}
		if (!unknown.isEmpty()) {
			ApiError error = new ApiError(3003);
			error.reply.put("fail", String.join(",", unknown));
			throw error;
		}
		if (names.size() + 1 > limit("attendeemax")) {
			throw new ApiError(3001);
		}
		int owned = 0;
		for (Group group : groups.values()) {
			owned += group.owner.equals(call.user.name) ? 1 : 0;
		}
		if (owned >= limit("groupmax")) {
			throw new ApiError(3002);
		}
		Group group = new Group(server.newId());
		group.gname = call.get("gname");
		group.owner = call.user.name;
		group.members.put(call.user.name, 0);
		for (String name : names) {
			group.members.put(name, 0);
		}
		groups.put(group.gid, group);
		tell(group, call.user, notice("JMG", group, call).put("total", group.members.size()).put("join", String.join(",", names)));
		reply.put("gid", group.gid).put("invite", group.invite).put("total", group.members.size());
	}

	/** sendGroupMessage.do / sendGroupMms.do: a GMG for every other member, kept in every member's history. */
	private void send(Call call, boolean media, JSONObject reply) throws Exception {
		String gid = call.get("gid");
		List<User> to;
		synchronized (this) {
			if (groups.containsKey(gid) && !groups.get(gid).members.containsKey(call.user.name)) {
				throw new ApiError(3006);
			}
			to = others(gid, call.user);
		}
		ChatApi chat = ChatApi.of(server);
		JSONObject message = chat.message(call, media, reply).put("type", "GMG").put("group", gid);
		if (call.params.containsKey("remind")) {
			message.put("remind", call.get("remind"));
		}
		chat.deliver(message, call.user, to, gid, gid);
	}

	/** The group part of a server (ChatApi revokes group messages through it). */
	static synchronized GroupApi of(StandInServer server) {
		return ALL.get(server);
	}

	/** The members of a group other than the user. */
	synchronized List<User> others(String gid, User user) throws ApiError {
		Group group = groups.get(gid);
		if (group == null) {
			throw new ApiError(3004);
		}
		List<User> others = new ArrayList<User>();
		for (String name : group.members.keySet()) {
			if (!name.equals(user.name)) {
				others.add(server.user(name));
			}
		}
		return others;
	}

	private Group member(Call call) throws ApiError {
		Group group = groups.get(call.get("gid"));
		if (group == null) {
			throw new ApiError(3004);
		}
		if (!group.members.containsKey(call.user.name)) {
			throw new ApiError(3008);
		}
		return group;
	}

	private Group owned(Call call) throws ApiError {
		return owned(call, 3011);
	}

	private Group owned(Call call, int notOwner) throws ApiError {
		Group group = member(call);
		if (!group.owner.equals(call.user.name)) {
			throw new ApiError(notOwner);
		}
		return group;
	}

	private JSONObject notice(String type, Group group, Call call) throws Exception {
		return new JSONObject().put("type", type).put("group", group.gid).put("srcname", call.user.name)
				.put("time", System.currentTimeMillis() / 1000);
	}

	/** Queues the notice for every member but the one who made the change. */
	private void tell(Group group, User from, JSONObject notice) {
		for (String name : group.members.keySet()) {
			if (!name.equals(from.name)) {
				server.queue(server.user(name), notice, 1);
			}
		}
	}

	private List<String> names(String list) {
		List<String> names = new ArrayList<String>();
		for (String name : list.split(",")) {
			if (!name.trim().isEmpty() && !names.contains(name.trim().toLowerCase())) {
				names.add(name.trim().toLowerCase());
			}
		}
		return names;
	}

	private int limit(String name) {
		return Integer.parseInt(server.config.getProperty(name, "0"));
	}
}
