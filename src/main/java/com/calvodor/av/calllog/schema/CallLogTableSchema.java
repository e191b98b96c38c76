package com.calvodor.av.calllog.schema;

/** 通话记录表 call_log */
public final class CallLogTableSchema {
	/** AUTOINCREMENT keeps sqlite_sequence, which delAllCallLog resets. */
	public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS call_log ("
			+ "call_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "real_callid TEXT, "
			+ "account TEXT NOT NULL, "
			+ "call_type INTEGER NOT NULL, "
			+ "is_video_call INTEGER NOT NULL DEFAULT 0, "
			+ "start INTEGER NOT NULL, "
			+ "real_start INTEGER NOT NULL DEFAULT 0, "
			+ "duration INTEGER NOT NULL DEFAULT 0)";
}
