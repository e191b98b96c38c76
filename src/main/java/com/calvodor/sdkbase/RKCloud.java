/*
 * Static entry point of the SDK, holding no state of its own beyond a log tag. Every public method
 * forwards to SdkSession or to its shared apiClient. Host, debug mode and callbacks are set
 * through here. init must run before the SDK is used, and isSDKInitSuccess reports whether it
 * succeeded. Asynchronous requests are tagged with an RKCloudModelType value that tells apiClient
 * which module they belong to. directChatRequest instead blocks and returns its Result.
 */
package com.calvodor.sdkbase;

import android.content.Context;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;
import com.calvodor.sdkbase.message.SdkSession;

import java.util.ArrayList;

import org.apache.http.HttpHost;

/**
 * SDK核心类
 */
public class RKCloud {
	private static final String logTag = RKCloud.class.getSimpleName();
	
	/**
	 * 获取Application的Context
	 * 
	 * @return 初始化传递的Context
	 */
	public static Context getContext() {
		// Reads the static context field straight from SdkSession, so it reflects whatever init
		// stored there.
		return SdkSession.context;
	}
	
	/**
	 * 设置IM服务器地址,部署项目有效
	 * 
	 * @param apiHost 服务器地址
	 * @param apiPort 服务器端口,如 "80"
	 */
	public static void setRootHost(String apiHost, int apiPort) {
		// Only stores the host and port in SdkSession; requests take them from there, and
		// getAPIHost returns them as an HttpHost.
		SdkSession.setHostAndPort(apiHost, apiPort);
	}
	

	/**
	 * 设置是否是开发模式,发布的时候需要注意设置为false
	 * 
	 * @param isDebug ture下打印sdk日志,用于debug时,false相反
	 */
	public static void setDebugMode(boolean isDebug) {
		// The flag lives in SdkSession, and getDebugMode reads the same value back.
		SdkSession.setDebug(isDebug);
	}
	
	/**
	 * 获取是否是开发模式
	 * 
	 * @return 返回当前模式是否是开发模式
	 */
	public static boolean getDebugMode() {
		return SdkSession.isDebug();
	}
	
	
	/**
	 * 设置日志捕获回调函数
	 * 
	 */
	public static void setRKCloudLogCallBack(RKCloudLogCallBack rkCloudLogCallBack) {
		SdkSession.setLogCallBack(rkCloudLogCallBack);
	}
	
	/**
	 * SDK必须在使用前进行初始化方可使用,调用方法RKCloud.init(), 
	 * 通过initCallBack判断初始化是否成功
	 * 
	 * @param context 传递全局的app context
	 * @param appKey 此APPID为开发者申请时分配的, 用于标识企业的唯一身份
	 * @param cloudKey 此KEY 为开发者申请时分配的, 用于手机端使用并对传递信息进行签名认证 
	 * @param initCallBack SDK初始化结果回调接口
	 */
	public synchronized static void init(Context context, String appKey, String cloudKey, InitCallBack initCallBack) {
		// The method is synchronized on the RKCloud class, so two threads calling init run one
		// after the other. The outcome arrives through initCallBack rather than a return value.
		SdkSession.init(context, appKey, cloudKey, initCallBack);
	}

	/**
	 * 取消对SDK的初始化，释放初始化中敷的资源
	 * 
	 */
	public static void unInit(){
		// Releases what init set up; calls that rely on SdkSession state should not follow it
		// until init runs again.
		SdkSession.unInit();
	}
	
