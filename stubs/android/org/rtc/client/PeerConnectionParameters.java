/*
 * Stand-in for the WebRTC client's PeerConnectionParameters (Android-only code not served for a
 * desktop JVM): the media settings of a call. Not packaged in the SDK's jar.
 */
package org.rtc.client;

public class PeerConnectionParameters {
	public final boolean videoCallEnabled;
	public final int videoWidth;
	public final int videoHeight;
	public final int videoFps;
	public final String videoCodec;
	public final String audioCodec;

	public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
			String videoCodec, String audioCodec) {
		this.videoCallEnabled = videoCallEnabled;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoFps = videoFps;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
}
