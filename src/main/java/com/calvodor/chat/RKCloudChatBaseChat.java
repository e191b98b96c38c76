/*
 * Abstract chat-session model shared by single and group chats. It holds public fields filled by
 * other classes and getters that turn unset values into 0 or false. It also has keyword
 * highlighting for chat lists, field copying between objects with the same id, and parceling. The
 * chat type string written first in the parcel decides which subclass is recreated.
 */
package com.calvodor.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;

/**
 * <b>功能描述：</b>基础聊天类,定义了聊天的基础属性</br>
 */
public abstract class RKCloudChatBaseChat implements android.os.Parcelable {

	private static final String TAG = RKCloudChatBaseChat.class.getSimpleName(); // Log的Tag

	public static final int LEAVE_ACTIVE_TYPE = 1; // 自行退出
	public static final int LEAVE_PASSIVE_TYPE = 2; // 被动退出
	public static final int LEAVE_DISSOLVE_TYPE = 3; // 群被解散退出

	// 群内变更通知
	public static final int CHANGE_TYPE_GROUP_NAME = 1; // 群名称变更
	public static final int CHANGE_TYPE_GROUP_DESCRIPTION = 2; // 群描述变更
	public static final int CHANGE_TYPE_GROUP_TRANSFER = 3; // 群主变更
	public static final int CHANGE_TYPE_GROUP_POPULATION = 4; // 群规模变更
	public static final int CHANGE_TYPE_GROUP_JOIN_AUTHORITY = 5; // 群加入方式变更
	public static final int CHANGE_TYPE_GROUP_INFO = 6; // 群信息变更

	public String mChatId; // 会话id
	public String mChatName; // 会话名称
	public String mGroupDescription; // 群描述
	public String mCreater; // 群创建人标识
	/**
	 * -1 marks a value not yet known; the getters report such values as 0, and the flag fields
	 * count as false unless they equal 1.
	 */
	public long mCreatedTime = -1; // 创建时间
	public long mLastMsgId = -1; // 最后一条消息ID
	public long mLastMsgCreatedTime = -1; // 最后一条消息创建时间
	public RKCloudChatBaseMessage mLastMsgObj; // 最后一条消息对象
	public int mRemindStatus = -1; // 消息提醒状态
	public String mBgImgPath; // 背景图片路径
	public int mInviteAuth = -1; // 邀请权限
	public long mInfoLastSyncTime = -1; // 获取群信息时间
	public long mUserLastSyncTime = -1; // 获取群用户信息时间
	public int mTotalUsersCount = -1; // 群人员总数
	public int mUnReadMsgCnt = -1; // 未读消息数
	public int mIsTop = -1; // 置顶状态
	// chats列表，对keyword进行匹配，成功后，highLightName里放拼接后的高亮文字，否则为null
	public SpannableStringBuilder highLightName;

	RKCloudChatBaseChat() {
	}

	/**
	 * <b>功能描述：</b></br> 获取聊天会话类型，返回值为 "SINGLE" 或者 "GROUP"
	 */
	public abstract String getChatType();

	/**
	 * <b>功能描述：</b></br> 获取聊天会话ID
	 */
	public String getChatId() {
		return mChatId;
	}

	/**
	 * <b>功能描述：</b></br> 获取会话展示名
	 */
	public abstract String getChatShowName();

	/**
	 * <b>功能描述：</b></br> 获取群聊总人数
	 * */
	public int getUserCounts() {
		// Any zero or negative count, including the unset -1, is reported as 0.
		return mTotalUsersCount <= 0 ? 0 : mTotalUsersCount;
	}

	/**
	 * <b>功能描述：</b></br> 获取创建时间
	 */
	public long getCreatedTime() {
		return mCreatedTime <= 0 ? 0 : mCreatedTime;
	}

