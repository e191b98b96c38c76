/*
 * Part of the stand-in server (see StandInServer): the SIP-like signalling and conference part that
 * the native stand-in (ShadowZaldaViaSipJNI) connects to over loopback.
 */
package standin;

import java.net.ServerSocket;

public final class Signalling {
	private final StandInServer server;
	private final ServerSocket socket;

	Signalling(StandInServer server, ServerSocket socket) {
		this.server = server;
		this.socket = socket;
	}

	public int port() {
		return socket.getLocalPort();
	}

	void start() {
	}

	void stop() {
		StandInServer.close(socket);
	}
}
