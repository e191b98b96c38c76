/*
 * Implements the call API by pairing a native SIP layer (sipJni), used for registration, dialling,
 * answering and text messages, with a WebRTC peer connection for media. All mutable call data
 * lives in one CallState object; hangup and answer lock it, while a worker thread started in the
 * constructor runs hangup's teardown and the PeerObserver callbacks. A typical path is initialize,
 * initMediaServer to reset state and set STUN and TURN, register, then createOffer or createAnswer
 * to build the peer connection, dail or answer for signalling, and hangup to close the peer,
 * unregister and uninitialize SIP. The listener gets EVENT_STATE JSON when a call connects or
 * ends.
 */
package com.zaldavia.jni.call;

import android.content.Context;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.sipjni.ZaldaViaSipJNI;
import com.calvodor.log.CloudLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * Call manager built on the native SIP layer for signalling and a WebRTC peer connection for
 * media. Native callbacks arrive through ZaldaViaSipJNI.StatusListener.
 */
public abstract class CallManager extends ZaldaViaJNI implements ZaldaViaSipJNI.StatusListener {
    protected String logTag = getClass().getSimpleName();

    /**
     * Fetched from ZaldaViaSipJNI.getInstance only inside initSip or uninitSip; dail, answer and
     * SendText use it without fetching it, so they rely on register or setcallerid having run
     * initSip first.
     */
    protected ZaldaViaSipJNI sipJni;
    /**
     * Doubles as the lock for initSip and uninitSip, so the native initialize and uninitialize
     * calls never interleave and each runs only when the flag actually changes.
     */
    protected AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Started in the constructor and stopped by shutdown; hangup and PeerObserver post their work
     * to it through execute.
     */
    protected com.calvodor.log.EventDispatcher workThread;
    protected PeerObserver observer;
    protected StatusListener listener;
    protected Context context;
    /**
     * Created once in the constructor and afterwards reset field by field in initMediaServer
     * rather than replaced, so references to it stay valid.
     */
    protected CallState state;

    public final CallState getState() {
        return state;
    }

    protected CallManager() {
        this.state = new CallState ();

        // The name is set before startDispatcher so the running thread carries it.
        this.workThread = new com.calvodor.log.EventDispatcher();
        this.workThread.setName("rk_native_thread");
        this.workThread.startDispatcher();
    }

    /**
     * The check and the set of the flag happen under one lock, so two concurrent callers cannot
     * both reach rk_initialize; this manager registers itself as the native status listener.
     */
    private void initSip() {
        synchronized (this.initialized) {
            if (this.sipJni == null) {
                sipJni = ZaldaViaSipJNI.getInstance();
            }

            if(!this.initialized.get ()) {
                this.initialized.set(true);
                CloudLogger.info (this.logTag, "-----------------rk_initialize--------------------");
                sipJni.rk_initialize(this);
            }
        }
    }

    /**
     * When the flag is already false this does nothing, so hangup can call it on every path
     * without a second rk_uninitialize.
     */
    protected final void uninitSip() {
        synchronized (this.initialized) {
            if (this.sipJni == null) {
                sipJni = ZaldaViaSipJNI.getInstance();
            }

            if(this.initialized.get ()) {
                this.initialized.set(false);
                CloudLogger.info (this.logTag, "-----------------rk_uninitialize--------------------");
                sipJni.rk_uninitialize();
            }
        }
    }

    @Override
    public boolean initialize(StatusListener listener, Context context) {
        if (listener != null) this.listener = listener;
        if (null != context) this.context = context.getApplicationContext();
        return true;
    }

    @Override
    public void initMediaServer(String stunHost, String turnUser, String turnPwd) {
        // reset the call state before storing the new media server settings
        this.state.registerId = -1;
        this.state.callNo = -1;
        this.state.localSdp = null;
        this.state.remoteSdp = null;
        this.state.localRenderer = null;
        this.state.remoteRenderer = null;
        this.state.iceGatheringState = PeerConnection.IceGatheringState.NEW;
        this.state.stunHost = null;
        this.state.turnUser = null;
        this.state.turnPassword = null;
        this.state.inCall = false;
        this.state.videoEnabled = false;
        this.state.destUid = null;
        this.state.signalServer = null;
        this.state.extInfo = null;
        this.state.peerClient = null;
        // The last call's EGL context is released before its reference is dropped.
        if (null != this.state.eglBase) {
            this.state.eglBase.release();
        }
        this.state.eglBase = null;
        this.state.callId = null;
        this.state.registerUid = null;
        this.state.registerPwd = null;
        this.state.mediaReady = false;
        // These defaults equal CallState's initial values (sendMode 1, 640x480 at 15), so after
        // the reset the state looks freshly constructed.
        this.state.sendMode = 1;
        this.state.callMode = CallState.CallRole.IDLE;
        this.state.videoWidth = 640;
        this.state.videoHeight = 480;
        this.state.videoRate = 15;
        this.state.localCandidates.clear();
        this.state.remoteCandidates.clear();
        this.state.processedIds.clear();
        // The media server settings are written last because the reset above clears them;
        // buildIceServers reads them when a peer connection is set up.
        this.state.stunHost = stunHost;
        this.state.turnUser = turnUser;
        this.state.turnPassword = turnPwd;
    }

