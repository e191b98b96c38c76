/*
 * Stand-in for the native SIP library "rongkejni" behind com.zaldavia.sipjni.ZaldaViaSipJNI (native
 * code that cannot be had here): a Robolectric shadow whose methods stand for the nine native ones.
 * Registered in src/test/resources/robolectric.properties, so the example and the tests both use
 * it. It speaks the line protocol of the stand-in server's signalling part (see Signalling) over
 * loopback TCP to the host:port that the Java side passes to rk_register or rk_dial, and hands the
 * server's events to the listener on its own thread, never before the rk_ call that caused them
 * has returned and its caller has had the time of a network round trip to store what it returned
 * (the Java side compares the register id and the call number of events with those).
 */
package standin;

import com.zaldavia.sipjni.ZaldaViaSipJNI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZaldaViaSipJNI.class)
public class ShadowZaldaViaSipJNI {
	private static final String END = "";
	/** How long events are held back after an rk_ call returned. */
	private static final long ROUND_TRIP_MS = 50;

	private ZaldaViaSipJNI.StatusListener listener;
	private Socket socket;
	private Writer writer;
	private String address;
	private BlockingQueue<String> replies;
	private int lastRegId = -1;
	private String callerUid;
	private String callerName;
	private long lastReturn;

	@Implementation
	protected synchronized int rk_initialize(ZaldaViaSipJNI.StatusListener listener) {
		this.listener = listener;
		return done(0);
	}

	@Implementation
	protected synchronized int rk_uninitialize() {
		disconnect();
		return done(0);
	}

	@Implementation
	protected synchronized int rk_register(String user, String password, int expires, String host, int port, int log_level) {
		if (!connect(host + ":" + port)) {
			return done(-1);
		}
		int regId = ++lastRegId;
		send("REG " + regId + " " + user + " " + Signalling.encode(password));
		return done(regId);
	}

	@Implementation
	protected synchronized int rk_unregister(int regNo) {
		return done(send("UNREG " + regNo));
	}

	/** Dials destUid at the signalling server "host:port" given as server, with callSignal as the info text. */
	@Implementation
	protected synchronized int rk_dial(String destUid, String server, String callSignal, int limitStats) {
		if (!connect(server) || send("DIAL " + destUid + " " + Signalling.encode(callSignal)) < 0) {
			return done(-1);
		}
		try {
			String reply = replies.poll(10, TimeUnit.SECONDS);
			return done(reply == null || reply == END ? -1 : Integer.parseInt(reply));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return done(-1);
		}
	}

	@Implementation
	protected synchronized int rk_answer(int callNo, String sdp) {
		return done(send("ANSWER " + callNo + " " + Signalling.encode(sdp)));
	}

	@Implementation
	protected synchronized int rk_hangup(int callNo) {
		return done(send("HANGUP " + callNo));
	}

	@Implementation
	protected synchronized int rk_send_text(int callNo, String targetUid, String server, String content) {
		return done(send("TEXT " + callNo + " " + Signalling.encode(content)));
	}

	@Implementation
	protected synchronized int rk_set_callerid(String targetUid, String info) {
		callerUid = targetUid;
		callerName = info;
		return done(socket == null ? 0 : send("NAME " + callerUid + " " + Signalling.encode(callerName)));
	}

	private int done(int result) {
		lastReturn = System.currentTimeMillis();
		return result;
	}

	/** Connects to "host:port" unless already connected there. */
	private boolean connect(String hostPort) {
		if (socket != null && hostPort.equals(address)) {
			return true;
		}
		disconnect();
		int colon = hostPort.lastIndexOf(':');
		try {
			socket = new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
			writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			socket = null;
			return false;
		}
		address = hostPort;
		replies = new LinkedBlockingQueue<String>();
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		Socket current = socket;
		BlockingQueue<String> currentReplies = replies;
		StandInServer.daemon("rongkejni-reader", () -> read(current, currentReplies, events));
		StandInServer.daemon("rongkejni-events", () -> deliver(events));
		if (callerName != null) {
			send("NAME " + callerUid + " " + Signalling.encode(callerName));
		}
		return true;
	}

	private void disconnect() {
		if (socket != null) {
			StandInServer.close(socket);
			socket = null;
			address = null;
		}
	}

	private int send(String line) {
		if (socket == null) {
			return -1;
		}
		try {
			writer.write(line + "\n");
			writer.flush();
			return 0;
		} catch (IOException e) {
			disconnect();
			return -1;
		}
	}

	/** Reads the server's lines: call numbers go to the waiting rk_dial, events to the event thread. */
	private static void read(Socket socket, BlockingQueue<String> replies, BlockingQueue<String> events) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("CALL ")) {
					replies.add(line.substring(5));
				} else if (line.startsWith("EV ")) {
					events.add(line.substring(3));
				}
			}
		} catch (IOException e) {
			// closed
		} finally {
			replies.add(END);
			events.add(END);
		}
	}

	private void deliver(BlockingQueue<String> events) {
		while (true) {
			String event;
			try {
				event = events.take();
			} catch (InterruptedException e) {
				return;
			}
			if (event == END) {
				return;
			}
			ZaldaViaSipJNI.StatusListener target;
			long wait;
			synchronized (this) {
				// waits for an rk_ call in progress to return
				target = listener;
				wait = lastReturn + ROUND_TRIP_MS - System.currentTimeMillis();
			}
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
			int space = event.indexOf(' ');
			if (target != null) {
				target.onEvent(Integer.parseInt(event.substring(0, space)), Signalling.decode(event.substring(space + 1)));
			}
		}
	}
}
