package com.calvodor.chat.database.table;

/**
 * rkcloud_chat_property: key/value properties per chat, such as the history sync mark key_chat_sl.
 */
public final class ChatSessionTable {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rkcloud_chat_property ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "chatid TEXT,"
			+ "key TEXT,"
			+ "value TEXT);";

	private ChatSessionTable() {
	}
}
