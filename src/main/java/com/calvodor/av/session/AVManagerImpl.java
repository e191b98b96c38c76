/*
 * Runs audio and video calls as a per-user singleton. The public call methods check their input
 * and turn each request into a CallEvent posted to a CallManager; signal messages from the SDK are
 * parsed on an EventDispatcher thread and become events, or an immediate busy reject. State
 * changes reach the app through a Handler on the main looper. The call state, the CallManager's
 * session and the static call-log store are shared by all of these paths. The class also sends
 * signalling as HTTP push requests and handles ringtone settings, audio routing, camera choice,
 * video views and call-log queries.
 */
package com.calvodor.av.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.av.RKCloudAVCallInfo;
import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.RKCloudAVManager;
import com.calvodor.av.calllog.CallLogManager;
import com.calvodor.av.message.CallAnswerMessage;
import com.calvodor.av.message.CallCancelMessage;
import com.calvodor.av.message.CallEvent;
import com.calvodor.av.message.CallRejectMessage;
import com.calvodor.av.message.CallRequestMessage;
import com.calvodor.av.message.SignalMessage;
import com.calvodor.av.message.VideoQuality;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.av.ringtone.CallIdGenerator;
import com.calvodor.av.ringtone.RingtonePlayer;
import com.calvodor.log.EventDispatcher;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.webrtc.SurfaceViewRenderer;

/**
 *         VoIP层统一管理类
 */
public class AVManagerImpl extends RKCloudAVManager implements RKCloud.MessageCallBack
{
    static final String TAG = AVManagerImpl.class.getSimpleName();



    /**
     * Filled by the constructor with the SDK user name, or "" when there is none. getInstance
     * compares it, ignoring case, with the current user name to decide whether to rebuild the
     * singleton.
     */
    private static String cachedUserName; // 当前使用的用户名

    /**
     * Static, so every instance shares it. It is opened only when a user name exists and is set to
     * null by unInit. While it is null, every call-log method returns an empty list or false.
     */
    private static CallLogManager callLogStore = null; // 呼叫日志存储类实例

    private static AVManagerImpl instance = null;

    // 来电声音配置类
    private RingtonePrefs ringtoneSettings = null;

    /**
     * Taken from the SDK context in the constructor. Used by mute, which changes the device
     * microphone, and by applyAudioRouting.
     */
    private AudioManager audioManager;

    // dial call,in call, out call
    public int callState = RKCloudAVCallState.AV_CALL_STATE_IDLE;

    /**
     * Values match getDefaultCameraId: -1 means no camera, 0 rear, 1 front. setCamera overwrites
     * it, and resetCallState puts the default back after each call.
     */
    private int cameraId = -1;

    /**
     * dial replaces this with the callback passed to that call. The main-thread handler sends
     * every state message to whatever callback is set when the message is delivered.
     */
    public RKCloudAVStateCallBack stateCallBack;

    public RKCloudAVNewCallCallBack newCallCallBack;

    /**
     * Holds the call state and the session (number, direction, iaxNo, video flags). Most call
     * actions here only change the session and post a CallEvent to it.
     */
    private CallManager callStateMachine;

    /**
     * Passed to the CallManager and also used by onMessageReceive, so parsing of incoming
     * signalling runs on this thread and not on the SDK's caller thread.
     */
    private EventDispatcher eventDispatcher;

    /**
     * File extensions in upper case. setOutCallRing and setInCallRing compare against this list
     * after upper-casing the extension.
     */
    private static List<String> supportedRingFormats; // 可支持的铃声格式列表

    /**
     * Both renderers are created on the UI thread by createVideoViews, passed to the native layer
     * there, and set back to null by resetCallState.
     */
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private ZaldaViaJNI zaldaViaJni = null;

    /**
     * Static capture size. createVideoViews swaps width and height to match the orientation, and
     * startVideo logs them.
     */
    private static int captureWidth;
    private static int captureHeight;
    private static int captureFramerate;

    static
    {
        supportedRingFormats = new ArrayList<String>();
        supportedRingFormats.clear();
        supportedRingFormats.add("MP3");
        supportedRingFormats.add("M4A");
        supportedRingFormats.add("WAV");
        supportedRingFormats.add("AMR");
        supportedRingFormats.add("AWB");
        supportedRingFormats.add("WMA");
        supportedRingFormats.add("OGG");
    }

    /**
     * 构造方法，私有，初始化事件分发线程、呼叫日志存储类及铃声配置。
     */
    private AVManagerImpl()
    {
        // init data
        zaldaViaJni = ZaldaViaJNI.getInstance();

        // init event dispatcher
        if(null != eventDispatcher)
        {
            eventDispatcher.stopDispatcher();
        }

        // The dispatcher is started before the CallManager is built, because the CallManager is
        // given this dispatcher to post its events on.
        eventDispatcher = new EventDispatcher();
        eventDispatcher.setName("av_call_event_dispatcher");
        eventDispatcher.startDispatcher();

        callStateMachine = new CallManager(eventDispatcher);

        audioManager = ((AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE));

        // 当前正在使用的用户名
        cachedUserName = (!TextUtils.isEmpty(RKCloud.getUserName()) ? RKCloud.getUserName() : "");

        // 初始化呼叫日志存储类
        if(!TextUtils.isEmpty(cachedUserName))
        {
            // The shared store is closed before it is reopened, so a database opened for an
            // earlier user does not stay open. For user "user1" the file name becomes
            // "rkcloud_avsdk_db_user1".
            callLogStore = CallLogManager.getInstance(RKCloud.getContext());
            callLogStore.close();
            callLogStore.open(String.format("rkcloud_avsdk_db_%s", cachedUserName));
        }

        if(!TextUtils.isEmpty(RKCloud.getUserName()))
        {
            // Created only when a user name exists. Without it the ring getters return "" and the
            // ring setters return false.
            ringtoneSettings = new RingtonePrefs(RKCloud.getContext(), RKCloud.getUserName());
        }

        // 获取默认的摄像头类型
        cameraId = getDefaultCameraId();
        RKCloudLog.d(TAG, "constructor created");
    }

