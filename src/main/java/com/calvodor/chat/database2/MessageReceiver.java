/*
 * Turns raw message strings pushed by RKCloud into stored chat messages, status changes and group
 * updates. Each string is parsed, and runs of ordinary messages (types MMS and GMG) are buffered
 * so processMsgBatch can store them together. Before a notice that touches stored data, the buffer
 * is flushed, so the database sees events in arrival order. Notices update rows through
 * ChatDbManager and ChatManagerImpl and fire the group or message callbacks. Groups found missing
 * or stale collect in the static ChatManagerImpl.groupsToSync list, which is synced and emptied
 * once at the end of each call.
 */
package com.calvodor.chat.database2;

import android.content.ContentValues;
import android.text.TextUtils;

import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.message.ChatMessage;
import com.calvodor.chat.message.GroupChatMessage;
import com.calvodor.chat.message.GroupCreateMessage;
import com.calvodor.chat.message.GroupJoinMessage;
import com.calvodor.chat.message.GroupLeaveMessage;
import com.calvodor.chat.message.GroupUpdateMessage;
import com.calvodor.chat.message.MessageSettingMessage;
import com.calvodor.chat.message.MultimediaMessage;
import com.calvodor.chat.message.MessageReadReceipt;
import com.calvodor.chat.message.MessageReadRequest;
import com.calvodor.chat.message.OfflineDataRequest;
import com.calvodor.chat.message.MessageRevokeMessage;
import com.calvodor.chat.message.GroupTransferMessage;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收发往客户端的消息
 * 
 */
public final class MessageReceiver implements RKCloud.MessageCallBack {

    /** 本类名称 */
    private String            tag = getClass().getSimpleName();

    /** 数据库 */
    private final ChatDbManager   chatStore;

    /** 群组管理接口实现类 */
    private final ChatManagerImpl chatManager;

    /**
     * 构造函数
     * 
     * @param chatManager 群组管理接口实现类
     * @param smsStore 存储类，该类必须在之前创建
     */
    MessageReceiver(ChatManagerImpl chatManager, ChatDbManager smsStore) {
        this.chatManager = chatManager;
        chatStore = smsStore;
    }

    @Override
    public void onMessageReceive(ArrayList<String> msgList) {
        // Null or empty input returns without touching the database or the group sync list.
        if (msgList == null || msgList.size() <= 0) {
            return;
        }
        // The batch is processed from this copy, so later changes to the caller's list do not
        // affect it.
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(msgList);
        processReceivedMsgs(list);
    }

