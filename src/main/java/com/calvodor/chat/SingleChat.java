/*
 * Represents a one-to-one conversation. Its chat ID is the other party's user name,
 * buildSingleChat records the current user as creator, and the conversation is shown under the
 * contact's remark name when one is set.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;

public class SingleChat extends RKCloudChatBaseChat {
	
	public static final String CHAT_TYPE = "SINGLE";
	
	private String contactShowName; // 联系人备注名
	
	public SingleChat() {
		// A single chat always counts two participants: the current user and the callee.
		mTotalUsersCount = 2;
	}
	
	/**
	 * 根据对方userName构建SingleChat
	 */
	public static SingleChat buildSingleChat(String callee) {
		if (TextUtils.isEmpty(callee))
			return null;

		SingleChat chat = new SingleChat();
		chat.mChatId = callee;
		chat.mCreater = RKCloud.getUserName();
		chat.mCreatedTime = System.currentTimeMillis();
		chat.mRemindStatus = 1;

		return chat;
	}
	
	@Override
	public String getChatType() {
		return CHAT_TYPE;
	}
	
	/**
	 * 设置联系人备注名 
	 * 
	 * @param name
	 * 			联系人备注名
	 */
	public void setContactShowName(String name) {
		this.contactShowName = name;
	}
	
	/**
	 * 获取单聊界面聊天对象的名字
	 * 
	 * @return 如果对方备注名不为空，则返回；否则返回对方userName
	 */
	@Override
	public String getChatShowName() {
		
		if (!TextUtils.isEmpty(contactShowName)) {
			
			return contactShowName;
		}
		
		return mChatId;
	}

}
