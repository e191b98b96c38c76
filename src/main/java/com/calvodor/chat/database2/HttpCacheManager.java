/*
 * Persists outgoing Request objects as rows and drains them from a worker thread that lives
 * between start and stop. sendRequest inserts a row and wakes the worker. The worker repeatedly
 * loads the oldest row, rebuilds its Request and sends it through RKCloud.directChatRequest.
 * Depending on the result it deletes the row, increments the row's stored count, or leaves the row
 * as it is for a later try. Calls made before start or after stop have no worker, so their
 * requests are never written.
 */
package com.calvodor.chat.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.chat.database.SqliteHttpRequestDao;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues outgoing requests in the rkcloud_chat_http table and sends them one at a time, oldest
 * first, on one background thread. A row is removed only after success, after too many
 * non-network failures, or when its stored parameters cannot be read.
 */
public final class HttpCacheManager {

    private String              tag         = getClass().getSimpleName();

    /** 发送消息的处理线程 */
    private SendThread          sendThread;

    /**
     * 设置发送请求需要存入的库
     * 
     * @param database 需要存入的库
     */
    public synchronized final void start(SQLiteDatabase database) {
        // The previous worker is interrupted first, so only the newest thread drains the table.
        // Rows it left unsent remain in the table, where the new worker's query finds them if it
        // is given the same database.
        if (sendThread != null) {
            sendThread.interrupt();
        }

        sendThread = new SendThread(database);
        sendThread.setName("HttpCacheSend");
        sendThread.start();
    }

    /**
     * 发送请求
     * 
     * @param req 请求
     */
    public synchronized final void sendRequest(Request req) {
        // Requests sent before start or after stop are only logged and never stored.
        if (sendThread != null) {
            // The insert runs on the caller's thread while this manager's lock is held, so it
            // cannot interleave with start or stop.
            sendThread.enqueue(req);
        } else {
            RKCloudLog.w(tag, "sendRequest but sendThread was null.");
        }
    }

    /**
     * 停止发送请求
     */
    public synchronized final void stop() {
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
    }

    /**
     * 发送消息队列
     */
    private final class SendThread extends Thread {
        /** 数据库操作 */
        private final SQLiteDatabase     database;

        /** http请求的数据库队列 */
        private final SqliteHttpRequestDao requestDao;

        /** 是否在发送 */
        private AtomicBoolean            running     = new AtomicBoolean(false);

        /**
         * Holds the _id of the row most recently returned by loadNextRequest. run deletes or
         * counts that row through this field, so the value only applies until the next load.
         */
        private long                     requestId;

        /** 重试次数 */
        private int                      retryCount   = 0;

        /**
         * 构造函数
         * 
         * @param database 需要存入的库
         */
        public SendThread(SQLiteDatabase database) {
            this.database = database;
            requestDao = new SqliteHttpRequestDao(database);
        }

        /**
         * 加入队列
         * 
         * @param request 请求
         */
        final void enqueue(Request request) {
            long id = requestDao.insert(request);
            RKCloudLog.d(tag, "insert new req id = " + id);
            // notify wakes the worker if it is inside pause, so a new row is sent at once instead
            // of after the rest of the 30000 ms idle wait.
            synchronized (this) {
                notify();
            }
        }

        /**
         * 开启线程
         */
        public final synchronized void start() {
            // running is set before the thread starts, so the loop in run sees true on its first
            // check.
            running.set(true);
            super.start();
        }

