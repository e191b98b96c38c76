/*
 * Plays two roles as a singleton. As the HTTP callback for profile requests, it forwards each
 * Result unchanged to a single ResultListener. As RKCloud's PPM message callback, it parses
 * incoming strings and keeps only PPM messages. It passes a single message's sender, content and
 * time to the user callback directly, and wraps two or more into one JSON array string.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;
import com.calvodor.sdkbase.message.BaseMessage;
import com.calvodor.sdkbase.message.PpmMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler implements HttpCallback, RKCloud.MessageCallBack {
	public interface ResultListener {
		void onResult(Result result);
	}

	private static final String TAG = MessageHandler.class.getSimpleName();
	private static MessageHandler instance = null;

	public static MessageHandler getInstance() {
		if (instance == null) {
			instance = new MessageHandler();
		}
		return instance;
	}

	/**
	 * 消息结果回调
	 */
	private ResultListener resultListener;

	private MessageHandler() {
	}

	/**
	 * Replaces any earlier listener; only one is held at a time.
	 */
	public final void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	private RKCloudReceivedUserDefinedMsgCallBack userMsgCallback;

	public final void registerUserMsgCallback(
			RKCloudReceivedUserDefinedMsgCallBack callback) {
		userMsgCallback = callback;
		// Registering the user callback also registers this handler with RKCloud for PPM messages,
		// so delivery begins only after this call.
		RKCloud.setMessageCallBack(RKCloudModelType.PPM, this);
	}

	@Override
	public void onThreadResponse(Result result) {
		// A listener must already be set before any profile request completes.
		resultListener.onResult(result);
	}

	@Override
	public void onThreadProgress(Progress progress) {

	}

	@Override
	public void onMessageReceive(ArrayList<String> msgs) {
		// Null or empty batches are ignored. Others are copied first, so changes the caller makes
		// to its list afterwards do not affect processing.
		if (msgs != null && msgs.size() > 0) {
			ArrayList<String> list = new ArrayList<String>();
			list.addAll(msgs);
			processReceivedMsgs(list);
		}
	}

	/**
	 * 处理消息，区分消息类型
	 * 
	 * @param msgs
	 */
	private synchronized void processReceivedMsgs(List<String> msgs) {
		// The method is synchronized, so batches arriving on different threads are processed one
		// at a time.
		int length = msgs.size();

		if (length == 0) {
			return;
		} else {// 把消息转换成json格式成个字符串，然后回调
			RKCloudLog.d(TAG, "processReceivedMsgs()--start");
			ArrayList<PpmMessage> ppmList = new ArrayList<PpmMessage>(
					length);

			BaseMessage baseMessage = null;
			for (String str : msgs) {
				// Strings that fail to parse, and messages of any other type, are dropped. For
				// example, three strings with one unparseable and one non-PPM leave one message,
				// which takes the single-message path.
				baseMessage = BaseMessage.parse(str);
				if (baseMessage == null) {
					continue;
				}

				if ("PPM".equals(baseMessage.getType())) {// PPM消息
					ppmList.add((PpmMessage) baseMessage);
				} else {
					continue;
				}
			}

			int msgNum = ppmList.size();
			if (msgNum > 0) {
				// 组合数据
				if (1 != msgNum) {// 处理多条消息
					// Each element is {"sender","content","time"}. An entry whose JSON building
					// throws is logged and left out, because it is appended only after all three
					// puts succeed.
					JSONArray jsonArr = new JSONArray();
					for (PpmMessage message : ppmList) {
						try {
							JSONObject data = new JSONObject();
							data.put("sender", message.sender);
							data.put("content", message.content);
							data.put("time", message.time);
							jsonArr.put(data);
						} catch (JSONException e) {
							RKCloudLog
									.e(TAG,
											"processReceivedMsgs()--create json array error, info="
													+ e.getMessage());
						}
					}

					// With no user callback registered, parsed messages are discarded rather than
					// kept.
					if (null != userMsgCallback) {
						userMsgCallback.onReceivedUserDefinedMsgs(jsonArr
								.toString());
					}
				} else {// 处理一条消息
					if (null != userMsgCallback) {
						PpmMessage message = ppmList.get(0);
						userMsgCallback.onReceivedUserDefinedMsg(
								message.sender, message.content, message.time);
					}
				}
			}
		}
	}
}
