/*
 * Runs SDK HTTP requests in the background: execute drops a request whose requester id is already
 * queued or in flight, otherwise queues it, and one dispatch thread hands queued requests to a
 * pool of three workers. Each worker waits on a shared concurrency limiter, builds a GET or a form
 * or multipart POST, and records it by requester id so abortRequest can stop it. It then turns the
 * HTTP status and body into a Result with a numeric result code. Canceled requests get no
 * callback, and session-invalid or banned codes go to SdkSession instead of the request's
 * callback. performRequest runs the same pipeline on the caller's thread and returns the Result.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.ResponseCode;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.concurrent.ConcurrencyLimiter;
import com.calvodor.sdkbase.message.SdkSession;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * 多线程
 */
final class RequestExecutor {
	/**
	 * Private so the single instance comes only from getInstance. The dispatch thread starts here,
	 * so requests put by execute begin flowing right away.
	 */
	private RequestExecutor(Context context) {
		mContext = context;
		// The limiter is shared by every worker; RequestTask acquires it before any network work
		// and releases it in finally.
		requestLimiter = new ConcurrencyLimiter(context);

		// This shared client is used only for GET; each POST creates its own client in
		// processRequest.
		httpClient = HttpClients.createClient(120);
		dispatchThread = new DispatchThread();
		dispatchThread.start();
	}

	/**客户端上下文**/
	private Context mContext;
	/**
	 * Created lazily by getInstance; once it exists, later Context arguments are ignored.
	 */
	private static RequestExecutor instance = null;
	
	/**
	 * Unbounded queue filled by execute and drained only by DispatchThread.
	 */
	private final LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<Request>();
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private DefaultHttpClient httpClient = null;
	private DispatchThread dispatchThread;
	private ConcurrencyLimiter requestLimiter;

	/**
	 * Maps requester id to the HTTP request currently executing, guarded by this executor's
	 * monitor through the synchronized add, remove and abort methods; an entry is added just
	 * before the call is sent and removed after the response is handled.
	 */
	private HashMap<String, HttpRequestBase> activeRequests = new HashMap<String, HttpRequestBase>();

	public static RequestExecutor getInstance(Context context) {
		if (instance == null) {
			instance = new RequestExecutor(context);
		}
		return instance;
	}

	/**
	 * Removing the entry first means the later removeRequest in processRequest finds nothing; a
	 * request still waiting in the queue has no entry yet, so aborting it here has no effect and
	 * it still runs.
	 */
	public synchronized void abortRequest(String requestId) {
		HttpRequestBase htb = activeRequests.remove(requestId);

		RKCloudLog.d("SynRequest", "abortRequest--" + "requestId=" + requestId);

		if (htb != null) {
			if (!htb.isAborted()) {
				RKCloudLog.d("SynRequest", "abortRequest--call htb.abort()");
				htb.abort();
			}
		}
	}

	private synchronized void removeRequest(String key) {
		if (key != null) {
			RKCloudLog.d("SynRequest", "removeRequest--" + "requestId=" + key);
			activeRequests.remove(key);
		}
	}

	/**
	 * Null ids are skipped, so a request without a requester id is never tracked and cannot be
	 * aborted.
	 */
	private synchronized void addRequest(String key, HttpRequestBase value) {
		if (key != null) {
			RKCloudLog.d("SynRequest", "addRequest--" + "requestId=" + key);
			activeRequests.put(key, value);
		}
	}
	
	private final class DispatchThread extends Thread {

		DispatchThread() {
			super("SynHTTPRequestThread");
		}

		@Override
		public void run() {
			super.run();
			try {
				while (!isInterrupted()) {
					// The 30-second timeout only wakes the loop to recheck the interrupt flag
					// while the queue is idle; an interrupt during the wait throws and ends the
					// thread through the catch below.
					Request pollRequest = requestQueue.poll(30, TimeUnit.SECONDS);
					if (pollRequest != null) {
						// For message fetches, every other queued request of the same type is
						// dropped, so a burst of fetch requests collapses into the one just
						// polled.
						if (Request.RequestType.MESSAGE == pollRequest.requestType) {
                            RKCloudLog.w("SynRequest",  "SendRequestThread--run--remove more request,type=" + pollRequest.type);
							removeMoreGetMessageRequests(pollRequest.type);
						}
						// Execute the command
						executorService.submit(new RequestTask(pollRequest));
					}
				}
			} catch (InterruptedException e) {
                RKCloudLog.w("SynRequest",  "SendRequestThread--run--exception info=" + e.getMessage());
			}
		}
	}

