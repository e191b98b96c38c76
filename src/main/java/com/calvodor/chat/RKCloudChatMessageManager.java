package com.calvodor.chat;

import android.content.Context;

import com.calvodor.chat.database2.ChatManagerImpl;
import com.calvodor.chat.interfaces.RKCloudChatContactCallBack;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.interfaces.RKCloudChatResult;

import java.util.HashMap;
import java.util.List;

/**
 *  聊天类
 */
public abstract class RKCloudChatMessageManager {
	
	/**
     * 获取聊天单例实例<br>
     *
     * @param context 用户app的Context上下文
     * @return 聊天业务管理单例实例(RKCloudChatMessageManager)
     */
    public static RKCloudChatMessageManager getInstance(Context context) {
        // The context argument is not used. Every call returns the same object that
        // ChatManagerImpl.getInstance() gives, so callers share one manager no matter which
        // Context they pass. The return type requires ChatManagerImpl to be a subclass of this
        // class. Each abstract method declared here is implemented there, and registered callbacks
        // belong to that single shared object.
        return ChatManagerImpl.getInstance();
    }
    
    /**
	 * 注册消息接收回调<br>
	 *
	 * @param receivedCallback 消息回调接口
	 */
	public abstract void registerRKCloudChatReceivedMsgCallBack(RKCloudChatReceivedMsgCallBack receivedCallback);

	/**
     * 注册群相关回调<br>
     *
     * @param groupCallback 群回调接口
     */
	public abstract void registerRKCloudChatGroupCallBack(RKCloudChatGroupCallBack groupCallback);
	
	/**
     * 注册联系人相关回调<br>
     *
     * @param contactCallback 联系人回调接口
     */
    public abstract void registerRKCloudContactCallBack(RKCloudChatContactCallBack contactCallback);
    
    /**
     * 获取多媒体文件大小的最大限制 <br>
     *
     * @return 多媒体文件大小的最大限制
     */
    public abstract long getMediaMmsMaxSize();

    /**
     * 文本内容最大可填充的字符串数量<br>
     * 
     * @return 返回文本内容最大可填充的字符串数量
     */
    public abstract int getTextMaxLength();

    /**
	 *  获取消息的扩展信息最大可填充的字符串数量<br>
	 *
	 * @return 返回消息的扩展信息最大可填充的字符串数量
     */
    public abstract int getExtensionMaxLength();

    /**
    *  获取语音消息的最大时长<br>
    * 
    * @return 返回语音消息的最大时长
    */
    public abstract int getAudioMaxDuration();

    /**
     *  获取视频消息的最大时长<br>
     * 
     * @return 返回视频消息的最大时长
     */
    public abstract int getVideoMaxDuration();

    /**
     * 获取当前登录用户可创建的最大群数量<br>
     *
     * @return 返回当前登录用户可创建的最大群数量
     */
    public abstract int getMaxNumOfCreateGroups();

    /**
     * 获取群组的最大用户数<br>
	 *
     * @return 返回群组的最大用户数
     */
    public abstract int getMaxNumOfGroupUsers();
    
    /**
     * 清空会话及消息<br>
     *
     * @param isClearChatOwnedFiles 是否清除会话及消息对应的本地文件，true表示需要，false表示不需要
     * @return 操作结果
     */
    public abstract long clearChatsAndMsgs(boolean isClearChatOwnedFiles);

    /**
     * 获取所有会话的未读消息数<br>
     *
     * @return 会话的未读消息数
     */
    public abstract int getAllUnReadMsgsCount();

    /**
     * 获取会话列表<br>
     *
     * @return 返回会话(RKCloudChatBaseChat)集合列表
     */
    public abstract List<RKCloudChatBaseChat> queryAllChats();
    
    /**
     * 获取所有的群组<br>
     *
     * @return 当前用户的群组实例(RKCloudChatBaseChat)集合
     */
    public abstract List<RKCloudChatBaseChat> queryAllGroups();
    
    /**
     * 获取当前登录用户自己创建群组<br>
     *
     * @return 返回当前登录用户自己创建群实例(RKCloudChatBaseChat)集合
     */
    public abstract List<RKCloudChatBaseChat> queryAllMyCreatedGroups();

