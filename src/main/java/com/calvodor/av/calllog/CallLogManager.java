/*
 * Keeps the local call history in a "call_log" SQLite table. A single shared instance opens one
 * database per name through CallLogDbHelper. It reads all rows, newest id first, into
 * RKCloudAVCallLog objects, inserts validated records and deletes rows by id, by account or all at
 * once. Each method checks the shared database field first and gives an empty list or false when
 * open has not run or close has. Database errors are caught and logged, and callers get false or
 * the rows read so far.
 */
package com.calvodor.av.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通话记录管理类
 * 
 */
public class CallLogManager {

	private static final String TAG = CallLogManager.class.getSimpleName();

	private CallLogDbHelper dbHelper;
	private SQLiteDatabase database;

	private Context context;

	/**
	 * Created by the first getInstance call; later calls ignore their context and return the same
	 * object.
	 */
	private static CallLogManager instance;

	private CallLogManager(Context context) {
		this.context = context;
	}

	public static CallLogManager getInstance(Context context) {
		if (instance == null) {
			instance = new CallLogManager(context);
		}

		return instance;
	}

	/**
	 * Closes the database before its helper and nulls both, so every later query or change returns
	 * empty or false until open runs again.
	 */
	public final void close() {
		if (database != null) {
			database.close();
			database = null;
		}

		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * Must be called before any query or change, otherwise those calls return empty or false. The
	 * name is the database file name, so each account has its own file.
	 */
	public final void open(final String name) {
		// getWritableDatabase may build the schema on this call.
		dbHelper = new CallLogDbHelper(context, name);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * 获取所有的通话计录
	 * 
	 * @return List<CallLog>
	 *            通话计录
	 */
	public final List<RKCloudAVCallLog> getAllCallLogs() {
		// Without an open database the result is a new empty list, never null.
		if (database == null) {
			return new ArrayList<RKCloudAVCallLog>();
		}

		Cursor cursor = null;
		List<RKCloudAVCallLog> callLogs = null;
		try {
			// Sorted by call_id descending, so the highest ids come first.
			cursor = database.query("call_log", null, null,
					null, null, null, "call_id desc");
			if (cursor != null && cursor.getCount() > 0) {
				callLogs = new ArrayList<RKCloudAVCallLog>(cursor.getCount());
				// Column positions are looked up on the first row only and cached by name, because
				// they are the same for every row.
				boolean firstRun = true;
				Map<String, Integer> index = new HashMap<String, Integer>();
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					if (firstRun) {
						index.put("call_id",
								cursor.getColumnIndex("call_id"));
						index.put("real_callid",
								cursor.getColumnIndex("real_callid"));
						index.put("account",
								cursor.getColumnIndex("account"));
						index.put("call_type",
								cursor.getColumnIndex("call_type"));
						index.put("is_video_call",
								cursor.getColumnIndex("is_video_call"));
						index.put("start",
								cursor.getColumnIndex("start"));
						index.put("real_start",
								cursor.getColumnIndex("real_start"));
						index.put("duration",
								cursor.getColumnIndex("duration"));
						firstRun = false;
					}

					RKCloudAVCallLog callLog = new RKCloudAVCallLog();
					callLog.calllogId = cursor.getLong(index
							.get("call_id"));
					callLog.realCallId = cursor.getString(index
							.get("real_callid"));
					callLog.number = cursor.getString(index
							.get("account"));
					callLog.callType = cursor.getInt(index
							.get("call_type"));
					// The flag is stored as an integer, and only 1 counts as video.
					callLog.isVideoCall = 1 == cursor.getInt(index
							.get("is_video_call"));
					callLog.start = cursor.getLong(index
							.get("start"));
					callLog.realStart = cursor.getLong(index
							.get("real_start"));
					callLog.duration = cursor.getInt(index
							.get("duration"));

					callLogs.add(callLog);
				}
			}
		} catch (Exception e) {
			// A failure in the middle of the loop still returns the rows read before it.
			RKCloudLog.w(TAG, "queryAllCallLog -- db execute error, info="
					+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// An empty table leaves callLogs null, which becomes an empty list here.
		return callLogs == null ? new ArrayList<RKCloudAVCallLog>() : callLogs;
	}

	/**
	 * 添加通话记录
	 * 
	 * @return boolean
	 */
	public final boolean addCallLog(RKCloudAVCallLog callLog) {
		// Rejects a record with no account, a type or start that is not positive, or a negative
		// duration; for example, a duration of -1 returns false without touching the database.
		if (database == null || callLog == null
				|| TextUtils.isEmpty(callLog.number) || callLog.callType <= 0
				|| callLog.start <= 0 || callLog.duration < 0) {
			return false;
		}

		ContentValues cv = new ContentValues();
		cv.put("account", callLog.number);
		// Optional fields are only written when set, so an empty realCallId, a realStart of 0 or a
		// duration of 0 leaves that column out of the insert.
		if (!TextUtils.isEmpty(callLog.realCallId)) {
			cv.put("real_callid", callLog.realCallId);
		}
		cv.put("call_type", callLog.callType);
		cv.put("is_video_call", callLog.isVideoCall ? 1
				: 0);
		cv.put("start", callLog.start);
		if (callLog.realStart > 0) {
			cv.put("real_start", callLog.realStart);
		}
		if (callLog.duration > 0) {
			cv.put("duration", callLog.duration);
		}

		boolean isSuc = false;
		try {
			// insert returns the new row id or -1, so only a positive id counts as success.
			isSuc = database.insert("call_log", null, cv) > 0;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "addCallLog -- db execute error, info="
					+ e.getMessage());
		}

		return isSuc;
	}

	/**
	 * 删除通话记录
	 * 
	 * @return boolean 删除结果
	 */
	public final boolean deleteCallLogById(long callId) {
		if (database == null || callId <= 0) {
			return false;
		}

		// The id is bound as a parameter rather than written into the SQL text.
		String callIdWhere = String.format("%s=?",
				"call_id");
		String[] callIds = { String.valueOf(callId) };

		boolean isSuc = false;
		try {
			// True only when at least one row matched, so deleting an id that no longer exists
			// returns false.
			isSuc = database.delete("call_log",
					callIdWhere,
					callIds) > 0;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "deleteCallLog -- db execute error, info="
					+ e.getMessage());
		}

		return isSuc;
	}

	/**
	 * 删除通话记录
	 * 
	 * @return boolean 删除结果
	 */
	public final boolean deleteCallLogByAccount(String number) {
		if (database == null || TextUtils.isEmpty(number)) {
			return false;
		}

		String accountWhere = String.format("%s=?",
				"account");
		String[] accounts = { number };

		boolean isSuc = false;
		try {
			// Removes every row for the account, and returns false when the account has none.
			isSuc = database.delete("call_log",
					accountWhere,
					accounts) > 0;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "deleteCallLog -- db execute error, info="
					+ e.getMessage());
		}

		return isSuc;
	}

	/**
	 * 删除所有通话记录
	 * 
	 * @return boolean 删除结果
	 */
	public final boolean delAllCallLog() {
		if (database == null) {
			return false;
		}

		boolean isSuc = false;
		// Deleting the rows and resetting sqlite_sequence share one transaction, so the next
		// AUTOINCREMENT id restarts at 1 only if all rows are gone.
		database.beginTransaction();
		try {
			database.delete("call_log", null, null);
			String sql = "UPDATE sqlite_sequence SET seq=0 WHERE name='call_log';";
			database.execSQL(sql);
			database.setTransactionSuccessful();
			// Unlike the other deletes, this does not require any row to exist, so an empty table
			// still returns true.
			isSuc = true;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "deleteAllCallLog -- db execute error, info="
					+ e.getMessage());
		} finally {
			database.endTransaction();
		}

		return isSuc;
	}

}
