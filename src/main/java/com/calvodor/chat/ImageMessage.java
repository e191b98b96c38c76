/*
 * Builds image chat messages in two ways. For sending or forwarding, createMessage checks the
 * local file, stores it under the chat directory through saveFileToChatDir, writes a thumbnail no
 * larger than 200 pixels per side through saveThumbnail, calcSampleSize and getExifRotation, then
 * reads the stored image's pixel size. For incoming messages, buildReceivedMsg only records the
 * metadata it is given (file id, name and size), and sets no path, thumbnail or dimensions. Every
 * builder returns null rather than throwing when its input is rejected.
 */
package com.calvodor.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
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

public class ImageMessage extends RKCloudChatBaseMessage {

	public static final String TYPE = "IMAGE"; // 消息类型
	private static final String TAG = ImageMessage.class.getSimpleName(); // Log的Tag

	/**
	 * 获取消息类型
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * createMessage sets this to the absolute path of the JPEG thumbnail written by saveThumbnail.
	 */
	public String getThumbPath() {
		return mThumbPath;
	}

	/**
	 * 获取文件ID
	 */
	public long getFileId() {
		return mFileId;
	}

	/**
	 * 获取文件路径
	 */
	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * 获取文件名称
	 */
	public String getFileName() {
		return mFileName;
	}

	/**
	 * 获取文件大小，单位为字节
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * 获取图片的宽度，单位像素
	 */
	public int getImageWidth() {
		return mImageWidth;
	}

	/**
	 * 获取图片的高度，单位像素
	 */
	public int getImageHeight() {
		return mImageHeight;
	}

	/**
	 * 构造发送的图片消息
	 * 
	 * @param chatId
	 *            接收方
	 * @param filePath
	 *            文件路径
	 * @return {@link ImageMessage} 图片消息对象，参数错误时为null
	 */
	public static ImageMessage buildMsg(String chatId, String filePath) {
		return createMessage(chatId, filePath, false);
	}

	/**
	 * 构造转发的图片消息
	 * 
	 * @param chatId
	 *            接收方
	 * @param filePath
	 *            文件路径
	 * @return {@link ImageMessage} 图片消息对象，参数错误时为null
	 */
	public static ImageMessage buildForwardMsg(String chatId, String filePath) {
		return createMessage(chatId, filePath, true);
	}

