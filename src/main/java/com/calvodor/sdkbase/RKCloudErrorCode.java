package com.calvodor.sdkbase;

/**
 * Error Code定义的基类
 */
public class RKCloudErrorCode {
}