    @Override
    public int setVideoDisplay(SurfaceViewRenderer lRenderer, SurfaceViewRenderer rRenderer) {
        this.state.localRenderer = lRenderer;
        this.state.remoteRenderer = rRenderer;
        return 0;
    }

    /**
     * 改变/更新监听对象
     */
    @Override
    public boolean changeListener(StatusListener statusListener, Context context) {
        if (statusListener != null) this.listener = statusListener;
        if (null != context) this.context = context.getApplicationContext();
        return true;
    }

    @Override
    public int register(String callId, String uid, String pwd, String host) {
        final int keepalive = 30;

        CloudLogger.info (
                this.logTag,
                String.format (
                        "---register--callId : %s, uid : %s, pwd : %s, host : %s，keepalive : %d--",
                        callId, uid, "******", host, keepalive
                )
        );
        this.state.callId = callId;
        this.state.signalServer = host;
        this.state.registerUid = uid;
        this.state.registerPwd = pwd;

        this.initSip ();

        // For "srv:5060" the native call gets "srv" and 5060; a host with no colon throws
        // ArrayIndexOutOfBoundsException and a non-numeric port NumberFormatException, both before
        // callMode changes.
        String[] serverinfos = host.split(":");
        this.state.callMode = CallState.CallRole.REGISTERING;
        this.state.registerId = this.sipJni.rk_register (uid, pwd, keepalive, serverinfos[0], Integer.parseInt(serverinfos[1]), 1);
        return this.state.registerId;
    }

    @Override
    public void unregister(int id) {
        if(id >= 0) {
            CloudLogger.error (
                    this.logTag,
                    "--------------------------------rk_unregister-----------------------------------------------"
                            + this.state.registerId
            );

            this.sipJni.rk_unregister (id);
            this.state.registerId = -1;
        }

        this.state.callMode = CallState.CallRole.IDLE;
    }

    /**
     * With no STUN host the list is empty; otherwise the same host serves as both STUN and TURN
     * server, e.g. host h gives stun:h and turn:h with the stored TURN credentials.
     */
    private List<PeerConnection.IceServer> buildIceServers() {
        if (TextUtils.isEmpty(this.state.stunHost)) {
            return new ArrayList<>();
        }

        List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        iceServers.add(new PeerConnection.IceServer("stun:" + this.state.stunHost));
        iceServers.add(new PeerConnection.IceServer("turn:" + this.state.stunHost, this.state.turnUser, this.state.turnPassword));
        return iceServers;
    }

    @Override
    public int dail(String destuid, String sip, String UserInfo, String cid, String ext, String callSignal) {
        CloudLogger.info (this.logTag, String.format ("---dail--destUid : %s, registerUserinfo : %s, cid : %s, host : %s, ext : %s--", destuid, UserInfo, cid, sip, ext));

        this.state.inCall = true;
        this.state.destUid = destuid;
        this.state.extInfo = ext;
        this.state.callId = cid;
        this.state.callNo = this.sipJni.rk_dial (this.state.destUid, this.state.signalServer, callSignal, 60);
        return this.state.callNo;
    }