    /**
     * 获取所有参与但未创建的群组<br>
     *
     * @return 返回所有参与但未创建的群(RKCloudChatBaseChat)实例集合
     */
    public abstract List<RKCloudChatBaseChat> queryAllMyAttendedGroups();
    
    /**
     * 获取指定Id的会话<br>
     *
     * @param chatId 会话Id
     * @return 会话实例(RKCloudChatBaseChat)
     */
    public abstract RKCloudChatBaseChat queryChat(String chatId);

    /** 会话相关操作 start **/
    
	/**
	 * 设置会话置顶功能<br>
	 *
	 * @param chatId 会话ID
	 * @param isTop 是否置顶, true表示置顶，false表示取消置顶
	 * @return 操作结果
	 */
    public abstract long setChatIsTop(String chatId, boolean isTop);
    
	/**
	 * 设置群组标记消息屏蔽状态<br>
	 *
	 * @param chatId 会话ID
	 * @param isShield 是否屏蔽, true表示屏蔽，false表示取消屏蔽
	 * @return 操作结果
	 * @see #maskGroupMsgRemind(String, boolean, RKCloudChatRequestCallBack)
	 */
    @Deprecated
    public abstract long setRemindStatusInChat(String chatId, boolean isShield);
    
    /**
     * 修改群名称<br>
     *
     * @param chatId 会话ID
     * @param newName 会话的新名称
     * @return 操作结果
     */
    public abstract long modifyGroupName(String chatId, String newName);
    
    /**
     * 修改群描述<br>
     *
     * @param chatId 会话ID
     * @param newDescription 会话的新描述
     * @return 操作结果
     */
    public abstract long modifyGroupDescription(String chatId, String newDescription);

    /**
     * 设置会话背景图路径<br>
     *
     * @param chatId 会话Id
     * @param backgroundImagePath 背景图片路径
     * @return 操作结果
     */
    public abstract long updateBackgroundImageInChat(String chatId, String backgroundImagePath);
    
    /**
	 * 删除聊天会话<br>
	 *
	 * @param chatId 会话Id
	 * @param isClearChatFiles 是否清除对应的本地文件，true清除，false保留
	 * @return 操作结果
	 */
    public abstract long deleteChat(String chatId, boolean isClearChatFiles);
    
    /**
     * 查询群成员<br>
     *
     * @param chatId 会话Id
     * @return 群成员集合
     */
    public abstract List<String> queryGroupUsers(String chatId);
    
    /** 会话相关操作 end **/
    
    /** 会话中草稿相关接口 start **/
    
    /**
     * 获取会话中的草稿<br>
     *
     * @param chatId 会话Id
     * @return 草稿信息的文本内容
     */
    public abstract String getDraft(String chatId);
    
    /**
     * 保存草稿<br>
     *
     * @param chatId 会话Id
     * @param content 保存的草稿
     * @return 操作结果
     */
    public abstract long saveDraft(String chatId, String content);
    
    /** 会话中草稿相关接口 end **/
    
    /*********消息已读相关接口***start*********/
    
    /**
     * 置会话中所有消息已读<br>
     *
     * @param chatId 会话Id
     * @return 操作结果
     */
    public abstract long updateMsgsReadedInChat(String chatId);

    
    /**
     * 获取会话中第一条未读消息id<br>
     *
     * @param chatId 会话Id
     * @param mPageSize 每页消息数
     * @return 未读消息的id
     */
    public abstract long getLeastMsgIdOfUnreadMsgs(String chatId, int mPageSize);

    /*********消息已读相关接口***end*********/
    
    /** 会话中消息相关接口 start **/

