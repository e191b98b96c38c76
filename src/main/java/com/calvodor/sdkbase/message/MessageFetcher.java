/*
 * Fetches pending messages from the server by HTTP POST on a worker thread, adapts how many rows
 * it asks for, and hands received messages to per-type callbacks on a separate dispatch thread.
 * requestMessage starts at most one FetchTask at a time, guarded by the fetching flag.
 * performRequest sends the request, turns the outcome into a result code, and then either saves
 * the messages or backs off. saveMessages groups messages by ptype, records and acknowledges the
 * highest serial, and queues the group on messageQueue, which DispatchThread drains. The instance
 * is a lazily created singleton whose constructor starts the dispatch thread.
 */
package com.calvodor.sdkbase.message;

import android.content.Context;

import com.calvodor.sdkbase.http.HttpParamsHolder;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.ResponseCode;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.concurrent.ConcurrencyLimiter;
import com.calvodor.sdkbase.http.HttpClients;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageFetcher {
	private String tag = getClass().getSimpleName();
	private static MessageFetcher instance = null;
	private Context context;
	/**
	 * Acquired for the whole of a fetch in FetchTask.run and released in its finally block.
	 */
	private ConcurrencyLimiter wakeLock;
    private DispatchThread dispatchThread;
    /**
     * Unbounded hand-off: the fetch thread adds one ptype-to-JSON-strings map per response in
     * saveMessages, and DispatchThread takes them off.
     */
    private final LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>> messageQueue = new LinkedBlockingQueue<>(); //待分发消息队列
	
    // 最近请求在变化范围内连续N次成功，认为可以加大请求量，加正向反馈
    private int messagePow = 8;
	/**
	 * Counts consecutive successful fetches. On the fourth in a row it restarts and messagePow
	 * grows by one, capped at 8. retryCount counts the failures retried while messagePow is
	 * already 0.
	 */
	private int successStreak = 0;
	private int retryCount = 0;
	
	/**
	 * Set while a FetchTask thread runs, so that requestMessage does not start a second one. It is
	 * read and written only through the synchronized accessors.
	 */
	private boolean fetching = false;
	
	private synchronized boolean isFetching() {
	    return fetching;
    }
	
	private synchronized void setFetching(boolean fetching) {
	    this.fetching = fetching;
    }
	
	class FetchTask implements Runnable {
	    private Request request;
	    
	    public FetchTask(Request request) {
	        this.request = request;
        }
	    
	    /**
	     * Requests arriving during this task only bump requestCount, so the counter is cleared
	     * before the request and checked afterwards. A nonzero value means at least one request
	     * was coalesced, and a single fetchMessages call stands in for all of them. fetching is
	     * cleared first, so any requestMessage call from that point on starts a new task.
	     */
	    public final void run() {
	        // Both early returns clear fetching; otherwise isFetching would stay true and
	        // requestMessage would never start another task.
	        if (request == null) {
	            RKCloudLog.e(tag, "getMessage request is null.");
	            setFetching(false);
	            return;
	        }

	        if (request.host == null) {
	            RKCloudLog.e(tag, "getMessage request.host is null.");
	            setFetching(false);
	            return;
	        }
	        
	        RKCloudLog.d("DoRquestThread", String.format("start new DoRquestThread url=%s", (request.host.getHostName() + request.url)));
	        
	        wakeLock.acquire();

	        try {
	            requestCount.set(0);
	            performRequest(request);
	            setFetching(false);
	            
	            if ((requestCount.get() > 0) && (SdkSession.apiClient != null)) {
	                SdkSession.apiClient.fetchMessages();
	            }
	        } finally {
	            wakeLock.release();
	        }
	    }
	}
	
	private MessageFetcher(Context context) {
		this.context = context;
		wakeLock = new ConcurrencyLimiter(context);
		dispatchThread = new DispatchThread();
		dispatchThread.start();
	}

	/**
	 * Creates the instance on the first call and keeps that first context; later calls ignore
	 * their argument.
	 */
	public static MessageFetcher getInstance(Context context) {
		if (null == instance) {
			instance = new MessageFetcher(context);
		}
		return instance;
	}

	private AtomicInteger requestCount = new AtomicInteger(0);
	
	/**
	 * Rows requested per fetch, as a power of two: messagePow 8 gives 256 and 0 gives 1.
	 */
	public final int getFetchLimit() {
		return (int) Math.pow(2, messagePow);
	}
	
	/**
	 * if multiple request, will in turn
	 */
	public final synchronized void requestMessage(final Request request) {
        // Counted even when a fetch is already running. FetchTask clears it before its request and
        // treats any later increment as a reason for one follow-up fetch.
        requestCount.incrementAndGet();

        if (!isFetching()) {
            setFetching(true);
            
            Thread getMessageThread = new Thread(new FetchTask(request));
            getMessageThread.setName("fetch_message_thread");
            getMessageThread.start();
        }
	}
	
	/**
	 * 分发函数
	 * @param msgs 消息列表
	 * @return 返回maxSerial
	 */
	private synchronized long saveMessages(List<JSONObject> msgs) {
		// Example: messages with sl/ptype of 5/1, 7/2 and 6/1 give {1: [first, third], 2:
		// [second]} and maxSerial 7. The value 7 is stored only if it is above the stored one, but
		// it is acknowledged either way. A message with a missing or non-numeric sl or ptype is
		// left out of the map, though a valid sl read before a bad ptype still counts toward
		// maxSerial.
		long storeSerial = SdkSession.storage.getLong("key_max_message_id", 0);

		long maxSerial = 0;
		long serial;
        HashMap<Integer, ArrayList<String>> messages = new HashMap<>();
		for (JSONObject json : msgs) {
			try {
				serial = Long.parseLong(json.getString("sl"));
				if (serial > maxSerial) {
					maxSerial = serial;
				}

				// 消息按ptype分类保存
				int ptype = Integer.parseInt(json.getString("ptype"));
				ArrayList<String> temp = messages.get(ptype);
				if (temp == null) {
					temp = new ArrayList<String>();
					messages.put(ptype, temp);
				}

				temp.add(json.toString());
			} catch (JSONException e) {
			    e.printStackTrace();
			} catch (NumberFormatException e) {
			    e.printStackTrace();
			}
		}

		if (messages.size() > 0) {
			RKCloudLog.d(tag, "have new message to add queue");
			messageQueue.add(messages);
		}

		if (0 != maxSerial) {
			if (storeSerial < maxSerial) {
				RKCloudLog.d(tag, "mMsgMaxSerialNum < maxSerial:maxSerial="	+ maxSerial);
				SdkSession.storage.putLong("key_max_message_id", maxSerial);

			}
			
			// 确认已收到的最大序号
			SdkSession.apiClient.ackMessage(maxSerial);
			RKCloudLog.d(tag, "ackMessage serial=" + maxSerial);
		} else {
			RKCloudLog.d(tag, "ackMessage serial= 0 ");
		}
		
		return maxSerial;
	}
	
	/**
	 * Maps the HTTP status to a result code. 200 stores the UTF-8 body as the JSON result, and a
	 * failure reading that body gives 3. 404 gives 4, and every other status gives 1.
	 */
	private Result processHttpResponse(Request request, HttpResponse httpResponse) {
		Result result = new Result(request.type);

		// 获取包头信息
		StatusLine line = httpResponse.getStatusLine();
		int statusCode = line.getStatusCode();
		
		// 获取数据包实体信息
		if (HttpStatus.SC_OK == statusCode) {
			String strResult;

			try {
				strResult = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				RKCloudLog.i(tag, request.url + " : " + strResult);
				
				result.setJsonResult(strResult);
			} catch (UnsupportedEncodingException e) {
				RKCloudLog.e(tag, "processHttpResponse -- UnsupportedEncodingException info="
						+ e.getMessage());
				result.setResultCode(3);
			} catch (IllegalStateException e) {
				RKCloudLog.e(tag, "processHttpResponse -- IllegalStateException info="
						+ e.getMessage());
				result.setResultCode(3);
			} catch (IOException e) {
				result.setResultCode(3);
				RKCloudLog.e(tag, "processHttpResponse -- IOException info="
						+ e.getMessage());
			}
		} else if (HttpStatus.SC_NOT_FOUND == statusCode) {
			result.setResultCode(4);
		} else {
			result.setResultCode(1);
		}
		
		RKCloudLog.d(tag, String.format("%s/result=%s",
				result.type, result.getResultCode()));
		
		return result;
	}
	
	private void performRequest(Request request) {
		// Only POST is sent; any other method leaves this freshly built result as it is and goes
		// straight to the analysis below. Caught exceptions become codes: protocol and
		// number-format errors give 2, and I/O or any other exception gives 1.
		Result result = new Result(request.type);
		HttpResponse httpResp = null;

		try {
		    RKCloudLog.d(tag, request.url + "/Host=" + request.host.toHostString());

			if (request.method == Request.Method.POST) {
				HttpPost httpMethod;
				httpMethod = new HttpPost(request.url);
				
				HttpParams httpParams = HttpParamsHolder.getInstance().getHttpParams();
				// Timeouts are 15 s for reads and 10 s for connecting. They are set on the
				// parameter object from HttpParamsHolder before it is attached.
				HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);
				HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
				httpMethod.setParams(httpParams);
				
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

				for (String key : request.params.keySet()) {
					String strParam = request.params.get(key);
					
					RKCloudLog.d(tag, request.url + "/" + key + ":" + strParam);
					paramsList.add(new BasicNameValuePair(key, strParam));
				}

				httpMethod.setEntity(new UrlEncodedFormEntity(paramsList, HTTP.UTF_8));
				
				httpResp = HttpClients.createClient(15).execute(request.host, httpMethod);
				
				RKCloudLog.d(tag, "httpResp.getStatusLine=" + httpResp.getStatusLine());
				result = processHttpResponse(request, httpResp);
			}
		} catch (ClientProtocolException e) {
			RKCloudLog.w(tag, "ClientProtocolException -- info=" + e.toString());
			result.setResultCode(2);
		} catch (IOException e) {
			RKCloudLog.w(tag, "IOException -- info=" + e.toString());
			RKCloudLog.w(tag, String.format("API = %s", request.url));
			result.setResultCode(1);
		} catch (NumberFormatException e) {
			RKCloudLog.w(tag, "NumberFormatException -- info=" + e.toString());
			result.setResultCode(2);
		} catch (Exception e) {
			RKCloudLog.w(tag, "Exception -- info=" + e.toString());
			result.setResultCode(1);
		}finally{
		    // Runs after success and after every caught exception, so whenever a response arrived
		    // its entity is passed to consumeEntity.
		    if(httpResp != null){
		        RKCloudLog.d(tag, "close http entity");
		        HttpClients.consumeEntity(httpResp.getEntity());
		    }
		}
		
		// 获取异步请求带来的一些信息
		result.requesterId = request.requesterId;
		result.arg0 = request.arg0;
		result.arg1 = request.arg1;
		result.obj = request.obj;

		// 结果码为1011或1999时，按帐号异常处理
		if (result.getResultCode() == ResponseCode.INVALID_SESSION || result.getResultCode() == ResponseCode.BANNED_USER) {
			SdkSession.handleFatalError(result.getResultCode());
		}
		
		// The code below may call apiClient.fetchMessages or ackMessage, so all of it is skipped
		// when apiClient is null, and the pacing counters stay untouched.
		if (null == SdkSession.apiClient) {
			return;
		}

		// 结果为成功时，进一步分析
		if (result.getResultCode() == 0) {
			RKCloudLog.d(tag, "get message sucess, reason="	+ result.getResultCode());
			retryCount = 0;
			successStreak ++;
			// Example: starting at messagePow 5, the fourth success in a row raises it to 6 and
			// restarts the count. At 8 the count still restarts but the power stays.
			if (successStreak > 3) {
				successStreak = 0;
				// 往回升
				if (messagePow < 8) {
					messagePow++;
				}
				RKCloudLog.d(tag, "get message messageRows=" + messagePow);
			}

			try {
				// The expected body is {"result": {"msg": [...], "hasmsg": n}}. hasmsg is read
				// before anything is saved, so a missing or non-integer hasmsg throws and the
				// whole batch is dropped unsaved. The JSONException then falls through to the
				// failure section, where code 0 only resets successStreak.
				JSONObject jsonObj = new JSONObject(result.getJsonResult());
				JSONObject jsonRes = jsonObj.getJSONObject("result");
				JSONArray msgs = jsonRes.optJSONArray("msg");
				
				int hasmsg = jsonRes.getInt("hasmsg");
				if (msgs != null && msgs.length() > 0) {
					int length = msgs.length();
					RKCloudLog.d(tag, "get message sucess, message count=" + length);
					
					List<JSONObject> msgList = new ArrayList<JSONObject>(length);
					for (int i = 0; i < length; i++) {
						msgList.add(msgs.getJSONObject(i));
					}

					long maxSerial = saveMessages(msgList);
					RKCloudLog.d(tag, "maxSerial = " + maxSerial);
				} else {
					RKCloudLog.d(tag, "get message sucess, but get no message.");
				}

				// A positive hasmsg means more messages are waiting, so another fetch is requested
				// at once.
				if (hasmsg > 0) {
					SdkSession.apiClient.fetchMessages();
				}

				return;
			} catch (JSONException ex) {
			    ex.printStackTrace();
			}
		}

		// 失败时往下退一级
		successStreak = 0;
		// Only codes 1, 2 and 3 back off; code 4 (HTTP 404) and other codes only lose the success
		// streak. Example: from 8 the power drops straight to 0 (one row), and from 5 it drops to
		// 4. At 0, three retries are made, and the fourth failure at 0 resets the counters without
		// fetching again.
		if (result.getResultCode() == 2
				|| result.getResultCode() == 1
				|| result.getResultCode() == 3) {
			RKCloudLog.d(tag, "get message fail, reason=" + result.getResultCode());
			// 还没下降，则往下降
			if (messagePow == 8) {
				messagePow = 0;
				RKCloudLog.d(tag, "getMessagePow = " + messagePow);

				SdkSession.apiClient.fetchMessages();
			} else if (messagePow != 0) {
				messagePow--;
				RKCloudLog.d(tag, "get message messageRows=" + messagePow);

				SdkSession.apiClient.fetchMessages();
			} else if (retryCount < 3) {
				RKCloudLog.d(tag, "get message retry times < 3 do retry get message.");
				retryCount++;
				
				SdkSession.apiClient.fetchMessages();
			} else {
				RKCloudLog.d(tag, "get message retry times > 3 reset all params.");
				retryCount = 0;
				messagePow = 0;
				successStreak = 0;
			}
		}
	}
	
	/**
	 * Runs until interrupted, waiting on messageQueue and passing each ptype's JSON strings to the
	 * callback registered for that ptype in SdkSession.getCallbacks(). Ptypes without a callback
	 * are dropped. An interrupt while waiting ends the loop through the caught
	 * InterruptedException.
	 */
	private final class DispatchThread extends Thread {
	    
	    DispatchThread() {
	        super("DispatchMessageThread");
	    }
	    
	    public final void run() {
	        super.run();
	        try {
	            while (!this.isInterrupted()) {
	                HashMap<Integer, ArrayList<String>> message = messageQueue.poll(5000, TimeUnit.SECONDS);
	                if (message != null) {
	                    RKCloudLog.d(tag, "have new message to dispatch");
	                    
	                    for(Map.Entry<Integer, ArrayList<String>> entry : message.entrySet()) {
	                        int ptype = entry.getKey();
	                        ArrayList<String> msgs = entry.getValue();
	                        
	                        HashMap<Integer, RKCloud.MessageCallBack> callbackMap = SdkSession.getCallbacks();
	                        if( callbackMap.get(ptype) != null ){
	                        	callbackMap.get(ptype).onMessageReceive(msgs);  
	                        }
	                    }
	                }
	            }
	        } catch (InterruptedException e) {
	            RKCloudLog.e(tag, e.toString());
	        }
	    }
	}
}
