/*
 * Describes one asynchronous HTTP call: the host and url, the method (POST by default), the body
 * parameters or files, and the callback that receives the result and progress. Cancellation is a
 * volatile flag, so a cancel made on one thread is seen by the thread running the request.
 */
package com.calvodor.sdkbase;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * 异步Http请求
 */
public class Request {
	/** 请求方式 */
	public enum Method {
		GET, POST
	}

	/** 请求类别 */
	public enum RequestType {
		DEFAULT, MESSAGE, FILE
	}

	public int type;
	public HttpHost host;
	public String url;
	public Method method = Method.POST;
	public RequestType requestType = RequestType.DEFAULT;
	public HashMap<String, String> params;
	public HashMap<String, File> files;
	public String requesterId;
	public HttpCallback mHttpCallback;
	public String arg0;
	public String arg1;
	public Object obj;
	/** 下载文件的保存路径 */
	public String filePath;
	public long totalUploadFilesSize;
	/**
	 * Last download percentage reported; parseResponse compares new values against it, so each
	 * change fires only once.
	 */
	public int processValue;

	private volatile boolean canceled = false;

	public Request(int type, HttpHost host, String url) {
		this.type = type;
		this.host = host;
		this.url = url;
	}

	public void cancelRequest() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
