/*
 * Builds HttpClient instances and turns a 200 response into a Result. parseResponse either stores
 * the body as a UTF-8 JSON string or streams it to request.filePath, reporting percentage progress
 * through the request's callback. consumeEntity releases an entity's stream and only logs a
 * failure.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Http客户端的创建与响应处理
 */
public final class HttpClients {
	private static final String TAG = HttpClients.class.getSimpleName();

	/**
	 * 创建Http客户端
	 *
	 * @param timeoutSeconds 读数据超时时间（秒）
	 */
	public static DefaultHttpClient createClient(int timeoutSeconds) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// The connect timeout is fixed at 10 s. Only the read timeout follows the argument, so 30
		// gives 30000 ms.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, timeoutSeconds * 1000);
		return client;
	}

	/** 释放响应实体 */
	public static void consumeEntity(HttpEntity entity) {
		try {
			EntityUtils.consume(entity);
		} catch (IOException e) {
			RKCloudLog.w(TAG, "consumeEntity--info=" + e.getMessage());
		}
	}

	/**
	 * 解析状态码为200的响应：文件请求把内容写入request.filePath并回调进度，其它请求保存返回的json
	 */
	public static Result parseResponse(Request request, HttpResponse httpResp) throws IOException {
		Result result = new Result(request.type);
		HttpEntity entity = httpResp.getEntity();
		ContentType contentType = ContentType.get(entity);
		// A FILE request answered with application/json is kept as JSON text, and no file is
		// written.
		boolean isJson = contentType != null && ContentType.APPLICATION_JSON.getMimeType().equals(contentType.getMimeType());
		if (Request.RequestType.FILE != request.requestType || isJson) {
			result.setJsonResult(EntityUtils.toString(entity, HTTP.UTF_8));
			return result;
		}

		File file = new File(request.filePath);
		// A bare file name has no parent, so mkdirs is skipped.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// This is negative when the length is unknown; the total > 0 check then suppresses all
		// progress callbacks.
		long total = entity.getContentLength();
		long written = 0;
		InputStream in = entity.getContent();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				written += len;
				if (total > 0 && request.mHttpCallback != null) {
					// The long math runs before the cast: 4096 of 8192 bytes gives 50. A 1 MB body
					// read in 8 KB chunks takes 128 reads but fires at most 100 callbacks, because
					// only changed values are sent.
					int value = (int) (written * 100 / total);
					if (value != request.processValue) {
						request.processValue = value;
						request.mHttpCallback.onThreadProgress(new Progress(request.type, request.requesterId, value));
					}
				}
			}
		} finally {
			// Both streams close in finally, so a failed read or write still releases the file,
			// and the IOException propagates to the caller.
			out.close();
			in.close();
		}
		result.file = file;
		// Result code 0 marks the file as fully written.
		result.setResultCode(0);
		return result;
	}
}
