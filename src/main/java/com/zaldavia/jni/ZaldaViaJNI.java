/*
 * Declares the abstract call API that application code programs against, with getInstance handing
 * out the object from CallManagerImpl.getInstance and StatusListener as the single callback
 * channel. Results and state changes come back asynchronously through onEvent as an int event code
 * plus an info string rather than as return values. Registrations and calls are identified by
 * plain ints: register returns a registration id that unregister takes, and dail returns a call
 * number.
 */
package com.zaldavia.jni;

import android.content.Context;

import com.zaldavia.jni.call.CallManagerImpl;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;

import org.webrtc.SurfaceViewRenderer;

public abstract class ZaldaViaJNI {
    /**
     * No instance is held here; every call delegates to CallManagerImpl.getInstance, whose result
     * must be a ZaldaViaJNI subtype for this return to compile.
     */
    public static ZaldaViaJNI getInstance() {
        return CallManagerImpl.getInstance();
    }

    public static interface StatusListener {
        /**
         * Listeners receive these as ordinals inside the EVENT_STATE JSON (CALL_FREE is 0,
         * CALL_ANSWERED is 4), so reordering the constants changes the numbers they see.
         */
        enum callStatus {
            CALL_FREE,
            CALL_OUTGOING,
            CALL_RINGIN,
            CALL_RINGBACK,
            CALL_ANSWERED
        }

        enum callType {
            OUTGOING_CALL,
            INCOMING_CALL,
            MISSED_CALL,
            REJECTED_CALL
        }

        enum registrationResult {
            REGISTRATION_ACCEPT,
            REGISTRATION_REJECT,
            REGISTRATION_TIMEOUT
        }

        /**
         * Codes passed as onEvent's first argument; with EVENT_GATHER_SDP the info string is the
         * local SDP text itself rather than JSON.
         */
        interface EventStatus {
            public final static int EVENT_REGISTRATION = 0;
            public final static int EVENT_STATE = 1;
            public final static int EVENT_MESSAGE = 2;
            public final static int EVENT_LOG = 3;
            public final static int EVENT_CONTROL = 4;
            public final static int EVENT_GATHER_SDP = 100;
        }

        void onEvent(int event, String info);
    }

    public abstract boolean initialize(StatusListener listener, Context context);

    /**
     * 改变/更新监听对象
     */
    public abstract boolean changeListener(StatusListener statusListener, Context context);

    /**
     * 获取统计信息
     */
    public abstract void getStatisticalData(boolean on, RKCallStatisticalCallBack callBack, long interval);

    public abstract void shutdown();

    /**
     * The implementation splits host on a colon into name and port, so host is expected as
     * name:port; the returned id is what unregister takes.
     */
    public abstract int register(String callId, String uid, String pwd, String host);

    public abstract void unregister(int id);

    public abstract int dail(String destuid, String sip, String UserInfo, String cid, String ext, String callSignal);

    public abstract void answer(int callno);

    public abstract void hangup(int callno);

    public abstract void hold(int callno, int flag);

    public abstract void mute(int callno, int flag);

    public abstract void setcallerid(String name, String users);

    public abstract String getCallInfo(int callid);

    public abstract int getCurrentCallno();

    public abstract void initMediaServer(String stunHost, String turnUser, String turnPwd);

    abstract public void updateNetStauts();

    abstract public void setIaxRegInterval(int interval);

    abstract public String getNetStat(int callno);

    abstract public int getNetLevel(int callno);

    abstract public int setCodecFormat(int CodecFormatType, int callno);

    abstract public int ConfigVideo(int width, int height, int rate, int codecid);

    abstract public int StartVideo(int type, int callno);

    abstract public int StopVideo(int type, int callno);

    abstract public int PreviewVideo(boolean i_enable, int i_videoType, int handle);

    abstract public int SetCamera(int i_devID, int i_ori, int handle);

    abstract public int setVideoDisplay(SurfaceViewRenderer lRenderer, SurfaceViewRenderer rRenderer);

    abstract public int setLayout(int i_type);

    abstract public int SetRotation(int i_value);

    /**
     * Sends DTMF for a call.
     */
    public abstract void sendDtmf(int callno, String value, int enableLocalPlay);


    abstract public int SendText(int callno, String text);

    /**
     * Neither method returns the local SDP; it is delivered later through an EVENT_GATHER_SDP
     * event once candidate gathering finishes or times out.
     */
    abstract public void createOffer(boolean videoCall);

    abstract public void createAnswer(String sdp);
}
