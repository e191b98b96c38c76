package com.calvodor.multiVoice.db;

/**
 * The table of the meeting's attendees that MeetingUserDao reads and writes.
 */
final class MeetingUserConstants {
    static final String SQL_CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS mutlimeeting_users ("
            + "account TEXT, is_mute INTEGER DEFAULT 0, role INTEGER DEFAULT 0)";
}
