/*
 * Part of the stand-in server (see StandInServer): the endpoints of Chat (ptype 1): one-to-one messages, media files, receipts, history, notification settings.
 * It replaces the chat part of the cloud service. State (in memory): the uploaded files, every
 * chat message by its id, and each user's history: his own copy of every message he sent or
 * received, with a serial of his own ("sl", the same numbering as his message queue).
 * Receipts (MRD, MRV, MCS, ODR) go through the core's generic pushMessage.do.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.ApiError;
import standin.StandInServer.Call;
import standin.StandInServer.Part;
import standin.StandInServer.User;

final class ChatApi {
	private static final Map<StandInServer, ChatApi> ALL = new HashMap<StandInServer, ChatApi>();

	private final StandInServer server;
	private final AtomicLong fileIds = new AtomicLong(1000);
	private final Map<Long, byte[]> files = new HashMap<Long, byte[]>();
	/** file id -> the id of its uploaded thumbnail */
	private final Map<Long, Long> thumbs = new HashMap<Long, Long>();
	/** message id -> the message as sent */
	private final Map<String, JSONObject> messages = new HashMap<String, JSONObject>();

	private ChatApi(StandInServer server) {
		this.server = server;
	}

	/** The chat state of a server (GroupApi sends its messages through it). */
	static synchronized ChatApi of(StandInServer server) {
		return ALL.get(server);
	}

	static void register(StandInServer server) {
		ChatApi chat = new ChatApi(server);
		synchronized (ChatApi.class) {
			ALL.put(server, chat);
		}
		server.register("sendMessage", (call, reply) -> chat.sendSingle(call, false, reply));
		server.register("sendMms", (call, reply) -> chat.sendSingle(call, true, reply));
		server.register("getMms", (call, reply) -> {
			long id = Long.parseLong(call.get("id"));
			synchronized (chat) {
				Long thumb = "1".equals(call.get("thumbnail")) ? chat.thumbs.get(id) : null;
				// an image uploaded without a thumbnail part serves itself as its thumbnail
				call.body = chat.files.get(thumb != null ? thumb : id);
			}
			if (call.body == null) {
				throw new ApiError(2006);
			}
		});
		server.register("revokeMessage", (call, reply) -> {
			JSONObject original;
			synchronized (chat) {
				original = chat.messages.get(call.get("revokeid"));
			}
			long now = System.currentTimeMillis() / 1000;
			long limit = Long.parseLong(server.config.getProperty("revinter", "120"));
			if (original == null || !call.user.name.equals(original.getString("srcname"))
					|| original.optBoolean("revoked") || now - original.getLong("time") > limit) {
				throw new ApiError(2007);
			}
			original.put("revoked", true);
			JSONObject msr = new JSONObject().put("type", "MSR").put("id", call.get("id"))
					.put("revokeid", call.get("revokeid")).put("src", call.user.uid)
					.put("srcname", call.user.name).put("time", now);
			for (User to : call.params.containsKey("gid") ? GroupApi.of(server).others(call.get("gid"), call.user)
					: List.of(chat.dest(call.get("dst")))) {
				server.queue(to, msr, 1);
			}
		});
		server.register("getHisMessage", (call, reply) -> {
			long sl = Long.parseLong(call.get("sl"));
			int limit = Integer.parseInt(call.get("limit"));
			String conv = call.get("dst").toLowerCase();
			List<JSONObject> older = new ArrayList<JSONObject>();
			synchronized (call.user) {
				for (JSONObject kept : history(call.user)) {
					if (conv.equals(kept.getString("conv")) && (sl <= 0 || kept.getLong("sl") < sl)) {
						older.add(kept);
					}
				}
			}
			JSONArray msgs = new JSONArray();
			for (int i = older.size() - 1; i >= 0 && msgs.length() < limit; i--) {
				JSONObject copy = new JSONObject(older.get(i).toString());
				copy.remove("conv");
				msgs.put(copy);
			}
			reply.put("result", new JSONObject().put("msg", msgs).put("hasmsg", older.size() - msgs.length()));
		});
		server.register("setMsgRemind", (call, reply) -> {
			JSONObject remind = new JSONObject();
			for (String key : new String[] { "notifytype", "msgsumtype", "soundtype", "vibra" }) {
				remind.put(key, Integer.parseInt(call.get(key)));
			}
			remind.put("soundname", call.get("soundname"));
			synchronized (call.user) {
				call.user.data.put("chat.remind", remind);
			}
		});
		server.register("getMsgRemind", (call, reply) -> {
			synchronized (call.user) {
				Object remind = call.user.data.get("chat.remind");
				reply.put("result", remind != null ? remind : new JSONObject());
			}
		});
	}

	/** sendMessage.do / sendMms.do: the message goes to dest's queue and into both histories. */
	private void sendSingle(Call call, boolean media, JSONObject reply) throws Exception {
		User to = dest(call.get("dest"));
		JSONObject message = message(call, media, reply).put("dest", to.name);
		deliver(message, call.user, List.of(to), call.user.name, to.name);
	}

	private User dest(String name) throws ApiError {
		User to = server.user(name);
		if (to == null) {
			throw new ApiError(1006);
		}
		return to;
	}

	/** The message of a send request: text, or the uploaded file (stored; its id answered as "fileid"). */
	JSONObject message(Call call, boolean media, JSONObject reply) throws Exception {
		JSONObject message = new JSONObject().put("type", "MMS").put("id", call.get("id")).put("src", call.user.uid)
				.put("srcname", call.user.name).put("time", System.currentTimeMillis() / 1000)
				.put("mime", call.get("mime")).put("ext", call.get("ext"));
		if (!media) {
			return message.put("text", call.get("text"));
		}
		Part file = call.files.get("file");
		if (file == null) {
			throw new ApiError(9999);
		}
		if (file.data.length > Long.parseLong(server.config.getProperty("mmsmax", "0"))) {
			throw new ApiError(2001);
		}
		long fid = store(file.data);
		message.put("fid", fid).put("size", Long.parseLong(call.get("size"))).put("filename", call.get("filename"));
		if (call.params.containsKey("duration")) {
			message.put("duration", Integer.parseInt(call.get("duration")));
		}
		Part thumbnail = call.files.get("thumbnail");
		if (thumbnail != null) {
			long ftid = store(thumbnail.data);
			synchronized (this) {
				thumbs.put(fid, ftid);
			}
			message.put("ftid", ftid);
		}
		reply.put("fileid", fid);
		return message;
	}

	private synchronized long store(byte[] data) {
		long id = fileIds.incrementAndGet();
		files.put(id, data);
		return id;
	}

	/**
	 * Queues the message (ptype 1) for each recipient and keeps a copy in each one's history under
	 * the conversation toConv, and one in the sender's history under fromConv.
	 */
	void deliver(JSONObject message, User from, List<User> to, String toConv, String fromConv) {
		synchronized (this) {
			messages.put(message.optString("id"), message);
		}
		for (User user : to) {
			keep(user, message, server.queue(user, message, 1), toConv);
		}
		keep(from, message, server.nextSerial(from), fromConv);
	}

	private static void keep(User user, JSONObject message, long sl, String conv) {
		try {
			JSONObject copy = new JSONObject(message.toString()).put("sl", sl).put("ptype", 1).put("conv", conv.toLowerCase());
			synchronized (user) {
				history(user).add(copy);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<JSONObject> history(User user) {
		synchronized (user) {
			return (List<JSONObject>) user.data.computeIfAbsent("chat.history", k -> new ArrayList<JSONObject>());
		}
	}
}
