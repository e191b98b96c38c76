package com.calvodor.chat.database2;

/**
 * Base of every chat message: the server's serial number ("sl") of the message, stored in the
 * syn_sl column and used to page history.
 */
public class ChatBaseObject {
	/** 服务器同步序号，0表示没有 */
	public long syncSl;
}
