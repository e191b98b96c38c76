/*
 * Runs one multi-party voice meeting at a time on top of a native call library. An outgoing
 * meeting starts by fetching room data over HTTP (dial); a joined one decrypts the room data
 * carried in an invitation (joinMeeting). Both then register with the room server. A successful
 * registration asks the native layer for an offer, and its gathered SDP triggers the real dial.
 * Native events, pushed messages and hangups are serialised on one dispatcher thread, while state
 * and member changes reach the app through a main-looper Handler. Once in the meeting, that
 * Handler periodically pulls the member list from the server into the local attendee store.
 */
package com.calvodor.multiVoice.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.log.EventDispatcher;
import com.calvodor.multiVoice.RKCloudMeetingInfo;
import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;
import com.calvodor.multiVoice.RKCloudMeetingManager;
import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.crypto.CryptoHelper;
import com.calvodor.multiVoice.crypto.RequestIdGenerator;
import com.calvodor.multiVoice.db.MeetingUserDao;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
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
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingManagerImpl extends RKCloudMeetingManager implements ZaldaViaJNI.StatusListener, RKCloud.MessageCallBack
{
    /**
     * Lazily created shared instance; both factory methods create and return it under the class
     * lock.
     */
    private static MeetingManagerImpl instance;
    
    ZaldaViaJNI jni = null;
    
    /**
     * Native call number of the meeting call, -1 while none is known; set from the dail result and
     * from the callNo of every state event, and passed to hangup and mute.
     */
    int iaxNo = -1;
    
    /**
     * Id returned by jni.register for the current attempt; registration events carrying another id
     * are ignored.
     */
    int registerId = -1;
    
    private boolean isOutgoing = true;
    
    /**
     * Room server host; the register and dial target is rsHost plus ":" plus tcpPort.
     */
    String rsHost;

    int tlsPort;
    
    int tcpPort;
    
    String prefix;
    
    String room;
    
    /**
     * prefix followed by room, e.g. prefix "p" and room "12" give "p12"; used as the dial
     * destination.
     */
    String roomId;
    
    /**
     * Set by getRoom to the encrypted room descriptor; inviteAttendees sends it as the meetingid
     * that the invited side passes to joinMeeting.
     */
    String meetingFull;
    
    /**
     * ice, authName and authPwd are handed to jni.initMediaServer before registering.
     */
    String ice;
    
    String authName;
    
    String authPwd;
    
    /**
     * Single dispatcher thread; native events, received messages, hangup and the queued dial run
     * on it one after another.
     */
    private EventDispatcher eventThread;
    
    static final String TAG = MeetingManagerImpl.class.getSimpleName();
    
    /**
     * App data from the accepted invitation or the last inviteAttendees call, returned by
     * getMeetingInfo.
     */
    private String extension;
    
    /**
     * Values used here: 1 after dial, 5 after joinMeeting, 2 once the native dial is queued, 3 in
     * the meeting, 4 posted when a meeting ends or fails.
     */
    int callState = 0; // 0 为空闲状态
    
    /**
     * Stays 0 until the native layer reports activity 4, so getMeetingProgressTime returns 0 while
     * dialing or joining.
     */
    private long meetingStartTime = 0; // 会议开始时间
    
    /**
     * Mirrors the server's mute state for the own account; used for the self entry when a sync
     * result does not list it.
     */
    private boolean selfMuted = false;
    
    /**
     * Request id generated anew for each dial or join and passed to both register and dail.
     */
    String cid;
    
    private long dialStartTime = 0;
    
    private long joinStartTime = 0;
    
    /**
     * Pending getRoom request, kept so hangup and a native end (activity 0) can cancel it.
     */
    private Request request;
    
    /**
     * Replaced by each accepted dial or join and not cleared by resetCallState, so results posted
     * after a reset still reach the last caller.
     */
    private RKCloudMeetingStateCallBack stateCallback;
    
    private RKCloudMeetingInviteCallBack inviteCallback;
    
    /**
     * Cleared at each dial, join and reset; filled from control events and sync results on the
     * main thread.
     */
    private MeetingUserDao attendeeStore; // 与会人员存储
    
    /**
     * Fifteen-second guard started before registration; cancelled when the meeting is reached or
     * on reset.
     */
    DialTimer dialTimer;
    
    private AudioManager audioManager;
    
    /**
     * Read on the dispatcher thread whenever messages arrive, so it may be set or replaced at any
     * time.
     */
    public final void setInviteCallback(RKCloudMeetingInviteCallBack inviteCallback)
    {
        this.inviteCallback = inviteCallback;
    }
    
    /**
     * Runs once from the synchronized factories. jni.initialize makes this object the native
     * listener, and the dispatcher is started last, after everything it may touch exists.
     */
    private MeetingManagerImpl()
    {
        audioManager = (AudioManager)RKCloud.getContext().getSystemService(
            Context.AUDIO_SERVICE);
        jni = ZaldaViaJNI.getInstance();
        jni.initialize(this, RKCloud.getContext());
        attendeeStore = new MeetingUserDao(RKCloud.getContext());
        
        if (eventThread != null)
        {
            eventThread.stopDispatcher();
        }
        
        eventThread = new EventDispatcher();
        eventThread.setName("metting_call_event_dispatcher");
        eventThread.startDispatcher();
    }
    
    /**
     * Returns the same lazily created instance as getSharedInstance, typed as the public manager.
     */
    public synchronized static RKCloudMeetingManager getInstance()
    {
        if (null == instance)
        {
            instance = new MeetingManagerImpl();
        }
        return instance;
    }
    
    public synchronized static MeetingManagerImpl getSharedInstance()
    {
        if (null == instance)
        {
            instance = new MeetingManagerImpl();
        }
        
        return instance;
    }
    
    /**
     * Clears session state only; no native hangup or unregister is sent.
     */
    public final void reset()
    {
        resetCallState();
    }
    
    /**
     * Parses every message on the dispatcher thread and keeps only those of type "INV" that parse
     * into invite beans. Example: one malformed message, one INV and one of another type give a
     * callback list of one; with no INV the callback is not called.
     */
    @Override
    public void onMessageReceive(final ArrayList<String> messages)
    {
        eventThread.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (messages != null && messages.size() > 0)
                {
                    // Works on a copy so the loop is unaffected if the caller's list changes after
                    // this returns.
                    ArrayList<String> recivedMessages = new ArrayList<String>();
                    recivedMessages.addAll(messages);
                    RKCloudLog.d(TAG, "----------processRecievedMsgs--begin----------");
                    
                    int allMessage = recivedMessages.size();
                    ArrayList<RKCloudMeetingInvitedInfoBean> inviteInfos = new ArrayList<RKCloudMeetingInvitedInfoBean>(
                        allMessage);
                    for (int i = 0; i < allMessage; i++)
                    {
                        String msg = recivedMessages.get(i);
                        try
                        {
                            JSONObject msgObject = new JSONObject(msg);
                            // A message without "type" throws here and is skipped by the catch,
                            // like malformed JSON.
                            String type = msgObject.getString("type");
                            if ("INV".equals(type))// 如果是多方语音邀请消息
                            {
                                RKCloudMeetingInvitedInfoBean inviteInfo = RKCloudMeetingInvitedInfoBean.parseJson(msg);
                                if (inviteInfo != null)
                                {
                                    inviteInfos.add(inviteInfo);
                                }
                            }
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                    
                    if (inviteCallback != null && inviteInfos.size() > 0)
                    {
                        inviteCallback.onInviteToMeeting(inviteInfos);
                    }
                    
                    RKCloudLog.d(TAG, "----------processRecievedMsgs--end----------");
                }
            }
        });
    }
    
    /**
     * Reason codes passed with state 4: 3 bad parameters, 4 SDK not initialised, 9 a meeting
     * already running, 8 another call running. On success state 1 is reported with reason 4000 on
     * the caller's thread, and getRoom continues asynchronously.
     */
    @Override
    public void dial(String room, RKCloudMeetingStateCallBack stateCtrl)
    {
        RKCloudLog.d(TAG, "----------dial--begin----------");
        // A room name must have 1 to 50 characters; with a null stateCtrl the failure cannot be
        // reported at all.
        if (TextUtils.isEmpty(room) || room.length() > 50 || stateCtrl == null)
        {
            RKCloudLog.w(TAG, "dial--some params is error.");
            if (stateCtrl != null)
            {
                stateCtrl.onCallStateCallback(4, 3);
            }
            return;
        }
        
        if (!RKCloud.isSDKInitSuccess())
        {
            RKCloudLog.w(TAG, "dial--SDK has not been initialized.");
            stateCtrl.onCallStateCallback(4, 4);
            return;
        }
        
        // 判断有没有电话或者会议
        int currIaxno = jni.getCurrentCallno();
        // A non-negative native call number means a call exists; callState tells this manager's
        // meeting (9) apart from another call (8).
        if (currIaxno >= 0)
        {
            String logMsg = "";
            int failedCode = 0;
            if (callState != 0)
            {
                logMsg = "dial--curr time has meeting, iaxNo=%d, so return.";
                failedCode = 9;
            }
            else
            {
                logMsg = "dial--curr time has av call, iaxNo=%d, so return.";
                failedCode = 8;
            }
            
            RKCloudLog.w(TAG, String.format(logMsg, currIaxno));
            stateCtrl.onCallStateCallback(4, failedCode);
            return;
        }
        
        // The native layer is idle but state from an earlier attempt remains, so it is cleared
        // before the new attempt starts.
        if (callState != 0)
        {
            RKCloudLog.w(TAG, String.format(
                "dial--iax is idle, but curr call state is %d, so need to reset call infos.", callState));
            resetCallState();
        }
        
        // 记录回调接口
        stateCallback = stateCtrl;
        
        cid = RequestIdGenerator.nextRequestId();
        
        isOutgoing = true;
        callState = 1;
        dialStartTime = System.currentTimeMillis();
        // Attendees of any earlier meeting are dropped before the new one begins.
        attendeeStore.clearAllUsers();
        
        getRoom(room);
        stateCtrl.onCallStateCallback(callState, 4000);
        RKCloudLog.d(TAG, "----------dial--end----------");
        
    }
    
    /**
     * Asks the API host for room data (type 1). On result 0 it stores the room fields, encrypts a
     * room descriptor into meetingFull, prepares the media server and registers; the registration
     * outcome arrives later through onEvent. Any other result posts state 4 with reason 1 and
     * resets.
     */
    private void getRoom(String roomName)
    {
        RKCloudLog.d(TAG, "----------getRoom--begin----------");
        request = new Request(ApiPaths.GET_ROOM, RKCloud.getAPIHost(), "/3.0/getRoom.do");
        request.params = new HashMap<String, String>();
        request.params.put("type", "1");
        request.params.put("room", roomName);
        request.mHttpCallback = new HttpCallback()
        {
            @Override
            public void onThreadResponse(Result result)
            {
                if (result.getResultCode() == 0)
                {
                    JSONObject roomInfo = new JSONObject();
                    try
                    {
                        JSONObject content = new JSONObject(result.getJsonResult());
                        // tls, rs, prefix and room are required and throw if absent; the optional
                        // fields below fall back to defaults.
                        tlsPort = content.getInt("tls");
                        rsHost = content.getString("rs");
                        prefix = content.getString("prefix");
                        room = content.getString("room");
                        roomId = prefix + room;
                        tcpPort = content.optInt("tcp", 5062);
                        ice = content.optString("ice", "203.0.113.10:3567");
                        authName = content.optString("authnm", "demo_user");
                        authPwd = content.optString("authpwd", "AUTH_PASSWORD_PLACEHOLDER");
                        roomInfo.put("rs", rsHost);
                        roomInfo.put("ice", ice);
                        roomInfo.put("authnm", authName);
                        roomInfo.put("authpwd", authPwd);
                        roomInfo.put("prefix", prefix);
                        roomInfo.put("room", room);
                        roomInfo.put("tls", tlsPort);
                        roomInfo.put("tcp", tcpPort);
                        // wss only goes into the descriptor and is not kept in a field.
                        roomInfo.put("wss", content.optInt("wss", 4443));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The descriptor is logged with authpwd masked.
                    RKCloudLog.w(TAG, "roomInfo : " + maskAuthPwd(roomInfo.toString()));
                    meetingFull = CryptoHelper.encryptString(roomInfo.toString());
                    jni.initMediaServer(ice, authName, authPwd);
                    // From here native events go to this manager instead of to the previous
                    // listener.
                    jni.changeListener(MeetingManagerImpl.this, RKCloud.getContext());
                    jni.setcallerid(RKCloud.getUserName(), RKCloud.getUid());
                    // Started before register so registration and dialing together are bounded by
                    // the timer.
                    dialTimer = new DialTimer();
                    dialTimer.startDialTimer();
                    registerId = jni.register(cid, RKCloud.getUid(), RKCloud.getPwd(), rsHost + ":" + tcpPort);
                    return;
                }
                
                RKCloudLog.w(TAG, "dial--get room error, errorcode:" + result.getResultCode());
                // The state is queued first; resetCallState then clears the session, so the
                // callback still sees state 4.
                postCallState(4, 1);
                resetCallState();
            }
            
            @Override
            public void onThreadProgress(Progress progress)
            {
                
            }
        };
        RKCloud.multiVoiceRequest(request);
        RKCloudLog.d(TAG, "----------getRoom--end----------");
    }
    
    // 日志中隐藏房间信息里的认证密码
    private static String maskAuthPwd(String json)
    {
        // Input that is not a JSON object yields an empty string, so an unparsed descriptor is
        // never logged raw.
        try
        {
            JSONObject masked = new JSONObject(json);
            if (masked.has("authpwd"))
            {
                masked.put("authpwd", "***");
            }
            return masked.toString();
        }
        catch (JSONException e)
        {
            return "";
        }
    }
    
    /**
     * Same checks and reason codes as dial, but the room data comes from decrypting the
     * invitation's meeting id instead of an HTTP request. Success reports state 5 with reason
     * 4000, starts the dial timer and registers at once.
     */
    @Override
    public void joinMeeting(RKCloudMeetingInvitedInfoBean imb, RKCloudMeetingStateCallBack stateCtrl)
    {
        RKCloudLog.d(TAG, "----------joinMeeting--begin----------");
        if (null == imb || stateCtrl == null)
        {
            RKCloudLog.w(TAG, "joinMeeting--some params is error.");
            if (stateCtrl != null)
            {
                stateCtrl.onCallStateCallback(4, 3);
            }
            return;
        }
        
        String meetingId = imb.getMeetingId();
        if (!RKCloud.isSDKInitSuccess())
        {
            RKCloudLog.w(TAG, "joinMeeting--SDK has not been initialized.");
            if (stateCtrl != null)
            {
                stateCtrl.onCallStateCallback(4, 4);
            }
            return;
        }
        
        RKCloudLog.e(TAG, "----------------------------joinMeeting--meetingId=" + meetingId);
        
        // Decrypted before the busy check, so a bad meeting id fails with 3 even while a call
        // runs; this local shadows the field, which is set only after parsing succeeds.
        String meetingFull = CryptoHelper.decryptString(meetingId);
        if (meetingFull == null)
        {
            RKCloudLog.w(TAG, "joinMeeting--meetingid is error.");
            stateCtrl.onCallStateCallback(4, 3);
            return;
        }
        
        RKCloudLog.e(TAG, "----------------------------joinMeeting--meetingFull=" + maskAuthPwd(meetingFull));
        // 判断有没有电话或者会议
        int currIaxno = jni.getCurrentCallno();
        if (currIaxno >= 0)
        {
            String logMsg = "";
            int failedCode = 0;
            if (callState != 0)
            {
                logMsg = "joinMeeting--curr time has meeting, iaxNo=%d, so return.";
                failedCode = 9;
            }
            else
            {
                logMsg = "joinMeeting--curr time has av call, iaxNo=%d, so return.";
                failedCode = 8;
            }
            
            RKCloudLog.w(TAG, String.format(logMsg, currIaxno));
            stateCtrl.onCallStateCallback(4, failedCode);
            return;
        }
        
        // The reset must come before parsing, because resetCallState clears rsHost, prefix, room
        // and meetingFull.
        if (callState != 0)
        {
            RKCloudLog.w(TAG, String.format(
                "dial--iax is idle, but curr call state is %d, so need to reset call infos.", callState));
            resetCallState();
        }
        
        try
        {
            JSONObject roomInfos = new JSONObject(meetingFull);
            rsHost = roomInfos.getString("rs");
            prefix = roomInfos.getString("prefix");
            room = roomInfos.getString("room");
            // rs, prefix and room are required; tls, tcp and the media fields fall back to
            // defaults.
            tlsPort = roomInfos.optInt("tls", 5063);
            tcpPort = roomInfos.optInt("tcp", 5062);
            ice = roomInfos.optString("ice", "203.0.113.10:3567");
            authName = roomInfos.optString("authnm", "demo_user");
            authPwd = roomInfos.optString("authpwd", "AUTH_PASSWORD_PLACEHOLDER");
        }
        catch (JSONException e)
        {
            RKCloudLog.w(TAG, "joinMeeting--meeting info is error.");
            stateCtrl.onCallStateCallback(4, 3);
            return;
        }
        
        // 记录回调接口
        stateCallback = stateCtrl;
        
        isOutgoing = false;
        this.meetingFull = meetingFull;
        this.roomId = this.prefix + this.room;
        
        cid = RequestIdGenerator.nextRequestId();
        
        callState = 5;
        joinStartTime = System.currentTimeMillis();
        extension = imb.getExtension();
        
        stateCallback.onCallStateCallback(callState, 4000);
        attendeeStore.clearAllUsers();
        
        // As in getRoom, the guard starts before register.
        dialTimer = new DialTimer();
        dialTimer.startDialTimer();
        
        jni.initMediaServer(ice, authName, authPwd);
        jni.changeListener(this, RKCloud.getContext());
        jni.setcallerid(RKCloud.getUserName(), RKCloud.getUid());
        this.registerId = jni.register(cid, RKCloud.getUid(), RKCloud.getPwd(), rsHost + ":" + tcpPort);
        
        RKCloudLog.d(TAG, "----------joinMeeting--end----------");
        
    }
    
    /**
     * Allowed only in the meeting (state 3), otherwise 4001. Accounts are trimmed and lowercased,
     * then sent as one comma-separated "dest" list in a POSTed INV push message carrying
     * meetingFull. Example: [" Bob ", "carol"] gives "bob,carol"; ["Bob", "bob"] is rejected as a
     * repeat.
     */
    @Override
    public void inviteAttendees(List<String> attendeeAccounts, String extension,
        RKCloudMeetingRequestCallBack callBack)
    {
        RKCloudLog.d(TAG, "----------inviteAttendees--begin----------");
        if (callState != 3)
        {
            RKCloudLog.w(TAG,
                "inviteAttendees()--end, reason: You are not in meeting, can not invite other attendee.");
            if (callBack != null)
            {
                callBack.onFailed(4001);
            }
            return;
        }
        
        // 参数检测
        if (attendeeAccounts == null || attendeeAccounts.size() == 0)
        {
            RKCloudLog.w(TAG, "inviteAttendees()--end, reason: Some params are empty or beyond length.");
            if (callBack != null)
            {
                callBack.onFailed(3);
            }
            return;
        }
        
        // The extension is optional but limited to 500 characters.
        if (!TextUtils.isEmpty(extension) && extension.length() > 500)
        {
            RKCloudLog.w(TAG, "inviteAttendees()--end, reason: Some params are empty or beyond length.");
            if (callBack != null)
            {
                callBack.onFailed(3);
            }
            return;
        }
        
        List<String> attendees = new ArrayList<String>(attendeeAccounts.size());
        for (String account : attendeeAccounts)
        {
            // Locale.US keeps lowercasing independent of the device locale, so repeat checks
            // compare the same text.
            account = account.trim().toLowerCase(Locale.US);
            // The first empty, over-long, own or repeated account rejects the whole call with 3
            // and nothing is sent.
            if (account.length() <= 0 || account.length() > 50
                || account.equalsIgnoreCase(RKCloud.getUserName()) || attendees.contains(account))
            {
                RKCloudLog.w(TAG,
                    "inviteAttendees()--end, reason: some account is empty, or repeat, or contain yourself.");
                if (callBack != null)
                {
                    callBack.onFailed(3);
                }
                return;
            }
            else
            {
                attendees.add(account);
            }
        }
        
        StringBuilder destBuilder = new StringBuilder();
        for (String destStr : attendees)
        {
            if (!TextUtils.isEmpty(destStr))
            {
                destBuilder.append(destStr).append(",");
            }
        }
        
        // Stored before the request is sent, so getMeetingInfo shows it even if the push fails.
        this.extension = extension;
        
        try
        {
            JSONObject invMessageJson = new JSONObject();
            invMessageJson.put("type", "INV");
            invMessageJson.put("src", RKCloud.getUid());
            invMessageJson.put("srcname", RKCloud.getUserName());
            invMessageJson.put("meetingid", meetingFull);
            invMessageJson.put("extension", extension == null ? "" : extension);
            // Seconds since the epoch.
            invMessageJson.put("time", System.currentTimeMillis() / 1000);
            
            Request inviteRequest = new Request(ApiPaths.PUSH_MESSAGE, RKCloud.getAPIHost(),
                "/3.0/pushMessage.do");
            
            inviteRequest.method = Request.Method.POST;
            
            HashMap<String, String> inviteParams = new HashMap<String, String>();
            // attendees is non-empty here, so the builder ends with a comma that can be removed.
            inviteParams.put("dest", destBuilder.deleteCharAt(destBuilder.length() - 1).toString()); // 删除最后一个逗号
            inviteParams.put("text", invMessageJson.toString());
            inviteParams.put("type", "INV");
            inviteRequest.params = inviteParams;
            inviteRequest.mHttpCallback = new HttpCallback()
            {
                @Override
                public void onThreadResponse(Result result)
                {
                    // Success reports a null payload; any non-zero server code is reported as 1.
                    if (0 == result.getResultCode())
                    {
                        if (callBack != null)
                        {
                            callBack.onSuccess(null);
                        }
                    }
                    else
                    {
                        int errorCode = 1;
                        
                        RKCloudLog.d(TAG, String.format(
                            "inviteAttendees()--end, operation fail errorcode =%s", errorCode));
                        
                        if (callBack != null)
                        {
                            callBack.onFailed(errorCode);
                        }
                    }
                }
                
                @Override
                public void onThreadProgress(Progress progress)
                {
                    
                }
            };
            
            RKCloud.multiVoiceRequest(inviteRequest);
            RKCloudLog.i(TAG, String.format(
                "inviteAttendees--invitor send inv message, rs=%s roomid=%s", rsHost, roomId));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        RKCloudLog.d(TAG, "----------inviteAttendees--end----------");
    }
    
    /**
     * Returns null when idle; otherwise a new object carrying the current state and extension on
     * each call.
     */
    @Override
    public RKCloudMeetingInfo getMeetingInfo()
    {
        RKCloudLog.d(TAG, "----------getMeetingInfo--begin----------");
        if (callState == 0)
        {
            RKCloudLog.d(TAG, "getMeetingInfo--- mCurrCallState has idle");
            return null;
        }
        
        RKCloudMeetingInfo meetingInfo = new MeetingInfoImpl();
        meetingInfo.callState = callState;
        meetingInfo.extension = extension;
        
        RKCloudLog.d(TAG, "----------getMeetingInfo--end----------");
        return meetingInfo;
    }
    
    @Override
    public long getMeetingProgressTime()
    {
        // Before the meeting is reached (dialing or joining) there is no start time yet: 0 too.
        if (callState == 0 || meetingStartTime == 0)
        {
            return 0;
        }
        
        // Whole seconds since activity 4; e.g. 95,400 ms later gives 95.
        return (System.currentTimeMillis() - meetingStartTime) / 1000;
    }
    
    /**
     * Returns an empty map when idle rather than whatever the store holds.
     */
    @Override
    public Map<String, RKCloudMeetingUserBean> getAttendeeInfos()
    {
        if (callState == 0)
        {
            return new HashMap<String, RKCloudMeetingUserBean>();
        }
        return attendeeStore.getAllUsers();
    }
    
    /**
     * Queues message 1 on the main looper, so state callbacks run there in posting order;
     * stateCallback is read when the message is handled.
     */
    final void postCallState(int state, int reason)
    {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.arg1 = state;
        msg.arg2 = reason;
        msg.sendToTarget();
    }
    
    /**
     * Returns the manager to idle: session fields, attendees and dial timer are cleared, normal
     * audio is restored and any pending sync is dropped. No native call is touched, and
     * stateCallback, cid and registerId stay as they were.
     */
    final void resetCallState()
    {
        extension = null;
        callState = 0;
        meetingStartTime = 0;
        iaxNo = -1;
        isOutgoing = false;
        this.rsHost = null;
        this.roomId = null;
        this.room = null;
        this.prefix = null;
        this.selfMuted = false;
        this.meetingFull = null;
        
        attendeeStore.clearAllUsers();
        this.dialStartTime = 0;
        this.joinStartTime = 0;
        if (dialTimer != null)
        {
            dialTimer.cancelDialTimer();
            dialTimer = null;
        }
        setCallAudioMode(false);
        // Removing message 3 stops the periodic sync loop; a sync already in flight is dropped by
        // its own callState check.
        handler.removeMessages(3);
    }
    
    /**
     * Only the getRoom request is tracked, so invite and sync requests cannot be cancelled here.
     */
    private void cancelRequest()
    {
        if (request != null)
        {
            request.cancelRequest();
            request = null;
        }
    }
    
    /**
     * The pending getRoom is cancelled at once. The native hangup runs on the event thread and
     * reads iaxNo only when it runs. A dial or join that has no call number yet ends there with
     * state 4, reason 0: until getRoom answers, the native layer reports its end to the listener
     * it had before (an AV call's), not to this manager.
     */
    @Override
    public void hangup()
    {
        RKCloudLog.d(TAG, "----------hangup--begin----------");
        
        // 取消获取房间请求
        cancelRequest();
        
        eventThread.execute(new Runnable()
        {
            @Override
            public void run()
            {
                RKCloudLog.d(TAG, String.format("hangup--iaxno=%s", iaxNo));
                if (-1 == iaxNo && callState != 0)
                {
                    postCallState(4, 0);
                    resetCallState();
                }
                jni.hangup(iaxNo);
            }
        });
        
        RKCloudLog.d(TAG, "----------hangup--end----------");
        
    }
    
    /**
     * Does nothing before a call number is known. It sends a CNF MUTE or UNMUTE text with the own
     * uid over the call; selfMuted and the store change only when the server's control event comes
     * back.
     */
    @Override
    public void mute(boolean status)
    {
        RKCloudLog.d(TAG, "----------mute--begin----------");
        if (-1 == iaxNo)
        {
            return;
        }
        
        String cmdmStr = "";
        if (status)
        {
            cmdmStr = String.format("CNF MUTE %s", RKCloud.getUid());
            
        }
        else
        {
            cmdmStr = String.format("CNF UNMUTE %s", RKCloud.getUid());
        }
        
        jni.SendText(iaxNo, cmdmStr);
        RKCloudLog.d(TAG, String.format("mute--mutestatus:%s, cid:%s", status, cmdmStr));
        
        RKCloudLog.d(TAG, "----------mute--end----------");
    }
    
    /**
     * Native callbacks are moved onto the dispatcher thread, so they are handled one at a time and
     * in order with hangup.
     */
    @Override
    public void onEvent(final int type, final String json)
    {
        eventThread.execute(new Runnable()
        {
            
            @Override
            public void run()
            {
                RKCloudLog.i(TAG, String.format("onEvent--type=%s, json=%s", type, json));
                switch (type)
                {
                    case EventStatus.EVENT_REGISTRATION:
                        processRegisterEvent(json);
                        break;
                    case EventStatus.EVENT_STATE:
                        procesStateEvent(json);
                        break;
                    case EventStatus.EVENT_CONTROL:
                        processConfEvent(json);
                        break;
                    // The SDP gathered for the offer requested after registration; its arrival
                    // starts the real dial.
                    case EventStatus.EVENT_GATHER_SDP:
                        realDial(json);
                        break;
                    default:
                        break;
                }
            }
        });
    }
    
    /**
     * A registration event is used only when not idle and its id matches registerId. Reply 0
     * requests an offer whose SDP later arrives as EVENT_GATHER_SDP; any other reply unregisters,
     * posts state 4 with reason 1 and resets. A malformed event is only logged, leaving the dial
     * timer to end the attempt.
     */
    private void processRegisterEvent(String json)
    {
        RKCloudLog.d(TAG, "----------processRegisterEvent--begin----------");
        if (callState == 0)
        {
            RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
            return;
        }
        
        RKCloudLog.d(TAG, "processRegisterEvent--eventstring=" + json);
        
        try
        {
            JSONObject stateObj = new JSONObject(json);
            int recId = stateObj.optInt("id");
            if (recId != this.registerId)
            {
                RKCloudLog.w(TAG, "recive register event, but register id not equals, recId : " + recId
                    + ", regId : " + registerId);
                return;
            }
            
            final int reply = stateObj.getInt("reply");
            
            if (reply == 0) // register ok
            {
                // start make call
                jni.createOffer(false);
            }
            else
            // register failed
            {
                RKCloudLog.w(TAG, "register failed.");
                // 取消注册
                jni.unregister(this.registerId);
                
                postCallState(4, 1);
                resetCallState();
            }
        }
        catch (Exception e)
        {
            RKCloudLog.e(TAG, "register json error." + e.getMessage());
        }
        
        RKCloudLog.d(TAG, "----------processRegisterEvent--end----------");
    }
    
    /**
     * Handles native call state events: activity 0 ends the meeting with state 4 and reason 0;
     * activity 4 enters it with state 3 and reason 4000. Any parse failure, including a missing
     * activity or callNo, posts state 4 with reason 1 and resets.
     */
    private void procesStateEvent(String json)
    {
        RKCloudLog.d(TAG, "----------procesStateEvent--begin----------");
        if (callState == 0)
        {
            RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
            return;
        }
        
        RKCloudLog.d(TAG, "procesStateEvent--eventcontent=" + json);
        // Square brackets are swapped for ^ and * before parsing; the fields read below are plain
        // ints.
        String jsonBuffer = json.replace("[", "^").replace("]", "*");
        
        try
        {
            JSONObject stateObj = new JSONObject(jsonBuffer);
            int activity = stateObj.getInt("activity");
            // Stored for every event, including activities this switch ignores.
            iaxNo = stateObj.getInt("callNo");
            switch (activity)
            {
                // Resets first and only then sets state 4, so the value posted is 4 and the check
                // below resets again.
                case 0:
                    cancelRequest();
                    resetCallState();
                    callState = 4;
                    postCallState(callState, 0);
                    break;
                case 4: // 会面状态
                    if (dialTimer != null)
                    {
                        dialTimer.cancelDialTimer();
                        dialTimer = null;
                    }
                    meetingStartTime = System.currentTimeMillis(); // 会议开始时间
                    callState = 3; // 目前状态更新为会议中
                    
                    postCallState(callState, 4000);
                    
                    // The first member sync runs 500 ms after entering; each sync result schedules
                    // the next.
                    handler.sendEmptyMessageDelayed(3, 500);
                    
                    setCallAudioMode(true);
                    
                    break;
                default:
                    break;
            }
            
            // The second reset returns to idle after the post is queued, so the callback still
            // receives state 4.
            if (callState == 4)
            {
                resetCallState();
            }
        }
        catch (Exception e)
        {
            RKCloudLog.i(TAG, "procesStateEvent--exception info=" + e.getMessage());
            
            postCallState(4, 1);
            
            resetCallState();
        }
        
        RKCloudLog.d(TAG, "----------procesStateEvent--end----------");
        
    }
    
    /**
     * Only control text starting with "CNF" is used: split on spaces, token 4 is the account and
     * token 5 its state. Example: "CNF a b c alice 1" gives alice with state 1. Nothing is
     * forwarded when no state callback is set, so the store is then not updated either.
     */
    private void processConfEvent(String json)
    {
        RKCloudLog.d(TAG, "----------processConfEvent--begin----------");
        if (callState == 0)
        {
            RKCloudLog.d(TAG, "processConfEvent--current call status has idle.");
            return;
        }
        
        RKCloudLog.d(TAG, "processConfEvent--content:" + json);
        try
        {
            JSONObject confEventObject = new JSONObject(json);
            String info = confEventObject.getString("info");
            if (info.startsWith("CNF"))
            {
                String[] arry = info.split(" ");
                if (stateCallback != null)
                {
                    HashMap<String, String> confData = new HashMap<String, String>();
                    confData.put("userName", arry[4]);
                    confData.put("state", arry[5]);
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = confData;
                    handler.sendMessage(msg);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        RKCloudLog.d(TAG, "----------processConfEvent--end----------");
    }
    
    /**
     * Called on the event thread for event 100. The dial itself is queued behind the current
     * event, so state 2 is posted before dail runs. An attempt hung up before either runs is
     * not dialed.
     */
    private void realDial(final String json)
    {
        if (callState == 0)
        {
            return;
        }
        // Captured now, so the queued dial uses this attempt's room and server.
        final String roomid = roomId;
        final String dest = new StringBuilder(String.valueOf(rsHost)).append(":").append(tcpPort).toString();
        final String user = new StringBuilder(String.valueOf(RKCloud.getUid())).append(":").append(RKCloud.getPwd())
            .toString();
        RKCloudLog.d(TAG, "----------realDial--begin----------");
        
        final String uid = String.valueOf(RKCloud.getUid());
        
        eventThread.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (callState == 0)
                {
                    return;
                }
                String mode = "/nortp";
                iaxNo = jni.dail(roomid, dest, user, cid, mode, json);
                RKCloudLog.d(TAG, String.format(
                    "dial--roomid=%s,rsHost=%s,user=%s,cid=%s, iaxno=%s", roomid, dest, uid, mode,
                    iaxNo));
            }
        });
        
        RKCloudLog.d(TAG, "----------realDial--end----------");
        
        callState = 2;
        postCallState(callState, 0);
    }
    
    /**
     * Runs on the main looper. Message 1 delivers state callbacks, 2 applies a member change, 3
     * sends a meeting info request and 4 parses its result and schedules the next sync, which
     * makes 3 and 4 a polling loop.
     */
    final Handler handler = new Handler(RKCloud.getContext().getMainLooper(), new Handler.Callback()
    {
        
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                if (stateCallback != null)
                {
                    stateCallback.onCallStateCallback(msg.arg1, msg.arg2);
                }
            }
            else if (msg.what == 2)
            {
                @SuppressWarnings("unchecked")
                HashMap<String, String> confData = (HashMap<String, String>)msg.obj;
                // Member states: 1 joined (insert), 2 left (delete), 4 muted, 3 unmuted; each
                // state is passed to the app, including unknown ones.
                String uid = confData.get("userName");
                int state = Integer.parseInt(confData.get("state"));
                if (1 == state)
                {
                    // 用户加入
                    MeetingUser user = new MeetingUser();
                    user.setAttendeeAccount(uid);
                    attendeeStore.insertUser(user);
                }
                else if (2 == state)
                {
                    // 用户退出
                    attendeeStore.deleteUser(uid);
                }
                else if (4 == state || 3 == state)
                {
                    ContentValues cv = new ContentValues();
                    // State 4 stores is_mute 1 and state 3 stores 0.
                    cv.put("is_mute", (4 == state) ? 1 : 0);
                    attendeeStore.updateUser(uid, cv);
                    if (uid.equalsIgnoreCase(RKCloud.getUserName()))
                    {
                        selfMuted = 4 == state;
                    }
                }
                
                if (stateCallback != null)
                {
                    stateCallback.onConfMemberStateChangeCallBack(uid, state);
                }
            }
            else if (msg.what == 3)
            {
                if (callState != 0)
                {
                    RKCloudLog.d(TAG, "----------syncMeetingInfo--begin----------");
                    
                    // Returning without a request ends the sync loop, since only message 4
                    // schedules the next one.
                    if (TextUtils.isEmpty(room))
                    {
                        return false;
                    }
                    
                    Request syncRequest = new Request(ApiPaths.GET_MEETING_INFO, RKCloud.getAPIHost(),
                        "/3.0/getMeetingInfo.do");
                    
                    HashMap<String, String> syncParams = new HashMap<String, String>();
                    syncParams.put("room", room);
                    
                    syncRequest.params = syncParams;
                    syncRequest.mHttpCallback = new HttpCallback()
                    {
                        @Override
                        public void onThreadResponse(Result result)
                        {
                            // A failed request posts nothing, so no further sync is scheduled.
                            if (result.getResultCode() != 0)
                            {
                                return;
                            }
                            else
                            {
                                // The meeting may have ended while the request was in flight; its
                                // result is then dropped.
                                if (callState == 0)
                                {
                                    return;
                                }
                                
                                try
                                {
                                    JSONObject content = new JSONObject(result.getJsonResult());
                                    RKCloudLog.d(
                                        TAG,
                                        "syncMeetingInfo---get meeting info--content:"
                                            + content.getString("result"));
                                    
                                    Message msg = handler.obtainMessage();
                                    msg.what = 4;
                                    // Only the "result" string goes to the main thread for parsing
                                    // as message 4.
                                    msg.obj = content.getString("result");
                                    msg.sendToTarget();
                                    
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        
                        @Override
                        public void onThreadProgress(Progress progress)
                        {
                            
                        }
                    };
                    
                    RKCloud.multiVoiceRequest(syncRequest);
                    
                    RKCloudLog.d(TAG, "----------syncMeetingInfo--end----------");
                }
                
            }
            else if (msg.what == 4)
            {
                // Builds the member list with the own entry first and replaces the store with it
                // via syncAllUsers. The next sync is due in 300 s after a clean parse or 60 s
                // after any exception.
                boolean isSuc = true;
                String content = (String)msg.obj;
                RKCloudLog.d(TAG, "----------parseMeetingInfos--begin----------");
                List<MeetingUser> infos = null;
                boolean hasSelf = false;
                try
                {
                    JSONObject info = new JSONObject(content);
                    if (info.has("uid"))
                    {
                        String selfId = info.getString("uid");
                    }
                    if (info.has("un"))
                    {
                        String selfName = info.getString("un");
                    }
                    if (info.has("cnflock"))
                    {
                        int status = info.getInt("cnflock");
                    }
                    if (info.has("cnfmute"))
                    {
                        int status = info.getInt("cnfmute");
                    }
                    if (info.has("cnfstatus"))
                    {
                        int status = info.getInt("cnfstatus");
                    }
                    if (info.has("cnfid"))
                    {
                        String id = info.getString("cnfid");// 会议id
                    }
                    
                    String attendeesContent = "";
                    if (info.has("mbs"))
                    {
                        attendeesContent = info.getString("mbs");
                    }
                    // Without "mbs" this parses an empty string and throws, so isSuc becomes
                    // false, the list holds only the self entry and the retry comes after 60 s.
                    JSONArray attendees = new JSONArray(attendeesContent);
                    int allAttendees = attendees.length();
                    if (allAttendees > 0)
                    {
                        infos = new ArrayList<MeetingUser>(allAttendees);
                        for (int i = 0; i < allAttendees; i++)
                        {
                            JSONObject ml = attendees.getJSONObject(i);
                            
                            MeetingUser attendee = new MeetingUser();
                            attendee.uid = ml.has("uid") ? ml.getString("uid") : "";
                            attendee.setAttendeeAccount(ml.has("un") ? ml.getString("un") : "");
                            attendee.role = ml.has("role") ? ml.getInt("role") : 0;
                            attendee.state = ml.has("ste") ? ml.getInt("ste") : 0;
                            // Server state 4 means muted, matching control state 4.
                            attendee.setMute(4 == attendee.state);
                            // The own entry is moved to index 0 in the list.
                            if (attendee.getAttendeeAccount().equalsIgnoreCase(RKCloud.getUserName()))
                            {
                                hasSelf = true;
                                infos.add(0, attendee);
                            }
                            else
                            {
                                infos.add(attendee);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    isSuc = false;
                    RKCloudLog.w(TAG, "parseMeetingInfos--exception info=" + e.getMessage());
                }
                
                if (null == infos)
                {
                    infos = new ArrayList<MeetingUser>();
                }
                
                // If the server list lacks the own account, an entry is built from local data with
                // selfMuted.
                if (!hasSelf)
                {
                    MeetingUser self = new MeetingUser();
                    self.uid = RKCloud.getUid();
                    self.setAttendeeAccount(RKCloud.getUserName());
                    self.role = 0;
                    self.setMute(selfMuted);
                    infos.add(0, self);
                }
                attendeeStore.syncAllUsers(infos);
                if (stateCallback != null)
                {
                    stateCallback.onConfStateSYNCallBack();
                }
                // 300 * 1000 = 300,000 ms (five minutes) after success, 60,000 ms after a failure.
                handler.sendEmptyMessageDelayed(3, isSuc ? 300 * 1000 : 60 * 1000);
                
                RKCloudLog.d(TAG, "----------parseMeetingInfos--end----------");
            }
            
            return false;
        }
    });
    
    /**
     * Each start creates a new java.util.Timer with its own thread. If the meeting is not reached
     * within 15 s, it hangs up the call number current at that moment, which may still be -1.
     * cancelDialTimer stops that thread so the task no longer runs.
     */
    final class DialTimer
    {
        private java.util.Timer timer = null;
        
        public DialTimer()
        {
            
        }
        
        public void startDialTimer()
        {
            RKCloudLog.d(TAG, "start---dialtimer schedule begin");
            timer = new java.util.Timer();
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    RKCloudLog.i(TAG, "start---dialtimer schedule run");
                    // Runs on the Timer's thread, not the dispatcher, and reads iaxNo when it
                    // fires.
                    jni.hangup(iaxNo);
                }
            };
            
            // 15秒内还未接听，自动挂断
            timer.schedule(task, 15000);
            RKCloudLog.d(TAG, "start---dialtimer schedule end");
        }
        
        public void cancelDialTimer()
        {
            timer.cancel();
            RKCloudLog.d(TAG, "stop---dialtimer cancle");
        }
    }
    
    /**
     * Entering a call turns the speaker off and switches to the call mode, setting it only when it
     * differs. Leaving sets normal mode and turns the speaker off.
     */
    private void setCallAudioMode(boolean inCall)
    {
        if (inCall)
        {
            audioManager.setSpeakerphoneOn(false);
            int mode = AudioManager.MODE_NORMAL;
            // API levels above 10 use MODE_IN_COMMUNICATION, which those levels provide.
            if (Build.VERSION.SDK_INT > 10)
            {
                mode = AudioManager.MODE_IN_COMMUNICATION;
            }
            else
            {
                mode = AudioManager.MODE_IN_CALL;
            }
            if (audioManager.getMode() != mode)
            {
                audioManager.setMode(mode);
            }
        }
        else
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }
}