	/**
	 * 设置应用业务服务收到用户自定义消息回调函数
	 * 
	 */
	public static void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack rkCloudReceivedUserDefinedMsgCallBack) {
		SdkSession.setUserDefinedMsgCallBack(rkCloudReceivedUserDefinedMsgCallBack);
	}
	
	/**
	 * 设置消息回调函数
	 * 
	 */
	public static void setMessageCallBack(int type, MessageCallBack rkCloudMsgCallBack) {
		// type selects which message kind the callback is registered for in SdkSession.
		SdkSession.setMessageCallBack(type, rkCloudMsgCallBack);
	}
	
	/**
	 * 设置致命问题回调接口
	 * 
	 */
	public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack rkCloudFatalExceptionCallBack) {
		SdkSession.setFatalExceptionCallBack(rkCloudFatalExceptionCallBack);
	}
	
	/**
	 * 获取当前SDK是否初始化成功
	 * 
	 * @return 已经初始化为true, 否则是false
	 */
	public static boolean isSDKInitSuccess() {
		return SdkSession.isInitialized();
	}
	
	/**
	 * 获取当前服务器
	 * 
	 */
	public static HttpHost getAPIHost() {
		return SdkSession.getHttpHost();
	}
	
	/**
	 * 获取当前登录用户名
	 * 
	 * @return 用户名字
	 */
	public static String getUserName() {
		return SdkSession.getUserName();
	}
	
	/**
	 * 获取当前登录用户的密码
	 * 
	 * @return 用户密码
	 */
	public static String getPwd() {
		return SdkSession.getPassword();
	}
	
	/**
	 * 获取用户Id
	 * 
	 * @return 用户Id
	 */
	public static String getUid() {
		return SdkSession.getUid();
	}
	
	/**
	 * 获取用户最大创建群个数
	 * 
	 * @return 最大创建群个数
	 */
	public static int getMaxNumOfCreateGroups() {
		return SdkSession.getGroupMax();
	}
	
	/**
	 * 获取用户最大群成员个数
	 * 
	 * @return 最大群成员个数
	 */
	public static int getMaxNumOfGroupUsers() {
		return SdkSession.getAttendMax();
	}
	
	/**
	 * 获取文件的最大大小
	 * 
	 * @return 文件最大大小
	 */
	public static long getMediaMmsMaxSize() {
		return SdkSession.getMediaSizeMax();
	}

	/**
	 * 设置小米推送IdAndAppKey
	 * 
	 * @param appId 小米推送appID
	 * @param appKey 小米推送appKey
	 */
	public static void setMiPushAppIdAndAppKey(String appId,String appKey) {
		// Both values are handed to SdkSession.putSetting as they are, with appId as the first
		// argument and appKey as the second.
		SdkSession.putSetting(appId, appKey);
	}


	/**
	 * 获取音频的最大长度
	 * 
	 * @return 音频最大长度
	 */
	public static int getAudioMmsMaxDuration() {
		return SdkSession.getAudioDurationMax();
	}
	
	/**
	 * 获取视频的最大长度
	 * 
	 * @return 视频最大长度
	 */
	public static int getVideoMmsMaxDuration() {
		return SdkSession.getVideoDurationMax();
	}
	
	/**
	 * 获取消息可撤回的有效时长[以发送时间为基点]
	 * 
	 * @return 有效
	 */
	public static long getRevokeMessageTimeout() {
		return SdkSession.getRevokeTimeout();
	}
	
	/**
	 * 获取是否支持消息漫游
	 * 
	 */
	public static boolean isSupportHistoryMessage() {
		return SdkSession.isSupportHistory();
	}
	
	/**
	 * 通用异步处理方法，处理后在回调函数中处理结果；
	 * 
	 * @param request
	 */
	public static void chatRequest(Request request) {
		// Returns at once; apiClient sends the request tagged as CHAT and delivers the result
		// through the request's callback.
		SdkSession.apiClient.sendWithType(request, RKCloudModelType.CHAT);
	}

	/**
	 * 直接同步发送Http请求，开发者调用，返回request结果；
	 * 
	 * @param request
	 */
	public static Result directChatRequest(Request request) {
		// Runs on the calling thread and blocks until the Result is ready, so it should not be
		// called where blocking is not allowed.
		return SdkSession.apiClient.sendSync(request);
	}
	

	/**
	 * MultiVoice相关消息、文件通道方法相关异步请求处理，处理后在回调函数中处理结果；
	 * 
	 * @param request
	 */
	public static void multiVoiceRequest(Request request) {
		// Same asynchronous path as chatRequest, tagged as MULTIVOICE.
		SdkSession.apiClient.sendWithType(request, RKCloudModelType.MULTIVOICE);
	}

	/**
	 * 音视频相关异步请求处理，处理后在回调函数中处理结果；
	 * 
	 * @param request
	 */
	public static void avRequest(Request request) {
		// Same asynchronous path, tagged as AV.
		SdkSession.apiClient.sendWithType(request, RKCloudModelType.AV);
	}
	
	/**
	 * 取消网络请求
	 * 
	 * @param requesterId 请求的类名
	 */
	
	public void abortHttpRequest(String requesterId){
		// Unlike the rest of the class this is an instance method, so it needs an RKCloud object.
		// It cancels the pending requests registered under requesterId.
		SdkSession.apiClient.cancelRequests(requesterId);
	}

	/**
	 * 消息回调接口定义，抛出上层
	 *
	 */
	public interface MessageCallBack{
		/**
		 * Receives the batch of user messages as one list per call.
		 */
		public void onMessageReceive(ArrayList<String> mAllRecvUserMsg);
	}

}
