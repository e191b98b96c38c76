/*
 * Stand-in for WebRTC's PeerConnection types that the call layer names (Android-only native code
 * not served for a desktop JVM). Not packaged in the SDK's jar.
 */
package org.webrtc;

public class PeerConnection {
	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	/** A STUN or TURN server. */
	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}
}
