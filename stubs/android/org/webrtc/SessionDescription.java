/*
 * Stand-in for WebRTC's SessionDescription (Android-only native code not served for a desktop JVM).
 * Not packaged in the SDK's jar.
 */
package org.webrtc;

public class SessionDescription {
	public enum Type {
		OFFER, ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