	/**
	 * 获取会话中的本地消息<br>
	 *
	 * @param chatId 会话的Id
	 * @param lastMsgCreateId 消息的创建id
	 * @return 会话中(RKCloudChatBaseMessage)消息列表
	 */
    public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, long lastMsgCreateId);

    /**
     * 获取会话中指定数量的本地消息<br>
     *
     * @param chatId 会话的Id
     * @param limit 本地消息的限制数
     * @return 返回会话中指定数量的(RKCloudChatBaseMessage)消息的集合
     */
    public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, int limit);
    
    /**
     * 获取会话的本地历史消息<br>
     *
     * @param chatId 会话的Id
     * @param lastMsgCreateId 消息的创建id
     * @param limit 历史消息的限制数
     * @return 会话中(RKCloudChatBaseMessage)消息列表
     */
    public abstract List<RKCloudChatBaseMessage> queryLocalHistoryChatMsgs(String chatId, long lastMsgCreateId, int limit);

    /**
     * 获取会话中指定消息类型的消息<br>
     *
     * @param chatId 会话Id
     * @param msgType
     *            <br>
     *            MSG_TYPE_TEXT -- 文本消息<br>
     *            MSG_TYPE_AUDIO -- 语音消息<br>
     *            MSG_TYPE_FILE -- 文件消息<br>
     *            MSG_TYPE_IMAGE -- 图片消息<br>
     *            MSG_TYPE_VIDEO -- 视频消息<br>
     * @return 会话中消息（RKCloudChatBaseMessage）集合
     */
    public abstract List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String msgType);

    /**
     * 通过消息的id获取消息的全部内容<br>
     *
     * @param id 消息的ID
     * @return 此消息内容
     */
    public abstract RKCloudChatBaseMessage queryChatMsg(String id);
    
    /**
	 * 添加本地消息到会话中<br>
	 *
	 * @param localMessage 将要添加的消息
     * @param chatType  消息所属会话的类型
     * @return 操作结果
     */
    public abstract long addLocalMsg(LocalMessage localMessage, Class<? extends RKCloudChatBaseChat> chatType);

    /**
     * 改变消息的状态为已读状态。<br>
     *
     * @param msgId 消息id
     * @return 操作结果
     */
    public abstract long updateMsgStatusHasReaded(String msgId);

    /**
     * 删除会话中的所有消息<br>
     *
     * @param msgUniques 要删除消息的会话
     * @param byUser 是否用户操作
     * @return 操作结果
     */
    public abstract long deleteAllMsgsInChat(String msgUniques, boolean byUser);

    /**
     * 删除会话指定的消息<br>
     *
     * @param msgId 消息Id
     * @param msgSerialNum 消息唯一标识
     * @param byUser 是否用户操作
     * @return 操作结果
     */
    public abstract long deleteChatMsg(String msgId, String msgSerialNum, boolean byUser);

    /**
	 * 删除会话中指定的消息<br>
	 *
	 * @param chatId 会话Id
     * @param msgSerialNums 需要删除的消息
     * @param bothSide 是否双方一起删除
	 * @return 操作结果
     */
    public abstract long deleteChatMsgs(String chatId, List<String> msgSerialNums, boolean bothSide);

    /**
     * 根据关键字搜索消息<br>
     *
     * @param keyword 消息关键词
     * @return 消息键（RKCloudChatBaseChat）值（消息集合）MAP
     */
    public abstract List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String keyword);

    /**
     * 获取会话中匹配关键字的消息<br>
     *
     * @param chatId
     *            会话Id
     * @param keyword
     *            关键字
     * @param lastMsgCreateId
     *            消息的创建id
     * @return 会话中消息（RKCloudChatBaseMessage）集合
     */
    public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String keyword, long lastMsgCreateId);

    /**
     * 获取会话中的新消息<br>
     *
     * @param chatId 会话Id
     * @param lstServerMsgCreateId 消息的创建id
     * @param num 消息的个数
     * @return 会话中消息（RKCloudChatBaseMessage）集合
     */
    public abstract List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long lstServerMsgCreateId, int num);

    /**
	 * 发送消息<br>
	 *
	 * @param chatMsg 需要发送的消息的实例
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void sendChatMsg(RKCloudChatBaseMessage chatMsg, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
     * 消息转发接口<br>
     *
     * @param oldMsgSerialNum  原消息id
     * @param newChatId 要转发的chatId
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void forwardChatMsg(String oldMsgSerialNum, String newChatId, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
     * 根据消息的id再次发送消息，用于发送失败的消息<br>
     *
     * @param chatMsgId 要重新发送的消息id
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void reSendChatMsg(String chatMsgId, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
	 * 撤回消息<br>
	 *
	 * @param msgId 要撤回的消息id
	 * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void revokeMessage(String msgId, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
     * 下载缩略图<br>
     *
     * @param msgId 此消息的id
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void downThumbImage(String msgId, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
     * 下载多媒体文件(图片、语音、视频)<br>
     *
     * @param msgId 此消息的id
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void downMediaFile(String msgId, RKCloudChatRequestCallBack chatRequestCallBack);

    
    /**
     * 发送消息已读回执<br>
     *
     * @param chatMsg 会话消息实例
     */
    public abstract void sendReadedReceipt(RKCloudChatBaseMessage chatMsg);

	/**
	 * 发送消息到达回执<br>
	 *
	 * @param chatMsg 会话消息实例
     */
    public abstract void sendArrivedReceipt(RKCloudChatBaseMessage chatMsg);
	
    /**
     * 清除其他平台新消息的未读数<br>
     *
     * @param senderOrGroupId 消息的发送者或群ID
     */
    public abstract void clearOtherPlatformNewMMSCounts(String senderOrGroupId);

	/**
	 * 对自定义消息向发送端发送回执<br>
	 *
     * @param chatMessage 自定义的消息
     * @param receiptContent 定义的回执信息
     */
    public abstract void sendCustomReceipt(RKCloudChatBaseMessage chatMessage, String receiptContent);
    /** 消息中消息相关接口 end **/
    
    
    /** 群操作模块 start **/
    
    /**
     * 获取指定群的群信息<br>
     *
     * @param groupId 群ID
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void queryGroupInfo(String groupId, RKCloudChatRequestCallBack chatRequestCallBack);
    
    /**
	 * 创建群组<br>
	 *
	 * @param groupInitUsers 创建群组的好友集合<br>
	 * @param groupName 创建群的名称
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void applyGroup(List<String> groupInitUsers, String groupName, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
     * 修改群名称<br>
     *
     * @param chatId 群ID
     * @param newName 群名称
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void modifyGroupName(String chatId, String newName, RKCloudChatRequestCallBack chatRequestCallBack);
    
    /**
     * 修改群描述<br>
     *
     * @param chatId 群ID
     * @param description 群描述
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void modifyGroupDescription(String chatId, String description, RKCloudChatRequestCallBack chatRequestCallBack);
    
    /**
     * 设置群邀请权限<br>
     *
     * @param chatId 群ID
     * @param inviteOnlyManager 邀请权限设置
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void modifyGroupInviteAuth(String chatId, boolean inviteOnlyManager, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
     * 邀请群成员进群<br>
     *
     * @param chatId 群ID
     * @param inviteUserNames 要邀请的群成员的用户名集合
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void inviteUsers(String chatId, List<String> inviteUserNames, RKCloudChatRequestCallBack chatRequestCallBack);
    
    /**
     * 自己退出群<br>
     *
     * @param chatId 群ID
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void quitGroup(String chatId, RKCloudChatRequestCallBack chatRequestCallBack);
    
    /**
     * 踢出指定群成员<br>
     *
     * @param chatId 群ID
     * @param deleteUserName 要踢出的群成员的用户名
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void kickUser(String chatId, String deleteUserName, RKCloudChatRequestCallBack chatRequestCallBack);

    /**
     * 群组拥有者转让<br>
     *
     * @param chatId 群ID
     * @param newGroupLeader 新群主的用户名
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void transferGroup(String chatId, String newGroupLeader, RKCloudChatRequestCallBack chatRequestCallBack);
    
    /**
     * 标记群屏蔽状态<br>
     *
     * @param chatId 群ID
     * @param isShield true 屏蔽消息提醒，false 取消屏蔽
     * @param chatRequestCallBack 请求结果回调接口
     */
    public abstract void maskGroupMsgRemind(String chatId, boolean isShield, RKCloudChatRequestCallBack chatRequestCallBack);
    
    /** 群操作模块 end **/
    
    /** 根据消息指定配置获取消息集合的模块 start **/
    
    /**
     * 获取会话中消息<br>
     *
     * @param chatId 会话Id
     * @param chatType 会话类型
     * @param lastMsgCreateId 消息的创建id
     * @param direction 查询参数
     * @param chatRequestCallBack 结果回调接口
     */
    public abstract void queryChatMsgs(String chatId, String chatType, long lastMsgCreateId, int direction, RKCloudChatResult<List<RKCloudChatBaseMessage>> chatRequestCallBack);
    /** 根据消息指定配置获取消息集合的模块 end **/
}
