/*
 * Static entry point for the audio and video module. init fetches the manager singleton, hands it
 * the new-call callback and registers the implementation with RKCloud as the handler for AV
 * messages. unInit releases the manager and clears the field.
 */
package com.calvodor.av;

import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.av.session.AVManagerImpl;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudModelType;

/**
 * RKCloudAV 的初始化、反初始化
 * 
 */ 
public class RKCloudAV {
	public static RKCloudAVManager rkCloudAVManager;

	private RKCloudAV() {

	}

	/**
	 * 初始化 RKCloudAV 实例，注册音视频消息回调
	 * @param newCallCallBack 收到新来电回调接口 {@link RKCloudAVNewCallCallBack}
	 * 
	 */
	public static void init(RKCloudAVNewCallCallBack newCallCallBack) {
		rkCloudAVManager = RKCloudAVManager.getInstance();
		rkCloudAVManager.setNewCallCallBack(newCallCallBack);
		RKCloud.setMessageCallBack(RKCloudModelType.AV, AVManagerImpl.getInstance());
	}
	
	/**
	 * 反初始化 RKCloudAV 实例
	 * 
	 */
	public static void unInit() {
		if(rkCloudAVManager!=null){
			rkCloudAVManager.unInit();
			// Clearing the field turns a second unInit and later calls to
			// setRKCloudAVStateCallBack into no-ops until init runs again.
			rkCloudAVManager=null;
		}
	}

	/**
	 * 设置音视频事件监听回调接口
	 * @param callBack 回调接口 {@link RKCloudAVStateCallBack}
	 */
	public static void setRKCloudAVStateCallBack(RKCloudAVStateCallBack callBack) {
		if (rkCloudAVManager != null) {
			rkCloudAVManager.setRKCloudAVStateCallBack(callBack);
		}
	}
}
