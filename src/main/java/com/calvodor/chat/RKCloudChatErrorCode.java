/*
 * Adds chat-specific error codes on top of the shared RKCloudErrorCode set. Message errors use
 * codes 2001 to 2007 and group errors use 2021 to 2029. The range tells which area a code belongs
 * to.
 */
package com.calvodor.chat;

import com.calvodor.sdkbase.RKCloudErrorCode;

/**
 * 聊天相关错误码
 */
public class RKCloudChatErrorCode extends RKCloudErrorCode{
	
	/**
     * 消息相关错误码
     **/
    public static final int CHAT_MMS_NOTEXIST = 2001; //消息不存在
    public static final int CHAT_MMS_DURATION_EXCEED_LIMIT =2002;//消息时长超过限制
    public static final int CHAT_MMS_SIZE_EXCEED_LIMIT = 2003;   //消息大小超过限制
    public static final int CHAT_MMS_NONSUPPORT = 2004; //消息类型不支持
    public static final int CHAT_MMS_CANNOT_SEND_OWN= 2005;//不能给自己发送消息
    public static final int CHAT_MMS_CANNOT_INVITE_OWN= 2006;//不能邀请自己
    public static final int CHAT_MMS_REVOKE_TIMEOUT = 2007;//消息超时不能撤销
    
    /**
     * 群相关错误码
     **/
    public static final int CHAT_GROUP_NOT_EXIST = 2021;//群不存在
    public static final int CHAT_GROUP_USER_NOT_EXIST = 2022;//群用户不存在
    public static final int CHAT_GROUP_COUNT_EXCEED_LIMIT = 2023;//用户拥有群个数达到最大
    public static final int CHAT_GROUP_USER_NUMBER_EXCEED_LIMIT = 2024; //群人数达到上限
    public static final int CHAT_GROUP_UNAUTH_MODIFYINVITE = 2025; //用户无权修改群设置
    public static final int CHAT_GROUP_UNAUTH_INVITE= 2026; //用户无权邀请(成员)
    public static final int CHAT_GROUP_UNAUTH_KICKUSER = 2027; //用户无权踢人
	public static final int CHAT_GROUP_UNMASTER = 2028; //用户不是群的拥有者
	public static final int CHAT_GROUP_USER_HAS_EXIST = 2029; //群用户已经存在

}