    /**
     * 对所有收到的消息进行逐一处理
     * 
     * @param msgList 消息数据列表
     */
    private synchronized void processReceivedMsgs(List<String> msgList) {
        // synchronized so that batches run one after another; the static
        // ChatManagerImpl.groupsToSync is filled and then cleared within one call.
        if (msgList.size() == 0) {
            return;
        } else {
            RKCloudLog.d(tag, "processReceivedMsgs--begin");
        }

        final long beginTime = System.currentTimeMillis();

        ChatMessage parseRet = null;
        RKCloudChatBaseMessage tmpChatBaseMsg = null;

        // Buffer of consecutive MMS and GMG messages. It is flushed and cleared before each notice
        // handled below except GUP, and once more after the loop.
        List<ChatMessage> multimediaMsgs = new ArrayList<ChatMessage>(msgList.size());
        for (String msg : msgList) {
            // Strings that parse to null are skipped without any log.
            parseRet = ChatMessage.parse(msg);
            if (parseRet == null) {
                continue;
            }

            String msgType = parseRet.getType();

            // 收到的消息当中如果有普通消息，则一次性处理；如果遇到通知类消息，则必须马上处理数据库相关的操作！
            if ("MMS".equals(msgType) || "GMG".equals(msgType)) {
                multimediaMsgs.add(parseRet);

            } else if ("MRV".equals(msgType)) { // 消息已接收
                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();

                MessageReadRequest mrv = (MessageReadRequest) parseRet;

                String serialNum = mrv.messageId;
                RKCloudLog.d(tag, "processMRV--begin");
                tmpChatBaseMsg = chatStore.queryChatMsgBySerialNum(serialNum);
                // 更新数据库
                if (tmpChatBaseMsg != null
                        && (tmpChatBaseMsg.getStatus() != RKCloudChatBaseMessage.MSG_STATUS.READED)) {
                    // A delivery receipt only moves a message to RECEIVE_RECEIVED when it is not
                    // already READED, so a late receipt cannot demote a read message. Unknown
                    // serial numbers are ignored.
                    chatManager.updateMsgStatus(serialNum,
                            RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED, true);
                }
                RKCloudLog.d(tag, "processMRV--end");
            } else if ("MRD".equals(msgType)) { // 消息已阅读
                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();

                MessageReadReceipt mrd = (MessageReadReceipt) parseRet;
                String serialNum = mrd.messageId;
                RKCloudLog.d(tag, "processMRD--begin");

                tmpChatBaseMsg = chatStore.queryChatMsgBySerialNum(serialNum);
                // 更新数据库
                if (tmpChatBaseMsg != null) {
                    // A read receipt sets READED whenever the message exists, whatever its current
                    // status.
                    chatManager.updateMsgStatus(mrd.messageId, RKCloudChatBaseMessage.MSG_STATUS.READED, true);
                }
                RKCloudLog.d(tag, "processMRD--end");
            } else if ("MCS".equals(msgType)) { // 阅后即焚自定义回执设置
                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();

                MessageSettingMessage mcs = (MessageSettingMessage) parseRet;
                String serialNum = mcs.settingId;

                RKCloudLog.d(tag, "processMCS--begin");
                tmpChatBaseMsg = chatStore.queryChatMsgBySerialNum(serialNum);
                if (tmpChatBaseMsg != null) {
                    ContentValues values = new ContentValues();
                    // custom_receipt is only written for a message already stored. A setting for
                    // an unknown serial number is dropped.
                    values.put("custom_receipt", mcs.settingValue);
                    // 更新数据库
                    chatStore.updateChatMsg(serialNum, values);
                }
                RKCloudLog.d(tag, "processMCS--end");
            } else if ("CMG".equals(msgType)) { // 群创建成功
                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();
                GroupCreateMessage cmg = (GroupCreateMessage) parseRet;

                String chatId = cmg.groupId;
                RKCloudLog.d(tag, "processCMG--begin");
                RKCloudChatBaseChat chatInfo = chatStore.queryChatBaseInfo(chatId);

                if (chatInfo != null) {
                    // 群名称、描述及提醒状态改变
                    if (chatInfo.mInfoLastSyncTime > 0) {
                        // Only groups whose details have been synced at least once
                        // (mInfoLastSyncTime above 0) are updated here. A stored but never-synced
                        // group gets no change and no callback.
                        ContentValues cv = new ContentValues();

                        if (!TextUtils.isEmpty(cmg.groupName)) {
                            cv.put("name", cmg.groupName);
                        }

                        if (!TextUtils.isEmpty(cmg.description)) {
                            cv.put("remark", cmg.description);
                        }

                        if (-1 != cmg.mask) {
                            // A mask of -1 leaves the reminder setting untouched. A mask of 0
                            // stores remind_status 1, and any other value stores 0; for example,
                            // mask 2 gives 0.
                            cv.put("remind_status", (0 == cmg.mask) ? 1 : 0);
                        }

                        chatStore.updateChatValues(chatId, cv);

                        if (null != chatManager.groupCallBack) { // 回调
                            if (!TextUtils.isEmpty(cmg.groupName)) {
                                // Each changed field fires both the generic and the typed
                                // onGroupInfoChanged, so a name and a description changed together
                                // produce four calls.
                                chatManager.groupCallBack.onGroupInfoChanged(chatId);
                                chatManager.groupCallBack.onGroupInfoChanged(chatId, RKCloudChatBaseChat.CHANGE_TYPE_GROUP_NAME);
                            }

                            if (!TextUtils.isEmpty(cmg.description)) {
                                chatManager.groupCallBack.onGroupInfoChanged(chatId);
                                chatManager.groupCallBack.onGroupInfoChanged(chatId, RKCloudChatBaseChat.CHANGE_TYPE_GROUP_DESCRIPTION);
                            }
                        }
                    }
                } else {
                    // A group with no stored info is queued for the sync that runs after the whole
                    // batch.
                    if (!ChatManagerImpl.groupsToSync.contains(cmg.groupId)) {
                        ChatManagerImpl.groupsToSync.add(cmg.groupId);
                    }
                }
                RKCloudLog.d(tag, "processCMG--end");
            } else if ("JMG".equals(msgType)) { // 群组加入成功
                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();

                GroupJoinMessage jmg = (GroupJoinMessage) parseRet;
                String chatId = jmg.groupId;
                RKCloudLog.d(tag, "processJMG--begin");
                // A null tip ends JMG handling: nothing is stored, no members change and nothing
                // is queued for sync.
                RKCloudChatBaseMessage tip = chatManager.buildJoinTip(chatId, jmg.inviter,
                        ChatUtils.splitToList(jmg.invitees), jmg.time);
                if (null != tip) {
                    // 存入数据库
                    chatStore.addChatMsg("GROUP", tip);
                    RKCloudChatBaseChat chatInfo = chatStore.queryChatBaseInfo(chatId);

                    if (null != chatInfo) { // 存在群组
                        // The 10-minute threshold is 600000 ms. A group last synced 700000 ms ago
                        // is queued; one synced 300000 ms ago is not. With mInfoLastSyncTime 0 the
                        // difference is the current time, so the group is always queued.
                        long timeDiff = System.currentTimeMillis() - chatInfo.mInfoLastSyncTime;
                        if (timeDiff >= (10 * 60 * 1000) && !ChatManagerImpl.groupsToSync.contains(chatId)) {
                            // 群信息超过10分钟未同步，则添加到同步列表
                            ChatManagerImpl.groupsToSync.add(chatId);
                        }

                        // 存在群详情
                        if (chatInfo.mInfoLastSyncTime > 0) {
                            // 直接更新数据库
                            chatStore.updateTotalUsersCount(chatId, jmg.groupUserCount);
                            // Member count and members are written only when details exist.
                            // Otherwise the tip is stored, no callback fires, and the group waits
                            // for the sync queued above.
                            chatStore.addGroupUsers(chatId, ChatUtils.splitToList(jmg.invitees));

                            if (null != chatManager.groupCallBack) { // 回调
                                chatManager.groupCallBack.onGroupInfoChanged(chatId);
                                chatManager.groupCallBack.onGroupInfoChanged(chatId, RKCloudChatBaseChat.CHANGE_TYPE_GROUP_POPULATION);
                                chatManager.groupCallBack.onGroupUsersChanged(chatId);
                            }

                            // 回调
                            if (null != chatManager.receivedMsgCallBack) {
                                chatManager.receivedMsgCallBack.onReceivedMsg(chatInfo, tip);
                            }
                        }
                    } else { // 不存在群组
                        if (!ChatManagerImpl.groupsToSync.contains(chatId)) {
                            // 群信息为空，则添加到同步列表
                            ChatManagerImpl.groupsToSync.add(chatId);
                        }
                    }
                }

                RKCloudLog.d(tag, "processJMG--end");

            } else if ("LMG".equals(msgType)) {
                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();

                GroupLeaveMessage lmg = (GroupLeaveMessage) parseRet;
                RKCloudChatBaseChat chatInfo = null;

                RKCloudLog.d(tag, "processLMG--begin");

                // Two cases remove the group locally. The first is that the current user was
                // removed by someone else, matched case-insensitively against
                // RKCloud.getUserName(). The second is that the group was dissolved.
                if ((RKCloudChatBaseChat.LEAVE_PASSIVE_TYPE == lmg.leaveType && lmg.leaver.equalsIgnoreCase(RKCloud
                        .getUserName()))
                        || RKCloudChatBaseChat.LEAVE_DISSOLVE_TYPE == lmg.leaveType) { // 踢出群 解散群
                    // The group leaves the sync list first, so the end-of-batch sync does not run
                    // for a group that is being deleted.
                    ChatManagerImpl.groupsToSync.remove(lmg.groupId);

                    // 群解散/踢出，移除聊天列表
                    long result = chatStore.deleteChatCompletely(lmg.groupId);
                    // onGroupRemoved fires only if the delete reported a positive result, so a
                    // group that is already gone produces no callback.
                    if (result > 0) {
                        if (null != chatManager.groupCallBack) {
                            chatManager.groupCallBack.onGroupRemoved(lmg.groupId, lmg.leaveType);
                        }
                    }

                    RKCloudLog.d(tag, "processLMG--end, reason:kicked from group or group has been dissolved. result="
                            + result);
                    continue;

                } else if (RKCloudChatBaseChat.LEAVE_ACTIVE_TYPE == lmg.leaveType || RKCloudChatBaseChat.LEAVE_PASSIVE_TYPE == lmg.leaveType) { // 其他成员退出或被移出
                    // Another member left or was removed. A group with no stored info is taken off
                    // the sync list and skipped, with no tip stored.
                    chatInfo = chatStore.queryChatBaseInfo(lmg.groupId);
                    if (null == chatInfo) {
                        ChatManagerImpl.groupsToSync.remove(lmg.groupId);
                        RKCloudLog.d(tag, "processLMG--end, reason:group info is not exist.");
                        continue;
                    }

                    RKCloudChatBaseMessage tip = chatManager.buildLeaveTip(lmg.groupId, lmg.leaver, lmg.time);

                    if (null != tip) {

                        // 存入数据库
                        chatStore.addChatMsg("GROUP", tip);

                        // 更新群成员与总数
                        chatStore.updateTotalUsersCount(lmg.groupId, lmg.groupUserCount);
                        // The leaver is removed from the stored members, and the total count is
                        // written as sent rather than recomputed.
                        chatStore.deleteGroupUsers(lmg.groupId, new String[] { lmg.leaver });

                        long timeDiff = System.currentTimeMillis() - chatInfo.mInfoLastSyncTime;
                        if (timeDiff >= (10 * 60 * 1000) && !ChatManagerImpl.groupsToSync.contains(lmg.groupId)) {
                            // 群信息超过10分钟未同步，则添加到同步列表
                            ChatManagerImpl.groupsToSync.add(lmg.groupId);
                        }

                        if (null != chatManager.groupCallBack) {
                            chatManager.groupCallBack.onGroupInfoChanged(lmg.groupId);
                            chatManager.groupCallBack.onGroupInfoChanged(lmg.groupId, RKCloudChatBaseChat.CHANGE_TYPE_GROUP_POPULATION);
                            chatManager.groupCallBack.onGroupUsersChanged(lmg.groupId);
                        }

                        // 回调
                        if (null != chatManager.receivedMsgCallBack) {
                            chatManager.receivedMsgCallBack.onReceivedMsg(chatInfo, tip);
                        }
                    }
                }

                RKCloudLog.d(tag, "processLMG--end");

            } else if ("GUP".equals(msgType)) {// 群信息已变更
                // GUP does not flush the buffer because it only queues the group. The update
                // itself happens in the sync after the batch.
                GroupUpdateMessage gup = (GroupUpdateMessage) parseRet;

                if (!ChatManagerImpl.groupsToSync.contains(gup.groupId)) {
                    ChatManagerImpl.groupsToSync.add(gup.groupId);
                }

            } else if ("MSR".equals(msgType)) {
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();

                MessageRevokeMessage msr = (MessageRevokeMessage) parseRet;

                tmpChatBaseMsg = chatStore.queryChatMsgBySerialNum(msr.getRevokedId());
                if (null != tmpChatBaseMsg) { // 只执行已存在的消息
                    // The revoke applies only to a stored message. Its status is set on the
                    // in-memory copy and then written through updateMsgStatus.
                    tmpChatBaseMsg.mStatus = RKCloudChatBaseMessage.MSG_STATUS.MESSAGE_REVOKE;

                    chatManager.updateMsgStatus(tmpChatBaseMsg.mMsgSerialNum, tmpChatBaseMsg.mStatus, true);
                    // The return value of getUnreadBoundaryMsgId is not used here.
                    chatManager.getUnreadBoundaryMsgId(tmpChatBaseMsg.getChatId());

                    if (null != chatManager.receivedMsgCallBack) {
                        chatManager.receivedMsgCallBack.onMsgHasChanged(msr.getRevokedId());
                    }

                }
            } else if ("TRG".equals(msgType)) { // 群创建者转让

                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();
                GroupTransferMessage trg = (GroupTransferMessage) parseRet;

                RKCloudLog.d(tag, "processTRG--begin");
                // The creator is changed only for a group already stored. A transfer for an
                // unknown group is ignored and not queued for sync.
                RKCloudChatBaseChat cbc = chatStore.queryChatBaseInfo(trg.groupId);
                if (cbc != null) {
                    chatStore.updateCreater(trg.groupId, trg.groupCreator);
                    if (null != chatManager.groupCallBack) {
                        chatManager.groupCallBack.onGroupInfoChanged(trg.groupId);
                        chatManager.groupCallBack.onGroupInfoChanged(trg.groupId, RKCloudChatBaseChat.CHANGE_TYPE_GROUP_TRANSFER);
                    }
                }
                RKCloudLog.d(tag, "processTRG--end");
            } else if ("ODR".equals(msgType)) { // 离线数据请求

                // 先处理完前面的普通消息
                processMsgBatch(multimediaMsgs);
                multimediaMsgs.clear();
                OfflineDataRequest odr = (OfflineDataRequest) parseRet;
                RKCloudLog.d(tag, "processODR--begin");
                // Marks the chat's messages read, then reports one serial number taken from
                // queryChatMsgs(chatId, 0L, 1). An empty result reports nothing, and an unknown
                // chat is ignored.
                if (chatStore.queryChatBaseInfo(odr.chatId) != null) {
                    chatManager.updateMsgsReadedInChat(odr.chatId);
                    if (chatManager.receivedMsgCallBack != null) {
                        List<RKCloudChatBaseMessage> list = chatStore.queryChatMsgs(odr.chatId, 0L, 1);
                        if (list.size() > 0) {
                            chatManager.receivedMsgCallBack.onMsgHasChanged(list.get(0).getMsgSerialNum());
                        }
                    }

                }
                RKCloudLog.d(tag, "processODR--end");
            }

        } // eof for

        // 处理剩余的普通消息
        if (multimediaMsgs.size() > 0) {
            // Messages after the last notice are stored here. Without this step the final run of
            // MMS and GMG messages would never be saved.
            processMsgBatch(multimediaMsgs);
        }

        // 所有消息处理完再逐一同步相关群信息
        for (String item : ChatManagerImpl.groupsToSync) {
            // Each queued group is synced once, after every message in the batch has been applied.
            // The list is then cleared, so the next call starts empty.
            chatManager.syncGroupInfo(item);
        }
        ChatManagerImpl.groupsToSync.clear();

        final long totalTime = System.currentTimeMillis() - beginTime;
        RKCloudLog.d(tag, String.format("processReceivedMsgs--total time=%dms", totalTime));

        RKCloudLog.d(tag, "processReceivedMsgs--end");
    }

