package com.calvodor.chat.database.table;

/**
 * Stored queue of HTTP requests, the table rkcloud_chat_http (SqliteHttpRequestDao implements it).
 */
public interface HttpRequestDao {
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rkcloud_chat_http ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "url TEXT,"
			+ "method TEXT,"
			+ "create_time INTEGER,"
			+ "type INTEGER,"
			+ "request_type TEXT,"
			+ "request_id TEXT,"
			+ "parameter TEXT,"
			+ "request_count INTEGER DEFAULT 0);";
}
