/*
 * Stores chats, their members, messages, drafts and per-chat sync markers in one SQLite database
 * per account. Callers get the single instance from getInstance, bind a database with
 * open(account), and then call the query and update methods until close releases it; most public
 * methods return an empty, zero or null result when no database is open. Each chat row keeps
 * last_msg_id, last_msg_createdtime and unread_count, and the message writers keep these in step
 * with rkcloud_chat_msgs. Deleting a message only sets _delete=1, so the readers that filter
 * _delete=0 skip it while lookups by id, serial or syn_sl still find it. Rows become objects
 * through column-index maps and factories that pick a subclass from the stored type string, and
 * most failures are logged and reported as -1, 0, null or an empty collection.
 */
package com.calvodor.chat.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.chat.AudioMessage;
import com.calvodor.chat.CustomMessage;
import com.calvodor.chat.FileMessage;
import com.calvodor.chat.GroupChat;
import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.LocalMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.SingleChat;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.TipMessage;
import com.calvodor.chat.VideoMessage;
import com.calvodor.chat.database.ChatDatabaseHelper;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only batchAddGroups and syncGroupUsers are synchronized; every other method uses the shared
 * database field without locking of its own.
 */
public class ChatDbManager {

    private static final String LOG_TAG = ChatDbManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and then kept for the life of the process; it holds the
     * Context passed on the very first call.
     */
    private static ChatDbManager instance = null;

    private Context context = null;

    private ChatDatabaseHelper dbHelper = null;

    /**
     * Set by open and cleared by close; nearly every public method treats null here as "not open"
     * and returns an empty, zero or null result without touching SQLite.
     */
    private SQLiteDatabase database = null;

    private ChatDbManager(Context context) {
        this.context = context;
    }

    /**
     * 获取数据库实例
     */
    public static ChatDbManager getInstance(Context context) {
        // Every call after the first returns the same object, whatever context it passes.
        if (null == instance) {
            instance = new ChatDbManager(context);
        }
        return instance;
    }

