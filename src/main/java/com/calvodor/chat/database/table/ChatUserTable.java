package com.calvodor.chat.database.table;

/**
 * rkcloud_chat_users: the members of each group chat (the current user is not stored).
 */
public final class ChatUserTable {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rkcloud_chat_users ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "chat_id TEXT,"
			+ "user_account TEXT,"
			+ "user_nickname TEXT,"
			+ "excol_1 TEXT,"
			+ "excol_2 TEXT,"
			+ "excol_3 TEXT);";

	private ChatUserTable() {
	}
}
