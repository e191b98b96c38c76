/*
 * Routes push messages received as strings. A message starting with "NMN" carries a message number
 * after its first hyphen; it is compared with the highest numbers kept in SdkSession.storage and
 * may trigger a fetch through SdkSession.apiClient. Any other message has the form
 * "type,field,body", and its body is handed to the callback registered in SdkSession for that
 * type. The singleton's HttpCallback methods are empty, so responses routed to it are dropped.
 */
package com.calvodor.sdkbase.message;

import android.text.TextUtils;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageDispatcher implements HttpCallback {

    private final static MessageDispatcher instance = new MessageDispatcher();

    private MessageDispatcher(){

    }

    public static MessageDispatcher getInstance(){
        return instance;
    }

    @Override
    public void onThreadResponse(Result result) {
    }

    @Override
    public void onThreadProgress(Progress progress) {
    }

    public static void dispatchMessage(String message){
        // Nothing is processed until SdkSession.storage is set.
        if (SdkSession.storage == null || TextUtils.isEmpty(message)) {
            return;
        }

        RKCloudLog.d("BaseMessageManager", String.format("onReceivedMessage--begin--message=%s", message));

        // 处理消息
        if (message.startsWith("NMN")) {
            long maxMsgId = SdkSession.storage.getLong("key_max_message_id", 0);
            RKCloudLog.d("BaseMessageManager", "onReceivedMessage--maxMsgId=" + maxMsgId);
            long maxLpsMsgId = SdkSession.storage.getLong("key_max_lps_message_id", 0);
            RKCloudLog.d("BaseMessageManager", "onReceivedMessage--maxLPSId=" + maxLpsMsgId);

            // The number is the field after the first hyphen, so "NMN-42" gives 42.
            long receivedMsgId = Long.parseLong(message.split("-")[1]);
            RKCloudLog.d("BaseMessageManager", "onReceivedMessage--Received NMN number= " + receivedMsgId);

            // 先记录最新的lps消息号
            if (receivedMsgId > maxLpsMsgId) {
                RKCloudLog.d("BaseMessageManager", "onReceivedMessage--new LPS id > old LPS id");
                SdkSession.storage.putLong("key_max_lps_message_id", receivedMsgId);

                // 如果收到的消息号得消息大说明需要取消息
                if (receivedMsgId > maxMsgId) {
                    RKCloudLog.d("BaseMessageManager", "onReceivedMessage--new LPS id > old message id, so do get message");
                    SdkSession.apiClient.fetchMessages();
                } else {
                    RKCloudLog.d("BaseMessageManager", "onReceivedMessage--new LPS id <= old message id, so ignore");
                }
            } else {
                RKCloudLog.d("BaseMessageManager", "onReceivedMessage--new LPS id <= old LPS id, so ignore and return.");
                return;
            }

            RKCloudLog.d("BaseMessageManager", "onReceivedMessage--end");
            return;
        }


        int index = message.indexOf(",");
        if (index <= 0) {
            return;
        }

        int msgType = Integer.parseInt(message.substring(0, index));
        // Only types 0 to 3 are accepted.
        if (msgType < 0 || msgType > 3) {
            return;
        }

        HashMap<Integer, RKCloud.MessageCallBack> callbackMap = SdkSession.getCallbacks();
        if (callbackMap.get(msgType) != null) {
            // Example: "2,x,hello" gives type 2 and body "hello"; the middle field is skipped, the
            // body keeps any later commas, and a message with only one comma is dropped.
            index = message.indexOf(",", index + 1);
            if(index <= 0){
                return;
            }
            ArrayList<String> msgList = new ArrayList<String>();
            String msgBody = message.substring(index + 1);
            msgList.add(msgBody);
            callbackMap.get(msgType).onMessageReceive(msgList);
        }

        RKCloudLog.d("BaseMessageManager", "onReceivedMessage--end");

    }
}