	/**
	 * 构造接收到的图片文件消息
	 * 
	 * @param chatId
	 *            会话ID
	 * @param sender
	 *            发送方
	 * @param msgSerialNum
	 *            消息编号
	 * @param fileId
	 *            文件标识
	 * @param fileName
	 *            文件名
	 * @param fileSize
	 *            文件大小
	 * @param time
	 *            消息时间，单位秒，不大于0时取当前时间
	 * @return {@link ImageMessage} 图片文件消息对象
	 */
	public static ImageMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId,
			String fileName, long fileSize, long time) {
		// All four strings must be non-empty; fileId and fileSize are stored without any check.
		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum)
				|| TextUtils.isEmpty(fileName)) {
			RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
			return null;
		}

		ImageMessage imageMsgObj = new ImageMessage();

		imageMsgObj.mMsgSerialNum = msgSerialNum;
		imageMsgObj.mChatId = chatId;
		imageMsgObj.mSender = sender;

		// A sender equal to the logged-in user name, ignoring case, becomes an outgoing message
		// that is already read; any other sender gives a received message.
		if (sender.equalsIgnoreCase(RKCloud.getUserName())) {
			imageMsgObj.mDirection = MSG_DIRECTION.SEND;
			imageMsgObj.mStatus = MSG_STATUS.READED;
		} else {
			imageMsgObj.mDirection = MSG_DIRECTION.RECEIVE;
			imageMsgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
		}

		// Times are whole seconds: a zero or negative time is replaced by the clock divided by
		// 1000, so 5,250 ms gives 5.
		imageMsgObj.mMsgTime = time > 0 ? time : System.currentTimeMillis() / 1000;

		imageMsgObj.mFileId = fileId;
		imageMsgObj.mFileName = fileName;
		imageMsgObj.mFileSize = fileSize;

		return imageMsgObj;
	}

	/**
	 * 创建图片文件消息
	 * 
	 * @param chatId
	 *            接收方Id
	 * @param filePath
	 *            文件路径
	 * @param isForward
	 *            是否为转发消息
	 * @return {@link ImageMessage} 图片消息对象，失败时为null
	 */
	private static ImageMessage createMessage(String chatId, String filePath, boolean isForward) {
		String fromUser = RKCloud.getUserName();
		// chatId is capped at 50 characters, and a logged-in user name is required because it
		// becomes the sender.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(filePath)
				|| TextUtils.isEmpty(fromUser)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}

		File file = new File(filePath);
		// Rejects missing paths, directories and empty files first, then any file larger than the
		// SDK's media size limit.
		if (!file.exists() || !file.isFile() || file.length() == 0) {
			RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
			return null;
		} else if (file.length() > RKCloud.getMediaMmsMaxSize()) {
			RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
			return null;
		}

		ImageMessage imageMsgObj = new ImageMessage();

		// The serial number is generated before the save calls below because it also names the
		// stored copy and the thumbnail.
		imageMsgObj.mMsgSerialNum = ChatUtils.generateMessageId();
		// Lower-casing with a fixed locale keeps the chat id the same whatever the device language
		// is.
		imageMsgObj.mChatId = chatId.toLowerCase(Locale.US);
		imageMsgObj.mDirection = MSG_DIRECTION.SEND;
		imageMsgObj.mSender = fromUser;
		imageMsgObj.mStatus = MSG_STATUS.SEND_SENDING;

		// mMsgTime is in seconds while mCreatedTime keeps full milliseconds.
		imageMsgObj.mMsgTime = System.currentTimeMillis() / 1000;
		imageMsgObj.mCreatedTime = System.currentTimeMillis();

		imageMsgObj.mFileSize = file.length();
		imageMsgObj.mFileName = ChatUtils.getFileName(filePath);
		// From here on, the stored copy is used for the thumbnail and the size decode, not the
		// caller's path.
		imageMsgObj.mFilePath = saveFileToChatDir(file, imageMsgObj.mMsgSerialNum, isForward, "images");
		imageMsgObj.mThumbPath = saveThumbnail(imageMsgObj.mMsgSerialNum, imageMsgObj.mFilePath);

		// An empty thumbnail path means the stored file could not be decoded as an image, so the
		// whole message is refused.
		if (TextUtils.isEmpty(imageMsgObj.mThumbPath)) {
			RKCloudLog.d(TAG, "buildMsg--please check if your media file's type is correct.");
			return null;
		}

		Bitmap cBitmap = null;
		try {
			// The full image is decoded only to read its width and height. If decoding fails, they
			// are left unset and the message is still returned. The bitmap is recycled right away
			// in the finally block.
			cBitmap = BitmapFactory.decodeFile(imageMsgObj.mFilePath);
			if (cBitmap != null) {
				imageMsgObj.mImageWidth = cBitmap.getWidth(); // 图片的宽
				imageMsgObj.mImageHeight = cBitmap.getHeight(); // 图片的高
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cBitmap != null && !cBitmap.isRecycled()) {
				cBitmap.recycle();
			}
		}

		return imageMsgObj;
	}

	/**
	 * 保存缩略图到指定目录
	 * 
	 * @param msgSerialNum
	 *            消息编号
	 * @param fileAbsolutePath
	 *            文件路径
	 * @return 缩略图路径，失败时为""
	 */
	private static String saveThumbnail(String msgSerialNum, String fileAbsolutePath) {
		final int MAX_PICTURE_LENGTH = 200;
		final String CHAT_THUMB_SUFFIX = "_thumb";
		String thumbPath = "";
		String chatRootDir = ChatManagerImpl.getInstance().getChatDir();
		// The root chat directory is joined directly to "images/", serial and "_thumb" with no
		// separator added, so a root of "/x/chat/" and serial "abc" give
		// "/x/chat/images/abc_thumb".
		String thumbDir = String.format("%s%s/%s%s", chatRootDir, "images", msgSerialNum, CHAT_THUMB_SUFFIX);
		File thumbFile = new File(thumbDir);
		if (thumbFile.getParentFile().exists() || thumbFile.getParentFile().mkdirs()) {
			Bitmap newBitmap = null;
			FileOutputStream out = null;
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// 设置解码图片的一些参数
				opts.inPurgeable = true;
				// The first decode pass only fills outWidth and outHeight, without allocating any
				// pixels.
				opts.inJustDecodeBounds = true;

				// 解析图片大小
				BitmapFactory.decodeFile(fileAbsolutePath, opts);

				// 采样
				opts.inJustDecodeBounds = false;
				// The second pass decodes for real, subsampled according to the bounds just read.
				opts.inSampleSize = calcSampleSize(opts.outWidth, opts.outHeight);

				// 解码图片
				Bitmap cBitmap = BitmapFactory.decodeFile(fileAbsolutePath, opts);
				// A null bitmap means the file is not a decodable image, and the caller gets the
				// empty path.
				if (cBitmap == null) {
					return thumbPath;
				}

				// 获取图片旋转的角度
				int degrees = getExifRotation(fileAbsolutePath);
				Matrix matrix = new Matrix();

				// 缩放图片
				if (cBitmap.getWidth() > MAX_PICTURE_LENGTH || cBitmap.getHeight() > MAX_PICTURE_LENGTH) {
					float scaleWidth = ((float) MAX_PICTURE_LENGTH) / cBitmap.getWidth();
					float scaleHeight = ((float) MAX_PICTURE_LENGTH) / cBitmap.getHeight();
					// 取较小的缩放比例
					if (scaleHeight < scaleWidth) {
						cBitmap = Bitmap.createScaledBitmap(cBitmap, (int) (cBitmap.getWidth() * scaleHeight),
								MAX_PICTURE_LENGTH, true);
					} else {
						cBitmap = Bitmap.createScaledBitmap(cBitmap, MAX_PICTURE_LENGTH,
								(int) (cBitmap.getHeight() * scaleWidth), true);
					}
				}

				// 旋转图片
				if (degrees != 0) {
					// Rotating about the centre means createBitmap returns a bitmap sized to the
					// rotated bounds, so a 90 or 270 degree turn swaps width and height.
					matrix.setRotate(degrees, ((float) cBitmap.getWidth()) / 2, ((float) cBitmap.getHeight()) / 2);
				}

				// 转换图片
				newBitmap = Bitmap.createBitmap(cBitmap, 0, 0, cBitmap.getWidth(), cBitmap.getHeight(), matrix,
						true);
				// The source is recycled only when createBitmap returned a new object. If it
				// returned the same bitmap, recycling here would break the compress below and the
				// recycle in finally.
				if (newBitmap != cBitmap && !cBitmap.isRecycled()) { // 如果Bitmap改变了，则回收原来的
					cBitmap.recycle();
				}

				// 保存图片到文件
				out = new FileOutputStream(thumbFile);
				// The path is set only after compress, so any exception before it leaves the
				// result as "".
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				thumbPath = thumbFile.getAbsolutePath();
			} catch (Exception e) {
				e.getStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only the file on disk is kept; the thumbnail bitmap is freed on both success and
				// failure.
				if (newBitmap != null) {
					newBitmap.recycle();
				}
			}
		}
		return thumbPath;
	}

	/**
	 * 计算图片的缩放值
	 * 
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 */
	private static int calcSampleSize(int width, int height) {
		// Returns the largest i for which i*200 does not exceed the longer side, and at least 1.
		// For 1000x800, i=6 is the first value past 1000, so the result is 5. For a 150-pixel
		// image the loop gives 0, which becomes 1.
		final int MAX_PICTURE_LENGTH = 200;

		int max = Math.max(width, height);
		int rsltSize = Integer.MAX_VALUE;
		int scaleSize = Math.max(MAX_PICTURE_LENGTH, MAX_PICTURE_LENGTH);
		for (int i = 1; i < rsltSize; i++) {
			if (i * scaleSize > max) {
				rsltSize = i - 1;
				break;
			}
		}
		return rsltSize > 0 ? rsltSize : 1;
	}

	/**
	 * 返回图片旋转的角度取值 0, 90, 180, 270
	 * 
	 * @param path
	 *            图片文件路径
	 * @return 图片旋转的角度取值
	 */
	private static int getExifRotation(String path) {
		ExifInterface exifInterface = null;
		// -1 stands for a file that could not be read or has no orientation tag, and both lead to
		// 0 degrees.
		int orientationValue = -1;
		int degreesValue = 0;

		try {
			exifInterface = new ExifInterface(path);
		} catch (IOException e) {
			e.getStackTrace();
		}

		if (exifInterface != null) {
			orientationValue = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		}

		if (orientationValue != -1) {
			// Only the three pure rotations map to degrees; every other orientation value,
			// including mirrored ones, returns 0.
			switch (orientationValue) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				degreesValue = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degreesValue = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degreesValue = 90;
				break;
			}
		}
		return degreesValue;
	}
}
