/*
 * Holds the SQLite DDL for the message table as one string; IF NOT EXISTS lets callers run it
 * again without error.
 */
package com.calvodor.chat.database.table;

/**
 * rkcloud_chat_msgs: the messages of every chat. Deleted messages stay with _delete=1.
 */
public final class ChatMessageTable {
	/**
	 * msg_serialnum is UNIQUE, so one serial number maps to at most one row; syn_sl, _delete and
	 * is_history all default to 0.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rkcloud_chat_msgs ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "msg_serialnum TEXT UNIQUE,"
			+ "chat_id TEXT,"
			+ "direction TEXT,"
			+ "sender TEXT,"
			+ "type TEXT,"
			+ "status TEXT,"
			+ "msg_time INTEGER,"
			+ "created_time INTEGER,"
			+ "extension TEXT,"
			+ "content TEXT,"
			+ "file_id INTEGER,"
			+ "file_path TEXT,"
			+ "file_name TEXT,"
			+ "file_size INTEGER,"
			+ "thumb_path TEXT,"
			+ "duration INTEGER,"
			+ "excol_1 TEXT DEFAULT '',"
			+ "custom_receipt TEXT DEFAULT '',"
			+ "at_user TEXT,"
			+ "syn_sl INTEGER DEFAULT 0,"
			+ "_delete INTEGER DEFAULT 0,"
			+ "is_history INTEGER DEFAULT 0);";

	private ChatMessageTable() {
	}
}
