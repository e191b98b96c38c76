/*
 * Builds video chat messages and exposes their file, thumbnail and size fields. Outgoing messages,
 * plain or forwarded, go through buildVideoMessage. It validates the file, measures its duration
 * with MediaPlayer and copies it into the chat's videos directory. It then creates a JPEG
 * thumbnail there and reads the thumbnail's pixel size. Received messages are built from file and
 * thumbnail IDs without touching local files. Every builder logs and returns null on invalid
 * input.
 */
package com.calvodor.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.calvodor.chat.database2.ChatManagerImpl;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/**视频聊天消息**/
public class VideoMessage extends RKCloudChatBaseMessage {
	
	private static final String logTag = VideoMessage.class.getSimpleName();
	
	public static final String TYPE = "VIDEO";
	
	/**获取视频缩略图路径**/
	public String getThumbPath() {
	
		return mThumbPath;
	}

	/**获取视频时长**/
	public int getDuration() {
		
		return mDuration;
	}

	/**返回视频文件的id**/
	public long getFileId() {
		
		return mFileId;
	}

	/**获取视频文件本地路径**/
	public String getFilePath() {
		
		return mFilePath;
	}

	/**获取视频文件名称**/
	public String getFileName() {
		
		return mFileName;
	}

	/**获取视频文件大小**/
	public long getFileSize() {
		
		return mFileSize;
	}

	/**获取图片宽度**/
	public int getImageWidth() {

		return mImageWidth;
	}

	/**获取图片高度**/
	public int getImageHeight() {

		return mImageHeight;
	}
	
	@Override
	public String getType() {
		
		return TYPE;
	}

	/**
	 * 用于构建用户发送的视频消息
	 * 
	 * @param chatId
	 * 			会话ID
	 * @param filePath
	 * 			视频文件路径
	 * @return  
	 * 			视频类型消息，如果视频文件大于限制大小，返回null
	 */
	public static VideoMessage buildMsg(String chatId, String filePath) {
		
		return buildVideoMessage(chatId, filePath, false);
	}
	
	/**
	 * 用于构建用户发送的视频消息（转发视频消息）
	 * 
	 * @param filePath
	 * 			视频文件路径
	 * @return  
	 * 			视频类型消息，如果视频文件大于限制大小，返回null
	 */
	public static VideoMessage buildForwardMsg(String chatId, String filePath) {
		
		return buildVideoMessage(chatId, filePath, true);
	}
	
