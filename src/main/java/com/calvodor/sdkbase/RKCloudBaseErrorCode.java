package com.calvodor.sdkbase;

/**
 * SDKBase Error Code定义
 */
public class RKCloudBaseErrorCode extends RKCloudErrorCode {
	public static final int BASE_APP_KEY_AUTH_FAIL = 0x000003e9; // 1001 appKey auth failed
	public static final int BASE_CLOUD_KEY_AUTH_FAIL = 0x000003ea; // 1002 cloudKey auth failed
	public static final int BASE_ACCOUNT_PW_ERROR = 0x000003eb; // 1003 account pw error
	public static final int BASE_ACCOUNT_BANNED = 0x000003ec; // 1004 account is ban
}
