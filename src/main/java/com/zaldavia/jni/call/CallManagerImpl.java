/*
 * Singleton that receives native call events in onEvent, drops log events at once, and hands the
 * rest to workThread as Runnables. A registration event matching registerId sets the caller id,
 * marks media ready and is reported once. State events, matched on callNo, handle ringing (storing
 * remote SDP and the call id), answer (applying the SDP to the peer connection) and free
 * (unregistering, stopping SIP and closing the peer connection), then report to the listener. Call
 * messages are de-duplicated by their text and may switch audio on or off. All of these read and
 * write the inherited state record and lock it around peerClient.
 */
package com.zaldavia.jni.call;

import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.jni.call.CallState.CallRole;
import com.zaldavia.jni.call.CallState.ConnectionState;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;
import com.calvodor.log.CloudLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.rtc.client.PeerConnectionClient;
import org.webrtc.SessionDescription;

public final class CallManagerImpl extends CallManager{

	/**
	 * Created when the class loads, so both getters return the same object from the start.
	 */
	private static CallManagerImpl instance = new CallManagerImpl();

	private CallManagerImpl() {
		observer = new PeerObserver(this);
	}

	/**
	 * Returns the same object as getImpl, typed as ZaldaViaJNI.
	 */
	public static ZaldaViaJNI getInstance() {
		return instance;
	}

	public static CallManagerImpl getImpl() {
		return instance;
	}

	/**
	 * Non-null only while statistics are enabled.
	 */
	protected RKCallStatisticalCallBack statisticalCallBack;

	@Override
	public final void getStatisticalData(boolean enable, RKCallStatisticalCallBack callBack, long interval) {
		// Disabling clears the callback even when there is no peer client; without a client,
		// statistics are not switched on anywhere and only the callback is stored.
		if (enable) {
			statisticalCallBack = callBack;
		} else {
			statisticalCallBack = null;
		}

		if (state.peerClient != null) {
			state.peerClient.enableStatistics(enable, interval);
		}
	}

