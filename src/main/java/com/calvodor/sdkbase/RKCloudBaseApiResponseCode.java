package com.calvodor.sdkbase;

/**
 * 服务器返回码定义
 */
public interface RKCloudBaseApiResponseCode {
}
