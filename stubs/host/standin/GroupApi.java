/*
 * Part of the stand-in server (see StandInServer): the endpoints of Chat groups (ptype 1): group operations, group messages and group notices.
 */
package standin;

final class GroupApi {
	static void register(StandInServer server) {
	}
}
