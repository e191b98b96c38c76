/*
 * Turns a server JSON payload into a typed message subclass chosen by its "type" field. Most
 * fields are read through the lenient getString, getInt and getLong helpers, which give "", 0 and
 * 0 for absent or unreadable keys. After the subclass is built, "sl" is read strictly into
 * serialNumber. Any exception is logged and makes parse return null; this covers malformed JSON, a
 * missing "type", an empty group id and a missing or non-numeric "sl". An unrecognised type also
 * yields null.
 */
package com.calvodor.chat.message;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatMessage {
    private static final String TAG = ChatMessage.class.getSimpleName();

    /** Serial number taken from the "sl" field; zero when not set. */
    public long serialNumber = 0;

    /**
     * Returns the wire code that parse matched in the "type" field, for example "GMG".
     */
    public abstract String getType();

    /**
     * Returns null for null or empty input without attempting to parse.
     */
    public static ChatMessage parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        ChatMessage message = null;

        try {
            JSONObject jsonObject = new JSONObject(json);
            // The type is read strictly: a payload without "type" throws here and parse returns
            // null.
            String type = jsonObject.getString("type");
            if ("MMS".equals(type)) {
                MultimediaMessage multimediaMessage = new MultimediaMessage();
                multimediaMessage.msgSerialNum = getString(jsonObject, "id");
                multimediaMessage.senderId = getString(jsonObject, "src");
                multimediaMessage.time = getLong(jsonObject, "time");
                multimediaMessage.sender = getString(jsonObject, "srcname");
                multimediaMessage.extension = getString(jsonObject, "ext");
                multimediaMessage.receiver = getString(jsonObject, "dest");
                // This lenient read is overwritten at the end of parse by the strict read of "sl".
                multimediaMessage.serialNumber = getLong(jsonObject, "sl");

                // The mime value is uppercased, so "image" matches "IMAGE". A missing mime gives
                // "", no branch matches, and only the common fields are filled.
                multimediaMessage.msgType = getString(jsonObject, "mime").toUpperCase();
                if ("TEXT".equals(multimediaMessage.msgType)) {
                    multimediaMessage.content = getString(jsonObject, "text");
                } else if ("IMAGE".equals(multimediaMessage.msgType)) {
                    // File-based types share fid, size and filename. AUDIO and VIDEO add duration,
                    // and VIDEO also takes a thumbnail id from "ftid".
                    multimediaMessage.fileId = getLong(jsonObject, "fid");
                    multimediaMessage.fileSize = getLong(jsonObject, "size");
                    multimediaMessage.fileName = getString(jsonObject, "filename");
                } else if ("AUDIO".equals(multimediaMessage.msgType)) {
                    multimediaMessage.duration = getInt(jsonObject, "duration");
                    multimediaMessage.fileId = getLong(jsonObject, "fid");
                    multimediaMessage.fileSize = getLong(jsonObject, "size");
                    multimediaMessage.fileName = getString(jsonObject, "filename");
                } else if ("VIDEO".equals(multimediaMessage.msgType)) {
                    multimediaMessage.duration = getInt(jsonObject, "duration");
                    multimediaMessage.fileId = getLong(jsonObject, "fid");
                    multimediaMessage.fileSize = getLong(jsonObject, "size");
                    multimediaMessage.fileName = getString(jsonObject, "filename");
                    multimediaMessage.thumbFileId = getLong(jsonObject, "ftid");
                } else if ("FILE".equals(multimediaMessage.msgType)) {
                    multimediaMessage.fileId = getLong(jsonObject, "fid");
                    multimediaMessage.fileSize = getLong(jsonObject, "size");
                    multimediaMessage.fileName = getString(jsonObject, "filename");
                } else if ("CUSTOM".equals(multimediaMessage.msgType)) {
                    multimediaMessage.content = getString(jsonObject, "text");
                }

                message = multimediaMessage;
            }

            else if ("GMG".equals(type)) {
                // Reads the same layout as MMS but takes a group id instead of "dest". TEXT
                // messages also read "remind".
                GroupChatMessage groupMessage = new GroupChatMessage();
                groupMessage.groupId = getString(jsonObject, "group");
                groupMessage.msgSerialNum = getString(jsonObject, "id");
                groupMessage.senderId = getString(jsonObject, "src");
                groupMessage.time = getLong(jsonObject, "time");
                groupMessage.sender = getString(jsonObject, "srcname");
                groupMessage.extension = getString(jsonObject, "ext");
                groupMessage.serialNumber = getLong(jsonObject, "sl");

                groupMessage.msgType = getString(jsonObject, "mime").toUpperCase();
                if ("TEXT".equals(groupMessage.msgType)) {
                    groupMessage.content = getString(jsonObject, "text");
                    groupMessage.reminder = getString(jsonObject, "remind");
                } else if ("IMAGE".equals(groupMessage.msgType)) {
                    groupMessage.fileId = getLong(jsonObject, "fid");
                    groupMessage.fileSize = getLong(jsonObject, "size");
                    groupMessage.fileName = getString(jsonObject, "filename");
                } else if ("AUDIO".equals(groupMessage.msgType)) {
                    groupMessage.duration = getInt(jsonObject, "duration");
                    groupMessage.fileId = getLong(jsonObject, "fid");
                    groupMessage.fileSize = getLong(jsonObject, "size");
                    groupMessage.fileName = getString(jsonObject, "filename");
                } else if ("VIDEO".equals(groupMessage.msgType)) {
                    groupMessage.duration = getInt(jsonObject, "duration");
                    groupMessage.fileId = getLong(jsonObject, "fid");
                    groupMessage.fileSize = getLong(jsonObject, "size");
                    groupMessage.fileName = getString(jsonObject, "filename");
                    groupMessage.thumbFileId = getLong(jsonObject, "ftid");
                } else if ("FILE".equals(groupMessage.msgType)) {
                    groupMessage.fileId = getLong(jsonObject, "fid");
                    groupMessage.fileSize = getLong(jsonObject, "size");
                    groupMessage.fileName = getString(jsonObject, "filename");
                } else if ("CUSTOM".equals(groupMessage.msgType)) {
                    groupMessage.content = getString(jsonObject, "text");
                }

                // The check runs after every field is filled. Throwing sends control to the catch,
                // so a GMG without "group" is dropped and null is returned.
                if (TextUtils.isEmpty(groupMessage.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                }

                message = groupMessage;
            }

            else if ("JMG".equals(type)) {
                GroupJoinMessage groupMsg = new GroupJoinMessage();
                // Unlike the other branches, the group is read strictly, so a missing key throws
                // here. The member total defaults to 0 through optInt.
                groupMsg.groupId = jsonObject.getString("group");
                groupMsg.groupUserCount = jsonObject.optInt("total", 0);
                groupMsg.inviter = getString(jsonObject, "srcname");
                groupMsg.invitees = getString(jsonObject, "join");
                groupMsg.time = getLong(jsonObject, "time");
                if (TextUtils.isEmpty(groupMsg.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                }

                message = groupMsg;
            }

            else if ("LMG".equals(type)) {
                GroupLeaveMessage groupLeaveMsg = new GroupLeaveMessage();
                groupLeaveMsg.groupId = getString(jsonObject, "group");
                // When "ltype" is absent, getInt returns 0, which overrides the field's default of
                // -1.
                groupLeaveMsg.groupUserCount = getInt(jsonObject, "total");
                groupLeaveMsg.opeUser = getString(jsonObject, "srcname");
                groupLeaveMsg.leaver = getString(jsonObject, "leave");
                groupLeaveMsg.leaveType = getInt(jsonObject, "ltype");
                groupLeaveMsg.time = getLong(jsonObject, "time");
                if (TextUtils.isEmpty(groupLeaveMsg.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                } else {
                    message = groupLeaveMsg;
                }
            }

            else if ("GUP".equals(type)) {
                GroupUpdateMessage groupNotify = new GroupUpdateMessage();
                groupNotify.groupId = getString(jsonObject, "group");
                if (TextUtils.isEmpty(groupNotify.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                } else {
                    message = groupNotify;
                }
            } else if ("MSR".equals(type)) {
                // 撤销消息
                message = MessageRevokeMessage.parse(jsonObject);
            } else if ("CMG".equals(type)) {
                GroupCreateMessage groupNotify = new GroupCreateMessage();
                groupNotify.groupId = getString(jsonObject, "group");
                groupNotify.groupName = getString(jsonObject, "gname");
                groupNotify.groupUserCounts = getInt(jsonObject, "total");
                groupNotify.time = getLong(jsonObject, "time");
                groupNotify.sender = getString(jsonObject, "srcname");
                groupNotify.description = getString(jsonObject, "descri");
                // When "mask" is absent, getInt returns 0, which overrides the field's default of
                // -1.
                groupNotify.mask = getInt(jsonObject, "mask");

                message = groupNotify;
            } else if ("MRV".equals(type)) {
                // 回执请求
                MessageReadRequest msg = new MessageReadRequest();
                // Only the id of the message being asked about is read.
                msg.messageId = getString(jsonObject, "id");

                message = msg;
            } else if ("MRD".equals(type)) {
                // 回执
                MessageReadReceipt msg = new MessageReadReceipt();
                // Only the id of the message being acknowledged is read.
                msg.messageId = getString(jsonObject, "id");

                message = msg;
            } else if ("MCS".equals(type)) {
                MessageSettingMessage msg = new MessageSettingMessage();
                // A setting is carried as an id and a value, both read as strings.
                msg.settingId = getString(jsonObject, "id");
                msg.settingValue = getString(jsonObject, "value");
                message = msg;
            }
            // 群组所有者转移
            else if ("TRG".equals(type)) {
                GroupTransferMessage msg = new GroupTransferMessage();
                // The group id comes from "gid", not "group". There is no empty-id check, so "" is
                // accepted here.
                msg.groupId = getString(jsonObject, "gid");
                msg.groupCreator = getString(jsonObject, "owner");
                msg.time = getLong(jsonObject, "time");
                msg.sender = getString(jsonObject, "srcname");
                message = msg;
            } else if ("ODR".equals(type)) {
                OfflineDataRequest msg = new OfflineDataRequest();
                // Only the chat id is read from "chatid".
                msg.chatId = getString(jsonObject, "chatid");
                message = msg;
            }

            // A null message means the type matched no branch, so "sl" is not read.
            if (null != message) {
                // The strict read means every returned message has an "sl". If the key is missing,
                // getString throws JSONException; if the value is not a number, Long.parseLong
                // throws NumberFormatException. Either way the built message is discarded and null
                // is returned. For example, "sl":"42" gives 42.
                message.serialNumber = Long.parseLong(jsonObject.getString("sl"));
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "build -- error info=" + e.getMessage());
        }

        return message;
    }

    /**
     * Missing keys and read failures both give "", so callers check emptiness rather than catching
     * exceptions.
     */
    static String getString(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                return jsonObject.getString(key);
            }
        } catch (JSONException e) {
            RKCloudLog.w(TAG, "getString -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Gives 0 for an absent or unreadable key; for example, a missing "duration" leaves duration
     * at 0.
     */
    static int getInt(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                return jsonObject.getInt(key);
            }
        } catch (JSONException e) {
            RKCloudLog.w(TAG, "getInt -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Gives 0 for an absent or unreadable key, so a time or file id of 0 also means the key was
     * not present.
     */
    static long getLong(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                return jsonObject.getLong(key);
            }
        } catch (JSONException e) {
            RKCloudLog.w(TAG, "getLong -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
