/*
 * Part of the stand-in server (see StandInServer): the endpoints of Meetings (ptype 3): getRoom.do, getMeetingInfo.do.
 */
package standin;

final class MeetingApi {
	static void register(StandInServer server) {
	}
}
