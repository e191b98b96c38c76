/*
 * Routes requests from ApiClient to where they run. Ordinary requests go to the RequestExecutor
 * queue, message fetches go to MessageFetcher, and synchronous calls go straight to the executor's
 * performRequest. Cancel-by-tag and clear are delegated to the executor.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;

import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.message.MessageFetcher;

class RequestDispatcher {
	private static final String TAG = RequestDispatcher.class.getSimpleName();
	
    private static RequestDispatcher instance = null;
    /**
     * Only the context from the first call is used; later arguments are ignored.
     */
    public static RequestDispatcher getInstance(Context ctx) {
        if(instance == null) {
            instance = new RequestDispatcher(ctx);
        }

        return instance;
    }
	
	private RequestExecutor executor = null;
    private MessageFetcher requestStore = null;
    private HttpParamsHolder httpParamsHolder = HttpParamsHolder.getInstance();
	
    // ctx传的就是SdkSession.context
	private RequestDispatcher(Context ctx) {
		executor = RequestExecutor.getInstance(ctx);
        requestStore = MessageFetcher.getInstance(ctx); 
	}
	
    public final void clear(){
        executor.clear();
    }
    
    // 请求的取消
	public final void cancelByTag(String tag){
        executor.abortRequest(tag);
    }
	
    protected final void enqueueRequest(Request req) {
        // A null request is dropped without notice.
        if(req == null) {
            return;
        }
        
        executor.execute(req);// 进执行队列
    }
    
    protected final void storeRequest(Request req) {
        // The request is handed to MessageFetcher instead of the executor queue.
        requestStore.requestMessage(req);
    }
    
    /**
     * 同步执行一个Request
     * @param req
     * @return
     */
    public final Result executeSync(Request req){
    	return executor.performRequest(req);
    }
}