    /**
     * 批量处理普通消息
     * 
     * @param msgList
     */
    private void processMsgBatch(List<ChatMessage> msgList) {
        // When the manager is not ready this returns without storing anything. Callers clear their
        // buffer anyway, so those messages are not stored by this class.
        if (!chatManager.isReady()) {
            return;
        }

        // One message goes through addChatMsg and onReceivedMsg. Any other count goes through
        // batchAddChatMsgs and a single onReceivedMsgs call, including an empty buffer, which adds
        // nothing.
        if (1 == msgList.size()) { // 只有一条消息
            final ChatMessage parseRet = msgList.get(0);

            RKCloudChatBaseMessage baseMsg = null;
            if ("MMS".equals(parseRet.getType())) {
                baseMsg = ChatManagerImpl.buildMessage((MultimediaMessage) parseRet);
            } else if ("GMG".equals(parseRet.getType())) {
                baseMsg = ChatManagerImpl.buildGroupMessage((GroupChatMessage) parseRet);
            }

            if (null != baseMsg) {
                baseMsg.syncSl = parseRet.serialNumber;
                RKCloudChatBaseMessage chatMsg = baseMsg;
                RKCloudLog.d(tag, "processSingleMsg--begin");

                // 存入DB
                long longCount = chatStore.addChatMsg(chatMsg.mChatType, chatMsg);
                // A non-positive count means nothing was inserted. In that case no callback fires
                // and no thumbnail download starts.
                if (longCount > 0) {
                    RKCloudChatBaseChat chat = chatStore.queryChatBaseInfo(chatMsg.getChatId());
                    // 单聊
                    if ("SINGLE".equals(chatMsg.mChatType)) {
                        if (null != chatManager.receivedMsgCallBack) {
                            chatManager.receivedMsgCallBack.onReceivedMsg(chat, chatMsg);
                        }
                        // 群聊
                    } else if ("GROUP".equals(chatMsg.mChatType)) {
                        if (null == chat) {
                            // 群信息为空，则添加到同步列表
                            if (!ChatManagerImpl.groupsToSync.contains(chatMsg.mChatId)) {
                                ChatManagerImpl.groupsToSync.add(chatMsg.mChatId);
                            }
                        } else {
                            final long delta = System.currentTimeMillis() - chat.mInfoLastSyncTime;
                            if (delta >= (10 * 60 * 1000) && !ChatManagerImpl.groupsToSync.contains(chatMsg.mChatId)) {
                                // 群信息超过10分钟未同步，则添加到同步列表
                                ChatManagerImpl.groupsToSync.add(chatMsg.mChatId);
                            }

                            // A group message is reported only once the group's details have been
                            // synced. Before that it is stored but not reported here.
                            if (chat.mInfoLastSyncTime > 0) {
                                if (null != chatManager.receivedMsgCallBack) {
                                    chatManager.receivedMsgCallBack.onReceivedMsg(chat, chatMsg);
                                }
                            }
                        }
                    }

                    // 图片或视频 且没缩略图，立即下载缩略图
                    if (("IMAGE".equals(chatMsg.getType()) || "VIDEO"
                            .equals(chatMsg.getType()))
                            && TextUtils.isEmpty(chatMsg.mThumbPath) && // 缩略图为空
                            !chatManager.thumbDownloading.containsKey(chatMsg.mMsgSerialNum)) {
                        // The thumbnail download starts only for IMAGE or VIDEO messages with an
                        // empty thumbnail path whose serial number is not already in
                        // thumbDownloading.
                        chatManager.realDownMediaMMS(chatMsg, true, null);
                    }

                    RKCloudLog.d(tag, "processSingleMsg--end");
                }
            }
        } else { // 超过1条消息
            RKCloudLog.d(tag, "processMoreMsgs--begin, count=" + msgList.size());
            RKCloudChatBaseMessage item = null;

            // 按会话归类的消息，以及单聊和群聊不重复的会话ID
            Map<String, List<RKCloudChatBaseMessage>> msgs = new HashMap<String, List<RKCloudChatBaseMessage>>();
            // Chat IDs are collected once each per chat type, in first-seen order, and passed with
            // the grouped messages to batchAddChatMsgs.
            List<String> singleChatIds = new ArrayList<String>();
            List<String> groupChatIds = new ArrayList<String>();

            // 图片缩略图下载列表
            List<RKCloudChatBaseMessage> thumbList = new ArrayList<RKCloudChatBaseMessage>();

            // 将收到的消息按会话<chatId,messageList>来归类
            for (ChatMessage parseRet : msgList) {
                if ("MMS".equals(parseRet.getType())) {
                    item = ChatManagerImpl.buildMessage((MultimediaMessage) parseRet);
                } else if ("GMG".equals(parseRet.getType())) {
                    item = ChatManagerImpl.buildGroupMessage((GroupChatMessage) parseRet);
                }

                // item is reused across iterations. Every buffered message is MMS or GMG, so it is
                // reassigned on each pass.
                if (null != item) {
                    // 单聊
                    if ("SINGLE".equals(item.mChatType)) {
                        if (!singleChatIds.contains(item.mChatId)) {
                            singleChatIds.add(item.mChatId);
                        }
                        // 群聊
                    } else if ("GROUP".equals(item.mChatType)) {
                        if (!groupChatIds.contains(item.mChatId)) {
                            groupChatIds.add(item.mChatId);
                        }
                    }

                    // Messages are grouped per chat ID in arrival order. For example, messages for
                    // chats A, B, A give A with the first and third messages and B with the
                    // second.
                    if (!msgs.containsKey(item.mChatId)) {
                        msgs.put(item.mChatId, new ArrayList<RKCloudChatBaseMessage>(msgList.size()));
                    }
                    msgs.get(item.mChatId).add(item);

                    // 图片或视频 且没缩略图，立即下载缩略图
                    if ((("IMAGE".equals(item.getType()) || "VIDEO"
                            .equals(item.getType())) && TextUtils.isEmpty(item.mThumbPath))
                            && !chatManager.thumbDownloading.containsKey(item.mMsgSerialNum)) {
                        // Thumbnail candidates are collected now but downloaded only after the
                        // batch insert reports a positive count.
                        thumbList.add(item);
                    }
                }
            }

            // 批量存入数据库的所有消息
            long longCount = chatStore.batchAddChatMsgs(msgs, singleChatIds, groupChatIds);
            RKCloudLog.d(tag, "processMoreMsgs--realInsertMsgCount=" + longCount);
            // A total of 0 or less skips callbacks, sync checks and thumbnail downloads for the
            // whole batch.
            if (longCount <= 0) { // 消息重复，不处理
                return;
            }

            // 组装外部所需数据格式：所有会话信息、所有消息列表
            Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> chatMsgs = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();

            // 从数据库中查询该消息所关联的会话信息
            Map<String, RKCloudChatBaseChat> res = chatStore.queryChatsByIds(msgs.keySet());
            for (String chatId : msgs.keySet()) {
                // Group chats missing from the store, or synced 600000 ms or more ago, are queued
                // for sync. Single chats are never queued here.
                RKCloudChatBaseChat chat = res.get(chatId);
                // 群信息为空或者群信息超过10分钟未同步，则添加到同步列表
                if (groupChatIds.contains(chatId)
                        && (null == chat || (System.currentTimeMillis() - chat.mInfoLastSyncTime) >= (10 * 60 * 1000))) {
                    if (!ChatManagerImpl.groupsToSync.contains(chatId)) {
                        ChatManagerImpl.groupsToSync.add(chatId);
                    }
                }
                // Only chats that exist and are either not groups or already synced reach the
                // callback. Other chats stay stored but unreported in this call.
                if (null != chat && (!"GROUP".equals(chat.getChatType()) || chat.mInfoLastSyncTime > 0)) {
                    // 图片消息解析额外字段
                    if (msgs.get(chatId) != null && msgs.get(chatId).size() != 0) {
                        for (int i = 0; i < msgs.get(chatId).size(); i++) {
                            if (msgs.get(chatId).get(i) instanceof ImageMessage) {

                                try {
                                    // An image message's extension is read as JSON. Its ext value,
                                    // or an empty string when absent, replaces mExtension, and
                                    // width and height fill the image size. A missing width or
                                    // height throws after mExtension is already replaced, and the
                                    // message is still reported.
                                    JSONObject locationJson = new JSONObject(msgs.get(chatId).get(i)
                                            .getExtension());

                                    if (!TextUtils.isEmpty(locationJson.optString("ext"))) {
                                        msgs.get(chatId).get(i).mExtension = locationJson.optString("ext");
                                    } else {
                                        msgs.get(chatId).get(i).mExtension = "";
                                    }
                                    msgs.get(chatId).get(i).mImageWidth = locationJson.getInt("width");
                                    msgs.get(chatId).get(i).mImageHeight = locationJson.getInt("height");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    chatMsgs.put(chat, msgs.get(chatId));
                }
            }

            // 下载图片缩略图
            for (RKCloudChatBaseMessage baseMsg : thumbList) {
                // Downloads run for every collected thumbnail, including those in chats left out
                // of the callback.
                chatManager.realDownMediaMMS(baseMsg, true, null);
            }

            // 回调
            if (null != chatManager.receivedMsgCallBack) {
                // onReceivedMsgs gets one map from chat to its messages. The map is empty when no
                // chat qualified.
                chatManager.receivedMsgCallBack.onReceivedMsgs(chatMsgs);
            }
            RKCloudLog.d(tag, "processMoreMsgs--end");
        }
    }
}
