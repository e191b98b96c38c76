/*
 * SQL that indexes call_log by account, if the index is absent.
 */
package com.calvodor.av.calllog.schema;

/** 通话记录表的帐号索引 */
public final class CallLogIndexSchema {
	public static final String CREATE_SQL = "CREATE INDEX IF NOT EXISTS call_log_account ON call_log (account)";
}