	/**
	 * <b>功能描述：</b></br> 获取会话最新消息时间
	 * */
	public long getLastMsgCreatedTime() {
		return mLastMsgCreatedTime <= 0 ? 0 : mLastMsgCreatedTime;
	}

	/**
	 * <b>功能描述：</b></br> 获取是否接收该会话消息</br> 返回false 不接收； 返回true 接收
	 */
	public boolean getRemindStatus() {
		return (mRemindStatus == 1);
	}

	/**
	 * <b>功能描述：</b></br> 获取背景图片路径
	 */
	public String getBackgroundImagePath() {
		return mBgImgPath;
	}

	/**
	 * <b>功能描述：</b></br> 获取该聊天会话未读消息数
	 */
	public int getUnReadMsgCnt() {
		return mUnReadMsgCnt <= 0 ? 0 : mUnReadMsgCnt;
	}

	/**
	 * <b>功能描述：</b></br> 获取会话是否置顶</br> 返回false 不置顶； 返回true 置顶
	 */
	public boolean isTop() {
		return (mIsTop == 1);
	}

	/**
	 * <b>功能描述：</b></br> 获取会话最新一条消息的数据
	 */
	public RKCloudChatBaseMessage getLastMsgObj() {
		return mLastMsgObj;
	}

	/**
	 * <b>功能描述：</b></br> 对查询结果进行高亮支持 支持大小写不敏感</br>
	 * 
	 * @param sequence
	 *            匹配关键字 大小写不敏感
	 */
	public void matchName(String sequence, BackgroundColorSpan backgroundColorSpan) {
		// The match ignores case because both sides are upper-cased; sequence must not be null.
		// For the name "Team Alpha" and the key "alp", index is 5 and end is 8, so "Alp" is
		// spanned.
		String uName = getChatShowName().toUpperCase();

		int index = uName.indexOf(sequence.toUpperCase());
		if (index != -1) {
			int end = index + sequence.length();
			highLightName = new SpannableStringBuilder(getChatShowName());
			// With a null span, highLightName is still set without a highlight, so callers can
			// still tell a match from no match.
			if (backgroundColorSpan != null) {
				highLightName.setSpan(backgroundColorSpan, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			highLightName = null;
		}

	}

	/**
	 * 拷贝对象数据 包括群组聊天的数据
	 * 
	 * @param chatObj
	 * @return 会话ID一致时拷贝并返回true，否则返回false
	 */
	public boolean copyData(RKCloudChatBaseChat chatObj) {
		// chatObj's id must not be null, and ids are compared ignoring case. highLightName and the
		// two sync times are not copied.
		if (chatObj == null || !(chatObj.mChatId.equalsIgnoreCase(mChatId))) {
			return false;
		}

		// The other object's id is taken as it is, so its letter case replaces ours.
		this.mChatId = chatObj.mChatId;
		this.mChatName = chatObj.mChatName;

		this.mGroupDescription = chatObj.mGroupDescription;
		this.mCreater = chatObj.mCreater;
		this.mCreatedTime = chatObj.mCreatedTime;

		this.mLastMsgId = chatObj.mLastMsgId;
		this.mLastMsgCreatedTime = chatObj.mLastMsgCreatedTime;
		this.mLastMsgObj = chatObj.mLastMsgObj;
		this.mRemindStatus = chatObj.mRemindStatus;
		this.mBgImgPath = chatObj.mBgImgPath;
		this.mInviteAuth = chatObj.mInviteAuth;
		this.mUnReadMsgCnt = chatObj.mUnReadMsgCnt;
		this.mTotalUsersCount = chatObj.mTotalUsersCount;
		this.mIsTop = chatObj.mIsTop;

		return true;
	}

	/** Parcelable实现 **/

	public static final Parcelable.Creator<RKCloudChatBaseChat> CREATOR = new Parcelable.Creator<RKCloudChatBaseChat>() {
		public RKCloudChatBaseChat createFromParcel(Parcel paramParcel) {
			RKCloudChatBaseChat chatObj = null;
			// The type string written first chooses the subclass; any other value makes the whole
			// entry null.
			String chatType = paramParcel.readString();
			if ("SINGLE".equals(chatType)) {
				chatObj = new SingleChat();
			} else if ("GROUP".equals(chatType)) {
				chatObj = new GroupChat();
			}

			if (chatObj == null) {
				return null;
			}

			// Fields must be read in exactly the order writeToParcel writes them, or every later
			// value shifts.
			chatObj.mChatId = paramParcel.readString();
			chatObj.mChatName = paramParcel.readString();

			chatObj.mGroupDescription = paramParcel.readString();
			chatObj.mCreater = paramParcel.readString();
			chatObj.mCreatedTime = paramParcel.readLong();

			chatObj.mTotalUsersCount = paramParcel.readInt();
			chatObj.mBgImgPath = paramParcel.readString();
			chatObj.mUnReadMsgCnt = paramParcel.readInt();
			chatObj.mRemindStatus = paramParcel.readInt();
			chatObj.mInviteAuth = paramParcel.readInt();
			chatObj.mIsTop = paramParcel.readInt();

			chatObj.mLastMsgId = paramParcel.readLong();
			chatObj.mLastMsgCreatedTime = paramParcel.readLong();
			return chatObj;
		}

		public RKCloudChatBaseChat[] newArray(int paramInt) {
			return new RKCloudChatBaseChat[paramInt];
		}
	};

	public void writeToParcel(Parcel paramParcel, int paramInt) {
		// mLastMsgObj, highLightName and both sync times are not written, so a copy read back has
		// them unset.
		paramParcel.writeString(getChatType());
		paramParcel.writeString(this.mChatId);
		paramParcel.writeString(this.mChatName);

		paramParcel.writeString(this.mGroupDescription);
		paramParcel.writeString(this.mCreater);
		paramParcel.writeLong(this.mCreatedTime);

		paramParcel.writeInt(this.mTotalUsersCount);
		paramParcel.writeString(this.mBgImgPath);
		paramParcel.writeInt(this.mUnReadMsgCnt);
		paramParcel.writeInt(this.mRemindStatus);
		paramParcel.writeInt(this.mInviteAuth);
		paramParcel.writeInt(this.mIsTop);

		paramParcel.writeLong(this.mLastMsgId);
		paramParcel.writeLong(this.mLastMsgCreatedTime);
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(TAG).append("[");
		stringBuilder.append("chatId").append("=").append(mChatId).append(", ");
		stringBuilder.append("chatType").append("=").append(getChatType()).append(", ");
		stringBuilder.append("chatName").append("=").append(mChatName).append(", ");

		stringBuilder.append("remark").append("=").append(mGroupDescription).append(", ");
		stringBuilder.append("creater").append("=").append(mCreater).append(", ");
		stringBuilder.append("createdTime").append("=").append(mCreatedTime).append(", ");

		stringBuilder.append("totalUsersCount").append("=").append(mTotalUsersCount).append(", ");
		stringBuilder.append("bgImgPath").append("=").append(mBgImgPath).append(", ");
		stringBuilder.append("unReadMsgCnt").append("=").append(mUnReadMsgCnt).append(", ");
		// Flag fields are shown as booleans, true only when the stored value is 1.
		stringBuilder.append("remindStatus").append("=").append(mRemindStatus == 1).append(", ");
		stringBuilder.append("inviteAuth").append("=").append(mInviteAuth == 1).append(", ");
		stringBuilder.append("isTop").append("=").append(mIsTop == 1).append(", ");

		stringBuilder.append("lastMsgId").append("=").append(mLastMsgId).append(", ");
		stringBuilder.append("lastMsgCreatedTime").append("=").append(mLastMsgCreatedTime).append(", ");
		stringBuilder.append("lastMsgObj").append("=").append(mLastMsgObj).append("]");

		return stringBuilder.toString();
	}
}
