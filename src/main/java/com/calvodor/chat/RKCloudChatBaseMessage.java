/*
 * Holds the state shared by every chat message and turns it into an Android Parcel and back, so
 * messages can pass between components. Subclasses only supply getType. writeToParcel writes that
 * type tag first and then the fields in a fixed order. CREATOR reads the tag to choose which
 * subclass to build, then reads the same fields in the same order, so the two methods must always
 * change together. copyData refreshes an existing instance from a newer copy with the same serial
 * number. saveFileToChatDir moves or copies a media file into a folder under the directory that
 * ChatManagerImpl reports.
 */
package com.calvodor.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvodor.chat.database2.ChatBaseObject;
import com.calvodor.chat.database2.ChatManagerImpl;
import com.calvodor.chat.util.ChatUtils;

import java.io.File;

/**
 * Concrete messages are told apart only by the string getType returns. The constructor is
 * package-private, so only classes in this package can extend the class or build messages
 * directly.
 */
public abstract class RKCloudChatBaseMessage extends ChatBaseObject implements Parcelable {
	
    private static final String TAG = RKCloudChatBaseMessage.class.getSimpleName();

    /**
     * These tags are the first value in every parcel and the keys CREATOR matches on. A tag
     * outside this list makes CREATOR return null.
     */
    public static final String MSG_TYPE_TEXT = "TEXT";
    public static final String MSG_TYPE_IMAGE = "IMAGE";
    public static final String MSG_TYPE_AUDIO = "AUDIO";
    public static final String MSG_TYPE_FILE = "FILE";
    public static final String MSG_TYPE_VIDEO = "VIDEO";
    public static final String MSG_TYPE_TIP = "TIP";
    public static final String MSG_TYPE_LOCAL = "LOCAL_TEXT";
    public static final String MSG_TYPE_CUSTOM = "CUSTOM";
    
    /**
     * 消息方向
     */
    public enum MSG_DIRECTION {
        /** 发送的消息 */
        SEND,
        /** 接收的消息 */
        RECEIVE,
    }
    
    /**
     * 消息的状态
     */
    public enum MSG_STATUS {
        /** 发送中 */
        SEND_SENDING,
        /** 发送失败 */
        SEND_FAILED,
        /** 发送出去但未确认 */
        SEND_SENDED,
        /** 发送到达 */
        SEND_ARRIVED,
        /** 已接收 */
        RECEIVE_RECEIVED,
        /** 接收的消息正在下载（缩略图、语音、视频...） */
        RECEIVE_DOWNING,
        /** 接收的消息下载附件失败（缩略图、语音、视频...） */
        RECEIVE_DOWNFAILED,
        /** 文件下载成功 */
        RECEIVE_DOWNED,
        /** 已阅读 */
        READED,
        /** 已撤销 */
        MESSAGE_REVOKE,
    }
    
    /**
     * Numeric fields start at -1, and the image sizes at 0, until they are assigned. The fields
     * mIsDraft, mChatType, mCustomReceipt, mAtUser and mIsHistory are not written by
     * writeToParcel, so they come back at these defaults after a parcel round trip.
     */
    public long mId = -1;               // id(消息创建的流水ID)
    public String mMsgSerialNum;        // 消息的唯一标识
    public String mChatId;              // 消息所属的会话ID
    public MSG_DIRECTION mDirection;    // 消息的方向
    public String mSender;              // 消息的发送者id
    public MSG_STATUS mStatus;          // 消息的状态
    public String mContent;             // 消息内容
    public long mMsgTime = -1;          // 消息的时间
    public long mCreatedTime = -1;      // 创建时间
    public String mExtension;           // 消息的扩展信息
    public long mFileId = -1;           // 文件id
    public long mThumbFileId = -1;      // 缩略图文件ID
    public String mFilePath;            // 文件路径
    public String mFileName;            // 文件名称
    public long mFileSize = -1;         // 文件尺寸
    public String mThumbPath;           // 缩略图路径
    public int mDuration = -1;               // 时长
    public boolean mIsDraft = false;    // 是否消息草稿
    public int mImageWidth = 0;// 消息为图片时图片的宽
    public int mImageHeight = 0;// 消息为图片时图片的高
    public String mChatType;// 会话类型
    public String mMsgSummary = "";// 会话消息的摘要
    public String mCustomReceipt = "";// 自定义消息回执内容
    protected String mAtUser; // @的用户
    /**
     * Only the value 1 makes isHistory return true. Any other number, including the default 0,
     * counts as not history.
     */
    public int mIsHistory;// 是否是历史消息，1表示是
    
    
    public abstract String getType();
    