    /**
     * 关闭数据库
     */
    public final void close() {
        // The database is closed before its helper, and both fields are nulled, so a repeated
        // close does nothing and later calls see the store as not open.
        if (null != database) {
            database.close();
            database = null;
        }
        if (null != dbHelper) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * 打开数据库
     */
    public final void open(String userAccount) {
        // Each account gets its own helper; replacing the fields here does not close a database
        // opened earlier, so that database stays open unless close ran before this call.
        dbHelper = new ChatDatabaseHelper(context, userAccount);
        // getWritableDatabase lets the helper create or upgrade the schema on first use and throws
        // if the file cannot be opened; that exception reaches the caller with dbHelper already
        // replaced and database still holding its old value.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 获取数据库的引用
     */
    public final SQLiteDatabase getDatabase() {
        // Null before open and after close.
        return database;
    }

    /**
     * 清空所有聊天信息
     *
     * @return 成功返回1，失败返回-1，数据库未打开返回0
     */
    public final long clearAllChats() {
        // The result is 0 when no database is open, 1 on success, and -1 when a statement threw
        // and the whole transaction was rolled back.
        if (null == database) {
            return 0;
        }

        long result = -1;
        // All four statements share one transaction. If any of them throws, endTransaction runs
        // without setTransactionSuccessful and every change is undone, so drafts, message flags
        // and chat rows are never left half cleared.
        database.beginTransaction();
        try {
            // 删除所有草稿
            database.delete("rkcloud_chat_drafts", null, null);

            // 标记所有消息为删除
            ContentValues msgContent = buildDeleteValues();
            // A null where clause and null args update every message row. The rows are only
            // flagged, so the readers that filter _delete=0 skip them.
            database.update("rkcloud_chat_msgs", msgContent, null, null);

            // 删除所有单聊
            String whereChat = String.format("%s=?", "type");
            String[] whereChatValues = new String[]{"SINGLE"};
            // Single chats lose their rows entirely; group rows are kept so their synced name,
            // creator and member count survive a clear.
            database.delete("rkcloud_chat", whereChat, whereChatValues);

            // 更新所有群聊信息
            ContentValues convContent = new ContentValues();
            convContent.put("last_msg_id", 0);
            convContent.put("last_msg_createdtime", 0);
            convContent.put("unread_count", 0);
            // Zeroing last_msg_createdtime hides each group from queryAllChats and
            // queryAllUnReadCount, because both require that value to be above 0.
            database.update("rkcloud_chat", convContent, String.format("%s!=?", "type"),
                    new String[]{"SINGLE"});

            result = 1;
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "clearAllChatDatas -- execute error, info=" + e.getMessage());
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * 根据批量的chatId查询所有的chat的基本信息
     *
     * @param chatIds
     * @return ｛chatId（小写）：chat；｝
     */
    public final Map<String, RKCloudChatBaseChat> queryChatsByIds(Set<String> chatIds) {
        // A closed store, a null set or an empty set yields a new empty map, never null.
        if (null == database || null == chatIds || 0 == chatIds.size()) {
            return new HashMap<String, RKCloudChatBaseChat>();
        }

        // 查询会话信息，key=chat.chatId.toLow, value=chat
        Map<String, RKCloudChatBaseChat> result = null;
        List<String> chatIdsList = new ArrayList<String>();
        // Copying the set into a list fixes one iteration order, so the placeholders appended
        // below and the values in chatIdsArr stay in the same positions.
        chatIdsList.addAll(chatIds);
        if (chatIdsList.size() == 0) {
            return new HashMap<String, RKCloudChatBaseChat>();
        }

        String[] chatIdsArr = new String[chatIdsList.size()];

        StringBuffer chatsSql = new StringBuffer();
        chatsSql.append("SELECT * FROM rkcloud_chat WHERE chat_id IN(");

        int index = 0;
        // One '?' is appended per id and the id is stored at the matching index. For {"a","b","c"}
        // the text becomes "IN(?,?,?," and chatIdsArr becomes {a, b, c}.
        for (String item : chatIdsList) {
            chatsSql.append("?,");
            chatIdsArr[index++] = item;
        }
        // This removes the trailing comma before closing the list, giving "IN(?,?,?);" in the
        // three-id example. The set is known to be non-empty here, so the last character is always
        // a comma.
        chatsSql.deleteCharAt(chatsSql.length() - 1).append(");");

        Cursor chatCursor = null;
        try {
            chatCursor = database.rawQuery(chatsSql.toString(), chatIdsArr);
            if (null != chatCursor && chatCursor.getCount() > 0) {
                result = new HashMap<String, RKCloudChatBaseChat>(chatCursor.getCount());
                RKCloudChatBaseChat tempChat = null;
                Map<String, Integer> columnIndex = null;
                int chatIndex = 0;

                chatCursor.moveToFirst();
                while (!chatCursor.isAfterLast()) {
                    // Column positions are read once, from the first row, and reused for the
                    // remaining rows, since every row of one cursor has the same columns.
                    if (0 == chatIndex) {
                        columnIndex = buildChatColumnIndex(chatCursor);
                        chatIndex++;
                    }

                    tempChat = buildChatFromCursor(columnIndex, chatCursor);
                    // Keys are the chat ids lower-cased with Locale.US, so a stored id "AbC" is
                    // found under "abc", and callers must lower-case their own ids the same way
                    // before a lookup. A later row whose id differs only in case replaces the
                    // earlier entry.
                    result.put(tempChat.mChatId.toLowerCase(Locale.US), tempChat);
                    chatCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryChatInfosByChatIds -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != chatCursor) {
                chatCursor.close();
                chatCursor = null;
            }
        }

        // Null here covers both "no matching rows" and "the query threw"; in either case an empty
        // map is returned.
        if (null == result) {
            result = new HashMap<String, RKCloudChatBaseChat>();
        }
        return result;
    }

    /**
     * 查询所有的会话
     *
     * @return
     */
    public final List<RKCloudChatBaseChat> queryAllChats() {
        // The conversation list comes from one joined query that returns each chat row, the
        // message row its last_msg_id points to, and its draft if there is one.
        if (null == database) {
            return new ArrayList<RKCloudChatBaseChat>();
        }

        // 聊天窗口列表SQL
        StringBuffer sb = new StringBuffer();
        // Columns are read by position further down: 0 chat_id, 1 chat type, 2 name, 3 remark, 4
        // total_users_count, 5 unread_count, 6 is_top, 7 last_msg_createdtime, 8 last_msg_id, 9 to
        // 22 the message fields in the order listed, 23 draft content and 24 draft extension.
        // Reordering or adding a column here shifts every index used below.
        sb.append("SELECT a.chat_id,a.type,a.name,a.remark,a.total_users_count,a.unread_count,a.is_top,a.last_msg_createdtime,a.last_msg_id,");
        sb.append("b.msg_serialnum,b.type,b.content,b.status,b.direction,b.sender,b.extension,");
        sb.append("b.file_name,b.msg_time,b.file_size,b.file_path,b.duration,b.thumb_path,b.at_user,");
        // IFNULL turns a missing draft into an empty string, so the draft test below only has to
        // check for emptiness.
        sb.append("IFNULL(c.content,'') draftcontent,IFNULL(c.extension,'') draftext");

        sb.append(" FROM rkcloud_chat a LEFT OUTER JOIN rkcloud_chat_msgs b ON ");
        // Both joins are LEFT OUTER, so a chat with no matching message or no draft still yields
        // one row, with NULLs on that side. The message join does not test _delete, so it returns
        // whichever row last_msg_id names.
        sb.append("a.chat_id=b.chat_id AND a.last_msg_id=b._id LEFT OUTER JOIN rkcloud_chat_drafts c ON a.chat_id=c.chat_id");

        // A chat is listed only with a positive last activity time and a creator that is not
        // empty; a NULL creator also fails the comparison. Group rows created by addChatMsg carry
        // creator '' and stay hidden until a creator is saved for them.
        sb.append(" WHERE a.last_msg_createdtime>0 AND a.creater!=''");

        // Rows with a larger set_top_time come first, then the newer last message time, then the
        // higher last message id, and finally the newer chat creation time as the last
        // tie-breaker.
        sb.append(" ORDER BY a.set_top_time DESC,a.last_msg_createdtime DESC,a.last_msg_id DESC,a.created_time DESC;");

        Cursor cursor = null;

        List<RKCloudChatBaseChat> result = null;
        try {
            cursor = database.rawQuery(sb.toString(), null);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<RKCloudChatBaseChat>(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    /** 1、构造会话的基本信息 */
                    RKCloudChatBaseChat tempChat = null;
                    // Index 1 is the chat's own type, not the message type at index 10. Rows whose
                    // type is neither SINGLE nor GROUP are skipped and get no entry.
                    String chatType = cursor.getString(1);
                    if ("SINGLE".equals(chatType)) {
                        tempChat = new SingleChat();
                    } else if ("GROUP".equals(chatType)) {
                        tempChat = new GroupChat();
                    }

                    if (null != tempChat) {
                        tempChat.mChatId = cursor.getString(0);
                        tempChat.mChatName = cursor.getString(2);
                        tempChat.mGroupDescription = cursor.getString(3);
                        tempChat.mTotalUsersCount = cursor.getInt(4);
                        tempChat.mUnReadMsgCnt = cursor.getInt(5);
                        tempChat.mLastMsgCreatedTime = cursor.getLong(7);
                        tempChat.mIsTop = cursor.getInt(6);

                        /** 2、构造消息的对象 */
                        // (1)、草稿
                        String draftText = cursor.getString(23);
                        String draftExtension = cursor.getString(24);
                        // A non-empty draft takes the place of the last message in the list entry
                        // and is shown as an outgoing text by the current user that is still being
                        // sent. In this branch mLastMsgId is not assigned from the row.
                        if (!TextUtils.isEmpty(draftText)) {
                            TextMessage draftTextMessage = new TextMessage();
                            draftTextMessage.mContent = draftText;
                            draftTextMessage.mExtension = draftExtension;
                            draftTextMessage.mSender = RKCloud.getUserName();
                            draftTextMessage.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.SEND;
                            draftTextMessage.mStatus = RKCloudChatBaseMessage.MSG_STATUS.SEND_SENDING;
                            draftTextMessage.mIsDraft = true;
                            tempChat.mLastMsgObj = draftTextMessage;
                        } else {
                            // (2)、正常消息
                            long lastMsgId = cursor.getLong(8);
                            tempChat.mLastMsgId = lastMsgId;
                            // A last_msg_id of 0 means the chat has no message; the chat is still
                            // listed, with mLastMsgObj left unset.
                            if (lastMsgId > 0) {
                                // 根据消息类型，构造消息的对象
                                RKCloudChatBaseMessage tempMessage = null;
                                // When the join found no message row, this type is NULL, no
                                // subclass matches, and the chat keeps no message object.
                                String msgTypeStr = cursor.getString(10);
                                if ("TEXT".equals(msgTypeStr)) {
                                    tempMessage = new TextMessage();
                                } else if ("IMAGE".equals(msgTypeStr)) {
                                    tempMessage = new ImageMessage();
                                } else if ("AUDIO".equals(msgTypeStr)) {
                                    tempMessage = new AudioMessage();
                                } else if ("VIDEO".equals(msgTypeStr)) {
                                    tempMessage = new VideoMessage();
                                } else if ("FILE".equals(msgTypeStr)) {
                                    tempMessage = new FileMessage();
                                } else if ("CUSTOM".equals(msgTypeStr)) {
                                    tempMessage = new CustomMessage();
                                } else if ("LOCAL_TEXT".equals(msgTypeStr)) {
                                    tempMessage = new LocalMessage();
                                } else if ("TIP".equals(msgTypeStr)) {
                                    tempMessage = new TipMessage();
                                }

                                if (null != tempMessage) {
                                    tempMessage.mId = lastMsgId;
                                    tempMessage.mChatId = cursor.getString(0);
                                    tempMessage.mMsgSerialNum = cursor.getString(9);
                                    tempMessage.mContent = cursor.getString(11);

                                    String msgStatusStr = cursor.getString(12);
                                    if (!TextUtils.isEmpty(msgStatusStr)) {
                                        // valueOf throws for a stored name that is not a constant
                                        // of the enum. That exception ends the whole loop in the
                                        // outer catch, and only the chats added before that row
                                        // are returned; the direction below behaves the same way.
                                        tempMessage.mStatus = RKCloudChatBaseMessage.MSG_STATUS.valueOf(msgStatusStr);
                                    }

                                    String msgDirectionStr = cursor.getString(13);
                                    if (!TextUtils.isEmpty(msgDirectionStr)) {
                                        tempMessage.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.valueOf(msgDirectionStr);
                                    }

                                    tempMessage.mSender = cursor.getString(14);
                                    tempMessage.mExtension = cursor.getString(15);
                                    tempMessage.mFileName = cursor.getString(16);
                                    tempMessage.mFileSize = cursor.getLong(18);
                                    tempMessage.mFilePath = cursor.getString(19);
                                    tempMessage.mDuration = cursor.getInt(20);
                                    tempMessage.mThumbPath = cursor.getString(21);
                                    // msg_time sits at index 17, between file_name and file_size,
                                    // following the select order.
                                    tempMessage.mMsgTime = cursor.getLong(17);

                                    //	txtMessage 普通消息处理 @功能
                                    if (tempMessage instanceof TextMessage) {
                                        // Only text messages take the at_user column, index 22.
                                        TextMessage textMessage = (TextMessage) tempMessage;
                                        String text = cursor.getString(22);
                                        textMessage.setAtUser(text);
                                    }

                                    tempChat.mLastMsgObj = tempMessage;
                                }
                            }
                        }
                        result.add(tempChat);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryAllChats -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null == result) {
            result = new ArrayList<RKCloudChatBaseChat>();
        }
        return result;
    }

    /**
     * 根据chatId加载chat的基本信息
     *
     * @param chatId
     * @return
     */
    public final RKCloudChatBaseChat queryChatBaseInfo(String chatId) {
        // Returns null for a closed store, an empty id, no matching row, a type other than SINGLE
        // or GROUP, or a query that threw.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return null;
        }

        RKCloudChatBaseChat result = null;
        String where = String.format("%s=?", "chat_id");
        String[] whereValues = new String[]{chatId};

        Cursor cursor = null;
        try {
            // 加载会话基本信息
            cursor = database.query("rkcloud_chat", null, where, whereValues, null, null, null);
            // The query has a null column list, so every column is selected. Only the first row is
            // read.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Map<String, Integer> columnIndex = buildChatColumnIndex(cursor);
                result = buildChatFromCursor(columnIndex, cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryChatBaseInfo -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 判断群聊信息是否已存在
     *
     * @param chatId
     * @return
     */
    public final boolean isExistGroupChat(String chatId) {
        // True only when a row has this id and type GROUP; a SINGLE row with the same id gives
        // false, and so do errors.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return false;
        }

        boolean result = false;
        String where = String.format("%s=? AND %s=?", "chat_id", "type");
        String[] whereValues = new String[]{chatId, "GROUP"};
        Cursor cursor = null;
        try {
            // 加载群聊基本信息
            cursor = database.query("rkcloud_chat", null, where, whereValues, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "isExistGroupChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 0查询本地已保存的有效群信息，
     * 2查询别人创建的群信息，1查询自己创建的群信息
     */
    public final List<RKCloudChatBaseChat> queryAllGroupsInfo(String userAccount, int mode) {
        // Mode 0 lists every synced group, mode 1 those whose creater equals userAccount, and mode
        // 2 those created by someone else; all three require a positive info_last_synctime. Any
        // other mode leaves the where clause and its values null, so the query returns every row
        // of rkcloud_chat, single chats included.
        if (null == database || TextUtils.isEmpty(userAccount)) {
            return new ArrayList<RKCloudChatBaseChat>();
        }

        List<RKCloudChatBaseChat> result = null;
        Cursor cursor = null;
        String where = null;
        String[] whereValues = null;
        // Chats with the newest created_time come first.
        String orderBy = String.format("%s DESC", "created_time");
        if (0 == mode) {
            where = String.format("%s>0 AND %s=?", "info_last_synctime", "type");
            whereValues = new String[]{"GROUP"};
        } else if (1 == mode) {
            where = String.format("%s>0 AND %s=? AND %s=?", "info_last_synctime", "type", "creater");
            whereValues = new String[]{"GROUP", userAccount};
        } else if (2 == mode) {
            where = String.format("%s>0 AND %s=? AND %s!=?", "info_last_synctime", "type", "creater");
            whereValues = new String[]{"GROUP", userAccount};
        }

        try {
            cursor = database.query("rkcloud_chat", null, where, whereValues, null, null, orderBy);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<RKCloudChatBaseChat>(cursor.getCount());
                Map<String, Integer> columnIndex = null;
                int chatIndex = 0;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (0 == chatIndex) {
                        columnIndex = buildChatColumnIndex(cursor);
                        chatIndex++;
                    }

                    result.add(buildChatFromCursor(columnIndex, cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryAllGroupsInfo -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null == result) {
            result = new ArrayList<RKCloudChatBaseChat>();
        }
        return result;
    }

    /**
     * 批量保存群组：已存在的群更新，不存在的群插入，本地多余的群删除
     *
     * @return
     */
    public final synchronized long batchAddGroups(List<GroupChat> groups) {
        // Reconciles the local group rows with the given list. Groups found in both are updated,
        // new ones are inserted, and local groups absent from the list are passed to deleteChat.
        // The method is synchronized on this instance.
        if (null == database) {
            return 0;
        }

        // A null or empty list leaves groupList empty, so no group is updated or inserted and
        // every local group goes through deleteChat at the end.
        List<GroupChat> groupList = new ArrayList<GroupChat>();
        if (null != groups && groups.size() > 0) {
            groupList.addAll(groups);
        }

        long result = 0;
        Set<String> existGroup = null;
        Cursor cursor = null;
        try {
            // 先获取本地所有的群信息，用于处理列表中已不存在的群组
            String where = String.format("%s=?", "type");
            String[] whereValues = new String[]{"GROUP"};
            // Only the chat_id column of type GROUP rows is read.
            cursor = database.query("rkcloud_chat", new String[]{"chat_id"}, where, whereValues, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                existGroup = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Ids are kept as stored and the set compares them ignoring case, so matching
                    // ignores case and deleteChat later receives the stored form.
                    existGroup.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "batchAddGroups -- get exist groups info error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        // If the read failed or found nothing, the set is empty and every listed group takes the
        // insert branch.
        if (null == existGroup) {
            existGroup = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        }

        // The updates and inserts share one transaction, but each statement's failure is caught
        // and logged. The transaction is therefore always marked successful and commits whatever
        // succeeded.
        database.beginTransaction();
        for (GroupChat groupItem : groupList) {
            if (existGroup.contains(groupItem.mChatId.toLowerCase(Locale.US))) {
                // 构建更新值
                ContentValues values = new ContentValues();
                // The update writes only server-side fields, so local values such as the last
                // message, unread count, top flag and background image stay as they are.
                values.put("name", groupItem.mChatName);
                values.put("creater", groupItem.getGroupCreater());
                values.put("created_time", groupItem.mCreatedTime);
                values.put("total_users_count", groupItem.mTotalUsersCount);
                values.put("invite_authority", groupItem.mInviteAuth);
                values.put("info_last_synctime", groupItem.mInfoLastSyncTime);
                values.put("remind_status", groupItem.getRemindStatus());

                // 　更新数据库
                try {
                    String whereClause = String.format("%s=?", "chat_id");
                    String[] whereValues = new String[]{groupItem.mChatId};
                    long ret = database.update("rkcloud_chat", values, whereClause, whereValues);
                    if (ret > 0) {
                        // result counts the rows updated or inserted; groups later handled by
                        // deleteChat are not counted.
                        result++;
                    }
                } catch (Exception ex) {
                    RKCloudLog.w(LOG_TAG, "batchAddGroups--update conv error, info=" + ex.getMessage());
                }
                // Removing each matched id leaves, after the loop, only the local groups that the
                // list no longer contains.
                existGroup.remove(groupItem.mChatId.toLowerCase(Locale.US));
            } else {
                // 构建插入值
                ContentValues values = buildChatValues(groupItem);
                // 插入数据库
                try {
                    // buildChatValues leaves out fields that are still -1 or empty, so those
                    // columns take their table defaults. SQLiteDatabase.insert reports a failure
                    // as -1, so only a real row id raises the count.
                    long ret = database.insert("rkcloud_chat", null, values);
                    if (ret > 0) {
                        result++;
                    }
                } catch (Exception ex) {
                    RKCloudLog.w(LOG_TAG, "batchAddGroups--add conv error, info=" + ex.getMessage());
                }
            }
        }
        // The batch commits before the deletions; each deleteChat call then runs in its own
        // transaction.
        database.setTransactionSuccessful();
        database.endTransaction();

        if (existGroup.size() > 0) {
            for (String chatId : existGroup) {
                // These ids come from the table itself, and deleteChat loads each row first. For a
                // GroupChat it clears drafts, flags the messages, and zeroes the last message and
                // unread fields, but the chat row and its member rows remain.
                deleteChat(chatId);
            }
        }
        return result;
    }

    /**
     * 添加单聊基本信息，已存在则忽略
     *
     * @param chatId
     * @return
     */
    public final long addSingleChat(String chatId) {
        // Inserts a single-chat row with the current user as creator and two members when no row
        // conflicts. An existing row is left as it is, and the method still reports 1.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        StringBuffer convSql = new StringBuffer();
        convSql.append("INSERT OR IGNORE INTO rkcloud_chat(chat_id,creater,type,created_time,total_users_count)");
        convSql.append(" VALUES(?,?,?,");
        // The creation time is written into the statement text as a number, while id, creator and
        // type are bound.
        convSql.append(System.currentTimeMillis()).append(",2);");
        try {
            database.execSQL(convSql.toString(), new String[]{chatId, RKCloud.getUserName(), "SINGLE"});
            result = 1;
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "addSingleChat -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 添加群组信息
     *
     * @param groupInfo : 群基本信息
     * @return
     */
    public final long addGroupInfo(GroupChat groupInfo) {
        // Returns the new row id, -1 on failure, or 0 when not open. A null group fails inside
        // buildChatValues and is reported as -1.
        if (null == database) {
            return 0;
        }
        long result = -1;
        // 构建插入值并插入数据库
        try {
            ContentValues values = buildChatValues(groupInfo);
            result = database.insert("rkcloud_chat", null, values);
        } catch (Exception ex) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "addGroupInfo -- execute db error, info=" + ex.getMessage());
        }
        return result;
    }

    /**
     * 更新会话基本信息
     *
     * @param chat
     * @return
     */
    public final long updateChatInfo(RKCloudChatBaseChat chat) {
        // Only fields not at their unset markers are written, so this method cannot clear a field
        // to empty or -1. It returns the number of rows changed, -1 on error, or 0 when not open.
        if (null == database) {
            return 0;
        }

        long result = -1;
        try {
            ContentValues values = buildChatValues(chat);
            String where = String.format("%s=?", "chat_id");
            // chat_id is also among the written values, so the key is rewritten with the same
            // value.
            String[] whereValues = new String[]{chat.mChatId};
            result = database.update("rkcloud_chat", values, where, whereValues);
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "updateChatInfo -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 更新对应chatId的基本信息
     *
     * @param chatId
     * @param values
     * @return
     */
    public final long updateChatValues(String chatId, ContentValues values) {
        // The single-column setters below share this method. It returns the count of changed rows,
        // 0 if not open or the id is empty, and -1 when the update throws; an empty ContentValues
        // makes it throw.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        String where = String.format("%s=?", "chat_id");
        String[] whereValues = new String[]{chatId};
        try {
            result = database.update("rkcloud_chat", values, where, whereValues);
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "updateChatInfo -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 更新群组人数
     *
     * @return
     */
    public final long updateTotalUsersCount(String chatId, int totalUsersCount) {
        // Writes only total_users_count; the other columns are untouched.
        ContentValues values = new ContentValues();
        values.put("total_users_count", totalUsersCount);
        return updateChatValues(chatId, values);
    }

    /**
     * 更新群主
     *
     * @return
     */
    public final long updateCreater(String chatId, String creater) {
        // Only the creater column changes. queryAllChats hides chats whose creater is empty, so
        // setting one can make a group appear there.
        ContentValues values = new ContentValues();
        values.put("creater", creater);
        return updateChatValues(chatId, values);
    }

    /**
     * 更新对应chatId的最后一条消息信息，即更新会话的最后一条消息和操作时间
     *
     * @return
     */
    public final long updateChatLastMsgInfo(String chatId) {
        // Recomputes last_msg_id and last_msg_createdtime from the chat's message rows not flagged
        // deleted. Both subqueries share the same ORDER BY and LIMIT, so the id and the time come
        // from the same row. IFNULL turns a chat with no message rows into 0 and 0. A
        // last_msg_createdtime of 0 keeps the chat out of queryAllChats and queryAllUnReadCount.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        StringBuilder convSql = new StringBuilder();
        convSql.append("UPDATE rkcloud_chat SET last_msg_id=IFNULL((SELECT _id FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ");
        convSql.append("ORDER BY msg_time DESC, syn_sl DESC, _id DESC LIMIT 0,1), 0), ");
        convSql.append("last_msg_createdtime=IFNULL((SELECT created_time FROM rkcloud_chat_msgs WHERE ");
        convSql.append("chat_id=? AND _delete=0 ORDER BY msg_time DESC, syn_sl DESC, _id DESC LIMIT 0,1), 0) ");
        convSql.append("WHERE chat_id=?;");

        // The same id fills the three placeholders in order: the id subquery, the time subquery
        // and the outer WHERE.
        String[] args = new String[]{chatId, chatId, chatId};
        try {
            database.execSQL(convSql.toString(), args);
            // 1 means the statement ran, even when no chat row has this id.
            result = 1;
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "updateChatLastMsgInfo -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 删除对应chatId的会话：清除草稿并标记消息为删除；单聊删除会话及成员信息，群聊仅重置会话的最后消息和未读数
     *
     * @return
     */
    public final long deleteChat(String chatId) {
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        // The chat is loaded before the transaction to choose the branch. No row, or a type that
        // queryChatBaseInfo cannot map, takes the single-chat path.
        RKCloudChatBaseChat chat = queryChatBaseInfo(chatId);

        database.beginTransaction();
        try {
            // 删除草稿信息
            String draftWhere = String.format("%s=?", "chat_id");
            String[] draftValues = new String[]{chatId};
            database.delete("rkcloud_chat_drafts", draftWhere, draftValues);

            // 标记所有消息为删除
            String msgWhere = String.format("%s=?", "chat_id");
            String[] msgValues = new String[]{chatId};
            ContentValues msgContent = buildDeleteValues();
            // As elsewhere, messages are only flagged, so lookups by id or serial still return
            // them.
            database.update("rkcloud_chat_msgs", msgContent, msgWhere, msgValues);

            // 单聊：删除成员及会话信息
            // 群聊：刷新会话信息
            if (null == chat || chat instanceof SingleChat) {
                // 删除会话人员信息
                String chatUsersWhere = String.format("%s=?", "chat_id");
                String[] chatUsersValues = new String[]{chatId};
                database.delete("rkcloud_chat_users", chatUsersWhere, chatUsersValues);

                // 删除会话基本信息
                String convWhere = String.format("%s=?", "chat_id");
                String[] convValues = new String[]{chatId};
                database.delete("rkcloud_chat", convWhere, convValues);

            } else if (chat instanceof GroupChat) {
                // 更新群组会话基本信息
                ContentValues convContent = new ContentValues();
                convContent.put("last_msg_id", 0);
                convContent.put("last_msg_createdtime", 0);
                convContent.put("unread_count", 0);
                // Matching on type GROUP as well means only the row that queryChatBaseInfo
                // reported as a group is touched.
                database.update("rkcloud_chat", convContent, String.format("%s=? AND %s=?", "chat_id", "type"),
                        new String[]{chatId, "GROUP"});
            }

            result = 1;
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "deleteChat -- execute db error, info=" + e.getMessage());
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * 删除对应chatId的所有信息
     *
     * @return
     */
    public final long deleteChatCompletely(String chatId) {
        // Unlike deleteChat, the type is not checked. Drafts are cleared, messages flagged, and
        // member and chat rows removed for single and group chats alike, all in one transaction.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        database.beginTransaction();
        try {
            // 删除草稿信息
            String draftWhere = String.format("%s=?", "chat_id");
            String[] draftValues = new String[]{chatId};
            database.delete("rkcloud_chat_drafts", draftWhere, draftValues);

            // 标记所有消息为删除
            String msgWhere = String.format("%s=?", "chat_id");
            String[] msgValues = new String[]{chatId};
            ContentValues msgContent = buildDeleteValues();
            database.update("rkcloud_chat_msgs", msgContent, msgWhere, msgValues);

            // 删除群组人员信息
            String chatUsersWhere = String.format("%s=?", "chat_id");
            String[] chatUsersValues = new String[]{chatId};
            database.delete("rkcloud_chat_users", chatUsersWhere, chatUsersValues);

            // 删除会话基本信息
            String convWhere = String.format("%s=?", "chat_id");
            String[] convValues = new String[]{chatId};
            database.delete("rkcloud_chat", convWhere, convValues);

            result = 1;
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "deleteChat -- execute db error, info=" + e.getMessage());
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * 获取所有未读消息的总数量
     *
     * @return
     */
    public final int queryAllUnReadCount() {
        if (null == database) {
            return 0;
        }

        int result = 0;

        StringBuffer sb = new StringBuffer();
        // SQLite's total() yields 0.0 rather than NULL when nothing matches, and getInt truncates
        // that real value to an int.
        sb.append("SELECT total(unread_count)");
        // The filter is the one queryAllChats uses, so the sum covers exactly the chats that list
        // shows.
        sb.append(" FROM rkcloud_chat WHERE last_msg_createdtime>0 AND creater!=''");
        sb.append(";");

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sb.toString(), null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            result = 0;
            RKCloudLog.w(LOG_TAG, "queryAllUnReadCount --  execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 查询对应chatId的成员ID
     *
     * @param chatId
     * @return
     */
    public final List<String> queryChatUsers(String chatId) {
        if (null == database || TextUtils.isEmpty(chatId)) {
            return new ArrayList<String>();
        }

        List<String> result = null;
        // DISTINCT hides any duplicate membership rows, and the accounts come back sorted.
        String chatUsersSql = "SELECT DISTINCT user_account FROM rkcloud_chat_users WHERE chat_id=? ORDER BY user_account;";
        String[] chatUsersValues = new String[]{chatId};

        Cursor chatUsersCursor = null;
        try {
            chatUsersCursor = database.rawQuery(chatUsersSql, chatUsersValues);
            if (null != chatUsersCursor && chatUsersCursor.getCount() > 0) {
                result = new ArrayList<String>(chatUsersCursor.getCount());
                chatUsersCursor.moveToFirst();
                while (!chatUsersCursor.isAfterLast()) {
                    result.add(chatUsersCursor.getString(0));
                    chatUsersCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryChatUsers -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != chatUsersCursor) {
                chatUsersCursor.close();
                chatUsersCursor = null;
            }
        }
        if (null == result) {
            result = new ArrayList<String>();
        }
        return result;
    }

    /**
     * 同步群组成员信息
     *
     * @param chatId
     * @param chatUsersList
     * @return
     */
    public final synchronized long syncGroupUsers(String chatId, List<String> chatUsersList) {
        // Replaces a chat's member list: all its member rows are removed, then one row per given
        // account is inserted. A null or empty list returns 0 before anything is removed, so the
        // old members stay.
        if (null == database || TextUtils.isEmpty(chatId) || null == chatUsersList
                || 0 == chatUsersList.size()) {
            return 0;
        }

        List<String> tempUsers = new ArrayList<String>();
        tempUsers.addAll(chatUsersList);
        int tempUserCount = tempUsers.size();
        if (tempUserCount == 0) {
            return 0;
        }
        long result = 0;

        // The delete and the inserts share one transaction. Each failure is caught and logged, and
        // the transaction is always committed, keeping whichever statements succeeded.
        database.beginTransaction();

        // 删除所有群成员信息
        try {
            String where = String.format("%s=?", "chat_id");
            String[] whereValues = new String[]{chatId};
            database.delete("rkcloud_chat_users", where, whereValues);
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "syncGroupUsers -- deleter all users error, info=" + e.getMessage());
        }

        // 循环加入群成员
        for (String userAccount : tempUsers) {
            try {
                ContentValues memberValues = new ContentValues();
                memberValues.put("chat_id", chatId);
                memberValues.put("user_account", userAccount);

                // Returns the number of successful inserts; insert reports a failure as -1 instead
                // of throwing.
                long ret = database.insert("rkcloud_chat_users", null, memberValues);
                if (ret > 0) {
                    result++;
                }
            } catch (Exception e) {
                RKCloudLog.w(LOG_TAG, "syncGroupUsers -- insert user error, info=" + e.getMessage());
            }
        }

        // 处理结束
        database.setTransactionSuccessful();
        database.endTransaction();
        return result;
    }

    /**
     * 添加群组成员的记录。
     *
     * @param chatId        : 群ID
     * @param chatUsersList ：　添加群成员的ｉｄ
     * @return
     */
    public final long addGroupUsers(String chatId, List<String> chatUsersList) {
        // Adds member rows without removing existing ones. Whether an account already listed gets
        // a second row depends on the table's constraints, and queryChatUsers collapses duplicates
        // either way.
        if (null == database || TextUtils.isEmpty(chatId) || null == chatUsersList
                || 0 == chatUsersList.size()) {
            return 0;
        }

        List<String> tempUsers = new ArrayList<String>();
        tempUsers.addAll(chatUsersList);
        int tempUserCount = tempUsers.size();
        if (tempUserCount == 0) {
            return 0;
        }
        long result = 0;

        // 处理群成员数据
        database.beginTransaction();

        // 循环加入群成员
        for (String userAccount : tempUsers) {
            try {
                ContentValues memberValues = new ContentValues();
                memberValues.put("chat_id", chatId);
                memberValues.put("user_account", userAccount);

                // 插入数据库
                long ret = database.insert("rkcloud_chat_users", null, memberValues);
                if (ret > 0) {
                    result++;
                }
            } catch (Exception ex) {
                RKCloudLog.w(LOG_TAG, "addGroupUsers -- insert user error, info=" + ex.getMessage());
            }
        }

        // 处理结束
        database.setTransactionSuccessful();
        database.endTransaction();
        return result;
    }

    /**
     * 删除群组对应IDs的群成员信息
     *
     * @param chatId   : 群ID
     * @param usersArr ： 待删除群成员的IDs
     * @return
     */
    public final long deleteGroupUsers(String chatId, String... usersArr) {
        // Builds "DELETE ... WHERE chat_id=? AND user_account IN(?,...)" with chatId first among
        // the bound values. Returns 1 when the statement ran, -1 on error, and 0 when not open.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;

        StringBuffer sb = new StringBuffer();
        // There is one slot for the chat id plus one per account. For ("g1", "a", "b") the values
        // become {g1, a, b} and the list reads "IN(?,?);".
        String[] values = new String[usersArr.length + 1];
        sb.append("DELETE FROM rkcloud_chat_users WHERE chat_id=? AND user_account IN(");
        int index = 0;
        values[index] = chatId;
        for (String userAccount : usersArr) {
            sb.append("?,");
            values[++index] = userAccount;
        }
        // With no accounts, the character removed is the "(" itself. The text then ends "IN);",
        // execSQL fails to parse it, and -1 is returned.
        sb.deleteCharAt(sb.length() - 1).append(");");

        try {
            database.execSQL(sb.toString(), values);
            result = 1;
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "deleteGroupUsers -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 根据指定的chatId加载消息
     *
     * @param chatId
     * @param limitCount : 需要的条数
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryMsgsInChat(String chatId, int limitCount) {
        // Loads the newest limitCount messages not flagged deleted, then returns them ordered by
        // _id.
        if (null == database || TextUtils.isEmpty(chatId) || limitCount <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ");
        // Rows are picked by msg_time, syn_sl and _id descending, but the final sort uses _id
        // alone, so rows inserted out of time order can come back out of time order. Example: ids
        // 5, 6, 7 with times 300, 200, 100 come back as 5, 6, 7, with the oldest time last.
        buffer.append(" ORDER BY msg_time DESC, syn_sl DESC, _id DESC LIMIT ?;");
        String[] param = new String[]{chatId, String.valueOf(limitCount)};

        Cursor cursor = null;
        List<RKCloudChatBaseMessage> result = null;
        try {
            cursor = database.rawQuery(buffer.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                Map<String, Integer> columnIndex = null;
                int msgIndex = 0;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (0 == msgIndex) {
                        columnIndex = buildMsgColumnIndex(cursor);
                        msgIndex++;
                    }
                    RKCloudChatBaseMessage tempMsg = buildMessageFromCursor(columnIndex, cursor);
                    if (null != tempMsg) {
                        result.add(tempMsg);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null == result) {
            result = new ArrayList<RKCloudChatBaseMessage>();
        } else {
            if (result.size() > 0) {
                // The list is sorted only when the query produced rows; otherwise the empty list
                // made just above is returned.
                sortMessagesById(result);
            }
        }
        return result;
    }

    /**
     * 根据具体消息ID在对应chatId的会话加载消息
     *
     * @param chatId
     * @param msgId
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryMsgsFromMsg(String chatId, long msgId) {
        if (null == database || TextUtils.isEmpty(chatId) || msgId <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        // The anchor is read by _id alone, without checking its chat or its deleted flag; only its
        // msg_time is used below.
        RKCloudChatBaseMessage message = queryMessageById(msgId);
        if (null == message) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ");
        // The comparison is >=, so the anchor itself and every message sharing its time are
        // included. There is no LIMIT, so everything from that time onward comes back in ascending
        // order.
        buffer.append(" AND msg_time>=? ");
        buffer.append(" ORDER BY msg_time ASC, syn_sl ASC, _id ASC;");
        String[] param = new String[]{chatId, String.valueOf(message.getMsgTime())};

        Cursor cursor = null;
        List<RKCloudChatBaseMessage> result = null;
        try {
            cursor = database.rawQuery(buffer.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                Map<String, Integer> columnIndex = null;
                int msgIndex = 0;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (0 == msgIndex) {
                        columnIndex = buildMsgColumnIndex(cursor);
                        msgIndex++;
                    }
                    RKCloudChatBaseMessage tempMsg = buildMessageFromCursor(columnIndex, cursor);
                    if (null != tempMsg) {
                        result.add(tempMsg);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null == result) {
            result = new ArrayList<RKCloudChatBaseMessage>();
        }
        return result;
    }

    /**
     * 根据chatId加载历史消息
     *
     * @param chatId
     * @param msgId      : 基准消息ID
     * @param limitCount : 需要的条数
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryHistoryMsgsInChat(String chatId, long msgId,
                                                                     int limitCount) {
        // Loads up to limitCount messages strictly older in msg_time than the anchor, then orders
        // them by _id.
        if (null == database || TextUtils.isEmpty(chatId) || msgId <= 0 || limitCount <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        RKCloudChatBaseMessage message = queryMessageById(msgId);
        if (null == message) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ");
        // The comparison is strictly less than, so messages sharing the anchor's time, the anchor
        // included, are never returned here.
        buffer.append(" AND msg_time<? ");
        buffer.append("ORDER BY msg_time DESC, syn_sl DESC, _id DESC LIMIT ?;");
        String[] param = new String[]{chatId, String.valueOf(message.getMsgTime()), String.valueOf(limitCount)};

        Cursor cursor = null;
        List<RKCloudChatBaseMessage> result = null;
        try {
            cursor = database.rawQuery(buffer.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                Map<String, Integer> columnIndex = null;
                int msgIndex = 0;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (0 == msgIndex) {
                        columnIndex = buildMsgColumnIndex(cursor);
                        msgIndex++;
                    }
                    RKCloudChatBaseMessage tempMsg = buildMessageFromCursor(columnIndex, cursor);
                    if (null != tempMsg) {
                        result.add(tempMsg);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryHistoryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null != result) {
            if (result.size() > 0) {
                sortMessagesById(result);
            }
        }
        if (null == result) {
            result = new ArrayList<RKCloudChatBaseMessage>();
        }
        return result;
    }

    /**
     * 根据chatId和消息类型加载对应所有消息
     *
     * @param chatId
     * @param msgType : 消息类型，如 TEXT、IMAGE
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String msgType) {
        // Returns every message of one type in a chat, oldest first, with no limit.
        if (null == database || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(msgType)) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM rkcloud_chat_msgs WHERE ");
        buffer.append("chat_id=? AND type=? AND _delete=? ORDER BY msg_time ASC, syn_sl ASC, _id ASC;");

        // The type is upper-cased so that "image" matches a stored "IMAGE"; the deleted flag is
        // bound as the text "0".
        String[] param = new String[]{chatId, msgType.toUpperCase(), "0"};
        Cursor cursor = null;
        List<RKCloudChatBaseMessage> result = null;
        try {
            cursor = database.rawQuery(buffer.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                Map<String, Integer> columnIndex = null;
                int msgIndex = 0;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (0 == msgIndex) {
                        columnIndex = buildMsgColumnIndex(cursor);
                        msgIndex++;
                    }
                    RKCloudChatBaseMessage tempMsg = buildMessageFromCursor(columnIndex, cursor);
                    if (null != tempMsg) {
                        result.add(tempMsg);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryAllMsgsByType -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null == result) {
            result = new ArrayList<RKCloudChatBaseMessage>();
        }
        return result;
    }


    /**
     * 使用MsgId排序.
     * messageList ：　将要被排序的集合
     */
    private void sortMessagesById(List<RKCloudChatBaseMessage> messageList) {
        // Sorts ascending by mId. Collections.sort is stable, so messages with equal ids keep
        // their query order.
        Collections.sort(messageList, new Comparator<RKCloudChatBaseMessage>() {
            @Override
            public final int compare(RKCloudChatBaseMessage lhs, RKCloudChatBaseMessage rhs) {
                if (lhs.mId > rhs.mId) {
                    return 1;
                } else if (lhs.mId < rhs.mId) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }


    /**
     * 获取指定数量的接收消息中最早一条的ID，此处的未读包括已读和未读
     *
     * @param chatId
     * @param unReadCount
     * @return
     */
    public final long getLeastMsgIdOfUnreadMsgs(String chatId, int unReadCount) {
        // Walks the newest unReadCount received messages and keeps the last one visited, which is
        // the oldest of them. Example: unReadCount 3 with received ids 40, 38, 35 (newest first)
        // gives 35. Fewer matching rows give the oldest of those, and none gives 0.
        if (null == database || TextUtils.isEmpty(chatId) || unReadCount <= 0) {
            return 0;
        }

        long result = 0;
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT _id FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ");
        // Only received messages count, whatever their read status.
        buffer.append(" AND direction=?");
        buffer.append(" ORDER BY  msg_time DESC, syn_sl DESC, _id DESC ");
        buffer.append(" LIMIT 0,?;");

        String[] args = new String[]{chatId, RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE.name(),
                String.valueOf(unReadCount)};
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(buffer.toString(), args);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result = cursor.getLong(0);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "getLeastMsgIdOfUnreadMsgs -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 根据消息ID加载消息
     *
     * @param chatMsgId
     * @return
     */
    private RKCloudChatBaseMessage queryMessageById(long chatMsgId) {
        // Reads by primary key with no chat or deleted filter; a row of unknown type yields null.
        if (null == database) {
            return null;
        }

        RKCloudChatBaseMessage result = null;
        String where = String.format("%s=?", "_id");
        String[] whereValues = new String[]{String.valueOf(chatMsgId)};
        Cursor cursor = null;
        try {
            // 加载消息
            cursor = database.query("rkcloud_chat_msgs", null, where, whereValues, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Map<String, Integer> columnIndex = buildMsgColumnIndex(cursor);
                result = buildMessageFromCursor(columnIndex, cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryChatMsg -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 根据消息序列号加载消息
     *
     * @param chatMsgSerial
     * @return
     */
    public final RKCloudChatBaseMessage queryChatMsgBySerialNum(String chatMsgSerial) {
        // Matches on the serial alone, flagged rows included, and keeps only the first row if
        // several share the serial.
        if (null == database || TextUtils.isEmpty(chatMsgSerial)) {
            return null;
        }

        RKCloudChatBaseMessage result = null;
        String where = String.format("%s=?", "msg_serialnum");
        String[] whereValues = new String[]{chatMsgSerial};
        Cursor cursor = null;
        try {
            // 加载消息
            cursor = database.query("rkcloud_chat_msgs", null, where, whereValues, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Map<String, Integer> columnIndex = buildMsgColumnIndex(cursor);
                result = buildMessageFromCursor(columnIndex, cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryChatMsg -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }


    /**
     * 根据消息syn_sl加载消息
     *
     * @param synSl
     * @return
     */
    public final RKCloudChatBaseMessage queryChatMsgBySynSl(long synSl) {
        // Zero and negative syn_sl values are rejected, since buildMessageValues never stores
        // them.
        if (null == database || 0 >= synSl) {
            return null;
        }

        RKCloudChatBaseMessage result = null;
        String where = String.format("%s=?", "syn_sl");
        String[] whereValues = new String[]{String.valueOf(synSl)};
        Cursor cursor = null;
        try {
            // 加载消息
            cursor = database.query("rkcloud_chat_msgs", null, where, whereValues, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Map<String, Integer> columnIndex = buildMsgColumnIndex(cursor);
                result = buildMessageFromCursor(columnIndex, cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryChatMsg -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 根据chatId加载所有消息的图片和文件路径，chatId为"-1"时加载所有会话的
     *
     * @param chatId
     * @return
     */
    public final List<String> queryMediaPaths(String chatId) {
        // Only null is rejected, so an empty id runs a chat_id='' query.
        if (null == database || null == chatId) {
            return new ArrayList<String>();
        }

        final String[] columns = new String[]{"thumb_path", "file_path"};
        String where = null;
        String[] whereValues = null;
        // For the special id "-1" no where clause is used, so every message row is read, including
        // flagged rows and rows with both paths empty, and empty paths are dropped below. For any
        // other id, a NULL path fails the != '' test, so a row needs at least one non-empty path
        // to match.
        if (!chatId.equals("-1")) {
            where = String.format("%s=? AND (%s!='' OR %s!='')", "chat_id", "thumb_path", "file_path");
            whereValues = new String[]{chatId};
        }

        List<String> result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("rkcloud_chat_msgs", columns, where, whereValues, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<String>(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each row adds zero, one or two entries, thumbnail first.
                    String thumbPath = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    if (!TextUtils.isEmpty(thumbPath)) {
                        result.add(thumbPath);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        result.add(filePath);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null == result) {
            result = new ArrayList<String>();
        }
        return result;
    }

    /**
     * 根据消息序列号查询对应消息的资源文件
     *
     * @param chatId
     * @param chatMsgSerials
     * @return
     */
    public final List<String> queryResFiles(String chatId, List<String> chatMsgSerials) {
        // Collects the thumbnail and file paths of the listed messages in one chat, skipping
        // flagged rows. chatId is not checked: a null id becomes a null bind value, rawQuery
        // rejects it with an exception, and the catch turns that into an empty list.
        if (null == database || null == chatMsgSerials || 0 == chatMsgSerials.size()) {
            return new ArrayList<String>();
        }

        // 构造消息序列号的列表
        List<String> tempSerials = new ArrayList<String>();
        tempSerials.addAll(chatMsgSerials);
        int tempSerialCount = tempSerials.size();
        if (0 == tempSerialCount) {
            return new ArrayList<String>();
        }

        StringBuffer sql = new StringBuffer();
        // values holds the chat id first, then one serial per placeholder; two serials give
        // {chatId, s1, s2} and "IN(?,?);".
        String[] values = new String[1 + tempSerialCount];

        // 构造查询资源文件的SQL语句
        sql.append("SELECT thumb_path,file_path FROM rkcloud_chat_msgs WHERE chat_id=?AND _delete=0 ");
        sql.append(" AND (thumb_path!='' OR file_path!='') AND ");
        sql.append("msg_serialnum IN(");
        int i = 0;
        values[i++] = chatId;
        for (String tempSerial : tempSerials) {
            sql.append("?,");
            values[i++] = tempSerial;
        }
        sql.deleteCharAt(sql.length() - 1).append(");");

        // 获取当前图片和资源路径的集合
        List<String> result = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql.toString(), values);
            if (null != cursor && cursor.getCount() > 0) {
                // The capacity is two per row because each row may contribute both paths.
                result = new ArrayList<String>(cursor.getCount() * 2);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String thumbPath = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    if (!TextUtils.isEmpty(thumbPath)) {
                        result.add(thumbPath);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        result.add(filePath);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryResFiles -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        if (null == result) {
            result = new ArrayList<String>();
        }
        return result;
    }

    /**
     * 加载对应chatId最后一条消息的信息
     *
     * @param chatId
     * @return
     */
    public final RKCloudChatBaseMessage queryLastMsgInChat(String chatId) {
        // Uses the same ordering as updateChatLastMsgInfo, so the message returned is the one
        // last_msg_id is set to.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return null;
        }

        RKCloudChatBaseMessage result = null;

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ");
        buffer.append(" ORDER BY msg_time DESC, syn_sl DESC, _id DESC LIMIT 1;");
        String[] param = new String[]{chatId};

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(buffer.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Map<String, Integer> columnIndex = buildMsgColumnIndex(cursor);
                result = buildMessageFromCursor(columnIndex, cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryLastMsgInfoInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * 添加消息，并更新会话信息。会话不存在时先创建会话。
     *
     * @param chatType               : 会话类型，SINGLE 或 GROUP
     * @param baseChatMessageContent ：　需要被添加的消息
     * @return
     */
    public final long addChatMsg(String chatType, RKCloudChatBaseMessage baseChatMessageContent) {
        // Stores one message and keeps its chat row in step. It creates the chat if missing,
        // inserts the message, raises unread_count when the message counts as unread, and
        // recomputes the last message fields.
        if (null == database || TextUtils.isEmpty(chatType) || null == baseChatMessageContent
                || TextUtils.isEmpty(baseChatMessageContent.mChatId)) {
            return 0;
        }

        // 如果会话信息不存在，则创建会话。
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT OR IGNORE INTO rkcloud_chat(chat_id,creater,type,created_time,total_users_count)");
        // The chat type is written into the statement text, while the id, creator and member count
        // are bound. SINGLE gives {id, current user, 2}; any other type gives {id, '', 0}, and
        // that empty creator keeps a new group out of queryAllChats until it is updated.
        sb.append(" VALUES(?,?,'").append(chatType).append("',");
        sb.append(System.currentTimeMillis()).append(",?);");
        String[] args = new String[]{
                baseChatMessageContent.mChatId,
                "SINGLE".equals(chatType) ? RKCloud.getUserName() : "",
                "SINGLE".equals(chatType) ? "2" : "0"};
        try {
            // A failure to create the chat row is only logged; the message insert is still
            // attempted.
            database.execSQL(sb.toString(), args);
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "addChatMsg -- insert conv info to db error, info=" + e.getMessage());
        }


        ContentValues values = buildMessageValues(baseChatMessageContent);
        long ret = 0;
        try {
            // Returns the new row id; insert reports a failure such as a constraint conflict as
            // -1.
            ret = database.insert("rkcloud_chat_msgs", null, values);
        } catch (Exception e) {
            ret = -1;
            RKCloudLog.w(LOG_TAG, "addChatMsg -- execute db error, info=" +
                    e.getMessage());
        }

        if (ret > 0) {
            int addUnReadCount = 0;
            // A message counts as unread only when it was received, is in RECEIVE_RECEIVED status,
            // and is not a TIP message.
            if (RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE == baseChatMessageContent.mDirection
                    && RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED == baseChatMessageContent.mStatus &&
                    !"TIP".equals(baseChatMessageContent.getType())) {
                addUnReadCount = 1;
            }

            StringBuffer sbUnRead = new StringBuffer();
            // The update runs even when the increment is 0. The amount is written as a literal and
            // the chat id is bound.
            sbUnRead.append("UPDATE rkcloud_chat SET unread_count=unread_count+").append(addUnReadCount);
            sbUnRead.append(" WHERE chat_id=?;");
            try {
                database.execSQL(sbUnRead.toString(), new String[]{baseChatMessageContent.mChatId});
            } catch (Exception e) {
                // A failed unread update turns the result into -1 even though the message row
                // exists, and the last message fields are still refreshed below.
                ret = -1;
                RKCloudLog.w(LOG_TAG, "addChatMsg -- update last msg info error, info=" +
                        e.getMessage());
            }

            // 更新会话最后一条消息和操作时间
            updateChatLastMsgInfo(baseChatMessageContent.mChatId);
        }
        // Returns 0 when not open or an argument is missing, the new row id on success, and -1
        // when the insert or the unread update fails.
        return ret;
    }

    /**
     * 批量添加聊天消息
     *
     * @param msgMap
     * @param singleChats
     * @param groupChats
     * @return 返回消息的总数
     */
    public final long batchAddChatMsgs(Map<String, List<RKCloudChatBaseMessage>> msgMap, List<String> singleChats, List<String> groupChats) {
        // msgMap, singleChats and groupChats must be non-null; only the map's emptiness is
        // checked.
        if (null == database || 0 == msgMap.size()) {
            return 0;
        }

        long msgCount = 0;
        // One transaction covers chat creation and every message insert of every chat, so the
        // whole batch commits together.
        database.beginTransaction();
        Set<String> sets = msgMap.keySet();

        for (String chatId : sets) {
            // An id found in neither list leaves chatType null. StringBuffer then writes the word
            // null as the type value, and the args fall to the non-SINGLE case {id, '', 0}.
            String chatType = null;
            if (singleChats.contains(chatId)) {
                chatType = "SINGLE";
            } else if (groupChats.contains(chatId)) {
                chatType = "GROUP";
            }

            // 批量添加消息时，会话信息不存在则创建。
            StringBuffer sb = new StringBuffer();
            sb.append("INSERT OR IGNORE INTO rkcloud_chat(chat_id,creater,type,created_time,total_users_count)");
            sb.append(" VALUES(?,?,'").append(chatType).append("',");
            sb.append(System.currentTimeMillis()).append(",?);");
            String[] args = new String[]{
                    chatId,
                    "SINGLE".equals(chatType) ? RKCloud.getUserName() : "",
                    "SINGLE".equals(chatType) ? "2" : "0"};
            try {
                database.execSQL(sb.toString(), args);
            } catch (Exception e) {
                RKCloudLog.w(LOG_TAG, "batchAddChatMsgs -- insert conv info to db error, info=" + e.getMessage());
            }

            List<RKCloudChatBaseMessage> tmpMsgList = msgMap.get(chatId);
            msgCount += batchAddChatMsgsByChatId(chatId, tmpMsgList);
        }

        // The transaction is always marked successful. Failures inside were either caught or
        // reported as -1 by insert, so the commit keeps whatever succeeded.
        database.setTransactionSuccessful();
        database.endTransaction();
        // The total is the sum, over all chats, of the messages batchAddChatMsgsByChatId counted.
        return msgCount;
    }

    /**
     * 在指定chatId的会话中批量插入消息
     *
     * @param chatId
     * @param msgList
     * @return
     */
    public final long batchAddChatMsgsByChatId(String chatId, List<RKCloudChatBaseMessage> msgList) {
        // Does not create the chat row. Called on its own for a chat with no row, the unread and
        // last message updates match nothing.
        if (null == database || null == msgList || 0 == msgList.size()) {
            return 0;
        }

        long msgCount = 0;
        long addUnReadCount = 0;

        for (RKCloudChatBaseMessage msgItem : msgList) {
            // 构造消息内容
            ContentValues values = buildMessageValues(msgItem);

            // 插入消息内容
            database.insert("rkcloud_chat_msgs", null, values);
            // Every attempted insert is counted, since insert's -1 failure value is not checked.
            msgCount++;

            // Unlike addChatMsg, this method does not exclude TIP messages from the unread
            // increase.
            if (RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE == msgItem.mDirection
                    && RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED == msgItem.mStatus) {
                addUnReadCount++;
            }
        }

        // Runs whenever the list was non-empty: one unread increment by the batch total, then one
        // recomputation of the last message.
        if (msgCount > 0) {
            StringBuffer sbUnRead = new StringBuffer();
            sbUnRead.append("UPDATE rkcloud_chat SET unread_count=unread_count+").append(addUnReadCount);
            sbUnRead.append(" WHERE chat_id=?;");
            try {
                database.execSQL(sbUnRead.toString(), new String[]{chatId});
            } catch (Exception e) {
                RKCloudLog.w(LOG_TAG, "batchAddChatMsgsByChatId--update chat info error, info=" + e.getMessage());
            }

            // 更新会话最后一条消息和操作时间
            updateChatLastMsgInfo(chatId);
        }
        return msgCount;
    }

    /**
     * 更细消息数据，一般包括消息的状态及扩充信息的的更新
     *
     * @param msgSerial
     * @param values
     * @return
     */
    public final long updateChatMsg(String msgSerial, ContentValues values) {
        // Applies the given columns to every message with this serial, in any chat. Returns the
        // changed row count, -1 on error (an empty values set included), and 0 when not open or
        // the serial is empty.
        if (null == database || TextUtils.isEmpty(msgSerial)) {
            return 0;
        }

        long result = -1;
        String where = String.format("%s=?", "msg_serialnum");
        String[] whereValues = new String[]{msgSerial};
        try {
            result = database.update("rkcloud_chat_msgs", values, where, whereValues);
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "updateChatMsg -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 更新下载的消息内容及路径，一般包括语音、图像、文件
     *
     * @param msgSerial   :　数据消息的序列号
     * @param isThumbPath : 如果为true，则更新的本地路径为缩略图路径；　否则更新为文件路径。
     * @param status      : 需要更新的消息状态
     * @param localPath   : 如果为下载语音、图像、文件，此字段即为对应的文件路径。
     * @return
     */
    public final long updateDownMsgContent(String msgSerial, boolean isThumbPath, RKCloudChatBaseMessage.MSG_STATUS status,
                                           String localPath) {
        // Nothing is done when both status and path are null. A null status with an empty path
        // leaves values empty, which update rejects, so -1 is returned.
        if (null == database || TextUtils.isEmpty(msgSerial) || (null == status && null == localPath)) {
            return 0;
        }

        long result = -1;
        String where = String.format("%s=?", "msg_serialnum");
        String[] whereValues = new String[]{msgSerial};

        ContentValues values = new ContentValues();
        if (null != status) {
            values.put("status", status.name());
        }
        // isThumbPath chooses the column: true writes thumb_path and false writes file_path.
        if (!TextUtils.isEmpty(localPath)) {
            if (isThumbPath) {
                values.put("thumb_path", localPath);
            } else {
                values.put("file_path", localPath);
            }
        }

        try {
            result = database.update("rkcloud_chat_msgs", values, where, whereValues);
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "updateDownMsgContent -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 进入会话，刷新会话的未读消息的数量为0
     *
     * @param chatId
     * @return
     */
    public final long updateMsgsReadedInChat(String chatId) {
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        StringBuffer sbUnRead = new StringBuffer();
        // The counter is zeroed unconditionally; no per-message read flag is changed.
        sbUnRead.append("UPDATE rkcloud_chat SET unread_count=0");
        sbUnRead.append(" WHERE chat_id=?;");
        try {
            database.execSQL(sbUnRead.toString(), new String[]{chatId});
            result = 1;
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "updateMsgsReadedInChat -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 更新对应chatId中的未读消息的数量
     *
     * @param chatId
     * @return
     */
    public final long updateUnReadCountInChat(String chatId, int unReadCount) {
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        StringBuilder unreadSql = new StringBuilder();
        unreadSql.append("UPDATE rkcloud_chat SET unread_count=");
        // The count is written as a literal integer, negative values included. The method returns
        // 1 when the statement ran, even if no row matched.
        unreadSql.append(unReadCount).append(" WHERE chat_id=?;");
        try {
            database.execSQL(unreadSql.toString(), new String[]{chatId});
            result = 1;
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "updateUnReadCountInChat -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 删除对应chatId中的所有消息
     *
     * @return
     */
    public final long deleteAllMsgsInChat(String chatId) {
        // The steps are not wrapped in a transaction: messages are flagged, then last_msg_id and
        // unread_count are reset, then the sync marker is set to 0. last_msg_createdtime is left
        // as it is, so the chat stays in queryAllChats with no last message object.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = -1;
        try {
            // 将对应chat的消息设置为删除
            String msgWhere = String.format("%s=?", "chat_id");
            String[] msgValues = new String[]{chatId};
            ContentValues msgUpdate = buildDeleteValues();
            database.update("rkcloud_chat_msgs", msgUpdate, msgWhere, msgValues);

            // 更新会话最后一条消息及未读消息为初始值
            ContentValues convValues = new ContentValues();
            convValues.put("last_msg_id", 0);
            convValues.put("unread_count", 0);
            // updateChatValues catches its own errors, so a failure there does not reach this
            // catch.
            updateChatValues(chatId, convValues);

            // updateChatSl, which runs next, does not catch. An exception there turns the result
            // into -1 after the earlier steps have already been applied.
            result = 1;

            // 设置chatSl为0
            updateChatSl(chatId, 0);
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "deleteAllMsgsInChat -- execute db error, info=" + e.getMessage());
        }
        return result;
    }


    /**
     * 根据消息序列号删除会话中的某一条消息
     *
     * @return
     */
    public final long deleteChatMsg(String chatId, String msgSerialnum) {
        if (null == database || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(msgSerialnum)) {
            return 0;
        }

        // 查询最后两条消息，判断需要删除的消息是否为最后一条
        StringBuilder msgSQl = new StringBuilder();
        // Reads the two newest rows of the chat in list order, flagged rows left out. It keeps the
        // newest row's serial and the second row's _id. With a single row, lastMsgId stays 0.
        msgSQl.append("SELECT _id,msg_serialnum FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ORDER BY msg_time DESC, syn_sl DESC, _id DESC ");
        msgSQl.append("LIMIT 0,2;");
        Cursor cursor = null;
        long lastMsgId = 0;
        String lastSerialNum = null;

        try {
            cursor = database.rawQuery(msgSQl.toString(), new String[]{chatId});
            if (null != cursor && cursor.getCount() > 0) {
                int msgIndex = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (0 == msgIndex) {
                        lastSerialNum = cursor.getString(1);
                        cursor.getLong(0);
                    } else {
                        cursor.getString(1);
                        lastMsgId = cursor.getLong(0);
                    }
                    msgIndex++;
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "deleteChatMsg -- query last msgids error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        long result;
        // 删除指定的消息
        String where = String.format("%s=?", "msg_serialnum");
        String[] whereValues = new String[]{msgSerialnum};
        try {
            ContentValues msgUpdate = buildDeleteValues();
            // The flag update matches on the serial only; the chat id was used just to find the
            // newest rows above.
            database.update("rkcloud_chat_msgs", msgUpdate, where, whereValues);

            // 如果是会话的最后一条消息，则刷新会话的最后一条消息ID
            if (msgSerialnum.equals(lastSerialNum)) {

                // Reached only when the deleted message was the newest. last_msg_id moves to the
                // second newest row (0 when there was none) and unread_count is reset, while
                // last_msg_createdtime is not changed here. Deleting any other message leaves the
                // chat row untouched.
                ContentValues convValues = new ContentValues();
                convValues.put("last_msg_id", lastMsgId);
                convValues.put("unread_count", 0);
                updateChatValues(chatId, convValues);
            }
            result = 1;
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "deleteChatMsg -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 删除对应chat里的指定消息
     *
     * @param chatId            群，个人聊天的唯一标识
     * @param chatMsgSerialNums 待删除消息的序列号列表
     * @return
     */
    public final long deleteChatMsgs(String chatId, List<String> chatMsgSerialNums) {
        if (null == database || TextUtils.isEmpty(chatId) || null == chatMsgSerialNums || 0 == chatMsgSerialNums.size()) {
            return 0;
        }

        List<String> tempSerials = new ArrayList<String>();
        tempSerials.addAll(chatMsgSerialNums);
        int tempSerialCount = tempSerials.size();
        if (0 == tempSerialCount) {
            return 0;
        }

        // 根据最大的ID判断需要删除的消息列表中是否包含最后一条消息
        StringBuilder msgSQl = new StringBuilder();
        // Here "last" means the highest _id not flagged deleted, not the msg_time order used by
        // updateChatLastMsgInfo.
        // With no rows, serialNum stays null, contains(null) is false, and no refresh happens.
        msgSQl.append("SELECT msg_serialnum FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ORDER BY _id DESC LIMIT 0,1;");
        Cursor cursor = null;
        String serialNum = null;
        try {
            cursor = database.rawQuery(msgSQl.toString(), new String[]{chatId});
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                serialNum = cursor.getString(0);
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "deleteChatMsgs -- query last msgid error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }


        // 标记所有消息为删除
        StringBuffer sb = new StringBuffer();
        String[] values = new String[1 + tempSerialCount];
        // Flags only rows of this chat whose serial is listed; values is {chatId, s1, s2, ...} in
        // placeholder order.
        sb.append("UPDATE rkcloud_chat_msgs SET _delete = 1 WHERE chat_id=? AND msg_serialnum IN(");
        int i = 0;
        values[i++] = chatId;
        for (String tempSerial : tempSerials) {
            sb.append("?,");
            values[i++] = tempSerial;
        }
        sb.deleteCharAt(sb.length() - 1).append(");");

        long result;
        try {
            database.execSQL(sb.toString(), values);

            // 如果包含会话的最后一条消息，则刷新会话的最后一条消息信息
            if (tempSerials.contains(serialNum)) {
                // The chat's last message is recomputed only when the highest-_id message was
                // among those flagged.
                updateChatLastMsgInfo(chatId);
            }
            result = 1;
        } catch (Exception e) {
            result = -1;
            RKCloudLog.w(LOG_TAG, "deleteChatMsgs -- execute db error, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * 获取对应chatId的草稿内容，获取后会清空
     *
     * @param chatId
     * @return
     */
    public final String getDraftContent(String chatId) {
        // Reads the chat's draft content and removes it, so a second call returns null. Null also
        // means not open, an empty id, no draft, or an error.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return null;
        }

        String result = null;
        // 获取草稿信息
        Cursor cursor = null;
        try {
            String where = String.format("%s=?", "chat_id");
            String[] orderBy = new String[]{"content"};
            String[] values = new String[]{chatId};

            // Only the first row's content is returned, but the delete removes every draft row of
            // the chat.
            cursor = database.query("rkcloud_chat_drafts", orderBy, where, values, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);

                // 删除草稿信息
                String clearWhere = String.format("%s=?", "chat_id");
                String[] clearValues = new String[]{chatId};
                database.delete("rkcloud_chat_drafts", clearWhere, clearValues);
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "getDraftContent -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    // 标记消息为删除
    private static ContentValues buildDeleteValues() {
        // This is the one change that every soft-delete path writes; message rows are never
        // physically removed here.
        ContentValues values = new ContentValues();
        values.put("_delete", 1);
        return values;
    }

    /**
     * 对应的chatId的草稿保存到数据库，并刷新会话基本信息中的最后操作时间
     *
     * @param chatId
     * @param draftContent
     * @return
     */
    public final long saveDraftContent(String chatId, String draftContent) {
        // Replaces the chat's draft. The old draft is always removed, and a new one is written
        // only for non-empty content. Returns the deleted row count when the content is empty,
        // otherwise the new draft row id or -1.
        if (null == database || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = 0;
        // 删除对应chatId的草稿
        try {
            String where = String.format("%s=?", "chat_id");
            String[] values = new String[]{chatId};
            result = database.delete("rkcloud_chat_drafts", where, values);
        } catch (Exception e) {
            result = 0;
            RKCloudLog.w(LOG_TAG, "saveDraftContent -- execute db error, info=" + e.getMessage());
        }

        // 保存草稿数据到数据库
        if (!TextUtils.isEmpty(draftContent)) {
            // 如果对应的chat不存在，则直接添加会话基本信息
            RKCloudChatBaseChat oldChat = queryChatBaseInfo(chatId);
            // With no chat row yet, a SINGLE chat is created with the current time as its last
            // activity. Together with the current user as creator, that makes it appear in
            // queryAllChats.
            if (null == oldChat) {
                // 创建基本会话
                ContentValues values = new ContentValues();
                values.put("chat_id", chatId);
                values.put("creater", RKCloud.getUserName());
                values.put("type", "SINGLE");
                values.put("created_time", System.currentTimeMillis());
                values.put("total_users_count", 2);
                values.put("last_msg_createdtime", System.currentTimeMillis());

                // 插入会话
                database.insert("rkcloud_chat", null, values);
            } else {
                // 检测最后一次操作时间
                if (oldChat.mLastMsgCreatedTime <= 0) {
                    ContentValues values = new ContentValues();
                    values.put("last_msg_createdtime", System.currentTimeMillis());
                    String where = String.format("%s=?", "chat_id");
                    String[] whereValue = new String[]{chatId};
                    database.update("rkcloud_chat", values, where, whereValue);
                }
            }

            // 插入草稿内容
            ContentValues values = new ContentValues();
            values.put("chat_id", chatId);
            values.put("content", draftContent);
            values.put("created_time", System.currentTimeMillis());

            try {
                result = database.insert("rkcloud_chat_drafts", null, values);
            } catch (Exception e) {
                result = -1;
                RKCloudLog.w(LOG_TAG, "saveDraftContent -- execute db error, info=" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * 消息文本内容模糊检索
     *
     * @param content
     * @return
     */
    public final List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String content) {
        // Finds messages whose content contains the text and groups them into runs per chat.
        if (null == database || TextUtils.isEmpty(content)) {
            return new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
        }

        final StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM rkcloud_chat_msgs WHERE content like ?");
        sql.append(" AND _delete=0 ORDER BY msg_time DESC, syn_sl DESC, _id DESC");

        Cursor cursor = null;
        List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> result = new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
        HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> hashMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
        try {
            // The text is wrapped in %, and any % or _ inside it also act as LIKE wildcards.
            // SQLite's LIKE ignores case for ASCII letters by default.
            cursor = database.rawQuery(sql.toString(), new String[]{"%" + content + "%"});
            if (null != cursor && cursor.getCount() > 0) {
                Map<String, Integer> columnIndex = null;
                boolean hasConv;
                cursor.moveToFirst();
                int msgIndex = 0;

                // Each map holds one chat and its consecutive matches. Rows arrive newest first
                // across all chats, so a chat whose matches interleave with another's appears in
                // several maps: matches in chats A, A, B, A give [{A: two}, {B: one}, {A: one}].
                while (!cursor.isAfterLast()) {
                    if (0 == msgIndex) {
                        columnIndex = buildMsgColumnIndex(cursor);
                        msgIndex++;
                    }
                    RKCloudChatBaseMessage chatBaseMessage = buildMessageFromCursor(columnIndex, cursor);
                    hasConv = false;
                    if (null != chatBaseMessage) {
                        // The chat is loaded once per matching message.
                        RKCloudChatBaseChat conv = queryChatBaseInfo(chatBaseMessage.getChatId());
                        // hashMap never holds more than one key, so this loop just compares the
                        // current run's chat with this message's chat.
                        if (0 != hashMap.size()) {
                            for (RKCloudChatBaseChat iconv : hashMap.keySet()) {
                                if (iconv.getChatId().equals(conv.getChatId())) {
                                    hasConv = true;
                                    hashMap.get(iconv).add(chatBaseMessage);
                                }
                            }
                            if (!hasConv) {
                                if (0 != hashMap.size()) {
                                    result.add(hashMap);
                                }
                                hashMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
                                hashMap.put(conv, new ArrayList<RKCloudChatBaseMessage>());
                                hashMap.get(conv).add(chatBaseMessage);
                            }
                        } else {
                            if (0 != hashMap.size()) {
                                result.add(hashMap);
                            }
                            hashMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
                            hashMap.put(conv, new ArrayList<RKCloudChatBaseMessage>());
                            hashMap.get(conv).add(chatBaseMessage);
                        }
                    }
                    cursor.moveToNext();
                }
                // The final run is added after the loop.
                if (0 != hashMap.size()) {
                    result.add(hashMap);
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryMessageKeyWord -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 获取指定消息前后指定chatId下的消息列表
     *
     * @param chatId
     * @param chatMsgSerial
     * @param count         需要的总条数，前后各取约一半
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String chatMsgSerial, long count) {
        // Returns the messages around the given one in ascending time order: up to count/2 + 1 at
        // or before its msg_time (the message itself among them), then up to count - count/2 later
        // ones. For count 10 that is up to 6 and 5; for count 7, up to 4 and 4.
        if (null == database || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(chatMsgSerial) || 0L == count) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        List<RKCloudChatBaseMessage> listChatBaseMessage = null;
        RKCloudChatBaseMessage chatBaseMessage = queryChatMsgBySerialNum(chatMsgSerial);
        if (null != chatBaseMessage) {
            // The anchor's time is written into the text as a number, and only the chat id is
            // bound. The anchor is found by serial without a chat check, so its time is used even
            // if it belongs to another chat.
            String sql = "SELECT * FROM rkcloud_chat_msgs WHERE msg_time <= " + chatBaseMessage.getMsgTime() + " AND chat_id = ?"
                    + " AND _delete = 0" + " ORDER BY msg_time DESC, syn_sl DESC, _id DESC" + "  LIMIT " + (count / 2 + 1);
            String sql2 = "SELECT * FROM rkcloud_chat_msgs WHERE msg_time > " + chatBaseMessage.getMsgTime() + " AND chat_id = ?"
                    + " AND _delete = 0" + " ORDER BY msg_time ASC, syn_sl ASC, _id ASC LIMIT " + (count - count / 2);
            String[] args = new String[]{chatId};
            Cursor cursor = null, cursor2 = null;
            try {

                // The list is created before the queries, so an exception after the first cursor
                // returns what was collected so far.
                listChatBaseMessage = new ArrayList<RKCloudChatBaseMessage>();
                cursor = database.rawQuery(sql, args);
                if (null != cursor && cursor.getCount() > 0) {
                    Map<String, Integer> columnIndex = null;
                    int msgIndex = 0;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (0 == msgIndex) {
                            columnIndex = buildMsgColumnIndex(cursor);
                            msgIndex++;
                        }
                        RKCloudChatBaseMessage tempMsg = buildMessageFromCursor(columnIndex, cursor);
                        if (null != tempMsg) {
                            // Rows come newest first, and inserting each at index 0 reverses them
                            // into ascending order.
                            listChatBaseMessage.add(0, tempMsg);
                        }
                        cursor.moveToNext();
                    }
                }

                cursor2 = database.rawQuery(sql2, args);
                if (null != cursor2 && cursor2.getCount() > 0) {
                    Map<String, Integer> columnIndex = null;
                    int msgIndex = 0;

                    cursor2.moveToFirst();
                    while (!cursor2.isAfterLast()) {
                        if (0 == msgIndex) {
                            columnIndex = buildMsgColumnIndex(cursor2);
                            msgIndex++;
                        }
                        RKCloudChatBaseMessage tempMsg = buildMessageFromCursor(columnIndex, cursor2);
                        if (null != tempMsg) {
                            listChatBaseMessage.add(tempMsg);
                        }
                        cursor2.moveToNext();
                    }
                }
            } catch (Exception e) {
                RKCloudLog.w(LOG_TAG, "queryLocalChatMsgs -- execute db error, info=" + e.getMessage());
            } finally {
                if (null != cursor) {
                    cursor.close();
                    cursor = null;
                }
                if (null != cursor2) {
                    cursor2.close();
                    cursor2 = null;
                }
            }
        } else {
            return new ArrayList<RKCloudChatBaseMessage>();
        }
        return listChatBaseMessage;
    }

    /**
     * 根据具体消息ID在对应chatId的会话加载之后的消息
     *
     * @param chatId
     * @param msgId
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long msgId, int limitCount) {


        // Loads up to limitCount messages strictly later in msg_time than the anchor, chosen
        // oldest first by time, then reorders them by _id.
        if (null == database || TextUtils.isEmpty(chatId) || msgId <= 0 || limitCount <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        RKCloudChatBaseMessage message = queryMessageById(msgId);
        if (null == message) {
            RKCloudLog.w(LOG_TAG, "queryNewChatMsgs  id = " + msgId + " not find message.");
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM rkcloud_chat_msgs WHERE chat_id=? AND _delete=0 ");
        buffer.append(" AND msg_time> ? ");
        buffer.append(" ORDER BY msg_time ASC, syn_sl ASC, _id ASC LIMIT ?;");
        String[] param = new String[]{chatId, String.valueOf(message.getMsgTime()), String.valueOf(limitCount)};

        Cursor cursor = null;
        List<RKCloudChatBaseMessage> result = null;
        try {
            cursor = database.rawQuery(buffer.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                result = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                Map<String, Integer> columnIndex = null;
                int msgIndex = 0;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (0 == msgIndex) {
                        columnIndex = buildMsgColumnIndex(cursor);
                        msgIndex++;
                    }
                    RKCloudChatBaseMessage tempMsg = buildMessageFromCursor(columnIndex, cursor);
                    if (null != tempMsg) {
                        result.add(tempMsg);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(LOG_TAG, "queryHistoryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        if (null != result) {
            if (result.size() > 0) {
                sortMessagesById(result);
            }
        }
        if (null == result) {
            result = new ArrayList<RKCloudChatBaseMessage>();
        }
        return result;
    }

    /**
     * 构建有关chat的基本信息的ContentValues
     *
     * @param conv
     * @return
     */
    private static ContentValues buildChatValues(RKCloudChatBaseChat conv) {
        // -1 marks a numeric field as unset and empty marks a string as unset; both are left out,
        // while 0 is written. This builder never writes set_top_time.
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(conv.mChatId)) {
            values.put("chat_id", conv.mChatId);
        }
        if (!TextUtils.isEmpty(conv.getChatType())) {
            values.put("type", conv.getChatType());
        }
        if (!TextUtils.isEmpty(conv.mChatName)) {
            values.put("name", conv.mChatName);
        }
        if (!TextUtils.isEmpty(conv.mGroupDescription)) {
            values.put("remark", conv.mGroupDescription);
        }
        if (!TextUtils.isEmpty(conv.mCreater)) {
            values.put("creater", conv.mCreater);
        }
        if (-1 != conv.mCreatedTime) {
            values.put("created_time", conv.mCreatedTime);
        }
        if (-1 != conv.mLastMsgId) {
            values.put("last_msg_id", conv.mLastMsgId);
        }
        if (-1 != conv.mLastMsgCreatedTime) {
            values.put("last_msg_createdtime", conv.mLastMsgCreatedTime);
        }
        if (-1 != conv.mRemindStatus) {
            values.put("remind_status", conv.mRemindStatus);
        }
        if (!TextUtils.isEmpty(conv.mBgImgPath)) {
            values.put("bgimg_path", conv.mBgImgPath);
        }
        if (-1 != conv.mInviteAuth) {
            values.put("invite_authority", conv.mInviteAuth);
        }
        if (-1 != conv.mInfoLastSyncTime) {
            values.put("info_last_synctime", conv.mInfoLastSyncTime);
        }
        if (-1 != conv.mUserLastSyncTime) {
            values.put("users_last_synctime", conv.mUserLastSyncTime);
        }
        if (-1 != conv.mTotalUsersCount) {
            values.put("total_users_count", conv.mTotalUsersCount);
        }
        if (-1 != conv.mUnReadMsgCnt) {
            values.put("unread_count", conv.mUnReadMsgCnt);
        }
        if (-1 != conv.mIsTop) {
            values.put("is_top", conv.mIsTop);
        }
        return values;
    }

    /**
     * 根据cursor构建会话表的列索引
     *
     * @param cursor
     * @return
     */
    private static Map<String, Integer> buildChatColumnIndex(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks. Every query that feeds
        // buildChatFromCursor selects all columns.
        Map<String, Integer> columnIndex = new HashMap<String, Integer>(cursor.getColumnCount());
        columnIndex.put("chat_id", cursor.getColumnIndex("chat_id"));
        columnIndex.put("type", cursor.getColumnIndex("type"));
        columnIndex.put("name", cursor.getColumnIndex("name"));
        columnIndex.put("remark", cursor.getColumnIndex("remark"));
        columnIndex.put("creater", cursor.getColumnIndex("creater"));
        columnIndex.put("created_time", cursor.getColumnIndex("created_time"));
        columnIndex.put("last_msg_id", cursor.getColumnIndex("last_msg_id"));
        columnIndex.put("last_msg_createdtime", cursor.getColumnIndex("last_msg_createdtime"));
        columnIndex.put("remind_status", cursor.getColumnIndex("remind_status"));
        columnIndex.put("bgimg_path", cursor.getColumnIndex("bgimg_path"));
        columnIndex.put("invite_authority", cursor.getColumnIndex("invite_authority"));
        columnIndex.put("info_last_synctime", cursor.getColumnIndex("info_last_synctime"));
        columnIndex.put("users_last_synctime", cursor.getColumnIndex("users_last_synctime"));
        columnIndex.put("total_users_count", cursor.getColumnIndex("total_users_count"));
        columnIndex.put("unread_count", cursor.getColumnIndex("unread_count"));
        columnIndex.put("is_top", cursor.getColumnIndex("is_top"));
        columnIndex.put("set_top_time", cursor.getColumnIndex("set_top_time"));
        return columnIndex;
    }

    /**
     * 根据在构建的顺序columnIndex和cursor构建chat对象
     *
     * @param columnIndex
     * @param cursor
     * @return
     */
    private static RKCloudChatBaseChat buildChatFromCursor(Map<String, Integer> columnIndex, Cursor cursor) {
        // Returns null for a type other than SINGLE or GROUP and copies every read field
        // otherwise; set_top_time is indexed but not read here.
        RKCloudChatBaseChat chat = null;

        String chatTypeStr = cursor.getString(columnIndex.get("type"));

        if ("SINGLE".equals(chatTypeStr)) {
            chat = new SingleChat();
        } else if ("GROUP".equals(chatTypeStr)) {
            chat = new GroupChat();
        }

        if (null == chat) {
            return null;
        }

        // 设置必要信息
        chat.mChatId = cursor.getString(columnIndex.get("chat_id"));
        chat.mCreater = cursor.getString(columnIndex.get("creater"));

        // 设置非必要信息
        chat.mChatName = cursor.getString(columnIndex.get("name"));
        chat.mGroupDescription = cursor.getString(columnIndex.get("remark"));
        chat.mCreatedTime = cursor.getLong(columnIndex.get("created_time"));
        chat.mLastMsgId = cursor.getLong(columnIndex.get("last_msg_id"));
        chat.mLastMsgCreatedTime = cursor.getLong(columnIndex.get("last_msg_createdtime"));
        chat.mRemindStatus = cursor.getInt(columnIndex.get("remind_status"));
        chat.mBgImgPath = cursor.getString(columnIndex.get("bgimg_path"));
        chat.mInviteAuth = cursor.getInt(columnIndex.get("invite_authority"));
        chat.mInfoLastSyncTime = cursor.getLong(columnIndex.get("info_last_synctime"));
        chat.mUserLastSyncTime = cursor.getLong(columnIndex.get("users_last_synctime"));
        chat.mTotalUsersCount = cursor.getInt(columnIndex.get("total_users_count"));
        // unread_count is read as text and parsed. A NULL value makes Integer.valueOf throw, and
        // the calling method's catch handles it.
        chat.mUnReadMsgCnt = Integer.valueOf(cursor.getString(columnIndex.get("unread_count")));
        chat.mIsTop = cursor.getInt(columnIndex.get("is_top"));
        return chat;
    }

    /**
     * 构建对应的消息ContentValues
     *
     * @param baseChatMessageContent
     * @return
     */
    private static ContentValues buildMessageValues(RKCloudChatBaseMessage baseChatMessageContent) {
        // Fields at their unset markers are skipped: -1 for the id and times, empty for strings,
        // and non-positive for file id, size, duration and syn_sl. With mId -1, _id is left for
        // the table to fill.
        ContentValues values = new ContentValues();

        if (-1 != baseChatMessageContent.mId) {
            values.put("_id", baseChatMessageContent.mId);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mMsgSerialNum)) {
            values.put("msg_serialnum", baseChatMessageContent.mMsgSerialNum);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mChatId)) {
            values.put("chat_id", baseChatMessageContent.mChatId);
        }
        if (null != baseChatMessageContent.mDirection) {
            values.put("direction", baseChatMessageContent.mDirection.name());
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mSender)) {
            values.put("sender", baseChatMessageContent.mSender);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.getType())) {
            values.put("type", baseChatMessageContent.getType());
        }
        if (null != baseChatMessageContent.mStatus) {
            values.put("status", baseChatMessageContent.mStatus.name());
        }
        if (-1 != baseChatMessageContent.mMsgTime) {
            values.put("msg_time", baseChatMessageContent.mMsgTime);
        }
        if (-1 != baseChatMessageContent.mCreatedTime) {
            values.put("created_time", baseChatMessageContent.mCreatedTime);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mExtension)) {
            values.put("extension", baseChatMessageContent.mExtension);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mContent)) {
            values.put("content", baseChatMessageContent.mContent);
        }
        if (0 < baseChatMessageContent.mFileId) {
            values.put("file_id", baseChatMessageContent.mFileId);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mFileName)) {
            values.put("file_name", baseChatMessageContent.mFileName);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mFilePath)) {
            values.put("file_path", baseChatMessageContent.mFilePath);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.mThumbPath)) {
            values.put("thumb_path", baseChatMessageContent.mThumbPath);
        }
        if (0 < baseChatMessageContent.mFileSize) {
            values.put("file_size", baseChatMessageContent.mFileSize);
        }
        if (0 < baseChatMessageContent.mDuration) {
            values.put("duration", baseChatMessageContent.mDuration);
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.getmMsgSummary())) {
            values.put("excol_1", baseChatMessageContent.getmMsgSummary());
        }
        if (!TextUtils.isEmpty(baseChatMessageContent.getCustomReceipt())) {
            values.put("custom_receipt", baseChatMessageContent.getCustomReceipt());
        }
        if (0 < baseChatMessageContent.syncSl) {
            values.put("syn_sl", baseChatMessageContent.syncSl);
        }
        // at_user is stored only for text messages that carry one.
        if (baseChatMessageContent instanceof TextMessage && !TextUtils.isEmpty(((TextMessage) baseChatMessageContent).getAtUser())) {
            values.put("at_user", ((TextMessage) baseChatMessageContent).getAtUser());
        }
        // is_history is written only as 1; any other value leaves the column at its default.
        if (1 == baseChatMessageContent.mIsHistory) {
            values.put("is_history", 1);
        }
        return values;
    }

    /**
     * 根据cursor构建消息表的列索引
     *
     * @param cursor
     * @return
     */
    private static Map<String, Integer> buildMsgColumnIndex(Cursor cursor) {
        // Does for message rows what buildChatColumnIndex does for chat rows. The SELECT * queries
        // and null-column queries supply every one of these columns.
        Map<String, Integer> columnIndex = new HashMap<String, Integer>(cursor.getColumnCount());
        columnIndex.put("_id", cursor.getColumnIndex("_id"));
        columnIndex.put("msg_serialnum", cursor.getColumnIndex("msg_serialnum"));
        columnIndex.put("chat_id", cursor.getColumnIndex("chat_id"));
        columnIndex.put("direction", cursor.getColumnIndex("direction"));
        columnIndex.put("sender", cursor.getColumnIndex("sender"));
        columnIndex.put("type", cursor.getColumnIndex("type"));
        columnIndex.put("status", cursor.getColumnIndex("status"));
        columnIndex.put("msg_time", cursor.getColumnIndex("msg_time"));
        columnIndex.put("created_time", cursor.getColumnIndex("created_time"));
        columnIndex.put("extension", cursor.getColumnIndex("extension"));
        columnIndex.put("content", cursor.getColumnIndex("content"));
        columnIndex.put("file_id", cursor.getColumnIndex("file_id"));
        columnIndex.put("file_path", cursor.getColumnIndex("file_path"));
        columnIndex.put("file_name", cursor.getColumnIndex("file_name"));
        columnIndex.put("file_size", cursor.getColumnIndex("file_size"));
        columnIndex.put("thumb_path", cursor.getColumnIndex("thumb_path"));
        columnIndex.put("duration", cursor.getColumnIndex("duration"));
        columnIndex.put("excol_1", cursor.getColumnIndex("excol_1"));
        columnIndex.put("custom_receipt", cursor.getColumnIndex("custom_receipt"));
        columnIndex.put("at_user", cursor.getColumnIndex("at_user"));
        columnIndex.put("syn_sl", cursor.getColumnIndex("syn_sl"));
        columnIndex.put("is_history", cursor.getColumnIndex("is_history"));

        return columnIndex;
    }

    /**
     * 根据对应的columnIndex和cursor构建消息对象
     *
     * @param columnIndex
     * @param cursor
     * @return
     */
    private static RKCloudChatBaseMessage buildMessageFromCursor(Map<String, Integer> columnIndex, Cursor cursor) {
        RKCloudChatBaseMessage message = null;

        // The stored type string picks the subclass. Any other value returns null, and callers
        // skip such rows.
        String msgTypeStr = cursor.getString(columnIndex.get("type"));
        if ("TEXT".equals(msgTypeStr)) {
            message = new TextMessage();
        } else if ("IMAGE".equals(msgTypeStr)) {
            message = new ImageMessage();
        } else if ("AUDIO".equals(msgTypeStr)) {
            message = new AudioMessage();
        } else if ("VIDEO".equals(msgTypeStr)) {
            message = new VideoMessage();
        } else if ("FILE".equals(msgTypeStr)) {
            message = new FileMessage();
        } else if ("CUSTOM".equals(msgTypeStr)) {
            message = new CustomMessage();
        } else if ("LOCAL_TEXT".equals(msgTypeStr)) {
            message = new LocalMessage();
        } else if ("TIP".equals(msgTypeStr)) {
            message = new TipMessage();
        }

        if (null == message) {
            return null;
        }

        if (null != message) {
            // 必要信息
            message.mChatId = cursor.getString(columnIndex.get("chat_id"));
            message.mMsgSerialNum = cursor.getString(columnIndex.get("msg_serialnum"));

            // An empty direction or status leaves that field as the new object holds it. An
            // unknown name makes valueOf throw out of this method.
            String msgDirectionStr = cursor.getString(columnIndex.get("direction"));
            if (!TextUtils.isEmpty(msgDirectionStr)) {
                message.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.valueOf(msgDirectionStr);
            }

            String msgStatusStr = cursor.getString(columnIndex.get("status"));
            if (!TextUtils.isEmpty(msgStatusStr)) {
                message.mStatus = RKCloudChatBaseMessage.MSG_STATUS.valueOf(msgStatusStr);
            }

            // 非必要信息
            message.mSender = cursor.getString(columnIndex.get("sender"));
            message.mId = cursor.getLong(columnIndex.get("_id"));
            message.mMsgTime = cursor.getLong(columnIndex.get("msg_time"));
            message.mCreatedTime = cursor.getLong(columnIndex.get("created_time"));
            message.mExtension = cursor.getString(columnIndex.get("extension"));
            message.mContent = cursor.getString(columnIndex.get("content"));
            message.mFileId = cursor.getLong(columnIndex.get("file_id"));
            message.mFileName = cursor.getString(columnIndex.get("file_name"));
            message.mFilePath = cursor.getString(columnIndex.get("file_path"));
            message.mThumbPath = cursor.getString(columnIndex.get("thumb_path"));
            message.mFileSize = cursor.getLong(columnIndex.get("file_size"));
            message.mDuration = cursor.getInt(columnIndex.get("duration"));
            message.mMsgSummary = cursor.getString(columnIndex.get("excol_1"));
            message.mCustomReceipt = cursor.getString(columnIndex.get("custom_receipt"));
            message.syncSl = cursor.getLong(columnIndex.get("syn_sl"));
            message.mIsHistory = cursor.getInt(columnIndex.get("is_history"));

            if (message instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) message;
                String atUser = cursor.getString(columnIndex.get("at_user"));
                textMessage.setAtUser(atUser);
            }

            // For images, the stored extension is JSON holding the size and the caller's own
            // extension. {"width":640,"height":480,"ext":"x"} sets 640 by 480 and mExtension "x";
            // with no ext, mExtension becomes "". If width or height is missing, getInt throws,
            // the catch logs it, and mExtension keeps the raw JSON.
            if ("IMAGE".equals(msgTypeStr) && !TextUtils.isEmpty(message.mExtension)) {
                try {
                    JSONObject object = new JSONObject(message.mExtension);
                    message.mImageWidth = object.getInt("width");
                    message.mImageHeight = object.getInt("height");

                    String tempExt = object.optString("ext");
                    if (!TextUtils.isEmpty(tempExt)) {
                        message.mExtension = object.optString("ext");
                    } else {
                        message.mExtension = "";
                    }

                } catch (JSONException e) {
                    RKCloudLog.w(LOG_TAG, "buildMsgObj--parse info error, info=" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return message;
    }

    /**
     * 根据chatId和消息ID查询最多count条的消息
     *
     * @param chatId
     * @param msgId   如果msgId<＝0，表示加载最新的消息，否则加载msgId之前的最多count条消息。
     * @param count
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryChatMsgs(String chatId, long msgId, int count) {
        // Pages backwards through a chat. msgId 0 gives the newest count messages; any other id
        // gives up to count messages that follow the anchor in newest-first order. Only 0 skips
        // the anchor lookup, so a negative id with no matching row returns an empty list. There is
        // no database check or try block here, so errors propagate to the caller.
        List<RKCloudChatBaseMessage> result = null;
        RKCloudChatBaseMessage message = null;
        if (0 != msgId && null == (message = queryMessageById(msgId))) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        // 构造查询语句
        String[] param = null;
        String where = null;
        String limit = null;
        if (0 >= msgId) {
            where = "chat_id=? AND _delete=?";
            // First page: the newest count rows.
            param = new String[]{chatId, "0"};
            limit = String.valueOf(count);
        } else {
            where = "chat_id=? AND msg_time<=? AND _delete=?";
            // Anchor page: rows at or before the anchor's time, with one extra row to leave room
            // for the anchor itself.
            param = new String[]{chatId, String.valueOf(message.getMsgTime()), "0"};
            limit = String.valueOf(count + 1);
        }
        String orderBy = "msg_time DESC, syn_sl DESC, _id DESC";

        RKCloudLog.i(LOG_TAG, "queryChatMsgs where = " + where + ",  args = " + Arrays.toString(param));
        RKCloudLog.i(LOG_TAG, "queryChatMsgs order by = " + orderBy);

        // 进行聊天内容的查询
        Cursor cursor = database.query("rkcloud_chat_msgs", null, where, param, null, null, orderBy, limit);
        result = new ArrayList<RKCloudChatBaseMessage>();
        if (cursor.moveToFirst()) {
            Map<String, Integer> columnIndices = buildMsgColumnIndex(cursor);

            do {
                RKCloudChatBaseMessage msg = buildMessageFromCursor(columnIndices, cursor);
                if (null != msg) {
                    result.add(msg);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (result.size() <= 0) {
            return result;
        }

        // 首次加载：则不去判断删除最大值
        if (msgId <= 0) {
            return result;
        }

        // 加载结果的第一条即为msgId时，去掉该条后返回
        RKCloudChatBaseMessage maxMessage = result.get(0);
        // The common case: the anchor is the newest row at its time, so dropping it leaves up to
        // count older messages.
        if (maxMessage.mId == msgId) {
            result.remove(0);
            return result;
        }

        //　结果的最大值没有包含msgId时候，重新构造结果
        result.clear();
        where = "chat_id=? AND msg_time=? AND _delete=?";
        // Otherwise other rows share the anchor's time and sort ahead of it by syn_sl or _id, so
        // the page is rebuilt starting from the rows at exactly that time.
        param = new String[]{chatId, String.valueOf(message.getMsgTime()), "0"};
        cursor = database.query("rkcloud_chat_msgs", null, where, param, null, null, orderBy);

        // 获取与msgId同一时间的所有消息
        List<RKCloudChatBaseMessage> sameTimeMessages = new ArrayList<RKCloudChatBaseMessage>();
        if (cursor.moveToFirst()) {
            Map<String, Integer> columnIndices = buildMsgColumnIndex(cursor);
            do {
                RKCloudChatBaseMessage msg = buildMessageFromCursor(columnIndices, cursor);
                if (null != msg) {
                    sameTimeMessages.add(msg);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // 定位和查询对应msgId的位置，计算差，决定查询的数量
        if (sameTimeMessages.size() > 0) {
            int anchorIndex = -1;
            for (int i = 0; i < sameTimeMessages.size(); i++) {
                if (sameTimeMessages.get(i).mId == msgId) {
                    anchorIndex = i;
                    break;
                }
            }

            if (anchorIndex >= 0) {
                // Enough same-time rows follow the anchor, so the next count are taken. Example:
                // five same-time rows, anchor at index 1, count 2: 5 - 2 = 3 rows follow it, so
                // indexes 2 and 3 are returned.
                if (sameTimeMessages.size() - (anchorIndex + 1) >= count) {
                    result.clear();
                    for (int i = anchorIndex + 1; i < anchorIndex + 1 + count; i++) {
                        result.add(sameTimeMessages.get(i));
                    }
                    return result;
                } else {
                    // 加载的数量
                    int limitaSize = (sameTimeMessages.size() - anchorIndex - 1);
                    int disCount = Math.abs(limitaSize - count);

                    // 重新加载消息
                    where = "chat_id=? AND msg_time<=? AND _delete=?";
                    param = new String[]{chatId, String.valueOf(message.getMsgTime()), "0"};
                    limit = String.valueOf(sameTimeMessages.size() + disCount);
                    cursor = database.query("rkcloud_chat_msgs", null, where, param, null, null, orderBy, limit);

                    // 重置其实查询的结果
                    boolean hasStart = false;
                    result.clear();
                    if (cursor.moveToFirst()) {
                        Map<String, Integer> columnIndices = buildMsgColumnIndex(cursor);
                        RKCloudChatBaseMessage msg;
                        do {
                            msg = buildMessageFromCursor(columnIndices, cursor);
                            if (null == msg) {
                                // continue in a do-while jumps to the loop condition, so
                                // moveToNext still runs for a skipped row.
                                continue;
                            }
                            if (msg.mId == msgId) {
                                hasStart = true;
                            } else {
                                if (hasStart) {
                                    result.add(msg);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    return result;
                }
            }
        }

        // Reached when the anchor is not among the same-time rows, for example a flagged anchor
        // that the _delete filter hides. result was cleared earlier, so an empty list is returned.
        return result;
    }

    /**
     * 保存chat同步标记
     * @param chatId
     * @param newChatSl
     */
    public final long updateChatSl(String chatId, long newChatSl) {
        // Upserts the chat's sync marker row in rkcloud_chat_property: an update first, then an
        // insert when no row changed. Returns the changed row count, the new row id, or -1 on a
        // failed insert. There is no database check, so a closed store throws.
        ContentValues values = new ContentValues();
        values.put("chatid", chatId);
        values.put("key", "key_chat_sl");
        values.put("value", String.valueOf(newChatSl));

        // 先更新，没有记录时再插入
        String where = "chatid=? AND key = ?";
        String[] whereValues = new String[]{chatId, "key_chat_sl"};
        long result = database.update("rkcloud_chat_property", values, where, whereValues);
        if (result < 1) {
            result = database.insert("rkcloud_chat_property", null, values);
        }
        return result;
    }

    /**
     * 获取chat同步标记
     * @param chatId
     * @return
     */
    public final long getChatSl(String chatId) {
        // Returns 0 when no marker row exists. The stored text is parsed with Long.parseLong,
        // which throws for text that is not a number, and no exception is caught here.
        long result = 0;

        String where = "chatid=? AND key = ?";
        String[] whereValues = new String[]{chatId, "key_chat_sl"};
        Cursor cursor = database.query("rkcloud_chat_property", null, where, whereValues, null, null, null);
        if (cursor.moveToFirst()) {
            String value = cursor.getString(cursor.getColumnIndex("value"));
            result = Long.parseLong(value);
        }
        cursor.close();
        return result;
    }

    /**
     * 重置chat同步标记
     * @return
     */
    public final int resetChatSl() {
        ContentValues values = new ContentValues();
        values.put("value", 0);
        // Resets every chat's marker to 0 in one update and returns the number of rows changed.
        return database.update("rkcloud_chat_property", values, "key=?", new String[]{"key_chat_sl"});
    }
}