    /**
     * 清空队列
     */
    public void clear(){
        // Only queued requests are dropped; requests already handed to the pool keep running and
        // still call back.
        requestQueue.clear();
    }

	public synchronized void execute(Request request) {
        RKCloudLog.d("SynRequest", "execute--begin ");
        RKCloudLog.d("SynRequest", String.format("execute--requestBufferSize=%s, requestId=%s", requestQueue.size(), request.requesterId));

        try {
            // Deduplication is by requester id: a request whose id matches one waiting in the
            // queue or one currently executing is dropped with no callback.
            if (hasRequest(request.requesterId) || activeRequests.containsKey(request.requesterId)) {
                RKCloudLog.w("SynRequest",  "execute--request has been exist, so ignore this request.");
                return;
            }

            requestQueue.put(request);
        } catch (InterruptedException e) {
            // If put is interrupted the request is not queued and the caller is not told; only the
            // dispatch thread's state is logged.
            RKCloudLog.w("SynRequest",
                    String.format("execute--exception info--thread id:%s, thread running:%s, thread state:%s",
                            dispatchThread.getId(), dispatchThread.isAlive(), dispatchThread.getState()));
            RKCloudLog.w("SynRequest", "thread id = " + dispatchThread.getId());
        }
    }

    /**
     * This is synchronized on the executor like execute, so no request can be added while the
     * queue is being scanned.
     */
    private synchronized void removeMoreGetMessageRequests(int type) {
        Iterator<Request> iterator = requestQueue.iterator();
        Request curRequest;
        while (iterator.hasNext()) {
            curRequest = iterator.next();
            // Matches on type, not requesterId, so queued requests with other ids are removed too.
            if (curRequest != null && type == curRequest.type) {
                RKCloudLog.d("SynRequest",  "removeMoreGetMessageRequest--remove more getMessage rquest.");
                iterator.remove();
            }
        }
    }

