/*
 * Implements the chat manager over a per-account database (ChatDbManager) and the SDK's HTTP
 * channel. Local reads and edits go straight to the database. Sending, downloads, revokes,
 * receipts and group operations build a Request and pass it to RKCloud.chatRequest or the
 * HttpCacheManager queue; the response callback then writes the server's result back to the
 * database before notifying the caller. init must run first: it opens the database named after the
 * current account and registers a MessageReceiver, and release undoes both. Two synchronized maps
 * record in-flight thumbnail and media downloads by message serial number. Three Timer and counter
 * pairs retry the group-info and reminder calls.
 */
package com.calvodor.chat.database2;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.calvodor.chat.AudioMessage;
import com.calvodor.chat.CustomMessage;
import com.calvodor.chat.FileMessage;
import com.calvodor.chat.GroupChat;
import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.LocalMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_DIRECTION;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;
import com.calvodor.chat.RKCloudChatErrorCode;
import com.calvodor.chat.RKCloudChatConfigManager;
import com.calvodor.chat.RKCloudChatMessageManager;
import com.calvodor.chat.SingleChat;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.TipMessage;
import com.calvodor.chat.VideoMessage;
import com.calvodor.chat.message.ChatMessage;
import com.calvodor.chat.message.GroupChatMessage;
import com.calvodor.chat.message.MessageReadReceipt;
import com.calvodor.chat.message.MessageReadRequest;
import com.calvodor.chat.message.MessageSettingMessage;
import com.calvodor.chat.message.MultimediaMessage;
import com.calvodor.chat.message.OfflineDataRequest;
import com.calvodor.chat.interfaces.RKCloudChatContactCallBack;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.interfaces.RKCloudChatResult;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天管理层实现，即聊天实现的入口
 * 
 */
public class ChatManagerImpl extends RKCloudChatMessageManager {
	private static final String TAG = ChatManagerImpl.class.getSimpleName();
	/**
	 * Path fragment tested with contains() in updateBackgroundImageInChat: an image whose path
	 * holds it is moved into the chat folder, while any other image is copied.
	 */
	public static final String TEMP_DIR = String.format("%s/temp/", "com.calvodor.foundation.sdk"); // 聊天临时目录
	
	/**
	 * The single shared instance, created lazily by getInstance and kept for the life of the
	 * process; init and release change its state rather than replacing it.
	 */
	private static ChatManagerImpl instance;
	private Context context;
	/**
	 * Set by registerRKCloudChatReceivedMsgCallBack and possibly never set, so every use below
	 * checks it for null first.
	 */
	protected RKCloudChatReceivedMsgCallBack receivedMsgCallBack;
	protected RKCloudChatGroupCallBack groupCallBack;
	protected RKCloudChatContactCallBack contactCallBack;
	/**
	 * Replaced by a new empty list on every init.
	 */
	protected static List<String> groupsToSync = null;
	
	private String userName;

	/**
	 * Maps a message serial number to the System.currentTimeMillis() at which its thumbnail
	 * request was queued. realDownMediaMMS adds the entry before sending and removes it in the
	 * response. An entry younger than two minutes blocks a repeat request in downThumbImage,
	 * refreshMessages and history sync.
	 */
	protected Map<String, Long> thumbDownloading; // 缩略图下载中的消息序列号
	/**
	 * Same bookkeeping for full media downloads. refreshMessages also uses the stored time: a
	 * RECEIVE_DOWNING message whose entry is missing or two minutes old is turned into a failed
	 * download.
	 */
	protected Map<String, Long> mediaDownloading; // 源文件下载中的消息序列号
	
	/**
	 * Queue used only for the receipt and sync pushes. It is started with the open database in
	 * init and stopped in release.
	 */
	private HttpCacheManager requestQueue; // 异步Http请求队列
	
	private RKCloudChatConfigManager configManager;
	
	// 聊天文件根目录
	private static String chatDirPath;

	/**
	 * The open per-account database. It stays null on a fresh instance until init runs with a
	 * non-empty account, and release sets it back to null. isReady tests exactly this.
	 */
	private ChatDbManager chatDb;
	
	/**
	 * Retry counters for the three Timer-driven retries. Each one only grows until release resets
	 * it, and once it passes 10 no further retry is scheduled.
	 */
	private int groupInfoRetries = 0;
	private int remindFetchRetries = 0;
	private int remindSetRetries = 0;
	/**
	 * Each scheduler cancels the old timer before it creates a new one, so at most one retry of
	 * each kind is pending. A success response also cancels it.
	 */
	private Timer groupInfoTimer = null;
	private Timer remindFetchTimer = null;
	private Timer remindSetTimer = null;

	/**
	 * Private, so instances come only from getInstance. The context read here is refreshed again
	 * by init.
	 */
	private ChatManagerImpl() {
		requestQueue = new HttpCacheManager();

		context = RKCloud.getContext();
	}

	/**
	 * 获取当前用户的聊天文件存储路径
	 */
	public final String getChatDir() {
		// The per-account folder falls back to "tempuser" when nobody is logged in, so the
		// returned path always ends in an account segment.
		String tempUserName = (TextUtils.isEmpty(RKCloud
				.getUserName()) ? "tempuser" : RKCloud
				.getUserName());

		String dirPath = chatDirPath;
		// Before init has set chatDirPath, the root is rebuilt here from the context's package
		// name, or from the SDK package string when there is no context.
		if (dirPath == null) {
			String packageName = null;
			if (context != null) {
				packageName = context.getPackageName();
			} else {
				packageName = "com.calvodor.foundation.sdk";
			}
			
			dirPath = String.format("%s/Android/data/%s/%s/chat/",
					ChatUtils.getStorageRoot(), packageName,
					"com.calvodor.foundation.sdk");
		}
		
		// Example: root ".../Android/data/p/com.calvodor.foundation.sdk/chat/" and account u1 give
		// ".../chat/u1/". The result always ends in a slash, so callers append sub-folder names
		// directly.
		return String.format(Locale.US, "%s%s/", dirPath, tempUserName);
	}

	/**
	 * 获取单例对象
	 */
	public static ChatManagerImpl getInstance() {
		RKCloudLog.i(TAG, "getInstance --sdk version = 2.0.2");

		// Without an application context no instance is created and null is returned, so callers
		// must handle a null manager.
		if (RKCloud.getContext() == null) {
			RKCloudLog
					.w(TAG,
							"getInstance--context forbid to null.");
			return null;
		}

		// Lazy creation. The constructor opens no database, so init is still needed before any
		// local call succeeds.
		if (instance == null) {
			instance = new ChatManagerImpl();
		}
		
		return instance;
	}

	/**
	 * 初始化方法
	 */
	public final void init() {
		// The context and account are read again on every init, so the same singleton can be
		// reused after release for another account.
		context = RKCloud.getContext();
		userName = RKCloud.getUserName();
		groupsToSync = new ArrayList<String>();
		
		// Both maps are synchronized because they are written from the calling thread and from
		// HTTP response callbacks.
		thumbDownloading = Collections.synchronizedMap(new HashMap<String, Long>());
		mediaDownloading = Collections.synchronizedMap(new HashMap<String, Long>());
		
		// With no account the database is not opened and chatDb stays as it was (null on a fresh
		// instance or after release), so isReady keeps returning false.
		if (!TextUtils.isEmpty(userName)) {
			chatDb = ChatDbManager.getInstance(context);
			// Any database left open from an earlier account is closed before the new per-account
			// file is opened.
			chatDb.close();
			
			// Example: account u1 opens the database "rkcloud_chatsdk_db_u1", so each account
			// keeps its chats in a separate file.
			String dbName = String.format(Locale.US,"%s%s", "rkcloud_chatsdk_db_", userName);
			chatDb.open(dbName);
			
			// The request queue is given the database, so it can only start after open.
			requestQueue.start(chatDb.getDatabase());
			
			configManager = RKCloudChatConfigManager.getInstance(context);
		}
		
		String packageName = context.getPackageName();
		// Overwrites the static root, so later getChatDir calls skip their own fallback.
		chatDirPath = String.format("%s/Android/data/%s/%s/chat/", ChatUtils.getStorageRoot(), packageName, "com.calvodor.foundation.sdk");
		
		// 注册消息回调
		RKCloud.setMessageCallBack(RKCloudModelType.CHAT,
				new MessageReceiver(this, chatDb));
	}

	/**
	 * 释放资源
	 */
	public final void release() {
		// The timers are cancelled first, so no retry fires after the database is closed below.
		if (remindFetchTimer != null) {
			remindFetchTimer.cancel();
		}
		remindFetchTimer = null;
		
		if (remindSetTimer != null) {
			remindSetTimer.cancel();
		}
		remindSetTimer = null;
		
		if (groupInfoTimer != null) {
			groupInfoTimer.cancel();
		}
		groupInfoTimer = null;
		
		// Unregistering before the database closes stops incoming pushes from reaching the
		// receiver once chatDb is gone.
		RKCloud.setMessageCallBack(RKCloudModelType.CHAT, null);

		if (chatDb != null) {
			chatDb.resetChatSl();
			chatDb.close();
			// Nulling chatDb makes isReady fail, so every local operation returns its empty value
			// until the next init.
			chatDb = null;
		}
		
		HttpCacheManager manager = requestQueue;
		if (manager != null) {
			manager.stop();
		}

		userName = "";
		
		// This is the only place the counters are reset, so each session gets at most 10 retries
		// of each kind.
		remindFetchRetries = 0;
		remindSetRetries = 0;
		groupInfoRetries = 0;
	}

	// 注册消息变化的回调接口
	@Override
	public void registerRKCloudChatReceivedMsgCallBack(
			RKCloudChatReceivedMsgCallBack receivedMsgCallBack) {
		this.receivedMsgCallBack = receivedMsgCallBack;
	}

	@Override
	public void registerRKCloudChatGroupCallBack(
			RKCloudChatGroupCallBack groupCallBack) {
		this.groupCallBack = groupCallBack;
	}

	@Override
	public void registerRKCloudContactCallBack(RKCloudChatContactCallBack contactCallBack) {
		this.contactCallBack = contactCallBack;
	}

	@Override
	public long getMediaMmsMaxSize() {
		return RKCloud.getMediaMmsMaxSize();
	}

	@Override
	public int getTextMaxLength() {
		// A fixed limit in characters. saveDraft applies the same bound of 1024.
		return 1024;
	}

	@Override
	public int getExtensionMaxLength() {
		return 1024;
	}

	@Override
	public int getAudioMaxDuration() {
		return RKCloud.getAudioMmsMaxDuration();
	}

	@Override
	public int getVideoMaxDuration() {
		return RKCloud.getVideoMmsMaxDuration();
	}

	@Override
	public int getMaxNumOfCreateGroups() {
		return RKCloud.getMaxNumOfCreateGroups();
	}

	@Override
	public int getMaxNumOfGroupUsers() {
		return RKCloud.getMaxNumOfGroupUsers();
	}

	@Override
	public long clearChatsAndMsgs(boolean delFile) {
		if (!isReady()) {
			return 0;
		}

		RKCloudLog.i(TAG, "clearChatsAndMsgs -- delFile = " + delFile);

		long beginTime = System.currentTimeMillis();

		// 删除文件
		List<String> list = null;
		// Media paths are read before the rows are deleted, because the rows are where the paths
		// come from. Files are removed only when the database reports at least one deleted row.
		if (delFile) {
			list = chatDb.queryMediaPaths("-1");
		}

		// 删除数据库
		long count = chatDb.clearAllChats();

		if (count > 0 && list != null) {
			for (String path : list) {
				File file = new File(path);
				file.delete();
			}
		}

		RKCloudLog.d(TAG, String.format("clearChatsAndMsgs--time=%dms",
				(System.currentTimeMillis() - beginTime)));

		return count;
	}

	@Override
	public int getAllUnReadMsgsCount() {
		if (!isReady()) {
			return 0;
		}

		long beginTime = System.currentTimeMillis();
		int count = chatDb.queryAllUnReadCount();

		RKCloudLog.d(TAG, String.format("getAllUnReadMsgsCount--time=%dms",
				(System.currentTimeMillis() - beginTime)));

		return count;
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllChats() {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long beginTime = System.currentTimeMillis();
		List<RKCloudChatBaseChat> results = chatDb.queryAllChats();

		RKCloudLog.d(TAG, String.format("queryAllChats--time=%dms",
				(System.currentTimeMillis() - beginTime)));

		RKCloudLog.d(TAG, "results = " + results);

		return results;
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllGroups() {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long bt = System.currentTimeMillis();
		// The last argument selects the group filter for queryAllGroupsInfo: 0 here, 1 in
		// queryAllMyCreatedGroups and 2 in queryAllMyAttendedGroups.
		List<RKCloudChatBaseChat> glist = chatDb.queryAllGroupsInfo(RKCloud.getUserName(),
				0);
		RKCloudLog.d(TAG, String.format("queryAllGroups--time=%dms",
				(System.currentTimeMillis() - bt)));
		return glist;
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllMyCreatedGroups() {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long bt = System.currentTimeMillis();
		List<RKCloudChatBaseChat> list = chatDb.queryAllGroupsInfo(RKCloud.getUserName(),
				1);
		RKCloudLog.d(TAG, String.format("queryAllMyCreatedGroups--time=%dms",
				(System.currentTimeMillis() - bt)));
		return list;
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllMyAttendedGroups() {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long bt = System.currentTimeMillis();
		List<RKCloudChatBaseChat> list = chatDb.queryAllGroupsInfo(RKCloud.getUserName(),
				2);
		RKCloudLog.d(TAG, String.format("queryAllMyAttendedGroups--time=%dms",
				(System.currentTimeMillis() - bt)));
		return list;
	}

	@Override
	public RKCloudChatBaseChat queryChat(String chatId) {
		if (!isReady()) {
			return null;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "queryChat--param is error.");
			return null;
		}

		RKCloudLog.i(TAG, "queryChat -- chatId = " + chatId);

		// Lowercased with Locale.US before the lookup, as most chat-id methods here do.
		chatId = chatId.toLowerCase(Locale.US);

		RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(chatId);
		// A group whose info was never synced is hidden (null is returned) until syncGroupInfo
		// fills it in. A synced group whose member list was never fetched starts an asynchronous
		// member sync but is still returned at once.
		if (chat != null && chat instanceof GroupChat) {
			// 群信息尚未同步
			if (chat.mInfoLastSyncTime <= 0) {
				return null;
			}
			if (chat.mUserLastSyncTime <= 0) {
				syncGroupUsers(chatId);
			}
		}

		return chat;
	}

	@Override
	public long setChatIsTop(String chatId, boolean isTop) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "setChatIsTop--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "setChatIsTop -- chatId = " + chatId + ", isTop = "
				+ isTop);

		chatId = chatId.toLowerCase(Locale.US);

		chatDb.addSingleChat(chatId);

		// 更新会话置顶信息
		ContentValues values = new ContentValues();
		values.put("is_top", isTop ? 1 : 0);
		// Unpinning stores 0 as the pin time. Pinning stores the current time in milliseconds.
		values.put("set_top_time", isTop ? System.currentTimeMillis() : 0);
		return chatDb.updateChatValues(chatId, values);
	}

	@Override
	public long setRemindStatusInChat(String chatId, boolean isRemind) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "setRemindStatusInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "setRemindStatusInChat -- chatId = " + chatId
				+ ", isRemind = " + isRemind);

		chatId = chatId.toLowerCase(Locale.US);

		chatDb.addSingleChat(chatId);

		// 更新提醒状态
		ContentValues values = new ContentValues();
		// Stored as 1 for remind and 0 for mute. Only the local row changes here;
		// maskGroupMsgRemind also tells the server.
		values.put("remind_status", isRemind ? 1 : 0);