    /**
     * 获取当前类对象实例，如果当前用户名已经发生改变，则重新获取实例，这样便于存储类的切换
     * @return 当前类对象实例
     */
    public synchronized static AVManagerImpl getInstance()
    {
        // Synchronized, so only one instance is built at a time. The first call builds one. Later
        // calls rebuild it only when a non-empty SDK user name differs from cachedUserName
        // ignoring case: for a cached "a", "A" keeps the instance and "B" rebuilds it.
        if (null == instance)
        {
            instance = new AVManagerImpl();
        }
        else if (!TextUtils.isEmpty(RKCloud.getUserName()) && !RKCloud.getUserName().equalsIgnoreCase(cachedUserName))
        {
            // 用户名已切换，重新创建实例
            instance.eventDispatcher.stopDispatcher();
            // The old dispatcher thread is stopped first so it does not outlive its instance. The
            // new constructor reopens the log store and ring settings for the new user.
            instance = new AVManagerImpl();
        }

        return instance;
    }

    /**
     * Closes the log store first and then calls hangup. hangup only posts an event, so the store
     * is already null when that event is handled, and saveCallLog returns false from then on.
     */
    @Override
    public void unInit()
    {
        // 注销数据库
        if(null != callLogStore)
        {
            callLogStore.close();
            callLogStore = null;
        }

        // 挂断当前通话
        hangup();
    }

    @Override
    public void setNewCallCallBack(RKCloudAVNewCallCallBack newCallCallBack)
    {
        this.newCallCallBack = newCallCallBack;
    }

    @Override
    public void setRKCloudAVStateCallBack(RKCloudAVStateCallBack callback)
    {

        this.stateCallBack = callback;
    }

    @Override
    public String getOutCallRing()
    {
        // A user without ring settings gets an empty path instead of null.
        if (null == ringtoneSettings)
        {
            return "";
        }
        else
        {
            return ringtoneSettings.getOutcallRing();
        }
    }

    /**
     * A null or empty path skips the format check and is stored as is. Otherwise the text after
     * the last dot must be a listed format: "ring.mp3" and "a.b.ogg" pass, "ring" has no dot and
     * "ring.flac" is not listed, so both return false without saving.
     */
    @Override
    public boolean setOutCallRing(String outCallRing)
    {
        RKCloudLog.d(TAG, "----------setOutCallRing--begin----------");
        if (ringtoneSettings == null)
        {
            return false;
        }

        // 检查铃声格式
        if (!TextUtils.isEmpty(outCallRing))
        {
            int index = outCallRing.lastIndexOf(".");
            if (-1 == index)
            {
                RKCloudLog.w(TAG, "setOutCallRing--unsupport file type.");
                return false;
            }

            // Locale.US keeps the upper-casing independent of the device language, so a lower-case
            // extension maps to the listed name on every device.
            String type = outCallRing.substring(index + 1).toUpperCase(Locale.US);
            if (!supportedRingFormats.contains(type))
            {
                RKCloudLog.w(TAG, "setOutCallRing--unsupport file type.");
                return false;
            }
        }

        ringtoneSettings.setOutcallRing(outCallRing);
        RKCloudLog.d(TAG, "----------setOutCallRing--end----------");
        return true;
    }

    @Override
    public String getInCallRing()
    {
        if (null == ringtoneSettings)
        {
            return "";
        }

        return ringtoneSettings.getIncallRing();
    }

    /**
     * Works the same way as setOutCallRing, but for the incoming ring: empty input is stored, and
     * a missing or unlisted extension returns false without saving.
     */
    @Override
    public boolean setInCallRing(String inCallRing)
    {
        RKCloudLog.d(TAG, "----------setInCallRing--begin----------");
        if (ringtoneSettings == null)
        {
            return false;
        }

        // 检查铃声格式
        if (!TextUtils.isEmpty(inCallRing))
        {
            int index = inCallRing.lastIndexOf(".");
            if (-1 == index)
            {
                RKCloudLog.w(TAG, "setInCallRing--unsupport file type.");
                return false;
            }

            String type = inCallRing.substring(index + 1).toUpperCase(Locale.US);
            if (!supportedRingFormats.contains(type))
            {
                RKCloudLog.w(TAG, "setInCallRing--unsupport file type.");
                return false;
            }
        }

        ringtoneSettings.setIncallRing(inCallRing);
        RKCloudLog.d(TAG, "----------setInCallRing--end----------");
        return true;
    }

