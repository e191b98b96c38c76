/*
 * Builds file chat messages. buildMsg and buildForwardMsg share createMessage, which checks the
 * chat id, the current user and the file's existence and size, then passes the file to
 * saveFileToChatDir under the category "files". buildReceivedMsg fills a message from the fields
 * known for an incoming file. A failed check is logged and gives null. No duration is read, so any
 * non-empty file within the size limit is accepted.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.util.Locale;

/**
 * FileMessage表示文件消息，继承自{@link RKCloudChatBaseMessage}，是发送或者接收消息的载体
 *
 */
public class FileMessage extends RKCloudChatBaseMessage {
    private static final String TAG = FileMessage.class.getSimpleName();

    /**
     * 消息类型
     */
    public static final String TYPE = "FILE";

    /**
     * @see RKCloudChatBaseMessage#getType()
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * 获取文件id
     * @return 文件消息的文件id
     */
    public long getFileId(){
        return mFileId;
    }

	/**
	 * 获取文件路径
	 * 
	 * @return：文件的磁盘地址
	 */
    public String getFilePath() {
		return mFilePath;
	}

	/**
	 * 获取文件名称
	 * 
	 * @return：文件的名称
	 */
    public String getFileName() {
		return mFileName;
	}

	/**
	 * 获取文件大小
	 * 
	 * @return：文件的大小
	 */
    public long getFileSize () {
		return mFileSize;
	}

	/**
	 * 创建发出去的文件消息
	 * 
	 * @param chatId
	 *            不允许为空，不能超过50个字符
	 * @param filePath
	 *            不允许为空
	 * @return FileMessage 创建的文件消息
	 */
	public static FileMessage buildMsg(String chatId, String filePath) {
		return createMessage(chatId, filePath, false);
	}

    /**
     * 创建转发的文件消息
     * @param chatId 不允许为空，不能超过50个字符
     * @param filePath 不允许为空
     * @return FileMessage 创建的文件消息
     */
    public static FileMessage buildForwardMsg(String chatId, String filePath){
        return createMessage(chatId, filePath, true);
    }

    /**
     * 创建接收到的文件消息
     * @param chatId  不允许为空
     * @param sender  不允许为空
     * @param msgSerialNum  不允许为空
     * @param fileId 文件id
     * @param fileName 不允许为空
     * @param fileSize 文件大小
     * @param msgTime 消息时间，不大于0时使用当前时间
     * @return FileMessage 创建的文件消息
     */
    public static FileMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName, long fileSize, long msgTime) {
        // Incoming messages are checked only for empty fields; the chat id has no length limit and
        // keeps its case.
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(fileName)) {
            RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
            return null;
        }
        
        FileMessage msg = new FileMessage();
        msg.mMsgSerialNum = msgSerialNum;
        msg.mChatId = chatId;
        msg.mSender = sender;
        // 根据发送者确定该消息的方向
        if (sender.equalsIgnoreCase(RKCloud.getUserName())) {
            msg.mDirection = MSG_DIRECTION.SEND;
            msg.mStatus = MSG_STATUS.READED;
        } else {
            msg.mDirection = MSG_DIRECTION.RECEIVE;
            msg.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
        }

        // msgTime is in seconds; a zero or negative value is replaced by the current milliseconds
        // divided by 1000.
        msg.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;

        // fileId and fileSize are stored as given, with no range check, and mFilePath is not set
        // by this builder.
        msg.mFileId = fileId;
        msg.mFileName = fileName;
        msg.mFileSize = fileSize;

        return msg;
    }

    private static FileMessage createMessage(String chatId, String filePath, boolean isForwardMsg) {
    	String sender = RKCloud.getUserName();
    	
		// The sender is the current user name, so an empty one rejects the message along with an
		// empty chat id, an id over 50 characters or an empty path.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(filePath) || TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
        File file = new File(filePath);
        // A directory, a missing path or a zero-length file is refused before the size limit is
        // consulted.
        if (!file.exists() || !file.isFile() || 0 == file.length()) {
            // 非文件或者文件不存在或者文件大小为空，直接返回null
            RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
            return null;
        }

        // Only a length strictly greater than RKCloud.getMediaMmsMaxSize() is refused; a file
        // exactly at the limit passes.
        if (file.length() > RKCloud.getMediaMmsMaxSize()) {
            RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
            return null;
        }
		
        FileMessage msg = new FileMessage();
        // The serial number is generated first because saveFileToChatDir receives it below.
        msg.mMsgSerialNum = ChatUtils.generateMessageId();
        msg.mChatId = chatId.toLowerCase(Locale.US);
        msg.mDirection = MSG_DIRECTION.SEND;
        msg.mSender = sender;
        msg.mStatus = MSG_STATUS.SEND_SENDING;
        msg.mMsgTime = System.currentTimeMillis() / 1000;
        msg.mCreatedTime = System.currentTimeMillis();
        msg.mFileSize = file.length();

        msg.mFileName = ChatUtils.getFileName(filePath);
        // The stored path is the value saveFileToChatDir returns for the new serial number and
        // forward flag, not the caller's filePath.
        msg.mFilePath = saveFileToChatDir(file, msg.mMsgSerialNum, isForwardMsg, "files");
        return msg;
    }
}
