package com.calvodor.chat;

import android.text.TextUtils;

/**
 * 群组最近联系人基本信息
 *
 */
public class GroupChat extends RKCloudChatBaseChat {
    /**
     * 群组类型常量定义
     */
    public static final String CHAT_TYPE = "GROUP";

    /**
     * 创建对象,同时设置其chatId
     * @param chatId 群组id
     */
    public static GroupChat buildGroupChat(String chatId) {
        // A null or empty id gives null, not a chat.
        if (TextUtils.isEmpty(chatId)) {
            return null;
        }

        GroupChat chat = new GroupChat();
        chat.mChatId = chatId;
        // New group chats start with remind status 1.
        chat.mRemindStatus = 1;

        return chat;
    }

    /**
     * @see RKCloudChatBaseChat#getChatType()
     */
    @Override
    public String getChatType() {
        return CHAT_TYPE;
    }
    
    /**
     * 获取群组的创建者
     *
     * @return：群组的创建者
     */
    public String getGroupCreater() {
		return mCreater;
	}
    
    /**
     * 设置群名称
     * @param chatName 群组名称，可选
     */
    public void setGroupName(String chatName) {
        mChatName = chatName;
		
	}

    /**
     * 获取群名称
     * @return 群名称
     */
	public String getGroupName() {
		return mChatName;
	}

    /**
     * 设置群组描述信息
     * @param description 群组描述信息,可选
     */
	public void setGroupDescription(String description) {
		mGroupDescription = description;
		
	}
    
    /**
     * 获取群组描述信息
     * @return 群组描述信息
     */
	public String getGroupDescription() {
		return mGroupDescription;
	}
    
    /**
     * 获取群组邀请授权
     * @return false: 群组邀请不受权；true: 群组邀请受权
     */
	public boolean getInviteAuth() {
        // Any stored value other than 1 reads as false.
        return mInviteAuth == 1 ? true : false;
	}
	
	/**
	 * 设置群组邀请授权
     * @param inviteAuth  false: 群组邀请不受权；true: 群组邀请受权
	 */
	public void setInviteAuth (boolean inviteAuth) {
	    // Stored as 1 or 0.
	    mInviteAuth = inviteAuth ? 1 : 0;
	}

    @Override
    public String getChatShowName() {
        if (!TextUtils.isEmpty(mChatName)) {
            return mChatName;
        }
        // 群名称为空时显示群组id
        return mChatId;
    }
}
