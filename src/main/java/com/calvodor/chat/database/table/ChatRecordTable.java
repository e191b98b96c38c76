/*
 * Holds the draft table's DDL as one string.
 */
package com.calvodor.chat.database.table;

/**
 * rkcloud_chat_drafts: the unsent draft of each chat.
 */
public final class ChatRecordTable {
	/**
	 * chat_id is not UNIQUE, so the schema itself allows several rows per chat.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rkcloud_chat_drafts ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "chat_id TEXT,"
			+ "content TEXT,"
			+ "extension TEXT,"
			+ "created_time INTEGER);";

	private ChatRecordTable() {
	}
}
