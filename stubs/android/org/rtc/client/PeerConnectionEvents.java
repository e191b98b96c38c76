/*
 * Stand-in for the WebRTC client's PeerConnectionEvents (Android-only code not served for a desktop
 * JVM): the callbacks of a PeerConnectionClient. Not packaged in the SDK's jar.
 */
package org.rtc.client;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface PeerConnectionEvents {
	void onLocalDescription(SessionDescription sdp);

	void onIceCandidate(IceCandidate candidate);

	void onIceGatheringStateChange(PeerConnection.IceGatheringState state);

	void onIceConnected();

	void onIceDisconnected();

	void onPeerConnectionClosed();

	void onPeerConnectionStatsReady(StatsReport[] reports);

	void onPeerConnectionError(String description);
}
