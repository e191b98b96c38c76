/*
 * Keeps one process-wide SDK session in static fields and drives its life cycle. init checks its
 * arguments and the calling process, then either sends a first profile request or restores the
 * saved session through offlineInit and sends a refresh request carrying the push token.
 * resultListener turns each profile reply into session fields and stored values, sets READY,
 * starts the shared LPS push client and fetches messages. unInit and handleFatalError return
 * everything to IDLE. The limit getters fall back from field to stored value to a fixed default,
 * and PushListener relies on isInitialized and apiClient.
 */
package com.calvodor.sdkbase.message;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.calvodor.android.lps.LPS;
import com.calvodor.log.CloudLogger;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudBaseErrorCode;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.ResponseCode;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.config.SdkConfig;
import com.calvodor.sdkbase.util.DeviceInfo;
import com.calvodor.sdkbase.util.SharedStorage;
import com.calvodor.sdkbase.http.ApiClient;
import com.calvodor.sdkbase.http.MessageHandler;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkSession {
	static final String TAG = SdkSession.class.getSimpleName(); 
	
	/**
	 * One push client for the whole session, registered in init under the same path string;
	 * offlineInit and both profile branches start it, and unInit calls its unInit.
	 */
	private static final LPS lps = new LPS("vnd.android.calvodor.lps/rongkebasecloud"); // 用于接收推送通知的LPS
	
	/**
	 * State flow kept in state: init sets PROGRESSING before any request, a parsed profile reply
	 * or a successful offlineInit sets READY, and unInit or a failed first login sets IDLE.
	 */
	private static final class SessionState {
		public static final int IDLE = 0x01;
		public static final int PROGRESSING = 0x02;
		public static final int STOPPED = 0x03;
		public static final int READY = 0x04;
		private static final int[] VALUES = {IDLE, PROGRESSING
			, STOPPED, READY };
	}

	/**
	 * Application context stored by init; setRemoteLogEnabled, offlineInit and onPushTokenReceived
	 * use it, so init must have run with a non-null context first.
	 */
	public static Context context;

	/** 会话状态 */
	private static volatile int state = SessionState.IDLE;

	/** 调试标识 */
	private static boolean debug = true;

	/** 远程日志标识 */
	private static boolean remoteLogRegistered = false;

	/** 服务地址 */
	public static String host;

	/** 服务端口 */
	public static int port;

	/** 用户登陆名 */
	private static String userName;

	/** 用户登陆密码 */
	private static String password;

	/** 用户标识 */
	private static String uid;

	/** 用户会话 */
	private static String session;
	
	/** APP KEY*/
	private static String appKey;

	/** 最大群组数 */
	private static int groupMax = 0;

	/** 最大群组人员数 */
	private static int attendMax = 0;

	/** 多媒体简报文件大小最大值 */
	private static long mediaSizeMax = 0;

	/** 音频多媒体消息时长最大值 */
	private static int audioDurationMax = 0;

	/** 视频多媒体消息时长最大值 */
	private static int videoDurationMax = 0;
	
	/** 撤回消息过期时间 */
	private static long revokeTimeout = 120;
	
	/** 是否支持漫游消息 */
	private static boolean supportHistory = false;

	/** 系统级故障是否已回调 */
	private static boolean fatalErrorReported = false;

	/** Http接口对象 */
	public static ApiClient apiClient;

	/** Message信息Http接口结果回调 */
	private static MessageHandler.ResultListener resultListener;
	
	/** 存储管理对象 */
	public static SharedStorage storage;

	/** 消息回调集合 */
	private static HashMap<Integer, RKCloud.MessageCallBack> callbacks = new HashMap<Integer, RKCloud.MessageCallBack>();

	/** 初始化回调 */
	private static InitCallBack initCallBack;

	/** 系统级异常回调 */
	private static RKCloudFatalExceptionCallBack fatalCallBack;
	
	/**
	 * Makes PushListener registration happen once per process: the check and set run inside one
	 * synchronized block and the flag is never cleared, so repeated init calls add no second
	 * listener.
	 */
	private static final AtomicBoolean listenerRegistered = new AtomicBoolean(false);

	/** 支持的消息类型 */
	private static TreeSet<Integer> supportedTypes = new TreeSet<Integer>();

	static {
		// These types, joined by getSupportedTypesString, are sent as the push protocol list; the
		// TreeSet keeps them unique and in ascending order.
		supportedTypes.add(RKCloudModelType.PPM);
		supportedTypes.add(RKCloudModelType.CHAT);
		supportedTypes.add(RKCloudModelType.AV);
		supportedTypes.add(RKCloudModelType.MULTIVOICE);
	}

	/** 远程日志监听广播 */
	private static BroadcastReceiver remoteLogReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only the remote-log action is handled; the level defaults to DEBUG when the extra is
			// absent, and tag and content are passed on as read.
			if ("action_remote_log".equals(intent.getAction())) {
				RKCloudLog.log(intent.getIntExtra("remote_log_key_level", android.util.Log.DEBUG), intent.getStringExtra("remote_log_key_tag"), intent.getStringExtra("remote_log_key_content"));
			}
		}
	};

	/**
	 * The flag makes repeated enables or disables no-ops, which matters because every profile
	 * reply enables logging, and Android throws when a receiver that is not registered is
	 * unregistered; synchronized keeps the flag and the registration in step.
	 */
	private static synchronized void setRemoteLogEnabled(boolean enabled) {
		if (enabled) {
			if (remoteLogRegistered) {
				return;
			}

			remoteLogRegistered = true;

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action_remote_log");
			context.registerReceiver(remoteLogReceiver, intentFilter);
		} else {
			if (!remoteLogRegistered) {
				return;
			}

			remoteLogRegistered = false;
			context.unregisterReceiver(remoteLogReceiver);
		}
	}

	/**
	 * 获取消息结果侦听回调
	 */
	static {
		// Installed on MessageHandler by init; GET_PROFILE replies answer a first login,
		// GET_PROFILE_WITH_MID replies answer the refresh after offlineInit, a token update, or
		// the resend below.
		resultListener = new MessageHandler.ResultListener() {

			/**
			 * 处理初始化请求结果
			 */
			@Override
			public final void onResult(Result result) {
				RKCloudLog.d(TAG, "-----------------base:result[getProfile]--begin------------------------");
				RKCloudLog.d(TAG, "base:result[getProfile]--opCode=" + result.getResultCode());
				// 开启远程日志监听
				setRemoteLogEnabled(true);
				// For a first login, code 0 is success, 1 falls back to the saved session, and any
				// other code ends in IDLE with a mapped error.
				if (RequestKinds.GET_PROFILE == result.getType()) {
					if (result.getResultCode() == 0) {
						JSONObject json;
						try {
							// getString throws for a missing api, ss, uid or lps field, which
							// lands in the catch and reports 1; the opt limits become 0 instead,
							// and a 0 makes the getters use stored values or defaults.
							json = new JSONObject(result.getJsonResult());
							apiClient.setCustomHost(json.getString("api"));
							session = json.getString("ss");
							uid = json.getString("uid");
							groupMax = json.optInt("groupmax", 0);
							attendMax = json.optInt("attendeemax", 0);
							mediaSizeMax = json.optInt("mmsmax", 0);
							revokeTimeout = json.optLong("revinter", 0);
							// Any non-zero suphis, such as 1 or 2, enables roaming history; a
							// missing field reads as 0.
							supportHistory = json.optInt("suphis") != 0 ? true:false;
							
							// Audio and video limits are fixed at 60 and 10 here rather than read
							// from the reply.
							audioDurationMax = 60;
							videoDurationMax = 10;
							
							// Name and password come from the request parameters carried in
							// result.obj, not from the JSON, so what gets persisted is what the
							// caller logged in with.
							HashMap<String, String> map = (HashMap<String, String>)result.obj;
							userName = map.get("userName");
							password = map.get("pwd");
							String lps = json.getString("lps");
							// Every value is persisted so a later init for the same user can
							// restore the session through offlineInit without waiting for the
							// server.
							storage.put("key_user_session", session);
							storage.put("key_api_host", json.getString("api"));
							storage.put("key_user_name", userName);
							storage.put("key_user_pwd", password);
							storage.put("key_user_uid", uid);
							storage.put("key_user_lps", lps);
							storage.put("key_user_group_max", groupMax);
							storage.put("key_user_attend_max", attendMax);
							storage.put("key_mediafile_size_max", mediaSizeMax);
							storage.put("key_duration_audiomms_max", audioDurationMax);
							storage.put("key_duration_videomms_max", videoDurationMax);
							storage.put("key_revoke_message_timeout", revokeTimeout);

							// READY is set and the init callback fires before the push client
							// starts, so code run from onSuccess already sees isInitialized as
							// true.
							state = SessionState.READY;
							notifyInitResult(0);

							// The lps value is split at colons and its first two parts go to the
							// push client in order; for "a:1" they are "a" and "1".
							String[] data = lps.split(":");
							SdkSession.lps.init(context, uid, data[0], data[1], session);
							SdkSession.lps.startLPS(uid, data[0], data[1], session);
							RKCloudLog.d(TAG, "init Result success.");
							
							// 服务初始化完成，从服务器重新下载一次离线消息
							apiClient.fetchMessages();
							
							// The config refresh runs only after a fully parsed reply, after the
							// message fetch.
							SdkConfig.getInstance().refresh();

						} catch (JSONException e) {
							// A reply that cannot be parsed leaves the session IDLE and reports
							// failure 1 to the init callback.
							e.printStackTrace();
							userName = "";
							state = SessionState.IDLE;
							notifyInitResult(1);
						}
						// Cleared for any success code, even if parsing failed, so a later fatal
						// error is reported again.
						fatalErrorReported = false;
					} else if (result.getResultCode() == 1) {
						// offlineInit reports success from the stored session, or 1 if none is
						// stored.
						offlineInit();
					} else {
						userName = "";
						state = SessionState.IDLE;

						int resultCode;
						// Example: a BANNED_USER reply reports BASE_ACCOUNT_BANNED; any code not
						// listed is reported as 1.
						switch (result.getResultCode()) {
						case ResponseCode.ACCOUNT_OR_PWD_ERROR:
							resultCode = RKCloudBaseErrorCode.BASE_ACCOUNT_PW_ERROR;
							break;
						case ResponseCode.AUTH_ERROR:
							resultCode = RKCloudBaseErrorCode.BASE_APP_KEY_AUTH_FAIL;
							break;
						case ResponseCode.BANNED_USER:
							resultCode = RKCloudBaseErrorCode.BASE_ACCOUNT_BANNED;
							break;
						default:
							resultCode = 1;
							break;
						}
						notifyInitResult(resultCode);
					}
				} else if (RequestKinds.GET_PROFILE_WITH_MID == result.getType()) {
					if (result.getResultCode() == 0) {
						JSONObject json;
						try {
							json = new JSONObject(result.getJsonResult());
							apiClient.setCustomHost(json.getString("api"));
							session = json.getString("ss");
							uid = json.getString("uid");
							groupMax = json.optInt("groupmax", 0);
							attendMax = json.optInt("attendeemax", 0);
							mediaSizeMax = json.optInt("mmsmax", 0);
							revokeTimeout = json.optLong("revinter", 0);
							supportHistory = json.optInt("suphis") != 0 ? true:false;
							
							audioDurationMax = 60;
							videoDurationMax = 10;
							
							HashMap<String, String> map = (HashMap<String, String>)result.obj;
							userName = map.get("userName");
							password = map.get("pwd");
							String mid;
							// A non-empty mid from the request is saved as the last registered
							// token, which onPushTokenReceived and the check below compare
							// against.
							if (!TextUtils.isEmpty(mid = map.get("mid"))) {
								storage.put("key_last_xiaomi_registerid", mid);
							}
							
							String lps = json.getString("lps");
							storage.put("key_user_session", session);
							storage.put("key_api_host", json.getString("api"));
							storage.put("key_user_name", userName);
							storage.put("key_user_pwd", password);
							storage.put("key_user_uid", uid);
							storage.put("key_user_lps", lps);
							storage.put("key_user_group_max", groupMax);
							storage.put("key_user_attend_max", attendMax);
							storage.put("key_mediafile_size_max", mediaSizeMax);
							storage.put("key_duration_audiomms_max", audioDurationMax);
							storage.put("key_duration_videomms_max", videoDurationMax);
							storage.put("key_revoke_message_timeout", revokeTimeout);
							
							state = SessionState.READY;

							String[] data = lps.split(":");
							SdkSession.lps.init(context, uid, data[0], data[1], session);
							SdkSession.lps.startLPS(uid, data[0], data[1], session);
							RKCloudLog.d(TAG, "init Result success.");
							
							// 服务初始化完成，从服务器重新下载一次离线消息
							apiClient.fetchMessages();

							fatalErrorReported = false;
							
							// 执行小米注册，如果是新获取到的token，
							String token = storage.get("key_new_xiaomi_registerid", "");
							// If a newer token was stored while this request was in flight, the
							// request is sent again; e.g. stored "B" and a reply for "A" resends
							// with "B", and the reply for "B" stops the repeat because the token
							// then equals mid.
							if (!TextUtils.isEmpty(token) && !token.equals(mid)) {
								String packageName = DeviceInfo.getPackageName(context);
								String osName = DeviceInfo.getOsName();
								String osVersion = DeviceInfo.getOsVersion();
								String factory = DeviceInfo.getManufacturer();
								String model = DeviceInfo.getDeviceModel();
								String version = "3.0.1";
								String pushProtocol = getSupportedTypesString();
								apiClient.getProfileWithMid(session, appKey, userName, password, packageName, osName, osVersion, version,
										factory, model, pushProtocol, token);
							}
						} catch (JSONException e) {
							// A parse failure only prints the trace; state and stored values are
							// left as they were.
							e.printStackTrace();
						}
					} else if (ResponseCode.INVALID_SESSION == result.getResultCode()) {
						// An invalid session or wrong credentials during refresh tear the session
						// down; any other failure code is ignored.
						handleFatalError(result.getResultCode());
					} else if (ResponseCode.ACCOUNT_OR_PWD_ERROR == result.getResultCode()) {
						handleFatalError(result.getResultCode());
					}
				}
				RKCloudLog.d(TAG, "-----------------base:result[getProfile]--end------------------------");
			}
		};
	}

	/**
	 * Rebuilds the session from storage without a server reply; an empty stored session leaves
	 * IDLE and reports 1. Missing limits default to 50 groups, 500 attendees and 2 * 1024 * 1024 =
	 * 2097152 bytes; durations and supportHistory are not restored here.
	 */
	private static void offlineInit() {
		RKCloudLog.d(TAG, "doOfflineInit--begin");
		String tmpSession = storage.get("key_user_session", "");
		if (TextUtils.isEmpty(tmpSession)) {
			state = SessionState.IDLE;
			notifyInitResult(1);
		} else {
			apiClient.setCustomHost(storage.get("key_api_host", ""));
			userName = storage.get("key_user_name", "");
			password = storage.get("key_user_pwd", "");
			uid = storage.get("key_user_uid", "");
			session = tmpSession;
			String lps = storage.get("key_user_lps", "");
			groupMax = storage.get("key_user_group_max", 50);
			attendMax = storage.get("key_user_attend_max", 500);
			mediaSizeMax = storage.get("key_mediafile_size_max", 2 * 1024 * 1024L);
			revokeTimeout = storage.get("key_revoke_message_timeout", 120L);
			RKCloudLog.d(TAG, "doOfflineInit--offline init Result success.");

			state = SessionState.READY;
			notifyInitResult(0);

			// The stored lps value is split the same way as in the profile reply, first part then
			// second.
			String[] data = lps.split(":");
			SdkSession.lps.init(context, uid, data[0], data[1], session);
			SdkSession.lps.startLPS(uid, data[0], data[1], session);
		}
		RKCloudLog.d(TAG, "doOfflineInit--end");
	}

	/** 设置服务器地址和端口 */
	public static void setHostAndPort(String host, int port) {
		// Both values are set together or not at all; a null or empty host, or a port of 0 or
		// below, changes nothing.
		if ((TextUtils.isEmpty(host)) || (port <= 0)) {
			return;
		}
		SdkSession.host = host;
		SdkSession.port = port;
	}

	/** 设置调试模式 true 调试模式，会输出日志内容 false 非调试模式，不会输出日志内容 */
	public static void setDebug(boolean debugFlag) {
		// The same flag also switches LPS and CloudLogger output, so all three stay in step.
		SdkSession.debug = debugFlag;
		LPS.setDebug(debugFlag);
		CloudLogger.setEnabled(debugFlag);
	}

	/** 获取SDK会话调试状态 */
	public static boolean isDebug() {
		return SdkSession.debug;
	}

	/** 注册日志回调函数 */
	public static void setLogCallBack(final RKCloudLogCallBack logCallBack) {
		RKCloudLog.setRKCloudLogCallBack(logCallBack);
	}

	/**
	 * Starts or reuses a session. Depending on the path, the callback gets its result inside this
	 * call (missing arguments, no app key, same user already READY, saved session restored) or
	 * later through resultListener (first login); it is not called when init is already
	 * PROGRESSING or runs outside the main process.
	 */
	public static synchronized void  init(final Context context, final String userName, final String password, final InitCallBack initCallBack) {
		// With a null context the earlier context is kept and the call ends in the else branch
		// below with onFail(3).
		if (context != null) {
			SdkSession.context = context.getApplicationContext();
			CloudLogger.setContext(context.getApplicationContext());
			LPS.setContext(context.getApplicationContext());
		}
		
		RKCloudLog.d(TAG, "-----------------init sdk--begin------------------------" + "sdk_ver : " + "3.0.1");
		SdkConfig.getInstance().init(SdkSession.context);
		synchronized (listenerRegistered) {
			if (!listenerRegistered.get()) {
				listenerRegistered.set(true);
				LPS.registerNPSMessageListener("vnd.android.calvodor.lps/rongkebasecloud", new PushListener());
			}
		}
		
		// All four arguments are required; userName is lower-cased and trimmed below, e.g. "
		// Alice" becomes "alice".
		if (null != context && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) && null != initCallBack) {
			// 处理userName 
			final String userNameStr = userName.toLowerCase(Locale.US).trim();
			
			// 校验当前进程是否为应用主进程
			ActivityManager am = (ActivityManager) SdkSession.context.getSystemService(Context.ACTIVITY_SERVICE);  
		    List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();  
		    boolean isProcessStarted = false;
		    String pkgN = SdkSession.context.getPackageName();  
		    int curpid = android.os.Process.myPid();  
		    // Passes only when a running process has our pid and a name equal to the package name,
		    // which is the default process name; in a process with another name init returns
		    // without calling the callback.
		    for(ActivityManager.RunningAppProcessInfo appProcess : list){  
		        if(appProcess.pid == curpid && pkgN.equals(appProcess.processName)) {  
		        	isProcessStarted = true;
		            break;  
		        }  
		    }  
		    
		    // 当前应用进程没有启动，忽略执行动作
			if (!isProcessStarted) {
				RKCloudLog.w(TAG, "init sdk--Application on start by Other service, ingore. ");
				return;
			}
			
			String appKey = DeviceInfo.getAppKey(context);
			if (TextUtils.isEmpty(appKey)) {
				initCallBack.onFail(RKCloudBaseErrorCode.BASE_APP_KEY_AUTH_FAIL);
				RKCloudLog.w(TAG, "init sdk--Unable to get the sdk key.");
				return;
			}

			// 处于正在初始化，直接返回
			if (SdkSession.state == SessionState.PROGRESSING) {
				RKCloudLog.w(TAG, "init sdk--RKCloud is Progressing, so return.");
				return;
			}
			
			// 处于初始化成功状态，判断帐号是否变化，如果相同则直接回调； 如果不同则先执行unInit，再执行初始化
			if (SdkSession.state == SessionState.READY) {
				RKCloudLog.w(TAG, "init sdk--RKCloud has been initialized.");
				String lastUserName = null;
				if (null != storage) {
					lastUserName = storage.get("key_user_name", "");
				} else {
					lastUserName = "";
				}

				// Case-insensitive match against the stored name: the same user gets onSuccess at
				// once, another user first has the session torn down by unInit and then continues
				// as a fresh init.
				if (lastUserName.equalsIgnoreCase(userNameStr)) {
					initCallBack.onSuccess();
					RKCloudLog.w(TAG, "init sdk--RKCloud has been success, so return.");
					return;
				} else {
					RKCloudLog.d(TAG, "init sdk" + "--username changed, so exeute unInit function, and name before: " + lastUserName + ", after: " + userNameStr);
					unInit();
				}
			}

			RKCloudLog.d(TAG, "-----------------init sdk--begin[2]------------------------");
			RKCloudLog.d(TAG, "init sdk--context=" + SdkSession.context);
			// 注册回调
			SdkSession.initCallBack = initCallBack;

			// 数据组件初始化
			storage = SharedStorage.getInstance();
			// storage and apiClient must be set before resultListener, offlineInit and the getters
			// use them.
			apiClient = ApiClient.getInstance();
			// 初始化消息分发器
			MessageDispatcher.getInstance();

			// 如果session不为空，则设置用户名；保存的是其他帐号的session时，清除旧帐号数据，按首次初始化处理
			String sessionTmp = storage.get("key_user_session", "");
			// A saved session that belongs to another user is discarded with storage.release, and
			// init then goes down the first-login path.
			if (!TextUtils.isEmpty(sessionTmp) && !storage.get("key_user_name", "").equalsIgnoreCase(userNameStr)) {
				storage.release();
				sessionTmp = "";
			}
			if (!TextUtils.isEmpty(sessionTmp)) {
				SdkSession.userName = storage.get("key_user_name", "");
			}
			
			SdkSession.appKey = appKey;

			String packageName = DeviceInfo.getPackageName(context);
			String osName = DeviceInfo.getOsName();
			String osVersion = DeviceInfo.getOsVersion();
			String factory = DeviceInfo.getManufacturer();
			String model = DeviceInfo.getDeviceModel();
			String version = "3.0.1";
			String pushProtocol = getSupportedTypesString();
			RKCloudLog.d(TAG, String.format("init sdk--userName=%s pwd=%s package=%s OsName=%s OsVersion=%s Manufacturer=%s DeviceModel=%s RKCloudType=%s"
					, userNameStr, "******", packageName, osName, osVersion, factory, model, pushProtocol));
			
			// 设置当前状态
			state = SessionState.PROGRESSING;

			// 设置适配器中的函数回调
			MessageHandler.getInstance().setResultListener(resultListener);

			// 执行初始化 [1]如果是首次初始化，需要请求服务获取最新的session
			if (TextUtils.isEmpty(sessionTmp)) {
				// First login: nothing is reported until the reply reaches resultListener.
				apiClient.getProfile(appKey, userNameStr, password, packageName, osName, osVersion, version,
						factory, model, pushProtocol);
			} 
			// [2]如果是非首次初始化，先使用本地保存的session离线初始化，再请求服务更新
			else {
				// offlineInit reports success here since the stored session is non-empty, then the
				// refresh request sends the stored token, which is empty if none was received.
				SdkSession.offlineInit();
				SdkConfig.getInstance().refresh();
				String token = storage.get("key_new_xiaomi_registerid", "");
				apiClient.getProfileWithMid(sessionTmp, appKey, userNameStr, password, packageName, osName, osVersion, version,
						factory, model, pushProtocol, token);
			}
			RKCloudLog.d(TAG, "-----------------init sdk--end------------------------");
		}
		else {
			if (null != initCallBack) {
				// 3 is the code for missing arguments; with no callback the failure is only
				// logged.
				initCallBack.onFail(3);		// 参数为空	
			}
			RKCloudLog.w(TAG, "init sdk--some params are empty.");
		}
	}

	/**
	 * 释放内存操作，具体有如下操作:
	 * <br>1> 释放缓存变量 
	 * <br>2> 关闭HTTP请求handler	
	 */
	public static void unInit() {
		// A second call while IDLE does nothing, so unInit and handleFatalError can be called
		// repeatedly.
		if (state == SessionState.IDLE) {
			RKCloudLog.w(TAG, "-----------------sdk unInit----but status was idle-------------------");
			return;
		}
		
		// IDLE is set before the clients shut down, so PushListener and isInitialized stop
		// treating the session as live first.
		state = SessionState.IDLE;
		RKCloudLog.w(TAG, "-----------------sdk unInit-----------------------");

		/* 释放配置模块 */
		if (null != storage) {
			storage.release();
		}
		/* 关闭Http线程 */
		if (null != apiClient) {
			apiClient.shutdown();
		}
		
		/* 释放LPS推送模块 */
		lps.unInit();
		
		/* 取消远程日志监听 */
		if((null != context) && (null != remoteLogReceiver)) {
			// Skipped when init never set a context, since unregistering needs one.
			setRemoteLogEnabled(false);
		}
		
		/* 重置初始化变量 */
		session = "";
		SdkSession.userName = "";
		SdkSession.password = "";
		uid = "";
		
		/* 重置配置信息 */
		SdkConfig.getInstance().reset();
	}

	public static void setUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack callBack) {
		MessageHandler.getInstance().registerUserMsgCallback(callBack);
	}
	
	/** 注册各种消息类型的回调 */
	public static void setMessageCallBack(int type, RKCloud.MessageCallBack callBack) {
		// One callback per type: a later registration replaces the earlier one, and null removes
		// it.
		if (null == callBack) {
			callbacks.remove(type);
			return;
		}
		callbacks.put(type, callBack);
	}

	/** 注册系统错误回调消息 */
	public static void setFatalExceptionCallBack(final RKCloudFatalExceptionCallBack fatalCallBack) {
		SdkSession.fatalCallBack = fatalCallBack;
	}

	/** 获取错误码，执行对应错误处理方法 */
	public static synchronized void handleFatalError(int resultCode) {
		// 先执行反初始化
		SdkSession.unInit();

		// unInit always runs, but the callback fires once until a GET_PROFILE success reply or a
		// parsed refresh reply clears the flag; INVALID_SESSION is reported as 1 and any other
		// code, e.g. ACCOUNT_OR_PWD_ERROR, as 2.
		if(null != fatalCallBack) {
			if (!fatalErrorReported) {
				//  错误回调
				fatalCallBack.onRKCloudFatalException(resultCode == ResponseCode.INVALID_SESSION ? 1 : 2);
				fatalErrorReported = true;
			} else {
				RKCloudLog.w(TAG, "session error is callback");
			}
		}
	}

	/** 获取初始化状态 */
	public static boolean isInitialized() {
		// Only READY counts; IDLE and PROGRESSING both read as not initialized.
		return state == SessionState.READY;
	}

	/** 获取HTTP客户端设置 */
	public static HttpHost getHttpHost() {
		// Returns null until init has created apiClient.
		return apiClient != null ? apiClient.getCustomHost() : null;
	}

	/** 获取当前会话session */
	public static String getSession() {
		return SdkSession.session;
	}

	/** 获取当前会话用户名 */
	public static String getUserName() {
		return userName;
	}

	/** 获取当前会话用户密码 */
	public static String getPassword() {
		return password;
	}

	/** 获取用户UID */
	public static String getUid() {
		return SdkSession.uid;
	}

	/** 获取当前用户能创建的最大群组数量 */
	public static int getGroupMax() {
		// A positive field wins, then a positive stored value, then 50; e.g. a reply without
		// groupmax leaves both at 0 and 50 is returned.
		if (groupMax > 0) {
			return groupMax;
		}
		int groupNum = (null!=SdkSession.storage)? SdkSession.storage.get("key_user_group_max", 0): 0;
		return (groupNum > 0) ? groupNum : 50;
	}

	/** 获取群组内最大人员数量 */
	public static int getAttendMax() {
		// Same fallback order as getGroupMax, ending at 100.
		if (attendMax > 0) {
			return attendMax;
		}
		int attendeeNum = (null!=SdkSession.storage) ? SdkSession.storage.get("key_user_attend_max", 0):0;
		return (attendeeNum > 0) ? attendeeNum : 100;
	}

	/** 获取附件文件大小的最大值 */
	public static long getMediaSizeMax() {
		// Same fallback order, ending at 2 * 1024 * 1024 = 2097152 bytes.
		if (mediaSizeMax > 0) {
			return mediaSizeMax;
		}
		long mmsSizeNum = (null!=SdkSession.storage)? SdkSession.storage.get("key_mediafile_size_max", 0L) : 0L;
		return (mmsSizeNum > 0) ? mmsSizeNum : 2 * 1024 * 1024;
	}

	/** 获取音频多媒体消息最大录制时长 */
	public static int getAudioDurationMax() {
		// Same fallback order, ending at 60.
		if (audioDurationMax > 0) {
			return audioDurationMax;
		}
		int durationNum = (null!=SdkSession.storage)? SdkSession.storage.get("key_duration_audiomms_max", 0) : 0;
		return (durationNum > 0) ? durationNum : 60;
	}

	/** 获取视频多媒体消息最大录制时长 */
	public static int getVideoDurationMax() {
		// Same fallback order, ending at 10.
		if (videoDurationMax > 0) {
			return videoDurationMax;
		}
		int durationNum = (null!=SdkSession.storage)? SdkSession.storage.get("key_duration_videomms_max", 0) : 0;
		return (durationNum > 0) ? durationNum : 10;
	}

	/** 获取撤回消息的超时时间值 */
	public static long getRevokeTimeout() {
		// The field starts at 120 and only drops to 0 when a reply lacks revinter or sends 0, in
		// which case storage and then 120 are used.
		if (revokeTimeout > 0) {
			return revokeTimeout;
		}
		long timeoutNum = (null!=SdkSession.storage)? SdkSession.storage.get("key_revoke_message_timeout", 0L) : 0L;
		return (timeoutNum > 0) ? timeoutNum : 120;
	}
	
	/** 获取是否支持漫游消息 */
	public static boolean isSupportHistory() {
		// False until a profile reply sets it; offlineInit does not restore it.
		return supportHistory;
	}

	/** 获取消息回调集合 */
	static HashMap<Integer, RKCloud.MessageCallBack> getCallbacks() {
		// Returns the live map itself, so changes made through it affect the callbacks that
		// setMessageCallBack manages.
		return callbacks;
	}

	/** 将支持的消息类型拼接为逗号分隔的字符串 */
	private static String getSupportedTypesString() {
		// Each value is appended with a comma and the last comma removed; a set holding 1, 5 and 9
		// gives "1,5,9", and an empty set gives "".
		Object[] all = supportedTypes.toArray();
		if ((all == null) || (all.length == 0)) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (Object t : all) {
			sb.append(String.valueOf(t)).append(",");
		}
		sb.deleteCharAt(sb.length() - ",".length());
		return sb.toString();
	}

	
	/** 初始化回调通知 */
	private static void notifyInitResult(int resultCode) {
		// With no callback registered the result is dropped.
		if (null != initCallBack) {
			// 初始化成功
			if (resultCode == 0) {
				initCallBack.onSuccess();
			} else {
				// 回调错误结果
				initCallBack.onFail(resultCode);
			}
		}
	}

	/**
	 * 收到token回调，表示当前应用获取token信息成功 
	 * @param  token 	    token信息
	 */
	public static void onPushTokenReceived(String token) {
		// Needs init to have set storage. A token that is empty or equal to the last registered
		// one is ignored; a new one is stored and sent at once when READY, otherwise the next init
		// sends it with its refresh request.
		RKCloudLog.i(SdkSession.TAG, "recive token : " + token);
		if(!TextUtils.isEmpty(token)
				&& !token.equals(storage.get("key_last_xiaomi_registerid", ""))) {
			
			storage.put("key_new_xiaomi_registerid", token); 
			if (SdkSession.state == SessionState.READY) {
				String packageName = DeviceInfo.getPackageName(context);
				String osName = DeviceInfo.getOsName();
				String osVersion = DeviceInfo.getOsVersion();
				String factory = DeviceInfo.getManufacturer();
				String model = DeviceInfo.getDeviceModel();
				String version = "3.0.1";
				String pushProtocol = getSupportedTypesString();
				apiClient.getProfileWithMid(session, appKey, userName, password, packageName, osName, osVersion, version,
						factory, model, pushProtocol, token);
			}
		}
	}
	
	/**
	 * 设置配置项
	 * @param key
	 * @param value
	 */
	public static void putSetting(String key, String value) {
		// Settings go straight to SdkConfig and do not depend on the session state.
		SdkConfig.put(key, value);
	}
}
