/*
 * Holds the one registration and call as public mutable fields that CallManager and PeerObserver
 * read and write directly. Only peerClient is volatile; consistency otherwise depends on callers
 * locking the instance or running on the manager's worker thread. The defaults mean no
 * registration and no call: ids -1, IDLE role, CLOSED connection, video at 640x480 and 15.
 */
package com.zaldavia.jni.call;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public final class CallState {
    public static enum ConnectionState {
        STATE_CONNECTED, STATE_CLOSING, STATE_CLOSED
    }

    /**
     * Holds one of the CallRole int constants; being an int, it can hold any value.
     */
    public int callMode = CallRole.IDLE;
    public int registerId = -1;
    public int callNo = -1;
    public String localSdp;
    public String remoteSdp;

    public SurfaceViewRenderer localRenderer;
    public SurfaceViewRenderer remoteRenderer;
    public PeerConnection.IceGatheringState iceGatheringState = PeerConnection.IceGatheringState.NEW;
    public String stunHost;
    public String turnUser;
    public String turnPassword;
    public boolean inCall = false;
    public String destUid;
    public String registerUid;
    public String registerPwd;
    public String signalServer;
    public String extInfo;
    public EglBase eglBase;
    /**
     * Volatile so a peer client set or cleared on one thread is seen by the unlocked checks in
     * StartVideo, StopVideo and SetCamera.
     */
    public volatile org.rtc.client.PeerConnectionClient peerClient;
    public boolean videoEnabled = false;
    public String callId;
    public boolean mediaReady = false;
    public int sendMode = 1;
    /**
     * Starts CLOSED; getCurrentCallno treats any other value as a live media session.
     */
    public ConnectionState connectionState = CallState.ConnectionState.STATE_CLOSED;
    public int videoWidth = 640;
    public int videoHeight = 480;
    public int videoRate = 15;
    /**
     * Both lists are cleared by initMediaServer and at peer connection setup, so they only hold
     * candidates for the current call.
     */
    public List<IceCandidate> localCandidates = new ArrayList<>();
    public List<IceCandidate> remoteCandidates = new ArrayList<>();

    public String callerName = "";
    public String callerUsers = "";

    private static int sequenceA = 1;
    private static int sequenceB = 1;
    public Set<String> processedIds = new HashSet<>();

    public final static class CallRole {
        public static final int REGISTERING = 1;
        public static final int IDLE = 2;
        public static final int ACTIVE = 3;

        private static final int[] ROLES = {REGISTERING, IDLE, ACTIVE};
    }
}