    RKCloudChatBaseMessage() {}
    
    /**
     * 获取消息所属会话的ID
     */
    public String getChatId() {
        return mChatId;
    }
    
    /**
     * 获取消息的唯一标识
     */
    public String getMsgSerialNum() {
        return mMsgSerialNum;
    }
    
    /**
     * 消息的方向
     * @return RKCloudChatBaseMessage.MSG_DIRECTION
     */
    public MSG_DIRECTION getDirection() {
        return mDirection;
    }
    
    /**
     * 获取消息的发送者id
     */
    public String getSender() {
        return mSender;
    }
    
    /**
     * 获取消息的创建id
     */
    public long getMsgCreasingId() {
        return mId;
    }
    
    /**
     * 获取消息的状态
     * @return RKCloudChatBaseMessage.MSG_STATUS
     */
    public MSG_STATUS getStatus() {
        return mStatus;
    }
    
    /**
     * 修改消息的状态
     * @param status 新的状态
     */
    public void setStatus(MSG_STATUS status) {
        this.mStatus = status;
    }
    
    /**
     * 修改消息的时间
     * @param msgTime 新的消息时间
     */
    public void setMsgTime(long msgTime) {
        this.mMsgTime = msgTime;
    }
    
    /**
     * 获取消息的时间
     */
    public long getMsgTime() {
        return mMsgTime;
    }
    
    /**
     * 获取消息的创建时间
     */
    public long getCreatedTime() {
        return mCreatedTime;
    }
    
    /**
     * 获得消息的扩展信息
     * @return 消息的扩展信息
     */
    public String getExtension() {
        return mExtension;
    }
    
    /**
     * 设置消息的扩展信息，超过1024个字符时置为空字符串。
     * @param extension 需要设置的扩展信息
     */
    public void setExtension(String extension) {
        // The limit counts Java chars. A 1025-char value is stored as "" and a 1024-char value is
        // kept. Null or empty input is stored unchanged.
        if(!TextUtils.isEmpty(extension) && extension.length() > 1024) {
            mExtension = "";
            return;
        }
        mExtension = extension;
    }
    
    /**
     * 获取消息内容
     */
    public String getContent() {
        return mContent;
    }
    
    public String getmMsgSummary() {
        return mMsgSummary;
    }

    public void setmMsgSummary(String mMsgSummary) {
        this.mMsgSummary = mMsgSummary;
    }
    
    /**
     * 获取对应的自定义消息回执内容
     * @return 对应的自定义消息回执内容
     */
    public String getCustomReceipt() {
        return mCustomReceipt;
    }
    
    /**
     * 设置对应的自定义消息回执内容
     */
    public void setCustomReceipt(String customReceipt) {
        this.mCustomReceipt = customReceipt;
    }
    
    /**
     * 是否是历史消息
     * @return true or false
     */
    public boolean isHistory() {
        if(mIsHistory == 1) {
            return true;
        }
        
        return false;
    }
    
