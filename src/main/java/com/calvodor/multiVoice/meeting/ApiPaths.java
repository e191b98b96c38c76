package com.calvodor.multiVoice.meeting;

/**
 * Request types of the meeting requests (kept apart from the core's RequestKinds).
 */
final class ApiPaths {
    static final int GET_ROOM = 301;
    static final int PUSH_MESSAGE = 302;
    static final int GET_MEETING_INFO = 303;
}
