/*
 * Runs the call state machine. Native callbacks reach onEvent, which moves them onto the
 * EventDispatcher and routes them by code to register, state, control or log handling. The current
 * CallState picks a CallStateHandler from the handlers map, and dispatchEvent passes CallEvents to
 * it under the instance lock. State events also update the shared CallSession, report through
 * AVManagerImpl, write a call log on hangup and return the machine to IDLE. A one-thread scheduler
 * runs the delayed tasks that handlers request through schedule.
 */
package com.calvodor.av.session;

import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.callstate.CallStateHandler;
import com.calvodor.av.callstate.CalledState;
import com.calvodor.av.callstate.CallingPrepareState;
import com.calvodor.av.callstate.HangupState;
import com.calvodor.av.callstate.IdleState;
import com.calvodor.av.callstate.RegisteringState;
import com.calvodor.av.message.CallEvent;
import com.calvodor.av.message.CallSession;
import com.calvodor.av.ringtone.RingtonePlayer;
import com.calvodor.log.EventDispatcher;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CallManager implements ZaldaViaJNI.StatusListener
{
	public CallManager(final EventDispatcher executor)
	{
		if (scheduler != null)
		{
			scheduler.shutdownNow();
		}

		// A single thread, so scheduled commands run one after another and never at the same time.
		scheduler = Executors.newScheduledThreadPool(1);
		this.executor = executor;
		this.session = new CallSession();
		// setState looks up the handler in this map, so any state passed to setState needs an
		// entry here, or currentHandler becomes null.
		handlers.put(CallState.IDLE, new IdleState(this));
		handlers.put(CallState.CALLING_PREPARE, new CallingPrepareState(this));
		handlers.put(CallState.CALLED_PREPARE, new RegisteringState(this));
		handlers.put(CallState.CALLED_CONNECTING, new CalledState(this));
		handlers.put(CallState.TALKING, new HangupState(this));
		// Must come after the map is filled so that currentHandler starts as the IdleState
		// handler.
		setState(CallState.IDLE);

		// Obtained last; the JNI singleton is what CallStateHandlers and the state-event code call
		// to answer.
		jni = ZaldaViaJNI.getInstance();
	}

	/**
	 * Asynchronous: the event runs later on the dispatcher thread. dispatchEvent, by contrast,
	 * runs the handler at once on the calling thread.
	 */
	public final void postEvent(final CallEvent event)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				dispatchEvent(event);
			}
		});
	}

	/**
	 * Synchronized so only one handler runs at a time. The lock is reentrant, so the synchronized
	 * processStateEvent can call this directly.
	 */
	public synchronized final void dispatchEvent(CallEvent event)
	{
		currentHandler.handleMessage(event);
	}

	/**
	 * Reads the state without the lock: a handler may hold it while it waits for the main thread
	 * (createVideoViews), and the app asks from the main thread.
	 */
	public final CallState getState()
	{
		return currentState;
	}

	/**
	 * Updates state and handler together under the lock. currentState is volatile so the unlocked
	 * getState sees the new value.
	 */
	public synchronized final void setState(CallState state)
	{
		currentState = state;
		currentHandler = handlers.get(currentState);
	}

	public final CallSession getSession()
	{
		return session;
	}

	public final ZaldaViaJNI getJni()
	{
		return jni;
	}

	/**
	 * Native callback; the work is moved onto the dispatcher thread. Codes: 0 register reply, 1
	 * call state change, 100 register info, 3 native log line, 4 in-call control; any other code
	 * is ignored.
	 */
	@Override
	public void onEvent(final int type, final String json)
	{
		executor.execute(new Runnable()
		{

			@Override
			public void run()
			{
				RKCloudLog.i(TAG, String.format("onEvent--type=%s,json=%s", type, json));
				switch (type)
				{
					case 0:// 注册结果
						processRegisterEvent(json);
						break;

					case 1:// 呼叫状态
						processStateEvent(json);
						break;

					case 100:// 注册信息

						// Stores the info on the session and posts an event of type 0, which the
						// current handler receives later.
						if (!TextUtils.isEmpty(json))
						{
							session.statusInfo = json;
							CallEvent event = new CallEvent();
							event.type = 0;
							postEvent(event);
						}
						break;
					// IAX 通话日志
					case 3:
						logIaxEvent(json);
						break;

					case 4:// 通话过程中的控制信号
						processControlEvent(json);
						break;

					default:
						break;
				}
			}
		});

	}

	private synchronized void logIaxEvent(String json)
	{
		RKCloudLog.i(TAG,"IAX LOG:"+json);
	}

	/**
	 * Ignored while IDLE. Only messages with type 1 are acted on: value 1 reports video init, 2
	 * video start, and 4 clears playTone and reports video stop. If type or value is missing, it
	 * only logs.
	 */
	private synchronized void processControlEvent(String json) {
		RKCloudLog.d(TAG,"----------processControlEvent--begin----------");
		if (CallState.IDLE == getState())
		{
			RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
			return;
		}
		RKCloudLog.d(TAG,"processControlEvent--eventStr： "+json);
		try {
			final JSONObject jsonEventObj = new JSONObject(json);
			int type = jsonEventObj.getInt("type");
			int value = jsonEventObj.getInt("value");
			if (1 == type){
				switch (value){
					case 1:
						AVManagerImpl.getInstance().sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_INIT, RKCloudAVErrorCode.AV_NO_REASON);
						break;
					case 2:
						AVManagerImpl.getInstance().sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_START, RKCloudAVErrorCode.AV_NO_REASON);
						break;
					case 4:
						session.playTone = false;
						AVManagerImpl.getInstance().sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_STOP, RKCloudAVErrorCode.AV_NO_REASON);
						break;
					default:
						break;
				}
			}
		} catch (JSONException e) {
			RKCloudLog.e(TAG,"processControlEvent--exception info： "+json);
		}
		RKCloudLog.d(TAG,"----------processControlEvent--end----------");
	}

	private synchronized void processStateEvent(String eventStr)
	{
		RKCloudLog.d(TAG,"----------procesStateEvent--begin----------");
		RKCloudLog.d(TAG,"procesStateEvent--eventStr: " + eventStr);
		/* 将 [ 和 ] 替换为 ^ 和 * */
		eventStr = eventStr.replace("[", "^");
		eventStr = eventStr.replace("]", "*");
		try
		{
			final JSONObject jsonEventObj = new JSONObject(eventStr);

			// A missing activity stays -1 and matches no case, so the event does nothing. A
			// missing callNo leaves id as -1.
			int activity = -1;
			int id = -1;

			if (jsonEventObj.has("activity"))
			{
				activity = jsonEventObj.getInt("activity");
			}

			if (jsonEventObj.has("callNo"))
			{
				id = jsonEventObj.getInt("callNo");
			}
			RKCloudLog.d(TAG,"procesStateEvent--iaxNo=" + id);

			switch (activity)
			{
				case IAX_CALLED:
				{
					String cid = jsonEventObj.optString("cid");
					RKCloudLog.d(TAG, String.format("procesStateEvent--curr callid=%s, remote callId=%s", session.realCallId, cid));
					// Answers only when the native call id equals the session's realCallId; an
					// empty or foreign cid is dropped.
					if (TextUtils.isEmpty(cid) || !cid.equals(session.realCallId))
					{
						return;
					}

					session.iaxNo = id;
					RKCloudLog.d(TAG, String.format("procesStateEvent--answer iaxno=%s", id));
					jni.answer(id);
				}
				break;
				case IAX_ANSWER:
				{
					//对方接听。
					AVManagerImpl.getInstance().applyAudioRouting(true);
					// 通知对方已接听
					CallEvent event = new CallEvent();
					event.type = 11;
					// Dispatched before setState(TALKING), so the handler that was active before
					// the answer receives event 11.
					dispatchEvent(event);

					AVManagerImpl.getInstance().callState = RKCloudAVCallState.AV_CALL_STATE_ANSWER;
					// The hangup branch uses this to work out the talk duration for the call log.
					session.talkStartTime = System.currentTimeMillis();
					setState(CallState.TALKING);

					//停止铃声
					RingtonePlayer.getInstance().stop();
					//上报接听状态
					AVManagerImpl.getInstance().sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_ANSWER, RKCloudAVErrorCode.AV_NO_REASON);
					AVManagerImpl.getInstance().pushCalledAnswerReceivedMessage(RKCloud.getUserName(), session.realCallId);
					if (session.isVideo)
					{
						RKCloudLog.e(TAG, "-------------------------------report video init---------------------------------------------");
						//上报视频初始化完成事件
						AVManagerImpl.getInstance().sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_INIT, RKCloudAVErrorCode.AV_NO_REASON);
					}
				}
				break;
				case IAX_HANG_UP:
				{
					// A second hangup for a call that is already over is dropped, so no duplicate
					// log or callback.
					if(getState() == CallState.IDLE){
						RKCloudLog.w(TAG,"current call state was idle, so not process callfree");
						return ;
					}

					CallEvent event = new CallEvent();
					event.type = 12; // 设置挂断事件
					// The call-log switch below reads currentState after this dispatch, so
					// whatever state the handler leaves in place sets the log type.
					dispatchEvent(event);

					// A call log is written only when a status code above 0 was recorded and the
					// call was not answered on another platform.
					if (session.statusCode > 0 && session.statusCode != RKCloudAVErrorCode.AV_CALLEE_OTHER_PLATFORM_ANSWER)
					{
						RKCloudAVCallLog calllog = new RKCloudAVCallLog();
						calllog.realCallId = session.realCallId;
						calllog.number = session.number;
						calllog.isVideoCall = session.isVideo;
						calllog.start = session.startTime;
						// A state not listed, such as IDLE, leaves callType and duration at the
						// values RKCloudAVCallLog starts with.
						switch (currentState)
						{
							case TALKING:
							{
								calllog.callType = session.direction == 0 ? RKCloudAVCallLog.INCOMING_CALL : RKCloudAVCallLog.OUTGOING_CALL;
								// Rounded up to whole seconds. For example, answered 61.2 s before
								// hangup gives ceil(61.2) = 62; never answered (talkStartTime 0)
								// gives 0.
								calllog.duration = (session.talkStartTime > 0) ? (int) Math.ceil((System.currentTimeMillis() - session.talkStartTime) / 1000.0) : 0;
								calllog.realStart = session.talkStartTime;
							}
							break;
							case CALLED_PREPARE:
							case CALLED_CONNECTING:
							{
								calllog.callType = RKCloudAVCallLog.MISSED_CALL;
								calllog.duration = 0;
							}
							break;
							case CALLING_PREPARE:
							{
								calllog.callType = RKCloudAVCallLog.OUTGOING_CALL;
								calllog.duration = 0;
							}
						}

						RKCloudLog.d(TAG, "add log : " + calllog);
						boolean result = AVManagerImpl.getInstance().saveCallLog(calllog);
						RKCloudLog.i(TAG, "add calllog result : " + result);
					}

					/* 状态码大于0时上报状态 */

					if (AVManagerImpl.getInstance().stateCallBack != null && session.statusCode > 0)
					{
						AVManagerImpl.getInstance().stateCallBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, session.statusCode);
					}

					//挂断。
					AVManagerImpl.getInstance().resetCallState();
					// The reset runs before the switch to IDLE, so the next call starts from a
					// cleared AVManagerImpl state.
					setState(CallState.IDLE);
				}
				break;
				default:
					break;
			}

		}
		catch (Exception e)
		{
			// Any failure here, such as bad JSON, a missing cid or an exception from a handler,
			// ends the call: it reports a hangup with AV_CALL_OTHER_FAIL, resets and returns to
			// IDLE.
			RKCloudLog.d(TAG, "procesStateEvent--exception info=" + e.getMessage());
			AVManagerImpl.getInstance().sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
			AVManagerImpl.getInstance().resetCallState();
			setState(CallState.IDLE);
		}

		RKCloudLog.d(TAG, "----------procesStateEvent--end----------");
	}

	/** 通知事件IAX_CALLED */
	private static final int IAX_CALLED = 2;

	/** 通知事件IAX_ANSWER */
	private static final int IAX_ANSWER = 4;

	/** 通知事件IAX_HANG_UP */
	private static final int IAX_HANG_UP = 0;

	/**
	 * Filled once in the constructor and only read after that, by setState.
	 */
	private Map<CallState, CallStateHandler> handlers = new HashMap<CallState, CallStateHandler>();

	private ScheduledExecutorService scheduler;

	// 初始化时已经构建好
	private volatile CallState currentState;

	// 初始化时已经构建好
	private CallStateHandler currentHandler;

	private CallSession session;

	private EventDispatcher executor;

	private ZaldaViaJNI jni;

	/**
	 * The delay is in seconds. The returned future lets a handler cancel a pending timeout.
	 */
	public final ScheduledFuture<?> schedule(Runnable command, int delay)
	{
		return scheduler.schedule(command, delay, TimeUnit.SECONDS);
	}

	/*---------------------------------解析通知事件------------------------------------*/
	private static final String TAG = CallManager.class.getSimpleName();

	/***
	 * 处理注册返回结果 <br>
	 * <br>
	 * 1、创建注册通知事件并封装注册回调事件消息 <br>
	 * 2、分发事件
	 */
	private void processRegisterEvent(String eventStr)
	{
		RKCloudLog.d(TAG, "----------processRegisterEvent--begin----------");
		// Register replies are dropped while IDLE, because no call is waiting for them.
		if (CallState.IDLE == getState())
		{
			RKCloudLog.d(TAG, "processRegisterEvent--current call status has idle.");
			return;
		}

		RKCloudLog.d(TAG, "processRegisterEvent--eventstring=" + eventStr);

		// Event 10 goes to the current handler on every path past the id check. Its data is true
		// only when "reply" is 0; any other reply, bad JSON or a missing reply gives false.
		CallEvent event = new CallEvent();
		event.type = 10;

		try
		{
			JSONObject jsonEventObj = new JSONObject(eventStr);
			// optInt yields 0 when "id" is missing, so such an event passes only if registerId is
			// 0; after reset() registerId is -1.
			final int id = jsonEventObj.optInt("id");

            if(id != session.registerId){
                RKCloudLog.w(TAG, "recive register event, but register id not equals, recId : "+id + ", regId : "+session.registerId);
                return;
            }

			final int result = jsonEventObj.getInt("reply");
			RKCloudLog.d(TAG, "processRegisterEvent--register result=" + result);
			event.putData("key_register_event", result == 0);// 成功与失败
		}
		catch (Exception e)
		{
			RKCloudLog.w(TAG, "processRegisterEvent--exception info=" + e.getMessage());
			event.putData("key_register_event", false); // 失败
		}

		// 发送注册消息
		dispatchEvent(event);

		RKCloudLog.d(TAG, "----------processRegisterEvent--end----------");
	}
}