    /**
     * Returns null while the state machine is IDLE. Otherwise it builds a new snapshot from the
     * session. callState here is this manager's own field, which can differ from the state
     * machine's CallState.
     */
    @Override
    public RKCloudAVCallInfo getAVCallInfo()
    {
        if (callStateMachine.getState()==CallState.IDLE)
        {
            return null;
        }

        RKCloudAVCallInfo object = new RKCloudAVCallInfo();

        object.peerAccount = callStateMachine.getSession().number;
        // 1：主叫
        object.isCaller = callStateMachine.getSession().direction == 1;
        object.callState = callState;
        object.callStartTime = callStateMachine.getSession().startTime;
        object.callAnswerTime = callStateMachine.getSession().talkStartTime;
        object.isVideoCall = callStateMachine.getSession().isVideo;
        object.isCurrVideoOpen = callStateMachine.getSession().isCurrVideoOpen;

        return object;

    }

    /**
     * Only the three listed qualities reach the native ConfigVideo call. Any other value leaves
     * the current video configuration as it is.
     */
    @Override
    public void setVideoQuality(VideoQuality videoQuality)
    {
        RKCloudLog.i(TAG, "---------ConfigVideo------------videoQuality : " + videoQuality);
        // All presets use 15 fps: low 352x288, medium 640x480, high 1280x720.
        switch (videoQuality)
        {
            case VIDEO_QUALITY_LOW:
                zaldaViaJni.ConfigVideo(352, 288, 15, 0);
                break;
            case VIDEO_QUALITY_MEDIUM:
                zaldaViaJni.ConfigVideo(640, 480, 15, 0);
                break;
            case VIDEO_QUALITY_HIGH:
                zaldaViaJni.ConfigVideo(1280, 720, 15, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized against other dial calls. Each check that fails reports AV_CALL_STATE_HANGUP
     * with a reason code and returns before any session field changes. Only a request that passes
     * every check builds the session and posts the event.
     */
    @Override
    public synchronized void dial(String callee, boolean isVideoCall, final RKCloudAVStateCallBack callBack) {

        RKCloudLog.d(TAG, "----------dial--begin----------");

        // An empty callee, a callee longer than 50 characters or a missing callback is rejected.
        // The callback is notified only when it exists.
        if(TextUtils.isEmpty(callee) || callee.length() > 50 || callBack == null)
        {
            RKCloudLog.w(TAG, "dial--callee account can not be null, and statecallback is not be null also.");
            if(null != callBack)
            {
                callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, 3);
            }

            return;
        }

        // Lower-cased with Locale.US, which matches delCallLogByAccount, since that method also
        // lower-cases account names before deleting.
        final String dest = callee.toLowerCase(Locale.US);

        if (!RKCloud.isSDKInitSuccess())
        {
            RKCloudLog.w(TAG, "dial--SDK has not been initialized.");
            callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, 4);
            return;
        }

        // 不能呼叫自己
        if (dest.equalsIgnoreCase(RKCloud.getUserName()))
        {
            RKCloudLog.w(TAG, "dial--forbid dial to yourself.");
            callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CANNOT_CALL_OWN);
            return;
        }

        // A state machine that is not IDLE means a call is still being set up or torn down, so the
        // dial is refused with code 8.
        boolean isConnect = (CallState.IDLE != callStateMachine.getState());


        if(isConnect)
        {
            RKCloudLog.d(TAG, String.format("dial--cur state is %d,so return", callState));
            callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, 8);
            return;
        }

