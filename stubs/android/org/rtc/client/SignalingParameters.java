/*
 * Stand-in for the WebRTC client's SignalingParameters (Android-only code not served for a desktop
 * JVM): who offers, and the remote offer for the answering side. Not packaged in the SDK's jar.
 */
package org.rtc.client;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class SignalingParameters {
	public final List<PeerConnection.IceServer> iceServers;
	public final boolean initiator;
	public final SessionDescription offerSdp;

	public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, SessionDescription offerSdp) {
		this.iceServers = iceServers;
		this.initiator = initiator;
		this.offerSdp = offerSdp;
	}
}
