/*
 * Stores queued HTTP requests as rows of rkcloud_chat_http on a database the caller supplies.
 * insert writes a Request and returns its row id. incrementRequestCount and delete take that same
 * id as their key.
 */
package com.calvodor.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.chat.database.table.HttpRequestDao;
import com.calvodor.sdkbase.Request;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SqliteHttpRequestDao implements HttpRequestDao {
	private String tag = getClass().getSimpleName();
	
	/**
	 * Supplied by the caller; never opened or closed in this class.
	 */
	private SQLiteDatabase database;
	
	public SqliteHttpRequestDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Returns the new row id, or -1 from SQLiteDatabase.insert when the insert fails. create_time
	 * is the current wall-clock time in milliseconds.
	 */
	public final long insert(Request request) {
		ContentValues values = new ContentValues();
		values.put("url", request.url);
		values.put("method", request.method.name());
		values.put("create_time", System.currentTimeMillis());
		values.put("type", request.type);
		values.put("request_type", request.requestType.name());
    	values.put("request_id", request.requesterId == null ? "" : request.requesterId);
		
        // Parameters become a JSON array of key/value objects. For example, {a=1} is stored as
        // [{"key":"a","value":"1"}]. A null or empty map leaves the parameter column unset.
        if(request.params != null && request.params.size() > 0) {
        	JSONArray array=new JSONArray();
        	JSONObject paramObj;
        	for (Map.Entry<String, String> entry : request.params.entrySet()) {
        		String key = entry.getKey();
        		String value = entry.getValue();
        		paramObj = new JSONObject();
        		try {
					paramObj.put("key", key);
					paramObj.put("value", value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		array.put(paramObj);
        	}
			values.put("parameter", array.toString());
        }
		return database.insert("rkcloud_chat_http", null, values);
	}

	/**
	 * Reads the count and then writes count+1 in two separate statements, not atomically; for
	 * example, 2 becomes 3. Returns the number of rows updated, or 0 when no row has this id.
	 */
	public final int incrementRequestCount(long id) {
		Cursor cursor = database.query("rkcloud_chat_http", new String[] {"request_count"} , "_id=?", 
																		 new String[] {String.valueOf(id)}, null, null, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int requestCount = cursor.getInt(cursor.getColumnIndex("request_count"));
					
					ContentValues values = new ContentValues();
			    	values.put("request_count", requestCount+1);
			    	
					return database.update("rkcloud_chat_http", 
								values, 
								"_id=?",
								new String[] {String.valueOf(id)});
				}
			} finally {
				cursor.close();
			}
		}
		
		return 0;
	}

	/**
	 * Returns the number of rows removed, or 0 when the id is not present.
	 */
	public final int delete(long id) {
		return database.delete("rkcloud_chat_http",  
    			"_id=?",
    			new String[] {String.valueOf(id)});	
	}
}