	/**
	 * 构建收到的视频会话消息时（不能用来构建用户发送的消息）
	 * 
	 * @param chatId
	 * 			会话ID
	 * @param sender
	 * 			消息sender
	 * @param msgSerialNum
	 * 			消息序列号
	 * @param fileId
	 * 			视频文件的id
	 * @param thumbFileId
	 * 			视频文件缩略图的id
	 * @param fileName
	 * 			视频文件名称
	 * @param fileSize
	 * 			视频文件大小
	 * @param duration
	 * 			视频文件时长
	 * @param msgTime
	 * 			消息发送时间
	 * @return  
	 * 			视频类型消息
	 */
	public static VideoMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, long thumbFileId, String fileName, long fileSize, int duration, long msgTime) {
		
		// Duration must be at least one second; fileSize and the IDs are not checked, so zero IDs
		// are accepted.
		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(fileName) || duration <= 0) {
			
			RKCloudLog.d(logTag, "buildReceivedMsg--params are error.");
			
			return null;
		}
		
		VideoMessage message = new VideoMessage();
		message.mMsgSerialNum = msgSerialNum;
		message.mChatId = chatId;
		message.mSender = sender;
		
		// 如果sender等于当前用户，方向为SEND，状态为READED
		if (sender.equalsIgnoreCase(RKCloud.getUserName())) {
			
			message.mDirection = MSG_DIRECTION.SEND;
			message.mStatus = MSG_STATUS.READED;
			
		} else {
			
			message.mDirection = MSG_DIRECTION.RECEIVE;
			message.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
		}
		
		message.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		message.mFileId = fileId;
		message.mFileName = fileName;
		message.mFileSize = fileSize;
		message.mDuration = duration;
		
		message.mThumbFileId = thumbFileId;
		
		return message;
	}
	
	/*
	 * 构建会话发送消息时使用
	 */
	private static VideoMessage buildVideoMessage(String chatId, String videoPath, boolean isForward) {
		
		String sender = RKCloud.getUserName();
		
		// 参数校验
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 ||  TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(sender)) {
			
			RKCloudLog.d(logTag, "buildMsg--params are error.");
			
			return null;
		}
		
		// 多媒体文件校验
		File mediaFile = new File(videoPath);	
		// Rejects a missing path, a directory or an empty file before any media probing.
		if (!mediaFile.exists() || !mediaFile.isFile() || (0 == mediaFile.length())) {
		
			RKCloudLog.d(logTag, "buildMsg--media file is null or not exist, or not real file. ");

			return null;
		}
		
		// 多媒体文件超出大小限制
		if (mediaFile.length() > RKCloud.getMediaMmsMaxSize()) {
			
			RKCloudLog.d(logTag, "buildMsg--media file's length beyond maximum value. ");
			
			return null;
		}
		
		int duration = 0;
		MediaPlayer mediaPlayer = null;
		
		try {    
		    mediaPlayer = new MediaPlayer();    
		    mediaPlayer.setDataSource(videoPath);    
		    mediaPlayer.prepare(); 
		    
		    // The duration in milliseconds is floored to whole seconds: 4999 ms gives 4, and
		    // anything under 1000 ms gives 0, which the check below rejects. Any exception also
		    // leaves duration at 0.
		    duration = (int) Math.floor(mediaPlayer.getDuration() / 1000f);    
		} catch (Exception e) {
		    
			RKCloudLog.d(logTag, "get media file's duration exception, info=" + e.getMessage());
			
		    e.getStackTrace();
		    
		} finally {
	    
			// The player is reset and released whether or not prepare succeeded, so a failed probe
			// does not keep holding media resources.
			if (mediaPlayer != null) {
				
				mediaPlayer.reset();
				mediaPlayer.release();
			}
	    }
		
		if (duration <= 0) {
			
			RKCloudLog.d(logTag, "buildMsg--media file is error, duration is less than 1s.");
			
			return null;
		}
		
		// A two-second tolerance is allowed. With a 30-second limit, 32 s is accepted and clamped
		// to 30 on the next line, while 33 s is rejected.
		if (duration > RKCloud.getVideoMmsMaxDuration() + 2) {
			
			RKCloudLog.d(logTag, "buildMsg--media file's duration is exceed.");
			
			return null;
		}
		
		if (duration > RKCloud.getVideoMmsMaxDuration()) duration = RKCloud.getVideoMmsMaxDuration();
		
		VideoMessage message = new VideoMessage();
		message.mMsgSerialNum = ChatUtils.generateMessageId();
		message.mChatId = chatId.toLowerCase(Locale.US);
		message.mDirection = MSG_DIRECTION.SEND;
		message.mSender = sender;
		message.mStatus = MSG_STATUS.SEND_SENDING;
		message.mMsgTime = System.currentTimeMillis() / 1000;
		message.mCreatedTime = System.currentTimeMillis();
		message.mFileSize = mediaFile.length();
		message.mDuration = duration;
		
		// 文件的名称
		message.mFileName = ChatUtils.getFileName(videoPath);
	
		// 消息对应多媒体文件的路径
		message.mFilePath = saveFileToChatDir(mediaFile, message.mMsgSerialNum, isForward, "videos");

		// 设置消息视频文件的缩略文件路径
		message.mThumbPath = saveVideoThumbnail(message.mMsgSerialNum, message.mFilePath);

		// 消息缩略文件不存在时，返回null
		if (TextUtils.isEmpty(message.mThumbPath)) {
			
			// The thumbnail is made from the file path saved just before, so the copy must happen
			// first. An empty result comes from a failed directory creation, a null frame or a
			// write error, and the whole build fails.
			RKCloudLog.d(logTag, "buildMsg--please check if your media file's type is correct.");
			
			return null;
		}
		
		// 读取缩略图尺寸
		Bitmap thumbBitmap = null;
		
		try {
			
			// Both dimensions stay 0 if decoding fails. The bitmap is needed only for its size, so
			// the finally block recycles it at once.
			thumbBitmap = BitmapFactory.decodeFile(message.mThumbPath);
			if (null != thumbBitmap) {
				
				message.mImageWidth = thumbBitmap.getWidth();
				message.mImageHeight = thumbBitmap.getHeight();
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			
			if (null != thumbBitmap && !thumbBitmap.isRecycled()) thumbBitmap.recycle();
		}

		return message;
	}
	
	/*
	 * 生成视频缩略图并保存到会话目录中，失败时返回空字符串
	 */
	private static String saveVideoThumbnail(String msgSerialNum, String filePath) {
		
		// The path is the chat directory string followed by "videos/<serial>_thumb": "/data/chat/"
		// and serial "m1" give "/data/chat/videos/m1_thumb". No separator is added after the
		// directory string.
		File thumbFile = new File(String.format("%s%s/%s_thumb", ChatManagerImpl.getInstance().getChatDir(), "videos", msgSerialNum));
		
		// 先确保目的文件的父目录存在，如果创建失败，返回失败标志
		if (!thumbFile.getParentFile().exists() && !thumbFile.getParentFile().mkdirs()) {
			
			return "";
		}
		
		FileOutputStream fos = null;
		Bitmap bitmap = null;

		try {
			
			bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
			// MICRO_KIND requests a small frame. A null result from an unreadable video returns
			// "", and the finally block then has nothing to recycle.
			if (bitmap == null) return "";
			
			// The frame is stretched to exactly 200x200 whatever its aspect ratio, then written as
			// JPEG at quality 100.
			bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);

			fos = new FileOutputStream(thumbFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			return thumbFile.getAbsolutePath();
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			if (fos != null) {
				
				try {
					
					fos.close();
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			
			if (bitmap != null) bitmap.recycle();
		}
		
		// Reached only after an exception, so callers see the same "" failure value as from the
		// early returns.
		return "";
	}
}
