/*
 * Defines plain int codes for the chat HTTP request types, numbered one after another from 101 to
 * 122, so no two constants in this class share a value.
 */
package com.calvodor.chat.database2;

/**
 * Request types of the chat HTTP requests (Request.type). Distinct from each other and from the
 * core types in RequestKinds.
 */
public final class ChatApiPaths {
	/**
	 * The codes run consecutively, so a new type can take 123 and stay distinct from every code
	 * here.
	 */
	public static final int SET_MSG_REMIND = 101;
	public static final int GET_MSG_REMIND = 102;
	public static final int SEND_MESSAGE = 103;
	public static final int SEND_MMS = 104;
	public static final int SEND_GROUP_MESSAGE = 105;
	public static final int SEND_GROUP_MMS = 106;
	public static final int REVOKE_MESSAGE = 107;
	public static final int GET_MMS = 108;
	public static final int GET_MMS_THUMB = 109;
	public static final int PUSH_MESSAGE = 110;
	public static final int GET_ALL_GROUPS_INFO = 111;
	public static final int GET_GROUP_INFO = 112;
	public static final int GET_GROUP_MEMBER_INFO = 113;
	public static final int CREATE_GROUP = 114;
	public static final int UPDATE_GROUP_INFO = 115;
	public static final int OPERATE_GROUP_AUTHORITY = 116;
	public static final int INVITE_GROUP = 117;
	public static final int LEAVE_GROUP = 118;
	public static final int KICK_FROM_GROUP = 119;
	public static final int TRANSFER_GROUP = 120;
	public static final int MASK_MSG_REMIND = 121;
	/**
	 * GET_HIS_MESSAGE is the highest code, 122.
	 */
	public static final int GET_HIS_MESSAGE = 122;

	/**
	 * Private constructor, because the class only holds constants.
	 */
	private ChatApiPaths() {
	}
}
