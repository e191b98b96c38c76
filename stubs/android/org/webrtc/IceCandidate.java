/*
 * Stand-in for WebRTC's IceCandidate (Android-only native code not served for a desktop JVM).
 * Not packaged in the SDK's jar.
 */
package org.webrtc;

public class IceCandidate {
	/** The media section the candidate belongs to: "audio" or "video". */
	public final String sdpMid;
	/** The candidate line without its "a=" prefix. */
	public final String sdp;

	public IceCandidate(String sdpMid, String sdp) {
		this.sdpMid = sdpMid;
		this.sdp = sdp;
	}
}
