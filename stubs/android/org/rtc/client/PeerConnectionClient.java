/*
 * Stand-in for the WebRTC client's PeerConnectionClient (Android-only native code not served for a
 * desktop JVM). Not packaged in the SDK's jar. It keeps one call's media state and reports on its
 * own thread, in the order the callers need: a text SDP through onLocalDescription ("m=video"
 * only for video), then GATHERING, one host candidate per media section (sdpMid "audio"/"video"),
 * then COMPLETE; onIceConnected a little after both descriptions are set; statistics while
 * enabled; and onPeerConnectionClosed after every close(). No media flows.
 */
package org.rtc.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

public class PeerConnectionClient {
	private static final AtomicInteger PORTS = new AtomicInteger(50000);
	private static final long CONNECT_DELAY_MS = 100;

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "pc_client");
		thread.setDaemon(true);
		return thread;
	});
	private final Random random = new Random();
	private PeerConnectionParameters parameters;
	private PeerConnectionEvents events;
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private boolean connected;
	private boolean closed;
	private boolean audioOpen = true;
	private boolean videoOn;
	private int camera;
	private ScheduledFuture<?> statsTask;

	/** A client for a new call. */
	public static PeerConnectionClient getInstance() {
		return new PeerConnectionClient();
	}

	public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters, PeerConnectionEvents events) {
		this.parameters = parameters;
		this.events = events;
		this.videoOn = parameters.videoCallEnabled;
	}

	/**
	 * The body is empty: the EGL context, renderers and signalling parameters are ignored, whereas
	 * the WebRTC client builds its native peer connection here.
	 */
	public void createPeerConnection(EglBase.Context eglContext, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender,
			SignalingParameters signalingParameters) {
	}

	public void createOffer() {
		executor.execute(() -> describe(SessionDescription.Type.OFFER));
	}

	public void createAnswer() {
		executor.execute(() -> {
			if (remoteDescription == null) {
				events.onPeerConnectionError("createAnswer without a remote offer");
				return;
			}
			describe(SessionDescription.Type.ANSWER);
		});
	}

	public void setRemoteDescription(SessionDescription sdp) {
		executor.execute(() -> {
			remoteDescription = sdp;
			connectWhenReady();
		});
	}

	public void close() {
		executor.execute(() -> {
			if (statsTask != null) {
				statsTask.cancel(false);
			}
			closed = true;
			events.onPeerConnectionClosed();
			executor.shutdown();
		});
	}

	public void setCamera(int camera) {
		executor.execute(() -> this.camera = camera);
	}

	public void startVideoSource() {
		executor.execute(() -> videoOn = true);
	}

	public void stopVideoSource() {
		executor.execute(() -> videoOn = false);
	}

	public void openAudio() {
		executor.execute(() -> audioOpen = true);
	}

	public void closeAudio() {
		executor.execute(() -> audioOpen = false);
	}

	/** Reports statistics every periodMs while enabled. */
	public void enableStatistics(boolean enable, long periodMs) {
		executor.execute(() -> {
			if (statsTask != null) {
				statsTask.cancel(false);
				statsTask = null;
			}
			if (enable && !closed) {
				statsTask = executor.scheduleAtFixedRate(() -> events.onPeerConnectionStatsReady(stats()), periodMs, periodMs,
						TimeUnit.MILLISECONDS);
			}
		});
	}

	private void describe(SessionDescription.Type type) {
		boolean video = parameters.videoCallEnabled;
		String ufrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(random.nextInt(Integer.MAX_VALUE))
				.append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		section(sdp, "audio", "111 " + parameters.audioCodec.toLowerCase(Locale.US) + "/48000/2", ufrag, type);
		if (video) {
			section(sdp, "video", "96 " + parameters.videoCodec + "/90000", ufrag, type);
		}
		localDescription = new SessionDescription(type, sdp.toString());
		events.onLocalDescription(localDescription);
		events.onIceGatheringStateChange(PeerConnection.IceGatheringState.GATHERING);
		events.onIceCandidate(candidate("audio", 1));
		if (video) {
			events.onIceCandidate(candidate("video", 2));
		}
		events.onIceGatheringStateChange(PeerConnection.IceGatheringState.COMPLETE);
		connectWhenReady();
	}

	private static void section(StringBuilder sdp, String media, String codec, String ufrag, SessionDescription.Type type) {
		String payload = codec.substring(0, codec.indexOf(' '));
		sdp.append("m=").append(media).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
				.append("c=IN IP4 0.0.0.0\r\n")
				.append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
				.append("a=ice-ufrag:").append(ufrag).append("\r\n")
				.append("a=setup:").append(type == SessionDescription.Type.OFFER ? "actpass" : "active").append("\r\n")
				.append("a=mid:").append(media).append("\r\n")
				.append("a=sendrecv\r\n")
				.append("a=rtpmap:").append(codec).append("\r\n");
	}

	private static IceCandidate candidate(String mid, int foundation) {
		return new IceCandidate(mid, "candidate:" + foundation + " 1 udp 2122260223 127.0.0.1 " + PORTS.incrementAndGet() + " typ host");
	}

	private void connectWhenReady() {
		if (!connected && localDescription != null && remoteDescription != null) {
			connected = true;
			executor.schedule(() -> {
				if (!closed) {
					events.onIceConnected();
				}
			}, CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Values are made up from flags and parameters rather than measured: the audio level is only
	 * "1" or "0" after openAudio or closeAudio, and the frame width, height and rate are the
	 * configured ones or 0.
	 */
	private StatsReport[] stats() {
		double now = System.currentTimeMillis();
		List<StatsReport> reports = new ArrayList<StatsReport>();
		reports.add(new StatsReport("ssrc_audio", "ssrc", now, new StatsReport.Value[] {
				new StatsReport.Value("mediaType", "audio"),
				new StatsReport.Value("audioOutputLevel", audioOpen ? "1" : "0") }));
		if (parameters.videoCallEnabled) {
			reports.add(new StatsReport("ssrc_video", "ssrc", now, new StatsReport.Value[] {
					new StatsReport.Value("mediaType", "video"),
					new StatsReport.Value("googFrameWidthSent", String.valueOf(videoOn ? parameters.videoWidth : 0)),
					new StatsReport.Value("googFrameHeightSent", String.valueOf(videoOn ? parameters.videoHeight : 0)),
					new StatsReport.Value("googFrameRateSent", String.valueOf(videoOn ? parameters.videoFps : 0)) }));
		}
		return reports.toArray(new StatsReport[0]);
	}
}
