/*
 * Part of the stand-in server (see StandInServer): the endpoints of Chat (ptype 1): one-to-one messages, media files, receipts, history, notification settings.
 */
package standin;

final class ChatApi {
	static void register(StandInServer server) {
	}
}