	@Override
	public final void onEvent(final int type, final String jsonEvent) {
		// Every event is logged here, log events included, before the filter below.
		CloudLogger.debug(logTag, "onEvent  type : " + type + ", jsonEvent : " + jsonEvent);
		// Log events return here without being queued.
		if (type == StatusListener.EventStatus.EVENT_LOG) {
			return;
		}

		workThread.execute(new Runnable() {
			@Override
			public void run() {
				switch (type) {
				case StatusListener.EventStatus.EVENT_REGISTRATION:{
					CloudLogger.info(logTag, "register eventJson = " + jsonEvent);
					// After the first accepted registration, any further registration event is
					// ignored.
					if(state.mediaReady) {
						CloudLogger.info(logTag, "recive register event, but processed....");
						return ;
					}

					try {
						JSONObject event = new JSONObject(jsonEvent);
						int regid = event.getInt("regid");
						// An event for another registration id is dropped and not reported.
						if(regid != state.registerId) {
							return ;
						}

						// The caller id is sent only when both the users and the name are
						// non-empty.
						if(!TextUtils.isEmpty(state.callerUsers) 
								&& !TextUtils.isEmpty(state.callerName)) {
							sipJni.rk_set_callerid(state.callerUsers, state.callerName);
						}	
						state.mediaReady = true;

						int res = event.getInt("state");

						// For regid 3 and state 0, the listener receives {"reply":0,"id":3}.
						JSONObject result = new JSONObject();
						result.put("reply", res);
						result.put("id", regid);

						listener.onEvent(StatusListener.EventStatus.EVENT_REGISTRATION, result.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return ;	
				}	

				case StatusListener.EventStatus.EVENT_STATE: {
					try {
						// The local variable state shadows the field, so in this case the call
						// record is reached only through CallManagerImpl.this.state.
						int veCallNo=-1,state=-1;

						JSONObject event = new JSONObject(jsonEvent);
						veCallNo = event.getInt("callNo");
						state = event.getInt("state");
						
						CloudLogger.error(logTag, "--------------------------callNo : " + veCallNo + ", state : " + state+"-------------------------------");
						// When this is false, the case handles the event but the listener is not
						// told.
						boolean send = true;

						JSONObject result = new JSONObject();
						switch (state) {
						case 0:{
							CloudLogger.error(logTag, "--------------------------------call_free--------------------------------"+jsonEvent);
							// A free event for some other call is ignored and nothing is reported.
							if(CallManagerImpl.this.state.callNo != veCallNo) {
								CloudLogger.warn(logTag, "reciver call free, but callNo not equals.");
								return ;
							}

							// The call number is cleared first, so the report below carries -1.
							CallManagerImpl.this.state.callNo = -1;

							if(CallManagerImpl.this.state.registerId>=0){
								sipJni.rk_unregister(CallManagerImpl.this.state.registerId);
								CallManagerImpl.this.state.registerId = -1;
							}
														
							uninitSip();
							
							send = false;	
							// peerClient is cleared under the lock so code holding the same lock
							// no longer sees the closing client; the free event is reported here
							// only when there was no client to close.
							synchronized (CallManagerImpl.this.state) {
								PeerConnectionClient peerConnectionClient = CallManagerImpl.this.state.peerClient;
								CloudLogger.error(logTag, "----------------------------------peerConnectionClient.close()---------------------------------------------");
								CallManagerImpl.this.state.peerClient = null;
								if(peerConnectionClient!=null)
								{	
									CallManagerImpl.this.state.connectionState = ConnectionState.STATE_CLOSING;
									CloudLogger.error(logTag, "----------------------------------peerConnectionClient.close()-----------------------22222222222----------------------");
									peerConnectionClient.close();
								} else {
									// no peer connection to close, so notify right away
									send = true;
								}
							}
							break;
						}

						case 1: {
							CloudLogger.error(logTag, "--------------------------------call_out_going--------------------------------"+jsonEvent);
							break;
						}

						case 4: {
							CloudLogger.error(logTag, "--------------------------------in_answer--------------------------------");
							if(CallManagerImpl.this.state.callNo != veCallNo) {
								CloudLogger.warn(logTag, "reciver in answer, but callNo not equals.");
								return ;
							}
							
							// The info is used as an answer SDP only when it starts with "v=" and
							// a peer client exists.
							String remoteSdp = event.optString("info", "");
							if(!TextUtils.isEmpty(remoteSdp) && remoteSdp.startsWith("v=")) {
								synchronized (CallManagerImpl.this.state) {
									PeerConnectionClient peerConnectionClient = CallManagerImpl.this.state.peerClient;
									if(peerConnectionClient != null) {
										CallManagerImpl.this.state.remoteSdp = remoteSdp;				
										peerConnectionClient.setRemoteDescription(new SessionDescription(
												SessionDescription.Type.ANSWER,
												remoteSdp));
									}
								}
							}
							
							// The first answer sets the role to ACTIVE and is reported; a repeated
							// answer while already ACTIVE is not reported.
							if(CallManagerImpl.this.state.callMode != CallRole.ACTIVE) {
								CallManagerImpl.this.state.callMode = CallRole.ACTIVE;
							} else {
								send = false;
							}
							break;
						}

						case 2:{
							CloudLogger.error(logTag, "--------------------------------call_ring--------------------------------");
							// A missing "info" key throws JSONException, which is caught and
							// logged below; an empty value returns with no report.
							String remoteSdp = event.getString("info");
							if(TextUtils.isEmpty(remoteSdp)) {
								return ;
							}

							// the last line may be "i=<json>" carrying the call id and the peer uid
							String [] sdps = remoteSdp.split("\r\n");
							// For a last line such as i={"cid":"c1","uid":"u9"}, splitting on "="
							// gives "i" and the JSON, so cid c1 goes into the result and u9 into
							// destUid; a line with any further "=" fails the length check and no
							// cid is added.
							String [] callIds = sdps[sdps.length - 1].split("=");
							if(callIds!=null && 2 == callIds.length && "i".equals(callIds[0])) {
								String callId = callIds[1];
								CloudLogger.info(logTag, "-------------callIdJson-Json----------------" + callId);
								JSONObject callIdJson = new JSONObject(callId);
								String mcid = callIdJson.optString("cid", "");
								CallManagerImpl.this.state.destUid=callIdJson.optString("uid", "");
								CloudLogger.info(logTag, "-------------callId----------------" + mcid);
								result.put("cid", mcid);
							}

							// Ringing takes the event's call number with no check, making it the
							// current call.
							CallManagerImpl.this.state.callNo = veCallNo;
							CallManagerImpl.this.state.remoteSdp = remoteSdp;

							CloudLogger.error(logTag, "--------------------------------call_ring------------------veCallNo--------------" + CallManagerImpl.this.state.callNo);
							break;
						}

						case 3: {
							CloudLogger.error(logTag, "--------------------------------call_ring_back--------------------------------"+jsonEvent);
							break;
						}
						
						default:
							CloudLogger.error(logTag, "--------------------------------call_other_event--------------------------------"+jsonEvent);
							break;
						}

						if(!send) {
							return ;
						}
						
						// For a ringing event on call 5 with cid c1, the listener receives
						// {"cid":"c1","activity":2,"callNo":5}.
						result.put("activity", state);
						result.put("callNo", CallManagerImpl.this.state.callNo);
						listener.onEvent(StatusListener.EventStatus.EVENT_STATE, result.toString());
					} catch (JSONException e) {
						CloudLogger.error(logTag, "parse error event = " + jsonEvent);
						e.printStackTrace();
					}

					return ;
				}	
				
				case StatusListener.EventStatus.EVENT_MESSAGE: {
					CloudLogger.info(logTag, "receive call message : " + jsonEvent);		
					try {
						JSONObject event = new JSONObject(jsonEvent);
						int callNo = event.getInt("callNo");
						String message = event.getString("info");
						// Duplicates are detected by the whole info text, so the same message
						// delivered twice is acted on only once.
						if(state.processedIds.contains(message)) {
							CloudLogger.warn(logTag, "reciver call message, but message was recived.");
							return ;
						}
						state.processedIds.add(message);

						// The info text is itself JSON; only type 1 is handled, and any other type
						// is ignored.
						event = new JSONObject(message);
						switch (event.getInt("type")) {
						case 1: {
							if(state.callNo != callNo) {
								CloudLogger.warn(logTag, "reciver call message, but callNo not equals.");
								return ;
							}

							int value = event.getInt("value");
							// Value 2 opens audio and 4 closes it; any other value is still
							// reported to the listener with no audio change.
							if(2 == value) {
								if(state.peerClient != null){
									state.peerClient.openAudio();
								}
							} else if(4 == value) {
								if(state.peerClient != null){
									state.peerClient.closeAudio();
								}
							}

							JSONObject result = new JSONObject();
							result.put("type", 1);
							result.put("value", value);
							result.put("callNo", state.callNo);

							listener.onEvent(StatusListener.EventStatus.EVENT_CONTROL, result.toString());
							break;
						}
						default:
							break;
						}	
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return ;
				}
				
				case StatusListener.EventStatus.EVENT_LOG: {
					return ;
				}
				
				case StatusListener.EventStatus.EVENT_CONTROL: {
					CloudLogger.error(logTag, "--------------------onRecive Control Event-----------------------" + jsonEvent);
					// Control events are passed on unchanged, and only when a listener is set.
					if(listener != null) {
						listener.onEvent(StatusListener.EventStatus.EVENT_CONTROL, jsonEvent);
					}
					return ;
				}
					
				default:
					if(listener != null) {
						listener.onEvent(type, jsonEvent);
					}

					return ;
				}
			}
		});

	}

}