        @Override
        public final void run() {
            super.run();

            // 获取请求
            Request request;
            while (running.get()) {
                if ((request = loadNextRequest()) != null) {

                    RKCloudLog.d(tag, "retry cnt = " + retryCount + ", maxRetryCnt = 5");

                    // A row whose stored request_count is above 5, for example 6, is deleted
                    // without another send. continue skips the pause, so the next row is loaded at
                    // once.
                    if (retryCount > 5) {
                        int id = requestDao.delete(requestId);
                        RKCloudLog.w(tag, "retry cnt timeout ,so delete  req delId = " + id);
                        continue;
                    }

                    Result result = RKCloud.directChatRequest(request);

                    // request success
                    if (result != null && result.getResultCode() == 0) {

                        int id = requestDao.delete(requestId);
                        RKCloudLog.d(tag, "delete a req delId = " + id);
                        continue;
                    }

                    // if not network error code, add retry count
                    if (result == null
                            || (result.getResultCode() == 1 || result
                                    .getResultCode() == 2)) {

                        // A null result or code 1 or 2 leaves request_count unchanged. The same
                        // row stays first in the queue and is sent again every 5000 ms.
                        RKCloudLog.w(tag, "request errorCode = "
                                + (result != null ? result.getResultCode() : "null"));
                        pause(5 * 1000);

                    } else {
                        // Any other non-zero code increments request_count. For example, a row at
                        // 5 goes to 6 and is deleted by the check above on its next load.
                        int increateId = requestDao.incrementRequestCount(requestId);
                        RKCloudLog
                                .w(tag, "not network error code so add retry count,, request errorCode = "
                                        + result.getResultCode()
                                        + ", increateId = "
                                        + increateId);

                        pause(5 * 1000);
                    }

                } else {
                    RKCloudLog.d(tag, "no request so wait 30000 ms.");

                    pause(30000);
                }
            }
        }

        /**
         * Waits on this thread's own monitor, the same one enqueue notifies, so a new request cuts
         * the wait short. An interrupt ends the wait with an InterruptedException that is only
         * printed; the loop then stops because running is already false.
         */
        private void pause(long millis) {
            synchronized (this) {
                try {
                    wait(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void interrupt() {
            // running is cleared before the interrupt, so when pause returns the loop condition in
            // run is already false.
            running.set(false);
            super.interrupt();
        }

        /**
         * 获取下一条请求
         * 
         * @return 下一条请求，如果为空，返回NULL（解析失败的请求删除后读取下一条）
         */
        private Request loadNextRequest() {
            Request result = null;

            // Reads at most one row, the oldest by create_time with _id breaking ties, so requests
            // go out in insertion order.
            Cursor cursor = database.query("rkcloud_chat_http", null, null, null, null, null,
                    "create_time ASC, _id ASC", "1");
            if (cursor != null) {
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }

                    // requestId and retryCount go into fields rather than the return value because
                    // run needs both after this method returns.
                    requestId = cursor.getLong(cursor.getColumnIndex("_id"));
                    retryCount = cursor.getInt(cursor
                            .getColumnIndex("request_count"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    int msgType = cursor.getInt(cursor.getColumnIndex("type"));
                    result = new Request(msgType, RKCloud.getAPIHost(), url);
                    result.method = Request.Method.valueOf(cursor.getString(cursor
                            .getColumnIndex("method")));
                    result.params = new HashMap<String, String>();

                    // http请求类型
                    result.requestType = Request.RequestType.valueOf(cursor.getString(cursor
                            .getColumnIndex("request_type")));

                    result.requesterId = cursor.getString(cursor
                            .getColumnIndex("request_id"));

                    String param = cursor.getString(cursor
                            .getColumnIndex("parameter"));

                    // parameter holds a JSON array of objects with "key" and "value". Null or
                    // empty gives an empty params map; a malformed array or entry can never be
                    // sent, so its row is deleted and the next row is read.
                    if (!TextUtils.isEmpty(param)) {
                        JSONArray jsonArray = new JSONArray(param);

                        final int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            result.params.put(jsonObject.getString("key"), jsonObject.getString("value"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestDao.delete(requestId);
                    // The unreadable row is deleted and the query repeated, so one bad row does
                    // not block the rows behind it. Each level of recursion deletes the row it
                    // read before reading again.
                    return loadNextRequest();
                } finally {
                    cursor.close();
                }
            }

            return result;
        }
    }
}