        // 当前已有通话或会议时禁止呼出
        int callNo = zaldaViaJni.getCurrentCallno();
        if (callNo >= 0)
        {
            int resultCode = 8;
            if(callState != RKCloudAVCallState.AV_CALL_STATE_IDLE)
            {
                RKCloudLog.w(TAG, String.format("dial--curr time has av call, iaxNo=%d, so return.", callNo));
                resultCode = 8;
            }
            else
            {
                RKCloudLog.w(TAG, String.format("dial--curr time has meeting, iaxNo=%d, so return.", callNo));
                resultCode = 9;
            }

            callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, resultCode);
            return;
        }



        // Set to PREPARING before the success callback below, which reports this value.
        callState = RKCloudAVCallState.AV_CALL_STATE_PREPARING;
        stateCallBack = callBack;
        // The session is reset before any field is written, so values from an earlier call cannot
        // carry over.
        callStateMachine.getSession().reset();
            // Points the native layer's listener at this state machine before the call starts.
            callStateMachine.getJni().changeListener(
                    callStateMachine,
                    RKCloud.getContext());
            callStateMachine.getSession().startTime = System.currentTimeMillis();

        callStateMachine.getSession().direction = 1;
            callStateMachine.getSession().connecting = true;
        callStateMachine.getSession().createTime =System.currentTimeMillis();
            callStateMachine.getSession().startTime = System.currentTimeMillis(); // 开始时间
            callStateMachine.getSession().number = dest;
            callStateMachine.getSession().isVideo = isVideoCall;
            // Each dial gets a new call id from CallIdGenerator. This id is the one carried in
            // later signalling for the call.
            callStateMachine.getSession().realCallId =CallIdGenerator.nextCallId();

            callStateMachine.getSession().isCurrVideoOpen = isVideoCall;

            // The state is set to CALLING_PREPARE before the event is posted, so the event is
            // handled with the outgoing-call state already in place.
            callStateMachine.setState(CallState.CALLING_PREPARE);

        // Reason 3000 reports that the dial was accepted. Progress arrives later through
        // sendStateMessage. Reported before event 30 is posted: its handling may already end the
        // call and reset callState.
        callBack.onStateCallBack(callState, RKCloudAVErrorCode.AV_NO_REASON);

            CallEvent mEvent = new CallEvent();
            mEvent.type = 30;
            callStateMachine.postEvent(mEvent);
    }

    /**
     * Does not check the current state. It sets CONNECTING and leaves everything else to the
     * posted event.
     */
    @Override
    public void answer()
    {
        callState = RKCloudAVCallState.AV_CALL_STATE_CONNECTING;
        CallEvent event = new CallEvent();
        event.type = 31;
        callStateMachine.postEvent(event);

    }

    /**
     * Only posts the hangup event; the teardown runs when the CallManager handles it. The method
     * makes no state check of its own.
     */
    @Override
    public void hangup()
        {
        RKCloudLog.d(TAG, "----------hangup--begin----------");
        CallEvent mEvent = new CallEvent();
        mEvent.type = 32;
        callStateMachine.postEvent(mEvent);

        RKCloudLog.d(TAG, "----------hangup--end----------");
    }

    /**
     * Created for each createVideoViews call. The UI-thread runnable counts it down once the
     * renderers exist.
     */
    public CountDownLatch renderLatch;

    /**
     * 在ui线程中创建视频渲染视图，并等待其完成
     */
    public final void createVideoViews()
    {
        renderLatch = new CountDownLatch(1);
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                localRenderer = new SurfaceViewRenderer(RKCloud.getContext());
                remoteRenderer = new SurfaceViewRenderer(RKCloud.getContext());
                zaldaViaJni.setVideoDisplay(localRenderer,remoteRenderer);
                // The capture size is made to fit the orientation. A 640x480 capture in portrait
                // becomes 480x640, and in landscape stays 640x480.
                int minSize = Math.min(captureWidth,captureHeight);
                int maxSize = Math.max(captureWidth,captureHeight);

                // 1：竖屏
                if(1 == orientation){
                    captureWidth = minSize;
                    captureHeight = maxSize;
                }else{
                    captureWidth = maxSize;
                    captureHeight = minSize;
                }
                if (null != renderLatch)
                {
                    RKCloudLog.d(TAG, "------------------------------------createview ui thread was called-------------------------------------");
                    renderLatch.countDown();
                }

            }
        });
        try
        {
            RKCloudLog.d(TAG, "------------------------------------waiting createview ui thread was called-------------------------------------");
            // If the wait is interrupted, the stack trace is printed and the method returns even
            // though the views may not exist yet.
            renderLatch.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only logs its start and end; it changes no state.
     */
    @Override
    public void initVideoInfo()
    {
        RKCloudLog.d(TAG, "----------initVideoInfo--begin----------");

        RKCloudLog.d(TAG, "----------initVideoInfo--end----------");
    }

    @Override
    public SurfaceView getLocalRenderer()
        {
        return localRenderer;
    }

    @Override
    public SurfaceView getRemoteRenderer()
        {

        return remoteRenderer;
        }

    @Override
    public void startVideo()
    {
        RKCloudLog.d(TAG, "----------startVideo--begin----------");

        // iaxNo is -1 when there is no native call. In that case nothing happens and
        // isCurrVideoOpen keeps its value.
        int iaxNo = callStateMachine.getSession().iaxNo;
        if(-1 != iaxNo)
        {
            RKCloudLog.d(TAG, String.format("startVideo--capture config info: width:%d, height:%d, framerate:%d", captureWidth, captureHeight, captureFramerate));
            callStateMachine.getSession().isCurrVideoOpen = true;
            zaldaViaJni.StartVideo(iaxNo, 5);
        }

        RKCloudLog.d(TAG, "----------startVideo--end----------");
    }

    @Override
    public void stopVideo()
    {
        int iaxNo = callStateMachine.getSession().iaxNo;
        // Acts only during a call with video open. The flag is cleared before the native stop, so
        // a second call does nothing.
        if(-1 != iaxNo && callStateMachine.getSession().isCurrVideoOpen)
        {
            callStateMachine.getSession().isCurrVideoOpen = false;
            zaldaViaJni.StopVideo(iaxNo, 4);
        }
    }

    // 1：竖屏，0：横屏
    private int orientation = 1;

    @Override
    public void setOrientation(boolean isHorizontal){
        // Landscape is stored as 0 and portrait as 1. createVideoViews and setCamera read this
        // value, and resetCallState puts portrait back after each call.
        orientation = isHorizontal ? 0 : 1;
    }

    /**
     * Checks in order: an active call, a camera id of 0 or 1, and camera hardware. Any failure
     * returns with only a log line and does not change the stored cameraId.
     */
    @Override
    public void setCamera(int cameraId)
    {
        RKCloudLog.d(TAG, "----------setCamera--begin----------");
        int iaxNo = callStateMachine.getSession().iaxNo;

        // 如果当前没有通话，则不作设置
        if(-1 == iaxNo)
        {
            RKCloudLog.w(TAG, "setCamera--current time has not call.");
            return;
        }

        // 参数非法（1：前置，0：后置）
        if(cameraId != 1 && cameraId != 0)
        {
            RKCloudLog.w(TAG, "setCamera--param is error.");
            return;
        }

        // 检测当前是否有camera硬件
        if(!hasCamera())
        {
            RKCloudLog.w(TAG, "setCamera--has not camera hardware.");
            return;
        }

        RKCloudLog.d(TAG, String.format("setCamera--iaxno=%s,cameraId=%s",iaxNo,cameraId));

        zaldaViaJni.SetCamera(iaxNo,cameraId,orientation);



        // Rotation follows from orientation and camera. Landscape is always 0. In portrait the
        // front camera (1) uses 270 and the rear camera (0) uses 90.
        int angle = 0;
        switch (orientation){
            case 0:
                angle = 0;
                break;
            case 1:
                if(1 == cameraId){
                    angle = 270;
                }else if(0 ==  cameraId){
                    angle = 90;
                }
                break;
        }
        zaldaViaJni.SetRotation(angle);
        this.cameraId = cameraId;

        RKCloudLog.d(TAG, "----------setCamera--end----------");
    }

    @Override
    public void mute(boolean status)
    {
        RKCloudLog.d(TAG, "----------mute--begin----------");
        // Without an active native call the mute request is ignored.
        if (-1 == callStateMachine.getSession().iaxNo)
        {
            return;
        }

        int iaxNo = callStateMachine.getSession().iaxNo;
        if(-1 == iaxNo)
        {
            return;
        }

        RKCloudLog.d(TAG, String.format("mute--iaxno=%s, mutestatus=%s", iaxNo, status));

        // AudioManager microphone mute applies to the device microphone, not only to this call.
        // applyAudioRouting clears it again.
        audioManager.setMicrophoneMute(status);

        RKCloudLog.d(TAG, "----------mute--end----------");
    }
    /**
     * 发送通知给APP 新来电 ，或者其他状态
     * @param type
     *            发给APP端的回调 stateCallback.onStateCallBack的type值
     * @param reason_code
     *            发给APP端的回调 stateCallback.onStateCallBack的reason_code值
     */

    public final void sendStateMessage(int type,int reason_code)
    {
        // The message's what stays 0, so the handler treats it as a state message and not as a
        // missed call. Posting through the main-looper handler makes the app callbacks run on the
        // UI thread whatever thread calls this.
        Message msg = handler.obtainMessage();
        msg.arg1 = type;
        msg.arg2 = reason_code;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the main looper. what == 1 carries a missed-call Bundle for newCallCallBack. Any
     * other message carries the state in arg1 and the reason in arg2. Returning false lets the
     * Handler's own handleMessage run afterwards.
     */
    private Handler handler = new Handler(RKCloud.getContext().getMainLooper(), new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            if (1 == msg.what)
            {
                if (newCallCallBack != null)
                {
                    newCallCallBack.onMissedCall(msg.getData().getString("name"), msg.getData().getBoolean("isVideoCall"), msg.getData().getLong("time"));
                }
            }
            else
            {

                if(RKCloudAVCallState.AV_CALL_STATE_RINGBACK == msg.arg1){
                    // Ringback starts the local ring sound before the state is passed on, so the
                    // app hears ringback without playing it itself.
                    RingtonePlayer.getInstance().playSound(1);
                }else if(RKCloudAVCallState.AV_CALL_STATE_RINGIN == msg.arg1){
                    if (newCallCallBack != null)
                    {
                        // The caller number and the video flag are read from the session when the
                        // message is delivered, not when it was posted.
                        newCallCallBack.onNewCall(callStateMachine.getSession().number, callStateMachine.getSession().isVideo);
                    }
                }

                if(stateCallBack != null)
                {
                    // Every state message, ringback and ring-in included, is also passed to the
                    // current state callback.
                    stateCallBack.onStateCallBack(msg.arg1, msg.arg2);
                }
            }
            return false;
        }
    });

    /**
     * 发送新来电通知给APP
     *
     * @param extraInfo
     *            附加信息
     */
    public final void notifyNewCall(Object extraInfo)
    {
        Message msg = handler.obtainMessage();
        msg.arg1 = RKCloudAVCallState.AV_CALL_STATE_RINGIN;
        msg.arg2 = RKCloudAVErrorCode.AV_NO_REASON;
        msg.obj = extraInfo;
        // The message goes to the main-looper handler. arg1 is RINGIN, so delivery also calls
        // onNewCall.
        handler.sendMessage(msg);
    }
    /**
     * Started by onNCR for an incoming call to log the audio state once a second. resetCallState
     * cancels it.
     */
    private Timer callTimer;

    /**
     * The microphone is always unmuted first, which clears any mute left by mute(). For true the
     * speaker is turned off and the mode is set, only if it differs, to MODE_IN_COMMUNICATION
     * above API 10 or MODE_IN_CALL on API 10 and below. For false the mode goes back to normal and
     * the speaker is turned off.
     */
    public final void applyAudioRouting(boolean isVideoCall)
    {
        audioManager.setMicrophoneMute(false);
        // true：切换到通话模式，false：恢复普通模式
        if (isVideoCall)
        {
            audioManager.setSpeakerphoneOn(false);

            int newMode = (Build.VERSION.SDK_INT > 10 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
            if (audioManager.getMode() != newMode)
            {
                audioManager.setMode(newMode);
            }
        }
        else
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

    }
    /**
     * Returns the manager to idle after a call: stops the audio-state timer, sets callState to
     * idle, stops the ringtone, restores normal audio, picks the default camera again, drops the
     * renderers and goes back to portrait.
     */
    public final void resetCallState()
{
        if (null != callTimer)
        {
            callTimer.cancel();
            callTimer = null;
        }

        callState = RKCloudAVCallState.AV_CALL_STATE_IDLE;

        // 挂断后，停止播放铃声
        RingtonePlayer.getInstance().stop();

        // 挂断后恢复普通音频模式
        applyAudioRouting(false);

        /**** 每次挂断后摄像头类型设置回默认摄像头 ****/
        cameraId = getDefaultCameraId();

        localRenderer = null;
        remoteRenderer = null;
        orientation = 1;
        }

    /**
     * 检测当前手机是否有camera硬件
     *
     * @return 是否有camera硬件，true:有 false:无
     */
    private static boolean hasCamera()
    {
        // Returns false when the SDK context is null, so callers do not reach the PackageManager
        // without a context.
        if(null != RKCloud.getContext()
                && RKCloud.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            return true;
        }

        return false;
    }

    /**
     * 获取默认的camera设备Id
     *
     * @return camera设备Id, 说明见cameraId
     */
    @SuppressLint("NewApi")
    private static int getDefaultCameraId()
    {
        // 有camera硬件
        if(hasCamera())
        {
            // 多个摄像头时，返回前置
            if(Camera.getNumberOfCameras() > 1)
            {
                // With camera hardware, more than one camera gives 1 (front) and one camera gives
                // 0 (rear). Without camera hardware the result is -1.
                return 1;
        }
        // 只有1个摄像头时，返回后置
            return 0;
        }
        else // 无camera硬件
        {
            return -1;
        }
}

    /**
     * 发送取消通话推送消息
     *
     * @param dest
     *            消息接收者
     * @param callId
     *            当前消息的callId
     */
    public final void pushCallerRejectMessage(String dest, String callId)
    {
        RKCloudLog.d(TAG, "----------pushCallerRejectMessage--begin----------");
        // Without a call id nothing is sent, because the receiver matches cancel messages by call
        // id.
        if(TextUtils.isEmpty(callId))
        {
            RKCloudLog.d(TAG, "pushCallerRejectMessage-- curr callId has null");
            return;
        }

        CallCancelMessage sendMessage = new CallCancelMessage();
        sendMessage.callId = callId;
        // The time is sent in seconds, for example 1700000000123 ms becomes 1700000000.
        sendMessage.time = System.currentTimeMillis() / 1000;
        sendMessage.srcName = RKCloud.getUserName();
        sendMessage.src = RKCloud.getUid();
        // The video flag is read from the current session, so this must be called while the
        // session still holds this call.
        sendMessage.isVideo = callStateMachine.getSession().isVideo;
        sendAVPushMessage(dest, sendMessage);
        RKCloudLog.d(TAG, "----------pushCallerRejectMessage--end----------");
    }

    /**
     * 接听方发送reject PUSH消息
     *
     * @param dest
     *            消息目标
     * @param callId
     *            callid
     * @param cause
     *            拒绝理由
     */
    public final void pushCalleeRejectMessage(String dest, String callId, int cause)
    {
        // The busy reject from onNCR goes through here. dest inside the message is set to the
        // sender's own user name, and onRjc on a receiving device compares that field with its own
        // user name to choose between event types 3 and 2.
        RKCloudLog.d(TAG, "----------pushCalleeRejectMessage--begin----------");
        CallRejectMessage sendMessage = new CallRejectMessage();

        sendMessage.callId = callId;
        sendMessage.time = System.currentTimeMillis() / 1000;
        sendMessage.srcName = RKCloud.getUserName();
        sendMessage.src = RKCloud.getUid()+"";
        sendMessage.cause = cause;
        sendMessage.dest = RKCloud.getUserName();
        sendAVPushMessage(dest, sendMessage);
        RKCloudLog.d(TAG, "----------pushCalleeRejectMessage--end----------");
}

    /**
     * 发送呼叫已被接听PUSH消息
     * @param dest 消息目标
     * @param callId
     */
    public final void pushCalledAnswerReceivedMessage(String dest, String callId){
        // Like the reject message, the answer message carries the sender's own user name in its
        // dest field. The time is in seconds.
        RKCloudLog.d(TAG, "----------pushCalledAnswerReceivedMessage--begin----------");
        CallAnswerMessage answerMsg = new CallAnswerMessage();
        answerMsg.callId = callId;
        answerMsg.time = System.currentTimeMillis() / 1000;
        answerMsg.srcName = RKCloud.getUserName();
        answerMsg.dest = RKCloud.getUserName();
        sendAVPushMessage(dest, answerMsg);
        RKCloudLog.d(TAG, "----------pushCalledAnswerReceivedMessage--end----------");
    }

    /**
     * 发送AV消息
     *
     * @param dest
     *            消息接收者
     * @param message
     *            消息信息
     */
    private void sendAVPushMessage(String dest, final SignalMessage message)
    {
        // Posts dest, the message JSON and its type to the API host's push path. The result only
        // goes to the log, so the caller learns nothing about whether the push failed.
        RKCloudLog.d(TAG, "----------sendAVPushMessage--begin----------");
        Request request = new Request(AVConstants.MODULE, RKCloud.getAPIHost(), "/3.0/pushMessage.do");
        request.method = Request.Method.POST;

        HashMap params = new HashMap();
        params.put("dest", dest);
        params.put("text", message.toJson());
        params.put("type", message.getType());
        request.params = params;

        request.mHttpCallback = new HttpCallback()
        {

            @Override
            public void onThreadResponse(Result result)
            {
                RKCloudLog.d(TAG, String.format("SEND_AV_PUSH_MSG--result=%s, json=%s", result.getResultCode(), message.toJson()));
            }

            @Override
            public void onThreadProgress(Progress progress)
            {

            }
        };

        RKCloud.avRequest(request);
        RKCloudLog.d(TAG, "----------sendAVPushMessage--end----------");
    }


    @Override
    public void onMessageReceive(final ArrayList<String> messages) {
 // The work is handed to the dispatcher thread. A null or empty list is ignored there, and
 // anything else is copied and processed in order.
 eventDispatcher.execute(new Runnable()
        {

            @Override
            public void run()
            {
                if (null == messages || messages.size() <= 0)
                {
                    return;
                }

                List<String> msgs = new ArrayList<String>();
                msgs.addAll(messages);

                processReceivedMsgs(msgs);

            }
        });
    }

    /**
     * 处理所有收到的消息(handler)
     *
     * @param msgs
     */
    private void processReceivedMsgs(List<String> msgs)
    {
        // A message that SignalMessage.parse cannot read (null result) is skipped, and a type
        // other than NCR, RJC, RMC or ASR is ignored. Each known type is cast to its message class
        // and passed to its handler.
        RKCloudLog.d(TAG, "----------processReceivedMsgs--begin----------");
        for (String msg : msgs)
        {
            // 解析消息体
            SignalMessage signalMessage = SignalMessage.parse(new String(msg));
            if(null == signalMessage)
            {
                continue;
            }

            String signalMsgType = signalMessage.getType();
            RKCloudLog.d(TAG, String.format("processReceivedMsgs-- av received msg: type=%s msg=%s", signalMsgType, signalMessage.toJson()));

            if("NCR".equals(signalMsgType))
            {
                onNCR((CallRequestMessage) signalMessage);
            }
            else if("RJC".equals(signalMsgType))
            {
                onRjc((CallRejectMessage) signalMessage);
            }
            else if("RMC".equals(signalMsgType))
            {
                onRmc((CallCancelMessage) signalMessage);
            }
            else if ("ASR".equals(signalMsgType))
            {
                onAsr((CallAnswerMessage)signalMessage);
            }

        }
        RKCloudLog.d(TAG, "----------processReceivedMsgs--end----------");

    }

    /**
     * 处理收到的NCR消息(handler)
     *
     * @param message
     */
    private void onNCR(final CallRequestMessage message)
    {
        RKCloudLog.d(TAG, "----------onNCR--begin----------");
        // An incoming call request sent by this user is ignored, since the SDK can deliver a
        // user's own messages back.
        if (message.srcName.equals(RKCloud.getUserName()))
        {// 可能出现收到自己发的消息，忽略自己的消息
            RKCloudLog.d(TAG, "recive ncr but src was owner.");
            return;
        }

        boolean isBusy = false;
        int callNo = zaldaViaJni.getCurrentCallno();

        RKCloudLog.w(TAG, "--------onNCR--callSTATE-------." + callState +"-------------callNo-------("+callNo);
        // The callee is busy when the native layer reports a call, or when the state machine is
        // not IDLE.
        if (callNo >= 0 || callStateMachine.getState()!= CallState.IDLE)
        {
            isBusy = true;
            RKCloudLog.w(TAG, String.format("onNCR--curr time has av call, iaxNo=%d, so callee reject. callState : "+callStateMachine.getState(), callNo));
        }

        if (isBusy)
        {// 忙,发送拒绝
            // On the busy path the caller is rejected, a missed call is logged and the app is
            // notified, and the method returns without touching the session.
            pushCalleeRejectMessage(message.srcName, message.callId, RKCloudAVErrorCode.AV_CALLEE_BUSY);

            RKCloudAVCallLog callLog = new RKCloudAVCallLog();
            callLog.realCallId = message.callId;
            callLog.callType = RKCloudAVCallLog.MISSED_CALL;
            callLog.number = message.srcName;
            callLog.duration = 0;
            // The message time is in seconds and the log stores milliseconds. The 1000L makes the
            // product a long, for example 1700000000 becomes 1700000000000.
            callLog.start = message.time*1000L;
            callLog.realStart = 0;// 默认填0
            callLog.isVideoCall = message.isVideo;

            saveCallLog(callLog);

            RKCloudLog.d(TAG, String.format("onNCR--received new call, but your busy, so reject. username=%s, callId=%s", message.srcName, message.callId));

            // 通知APP有未接来电
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("name", message.srcName);
            bundle.putBoolean("isVideoCall", message.isVideo);
            // The missed-call notice carries the message time in seconds, unlike the call log,
            // which holds milliseconds.
            bundle.putLong("time", message.time);
            msg.setData(bundle);
            msg.what = 1;
            handler.sendMessage(msg);

            RKCloudLog.d(TAG, "----------onNCR--end----------");
            return;
        }

        // 每秒打印一次当前音频状态
        if(null != callTimer){
            // Any earlier timer is cancelled first, so only one audio-state logger runs at a time.
            callTimer.cancel();
        }
        callTimer = new Timer();
        callTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String result = "";
                AudioManager manager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
                int mode = manager.getMode();
                switch (mode){
                    case AudioManager.MODE_NORMAL:
                        result = "--MODE_NORMAL--";
                        break;
                    case AudioManager.MODE_RINGTONE:
                        result = "--MODE_RINGTONE--";
                        break;
                    case AudioManager.MODE_IN_CALL:
                        result = "--MODE_IN_CALL--";
                        break;
                    case AudioManager.MODE_IN_COMMUNICATION:
                        result = "--MODE_IN_COMMUNICATION--";
                        break;
                    case AudioManager.MODE_INVALID:
                        result = "--MODE_INVALID--";
                        break;
                    case AudioManager.MODE_CURRENT:
                        result = "--MODE_CURRENT--";
                        break;
                    default:
                        result = "--default mode--"+mode;
                        break;
                }
                boolean isSpeakerphoneOn =  manager.isSpeakerphoneOn();
                boolean isMicrophoneMute = manager.isMicrophoneMute();

                RKCloudLog.i(TAG, "content : "+result+", speaker : "+isSpeakerphoneOn+", mute : "+isMicrophoneMute);
            }
        },0,1000);

        // The session is reset before it is filled from the request, including the ICE, auth,
        // transport and SDP fields taken from the message.
        callStateMachine.getSession().reset();

        callStateMachine.getSession().startTime = System.currentTimeMillis();
        callStateMachine.getSession().direction = 0;
        callStateMachine.getSession().rs = message.resource;
        callStateMachine.getSession().realCallId = message.callId;
        callStateMachine.getSession().number = message.srcName;
        callStateMachine.getSession().remoteName = message.src;
        callStateMachine.getSession().isVideo = message.isVideo;

        callStateMachine.getSession().connecting = false;
        callStateMachine.getSession().isCurrVideoOpen = message.isVideo;

        callStateMachine.getSession().iceInfo = message.iceInfo;
        callStateMachine.getSession().authName = message.authName;
        callStateMachine.getSession().authPwd = message.authPwd;
        callStateMachine.getSession().tcp = message.tcp;
        callStateMachine.getSession().tls = message.tls;
        callStateMachine.getSession().wss = message.wss;
        callStateMachine.getSession().sdp = message.sdp;


            callStateMachine.getJni().changeListener(
                    callStateMachine,
                    RKCloud.getContext());


            CallEvent mEvent = new CallEvent();
            mEvent.type = 4;
            // The media server is set up with the caller's ICE and auth data before the state
            // becomes CALLED_PREPARE and event 4 is posted. The app is notified only after the
            // event is queued.
            callStateMachine.getJni().initMediaServer(callStateMachine.getSession().iceInfo, callStateMachine.getSession().authName, callStateMachine.getSession().authPwd);
            callStateMachine.setState(CallState.CALLED_PREPARE);
            callStateMachine.postEvent(mEvent);

        RKCloudLog.d(TAG, "----------onNCR--Notify APP New Call----------");
        notifyNewCall(null);

        RKCloudLog.d(TAG, "----------onNCR--end----------");
    }

    /**
     * 处理收到的ASR消息(handler)
     */
    private void onAsr(final CallAnswerMessage message)
    {
        CallEvent mCallEvent = new CallEvent();
        mCallEvent.type = 5;
        // The answer message is attached under "key_rmc_asr" for the state machine to read.
        mCallEvent.putData("key_rmc_asr", message);
        callStateMachine.postEvent(mCallEvent);
    }


    /**
     * 处理收到的RMC消息(handler)
     *
     * @param message
     */
    private void onRmc(final  CallCancelMessage message)
    {
        // A cancel sent by this user is ignored. With no user name set, no message counts as this
        // user's own.
        if (!TextUtils.isEmpty(RKCloud.getUserName()) && RKCloud.getUserName().equals(message.srcName))
        {
            RKCloudLog.d(TAG, "recive rmc but src was owner.");
            return;
        }

        CallEvent mCallEvent = new CallEvent();
        mCallEvent.type = 1;
        mCallEvent.putData("key_rmc_msg", message);
        callStateMachine.postEvent(mCallEvent);
    }

    /**
     * 处理收到的RJC消息(handler)
     *
     * @param message
     */
    private void onRjc(final  CallRejectMessage message)
    {
        CallEvent mCallEvent = new CallEvent();


        // The event type depends on whether the reject names this user as dest: 3 when it does, 2
        // otherwise. The message is attached under "key_rjc_msg" in both cases.
        if(message.dest.equals(RKCloud.getUserName())){
            mCallEvent.type = 3;
        }else{
            mCallEvent.type = 2;
        }

        mCallEvent.putData("key_rjc_msg", message);
        callStateMachine.postEvent(mCallEvent);
    }

    @Override
    public List<RKCloudAVCallLog> getAllCallLogs()
    {
        if(callLogStore== null)
        {
            // Without a store an empty list is returned, never null.
            return new ArrayList<RKCloudAVCallLog>();
        }
        return callLogStore.getAllCallLogs();
    }

    @Override
    public boolean delAllCallLog()
    {
        if(callLogStore == null)
        {
            return false;
        }

        return callLogStore.delAllCallLog();
    }

    @Override
    public boolean delCallLogById(long id)
    {
        if(callLogStore == null)
        {
            return false;
        }

        return callLogStore.deleteCallLogById(id);
    }

    @Override
    public boolean delCallLogByAccount(String name)
    {
        // name 参数非法
        if(callLogStore== null || TextUtils.isEmpty(name))
        {
            return false;
        }

        // 防止name含有大写
        name = name.toLowerCase(Locale.US);
        return callLogStore.deleteCallLogByAccount(name);
    }

    /**
     * 存储音视频消息记录, 包括接通状态的,未接听状态的,外呼拒接的,内呼拒接的音视频记录
     * @param callLog
     *          存储的消息
     * @return 存储结果, 未初始化存储时返回false
     */
    public static boolean saveCallLog(RKCloudAVCallLog callLog)
    {
        // Static, so it can be called without an instance; it uses the shared store. It returns
        // false when the store was never opened or unInit has closed it.
        if(callLogStore== null)
        {
            return false;
        }

        return callLogStore.addCallLog(callLog);
    }
}