    /**
     * Creates a fresh EglBase per call (initMediaServer releases it) and initialises both
     * renderers with it. The factory takes the current video flag and ConfigVideo's size and rate
     * with VP8 and Opus. As initiator it clears both candidate lists and creates an offer;
     * otherwise the remote offer is set first, because WebRTC can only create an answer after a
     * remote description is in place.
     */
    private void setupPeerConnection(org.rtc.client.SignalingParameters params) {
        this.state.eglBase = EglBase.create();

        if(null != this.state.localRenderer) {
            this.state.localRenderer.init(state.eglBase.getEglBaseContext(), null);
        }

        if (null != this.state.remoteRenderer) {
            this.state.remoteRenderer.init(state.eglBase.getEglBaseContext(), null);
        }

        this.state.peerClient = org.rtc.client.PeerConnectionClient.getInstance ();
        this.state.peerClient.createPeerConnectionFactory (
                this.context,
                new org.rtc.client.PeerConnectionParameters (
                        this.state.videoEnabled,
                        this.state.videoWidth, this.state.videoHeight, this.state.videoRate,
                        "VP8", "OPUS"
                ),
                observer
        );

        this.state.peerClient.createPeerConnection (state.eglBase.getEglBaseContext(), this.state.localRenderer, this.state.remoteRenderer, params);

        if (params.initiator) {
            this.state.localCandidates.clear();
            this.state.remoteCandidates.clear();
            CloudLogger.error (this.logTag, "-------------------createOffer()-------------------");
            this.state.peerClient.createOffer();
        } else {
            this.state.remoteCandidates.clear();
            CloudLogger.error (this.logTag, "-------------------createAnswer()-------------------");
            this.state.peerClient.setRemoteDescription(params.offerSdp);
            this.state.peerClient.createAnswer();
        }
    }

    @Override
    public void hangup(final int callno) {
        this.workThread.execute (
                new Runnable () {
                    @Override
                    public final void run() {
                        synchronized (state) {
                            if(null == state.peerClient  && state.callNo < 0) {
                                unregister(state.registerId);
                                uninitSip();
                                notifyCallEnded();

                                CloudLogger.error (
                                        logTag,
                                        "--------------------------------rk_hangup-------------------not any call so just free anything----------------------------"
                                );
                                return;
                            }
                        }

                        CloudLogger.error (
                                logTag,
                                "--------------------------------rk_hangup-----------------------------------------------" + state.callNo
                        );

                        int callNo = state.callNo;
                        if (callNo >= 0) {
                            sipJni.rk_hangup(callNo);
                        }

                        // Resetting callNo before the close lets onPeerConnectionClosed skip a
                        // second rk_hangup for the same call.
                        state.callNo = -1;

                        unregister (state.registerId);

                        synchronized (state) {
                            // The client is detached from state under the lock before closing, so
                            // code checking state.peerClient sees null from here on.
                            org.rtc.client.PeerConnectionClient peerClient = state.peerClient;
                            state.peerClient = null;
                            CloudLogger.error(logTag, "----------------------------------peerConnectionClient.close()---------------------------------------------");
                            if(null != peerClient) {
                                CloudLogger.error (logTag, "------------------------peerConnectionClient.close()---------------------------------222222222------------");
                                // CLOSING keeps getCurrentCallno returning 1 until
                                // onPeerConnectionClosed sets CLOSED.
                                state.connectionState = CallState.ConnectionState.STATE_CLOSING;
                                peerClient.close ();
                            } else {
                                notifyCallEnded();
                            }
                        }

                        uninitSip ();
                    }
                }
        );
    }

    @Override
    public void hold(int callno, int flag) {
    }

    @Override
    public void mute(int callno, int flag) {
    }

    @Override
    public void setcallerid(String name, String users) {
        CloudLogger.error (this.logTag, "setcallerid name : " + name + ", users : " + users);
        initSip ();

        this.state.callerName = name;
        this.state.callerUsers = users;
    }

    @Override
    public String getCallInfo(int callid) {
        return null;
    }

    @Override
    public int getCurrentCallno() {
        synchronized (this.state) {
            CloudLogger.info (this.logTag, "-------getCurrentCallno----------WebRTCClostState-----------------" + this.state.connectionState);
            if(CallState.ConnectionState.STATE_CLOSED != this.state.connectionState) {
                return 1;
            }
        }

        CloudLogger.error (this.logTag, "getCurrentCallno--------------------------callVE = " + this.state.callNo + ", regId = " + this.state.registerId);
        if (this.state.registerId >= 0) {
            return this.state.registerId;
        }

        return this.state.callNo;
    }

    @Override
    public void shutdown() {
        // Ends the worker started by the constructor; this manager takes no work after it.
        this.workThread.stopDispatcher();
    }

    @Override
    public void updateNetStauts() {
    }

    @Override
    public void setIaxRegInterval(int interval) {
    }

    @Override
    public String getNetStat(int callno) {
        return null;
    }

    @Override
    public int getNetLevel(int callno) {
        return 0;
    }

    @Override
    public int setCodecFormat(int CodecFormatType, int callno) {
        return 0;
    }

    @Override
    public void answer(final int callno) {
        synchronized (this.state) {
            org.rtc.client.PeerConnectionClient peerClient = this.state.peerClient;
            if(null != peerClient) {
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.ANSWER,
                        this.state.remoteSdp
                );

                peerClient.setRemoteDescription(sdp);
            }
        }

