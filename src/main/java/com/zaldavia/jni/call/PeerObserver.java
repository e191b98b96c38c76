/*
 * Receives WebRTC peer connection events and handles each on the manager's worker thread, updating
 * the shared CallState and notifying the listener. ICE connect marks the call connected and ACTIVE
 * once; ICE disconnect and peer errors trigger hangup; close finishes the SIP hangup and reports
 * CALL_FREE. Local SDP comes from onLocalDescription and trickled candidates are spliced into it.
 * The result goes out as EVENT_GATHER_SDP when gathering completes or 3000 ms after it starts,
 * whichever is first, and only once per round.
 */
package com.zaldavia.jni.call;

import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.log.CloudLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public final class PeerObserver implements org.rtc.client.PeerConnectionEvents {
    protected String logTag = getClass().getSimpleName();
    protected final CallManagerImpl manager;
    /**
     * Set by whichever of COMPLETE or the timeout reports first; cleared when a new gathering
     * round starts.
     */
    private AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * Timeout for the current gathering round, cancelled when COMPLETE arrives or a new round
     * begins.
     */
    private Timer gatherTimer;

    public PeerObserver(CallManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public final void onIceConnected() {
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        CloudLogger.error(logTag, "------------------------------onIceConnected------------------------------");

                        // Late events after hangup cleared the peer client or call number are
                        // ignored; the ACTIVE check keeps CALL_ANSWERED from being reported again
                        // when answer already set ACTIVE.
                        if(null != PeerObserver.this.manager.state.peerClient && PeerObserver.this.manager.state.callNo >= 0) {
                            PeerObserver.this.manager.state.connectionState = CallState.ConnectionState.STATE_CONNECTED;

                            if (PeerObserver.this.manager.state.callMode != CallState.CallRole.ACTIVE) {
                                PeerObserver.this.manager.state.callMode = CallState.CallRole.ACTIVE;

                                PeerObserver.this.manager.notifyCallConnected();
                            }
                        }
                    }
                }
        );
    }

    @Override
    public final void onIceDisconnected() {
        CloudLogger.error (this.logTag, "------------------------------onIceDisconnected------------------------------");
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        // hangup queues its own task, so the teardown runs as a further step on
                        // the same worker.
                        PeerObserver.this.manager.hangup(PeerObserver.this.manager.state.callNo);
                    }
                }
        );
    }

    @Override
    public final void onIceCandidate(final IceCandidate candidate) {
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        CloudLogger.info (logTag, "--------onIceCandidate-----------mid = " + candidate.sdpMid + ", " + " sdp = " + candidate.sdp);

                        String sdp = manager.state.localSdp;
                        // Candidates arriving before onLocalDescription are dropped, not queued.
                        if(TextUtils.isEmpty (sdp)) {
                            CloudLogger.warn (logTag, "----------------------Local SDP was null-----------------------------------");
                            return;
                        }

                        int index = -1;
                        // Only the audio and video mids are handled; any other mid leaves index at
                        // -1 and the SDP is stored back unchanged.
                        if (candidate.sdpMid.compareTo ("audio") == 0) index = sdp.indexOf("m=audio");
                        if (candidate.sdpMid.compareTo ("video") == 0) index = sdp.indexOf("m=video");

                        // insert the candidate after the existing candidate lines of the media section
                        if (index > 0) {
                            // The m= line and the two lines after it are always passed, then
                            // candidate lines are skipped. E.g. m=audio, c=, a=rtcp,
                            // a=candidate:1, a=candidate:2, a=ice-ufrag puts start at a=ice-ufrag,
                            // so the new line goes just before it.
                            int start = sdp.indexOf("\r\n", index) + 2;
                            start = sdp.indexOf("\r\n", start) + 2;
                            do {
                                start = sdp.indexOf("\r\n", start) + 2;
                            } while(sdp.substring(start, start + 11).compareTo("a=candidate") == 0);

                            // The candidate text has no a= prefix, so it is added here together
                            // with the CRLF ending.
                            sdp = sdp.substring (0, start) + "a=" + candidate.sdp + "\r\n" + sdp.substring(start, sdp.length());
                        }
                        manager.state.localSdp = sdp;
                    }
                }
        );
    }

    @Override
    public final void onPeerConnectionClosed() {
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        CloudLogger.info (logTag, "------------------------------onPeerConnectionClosed------------------------------");
                        manager.state.connectionState = CallState.ConnectionState.STATE_CLOSED;
                        // The check skips rk_hangup when CallManager.hangup already sent it and
                        // set callNo to -1.
                        if (manager.state.callNo >= 0) {
                            CloudLogger.error(logTag, "--------------------------------rk_hangup-----------------------------------------------" + manager.state.callNo);
                            manager.sipJni.rk_hangup (manager.state.callNo);
                            manager.state.callNo = -1;
                        }

                        // This is the CALL_FREE report for hangups that closed a peer client.
                        manager.notifyCallEnded();
                    }
                }
        );
    }

    @Override
    public final void onPeerConnectionStatsReady(final StatsReport[] reports) {
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        // Reports are dropped when no statistics callback is set.
                        if(null != manager.statisticalCallBack) {
                            manager.statisticalCallBack.onStatisticalDataReciver (reports);
                        }
                    }
                }
        );
    }

    @Override
    public final void onPeerConnectionError(final String error) {
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        CloudLogger.error (logTag, "---------------onPeerConnectionError--------------------" + error);
                        manager.hangup(manager.state.callNo);
                    }
                }
        );
    }

    @Override
    public final void onLocalDescription(final SessionDescription desc) {
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        // onIceCandidate only splices candidates once this has stored localSdp.
                        manager.state.localSdp = desc.description;
                        CloudLogger.info (logTag, "onLocalDescription sdp : " + manager.state.localSdp);
                    }
                }
        );
    }

    @Override
    public final void onIceGatheringStateChange(final PeerConnection.IceGatheringState state) {
        this.manager.workThread.execute (
                new Runnable() {
                    @Override
                    public final void run() {
                        CloudLogger.error (logTag, "----------onIceGatheringStateChange--------state----------" + state);
                        manager.state.iceGatheringState = state;
                        if (PeerConnection.IceGatheringState.COMPLETE == state) {
                            // compareAndSet lets only the first of COMPLETE and the timeout send
                            // the SDP.
                            if (!completed.compareAndSet(false, true)) {
                                return;
                            }
                            if (gatherTimer != null)  {
                                gatherTimer.cancel();
                                gatherTimer = null;
                            }

                            manager.listener.onEvent (ZaldaViaJNI.StatusListener.EventStatus.EVENT_GATHER_SDP, manager.state.localSdp);
                        } else if (PeerConnection.IceGatheringState.GATHERING == state) {
                            // A new round clears the flag and replaces any older timer, so the
                            // timeout counts from the latest GATHERING.
                            completed.set(false);
                            if (gatherTimer != null) {
                                gatherTimer.cancel();
                            }
                            // report whatever was gathered if gathering does not complete in time
                            final Timer timer = new Timer();
                            gatherTimer = timer;
                            // Fires after 3000 ms, once; the task cancels its timer, so the
                            // timer's thread ends.
                            gatherTimer.schedule(
                                    new TimerTask() {
                                        @Override
                                        public final void run() {
                                            timer.cancel();
                                            // This task runs on the Timer's own thread rather than
                                            // the worker, so the atomic flag is what keeps it from
                                            // racing the COMPLETE path into a second report.
                                            if (!completed.compareAndSet(false, true)) {
                                                return;
                                            }
                                            manager.listener.onEvent (ZaldaViaJNI.StatusListener.EventStatus.EVENT_GATHER_SDP, manager.state.localSdp);
                                        }
                                    },
                                    3000
                            );
                        }
                    }
                }
        );
    }
}
