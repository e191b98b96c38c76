package com.calvodor.sdkbase;

/**
 * 返回码定义
 */
public interface ResponseCode extends RKCloudBaseApiResponseCode{
	int USERNAME_FORMAT_ERROR = 1001; // 用户名格式错误
	int USERNAME_HASEXIST = 1002; // 用户名已存在
	int AUTH_ERROR = 1003; // 验证码不正确
	int AUTH_SERVERKEY_ERROR = 1007; // 验证码不正确
	int ACCOUNT_OR_PWD_ERROR = 1010; //帐号或密码错误
	int INVALID_SESSION = 1011; // 无效的回话
	int BANNED_USER = 1999; // 用户被禁用
	int SEND_USERMSG_FIALED = 2002; // 发送用户消息失败
}
