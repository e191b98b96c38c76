/*
 * Singleton created on first use; its constructor loads the "rongkejni" native library, after
 * which the native methods become callable. Those methods cover initializing with a listener,
 * registering, dialing, answering, hanging up, sending text and setting the caller id. The
 * listener gets an integer event type and a string.
 */
package com.zaldavia.sipjni;

public class ZaldaViaSipJNI {
	private static ZaldaViaSipJNI instance = null;
	
	private ZaldaViaSipJNI()
	{
		System.loadLibrary("rongkejni");
	}
	
	/**
	 * Synchronized, so concurrent first calls create one instance and load the library once.
	 */
	public synchronized static ZaldaViaSipJNI getInstance()
	{
		if(null == instance)
			instance = new ZaldaViaSipJNI();
		return instance;
	}
	
	public interface StatusListener{	
		public enum  eventStatus{
			EVENT_REGISTRATION,//注册结果
		    EVENT_STATE,	//请求结果
		    EVENT_MESSAGE,
            EVENT_LOG   ,	//日志
            EVENT_CONTROL
		};
		public enum callType
		{
			OUTGOING_CALL,
			INCOMING_CALL,
			MISSED_CALL,
			REJECTED_CALL
		};

		/**
		 * The ordinals 0 to 4 match the state numbers that CallManagerImpl handles: free,
		 * outgoing, ringing, ringback and answered.
		 */
		public enum callStatus {
			CALL_FREE,              	
			CALL_OUTGOING,
			CALL_RINGING,	    	
			CALL_RINGBACK,                
			CALL_ANSWERED,         	
			CALL_REJECT,                  
			CALL_BYE,
			CALL_TIMEOUT,       	
		    CALL_REQ_FAILED,
		};

		public enum registrationResult{
			REGISTRATION_ACCEPT,	
			REGISTRATION_REJECT,   //注册失败
			REGISTRATION_TIMEOUT,
		};
		
		void onEvent(int type, String event);
	};
	
	public native int rk_initialize(StatusListener listener);
	public native int rk_uninitialize();
	public native int rk_register(String user, String password , int expires , String host , int port, int log_level);
	public native int rk_unregister(int regNo);
	public native int rk_dial(String destUid, String server, String callSignal, int limitStats);
	public native int rk_answer(int callNo, String sdp);
	public native int rk_hangup(int callNo);
	public native int rk_send_text(int callNo, String targetUid , String server, String content);
	public native int rk_set_callerid(String targetUid , String info);
}