        this.sipJni.rk_answer(this.state.callNo, " ");
        this.state.callMode = CallState.CallRole.ACTIVE;
        this.notifyCallConnected();
    }

    @Override
    public int ConfigVideo(int width, int height, int rate, int codecid) {
        this.state.videoWidth = width;
        this.state.videoHeight = height;
        this.state.videoRate = rate;
        CloudLogger.info (this.logTag, String.format ("---------ConfigVideo------------width : %d, height : %d, rate : %d", width, height, rate));
        return 0;
    }

    @Override
    public int StartVideo(int type, final int callno) {
        if(null != this.state.peerClient && this.state.callNo >= 0 && this.state.callMode == CallState.CallRole.ACTIVE) {
            switchLocalVideo(true);
        }
        return 0;
    }

    @Override
    public int StopVideo(int type, final int callno) {
        if(null != this.state.peerClient && this.state.callNo >= 0 && this.state.callMode == CallState.CallRole.ACTIVE) {
            switchLocalVideo(false);
        }
        return 0;
    }

    @Override
    public int PreviewVideo(boolean i_enable, int i_videoType, int handle) {
        return 0;
    }

    @Override
    public int SetCamera(int i_devid, int i_ori, int handle) {
        // The camera can only be changed once a peer client exists; only i_ori is passed on.
        if(null != this.state.peerClient) {
            this.state.peerClient.setCamera (i_ori);
        }
        return 0;
    }

    @Override
    public int setLayout(int i_type) {
        return 0;
    }

    @Override
    public int SetRotation(int i_value) {
        return 0;
    }

    /**
     * Sends {"activity":4,"callNo":n} as EVENT_STATE, 4 being CALL_ANSWERED's ordinal; the
     * listener must already be set by initialize or changeListener.
     */
    protected final void notifyCallConnected() {
        JSONObject json = new JSONObject();
        try {
            json.put("activity", StatusListener.callStatus.CALL_ANSWERED.ordinal());
            json.put("callNo", this.state.callNo);
            this.listener.onEvent(StatusListener.EventStatus.EVENT_STATE, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends activity 0 (CALL_FREE) with the call number current at that moment, which is -1 once a
     * hangup has reset it.
     */
    protected final void notifyCallEnded() {
        JSONObject json = new JSONObject();
        try {
            json.put("activity", StatusListener.callStatus.CALL_FREE.ordinal());
            json.put("callNo", this.state.callNo);
            this.listener.onEvent(StatusListener.EventStatus.EVENT_STATE, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendDtmf(int callno, String value, int enableLocalPlay) {
    }

    @Override
    public int SendText(int callno, String text) {
        if (this.state.callNo < 0) return 0;
        CloudLogger.error (this.logTag, "-----------------------------------real_send_text-------------" + text + ", veCallNo : " + this.state.callNo + ", called : " + this.state.destUid + ", signalServer : " + this.state.signalServer);
        this.sipJni.rk_send_text(this.state.callNo, this.state.destUid == null ? "" : this.state.destUid, this.state.signalServer, text);
        return 0;
    }

    @Override
    public void createOffer(boolean videoEnabled) {
        this.state.videoEnabled = videoEnabled;
        this.setupPeerConnection (new org.rtc.client.SignalingParameters(this.buildIceServers(), true, null));
    }

    @Override
    public void createAnswer(String sdp) {
        this.state.videoEnabled = sdp.contains("m=video");
        this.state.remoteSdp = sdp;
        SessionDescription remoteDesc = new SessionDescription(SessionDescription.Type.OFFER, this.state.remoteSdp);
        this.setupPeerConnection (new org.rtc.client.SignalingParameters(this.buildIceServers(), false, remoteDesc));
    }

    // starts or stops the local video and tells the peer about it
    private void switchLocalVideo(boolean enable) {
        if(enable) {
            this.state.peerClient.startVideoSource();
            // In the Java literal each \\\" becomes a backslash followed by a quote, so the sent
            // text carries escaped quotes; %d is filled with System.currentTimeMillis.
            String text = String.format (Locale.US, "{\\\"type\\\":1,\\\"value\\\":2,\\\"time\\\":%d}", System.currentTimeMillis());
            SendText (this.state.callNo, text);
        } else {
            this.state.peerClient.stopVideoSource();
            String text = String.format (Locale.US, "{\\\"type\\\":1,\\\"value\\\":4,\\\"time\\\":%d}", System.currentTimeMillis());
            SendText (this.state.callNo, text);
        }
    }
}
