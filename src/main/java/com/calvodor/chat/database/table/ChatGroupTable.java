/*
 * Holds the SQLite DDL for the chat table as one string; IF NOT EXISTS lets callers run it again
 * without error.
 */
package com.calvodor.chat.database.table;

/**
 * rkcloud_chat: one row per chat, single or group (ChatDbManager reads and writes it).
 */
public final class ChatGroupTable {
	/**
	 * chat_id is UNIQUE, so one chat id gives at most one row; unread_count is NOT NULL with
	 * default 0, and remind_status defaults to 1.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rkcloud_chat ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "chat_id TEXT UNIQUE,"
			+ "type TEXT,"
			+ "name TEXT DEFAULT '',"
			+ "remark TEXT DEFAULT '',"
			+ "creater TEXT,"
			+ "created_time INTEGER,"
			+ "last_msg_id INTEGER DEFAULT 0,"
			+ "last_msg_createdtime INTEGER DEFAULT 0,"
			+ "remind_status INTEGER DEFAULT 1,"
			+ "bgimg_path TEXT,"
			+ "invite_authority INTEGER,"
			+ "info_last_synctime INTEGER DEFAULT 0,"
			+ "users_last_synctime INTEGER DEFAULT 0,"
			+ "total_users_count INTEGER DEFAULT 0,"
			+ "unread_count INTEGER NOT NULL DEFAULT 0,"
			+ "is_top INTEGER DEFAULT 0,"
			+ "set_top_time INTEGER DEFAULT 0);";

	/**
	 * Private constructor, so only the constant is ever used.
	 */
	private ChatGroupTable() {
	}
}
