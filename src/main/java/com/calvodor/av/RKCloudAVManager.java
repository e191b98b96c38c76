package com.calvodor.av;

import android.view.SurfaceView;

import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.av.message.VideoQuality;
import com.calvodor.av.session.AVManagerImpl;

import java.util.List;

/**
 * 音视频管理中心，负责音视频入口功能。可以进行拨号服务
 */
public abstract class RKCloudAVManager {

	/**
	 * Always returns the AVManagerImpl singleton. Every abstract method below is implemented there.
	 */
	public static RKCloudAVManager getInstance() {
		return AVManagerImpl.getInstance();
	}
	
	/**
	 * 反初始化 RKCloudAVManager 实例
	 * 
	 */
	public abstract void unInit();

	/**
	 * 设置收到新来电回调的接口方法
	 * 
	 * @param newCallCallBack
	 *            新来电回调接口
	 *
	 */
	public abstract void setNewCallCallBack(RKCloudAVNewCallCallBack newCallCallBack);

	/**
	 * 设置音视频事件监听回调接口
	 * @param callBack 回调接口 {@link RKCloudAVStateCallBack}
	 *
	 */
	public abstract void setRKCloudAVStateCallBack(RKCloudAVStateCallBack callBack);

	/**
	 * 获取去电振铃铃声名称
	 * 
	 * @return 去电振铃铃声名称
	 *
	 */
	public abstract String getOutCallRing();

	/**
	 * 设置去电振铃铃声
	 * 
	 * @param filename
	 *            为去电呼出语音文件
	 * @return true 设置成功 false 设置失败
	 *
	 */
	public abstract boolean setOutCallRing(String filename);

	/**
	 * 获取呼入振铃铃声名称
	 * 
	 * @return 呼入振铃铃声名称
     *
	 */
	public abstract String getInCallRing();

	/**
	 * 设置来电振铃铃声
	 * 
	 * @param filename
	 *            为来电振铃语音文件
	 * @return true 设置成功 false 设置失败
	 *
	 */
	public abstract boolean setInCallRing(String filename);

	/**
	 * 获取通话参数
	 * 
	 * @return 通话信息 {@link RKCloudAVCallInfo}
	 *
	 */
	public abstract RKCloudAVCallInfo getAVCallInfo();

	/**
	 * 设置视频通话质量
	 * 
	 * @param videoQuality
	 *            视频质量 {@link VideoQuality}
	 *
	 */
	public abstract void setVideoQuality(VideoQuality videoQuality);

	/**
	 * 拨号功能
	 * 
	 * @param calleeNumber
	 *            被叫方帐号
	 * @param byVideo
	 *            true 视频通话 false 语音通话
	 * @param callBack
	 *            拨号回调接口
	 *
	 */
	public abstract void dial(final String calleeNumber, final boolean byVideo, final RKCloudAVStateCallBack callBack);

	/**
	 * 接听电话
	 *
	 */
	public abstract void answer();

	/**
	 * 挂断电话
	 *
	 */
	public abstract void hangup();
	
	/**
	 * 初始化视频资源
	 * 
	 */
	public abstract void initVideoInfo();
	
	
	/**
	 * 获取本地视频预览View
	 * 
	 * @return 返回本地视频预览View
	 *
	 */
	public abstract SurfaceView getLocalRenderer();
	
	
	/**
	 * 获取远程视频预览View
	 * 
	 * @return 返回远程视频预览View
	 *
	 */
	public abstract SurfaceView getRemoteRenderer();
	
	/**
	 * 开启视频功能，此时会变音频通话为视频通话
	 *
	 */
	public abstract void startVideo();
	
	/**
	 * 关闭视频功能，此时会变视频通话为音频通话
	 *
	 */
	public abstract void stopVideo();
	
	/**
	 * 设置视频方向
	 * 
	 * @param isHorizontal true 设置为横屏 false 设置为正常竖屏
	 *
	 */
	public abstract void setOrientation(boolean isHorizontal);

	/**
	 * 设置摄像头
	 * 
	 * @param cameraIndex
	 * 			摄像头索引
	 *
	 */
	public abstract void setCamera(int cameraIndex);
	
	/**
	 * 禁用/开启麦克风
	 * 
	 * @param ismute  
	 * 			        ismute =true 无声状态,ismute = false 有声状态
	 *
	 */
	public abstract void mute(final boolean ismute);
	

	/**
	 * 获取全部通话记录
	 * 
	 * @return List
	 *            通话记录列表
	 *
	 */
	public abstract List<RKCloudAVCallLog> getAllCallLogs();

	/**
	 * 删除本地全部通话记录
	 * 
	 * @return true 删除成功 false 删除失败
	 *
	 */
	public abstract boolean delAllCallLog();

	/**
	 * 删除本地单条通话记录
	 * 
	 * @param callLogId
	 *            通话记录id
	 * @return true 删除成功 false 删除失败
	 *
	 */

	public abstract boolean delCallLogById(final long callLogId);

	/**
	 * 删除单一帐号的通话记录
	 *
	 * @param otherNumber
	 *            通话对方帐号
	 * @return true 删除成功 false 删除失败
	 *
	 */
	public abstract boolean delCallLogByAccount(final String otherNumber);
}