		return chatDb.updateChatValues(chatId, values);
	}

	@Override
	public long modifyGroupName(String groupId, String gname) {
		if (!isReady()) {
			return 0;
		}

		// A local-only rename. A null or empty name is stored as "", and more than 30 characters
		// returns 0. The group id is used as given, not lowercased.
		if (TextUtils.isEmpty(groupId) || (gname != null && gname.length() > 30)) {
			RKCloudLog.w(TAG, "modifyGroupName--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "modifyGroupName -- groupId = " + groupId
				+ ", name = " + gname);

		// 更新群信息
		ContentValues values = new ContentValues();
		values.put("name", (TextUtils.isEmpty(gname) ? "" : gname));

		return chatDb.updateChatValues(groupId, values);
	}

	@Override
	public long modifyGroupDescription(String groupId, String descri) {
		if (!isReady()) {
			return 0;
		}

		// Same rules as the local rename: up to 30 characters, and null or empty is stored as ""
		// in the remark column.
		if (TextUtils.isEmpty(groupId) || (descri != null && descri.length() > 30)) {
			RKCloudLog.w(TAG, "modifyGroupRemark--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "modifyGroupRemark -- groupId = " + groupId
				+ ", remark = " + descri);

		// 更新群信息
		ContentValues values = new ContentValues();
		values.put("remark", (TextUtils.isEmpty(descri) ? "" : descri));

		return chatDb.updateChatValues(groupId, values);
	}

	@Override
	public long updateBackgroundImageInChat(String chatId, String imagePath) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "updateBackgroundImageInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "updateBackgroundImageInChat -- chatId = " + chatId
				+ ", imagePath = " + imagePath);

		chatId = chatId.toLowerCase(Locale.US);

		// An empty imagePath leaves path as "", which clears the stored background.
		String path = "";

		// 处理
		if (!TextUtils.isEmpty(imagePath)) {
			File file = new File(imagePath);

			// 路径不存在直接返回
			if (!file.exists()) {
				RKCloudLog.w(TAG,
						"updateBackgroundImageInChat--imagepath not exist.");
				// Returning -1 separates a file problem from the 0 returned for bad input or an
				// unready manager.
				return -1;
			}

			// 复制该文件
			path = String.format(Locale.US, "%s%s/%s_%s", this.getChatDir(),
					"bgs", chatId, System.currentTimeMillis());

			// Example: chat c1 is stored as <chatDir>bgs/c1_<millis>, so each change gets a new
			// file name.
			File newFile = new File(path);

			if (!newFile.getParentFile().exists()) {
				if (!newFile.getParentFile().mkdirs()) {
					RKCloudLog
							.w(TAG,
									"updateBackgroundImageInChat--create directory is error.");
					return -1;
				}
			}

			// 如果是临时文件，就直接修改文件名
			if (imagePath.contains(ChatManagerImpl.TEMP_DIR)) {
				// Files already in the SDK temp folder are moved with renameTo. Any other file is
				// copied, so the caller's original stays in place.
				if (!file.renameTo(newFile)) {
					RKCloudLog
							.w(TAG,
									"updateBackgroundImageInChat--rename file is error.");
					return -1;
				}
			} else {
				if (!ChatUtils.copyFile(file, newFile)) {
					RKCloudLog
							.w(TAG,
									"updateBackgroundImageInChat--copy file is error.");
					return -1;
				}
			}
		}

		chatDb.addSingleChat(chatId);

		// 更新
		ContentValues values = new ContentValues();
		values.put("bgimg_path", path);

		return chatDb.updateChatValues(chatId, values);
	}

	@Override
	public long deleteChat(String chatId, boolean delFile) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "deleteChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteChat -- chatId = " + chatId + ", delFile = "
				+ delFile);

		chatId = chatId.toLowerCase(Locale.US);

		// The paths must be collected before deleteChat removes the rows they are read from.
		List<String> list = null;
		if (delFile) {
			list = chatDb.queryMediaPaths(chatId);
		}

		long count = chatDb.deleteChat(chatId);

		if (count > 0 && list != null) {
			for (String path : list) {
				File file = new File(path);
				file.delete();
			}
		}

		return count;
	}

	@Override
	public List<String> queryGroupUsers(String groupId) {
		if (!isReady()) {
			return new ArrayList<String>();
		}

		if (TextUtils.isEmpty(groupId)) {
			RKCloudLog.w(TAG, "queryGroupUsers--param is error.");
			return new ArrayList<String>();
		}

		RKCloudLog.i(TAG, "queryGroupUsers -- groupId = " + groupId);

		List<String> result = null;

		// The group id is looked up as given, without lowercasing.
		RKCloudChatBaseChat group = chatDb.queryChatBaseInfo(groupId);
		// For an unknown id or a single chat, the member list is the two parties: the current
		// account, then the id itself.
		if (group == null || group instanceof SingleChat) {
			RKCloudLog.w(TAG, "queryGroupUsers--group is not exist.");

			result = new ArrayList<String>(2);
			result.add(RKCloud.getUserName());
			result.add(groupId);

			return result;
		}

		if (group instanceof GroupChat) {
			// Resulting order: the current account first, then the creator if it is someone else,
			// then the other stored members. Example: stored [b, me, c] with creator c becomes
			// [me, b, c] and then [me, c, b].
			result = chatDb.queryChatUsers(groupId);

			String myName = RKCloud.getUserName();

			if (result.contains(RKCloud.getUserName())) {
				result.remove(RKCloud.getUserName());
			}

			result.add(0, myName);

			// 把群主排在第二位
			if (!TextUtils.isEmpty(group.mCreater)
					&& !myName.equalsIgnoreCase(group.mCreater)) {
				if (result.contains(group.mCreater)) {
					result.remove(group.mCreater);
				}

				result.add(1, group.mCreater);
			}
		}

		return result;
	}

	@Override
	public String getDraft(String chatId) {
		if (!isReady()) {
			return null;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "getDraft--param is error.");
			return null;
		}

		RKCloudLog.i(TAG, "getDraft -- chatId = " + chatId);

		chatId = chatId.toLowerCase(Locale.US);

		return chatDb.getDraftContent(chatId);
	}

	@Override
	public long saveDraft(String chatId, String draftContent) {
		if (!isReady()) {
			return 0;
		}

		// Text longer than 1024 characters is rejected with 0. Null or empty content passes the
		// check and is handed to saveDraftContent unchanged.
		if (TextUtils.isEmpty(chatId)
				|| (!TextUtils.isEmpty(draftContent) && draftContent.length() > 1024)) {
			RKCloudLog.w(TAG, "saveDraft--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "saveDraft -- chatId = " + chatId + ", content = "
				+ draftContent);

		chatId = chatId.toLowerCase(Locale.US);

		return chatDb.saveDraftContent(chatId, draftContent);
	}

	@Override
	public long updateMsgsReadedInChat(String chatId) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "updateMsgsReadedInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "updateMsgsReadedInChat -- chatId = " + chatId);

		chatId = chatId.toLowerCase(Locale.US);

		long time = System.currentTimeMillis();
		// Marks the chat's messages read in the database only and returns the number updated. No
		// server receipt is sent from here.
		long count = this.chatDb.updateMsgsReadedInChat(chatId);
		RKCloudLog.d(
				TAG,
				String.format("updateMsgsReadedInChat--time=%dms",
						(System.currentTimeMillis() - time)));

		return count;
	}

	@Override
	public long getLeastMsgIdOfUnreadMsgs(String chatId, int unReadcount) {
		if (!isReady()) {
			return 0;
		}

		// unReadcount must be positive. The message-id lookup itself is done by the database
		// layer.
		if (TextUtils.isEmpty(chatId) || unReadcount <= 0) {
			RKCloudLog.w(TAG, "getLeastMsgIdOfUnreadMsgs--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "getLeastMsgIdOfUnreadMsgs -- chatId = " + chatId
				+ ", unreadcnt = " + unReadcount);

		chatId = chatId.toLowerCase(Locale.US);

		return chatDb.getLeastMsgIdOfUnreadMsgs(chatId, unReadcount);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(
			String chatId, long minMsgCreasingId) {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// Both overloads pass the result through refreshMessages, so reading a page can rewrite
		// timed-out statuses and start thumbnail downloads.
		if (TextUtils.isEmpty(chatId) || minMsgCreasingId <= 0) {
			RKCloudLog.w(TAG, "queryLocalChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalChatMsgs -- chatId = " + chatId
				+ ", minMsgCreasingId = " + minMsgCreasingId);

		chatId = chatId.toLowerCase(Locale.US);

		long time = System.currentTimeMillis();
		List<RKCloudChatBaseMessage> list = this.chatDb
				.queryMsgsFromMsg(chatId, minMsgCreasingId);
		RKCloudLog.d(
				TAG,
				String.format("queryLocalChatMsgs--minMsgId=%d, time=%dms",
						minMsgCreasingId, (System.currentTimeMillis() - time)));

		return refreshMessages(list);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, int limit) {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		if (TextUtils.isEmpty(chatId) || limit <= 0) {
			RKCloudLog.w(TAG, "queryLocalChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalChatMsgs -- chatId = " + chatId
				+ ", limit = " + limit);

		chatId = chatId.toLowerCase(Locale.US);

		long beginTime = System.currentTimeMillis();

		List<RKCloudChatBaseMessage> list = chatDb.queryMsgsInChat(
				chatId, limit);

		RKCloudLog.d(TAG, String.format("queryLocalChatMsgs--limit=%d, time=%dms",
				limit, (System.currentTimeMillis() - beginTime)));

		return refreshMessages(list);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalHistoryChatMsgs(
			String chatId, long maxMsgCreasingId, int limit) {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		if (TextUtils.isEmpty(chatId) || maxMsgCreasingId <= 0 || limit <= 0) {
			RKCloudLog.w(TAG, "queryLocalHistoryChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalHistoryChatMsgs -- chatId = " + chatId
				+ ", maxMsgCreasingId = " + maxMsgCreasingId + ", limit = "
				+ limit);

		chatId = chatId.toLowerCase(Locale.US);

		long time = System.currentTimeMillis();

		List<RKCloudChatBaseMessage> list = this.chatDb.queryHistoryMsgsInChat(chatId,
				maxMsgCreasingId, limit);

		RKCloudLog.d(
				TAG,
				String.format(
						"queryLocalHistoryChatMsgs--maxMsgId=%d, limit=%d, time=%dms",
						maxMsgCreasingId, limit,
						(System.currentTimeMillis() - time)));

		return refreshMessages(list);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String imageType) {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(imageType)) {
			RKCloudLog.w(TAG, "queryAllMsgsByType--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryAllMsgsByType -- chatId = " + chatId
				+ ", type = " + imageType);

		chatId = chatId.toLowerCase(Locale.US);

		return chatDb.queryAllMsgsByType(chatId, imageType);
	}

	/**
	 * Walks a page of messages read from the database and returns them in the same order after two
	 * corrections. Stale in-progress statuses become failures, both in the database and in the
	 * returned objects. Image or video messages whose thumbnail file is missing get a background
	 * thumbnail download with no callback.
	 */
	private List<RKCloudChatBaseMessage> refreshMessages(List<RKCloudChatBaseMessage> list) {
		long time = System.currentTimeMillis();

		List<RKCloudChatBaseMessage> messageList = new ArrayList<RKCloudChatBaseMessage>(list.size());

		// 判断正在接收或者正在发送的消息是否超时
		for (RKCloudChatBaseMessage msg : list) {
			// 判断正在发送或接收的消息是否超时
			switch (msg.mStatus) {
				case SEND_SENDING: {

					// 判断发送的时间，2分钟则超时修改,其余不变
					if (time - (msg.mMsgTime * 1000) >= 2 * 60 * 1000) {
						// mMsgTime is in seconds, hence the *1000. A message still SEND_SENDING
						// 120 s after its time becomes SEND_FAILED. Example: mMsgTime 1000
						// (1,000,000 ms) checked at 1,121,000 ms is 121,000 ms old, so it is
						// failed.
						updateMsgStatus(msg.mMsgSerialNum, MSG_STATUS.SEND_FAILED, false);
						msg.mStatus = MSG_STATUS.SEND_FAILED;
					}
				}
					break;

				case RECEIVE_DOWNING: {
					// 判断接收的时间，2分钟则超时修改,其余不变
					long timeReceive = 0;
					// A downloading message with no entry in mediaDownloading is failed. This
					// happens, for example, after init has created fresh empty maps. A message
					// whose entry is at least 120 s old is failed too, and its entry is dropped.
					if (mediaDownloading.containsKey(msg.mMsgSerialNum)) {
						timeReceive = mediaDownloading.get(msg.mMsgSerialNum);
					}

					if (timeReceive <= 0
							|| (time - timeReceive) >= 2 * 60 * 1000) {
						updateMsgStatus(msg.mMsgSerialNum, MSG_STATUS.RECEIVE_DOWNFAILED, false);
						msg.mStatus = MSG_STATUS.RECEIVE_DOWNFAILED;

						// 删除标志
						mediaDownloading.remove(msg.mMsgSerialNum);
					}
				}
					break;
				default:
					break;
			}

			// 如果是图片或者视频消息，且缩略图不存在又未在下载中，则下载缩略图
			if ((msg instanceof ImageMessage || msg instanceof VideoMessage)
					&& !thumbDownloading.containsKey(msg.mMsgSerialNum)) {
				// Skipped while a thumbnail request for the same serial number is recorded.
				// realDownMediaMMS records the request before sending, so repeated page loads do
				// not queue duplicates.
				if (TextUtils.isEmpty(msg.mThumbPath)) {
					realDownMediaMMS(msg, true, null);
				} else {
					File file = new File(msg.mThumbPath);
					if (!file.exists()) {
						realDownMediaMMS(msg, true, null);
					}
				}
			}

			messageList.add(msg);
		}

		RKCloudLog.d(TAG,
				String.format("updateDowningOrSendingMsg--time=%dms",
						(System.currentTimeMillis() - time)));

		return messageList;
	}

	@Override
	public RKCloudChatBaseMessage queryChatMsg(String msgId) {
		if (!isReady()) {
			return null;
		}

		if (TextUtils.isEmpty(msgId)) {
			RKCloudLog.w(TAG, "queryChatMsg--param is error.");
			return null;
		}

		RKCloudLog.i(TAG, "queryChatMsg -- msgSerialNum = " + msgId);

		return chatDb.queryChatMsgBySerialNum(msgId);
	}

	@Override
	public long addLocalMsg(LocalMessage msgObj, Class<? extends RKCloudChatBaseChat> chatClassObj) {
		if (!isReady() || msgObj == null
				|| TextUtils.isEmpty(msgObj.mChatId)
				|| chatClassObj == null) {
			return 0;
		}

		RKCloudLog.i(TAG, "addLocalMsg -- msgObj = " + msgObj
				+ ", chatClassObj = " + chatClassObj);

		// The chat type comes from the stored chat when one exists, otherwise from chatClassObj. A
		// class other than SingleChat or GroupChat leaves it null for addChatMsg.
		String chatType = null;
		RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(msgObj.mChatId);
		if (chat != null) {
			chatType = chat.getChatType();
			if (chat instanceof GroupChat) {
				// A stored group that was never synced, or a new group chat, starts syncGroupInfo.
				// The message is still inserted at once without waiting for the sync.
				if (chat.mInfoLastSyncTime <= 0) {
					syncGroupInfo(msgObj.getChatId());
				}
			}
		} else {
			if (SingleChat.class.equals(chatClassObj)) {
				chatType = "SINGLE";
			} else if (GroupChat.class.equals(chatClassObj)) {
				chatType = "GROUP";
				syncGroupInfo(msgObj.getChatId());
			}
		}
		
		return chatDb.addChatMsg(chatType, msgObj);
	}

	@Override
	public long updateMsgStatusHasReaded(String msgId) {
		if (!isReady() || TextUtils.isEmpty(msgId)) {
			return 0;
		}

		RKCloudLog.i(TAG, "updateMsgStatusHasReaded -- msgSerialNum = " + msgId);

		// Goes through updateMsgStatus, so a revoked message keeps its revoked status, and no
		// change callback is sent.
		return updateMsgStatus(msgId,
				RKCloudChatBaseMessage.MSG_STATUS.READED, false);
	}

	@Override
	public long deleteAllMsgsInChat(String chatId, boolean delFile) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.w(TAG, "deleteAllMsgsInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteAllMsgsInChat -- chatId = " + chatId
				+ ", delFile = " + delFile);

		chatId = chatId.toLowerCase(Locale.US);

		long beginTime = System.currentTimeMillis();

		// 如果删除文件
		List<String> list = null;
		// As in clearChatsAndMsgs, the paths are read first and the files are deleted only if at
		// least one row went.
		if (delFile) {
			list = chatDb.queryMediaPaths(chatId);
		}

		// 删除该会话的所有消息
		long count = chatDb.deleteAllMsgsInChat(chatId);

		if (count > 0 && list != null) {
			for (String path : list) {
				File file = new File(path);
				file.delete();
			}
		}

		RKCloudLog.d(TAG, String.format(
				"deleteAllMsgsInChat--delete count=%d, time=%dms", count,
				(System.currentTimeMillis() - beginTime)));

		return count;
	}

	@Override
	public long deleteChatMsg(String chatId, String msgId, boolean delFile) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(msgId)) {
			RKCloudLog.w(TAG, "deleteChatMsg--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteChatMsg -- chatId = " + chatId
				+ ", msgSerialNum = " + msgId + ", delFile = " + delFile);

		chatId = chatId.toLowerCase(Locale.US);

		// 如果删除文件
		RKCloudChatBaseMessage message = null;
		// The message is fetched only when files are to be deleted, because its thumbnail and file
		// paths are read from the row that deleteChatMsg removes.
		if (delFile) {
			message = chatDb.queryChatMsgBySerialNum(msgId);
		}

		// 删除消息
		long count = chatDb.deleteChatMsg(chatId, msgId);

		if (count > 0 && message != null) {
			if (!TextUtils.isEmpty(message.mThumbPath)) {
				File file = new File(message.mThumbPath);
				file.delete();
			}

			if (!TextUtils.isEmpty(message.mFilePath)) {
				File file = new File(message.mFilePath);
				file.delete();
			}
		}

		return count;
	}

	@Override
	public long deleteChatMsgs(String chatId, List<String> msgIdList, boolean delFile) {
		if (!isReady()) {
			return 0;
		}

		if (TextUtils.isEmpty(chatId)
				|| msgIdList == null || msgIdList.size() == 0) {
			RKCloudLog.w(TAG, "deleteChatMsgs--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteChatMsgs -- chatId = " + chatId
				+ ", msgSerialNums = " + msgIdList + ", delFile = " + delFile);

		chatId = chatId.toLowerCase(Locale.US);

		// 如果删除文件
		List<String> list = null;
		// queryResFiles collects the file paths of just the listed messages before their rows are
		// removed.
		if (delFile) {
			list = chatDb.queryResFiles(chatId, msgIdList);
		}

		// 删除数据库记录
		long count = chatDb.deleteChatMsgs(chatId, msgIdList);

		if (count > 0 && delFile && list != null) {
			for (String path : list) {
				File file = new File(path);
				file.delete();
			}
		}

		return count;
	}

	@Override
	public List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String keyword) {
		if (!isReady()) {
			return new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
		}

		if (TextUtils.isEmpty(keyword)) {
			RKCloudLog.w(TAG, "queryMessageKeyWord--param is error.");
			return new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
		}

		RKCloudLog.i(TAG, "queryMessageKeyWord -- keyword = " + keyword);

		return chatDb.queryMessageKeyWord(keyword);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String beginMsgId,
			long queryCount) {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// Only a queryCount of zero is rejected. The chat id is passed on without lowercasing.
		if (TextUtils.isEmpty(chatId)
				|| TextUtils.isEmpty(beginMsgId) || 0 == queryCount) {
			RKCloudLog.w(TAG, "queryLocalChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalChatMsgs -- chatId = " + chatId
				+ ", msgId = " + beginMsgId + ", onceCount = " + queryCount);

		return chatDb.queryLocalChatMsgs(chatId, beginMsgId, queryCount);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long beginMsgId,
			int onceCount) {
		if (!isReady()) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// Zero values are rejected, but negative ones pass to the database layer unchanged.
		if (TextUtils.isEmpty(chatId) || 0 == beginMsgId || 0 == onceCount) {
			RKCloudLog.w(TAG, "queryNewChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryNewChatMsgs -- chatId = " + chatId
				+ ", minMsgId = " + beginMsgId + ", limit = " + onceCount);

		return chatDb.queryNewChatMsgs(chatId, beginMsgId, onceCount);
	}

	/**
	 * Sends the five notification preferences to the server. Once any response arrives, they are
	 * mirrored into RKCloudChatConfigManager. A non-zero result code schedules
	 * scheduleSetMsgRemindRetry, whose timer re-sends the values read back from the config
	 * manager.
	 */
	public final void setNewMsgNotifyConfig(final boolean isReceFollow,
			final boolean isShowDetail, final boolean isVoiceAlert,
			final boolean isVibrationAlert, final String ringName) {
		RKCloudLog.d(TAG, "setMsgRemind--begin");

		// 如果SDK没有初始化，或者正在初始化
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.d(TAG, "setMsgRemind--end");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(
				ChatApiPaths.SET_MSG_REMIND,
				RKCloud.getAPIHost(),
				"/3.0/setMsgRemind.do");

		request.params = new HashMap<String, String>();
		request.files = new HashMap<String, File>();

		// Each boolean is sent as "1" or "0". soundname is passed through unchanged, null
		// included.
		request.params.put("notifytype", isReceFollow ? "1" : "0");
		request.params.put("msgsumtype", isShowDetail ? "1" : "0");
		request.params.put("soundtype", isVoiceAlert ? "1" : "0");
		request.params.put("vibra", isVibrationAlert ? "1" : "0");
		request.params.put("soundname", ringName);

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("setMsgRemind()--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 更新本地记录
				configManager.setMsgRemindBoolean("chat.newmsg.notice.enable",
						isReceFollow);
				// The local settings are written whatever the result code, so the device keeps the
				// chosen values while the server update is retried.
				configManager.setMsgRemindBoolean("chat.newmsg.notice.sound",
						isVoiceAlert);
				configManager.setMsgRemindBoolean(
						"chat.newmsg.notice.vibration", isVibrationAlert);
				configManager.setMsgRemindBoolean(
						"chat.newmsg.notice.msgcontent", isShowDetail);
				configManager.setMsgRemindString(
						"chat.newmsg.notice.sound.uri", ringName);

				// On success any pending retry timer is cancelled. The retry counter is not reset
				// here.
				if (response.getResultCode() == 0) {

					if (remindSetTimer != null) {
						remindSetTimer.cancel();
					}
					
					remindSetTimer = null;
				} else {
					scheduleSetMsgRemindRetry();
				}

				RKCloudLog.d(
						TAG,
						String.format(
								"setMsgRemind--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};
		
		// 访问网络
		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "setMsgRemind--end");
	}

	/**
	 * 下次安排修改提醒
	 */
	final void scheduleSetMsgRemindRetry() {
		// Schedules one delayed re-send. The delay follows the count modulo 4: count 1 waits 5000
		// ms, 2 waits 10000, 3 waits 15000, 4 waits 20000, and 5 starts over at 5000. From the
		// 11th call on nothing is scheduled until release resets the counter.
		remindSetRetries++;
		
		if (remindSetRetries <= 10) {
			long delay = 0;
			if (remindSetRetries % 4 == 0) {
				delay = 20000L;
			} else {
				delay = 5 * (remindSetRetries % 4) * 1000;
			}

			// The earlier Timer and its thread are cancelled before a new one is created, so only
			// one retry of this kind is pending.
			if (remindSetTimer != null) {
				remindSetTimer.cancel();
			}
			
			remindSetTimer = null;

			remindSetTimer = new Timer();
			remindSetTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// The retry reads the values back from the config manager, where the response
					// handler stored them before asking for the retry.
					setNewMsgNotifyConfig(
							configManager
									.getBoolean("chat.newmsg.notice.enable"),
							configManager
									.getBoolean("chat.newmsg.notice.msgcontent"),
							configManager
									.getBoolean("chat.newmsg.notice.sound"),
							configManager
									.getBoolean("chat.newmsg.notice.vibration"),
							configManager
									.getString("chat.newmsg.notice.sound.uri"));
				}
			}, delay);
		}
	}

	/**
	 * Loads the notification preferences from the server into the config manager. A non-zero
	 * result code schedules a retry through scheduleFetchMsgRemindRetry.
	 */
	public final void fetchMsgRemind() {
		RKCloudLog.d(TAG, "getMsgRemind--begin");

		// 如果SDK没有初始化，或者正在初始化
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.d(TAG, "getMsgRemind--end");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(
				ChatApiPaths.GET_MSG_REMIND,
				RKCloud.getAPIHost(),
				"/3.0/getMsgRemind.do");

		request.params = new HashMap<String, String>();
		request.files = new HashMap<String, File>();

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("getMsgRemind()--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 更新本地记录
				if (response.getResultCode() == 0) {
					try {
						// The settings sit under "result". Each missing flag defaults to 1, which
						// turns that setting on.
						JSONObject jsonObj = new JSONObject(
								response.getJsonResult())
								.getJSONObject("result");

						// 是否开启新消息通知
						configManager.setMsgRemindBoolean("chat.newmsg.notice.enable",
										1 == jsonObj.optInt("notifytype", 1));

						// 是否设置了铃声提醒：0：否，1：是
						configManager.setMsgRemindBoolean("chat.newmsg.notice.sound",
										1 == jsonObj.optInt("soundtype", 1));

						// 是否设置了振动：0：否，1：是
						configManager.setMsgRemindBoolean(
								"chat.newmsg.notice.vibration",
								1 == jsonObj.optInt("vibra", 1));

						// 是否显示消息 0：否，1：是
						configManager.setMsgRemindBoolean(
								"chat.newmsg.notice.msgcontent",
								1 == jsonObj.optInt("msgsumtype", 1));

						// 铃声名
						configManager.setMsgRemindString("chat.newmsg.notice.sound.uri",
										jsonObj.optString("soundname"));
					} catch (JSONException e) {
						// A parse error still takes the success path: the retry timer is cancelled
						// below and no retry is scheduled.
						e.printStackTrace();
					}

					if (remindFetchTimer != null) {
						remindFetchTimer.cancel();
					}
					
					remindFetchTimer = null;
				} else {
					scheduleFetchMsgRemindRetry();
				}

				RKCloudLog.d(
						TAG,
						String.format(
								"getMsgRemind--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		// 访问网络
		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "getMsgRemind--end");
	}

	/**
	 * 下次安排查询提醒
	 */
	final void scheduleFetchMsgRemindRetry() {
		// Uses the same 5/10/15/20 s cycle and 10-attempt limit as scheduleSetMsgRemindRetry, with
		// its own counter and timer.
		remindFetchRetries++;
		
		if (remindFetchRetries <= 10) {
			long delay = 0;
			if (remindFetchRetries % 4 == 0) {
				delay = 20000L;
			} else {
				delay = 5 * (remindFetchRetries % 4) * 1000;
			}

			if (remindFetchTimer != null) {
				remindFetchTimer.cancel();
			}
			
			remindFetchTimer = null;

			remindFetchTimer = new Timer();
			remindFetchTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					fetchMsgRemind();
				}
			}, delay);
		}
	}

	/**
	 * Checks a newly built outgoing message and hands it to realSendMsg as a first send. A null
	 * message or callback ends the call with no callback at all.
	 */
	@Override
	public void sendChatMsg(final RKCloudChatBaseMessage channelObj, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "sendChatMsg--begin");

		if (channelObj == null || requestCallBack == null) {
			RKCloudLog
					.w(TAG,
							"sendChatMsg--end, reason:some params is null.");
			return;
		}

		// Like every callback-taking network method here, an uninitialised SDK is reported with
		// code 4.
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack.onFailed(4, null);
			RKCloudLog.d(TAG, "sendChatMsg--end");
			return;
		}

		// 如果发送的消息不合法
		if (!(MSG_DIRECTION.SEND == channelObj.mDirection
				&& MSG_STATUS.SEND_SENDING == channelObj.mStatus
				&& channelObj.mSender.equalsIgnoreCase(RKCloud.getUserName()))) {
			// Reached unless the message is outgoing (SEND), still SEND_SENDING, and sent by the
			// current account, with the sender compared ignoring case.
			requestCallBack.onFailed(3, null);
			RKCloudLog
					.w(TAG,
							"sendChatMsg--end, reason:some params are error.");
			return;
		} else if (channelObj instanceof TextMessage
				&& "rkcloud_export_chatcontent_!@#$%^&*()"
				.equals(channelObj.mContent)) {
			ChatUtils.copyDatabase(userName, chatDirPath);
			return;
		} else if (channelObj instanceof AudioMessage
				|| channelObj instanceof VideoMessage) {
			// Audio and video are checked against their own duration limits from RKCloud before
			// the size check.
			int maxDuration = channelObj instanceof AudioMessage ? getAudioMaxDuration()
					: getVideoMaxDuration();

			if (channelObj.mDuration > maxDuration) {
				requestCallBack
						.onFailed(RKCloudChatErrorCode.CHAT_MMS_DURATION_EXCEED_LIMIT,
								null);
				RKCloudLog
						.w(TAG,
								"sendChatMsg--media file's duration exceed.");
				return;
			}
		}

		// Non-media messages skip the size check. For media, the file length in bytes must not
		// exceed getMediaMmsMaxSize.
		if (!(channelObj instanceof ImageMessage
				|| channelObj instanceof AudioMessage
				|| channelObj instanceof VideoMessage
				|| channelObj instanceof FileMessage) || (new File(channelObj.mFilePath).length() <= getMediaMmsMaxSize())) {
			realSendMsg(channelObj, false, requestCallBack);
			RKCloudLog.d(TAG, "sendChatMsg--end");
		} else {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT, null);
			RKCloudLog.w(TAG,
					"sendChatMsg--end, reason:media file is empty or beyond size.");
		}
	}

	@Override
	public void forwardChatMsg(String srcMsgId, String desChatId, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "forwardChatMsg--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(srcMsgId) || srcMsgId.length() > 100 || TextUtils.isEmpty(desChatId) || desChatId.length() > 50 || requestCallBack == null) {
			// Ids longer than 100 (source) or 50 (target) characters, or a null callback, end the
			// call silently.
			RKCloudLog.w(TAG,
					"forwardChatMsg--end, reason:some params is null.");
			return;
		}

		// 转发成员全部返回小写
		desChatId = desChatId.toLowerCase(Locale.US);

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack.onFailed(4, null);
			RKCloudLog.d(TAG, "forwardChatMsg--end");
			return;
		}

		// 判断转发的消息是否合法
		RKCloudChatBaseMessage srcObj = chatDb.queryChatMsgBySerialNum(srcMsgId);
		// Tip and local messages are never sent, so they cannot be forwarded either.
		if (srcObj == null || srcObj instanceof TipMessage
				|| srcObj instanceof LocalMessage) {
			requestCallBack.onFailed(3, null);
			RKCloudLog
					.w(TAG,
							"forwardChatMsg--end, reason:param is error.");
			return;
		}

		// 判断文件是否存在
		if ((srcObj instanceof ImageMessage
				|| srcObj instanceof AudioMessage
				|| srcObj instanceof VideoMessage
				|| srcObj instanceof FileMessage) && !new File(srcObj.mFilePath).exists()) {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_NOTEXIST, null);
			RKCloudLog
					.w(TAG,
							"forwardChatMsg--end, reason:msg's media file has not exist.");
			return;
		}

		RKCloudChatBaseMessage desObj = null;
		// A new message is built for the target chat from the source's text or file path; the
		// extension and file name are copied over afterwards. A source type with no branch here
		// leaves desObj null, and no callback is made.
		if (srcObj instanceof TextMessage) {
			desObj = TextMessage.buildMsg(desChatId,
					srcObj.mContent);
		} else if (srcObj instanceof ImageMessage) {
			desObj = ImageMessage.buildForwardMsg(desChatId,
					srcObj.mFilePath);
		} else if (srcObj instanceof AudioMessage) {
			desObj = AudioMessage.buildForwardMsg(
					desChatId, srcObj.mFilePath);
		} else if (srcObj instanceof VideoMessage) {
			desObj = VideoMessage.buildForwardMsg(
					desChatId, srcObj.mFilePath);
		} else if (srcObj instanceof FileMessage) {
			desObj = FileMessage.buildForwardMsg(
					desChatId, srcObj.mFilePath);
		} else if (srcObj instanceof CustomMessage) {
			desObj = CustomMessage.buildMsg(desChatId,
					srcObj.mContent);
		}

		if (desObj != null) {
			desObj.mExtension = srcObj.mExtension;
			desObj.mFileName = srcObj.mFileName;
			// Forwarding always uses the first-send path, so the copy is stored as a new row with
			// its own serial number.
			realSendMsg(desObj, false, requestCallBack);
		}
		
		RKCloudLog.d(TAG, "forwardChatMsg--end");
	}

	@Override
	public void reSendChatMsg(String msgId, RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "reSendChatMsg--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(msgId) || msgId.length() > 100 || requestCallBack == null) {
			RKCloudLog
					.w(TAG,
							"reSendChatMsg--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack.onFailed(4, null);
			RKCloudLog.d(TAG, "reSendChatMsg--end");
			return;
		}

		// 判断发送的消息是否存在
		RKCloudChatBaseMessage cObj = chatDb.queryChatMsgBySerialNum(msgId);
		// Only an outgoing message whose status is SEND_FAILED can be resent. A missing message
		// and any other state both fail with 3.
		if (cObj == null) {
			requestCallBack.onFailed(3, null);
			RKCloudLog
					.w(TAG,
							"reSendChatMsg--end, reason:param is error.");
			return;
		} else if (!(MSG_DIRECTION.SEND == cObj.mDirection && MSG_STATUS.SEND_FAILED == cObj.mStatus)) { // 如果状态不对也是错误
			requestCallBack.onFailed(3, null);
			RKCloudLog
					.w(TAG,
							"reSendChatMsg--end, reason:param is error.");
			return;
		}

		// 判断文件是否存在
		if ((cObj instanceof ImageMessage
				|| cObj instanceof AudioMessage
				|| cObj instanceof VideoMessage
				|| cObj instanceof FileMessage) && !new File(cObj.mFilePath).exists()) {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_NOTEXIST, null);
			RKCloudLog
					.w(TAG,
							"reSendChatMsg--end, reason:msg's media file has not exist.");
			return;
		}

		// isReSend true makes realSendMsg reuse the existing row instead of inserting a new one.
		realSendMsg(cObj, true, requestCallBack);
		
		RKCloudLog.d(TAG, "reSendChatMsg()--end");
	}

	// 实际发送消息
	private void realSendMsg(final RKCloudChatBaseMessage channelObj, final boolean isReSend,
			final RKCloudChatRequestCallBack requestCallBack) {
		// Stores the message, picks the endpoint from the chat type and message kind, and sends
		// it. In the response it writes SEND_SENDED (with the server's fileid) or SEND_FAILED back
		// to the row, then calls the callback.
		RKCloudLog.d(TAG, "realSendMsg--begin");

		if (channelObj instanceof TipMessage
				|| channelObj instanceof LocalMessage) {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_NONSUPPORT, null);
			RKCloudLog
					.w(TAG,
							"sendChatMsg--end, reason:unsupport type of send msg.");
			return;
		}
		
		final String chatId = channelObj.mChatId;
		// Despite its name, this holds the chat id: the peer account for a single chat or the
		// group id, sent as "dest" or "gid".
		final String userName = chatId;
		
		RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(userName);
		// A chat that is not yet stored is treated as a single chat.
		final String chatType = chat == null ? "SINGLE" : chat.getChatType();
		
		// 如果是重发消息
		if (isReSend) {
			// 把发送的信息保存到数据库
			channelObj.mMsgTime = System.currentTimeMillis() / 1000;
			// A resend restarts the clock in seconds, which is what refreshMessages' two-minute
			// timeout compares against. The UI is notified through updateMsgStatus.
			channelObj.mStatus = MSG_STATUS.SEND_SENDING;
			updateMsgStatus(channelObj.mMsgSerialNum, channelObj.mStatus, true);
		} else { // 第一次发送
			// A first send inserts the message before the request leaves, so it shows locally as
			// sending even if the request later fails.
			chatDb.addChatMsg(chatType, channelObj);
		}

		// 给服务器和接收人发消息，添加Http的请求队列
		final long time = System.currentTimeMillis();
		try {
			Request request = null;

			// 明确类型
			if ("SINGLE".equals(chatType)) {
				// Text and custom messages use the plain message endpoints. Image, audio, video
				// and file messages use the MMS endpoints, with separate single and group
				// variants.
				if (channelObj instanceof TextMessage
						|| channelObj instanceof CustomMessage) {
					request = new Request(
							ChatApiPaths.SEND_MESSAGE, RKCloud.getAPIHost(),
							"/3.0/sendMessage.do");
				} else if (channelObj instanceof ImageMessage
						|| channelObj instanceof AudioMessage
						|| channelObj instanceof VideoMessage
						|| channelObj instanceof FileMessage) {
					request = new Request(
							ChatApiPaths.SEND_MMS,
							RKCloud.getAPIHost(), "/3.0/sendMms.do");
				}
			} else if ("GROUP".equals(chatType)) {
				if (channelObj instanceof TextMessage
						|| channelObj instanceof CustomMessage) {
					request = new Request(
							ChatApiPaths.SEND_GROUP_MESSAGE,
							RKCloud.getAPIHost(),
							"/3.0/sendGroupMessage.do");
				} else if (channelObj instanceof ImageMessage
						|| channelObj instanceof AudioMessage
						|| channelObj instanceof VideoMessage
						|| channelObj instanceof FileMessage) {
					request = new Request(
							ChatApiPaths.SEND_GROUP_MMS,
							RKCloud.getAPIHost(),
							"/3.0/sendGroupMms.do");
				}
			}

			request.params = new HashMap<String, String>();
			request.files = new HashMap<String, File>();

			if ("GROUP".equals(chatType)) {
				request.params.put("gid", userName);
				
				// Only group text messages carry the mention list, sent as "remind".
				if (channelObj instanceof TextMessage) {
					request.params.put("remind", ((TextMessage) channelObj).getAtUser());
				}
			} else {
				request.params.put("dest", userName);
			}
			
			request.params.put("mime", channelObj.getType().toLowerCase(Locale.US));
			request.params.put("id", channelObj.mMsgSerialNum);
			request.params.put("ext",
					TextUtils.isEmpty(channelObj.mExtension) ? ""
							: channelObj.mExtension);
			request.params.put("msgsum", channelObj.getmMsgSummary());

			if (channelObj instanceof TextMessage
					|| channelObj instanceof CustomMessage) {
				request.params.put("text", channelObj.mContent);
			}

			if (channelObj instanceof ImageMessage) {
				// For images, the "ext" value set above is replaced by a JSON object holding
				// width, height and, when present, the caller's extension under "ext".
				JSONObject jsonExt = new JSONObject();
				jsonExt.put("width", ((ImageMessage) channelObj).getImageWidth());
				jsonExt.put("height",((ImageMessage) channelObj).getImageHeight());
				
				if (!TextUtils.isEmpty(channelObj.getExtension())) {
					jsonExt.put("ext", channelObj.getExtension());
				}
				
				request.params.put("ext", jsonExt.toString());
			}

			// Video is handled apart because it also uploads its thumbnail file alongside the main
			// file.
			if ((channelObj instanceof ImageMessage || channelObj instanceof AudioMessage || channelObj instanceof FileMessage)) {
				request.params.put("filename", channelObj.mFileName);
				request.params.put("size", String.valueOf(channelObj.mFileSize));

				request.files.put("file", new File(channelObj.mFilePath));
			} else if (channelObj instanceof VideoMessage) {
				request.params.put("filename", channelObj.mFileName);
				request.params.put("size", String.valueOf(channelObj.mFileSize));

				request.files.put("file", new File(channelObj.mFilePath));
				request.files.put("thumbnail", new File(
						channelObj.mThumbPath));
			}

			if (channelObj instanceof AudioMessage
					|| channelObj instanceof VideoMessage) {
				request.params.put("duration", String.valueOf(channelObj.mDuration));
			}

			// 设置回调
			request.mHttpCallback = new HttpCallback() {

				@Override
				public void onThreadProgress(Progress p) {
					// Progress is capped at 99, so completion is signalled only by onSuccess after
					// the response.
					requestCallBack.onProgress((p.value >= 100) ? 99 : p.value);
				}

				@Override
				public void onThreadResponse(Result response) {
					// 消息发送完成
					RKCloudLog.d(
							TAG,
							new StringBuilder()
									.append("realSendMsg()--onThreadResponse--opCode=")
									.append(response.getResultCode())
									.toString());

					// 1006 deletes a single chat entirely and fails with 5. For a group chat it
					// falls through to the error mapping below without updating the message row.
					if (1006 == response.getResultCode()) {
						if ("SINGLE".equals(chatType)) {
							chatDb.deleteChatCompletely(userName);
							requestCallBack.onFailed(5, null);
							return;
						}
					} else if (3006 == response.getResultCode()) {
						// 3006 and 3004 delete the whole chat locally and report the
						// member-missing or group-missing error. The message status is not
						// written.
						chatDb.deleteChatCompletely(userName);

						requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_NOT_EXIST, null);
						return;
					} else if (3004 == response.getResultCode()) {
						chatDb.deleteChatCompletely(userName);

						requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
						return;
					} else {
						// 保存发送的消息
						ContentValues values = new ContentValues();
						
						// Only a zero result code reads the file id from the response. Every other
						// code reaching here is stored as SEND_FAILED.
						if (response.getResultCode() == 0) {
							try {
								JSONObject jsonObject = new JSONObject(
										response.getJsonResult());

								// 成功
								long fileId = jsonObject.optLong("fileid", 0);

								values.put("file_id", fileId);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							values.put("status", MSG_STATUS.SEND_SENDED.name());
						} else {
							values.put("status", MSG_STATUS.SEND_FAILED.name());
						}

						chatDb.updateChatMsg(channelObj.mMsgSerialNum, values);
					}

					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(null);
					} else {
						// Server codes map to callback codes as follows: 1 becomes 2, 2001 becomes
						// CHAT_MMS_SIZE_EXCEED_LIMIT, 9999 becomes 3, and anything else becomes 1.
						int errorCode = 1;
						switch (response.getResultCode()) {
							case 1:
								errorCode = 2;
								break;

							case 2001:
								errorCode = RKCloudChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT;
								break;

							case 9999:
								errorCode = 3;
								break;

							default:
								break;
						}

						requestCallBack.onFailed(errorCode, null);
					}

					RKCloudLog.d(
							TAG,
							String.format(
									"realSendMsg--response time=%dms",
									(System.currentTimeMillis() - time)));
				}
			};

			RKCloud.chatRequest(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RKCloudLog.d(TAG, "realSendMsg--end");
	}

	/**
	 * Asks the server to revoke one of the account's own delivered messages. On success it marks
	 * the message MESSAGE_REVOKE locally, after which updateMsgStatus leaves its status alone.
	 */
	@Override
	public void revokeMessage(final String msgId,
			final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "revokeMessage--begin");
		try {
			// 验证参数是否合法
			if (TextUtils.isEmpty(msgId) || requestCallBack == null) {
				RKCloudLog.w(TAG,
						"revokeMessage--end, reason:some params is null.");
				return;
			}

			// 判断SDK是否初始化成功
			if (!RKCloud.isSDKInitSuccess()) {
				requestCallBack.onFailed(4,
						null);
				RKCloudLog.d(TAG, "revokeMessage--end");
				return;
			}

			// 判断发送的消息是否存在
			final RKCloudChatBaseMessage message = chatDb.queryChatMsgBySerialNum(msgId);
			// A message can be revoked only if it is found, outgoing, sent by this account, and in
			// SEND_SENDED, RECEIVE_RECEIVED or READED. A message still sending or failed is
			// refused with 3.
			if (message == null
					|| MSG_DIRECTION.SEND != message.getDirection()
					|| !message.getSender().equalsIgnoreCase(RKCloud.getUserName())
					|| (MSG_STATUS.SEND_SENDED != message.getStatus() && MSG_STATUS.RECEIVE_RECEIVED != message.getStatus() && MSG_STATUS.READED != message.getStatus())) {
				requestCallBack.onFailed(3, null);
				RKCloudLog.w(TAG,
						"revokeMessage--end, reason:some params are error.");
				return;
			}

			String chatType = "SINGLE";
			RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(message.mChatId);
			if (chat != null) {
				chatType = chat.getChatType();
			}
			
			// This variable holds the chat type, not an account. The callback compares it with
			// "SINGLE".
			final String userName = chatType;

			final long time = System.currentTimeMillis();
			JSONObject jo = new JSONObject();
			jo.put("action", "1");
			jo.put("id", msgId);

			// 添加Http的请求队列
			Request request = new Request(
					ChatApiPaths.REVOKE_MESSAGE,
					RKCloud.getAPIHost(),
					"/3.0/revokeMessage.do");

			request.params = new HashMap<String, String>();
			if ("GROUP".equals(chatType)) {
				request.params.put("gid", message.mChatId);
			} else {
				request.params.put("dst", message.mChatId);
			}
			
			// The revoke request gets a newly generated message id of its own. The message being
			// revoked is named by "revokeid".
			request.params.put("id", ChatUtils.generateMessageId());
			request.params.put("revokeid", message.getMsgSerialNum());

			// 设置回调
			request.mHttpCallback = new HttpCallback() {

				@Override
				public void onThreadProgress(Progress p) {
					requestCallBack.onProgress((p.value >= 100) ? 99 : p.value);
				}

				@Override
				public void onThreadResponse(Result response) {
					RKCloudLog.d(
							TAG,
							new StringBuilder()
									.append("revokeMessage()--onThreadResponse--opCode=")
									.append(response.getResultCode())
									.toString());

					if (1006 == response.getResultCode()) {
						if ("SINGLE".equals(userName)) {
							chatDb.deleteChatCompletely(message.mChatId);
							requestCallBack.onFailed(5, null);
							return;
						}
					} else if (3006 == response.getResultCode()) {
						chatDb.deleteChatCompletely(message.mChatId);

						requestCallBack
								.onFailed(
										RKCloudChatErrorCode.CHAT_GROUP_USER_NOT_EXIST,
										null);
						return;
					} else if (3004 == response.getResultCode()) {
						chatDb.deleteChatCompletely(message.mChatId);

						requestCallBack
								.onFailed(
										RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST,
										null);
						return;
					} else {
						if (response.getResultCode() == 0) {
							message.mStatus = MSG_STATUS.MESSAGE_REVOKE;
							updateMsgStatus(message.mMsgSerialNum, message.mStatus, true);
						}
					}

					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(null);
					} else {
						int errorCode = 1;
						// 2007 is passed through unchanged, 1 becomes 2, 9999 becomes 3, and every
						// other code becomes 1.
						switch (response.getResultCode()) {
							case 1:
								errorCode = 2;
								break;

							case 2007: // 消息已经被撤销
								errorCode = 2007;
								break;

							case 9999:
								errorCode = 3;
								break;

							default:
								break;
						}

						requestCallBack.onFailed(errorCode, null);
					}

					RKCloudLog.d(
							TAG,
							String.format(
									"revokeMessage--response time=%dms",
									(System.currentTimeMillis() - time)));
				}
			};

			// 访问网络
			RKCloud.chatRequest(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RKCloudLog.d(TAG, "revokeMessage--end");
	}

	/**
	 * Starts a thumbnail download that reports through the callback. While a request for the same
	 * message is under two minutes old, the call is refused with 10.
	 */
	@Override
	public void downThumbImage(String msgId,
			RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "downThumbImage--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(msgId) || msgId.length() > 100 || requestCallBack == null) {
			RKCloudLog.w(TAG,
					"downThumbImage--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4, null);
			return;
		}

		// 如果不存在请求
		long firstTime = 0;
		if (thumbDownloading.containsKey(msgId)) {
			firstTime = thumbDownloading.get(msgId);
		}

		// 如果没有超时
		if (firstTime > 0 && System.currentTimeMillis() - firstTime < 2 * 60 * 1000) {
			// Example: a request queued at time t and retried at t+60 s is refused. At t+130 s the
			// stale entry is removed below and a new request starts.
			requestCallBack.onFailed(10, null);
			return;
		}

		thumbDownloading.remove(msgId);

		// 查询数据库
		RKCloudChatBaseMessage message = null;
		if (!TextUtils.isEmpty(msgId)) {
			message = chatDb.queryChatMsgBySerialNum(msgId);
		}

		if (message == null) {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_NOTEXIST, null);
			RKCloudLog.w(TAG,
					"downThumbImage--end, reason:mms is not exist.");
			return;
		}

		realDownMediaMMS(message, true, requestCallBack);
		
		RKCloudLog.d(TAG, "downThumbImage--end");
	}

	@Override
	public void downMediaFile(String msgId,
			RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "downMediaFile--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(msgId) || msgId.length() > 100 || requestCallBack == null) {
			RKCloudLog.w(TAG,
					"downMediaFile--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4, null);
			return;
		}

		// 如果不存在请求
		long firstTime = 0;
		if (mediaDownloading.containsKey(msgId)) {
			firstTime = mediaDownloading.get(msgId);
		}

		// 如果没有超时
		if (firstTime > 0 && System.currentTimeMillis() - firstTime < 2 * 60 * 1000) {
			requestCallBack.onFailed(10, null);
			return;
		}

		mediaDownloading.remove(msgId);

		// 查询数据库
		RKCloudChatBaseMessage message = null;
		if (!TextUtils.isEmpty(msgId)) {
			message = chatDb.queryChatMsgBySerialNum(msgId);
		}

		if (message == null) {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_NOTEXIST, null);
			RKCloudLog.w(TAG,
					"downMediaFile--end, reason:mms is not exist.");
			return;
		}

		// realDownMediaMMS returns 1 once the request is queued and -1 when it refuses. The local
		// status moves to RECEIVE_DOWNING or RECEIVE_DOWNFAILED to match, but READED messages and
		// states already equal to the target are left alone.
		long num = realDownMediaMMS(message, false, requestCallBack);

		// 获取下载信息成功，如果是已读消息或者是正在下载，则不处理
		MSG_STATUS status = null;
		if (num > 0) {
			if (RKCloudChatBaseMessage.MSG_STATUS.READED != message.mStatus
					&& RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_DOWNING != message.mStatus) {
				status = RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_DOWNING;
			}
		} else {
			if (RKCloudChatBaseMessage.MSG_STATUS.READED != message.mStatus
					&& RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_DOWNFAILED != message.mStatus) {
				status = RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_DOWNFAILED;
			}
		}

		if (status != null) {
			updateMsgStatus(msgId, status, false);
		}
		
		RKCloudLog.d(TAG, "downMediaFile--end");
	}

	/**
	 * 下载MMS
	 */
	public final long realDownMediaMMS(final RKCloudChatBaseMessage message, final boolean isThumb,
			final RKCloudChatRequestCallBack requestCallBack) {
		// Used by the explicit download calls, refreshMessages and history sync. requestCallBack
		// may be null: then refusals are silent, and a successful database update raises
		// onMsgHasChanged instead.
		RKCloudLog.d(TAG, "realDownMediaMMS--begin");

		// 查询参数
		if (message.mFileId <= 0) {
			// A message without a server file id cannot be fetched.
			if (requestCallBack != null) {
				requestCallBack.onFailed(3, null);
			}

			return -1;
		}

		// 找到后缀名
		String suffixName = "";
		// The suffix is taken from the last dot of the original name, so "a.tar.gz" gives ".gz".
		// Image files and video thumbnails drop it.
		if (!TextUtils.isEmpty(message.mFileName)
				&& message.mFileName.lastIndexOf(".") != -1) {
			suffixName = message.mFileName.substring(message
					.mFileName.lastIndexOf("."));
		}

		// 文件保存路径
		String fileName = message.mMsgSerialNum;
		String value = "";

		// 根据类型确定保存目录
		if (message instanceof ImageMessage) {
			value = "images";
			suffixName = "";

			if (isThumb) {
				fileName = message.mMsgSerialNum + "_thumb";
			}
		} else if (message instanceof AudioMessage) {
			value = "audios";
		} else if (message instanceof VideoMessage) {
			value = "videos";

			if (isThumb) {
				suffixName = "";
				fileName = message.mMsgSerialNum + "_thumb";
			}
		} else if (message instanceof FileMessage) {
			value = "files";
		}

		// 类型不支持
		if (TextUtils.isEmpty(value)) {
			if (requestCallBack != null) {
				requestCallBack.onFailed(3, null);
			}

			return -1;
		}

		// 文件下载路径
		String filePath = String.format("%s%s/%s_%s%s", getChatDir(), value,
				fileName, new Random().nextInt(99), suffixName);

		// 保存路径必须位于对应的聊天目录内
		if (!isInsideDir(new File(getChatDir(), value), new File(filePath))) {
			// The path is <chatDir><type>/<serial or serial_thumb>_<random 0..98><suffix>. For
			// example, an image thumbnail for m1 becomes images/m1_thumb_42, and file "doc.pdf"
			// becomes files/m1_7.pdf. It is refused with 3 unless it resolves inside the type
			// folder.
			if (requestCallBack != null) {
				requestCallBack.onFailed(3, null);
			}

			return -1;
		}

		final long time = System.currentTimeMillis();

		// 添加Http的请求队列
		Request request = null;

		// 明确类型
		if (isThumb) {
			request = new Request(
					ChatApiPaths.GET_MMS_THUMB,
					RKCloud.getAPIHost(), "/3.0/getMms.do");
		} else {
			request = new Request(
					ChatApiPaths.GET_MMS,
					RKCloud.getAPIHost(), "/3.0/getMms.do");
		}

		request.arg0 = filePath;
		request.requestType = Request.RequestType.FILE;
		// Tags the request as a thumbnail ("-1") or full-file ("-0") download for this message.
		request.requesterId = message.mMsgSerialNum + (isThumb ? "-1" : "-0");
		request.filePath = filePath;
		request.params = new HashMap<String, String>();

		// A video thumbnail is fetched by its own mThumbFileId with thumbnail "0". An image
		// thumbnail uses the main file id with thumbnail "1".
		if (isThumb && message instanceof VideoMessage) {
			request.params.put("id", String.valueOf(message.mThumbFileId));
			request.params.put("thumbnail", "0");
		} else {
			request.params.put("id", String.valueOf(message.mFileId));
			request.params.put("thumbnail", isThumb ? "1" : "0");
		}

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress p) {
				// Only full downloads with a callback report progress, capped at 99.
				if (!isThumb && requestCallBack != null) {
					requestCallBack.onProgress((p.value >= 100) ? 99 : p.value);
				}
			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("realDownMediaMMS--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 下载完成了
				if (isThumb) {
					// The in-flight marker is cleared first, whatever the outcome, so a later call
					// can retry at once.
					thumbDownloading.remove(message.mMsgSerialNum);
				} else {
					mediaDownloading.remove(message.mMsgSerialNum);
				}

				// 判断消息是否存在
				RKCloudChatBaseMessage cObj = null;
				// The message may have been deleted during the download. Then nothing is written,
				// and the callback gets CHAT_MMS_NOTEXIST.
				cObj = chatDb.queryChatMsgBySerialNum(message.mMsgSerialNum);
				if (cObj == null) {
					if (requestCallBack != null) {
						requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_NOTEXIST, null);
					}

					return;
				}

				// 判断是否下载成功了
				long num = -1;
				String _filepath = null;
				if (isThumb) {
					// response.arg0 carries the saved file path. A thumbnail result updates only
					// the thumbnail path, never the status.
					if (response.getResultCode() == 0
							&& (_filepath = response.arg0) != null) {
						num = chatDb.updateDownMsgContent(message.mMsgSerialNum, true, null, _filepath);
					}
				} else {
					MSG_STATUS status = null;
					// A message already read or downloaded only gets the new path on success. Any
					// other message becomes READED on success, or RECEIVE_DOWNFAILED on failure
					// unless it already has that status.
					if (MSG_STATUS.READED == cObj.mStatus
							|| MSG_STATUS.RECEIVE_DOWNED == cObj.mStatus) {
						if (response.getResultCode() == 0) {
							_filepath = response.arg0;
						}
					} else {
						if (response.getResultCode() == 0) {
							status = MSG_STATUS.READED;
							_filepath = response.arg0;
						} else if (MSG_STATUS.RECEIVE_DOWNFAILED != cObj.mStatus) {
							status = MSG_STATUS.RECEIVE_DOWNFAILED;
						}
					}

					if (status != null || _filepath != null) {
						num = chatDb.updateDownMsgContent(message.mMsgSerialNum, false, status, _filepath);
						// queryChat is called for its side effect: it starts a member sync for a
						// group whose members were never fetched.
						if (MSG_STATUS.READED == status) {
							queryChat(cObj.getChatId());
						}
					}
				}

				if (requestCallBack != null) {
					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(null);
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
							case 1:
								errorCode = 2;
								break;

							case 2006:
								errorCode = RKCloudChatErrorCode.CHAT_MMS_NOTEXIST;
								break;
								
							case 9999:
								errorCode = 3;
								break;

							default:
								break;
						}
	
						requestCallBack.onFailed(errorCode, null);
					}
				} else {
					// num stays -1 when no row changed, so the listener only hears about real
					// updates.
					if (receivedMsgCallBack != null && num > 0) {
						receivedMsgCallBack.onMsgHasChanged(message.mMsgSerialNum);
					}
				}

				RKCloudLog.d(
						TAG,
						String.format(
								"realDownMediaMMS--response time=%dms",
								(System.currentTimeMillis() - time)));
			}
		};

		// 添加记录，防止快速请求（先于请求添加，响应时移除）
		if (isThumb) {
			thumbDownloading.put(message.mMsgSerialNum, System.currentTimeMillis());
		} else {
			mediaDownloading.put(message.mMsgSerialNum, System.currentTimeMillis());
		}

		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "realDownMediaMMS--end");

		return 1;
	}

	/**
	 * Marks a stored message READED, both in the database and on the caller's object, then queues
	 * an MRD receipt to its sender on requestQueue rather than through RKCloud.chatRequest. The
	 * response is only logged.
	 */
	@Override
	public void sendReadedReceipt(RKCloudChatBaseMessage message) {
		RKCloudLog.d(TAG, "sendReadedReceipt--begin");

		if (message == null) {
			RKCloudLog.d(TAG,
					"sendReadedReceipt--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			return;
		}

		// 判断该消息是否存在
		final RKCloudChatBaseMessage msgObj = chatDb.queryChatMsgBySerialNum(message.getMsgSerialNum());
		// The stored copy supplies the serial number and sender. A message unknown to the database
		// ends the call without a receipt.
		if (msgObj == null) {
			RKCloudLog.d(TAG, "sendReadedReceipt--end, reason:msgObj not exist");
			return;
		}

		message.setStatus(MSG_STATUS.READED);

		// 更新数据库
		updateMsgStatus(msgObj.getMsgSerialNum(),
				MSG_STATUS.READED, false);

		// 构造消息
		final MessageReadReceipt request = new MessageReadReceipt();
		request.messageId = msgObj.getMsgSerialNum();

		// 发送给服务器
		Request getRequest = new Request(ChatApiPaths.PUSH_MESSAGE,
				RKCloud.getAPIHost(), "/3.0/pushMessage.do");

		getRequest.method = Request.Method.POST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("dest", msgObj.getSender());
		map.put("text", request.toJson());
		map.put("type", "MRD");

		getRequest.params = map;
		getRequest.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						String.format(
								"sendReadedReceipt--result=%s, json=%s",
								response.getResultCode(), request.toJson()));
			}
		};

		// 请求数据请求
		requestQueue.sendRequest(getRequest);
	}

	/**
	 * Same flow as sendReadedReceipt, but with status RECEIVE_RECEIVED and push type MRV. A
	 * revoked message keeps its status, and no receipt is sent for it.
	 */
	@Override
	public void sendArrivedReceipt(RKCloudChatBaseMessage message) {
		RKCloudLog.d(TAG, "sendArrivedReceipt--begin");

		if (message == null) {
			RKCloudLog.d(TAG,
					"sendArrivedReceipt--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			return;
		}

		// 判断该消息是否存在
		final RKCloudChatBaseMessage oldMsg = chatDb.queryChatMsgBySerialNum(message.getMsgSerialNum());
		if (oldMsg == null) {
			RKCloudLog.d(TAG, "sendArrivedReceipt--end, reason:msgobj not exist");
			return;
		}

		// 判断是否被撤销了
		if (MSG_STATUS.MESSAGE_REVOKE == oldMsg.getStatus()) {
			RKCloudLog.d(TAG, "sendArrivedReceipt--end, reason:msgobj is revoke");
			return;
		}

		message.setStatus(MSG_STATUS.RECEIVE_RECEIVED);

		// 更新数据库
		updateMsgStatus(oldMsg.getMsgSerialNum(),
				MSG_STATUS.RECEIVE_RECEIVED, false);

		// 构造消息
		final MessageReadRequest request = new MessageReadRequest();
		request.messageId = oldMsg.getMsgSerialNum();

		// 发送给服务器
		Request getRequest = new Request(ChatApiPaths.PUSH_MESSAGE,
				RKCloud.getAPIHost(), "/3.0/pushMessage.do");

		getRequest.method = Request.Method.POST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("dest", oldMsg.getSender());
		map.put("text", request.toJson());
		map.put("type", "MRV");

		getRequest.params = map;
		getRequest.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						String.format(
								"sendArrivedReceipt--result=%s, json=%s",
								response.getResultCode(), request.toJson()));
			}
		};

		// 请求数据请求
		requestQueue.sendRequest(getRequest);
	}

	/**
	 * Queues an ODR push for this chat, addressed to the account's own id. Nothing changes
	 * locally, and the response is only logged.
	 */
	@Override
	public void clearOtherPlatformNewMMSCounts(final String chatId) {
		RKCloudLog.d(TAG, "clearOtherPlatformNewMMSCounts--begin");

		if (TextUtils.isEmpty(chatId)) {
			RKCloudLog.d(TAG,
					"clearOtherPlatformNewMMSCounts--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			return;
		}

		// 判断会话是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(chatId);
		if (chat == null) {
			RKCloudLog.d(TAG, "clearOtherPlatformNewMMSCounts--end, reason:msgobj not exist");
			return;
		}
		
		final OfflineDataRequest request = new OfflineDataRequest();
		request.chatId = chatId;
		
		Request start = new Request(ChatApiPaths.PUSH_MESSAGE,
				RKCloud.getAPIHost(), "/3.0/pushMessage.do");

		start.method = Request.Method.POST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("dest", RKCloud.getUserName());
		map.put("text", request.toJson());
		map.put("type", "ODR");

		start.params = map;
		start.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						String.format(
								"clearOtherPlatformNewMMSCounts--result=%s, json=%s",
								response.getResultCode(), request.toJson()));
			}
		};

		// 请求数据请求
		requestQueue.sendRequest(start);
	}

	/**
	 * Stores settingText as the message's custom receipt locally, then pushes it as type MCS. Here
	 * "dest" is taken from the caller's object rather than from the stored copy.
	 */
	@Override
	public void sendCustomReceipt(RKCloudChatBaseMessage message, final String settingText) {
		RKCloudLog.d(TAG, "sendCustomReceipt--begin");

		if (message == null || TextUtils.isEmpty(settingText)) {
			RKCloudLog.d(TAG,
					"sendCustomReceipt--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			return;
		}

		// 判断该消息是否存在
		final RKCloudChatBaseMessage storedMsg = chatDb.queryChatMsgBySerialNum(message.getMsgSerialNum());
		if (storedMsg == null) {
			RKCloudLog.d(TAG, "sendCustomReceipt--end, reason:msgobj not exist");
			return;
		}

		message.setCustomReceipt(settingText);

		// 更新到数据库
		ContentValues values = new ContentValues();
		values.put("custom_receipt", settingText);

		chatDb.updateChatMsg(storedMsg.getMsgSerialNum(), values);

		// 构造消息
		final MessageSettingMessage request = new MessageSettingMessage();
		request.settingId = storedMsg.getMsgSerialNum();
		request.settingValue = settingText;

		// 发送给服务器
		Request getRequest = new Request(ChatApiPaths.PUSH_MESSAGE,
				RKCloud.getAPIHost(), "/3.0/pushMessage.do");

		getRequest.method = Request.Method.POST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("dest", message.getSender());
		map.put("text", request.toJson());
		map.put("type", "MCS");

		getRequest.params = map;
		getRequest.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						String.format(
								"sendCustomReceipt--result=%s, json=%s",
								response.getResultCode(), request.toJson()));
			}
		};

		// 请求数据请求
		requestQueue.sendRequest(getRequest);
	}

	/**
	 * Downloads every group of the account and replaces each group's member list. It then saves
	 * the groups in one batch and calls onAllGroupInfoSynComplete. A non-zero result schedules a
	 * retry while the SDK is still initialised.
	 */
	public final void fetchAllGroupInfos() {
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog
					.d(TAG,
							"......................getAllGroupInfos--sdk uninit so return.................");
			return;
		}

		RKCloudLog.d(TAG, "getAllGroupInfos--begin");

		final long startTime = System.currentTimeMillis();

		Request start = new Request(
				ChatApiPaths.GET_ALL_GROUPS_INFO,
				RKCloud.getAPIHost(),
				"/3.0/getAllGroupsInfo.do");

		// 设置回调
		start.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("getAllGroupInfos--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 更新本地记录
				if (response.getResultCode() == 0) {
					List<GroupChat> list = null;

					try {
						JSONArray jArg = new JSONObject(
								response.getJsonResult())
								.getJSONArray("result");

						int length = jArg.length();

						if (length > 0) {
							list = new ArrayList<GroupChat>(length);

							for (int i = 0; i < length; i++) {
								JSONObject jResult = new JSONObject(jArg.get(i)
										.toString());

								GroupChat group = new GroupChat();
								group.mChatId = jResult.optString("gid", "");
								group.mChatName = jResult.optString("gname", "");
								group.mCreater = jResult.optString("owner", "");
								// created is in seconds and converted to ms. When it is absent,
								// the current time is used.
								group.mCreatedTime = jResult.has("created") ? (jResult
										.getLong("created") * 1000)
										: System.currentTimeMillis();
								group.mTotalUsersCount = jResult.optInt("total",
										0);
								group.mInviteAuth =	jResult.optInt("invite", 1);
								group.mGroupDescription = jResult.optString("descri", "");
								group.mInfoLastSyncTime = System
										.currentTimeMillis();

								JSONArray jArray = jResult
										.optJSONArray("members");
								List<String> users = new ArrayList<String>();

								if (jArray != null) {
									int memberlength = jArray.length();

									for (int j = 0; j < memberlength; j++) {
										JSONObject jObject = new JSONObject(
												jArray.get(j).toString());

										users.add(jObject.getString("uname"));

										// Only the account's own member entry sets the remind
										// flag: mask 0 means reminders on (1), and any other mask
										// means off (0).
										if (jObject.getString("uname").equals(
												RKCloud.getUserName())) {
											group.mRemindStatus = jObject
													.optInt("mask", 0) == 0 ? 1
													: 0;
										}
									}
								}

								// The account itself is kept out of stored member lists, as in
								// syncGroupUsers. queryGroupUsers puts it back at the front.
								if (users.size() > 0
										&& users.contains(RKCloud.getUserName())) {
									users.remove(RKCloud.getUserName());
								}

								// 批量同步成员
								chatDb.syncGroupUsers(group.mChatId, users);

								// This group's members were synced just above, inside the loop.
								// The group row itself is saved later by batchAddGroups.
								list.add(group);
							}
						}
					} catch (Exception e) {
						// A parse error ends the loop but still takes the success path below: the
						// timer is cancelled and the groups parsed so far are saved.
						RKCloudLog.w(
								TAG,
								new StringBuilder()
										.append("getAllGroupInfos--onThreadResponse--error info=")
										.append(e.getMessage())
										.toString());
						e.getStackTrace();
					}

					if (groupInfoTimer != null) {
						groupInfoTimer.cancel();
					}
					
					groupInfoTimer = null;

					// 批量保存
					chatDb.batchAddGroups(list);

					if (groupCallBack != null) {
						groupCallBack.onAllGroupInfoSynComplete();
					}
				} else {
					if (RKCloud.isSDKInitSuccess()) {
						scheduleGroupInfoRetry();
					}
				}

				RKCloudLog.d(
						TAG,
						String.format("getAllGroupInfos--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(start);

		RKCloudLog.d(TAG, "getAllGroupInfos--end");
	}

	/**
	 * 下次安排查询群组信息
	 */
	final void scheduleGroupInfoRetry() {
		// Same 5/10/15/20 s cycle and 10-attempt limit as the reminder retries, but it runs
		// fetchAllGroupInfos.
		groupInfoRetries++;
		
		if (groupInfoRetries <= 10) {
			long delay = 0;
			if (groupInfoRetries % 4 == 0) {
				delay = 20000L;
			} else {
				delay = 5 * (groupInfoRetries % 4) * 1000;
			}

			if (groupInfoTimer != null) {
				groupInfoTimer.cancel();
			}
			
			groupInfoTimer = null;

			groupInfoTimer = new Timer();
			groupInfoTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					fetchAllGroupInfos();
				}
			}, delay);
		}
	}

	/**
	 * 摘要：获取群组信息并保存
	 * 
	 * @param groupId
	 *            ：群组id
	 */
	public final void syncGroupInfo(final String groupId) {
		// Fetches one group's info and merges it. A new group is inserted and reported through
		// onGroupCreated, along with its last tip or received message through onReceivedMsg, and
		// then its members are fetched. A known group is updated and reported as created if it was
		// never synced, or as changed otherwise. Result 3004 removes the group locally and calls
		// onGroupRemoved. No SDK-initialised check is made here.
		RKCloudLog.d(TAG, "syncGroupInfo--begin, groupId=" + groupId);

		final long startTime = System.currentTimeMillis();

		Request start = new Request(ChatApiPaths.GET_GROUP_INFO,
				RKCloud.getAPIHost(), "/3.0/getGroupInfo.do");

		start.params = new HashMap<String, String>();
		start.params.put("gid", groupId);

		// 设置回调
		start.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("syncGroupInfo--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 更新本地记录
				if (response.getResultCode() == 0) {
					try {
						JSONObject jResult = new JSONObject(
								response.getJsonResult());

						GroupChat group = new GroupChat();
						group.mChatId = groupId;
						group.mChatName = jResult.optString("gname", "");
						group.mCreater = jResult.optString("owner", "");
						group.mCreatedTime = jResult.has("created") ? (jResult
								.getLong("created") * 1000) : System
								.currentTimeMillis();
						group.mTotalUsersCount = jResult.optInt("total", 0);
						group.mInviteAuth = jResult.optInt("invite", 1);
						group.mInfoLastSyncTime = System.currentTimeMillis();
						// Here the remind flag comes from a top-level mask, where 0 means
						// reminders on.
						group.mRemindStatus = jResult.optInt("mask", 0) == 0 ? 1
								: 0;

						RKCloudChatBaseChat cb = chatDb.queryChatBaseInfo(groupId);
						// 同步数据库
						if (cb == null) {
							if (chatDb.addGroupInfo(group) > 0) {
								// The last-message info is recomputed, so the new chat shows
								// messages stored before its info arrived.
								chatDb.updateChatLastMsgInfo(groupId);

								if (groupCallBack != null) {
									groupCallBack.onGroupCreated(groupId);
								}

								RKCloudChatBaseMessage msg = chatDb
										.queryLastMsgInChat(groupId);
								// Only a tip or a received message is announced. An outgoing last
								// message raises no onReceivedMsg.
								if (msg != null
										&& ("TIP"
												.equals(msg.getType()) || MSG_DIRECTION.RECEIVE == msg.mDirection)) {
									if (receivedMsgCallBack != null) {
										receivedMsgCallBack.onReceivedMsg(group, msg);
									}
								}

								syncGroupUsers(groupId);
							}
						} else {
							chatDb.updateChatInfo(group);

							// A stored group that was never synced is reported as created now,
							// because this is its first info.
							if (cb.mInfoLastSyncTime <= 0) {
								if (groupCallBack != null) {
									groupCallBack.onGroupCreated(groupId);
								}

								RKCloudChatBaseMessage msg = chatDb
										.queryLastMsgInChat(groupId);
								if (msg != null
										&& ("TIP"
												.equals(msg.getType()) || MSG_DIRECTION.RECEIVE == msg.mDirection)) {
									if (receivedMsgCallBack != null) {
										receivedMsgCallBack
												.onReceivedMsg(group, msg);
									}
								}
							} else {
								if (groupCallBack != null) {
									groupCallBack.onGroupInfoChanged(groupId);
									// Both onGroupInfoChanged overloads are called, the second one
									// with CHANGE_TYPE_GROUP_INFO.
									groupCallBack.onGroupInfoChanged(
											groupId,
											RKCloudChatBaseChat.CHANGE_TYPE_GROUP_INFO);
								}
							}

							if (cb.mUserLastSyncTime <= 0) {
								syncGroupUsers(groupId);
							}
						}
					} catch (Exception e) {
						RKCloudLog.w(
								TAG,
								new StringBuilder()
										.append("syncGroupInfo--onThreadResponse--exception info=")
										.append(e.getMessage()).toString());
						e.getStackTrace();
					}
				} else if (3004 == response
						.getResultCode()) {
					chatDb.deleteChatCompletely(groupId);

					if (groupCallBack != null) {
						groupCallBack.onGroupRemoved(groupId, 0);
					}
				}

				RKCloudLog.d(
						TAG,
						String.format("syncGroupInfo--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(start);

		RKCloudLog.d(TAG, "syncGroupInfo--end");
	}

	/**
	 * 摘要：获取群组成员并保存
	 */
	private void syncGroupUsers(final String groupId) {
		// Fetches a group's member accounts and replaces the stored list. When the sync reports a
		// positive count, it stamps users_last_synctime and fires the three group-change
		// callbacks.
		RKCloudLog.d(TAG, "syncGroupUsers--begin");

		final long startTime = System.currentTimeMillis();

		Request start = new Request(
				ChatApiPaths.GET_GROUP_MEMBER_INFO,
				RKCloud.getAPIHost(),
				"/3.0/getGroupMemberInfo.do");

		start.params = new HashMap<String, String>();
		start.params.put("gid", groupId);

		// 设置回调
		start.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("syncGroupUsers--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 更新本地记录
				if (response.getResultCode() == 0) {
					// 本地不存在该群组则不处理
					if (!chatDb.isExistGroupChat(groupId)) {
						// The group may have been deleted while the request was out. Its members
						// are then discarded.
						return;
					}
					List<String> userList = new ArrayList<String>();

					try {
						JSONArray jArray = new JSONObject(
								response.getJsonResult())
								.optJSONArray("result");

						if (jArray != null) {
							int _length = jArray.length();

							for (int i = 0; i < _length; i++) {
								userList.add(jArray.getString(i));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// An empty or unparsable list leaves the stored members and the sync time
					// unchanged.
					if (userList.size() > 0) {

						if (userList.contains(RKCloud.getUserName())) {
							userList.remove(RKCloud.getUserName());
						}

						if (chatDb.syncGroupUsers(groupId, userList) > 0) {
							// 更新最新时间
							ContentValues values = new ContentValues();
							values.put("users_last_synctime",
									System.currentTimeMillis());

							chatDb.updateChatValues(groupId, values);

							// 通知通讯录界面更新
							if (groupCallBack != null) {
								groupCallBack.onGroupInfoChanged(groupId);
								groupCallBack
										.onGroupInfoChanged(
												groupId,
												RKCloudChatBaseChat.CHANGE_TYPE_GROUP_INFO);
								groupCallBack.onGroupUsersChanged(groupId);
							}
						}
					}
				} else if (3004 == response
						.getResultCode()) {
					chatDb.deleteChatCompletely(groupId);

					if (groupCallBack != null) {
						groupCallBack.onGroupRemoved(groupId, 0);
					}
				}

				RKCloudLog.d(
						TAG,
						String.format("syncGroupUsers--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(start);

		RKCloudLog.d(TAG, "syncGroupUsers--end");
	}

	/**
	 * Same merge as syncGroupInfo, but with parameter and SDK checks and a callback. onSuccess
	 * receives the parsed GroupChat, and 3004 reports CHAT_GROUP_NOT_EXIST after local removal.
	 * Other codes are mapped: 1 to 2, 3008 to 2027, 9999 to 3, and the rest to 1.
	 */
	@Override
	public void queryGroupInfo(final String groupId, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "syncGroupInfo--begin, groupId=" + groupId);

		// 验证参数是否合法
		if (TextUtils.isEmpty(groupId) || requestCallBack == null) {
			RKCloudLog.w(TAG,
					"syncGroupInfo--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4,
							null);
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request start = new Request(ChatApiPaths.GET_GROUP_INFO,
				RKCloud.getAPIHost(), "/3.0/getGroupInfo.do");

		start.params = new HashMap<String, String>();
		start.params.put("gid", groupId);

		// 设置回调
		start.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("syncGroupInfo--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 更新本地记录
				if (response.getResultCode() == 0) {
					try {
						JSONObject jResult = new JSONObject(
								response.getJsonResult());

						GroupChat group = new GroupChat();
						group.mChatId = groupId;
						group.mChatName = jResult.optString("gname", "");
						group.mCreater = jResult.optString("owner", "");
						group.mCreatedTime = jResult.has("created") ? (jResult
								.getLong("created") * 1000) : System
								.currentTimeMillis();
						group.mTotalUsersCount = jResult.optInt("total", 0);
						group.mInviteAuth = jResult.optInt("invite", 1);
						group.mInfoLastSyncTime = System.currentTimeMillis();
						group.mRemindStatus = jResult.optInt("mask", 0) == 0 ? 1
								: 0;

						RKCloudChatBaseChat cb = chatDb.queryChatBaseInfo(groupId);
						// 同步数据库
						if (cb == null) {
							if (chatDb.addGroupInfo(group) > 0) {
								chatDb.updateChatLastMsgInfo(groupId);

								if (groupCallBack != null) {
									groupCallBack.onGroupCreated(groupId);
								}

								RKCloudChatBaseMessage msg = chatDb
										.queryLastMsgInChat(groupId);
								if (msg != null
										&& ("TIP"
												.equals(msg.getType()) || MSG_DIRECTION.RECEIVE == msg.mDirection)) {
									if (receivedMsgCallBack != null) {
										receivedMsgCallBack.onReceivedMsg(group, msg);
									}
								}

								syncGroupUsers(groupId);
							}
						} else {
							chatDb.updateChatInfo(group);

							if (cb.mInfoLastSyncTime <= 0) {
								if (groupCallBack != null) {
									groupCallBack.onGroupCreated(groupId);
								}

								RKCloudChatBaseMessage msg = chatDb
										.queryLastMsgInChat(groupId);
								if (msg != null
										&& ("TIP"
												.equals(msg.getType()) || MSG_DIRECTION.RECEIVE == msg.mDirection)) {
									if (receivedMsgCallBack != null) {
										receivedMsgCallBack
												.onReceivedMsg(group, msg);
									}
								}
							} else {
								if (groupCallBack != null) {
									groupCallBack.onGroupInfoChanged(groupId);
									groupCallBack.onGroupInfoChanged(
											groupId,
											RKCloudChatBaseChat.CHANGE_TYPE_GROUP_INFO);
								}
							}

							if (cb.mUserLastSyncTime <= 0) {
								syncGroupUsers(groupId);
							}
						}

						requestCallBack.onSuccess(group);
					} catch (Exception e) {
						// A parse exception is only logged; the callback is not called in that
						// case.
						RKCloudLog.w(
								TAG,
								new StringBuilder()
										.append("syncGroupInfo--onThreadResponse--exception info=")
										.append(e.getMessage()).toString());
						e.getStackTrace();
					}
				} else if (3004 == response
						.getResultCode()) {
					chatDb.deleteChatCompletely(groupId);

					if (groupCallBack != null) {
						groupCallBack.onGroupRemoved(groupId, 0);
					}

					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
				} else {
					// 错误码
					int errorCode = 1;

					switch (response.getResultCode()) {
					case 1:
						errorCode = 2;
						break;

					case 3008:
						errorCode = 2027;
						break;

					case 9999:
						errorCode = 3;
						break;

					default:
						break;
					}

					// 通知界面
					requestCallBack.onFailed(errorCode, null);
				}

				RKCloudLog.d(
						TAG,
						String.format("syncGroupInfo--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(start);

		RKCloudLog.d(TAG, "syncGroupInfo--end");
	}

	/**
	 * Creates a group on the server from at least two member accounts. On success it builds the
	 * group locally with a join tip, the members and last-message info, then calls onSuccess with
	 * the server's group id.
	 */
	@Override
	public void applyGroup(List<String> memberAccounts, final String gname, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "applyGroup--begin");

		// 验证参数是否合法
		if (memberAccounts == null || memberAccounts.size() < 2
				|| TextUtils.isEmpty(gname) || gname.length() > 30
				|| requestCallBack == null) {
			RKCloudLog.w(TAG,
					"applyGroup--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4, null);
			return;
		}

		// This limit check uses the raw list size, before the own account and duplicates are
		// removed below.
		if (memberAccounts.size() >= getMaxNumOfGroupUsers()) {
			requestCallBack
					.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_NUMBER_EXCEED_LIMIT, null);
			RKCloudLog.w(TAG, "applyGroup--end, reason:users count beyond.");
			return;
		}

		// 参数最终列表
		final List<String> accounts = new ArrayList<String>(memberAccounts.size());

		// Each account is trimmed and lowercased. An empty or over-50-character account fails the
		// whole call with 3, while the own account and repeats are dropped silently. Example: ["
		// U1", "u1", own account] becomes [u1].
		for (String account : memberAccounts) {
			if (TextUtils.isEmpty(account)) {
				requestCallBack
						.onFailed(3, null);
				return;
			}

			String newAccount = account.trim().toLowerCase(Locale.US);

			// 账号为空或过长，返回错误
			if (newAccount.length() <= 0
					|| newAccount.length() > 50) {
				requestCallBack
						.onFailed(3, null);
				RKCloudLog
						.w(TAG,
								"applyGroup--end, reason:accounts is empty or repeat, or contain yourself account.");
				return;
			}

			// 自身账号或重复账号不加入
			if (newAccount.equals(RKCloud.getUserName())
					|| accounts.contains(newAccount)) {
				RKCloudLog
						.w(TAG,
								"applyGroup--userName not add members account = "
										+ newAccount);
				continue;
			}

			accounts.add(newAccount);
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.CREATE_GROUP,
				RKCloud.getAPIHost(), "/3.0/createGroup.do");

		request.params = new HashMap<String, String>();
		request.params.put("gname", gname);
		// The cleaned accounts are sent as one comma-joined string.
		request.params.put("members", ChatUtils.joinWithComma(accounts));

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("applyGroup--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 如果创建成功,则保存群组信息
				String serverGroupId = null;

				if (response.getResultCode() == 0) {
					try {
						JSONObject jResult = new JSONObject(
								response.getJsonResult());

						// 群号
						serverGroupId = jResult.optString("gid", "");

						// 创建本地群
						GroupChat group = new GroupChat();
						group.mChatId = serverGroupId;
						group.mCreater = RKCloud.getUserName();
						group.mChatName = gname;
						group.mCreatedTime = System.currentTimeMillis();
						group.mRemindStatus = 1;
						group.mInviteAuth = jResult.optInt("invite", 1);
						group.mInfoLastSyncTime = System.currentTimeMillis();
						group.mUserLastSyncTime = System.currentTimeMillis();
						group.mTotalUsersCount = jResult.optInt("total", 0);

						// 创建加群的提示信息
						RKCloudChatBaseMessage msg = buildJoinTip(serverGroupId, RKCloud.getUserName(), accounts, System.currentTimeMillis() / 1000);

						// 保存提示信息
						chatDb.addChatMsg("GROUP", msg);

						// The tip has been stored first, and its creation time becomes the group's
						// last-message time. mLastMsgId is left 0, and updateChatLastMsgInfo runs
						// after the members are synced.
						group.mLastMsgId = 0;
						group.mLastMsgCreatedTime = msg.mCreatedTime;

						// 添加会话和群组信息
						chatDb.updateChatInfo(group);

						// 同步成员到数据库
						chatDb.syncGroupUsers(serverGroupId, accounts);

						// 更新会话信息
						chatDb.updateChatLastMsgInfo(serverGroupId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// 如果创建成功,则通知,否则通知失败
				if (response.getResultCode() == 0) {
					requestCallBack.onSuccess(serverGroupId);
				} else if (3003 == response
						.getResultCode()) {
					// 3003 passes the server's "fail" field to the callback with code 5.
					try {
						JSONObject jResult = new JSONObject(
								response.getJsonResult());

						String fail = jResult.optString("fail", "");
						requestCallBack.onFailed(5, fail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// 错误码
					int errorCode = 1;

					// 3001 and 3002 map to the member-count and group-count limit errors. 1
					// becomes 2, 9999 becomes 3, and the rest become 1.
					switch (response.getResultCode()) {
					case 1:
						errorCode = 2;
						break;

					case 3001:
						errorCode = RKCloudChatErrorCode.CHAT_GROUP_USER_NUMBER_EXCEED_LIMIT;
						break;

					case 3002:
						errorCode = RKCloudChatErrorCode.CHAT_GROUP_COUNT_EXCEED_LIMIT;
						break;

					case 9999:
						errorCode = 3;
						break;

					default:
						break;
					}

					// 通知界面
					requestCallBack.onFailed(errorCode, null);
				}

				RKCloudLog.d(
						TAG,
						String.format("applyGroup--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		// 访问网络
		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "applyGroup--end");
	}

	/**
	 * Server-side rename. Unlike the local overload, the name may be up to 100 characters. An
	 * unchanged name reports success without sending a request.
	 */
	@Override
	public void modifyGroupName(final String gid, final String groupName, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "modifyGroupName--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(groupName)
				|| groupName.length() > 100 || requestCallBack == null) {
			RKCloudLog.w(TAG,
					"modifyGroupName--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4, null);
			return;
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);
		if (chat == null || !(chat instanceof GroupChat)) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG,
					"modifyGroupName--end, reason:some params are error.");
			return;
		}

		GroupChat group = (GroupChat) chat;
		// The names are compared with equals, so a change of case alone still goes to the server.
		if (group.getGroupName().equals(groupName)) {
			requestCallBack.onSuccess(null);
			RKCloudLog.w(TAG,
					"modifyGroupName--end, reason:group name is not changed.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.UPDATE_GROUP_INFO,
				RKCloud.getAPIHost(), "/3.0/updateGroupInfo.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.params.put("gname", groupName);

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("modifyGroupName--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 3004 deletes the group locally. On success the new name is written into the
				// local row before onSuccess(gid).
				if (3004 == response
						.getResultCode()) {
					chatDb.deleteChatCompletely(gid);

					// 通知界面
					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
					return;
				} else {
					if (response.getResultCode() == 0) {
						// 更新本地
						ContentValues values = new ContentValues();
						values.put("name", groupName);

						chatDb.updateChatValues(gid, values);
					}

					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(gid);
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
						case 1:
							errorCode = 2;
							break;

						// 3011 maps to CHAT_GROUP_UNMASTER. 1 becomes 2, 9999 becomes 3, and other
						// codes become 1.
						case 3011:
							errorCode = RKCloudChatErrorCode.CHAT_GROUP_UNMASTER;
							break;

						case 9999:
							errorCode = 3;
							break;

						default:
							break;
						}

						requestCallBack.onFailed(errorCode, null);
					}
				}

				RKCloudLog.d(
						TAG,
						String.format("modifyGroupName--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		// 访问网络
		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "modifyGroupName--end");
	}

	/**
	 * Same flow as the server rename, but it writes the remark column. No length limit is checked
	 * here.
	 */
	@Override
	public void modifyGroupDescription(final String gid, final String groupDescription, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "modifyGroupDescription--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(groupDescription)
				|| requestCallBack == null) {
			RKCloudLog.w(TAG, "modifyGroupDescription--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack.onFailed(4, null);
			return;
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);
		if (chat == null || !(chat instanceof GroupChat)) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG, "modifyGroupDescription--end, reason:some params are error.");
			return;
		}

		GroupChat group = (GroupChat) chat;
		if (group.getGroupDescription().equals(groupDescription)) {
			requestCallBack.onSuccess(null);
			RKCloudLog.w(TAG, "modifyGroupDescription--end, reason:invite auth is not changed.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.UPDATE_GROUP_INFO, RKCloud.getAPIHost(), "/3.0/updateGroupInfo.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.params.put("descri", groupDescription);

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("modifyGroupDescription--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				if (3004 == response
						.getResultCode()) {
					chatDb.deleteChatCompletely(gid);

					// 通知界面
					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
					return;
				} else {
					if (response.getResultCode() == 0) {
						// 更新本地
						ContentValues values = new ContentValues();
						values.put("remark", groupDescription);

						chatDb.updateChatValues(gid, values);
					}

					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(gid);
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
						case 1:
							errorCode = 2;
							break;

						case 3011:
							errorCode = RKCloudChatErrorCode.CHAT_GROUP_UNMASTER;
							break;

						case 9999:
							errorCode = 3;
							break;

						default:
							break;
						}

						requestCallBack.onFailed(errorCode, null);
					}
				}

				RKCloudLog.d(
						TAG,
						String.format("modifyGroupDescription--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		// 访问网络
		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "modifyGroupDescription--end");
	}
	
	/**
	 * Only the stored creator may change the invite setting. On success it is stored as 1 or 0 in
	 * invite_authority.
	 */
	@Override
	public void modifyGroupInviteAuth(final String gid, final boolean isAuth, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "modifyGroupInviteAuth--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || requestCallBack == null) {
			RKCloudLog.w(TAG,
					"modifyGroupInviteAuth--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4,
							null);
			return;
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);
		if (chat == null || !(chat instanceof GroupChat)) {
			requestCallBack.onFailed(3, null);
			RKCloudLog
					.w(TAG,
							"modifyGroupInviteAuth--end, reason:some params are error.");
			return;
		}

		if (!chat.mCreater.equalsIgnoreCase(RKCloud.getUserName())) {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_GROUP_UNAUTH_MODIFYINVITE, null);
			RKCloudLog.w(TAG,
					"modifyGroupInviteAuth--end, reason:you are not group creater.");
			return;
		}

		// If the stored flag already equals isAuth, success is reported without a request.
		// Example: stored 1 with isAuth true gives true == true, so nothing is sent.
		if ((1 == chat.mInviteAuth) == isAuth) {
			requestCallBack.onSuccess(null);
			RKCloudLog.w(TAG,
					"modifyGroupInviteAuth--end, reason:invite auth is not changed.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.OPERATE_GROUP_AUTHORITY,
				RKCloud.getAPIHost(), "/3.0/operatorGroupAuthority.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.params.put("status", isAuth ? "1" : "0");

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("modifyGroupInviteAuth--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				if (3004 == response
						.getResultCode()) {
					chatDb.deleteChatCompletely(gid);

					// 通知界面
					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
					return;
				} else {
					if (response.getResultCode() == 0) {
						// 更新本地
						ContentValues values = new ContentValues();
						values.put("invite_authority", isAuth ? 1 : 0);

						chatDb.updateChatValues(gid, values);
					}

					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(gid);
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
						case 1:
							errorCode = 2;
							break;

						case 3011:
							errorCode = RKCloudChatErrorCode.CHAT_GROUP_UNMASTER;
							break;

						case 9999:
							errorCode = 3;
							break;

						default:
							break;
						}

						requestCallBack.onFailed(errorCode, null);
					}
				}

				RKCloudLog
						.d(TAG,
								String.format(
										"modifyGroupInviteAuth--response time=%dms",
										(System.currentTimeMillis() - startTime)));
			}
		};

		// 访问网络
		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "modifyGroupInviteAuth--end");
	}

	/**
	 * Adds members to an existing group. Accounts are cleaned as in applyGroup, except that
	 * inviting the own account fails with CHAT_MMS_CANNOT_INVITE_OWN instead of being skipped.
	 */
	@Override
	public void inviteUsers(final String gid, List<String> memberAccounts, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "inviteUsers--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || memberAccounts == null
				|| memberAccounts.size() == 0 || requestCallBack == null) {
			RKCloudLog.w(TAG,
					"inviteUsers--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4,
							null);
			return;
		}

		// 参数最终列表
		final List<String> accounts = new ArrayList<String>(
				memberAccounts.size());

		for (String account : memberAccounts) {
			if (TextUtils.isEmpty(account)) {
				requestCallBack
						.onFailed(3, null);
				return;
			}

			String newAccount = account.trim().toLowerCase(Locale.US);

			// 账号为空或过长、包含自身账号时返回错误，重复账号跳过
			if (newAccount.length() <= 0 || newAccount.length() > 50) {
				requestCallBack
						.onFailed(3, null);
				RKCloudLog
						.w(TAG,
								"applyGroup--end, reason:accounts is empty or repeat, or contain yourself account.");
				return;
			} else if (newAccount.equals(RKCloud.getUserName())) {
				requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_MMS_CANNOT_INVITE_OWN, null);
				RKCloudLog
						.w(TAG,
								"applyGroup--userName not add members account = "
										+ newAccount);
				return;
			} else if (accounts.contains(newAccount)) {
				RKCloudLog
						.w(TAG,
								"applyGroup--userName not add members account = "
										+ newAccount);
				continue;
			}

			accounts.add(newAccount);
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);
		if (chat == null || !(chat instanceof GroupChat)) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG, "inviteUsers--end, reason:some params are error.");
			return;
		}

		// Capacity is checked against the stored total. With 48 members, 3 new accounts and a
		// limit of 50, 51 > 50 is refused before any request.
		if (accounts.size() + chat.mTotalUsersCount > getMaxNumOfGroupUsers()) {
			requestCallBack
					.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_NUMBER_EXCEED_LIMIT, null);
			RKCloudLog.w(TAG,
					"inviteUsers--end, reason:users count beyond.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.INVITE_GROUP,
				RKCloud.getAPIHost(), "/3.0/inviteGroup.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.params.put("members", ChatUtils.joinWithComma(accounts));

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("inviteUsers--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				if (3006 == response
						.getResultCode()) {

					chatDb.deleteChatCompletely(gid);

					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_NOT_EXIST, null);
					return;

				} else if (3004 == response
						.getResultCode()) {

					chatDb.deleteChatCompletely(gid);

					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
					return;
				} else {
					// 成功后的处理
					if (response.getResultCode() == 0) {
						// 加入群组成功
						if (chatDb.addGroupUsers(gid, accounts) > 0) {
							// A join tip is added only when addGroupUsers reports new rows. The
							// stored total is then replaced by the server's count, or by 0 if that
							// field is missing.
							RKCloudChatBaseMessage message = buildJoinTip(
									gid,
									RKCloud.getUserName(), accounts,
									System.currentTimeMillis() / 1000);
							if (message != null) {
								// 保存提示信息
								chatDb.addChatMsg("GROUP",
										message);
							}
						}

						try {
							JSONObject jo = new JSONObject(
									response.getJsonResult());
							int total = jo.optInt("total");

							chatDb.updateTotalUsersCount(gid, total);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 如果操作成功,则通知,否则通知失败
					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(null);
					} else if (3005 == response
							.getResultCode()) {
						// 3005 and 3010 both pass the server's "fail" text: the first with code 5,
						// the second with CHAT_GROUP_USER_HAS_EXIST.
						try {
							JSONObject jResult = new JSONObject(
									response.getJsonResult());

							String fail = jResult.optString("fail", "");
							requestCallBack.onFailed(5, fail);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (3010 == response
							.getResultCode()) {
						try {
							JSONObject jResult = new JSONObject(
									response.getJsonResult());

							String fail = jResult.optString("fail", "");
							requestCallBack
									.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_HAS_EXIST,
											fail);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
						case 1:
							errorCode = 2;
							break;

						case 3001:
							errorCode = RKCloudChatErrorCode.CHAT_GROUP_USER_NUMBER_EXCEED_LIMIT;
							break;

						case 3009:
							errorCode = RKCloudChatErrorCode.CHAT_GROUP_UNAUTH_INVITE;
							break;

						case 9999:
							errorCode = 3;
							break;

						default:
							break;
						}

						requestCallBack.onFailed(errorCode, null);
					}
				}

				RKCloudLog.d(TAG,
						String.format("inviteUsers--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "inviteUsers--end");
	}

	/**
	 * Leaves a group on the server. A chat that no longer exists locally counts as already left
	 * and succeeds without a request.
	 */
	@Override
	public void quitGroup(final String gid, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "quitGroup--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || requestCallBack == null) {
			RKCloudLog.w(TAG, "quitGroup--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack	.onFailed(4, null);
			return;
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);

		// 群组已经删除
		if (chat == null) {
			requestCallBack.onSuccess(null);
			return;
		}

		if (!(chat instanceof GroupChat)) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG, "quitGroup--end, reason:param is error.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.LEAVE_GROUP, RKCloud.getAPIHost(), "/3.0/leaveGroup.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("quitGroup--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 成功后的处理
				if (response.getResultCode() == 0) {
					// 删除群组及会话
					chatDb.deleteChatCompletely(gid);
				}

				// 如果操作成功,则通知,否则通知失败
				if (response.getResultCode() == 0 || 3004 == response
				.getResultCode() || 3006 == response
				.getResultCode()) {
					// 3004 and 3006 are reported as success as well, but only a zero code deleted
					// the local chat.
					requestCallBack.onSuccess(null);
				} else {
					int errorCode = 1;
					switch (response.getResultCode()) {
					case 1:
						errorCode = 2;
						break;

					case 9999:
						errorCode = 3;
						break;

					default:
						break;
					}

					requestCallBack.onFailed(errorCode, null);
				}

				RKCloudLog.d(TAG,
						String.format("quitGroup--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "quitGroup--end");
	}

	/**
	 * Removes one member; only the stored creator may do this. On success the member is deleted
	 * locally, a leave tip is stored, and the total is replaced with the server's count.
	 */
	@Override
	public void kickUser(final String gid, String memberAccount, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "kickUser--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(memberAccount)
				|| memberAccount.length() > 50 || requestCallBack == null) {
			RKCloudLog
					.w(TAG, "kickUser--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4,
							null);
			return;
		}

		// Lowercased so it matches the stored member ids and appears that way in the leave tip.
		final String newAccount = memberAccount.toLowerCase(Locale.US);

		// 不能踢出自己
		if (newAccount.equalsIgnoreCase(RKCloud.getUserName())) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG, "kickUser--end, reason:param is error.");
			return;
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);
		if (chat == null || !(chat instanceof GroupChat)) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG, "kickUser--end, reason:group is not exist.");
			return;
		} else if (!chat.mCreater.equalsIgnoreCase(RKCloud
				.getUserName())) { // 判断是否是群主
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_GROUP_UNAUTH_KICKUSER, null);
			RKCloudLog.w(TAG, "kickUser--end, reason:forbidden kick operation.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.KICK_FROM_GROUP,
				RKCloud.getAPIHost(), "/3.0/kickFromGroup.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.params.put("member", newAccount);

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("kickUser--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				if (3006 == response
						.getResultCode()) {

					chatDb.deleteChatCompletely(gid);

					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_NOT_EXIST, null);
					return;

				} else if (3004 == response
						.getResultCode()) {

					chatDb.deleteChatCompletely(gid);

					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
					return;
				} else {
					// 成功后的处理
					if (response.getResultCode() == 0) {
						// 删除指定成员
						chatDb.deleteGroupUsers(gid,
								new String[] { newAccount });

						RKCloudChatBaseMessage message = buildLeaveTip(
								gid, newAccount, System.currentTimeMillis() / 1000);
						// 保存提示信息
						chatDb.addChatMsg("GROUP",
								message);

						try {
							JSONObject jo = new JSONObject(
									response.getJsonResult());
							int total = jo.optInt("total");

							chatDb.updateTotalUsersCount(gid, total);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 如果操作成功,则通知,否则通知失败
					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(null);
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
						case 1:
							errorCode = 2;
							break;

						case 3008:
							errorCode = RKCloudChatErrorCode.CHAT_GROUP_UNAUTH_KICKUSER;
							break;

						case 9999:
							errorCode = 3;
							break;

						default:
							break;
						}

						requestCallBack.onFailed(errorCode, null);
					}
				}

				RKCloudLog.d(TAG,
						String.format("kickUser--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "kickUser--end");
	}

	/**
	 * Transfers the group to another account; only the stored creator may do this. On success the
	 * stored creator is rewritten, which changes the owner checks in kickUser,
	 * modifyGroupInviteAuth and this method.
	 */
	@Override
	public void transferGroup(final String gid, String newOwner, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "transferGroup--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(newOwner)
				|| newOwner.length() > 50 || requestCallBack == null) {
			RKCloudLog.w(TAG, "transferGroup--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack
					.onFailed(4,
							null);
			return;
		}

		final String newOwnerLower = newOwner.toLowerCase(Locale.US);

		// 不能转让给自己
		if (newOwnerLower.equalsIgnoreCase(RKCloud.getUserName())) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG, "transferGroup--end, reason:param is error.");
			return;
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);
		if (chat == null || !(chat instanceof GroupChat)) {
			requestCallBack
					.onFailed(3, null);
			RKCloudLog.w(TAG,
					"transferGroup--end, reason:group is not exist.");
			return;
		}

		// 判断是否是群主
		if (!chat.mCreater.equalsIgnoreCase(RKCloud.getUserName())) {
			requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_GROUP_UNMASTER, null);
			RKCloudLog.w(TAG, "transferGroup--end, reason:you are not group creater.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.TRANSFER_GROUP, RKCloud.getAPIHost(), "/3.0/transferGroup.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.params.put("toname", newOwnerLower);

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(TAG, new StringBuilder().append(
						"transferGroup--onThreadResponse--opCode=").append(
						response.getResultCode()).toString());

				if (3006 == response
						.getResultCode()) {

					chatDb.deleteChatCompletely(gid);

					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_NOT_EXIST, null);
					return;

				} else if (3004 == response
						.getResultCode()) {

					chatDb.deleteChatCompletely(gid);

					requestCallBack
							.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
					return;
				} else {
					if (response.getResultCode() == 0) {
						// 更新群主
						chatDb.updateCreater(gid, newOwnerLower);
					}

					// 如果操作成功,则通知,否则通知失败
					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(null);
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
						case 1:
							errorCode = 2;
							break;

						case 3008:
							errorCode = 2027;
							break;

						case 9999:
							errorCode = 3;
							break;

						default:
							break;
						}

						requestCallBack.onFailed(errorCode, null);
					}
				}

				RKCloudLog.d(
						TAG,
						String.format("transferGroup--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "transferGroup--end");
	}

	/**
	 * Note the inversion: isRemind true sends mask "0" and stores remind_status 1, while false
	 * sends "1" and stores 0. 3006 and 3004 delete the chat locally.
	 */
	@Override
	public void maskGroupMsgRemind(final String gid, final boolean isRemind, final RKCloudChatRequestCallBack requestCallBack) {
		RKCloudLog.d(TAG, "maskGroupMsgRemind--begin");

		// 验证参数是否合法
		if (TextUtils.isEmpty(gid) || requestCallBack == null) {
			RKCloudLog.w(TAG, "maskGroupMsgRemind--end, reason:some params is null.");
			return;
		}

		// 判断SDK是否初始化成功
		if (!RKCloud.isSDKInitSuccess()) {
			requestCallBack.onFailed(4,	null);
			return;
		}

		// 判断群组是否存在
		final RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(gid);
		if (chat == null || !(chat instanceof GroupChat)) {
			requestCallBack.onFailed(3, null);
			RKCloudLog.w(TAG, "maskGroupMsgRemind--end, reason:group is not exist.");
			return;
		}

		final long startTime = System.currentTimeMillis();

		Request request = new Request(ChatApiPaths.MASK_MSG_REMIND, RKCloud.getAPIHost(), "/3.0/maskMsgRemind.do");

		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.params.put("mask", isRemind ? "0" : "1");

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				// 返回值
				RKCloudLog.d(TAG, new StringBuilder().append(
						"maskGroupMsgRemind--onThreadResponse--opCode=").append(
						response.getResultCode()).toString());

				if (3006 == response
						.getResultCode()) {

					chatDb.deleteChatCompletely(gid);

					requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_GROUP_USER_NOT_EXIST,	null);
					return;

				} else if (3004 == response .getResultCode()) {
					chatDb.deleteChatCompletely(gid);
					requestCallBack.onFailed(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, null);
					return;
					
				} else {
					if (response.getResultCode() == 0) {
						// 修改提醒状态
						ContentValues values = new ContentValues();
						values.put("remind_status", isRemind ? 1 : 0);

						chatDb.updateChatValues(gid, values);
					}

					// 如果操作成功,则通知,否则通知失败
					if (response.getResultCode() == 0) {
						requestCallBack.onSuccess(gid);
					} else {
						int errorCode = 1;
						switch (response.getResultCode()) {
						case 1:
							errorCode = 2;
							break;

						case 3008:
							errorCode = 2027;
							break;

						case 9999:
							errorCode = 3;
							break;

						default:
							break;
						}

						requestCallBack.onFailed(errorCode, null);
					}
				}

				RKCloudLog.d(TAG,
						String.format("maskGroupMsgRemind--response time=%dms",
								(System.currentTimeMillis() - startTime)));
			}
		};

		RKCloud.chatRequest(request);

		RKCloudLog.d(TAG, "maskGroupMsgRemind--end");
	}

	/**
	 * 将会话的未读消息数减一
	 * 
	 * @param chatId
	 * @return 更新的记录数
	 */
	protected final long getUnreadBoundaryMsgId(String chatId) {
		// Lowers the chat's unread count by one and returns the database update count. With 3
		// unread it stores 2; with 1 unread it marks every message in the chat read instead; with
		// 0 it does nothing and returns 0.
		RKCloudChatBaseChat chat = chatDb.queryChatBaseInfo(chatId);
		if (chat.getUnReadMsgCnt() == 0) {
			return 0;
		}

		long count = 0;

		if (chat.getUnReadMsgCnt() - 1 <= 0) { // 如果剩余的未读消息不存在了，则将会话中的其他消息设置成已读消息
			count = chatDb.updateMsgsReadedInChat(chatId);
		} else { // 还存在剩余的未读消息
			// 更新剩余的未读消息 ：未读消息 -1
			count = chatDb
					.updateUnReadCountInChat(chatId, chat.getUnReadMsgCnt() - 1);
		}

		return count;
	}

	/**
	 * 摘要：修改消息状态(已撤销的消息不修改)
	 * 
	 * @param msgId
	 *            ：消息ID
	 * @param status
	 *            ：消息需要改变的状态
	 * @param isNotifyChatDetail
	 *            ：是否通知会话详情刷新
	 */
	protected final long updateMsgStatus(String msgId, MSG_STATUS status,
			boolean isNotifyChatDetail) {
		// 判断这条消息是否已经存在了
		RKCloudChatBaseMessage cObj = chatDb
				.queryChatMsgBySerialNum(msgId);
		// A revoked message is left as it is and 0 is returned, so later receipts or download
		// results cannot overwrite MESSAGE_REVOKE.
		if ((MSG_STATUS.MESSAGE_REVOKE == cObj.mStatus)) { // 已撤销的消息不再更新
			return 0;
		}

		ContentValues values = new ContentValues();
		// The enum name is stored as text, the same form realSendMsg writes.
		values.put("status", status.name());

		long count = chatDb.updateChatMsg(msgId, values);
		// The UI is told only when asked and only when a row actually changed.
		if (isNotifyChatDetail && count > 0 && receivedMsgCallBack != null) {
			receivedMsgCallBack.onMsgHasChanged(msgId);
		}

		return count;
	}

	/**
	 * 创建加群提示
	 */
	protected final RKCloudChatBaseMessage buildJoinTip(String toName, String fromName,
			List<String> names, long timeValue) {
		// 构造需要的名称列表
		Map<String, String> nameMap = new HashMap<String, String>();
		// Builds a TipMessage for group toName, tagged JOIN_EVENT, in one of three wordings: the
		// account invited others, someone invited the account (plus others), or a third party
		// invited others. Display names come from contactCallBack when one is registered, with
		// lowercased keys, and the ChatUtils helpers map accounts through them.
		if (contactCallBack != null) {
			List<String> l = new ArrayList<String>();
			l.add(fromName);
			l.addAll(names);

			Map<String, String> map = contactCallBack
					.getContactNames(l);
			if (map != null && map.size() > 0) {
				for (String key : map.keySet()) {
					nameMap.put(key.toLowerCase(Locale.US), map.get(key));
				}
			}
		}

		String myName = RKCloud.getUserName(); // 自己的名称

		// 提示
		StringBuffer sb = new StringBuffer();

		// 谁邀请你或者你邀请别人
		if (fromName.equalsIgnoreCase(myName)) {
			sb.append("您邀请 ").append(ChatUtils.joinMappedValues(names, nameMap))
					.append(" 加入了群聊");
		} else if (names.contains(myName)) { // 别人邀请你
			// 处理一下名称
			names.remove(myName);
			// names no longer holds the own account at this point; the removal also changes the
			// caller's list.
			String from = ChatUtils.lookupIgnoreCase(fromName, nameMap);

			sb.append(from).append(" 邀请您");

			if (names.size() > 0) {
				sb.append(",").append(ChatUtils.joinMappedValues(names, nameMap));
			}

			sb.append(" 加入了群聊");
		} else { // 两个都不是
			String from = ChatUtils.lookupIgnoreCase(fromName, nameMap);
			sb.append(from).append(" 邀请 ").append(ChatUtils.joinMappedValues(names, nameMap)).append(" 加入了群聊");
		}

		// 构造消息体
		RKCloudChatBaseMessage message = TipMessage.buildMsg(toName, sb.toString(), timeValue);
		// 增加扩展
		message.mExtension = "JOIN_EVENT";

		// 返回提示消息
		return message;
	}

	/**
	 * 构造离开提示消息
	 */
	protected final RKCloudChatBaseMessage buildLeaveTip(String toName, String name, long timeValue) {
		// Uses the contact name when the callback returns a non-empty one, otherwise the raw
		// account. The tip is tagged LEAVE_EVENT.
		String exitName = null;

		if (contactCallBack != null) {
			exitName = contactCallBack.getContactName(name);
		}

		exitName = TextUtils.isEmpty(exitName) ? name : exitName;
		RKCloudChatBaseMessage message = TipMessage.buildMsg(toName,exitName + " 退出群聊", timeValue);
		message.mExtension = "LEAVE_EVENT";
		
		return message;
	}

	/**
	 * Ready means an account is logged in and init has opened its database. Local methods return
	 * 0, null or empty lists otherwise.
	 */
	public final boolean isReady() {
		if (TextUtils.isEmpty(RKCloud.getUserName()) || chatDb == null) {
			RKCloudLog.w(TAG, "rkcloud basesdk is uninit.");
			return false;
		}

		return true;
	}

	/**
	 * Pages chat history. It answers from the database when it can; otherwise it fetches from the
	 * server, stores new messages and answers from the database again. The per-chat marker from
	 * getChatSl decides which: -1 means all history is stored, 0 means none was fetched yet, and
	 * any other value is the smallest server sequence stored so far. Local answers reach the
	 * listener on the calling thread, network ones in the response callback.
	 */
	@Override
	public void queryChatMsgs(final String chatId, final String chatType, final long srclid,
			final int count, final RKCloudChatResult<List<RKCloudChatBaseMessage>> listener) {

		RKCloudLog.d(TAG, "queryChatMsgs chatId = " + chatId + ", chatType = " + chatType + ", id = " + srclid
				+ ", limit = " + count);
		
		if (listener == null) {
			RKCloudLog.w(TAG, "queryChatMsgs listener was null.");
			return;
		}

		if (!("SINGLE".equals(chatType) || "GROUP".equals(chatType))) {
			RKCloudLog.w(TAG, "queryChatMsgs chattype error chatType = " + chatType);
			listener.onResult(new ArrayList<RKCloudChatBaseMessage>());
			return;
		}

		if (!isReady()) {
			listener.onResult(new ArrayList<RKCloudChatBaseMessage>());
			return;
		}

		// count must be between 1 and 100.
		if (TextUtils.isEmpty(chatId) || count <= 0 || count > 100) {
			RKCloudLog.w(TAG, "queryChatMsgs paramter error");
			listener.onResult(new ArrayList<RKCloudChatBaseMessage>());
			return;
		}

		// Without server history support, only the local store is used.
		if (!RKCloud.isSupportHistoryMessage()) {
			List<RKCloudChatBaseMessage> list = chatDb.queryChatMsgs(
					chatId, srclid, count);
			Collections.reverse(list);
			listener.onResult(list);
			return;
		}

		long sl = chatDb.getChatSl(chatId);

		if (-1 == sl) { // 已经查询完了
			List<RKCloudChatBaseMessage> list = chatDb.queryChatMsgs(
					chatId, srclid, count);
			Collections.reverse(list);
			listener.onResult(list);
			return;
		} else if (0 != sl) {

			// 查询本地
			List<RKCloudChatBaseMessage> list = chatDb.queryChatMsgs(
					chatId, srclid, count);

			// With a partial marker, the local page is used only when its smallest positive syncSl
			// and its earliest message time both exceed those of the message stored under the
			// marker. An empty local page always goes to the network.
			if (list.size() > 0) {
				long minSl = minSerialNum(list);
				long minMsgTime = minMsgTime(list);

				RKCloudChatBaseMessage msg = chatDb
						.queryChatMsgBySynSl(sl);
				// If no stored message matches the marker, an empty list is returned.
				if (msg == null) {
					RKCloudLog.w(TAG,
							"queryChatMsgs by sl not find message. sl = "
									+ sl);
					listener.onResult(new ArrayList<RKCloudChatBaseMessage>());
					return;
				}

				RKCloudLog.d(TAG, "minSl = " + minSl + ", minMsgTime = "
						+ minMsgTime + ", sl = " + sl + ", msgTime = "
						+ msg.getMsgTime());

				// 如果在本地已经查找到了，则尝试在本地查询
				if (minSl > sl && minMsgTime > msg.getMsgTime()) {
					list = chatDb.queryChatMsgs(chatId, srclid, count);

					Collections.reverse(list);
					listener.onResult(list);
					return;
				}
			}
		}

		// 再联网查询
		Request request = new Request(ChatApiPaths.GET_HIS_MESSAGE,
				RKCloud.getAPIHost(), "/3.0/getHisMessage.do");

		request.params = new HashMap<String, String>();
		request.params.put("dst", chatId);
		request.params.put("limit", String.valueOf(count));
		// The marker is sent as "sl", which is 0 on the first fetch. type is "1" for a single chat
		// and "2" for a group chat.
		request.params.put("sl", String.valueOf(sl));
		request.params.put("type", "SINGLE".equals(chatType) ? "1" : "2");

		// 设置回调
		request.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadProgress(Progress progress) {

			}

			@Override
			public void onThreadResponse(Result response) {
				RKCloudLog.d(
						TAG,
						new StringBuilder()
								.append("queryChatMsgs()--onThreadResponse--opCode=")
								.append(response.getResultCode()).toString());

				// 更新本地记录
				if (response.getResultCode() == 0) {

					try {
						JSONObject jo = new JSONObject(
								response.getJsonResult())
								.getJSONObject("result");
						JSONArray jArray = jo.getJSONArray("msg");
						int hasmsg = jo.getInt("hasmsg");

						// currSl starts from the current marker and keeps the smallest syncSl
						// seen. A marker of 0 or -1 is first replaced by a message's value.
						// Example: marker 0 and sequences 40, 35, 38 give 40, 35, 35.
						long currSl = chatDb.getChatSl(chatId);
						if (jArray != null && jArray.length() > 0) {
							Set<String> set = new HashSet<String>();

							// 构造需要插入的消息
							List<RKCloudChatBaseMessage> msgList = new ArrayList<RKCloudChatBaseMessage>();

							// 需要下载缩略图的消息
							List<RKCloudChatBaseMessage> thumbList = new ArrayList<RKCloudChatBaseMessage>();

							int msglength = jArray.length();

							RKCloudLog.d(TAG, "msglength = " + msglength);

							for (int i = 0; i < msglength; i++) {
								ChatMessage cm = ChatMessage
										.parse(jArray.getJSONObject(i)
												.toString());
								if (cm == null) {
									continue;
								}

								RKCloudChatBaseMessage msg = null;
								// Only MMS and GMG records become messages; other types are
								// skipped.
								if ("MMS".equals(cm.getType())) {
									msg = buildMessage((MultimediaMessage) cm);
								} else if ("GMG".equals(cm.getType())) {
									msg = buildGroupMessage((GroupChatMessage) cm);
								}

								// 需要插入
								if (msg != null
										&& !set.contains(msg.getMsgSerialNum())) {
									// The set drops repeats within one response. Messages already
									// stored only get syn_sl updated. New ones are marked sent or
									// received according to the sender, flagged mIsHistory, and
									// batch-inserted.
									set.add(msg.getMsgSerialNum());

									// 如果数据库已经存在了该消息，则更新同步seq
									RKCloudChatBaseMessage existMsg = chatDb
											.queryChatMsgBySerialNum(msg.getMsgSerialNum());
									if (existMsg != null) {
										ContentValues values = new ContentValues();
										values.put("syn_sl", msg.syncSl);

										chatDb.updateChatMsg(msg.getMsgSerialNum(), values);
									} else {
										// 设置状态
										if (msg.getSender().equals(
												RKCloud.getUserName())) {
											msg.setStatus(RKCloudChatBaseMessage.MSG_STATUS.SEND_SENDED);
										} else {
											msg.setStatus(RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED);
										}

										// 是否是历史消息
										msg.mIsHistory = 1;
										msgList.add(msg);
									}

									// 加入缩率图下载队列
									if (("IMAGE".equals(msg.getType())
											|| "VIDEO".equals(msg.getType()))
											&& TextUtils
													.isEmpty(msg.mThumbPath) && !thumbDownloading
												.containsKey(msg.mMsgSerialNum)) {
										// Image and video messages with no thumbnail path and no
										// download in progress are fetched after the insert.
										thumbList.add(msg);
									}

									// 判断是否需要保存最小的seq
	                                if (0 != currSl && -1 != currSl) {
	                                    if (msg.syncSl < currSl) {
	                                        currSl = msg.syncSl;
	                                    }
	                                } else {
	                                    currSl = msg.syncSl;
	                                }
								}
							}

							if (msgList.size() != 0) {
								RKCloudLog.d(TAG, "msgList = " + msgList);
								if (chatDb.batchAddChatMsgsByChatId(chatId, msgList) <= 0) {
									return;
								}
							}

							// 下载缩略图
							for (RKCloudChatBaseMessage msg : thumbList) {
								realDownMediaMMS(msg, true,	null);
							}
						}

						// When hasmsg > 0, the smallest sequence becomes the next "sl". Otherwise
						// -1 marks the history complete, so later pages stay local.
						if (hasmsg > 0) {
							// 更新最小的seq
	                        chatDb.updateChatSl(chatId, currSl);
	                    } else {
	                        // 更新为-1，表示后续全部历史消息已经查询完毕
	                        chatDb.updateChatSl(chatId, -1);
	                    }

						// 重新查询一次
						List<RKCloudChatBaseMessage> result = chatDb
								.queryChatMsgs(chatId, srclid, count);

						// The answer is read again from the database for the same srclid and
						// count, so stored and fetched messages come back together.
						RKCloudLog.d(TAG, "listsize = " + result.size() + ", "
								+ "   list = " + result);

						Collections.reverse(result);
						listener.onResult(result);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					listener.onResult(new ArrayList<RKCloudChatBaseMessage>());
				}
			}
		};

		RKCloud.chatRequest(request);
	}

	/**
	 * 构造消息对象
	 * 
	 * @param cm
	 * @return
	 */
	protected static RKCloudChatBaseMessage buildMessage(
			MultimediaMessage cm) {
		// Turns a one-to-one server record into a message of the matching type, with the sender as
		// chat id. An unknown msgType yields null.
		if (cm == null) {
			return null;
		}

		RKCloudChatBaseMessage msg = null;
		if ("TEXT".equals(cm.msgType)) {
			msg = TextMessage.buildReceivedMsg(cm.sender, cm.sender,
					cm.msgSerialNum, cm.content, "", cm.time);
		} else if ("IMAGE".equals(cm.msgType)) {
			msg = ImageMessage.buildReceivedMsg(cm.sender, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.fileName, cm.fileSize,
					cm.time);
		} else if ("AUDIO".equals(cm.msgType)) {
			msg = AudioMessage.buildReceivedMsg(cm.sender, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.fileName, cm.fileSize,
					cm.duration, cm.time);
		} else if ("VIDEO".equals(cm.msgType)) {
			msg = VideoMessage.buildReceivedMsg(cm.sender, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.thumbFileId, cm.fileName,
					cm.fileSize, cm.duration, cm.time);
		} else if ("FILE".equals(cm.msgType)) {
			msg = FileMessage.buildReceivedMsg(cm.sender, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.fileName, cm.fileSize,
					cm.time);
		} else if ("CUSTOM".equals(cm.msgType)) {
			msg = CustomMessage.buildReceivedMsg(cm.sender, cm.sender,
					cm.msgSerialNum, cm.content, cm.time);
		}

		if (msg != null) {
			// A record sent by this account is turned around: the chat becomes the receiver, and
			// the direction and status become SEND and SEND_SENDED.
			if (cm.sender.equals(RKCloud.getUserName())) {
				msg.mChatId = cm.receiver;
				msg.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.SEND;
				msg.setStatus(RKCloudChatBaseMessage.MSG_STATUS.SEND_SENDED);
			}

			// syncSl carries the server sequence that queryChatMsgs uses. The creation time is the
			// local time in ms.
			msg.syncSl = cm.serialNumber;
			msg.mChatType = "SINGLE";
			msg.mCreatedTime = System.currentTimeMillis();
			msg.mExtension = cm.extension;
		}

		return msg;
	}

	/**
	 * Group variant of buildMessage: the chat id is the group id and text keeps the reminder
	 * field. Own messages are not turned around here.
	 */
	protected static RKCloudChatBaseMessage buildGroupMessage(GroupChatMessage cm) {
		if (cm == null) {
			return null;
		}

		RKCloudChatBaseMessage msg = null;
		if ("TEXT".equals(cm.msgType)) {
			msg = TextMessage.buildReceivedMsg(cm.groupId, cm.sender,
					cm.msgSerialNum, cm.content, cm.reminder, cm.time);
		} else if ("IMAGE".equals(cm.msgType)) {
			msg = ImageMessage.buildReceivedMsg(cm.groupId, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.fileName, cm.fileSize,
					cm.time);
		} else if ("AUDIO".equals(cm.msgType)) {
			msg = AudioMessage.buildReceivedMsg(cm.groupId, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.fileName, cm.fileSize,
					cm.duration, cm.time);
		} else if ("VIDEO".equals(cm.msgType)) {
			msg = VideoMessage.buildReceivedMsg(cm.groupId, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.thumbFileId, cm.fileName,
					cm.fileSize, cm.duration, cm.time);
		} else if ("FILE".equals(cm.msgType)) {
			msg = FileMessage.buildReceivedMsg(cm.groupId, cm.sender,
					cm.msgSerialNum, cm.fileId, cm.fileName, cm.fileSize,
					cm.time);
		} else if ("CUSTOM".equals(cm.msgType)) {
			msg = CustomMessage.buildReceivedMsg(cm.groupId, cm.sender,
					cm.msgSerialNum, cm.content, cm.time);
		}

		if (msg != null) {
			msg.syncSl = cm.serialNumber;
			msg.mChatType = "GROUP";
			msg.mCreatedTime = System.currentTimeMillis();
			msg.mExtension = cm.extension;
		}

		return msg;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. Appending the separator stops a sibling such as "images2" from matching "images". An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the smallest positive syncSl, ignoring messages without one. It returns
	 * Long.MAX_VALUE when no message has one, which makes the minSl > sl test in queryChatMsgs
	 * true.
	 */
	private static long minSerialNum(List<RKCloudChatBaseMessage> list) {
		long sl = Long.MAX_VALUE;
		for (RKCloudChatBaseMessage msg : list) {
			if (msg.syncSl > 0) {
				if (msg.syncSl < sl) {
					sl = msg.syncSl;
				}
			}
		}

		return sl;
	}

	/**
	 * Returns the earliest getMsgTime in the list, or Long.MAX_VALUE for an empty list.
	 */
	private static long minMsgTime(List<RKCloudChatBaseMessage> list) {
		long time = Long.MAX_VALUE;
		for (RKCloudChatBaseMessage msg : list) {
			if (msg.getMsgTime() < time) {
				time = msg.getMsgTime();
			}
		}

		return time;
	}
}