    /**
     * This runs only when newMsg is non-null and has the same serial number. newMsg.mMsgSerialNum
     * must not be null, because equals is called on it. The serial number itself, mIsDraft,
     * mChatType, mCustomReceipt, mAtUser and mIsHistory are left untouched. The return value tells
     * the caller whether anything was copied.
     */
    public boolean copyData(RKCloudChatBaseMessage newMsg) {
        if(newMsg != null && newMsg.mMsgSerialNum.equals(this.mMsgSerialNum)) {
            this.mId = newMsg.mId;
            this.mChatId = newMsg.mChatId;
            this.mDirection = newMsg.mDirection;
            this.mSender = newMsg.mSender;
            this.mStatus = newMsg.mStatus;
            this.mMsgTime = newMsg.mMsgTime;
            this.mCreatedTime = newMsg.mCreatedTime;
            this.mExtension = newMsg.mExtension;
            this.mContent = newMsg.mContent;
            this.mFileId = newMsg.mFileId;
            this.mThumbFileId = newMsg.mThumbFileId;
            this.mFilePath = newMsg.mFilePath;
            this.mFileName = newMsg.mFileName;
            this.mFileSize = newMsg.mFileSize;
            this.mThumbPath = newMsg.mThumbPath;
            this.mDuration = newMsg.mDuration;
            this. mImageWidth = newMsg.mImageWidth;
            this.mImageHeight = newMsg.mImageHeight;
            this.mMsgSummary = newMsg.mMsgSummary;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * CREATOR rebuilds the concrete subclass that matches the tag written by writeToParcel. An
     * unknown tag returns null without reading the remaining values.
     */
    public static final Parcelable.Creator<RKCloudChatBaseMessage> CREATOR =  
                new Parcelable.Creator<RKCloudChatBaseMessage>() {  
        
        @Override  
        public RKCloudChatBaseMessage createFromParcel(Parcel source){
            RKCloudChatBaseMessage msg = null;
            // The tag is read before anything else. If it fails to match, every later read would
            // start at the wrong position.
            String type = source.readString();
            if(MSG_TYPE_TEXT.equals(type)) {
                msg = new TextMessage();
            } else if(MSG_TYPE_IMAGE.equals(type)) {
                msg = new ImageMessage();
            } else if(MSG_TYPE_AUDIO.equals(type)) {
                msg = new AudioMessage();
            } else if (MSG_TYPE_VIDEO.equals(type)) {
                msg = new VideoMessage();
            } else if (MSG_TYPE_FILE.equals(type)) {
                msg = new FileMessage();
            }else if(MSG_TYPE_CUSTOM.equals(type)) {
                msg = new CustomMessage();
            }else if(MSG_TYPE_LOCAL.equals(type)) {
                msg = new LocalMessage();
            }else if(MSG_TYPE_TIP.equals(type)) {
                msg = new TipMessage();
            }
            
            if(msg != null) {
                msg.mId = source.readLong();
                msg.mMsgSerialNum	= source.readString();
                msg.mChatId 		= source.readString();
                String direction = source.readString();
                // writeToParcel writes "" for a null enum, so an empty string maps back to null
                // here. A non-empty name that is not a constant makes valueOf throw
                // IllegalArgumentException.
                msg.mDirection 		= TextUtils.isEmpty(direction) ? null : MSG_DIRECTION.valueOf(direction);
                msg.mSender			= source.readString();
                String status = source.readString();
                msg.mStatus			= TextUtils.isEmpty(status) ? null : MSG_STATUS.valueOf(status);
                msg.mMsgTime 		= source.readLong();
                msg.mCreatedTime 	= source.readLong();
                msg.mExtension 		= source.readString();
                msg.mContent 		= source.readString();
                msg.mFileId 		= source.readLong();
                msg.mThumbFileId 	= source.readLong();
                msg.mFilePath 		= source.readString();
                msg.mFileName 		= source.readString();
                msg.mFileSize 		= source.readLong();
                msg.mThumbPath 		= source.readString();
                msg.mDuration 		= source.readInt();
                msg.mImageWidth 	= source.readInt();
                msg.mImageHeight 	= source.readInt();
                msg.mMsgSummary 	= source.readString();
            }
            return msg;  
        }  
  
        @Override  
        public RKCloudChatBaseMessage[] newArray(int size) {  
            return new RKCloudChatBaseMessage[size];  
        }  
    };  
    
    @Override  
    public void writeToParcel(Parcel dest, int flags) {  
        // The write order here must match the read order in CREATOR value for value. Inserting,
        // removing or reordering one write shifts every value read after it.
        dest.writeString(getType());  
        dest.writeLong(mId);  
        dest.writeString(mMsgSerialNum);  
        dest.writeString(mChatId);  
        // Parcel strings carry enum names. A null enum is written as "" so that CREATOR can turn
        // it back into null.
        dest.writeString(mDirection != null ? mDirection.name() : "");  
        dest.writeString(mSender);  
        dest.writeString(mStatus != null ? mStatus.name() : "");  
        dest.writeLong(mMsgTime);  
        dest.writeLong(mCreatedTime);  
        dest.writeString(mExtension);  
        dest.writeString(mContent);  
        dest.writeLong(mFileId);  
        dest.writeLong(mThumbFileId);  
        dest.writeString(mFilePath);  
        dest.writeString(mFileName);  
        dest.writeLong(mFileSize);  
        dest.writeString(mThumbPath);  
        dest.writeInt(mDuration);
        dest.writeInt(mImageWidth);  
        dest.writeInt(mImageHeight);
        dest.writeString(mMsgSummary);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The output includes mAtUser and the type tag, which makes it wider than the parcel form.
     * Null enums print as empty text.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(TAG);
        sb.append("[");  
        sb.append("id=").append(mId);
        sb.append(", msgSerialNum=").append(mMsgSerialNum);
        sb.append(", chatId=").append(mChatId);  
        sb.append(", direction=").append(mDirection != null ? mDirection.name() : "");  
        sb.append(", sender=").append(mSender);
        sb.append(", type=").append(getType());
        sb.append(", status=").append(mStatus != null ? mStatus.name() : "");
        sb.append(", msgTime=").append(mMsgTime);
        sb.append(", createdTime=").append(mCreatedTime);
        sb.append(", extension=").append(mExtension);  
        sb.append(", content=").append(mContent);  
        sb.append(", fileId=").append(mFileId);
        sb.append(", thumgFileId=").append(mThumbFileId); 
        sb.append(", filePath=").append(mFilePath);  
        sb.append(", fileName=").append(mFileName);
        sb.append(", fileSize=").append(mFileSize);
        sb.append(", thumbPath=").append(mThumbPath);
        sb.append(", mImageWidth=").append(mImageWidth);
        sb.append(", mImageHeight=").append(mImageHeight);
        sb.append(", mMsgSummary=").append(mMsgSummary);
        sb.append(", mAtUser=").append(mAtUser);
        sb.append(", duration=").append(mDuration);
        sb.append("]");
        return  sb.toString();
    }
    
    /**
     * 将多媒体文件存储至IM相关文件夹
     * @param src 多媒体文件
     * @param fileName 文件名称
     * @param move true：复制文件；false：源文件位于临时目录时移动，否则复制
     * @param type 文件夹类型（如images）
     * @return 多媒体文件存储路径，失败时返回源文件路径
     */
    static String saveFileToChatDir(File src, String fileName, boolean move, String type) {
        // The destination is the chat directory, then the type, then a slash, then fileName plus
        // the source suffix. The format adds no separator after the chat directory. For type
        // "audios", fileName "abc" and a source ending in ".amr", the result is chatDir +
        // "audios/abc.amr". For "images" the suffix is dropped, giving chatDir + "images/abc". Any
        // failure returns the source path, so callers can only detect failure by comparing against
        // it.
        String srcPath = src.getAbsolutePath();
        
        String sufix = "";
        if(!"images".equals(type) && !TextUtils.isEmpty(srcPath) && -1!=srcPath.lastIndexOf(".")) {
            sufix = srcPath.substring(srcPath.lastIndexOf("."));
        }
        final String destPath = String.format("%s%s/%s%s", ChatManagerImpl.getInstance().getChatDir(), type, fileName, sufix);
        File dest = new File(destPath);
        // If the target folder is missing and cannot be created, nothing is copied and the source
        // path is returned.
        if(!dest.getParentFile().exists()) {
            if(!dest.getParentFile().mkdirs()) {
            	return srcPath;
            }
        }
        
        if(move) {
            if (ChatUtils.copyFile(src, dest)) {
            	return destPath;
            }
        } else {
            // A rename is used only when the source path contains TEMP_DIR. That check is a plain
            // substring match. Otherwise the file is copied and the source stays in place.
            if(srcPath.contains(ChatManagerImpl.TEMP_DIR)) {
                if(src.renameTo(dest)) {
                	return destPath;
                }
            } else {
                if(ChatUtils.copyFile(src, dest)) {
                	return destPath;
                }
            }
        }
        
        return srcPath;
    }
}
