/*
 * Builds the SDK's HTTP requests (profile lookup, message acknowledgement, message fetch and
 * caller-supplied requests) and hands them to the shared RequestDispatcher. Profile requests go to
 * the default host and report back to MessageHandler, while ack and fetch requests go to the
 * custom host and report to MessageDispatcher. The singleton reads SdkSession's context, host and
 * port when it is first created. The static dispatcher is assigned only in the constructor, so
 * getInstance must run before sendWithType, sendSync or cancelRequests. setCustomHost must run
 * before fetchMessages, and shutdown clears that host again.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.message.MessageDispatcher;
import com.calvodor.sdkbase.message.MessageFetcher;
import com.calvodor.sdkbase.message.RequestKinds;
import com.calvodor.sdkbase.message.SdkSession;

import java.util.HashMap;

import org.apache.http.HttpHost;

public final class ApiClient {
	private String logTag = getClass().getSimpleName();
	private Context context;

	/**
	 * Fixed once in the constructor; later changes to SdkSession.host or port do not reach it.
	 */
	private HttpHost defaultHost; // 默认地址

	/**
	 * Null until setCustomHost runs; fetchMessages does nothing while it is null, and shutdown
	 * resets it to null.
	 */
	private HttpHost customHost; // server返回后，缓存的自定义地址

	private static ApiClient instance;

	/**
	 * 设置"host:port"形式的自定义地址
	 * 
	 * @param host
	 */
	public final void setCustomHost(String host) {
		String [] hostArr = host.split(":");
		customHost = new HttpHost(hostArr[0], Integer.parseInt(hostArr[1]));
	}

	public final HttpHost getCustomHost() {
		return customHost;
	}

	/**
	 * Static and shared by the static send and cancel methods, but only set when the singleton is
	 * constructed.
	 */
	private static RequestDispatcher dispatcher = null;

	private ApiClient() {
		dispatcher = RequestDispatcher.getInstance(SdkSession.context);
		context = SdkSession.context;

		// Uses SdkSession's host and port when both are given. A port of zero or below falls back
		// to HttpHost's constructor without an explicit port. With no host at all, a built-in
		// address on port 8080 is used.
		if (!TextUtils.isEmpty(SdkSession.host)) {
			if (SdkSession.port > 0) {
				defaultHost = new HttpHost(SdkSession.host, SdkSession.port);
			} else {
				defaultHost = new HttpHost(SdkSession.host);
			}
		} else {
			defaultHost = new HttpHost("api.cloudservice.example", 8080);
		}
	}

	public static ApiClient getInstance() {
		if (instance == null) {
			// Created on the first call, reading SdkSession at that moment, so SdkSession.context
			// must already be set.
			instance = new ApiClient();
		}

		return instance;
	}

	/**
	 * 请求用户配置信息，结果由MessageHandler处理
	 */
	public final void getProfile(String buzKey, String userName, String pwd,
			String pkgName, String os, String osVer, String sdkVer, String ptype, String mac, String imei) {
		Request req = new Request(RequestKinds.GET_PROFILE, defaultHost,
				"/3.0/getProfile.do");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", buzKey);
		params.put("username", userName);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgName);
		params.put("os", os);
		params.put("osv", osVer);
		params.put("sdkver", sdkVer);
		params.put("mf", ptype);
		params.put("md", mac);
		params.put("cap", imei);

		// Credentials are also attached to the request through req.obj, separately from the
		// parameters sent to the server.
		HashMap<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("userName", userName);
		userInfo.put("pwd", pwd);

		req.obj = userInfo;
		req.params = params;
		// The result reaches MessageHandler.onThreadResponse, which passes it on to its
		// ResultListener.
		req.mHttpCallback = MessageHandler.getInstance();

        // 将请求接入请求队列RequestDispatcher
		dispatcher.enqueueRequest(req);
	}

	/**
	 * 请求用户配置信息（可带mid）
	 * @param sessionId 会话id
	 * @param buzKey 业务key
	 * @param userName 用户登录名
     * @param pwd 用户登陆密码
     * @param pkgName 应用包名
     * @param os 手机操作系统
     * @param osVer 操作系统版本号
     * @param sdkVer SDK版本号
     * @param ptype
     * @param mac
     * @param imei
     * @param mid 不为空时一并提交
	 */
	public final void getProfileWithMid(String sessionId, String buzKey,
			String userName, String pwd, String pkgName, String os,
			String osVer, String sdkVer, String ptype, String mac, String imei,
			String mid) {
		// This hits the same endpoint as getProfile but uses a different request kind and also
		// sends the session id as "ss".
		Request req = new Request(RequestKinds.GET_PROFILE_WITH_MID,
				defaultHost, "/3.0/getProfile.do");
		HashMap<String, String> params = new HashMap<String, String>();// 服务器载荷参数
		params.put("ss", sessionId);
		params.put("key", buzKey);
		params.put("username", userName);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgName);
		params.put("os", os);
		params.put("osv", osVer);
		params.put("sdkver", sdkVer);
		params.put("mf", ptype);
		params.put("md", mac);
		params.put("cap", imei);

		HashMap<String, String> userInfo = new HashMap<String, String>();
		// The "mid" key is added to both maps only when mid is non-empty, so null or "" sends no
		// mid at all.
		if (!TextUtils.isEmpty(mid)) {
			params.put("mid", mid);
			userInfo.put("mid", mid);
		}

		userInfo.put("userName", userName);
		userInfo.put("pwd", pwd);

		req.obj = userInfo;
		req.params = params;
		req.mHttpCallback = MessageHandler.getInstance();

		dispatcher.enqueueRequest(req);
	}

	/**
	 * 通知服务器，消息已经读取
	 * 
	 * @param lastMsgId
	 */
	public final void ackMessage(long lastMsgId) {
		// 这是报告有消息（信令）已经被读取
		Request req = new Request(RequestKinds.ACK_MESSAGE, customHost,
				"/3.0/ackMessage.do");
		req.params = new HashMap<String, String>();
		req.params.put("ss", SdkSession.getSession());
		// "sl" carries the id of the last message read, sent as a decimal string.
		req.params.put("sl", String.valueOf(lastMsgId));
		req.mHttpCallback = MessageDispatcher.getInstance(); // 消息回调

		dispatcher.enqueueRequest(req);
	}

	/**
	 * 从服务器获取消息
	 */
	public final void fetchMessages() {
		if (SdkSession.storage == null) {
			RKCloudLog.e(logTag,
					"getMessage do nothing, because config was null.");
			return;
		}

		if (customHost == null) {
			RKCloudLog.e(logTag,
					"getMessage do nothing, because apiHost was null.");
			return;
		}

		// Fetching resumes after the largest stored message id, or from 0 when none has been
		// stored yet.
		long lastMessageId = SdkSession.storage.getLong(
				"key_max_message_id", 0L);
		int fetchLimit = MessageFetcher.getInstance(context).getFetchLimit();

		Request req = new Request(RequestKinds.GET_MESSAGE, customHost,
				"/3.0/getMessage.do");
		req.params = new HashMap<String, String>();
		req.params.put("ss", SdkSession.getSession());
		req.params.put("sl", String.valueOf(lastMessageId));
		req.params.put("l", String.valueOf(fetchLimit));
		req.requesterId = "RKCLOUD_GET_MESSAGE";
		req.requestType = Request.RequestType.MESSAGE;
		req.mHttpCallback = MessageDispatcher.getInstance();

		// Goes through storeRequest, so the fetch is handed to MessageFetcher instead of the
		// executor queue used by the other requests.
		dispatcher.storeRequest(req);
	}

	// 模块退出
	public final void shutdown() {
		// With customHost cleared, fetchMessages stays inactive until setCustomHost is called
		// again.
		customHost = null;

		dispatcher.clear();
	}

	/**
	 * 带ptype异步发送请求
	 * @param req
	 * @param ptype
	 */
	public static void sendWithType(Request req, int ptype) {
		// Creates the parameter map when it is absent. The "ss" and "ptype" values then overwrite
		// any keys of the same name the caller already set.
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}

		req.params.put("ss", SdkSession.getSession());
		req.params.put("ptype", String.valueOf(ptype));

		dispatcher.enqueueRequest(req); // 请求入队列
	}

	/**
	 * 发送同步请求
	 * 
	 * @param req
	 * @return
	 */
	public static Result sendSync(Request req) {
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}

		req.params.put("ss", SdkSession.getSession());
		// The synchronous path always sends ptype "1" and blocks until the executor returns a
		// Result.
		req.params.put("ptype", "1");
		return dispatcher.executeSync(req);
	}

	/**
	 * 取消请求
	 * 
	 * @param tag
	 */
	public static void cancelRequests(String tag) {
		// Forwards the tag to RequestExecutor.abortRequest through the dispatcher.
		dispatcher.cancelByTag(tag);
	}
}
