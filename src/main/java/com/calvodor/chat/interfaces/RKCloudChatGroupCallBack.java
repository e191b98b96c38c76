package com.calvodor.chat.interfaces;

/**
 * Group events, registered with RKCloudChatMessageManager.registerRKCloudChatGroupCallBack.
 * The int arguments are the RKCloudChatBaseChat CHANGE_TYPE_ and LEAVE_ constants.
 */
public interface RKCloudChatGroupCallBack {
	/**
	 * 所有群信息同步完成
	 */
	void onAllGroupInfoSynComplete();

	/**
	 * 群创建或加入了新的群
	 */
	void onGroupCreated(String groupId);

	/**
	 * 群信息发生了变化
	 */
	void onGroupInfoChanged(String groupId);

	/**
	 * 群信息发生了变化
	 * @param changeType 变化类型
	 */
	void onGroupInfoChanged(String groupId, int changeType);

	/**
	 * 群被移除（退出、被踢出、解散）
	 * @param leaveType 离开类型
	 */
	void onGroupRemoved(String groupId, int leaveType);

	/**
	 * 群成员发生了变化
	 */
	void onGroupUsersChanged(String groupId);
}