    private synchronized boolean hasRequest(String requestId) {
        // Null or empty ids never match, so such requests are never treated as duplicates of
        // queued ones.
        if (TextUtils.isEmpty(requestId)) {
            return false;
        }

        Iterator<Request> iterator = requestQueue.iterator();
        Request curRequest;
        while (iterator.hasNext()) {
            curRequest = iterator.next();
            if (curRequest != null && requestId.equals(curRequest.requesterId)) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param pollRequest 请求
     * @return 返回的结果集
     */
	public final Result performRequest(Request pollRequest){
		// Synchronous path: unlike RequestTask it bypasses the queue, the limiter and the
		// duplicate check, and calls no callback.
		Result rk_http_response = new Result(pollRequest.type);

		// 1、处理请求
		rk_http_response = processRequest(pollRequest, rk_http_response);

		// 2、判断是否被取消
		if (pollRequest.isCanceled()) {
            RKCloudLog.w("SynRequest", "processRequest--the request was canceled , url = " + pollRequest.url);
			// A canceled request yields null rather than a Result, so callers must check for it.
			return null;
		}

        //验证被踢下线情况
        int errorCode = rk_http_response.getResultCode();
        if(errorCode == ResponseCode.INVALID_SESSION || errorCode == ResponseCode.BANNED_USER){
            // Unlike RequestTask, the Result is still returned after a fatal session error has
            // been handled.
            SdkSession.handleFatalError(errorCode);
        }

		// 3、将id以及请求中的携带的数据包赋值
		rk_http_response.requesterId = pollRequest.requesterId;
		rk_http_response.arg0 = pollRequest.arg0;
		rk_http_response.arg1 = pollRequest.arg1;
		rk_http_response.obj = pollRequest.obj;

		return rk_http_response;
	}

	/**
	 * http/https 请求任务对象. 处理从应用获取的请求
     *
     * 1、判断并添加请求；
     * 2、确定传输参数为流或列表；
     * 3、进行http连接；
     * 4、接收并处理服务器返回的数据；
     * 5、根据返回的错误值构造返回结果集；
     * 6、执行回调通知UI数据；
	 */
	final class RequestTask implements Runnable {
		private Request request;

		public RequestTask(Request request) {
			this.request = request;
		}

		@Override
		public void run() {
			RKCloudLog.d("SynRequest",
					String.format("DoRquestThread--run--start new DoRquestThread url=%s",
							request.host.getHostName() + request.url));

            // Blocks this pool thread until the limiter admits it; taken outside the try so the
            // finally only releases what was acquired.
            requestLimiter.acquire();
			try{
				Result rk_http_response = new Result(request.type);
				// 1、处理请求
				rk_http_response = processRequest(request, rk_http_response);

				// 2、判断是否被取消
				if (request.isCanceled()) {
                    RKCloudLog.w("SynRequest", "processRequest--the request was canceled , url = " + request.url);
					// The finally still releases the limiter on this early return.
					return;
				}

				// 3、将id以及请求中的携带的数据包赋值
				rk_http_response.requesterId = request.requesterId;
				rk_http_response.arg0 = request.arg0;
				rk_http_response.arg1 = request.arg1;
				rk_http_response.obj = request.obj;

                //验证被踢下线情况
                int errorCode = rk_http_response.getResultCode();
                if(errorCode == ResponseCode.INVALID_SESSION || errorCode == ResponseCode.BANNED_USER){
                    // The request's callback never sees these two codes.
                    SdkSession.handleFatalError(errorCode);
                    return;
                }

				// 4、回调返回结果
				request.mHttpCallback.onThreadResponse(rk_http_response);
			}finally {
                requestLimiter.release();
            }
		}
	}

	/**
	 * 处理请求：提交表单参数或以分块方式上传文件，上传文件时回调上传进度，并将服务器返回的数据转换为结果集。
	 * 
	 * @param request 请求业务实体
	 * @param response 返回数据实体
	 */
    private Result processRequest(Request request, Result response) {
        HttpResponse httpResp = null;
        try {
            RKCloudLog.d("SynRequest", String.format("processRequest--url:%s%s",
                    request.host.toHostString(), request.url));

            if (request.method == Request.Method.POST) {
                HttpPost htb = new HttpPost(request.url);
                // 设置超时时间
                HttpParams httpParams = HttpParamsHolder.getInstance().getHttpParams();
                HttpConnectionParams.setSoTimeout(httpParams, 120000);// socket传输数据的超时时间
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);// 设置连接主机socket超时时间，
                htb.setParams(httpParams);

                // 如果不存在文件则直接提交表单参数
                if (request.files == null || request.files.size() == 0) {
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    for (String key : request.params.keySet()) {
                        String value = request.params.get(key);
                        RKCloudLog.d("SynRequest", String.format("processRequest--%s/%s:%s", request.url, key, value));

                        BasicNameValuePair pair = new BasicNameValuePair(key, value);
                        params.add(pair);
                    }

                    htb.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                }
                // 包含文件封装则进行,进行上传文件相应的
                else {
                    // Reset before the listener exists and replaced below by the entity's content
                    // length, which the listener divides by.
                    request.totalUploadFilesSize = 0;
                    ProgressListener listener = new ProgressListener() {
                        @Override
                        public void onProgress(long transferredBytes) {
                            if (request.mHttpCallback != null) {
                                // Example: with a total of 2000 and 500 bytes transferred,
                                // 500*100/2000 gives 25; values above 100 are clamped, and a
                                // progress callback fires only when the percentage differs from
                                // the one stored in request.processValue.
                                int tempProcessValue = (int) Math.floor(transferredBytes * 100
                                        / request.totalUploadFilesSize);

                                int newProcessValue = tempProcessValue > 100 ? 100 : tempProcessValue;
                                if (newProcessValue != request.processValue) {
                                    request.processValue = newProcessValue;
                                    request.mHttpCallback.onThreadProgress(new Progress(request.type,
                                            request.requesterId, newProcessValue));
                                }
                            }
                        }
                    };

                    MultipartUploadEntity multipartEntity = new MultipartUploadEntity(listener);

                    // 先加入其他数据
                    for (String key : request.params.keySet()) {
                        String value = request.params.get(key);
                        RKCloudLog.d("SynRequest", String.format("processRequest--%s/%s:%s", request.url, key, value));
                        multipartEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
                    }

                    // 后添加文件
                    for (String key : request.files.keySet()) {
                        File file = request.files.get(key);
                        multipartEntity.addPart(key, new FileBody(file));
                    }

                    // 文件总大小及相应的累加
                    request.totalUploadFilesSize = multipartEntity.getContentLength();
                    RKCloudLog.d("SynRequest",
                            String.format("processRequest--totalFileSize=%s", request.totalUploadFilesSize));

                    // 为request设置对应的entity请求类型
                    htb.setEntity(multipartEntity);
                }

                // Registered before execute so abortRequest can reach it while the call blocks.
                addRequest(request.requesterId, htb);

                // POST uses a fresh client on every call, while GET uses the shared httpClient.
                httpResp = HttpClients.createClient(120).execute(request.host, htb);

                RKCloudLog.d("SynRequest", "processRequest--httpResp.getStatusLine=" + httpResp.getStatusLine());

                // 对返回的结果集进行处理
                response = processHttpResponse(request, httpResp);

            } else if (request.method == Request.Method.GET) {
                HttpGet htb = new HttpGet(request.url);

                addRequest(request.requesterId, htb);

                httpResp = httpClient.execute(request.host, htb);

                // 对返回的结果集进行处理
                response = processHttpResponse(request, httpResp);
            }

        } catch (ClientProtocolException e) {
            RKCloudLog.w("SynRequest", "processRequest--ClientProtocolException info=" + e.getMessage());
            response = new Result(request.type);
            // Result codes set here are 2 for protocol or number-format errors and 1 for any other
            // exception; processHttpResponse uses 3, 4, 5 and 1 for HTTP outcomes.
            response.setResultCode(2);
        } catch (NumberFormatException e) {
            RKCloudLog.w("SynRequest", "processRequest--NumberFormatException info=" + e.getMessage());
            response = new Result(request.type);
            response.setResultCode(2);
        } catch (Exception e) {
            RKCloudLog.w("SynRequest", "processRequest--Exception info=" + e.getMessage());

            response = new Result(request.type);
            response.setResultCode(1);
        } finally {
            if (httpResp != null) {
                RKCloudLog.d("SynRequest", "processRequest--close http entity");
                // Runs whenever a response was received, on both success and error paths, so its
                // entity is handled before returning.
                HttpClients.consumeEntity(httpResp.getEntity());
            }
        }

        // 移除请求
        removeRequest(request.requesterId);

        // A method other than POST or GET reaches here with the Result passed in left unchanged.
        return response;
    }

	/**
	 * 根据http状态码构造结果集，状态码为200时解析返回的数据。
	 * 
	 * @param request 请求task
	 * @param httpResp http响应
	 * @return 封装后的响应实体
	 */
	private static Result processHttpResponse(Request request, HttpResponse httpResp) {

		// 封装返回实体
        Result response = new Result(request.type);

        int status_code = httpResp.getStatusLine().getStatusCode();

		// The remote server has successfully processed the request and returned
		// a representation of the requested resource!
		if (HttpStatus.SC_OK == status_code) {
			try {
				response = HttpClients.parseResponse(request, httpResp);
			}
			catch (Exception e) {
                // On a parse failure the fresh Result made above gets code 3, since the assignment
                // never happened.
                response.setResultCode(3);
                RKCloudLog.w("SynRequest", "processHttpResponse -- Exception info=" + e.getMessage());
			}
		}
		// The server, or proxy, has not found anything matching the Request-URI
        else if (HttpStatus.SC_NOT_FOUND == status_code) {
            response.setResultCode(4);
        }
		// 请求超时（408）
        else if (HttpStatus.SC_REQUEST_TIMEOUT == status_code) {
            response.setResultCode(5);
        }
        else {
            // Any other status, including other 2xx codes, maps to 1, the same code as an
            // unexpected exception.
            response.setResultCode(1);
        }

        RKCloudLog.d("SynRequest", String.format("processHttpResponse--%s/result recode=%s", response.type, response.getResultCode()));

        // 返回响应实体
        return response;
    }
}
