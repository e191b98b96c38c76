/*
 * Creates audio chat messages in two ways. buildMsg and buildForwardMsg both go through
 * createMessage, which checks the chat id and the local file, measures its length in seconds with
 * a temporary MediaPlayer, caps it at the configured maximum and hands the file to
 * saveFileToChatDir. buildReceivedMsg instead fills a message from fields already known for an
 * incoming message. Each builder logs and returns null when a check fails, and the getters only
 * read fields these builders set.
 */
package com.calvodor.chat;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.util.Locale;

/**
 * AudioMessage表示音频消息，继承自{@link RKCloudChatBaseMessage}，是发送或者接收消息的载体
 *
 */
public class AudioMessage extends RKCloudChatBaseMessage {
    private static final String TAG = AudioMessage.class.getSimpleName();

    /**
     * 消息类型
     */
    public static final String TYPE = "AUDIO";

    /**
     * @see RKCloudChatBaseMessage#getType()
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * 获取语音消息的时长，单位为秒
     */
    public int getDuration() {
    	return mDuration;
    }

    /**
     * 获取文件id
     * @return 音频消息的文件id
     */
    public long getFileId(){
        return mFileId;
    }

	/**
	 * 获取文件路径
	 * 
	 * @return：音频文件的磁盘地址
	 */
    public String getFilePath() {
		return mFilePath;
	}

	/**
	 * 获取文件名称
	 * 
	 * @return:音频文件的名称
	 */
    public String getFileName() {
		return mFileName;
	}

	/**
	 * 获取文件大小
	 * 
	 * @return：音频文件的大小
	 */
    public long getFileSize () {
		return mFileSize;
	}

	/**
	 * 创建发出去的音频消息
	 * 
	 * @param chatId
	 *            不允许为空，不能超过50个字符
	 * @param filePath
	 *            不允许为空
	 * @return AudioMessage 创建的音频消息
	 */
	public static AudioMessage buildMsg(String chatId, String filePath) {
		return createMessage(chatId, filePath, false);
	}

    /**
     * 创建转发的音频消息
     * @param chatId 不允许为空，不能超过50个字符
     * @param filePath 不允许为空
     * @return AudioMessage 创建的音频消息
     */
    public static AudioMessage buildForwardMsg(String chatId, String filePath){
        return createMessage(chatId, filePath, true);
    }

    /**
     * 创建接收到的音频消息
     * @param chatId  不允许为空，不能超过50个字符
     * @param sender  不允许为空
     * @param msgSerialNum  不允许为空
     * @param fileId 文件id
     * @param fileName 不允许为空
     * @param fileSize 文件大小
     * @param duration 语音时长，必须大于0
     * @param msgTime 消息时间，不大于0时使用当前时间
     * @return AudioMessage 创建的音频消息
     */
    public static AudioMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName, long fileSize, int duration, long msgTime) {
        if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(fileName) || duration <= 0) {
            RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
            return null;
        }

        AudioMessage msg = new AudioMessage();
        msg.mMsgSerialNum = msgSerialNum;
        // Lower-casing with Locale.US keeps the stored chat id independent of the device language.
        msg.mChatId = chatId.toLowerCase(Locale.US);
        msg.mSender = sender;
        // 根据发送者确定该消息的方向
        if (sender.equalsIgnoreCase(RKCloud.getUserName())) {
            // A sender equal to the current user name, ignoring case, yields a message already
            // marked read; any other sender yields a received message.
            msg.mDirection = MSG_DIRECTION.SEND;
            msg.mStatus = MSG_STATUS.READED;
        } else {
            msg.mDirection = MSG_DIRECTION.RECEIVE;
            msg.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
        }

        // msgTime is in seconds; a zero or negative value falls back to the current milliseconds
        // divided by 1000.
        msg.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;

        msg.mFileId = fileId;
        msg.mFileName = fileName;
        msg.mFileSize = fileSize;
        msg.mDuration = duration;

        return msg;
    }
	
    private static AudioMessage createMessage(String chatId, String filePath, boolean isForwardMsg) {
    	String sender = RKCloud.getUserName();
    	
		// The sender is the current user name, so an empty user name rejects the message just like
		// an empty chat id, an id over 50 characters or an empty path.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(filePath) || TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		File file = new File(filePath);
		if (!file.exists() || !file.isFile() || 0 == file.length()) {
			// 非文件或者文件不存在或者文件大小为空，直接返回null
			RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
			return null;
		}
		
		// The size limit is checked before the duration probe, so an oversized file is never
		// opened by MediaPlayer.
		if (file.length() > RKCloud.getMediaMmsMaxSize()) {
			RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
			return null;
		}

		int duration = 0;
		MediaPlayer mp = null;
		try {
			mp = new MediaPlayer();
			mp.setDataSource(filePath);
			mp.prepare();
			// Milliseconds are floored to whole seconds: 2999 ms gives 2, and anything under 1000
			// ms gives 0, which the check below rejects.
			duration = (int) Math.floor(((float) mp.getDuration() / 1000));
		} catch (Exception e) {
			RKCloudLog.d(TAG, "get media file's duration exception, info=" + e.getMessage());
			e.getStackTrace();
		} finally{
			// The probe player is released in every case, including when setDataSource or prepare
			// throws and duration stays 0.
			if (mp != null) {
		        mp.reset();
		        mp.release();
			}
		}
		
		if (duration <= 0) {
			RKCloudLog.d(TAG, "buildMsg--media file is error, duration is less than 1s.");
			return null;
		}
		
		// Up to two seconds over the limit is tolerated and trimmed: with a limit of 60, a
		// duration of 62 is stored as 60 while 63 is rejected.
		if (duration > RKCloud.getAudioMmsMaxDuration() + 2) {
			RKCloudLog.d(TAG, "buildMsg--media file's duration is exceed.");
			return null;
		}
        else if (duration > RKCloud.getAudioMmsMaxDuration()) {
			duration = RKCloud.getAudioMmsMaxDuration();
		}
		
        AudioMessage msg = new AudioMessage();
        msg.mMsgSerialNum = ChatUtils.generateMessageId();
        msg.mChatId = chatId.toLowerCase(Locale.US);
        msg.mDirection = MSG_DIRECTION.SEND;
        msg.mSender = sender;
        msg.mStatus = MSG_STATUS.SEND_SENDING;
        // mMsgTime holds seconds while mCreatedTime holds milliseconds.
        msg.mMsgTime = System.currentTimeMillis() / 1000;
        msg.mCreatedTime = System.currentTimeMillis();
        msg.mFileSize = file.length();
        msg.mDuration = duration;
        
        msg.mFileName = ChatUtils.getFileName(filePath);
        // saveFileToChatDir receives the new serial number, the forward flag and the category
        // "audios", and the stored path is whatever it returns, not necessarily filePath.
        msg.mFilePath = saveFileToChatDir(file, msg.mMsgSerialNum, isForwardMsg, "audios");
        return msg;
    }
}
