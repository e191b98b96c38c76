/*
 * Part of the stand-in server (see StandInServer): the endpoints of AV calls (ptype 2): getRs.do, newCall.do.
 */
package standin;

final class CallApi {
	static void register(StandInServer server) {
	}
}
