/*
 * Keeps one push connection per LPS instance. init stores the account and creates the
 * AlarmScheduler, so it must run before startLPS, which uses that scheduler. startLPS starts a
 * Connection thread that connects, sends AUTH and passes each server line to the listener
 * registered for this instance's type. Each alarm calls onAlarm, which pings a live connection or
 * replaces a lost one unless the server refused the login. unInit cancels the alarm and closes the
 * connection.
 */
package com.calvodor.android.lps;

import android.content.Context;
import android.content.Intent;

import com.calvodor.android.lps.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * 长连接推送客户端：连接推送服务器(host:port)，以uid与session鉴权，接收推送消息。
 * <p>
 * 行协议（每行以\n结束，UTF-8）：客户端发送 "AUTH uid session"，服务器回复 "AUTH OK" 或 "AUTH FAIL"；
 * 之后服务器推送的每一行交给侦听者；客户端定时发送 "PING"，服务器回复 "PONG"。
 * 心跳与断线重连由AlarmScheduler定时触发。
 */
public final class LPS {
	private static final String TAG = "LPS";
	private static final String ACTION_KEEP_ALIVE = "com.calvodor.android.lps.KEEP_ALIVE";
	/** 心跳间隔 */
	private static final long KEEP_ALIVE_INTERVAL = 60 * 1000L;
	/** 断线后重连间隔 */
	private static final long RECONNECT_INTERVAL = 5 * 1000L;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Shared by all instances and keyed by type; registering again for a type replaces the earlier
	 * listener.
	 */
	private static final HashMap<String, RKPushMessageListener> listeners = new HashMap<String, RKPushMessageListener>();
	private static Context appContext;
	private static boolean debug = false;

	private final String type;
	private AlarmScheduler scheduler;
	private String uid;
	private String host;
	private int port;
	private String session;
	private Connection connection;

	public LPS(String type) {
		this.type = type;
	}

	public static void setDebug(boolean debug) {
		LPS.debug = debug;
	}

	public static void setContext(Context context) {
		appContext = context;
	}

	public static synchronized void registerNPSMessageListener(String type, RKPushMessageListener listener) {
		listeners.put(type, listener);
	}

	private static synchronized RKPushMessageListener getListener(String type) {
		return listeners.get(type);
	}

	/**
	 * A null context falls back to the one given to setContext. A non-numeric port throws
	 * NumberFormatException. The scheduler is created only once per instance.
	 */
	public synchronized void init(Context context, String uid, String host, String port, String session) {
		if (scheduler == null) {
			scheduler = new AlarmScheduler(context != null ? context : appContext);
		}
		this.uid = uid;
		this.host = host;
		this.port = Integer.parseInt(port);
		this.session = session;
	}

	/**
	 * 开始连接；连接参数未变且连接仍在时不重复连接
	 */
	public void startLPS(String uid, String host, String port, String session) {
		int portNum = Integer.parseInt(port);
		synchronized (this) {
			// Reuses the connection only if its thread is alive and uid, host, port and session
			// all match; otherwise connect replaces it.
			if (connection != null && connection.isAlive() && connection.matches(uid, host, portNum, session)) {
				log("startLPS--already connected to " + host + ":" + port);
				return;
			}
			this.uid = uid;
			this.host = host;
			this.port = portNum;
			this.session = session;
			connect();
		}
		// 定时器的锁在LPS的锁之外获取，与定时回调onAlarm的加锁顺序一致
		scheduler.schedule(ACTION_KEEP_ALIVE, type, new AlarmScheduler.IntervalProvider() {
			@Override
			public long getNextDelay(Intent intent) {
				// Each alarm runs onAlarm, and its result is handed back to the scheduler as the
				// next delay.
				return onAlarm();
			}
		}, KEEP_ALIVE_INTERVAL);
	}

	public void unInit() {
		if (scheduler != null) {
			scheduler.cancel(ACTION_KEEP_ALIVE, type);
		}
		synchronized (this) {
			// Setting connection to null makes any later onAlarm return 0 instead of reconnecting.
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	private static void log(String msg) {
		if (debug) {
			Logger.info(TAG, msg);
		}
	}

	private void connect() {
		// Closing the socket makes the old thread's blocked readLine fail, so that thread exits.
		if (connection != null) {
			connection.close();
		}
		connection = new Connection(uid, host, port, session);
		connection.start();
	}

	/** 定时器触发：连接在时发送心跳，已断开时重连 */
	private synchronized long onAlarm() {
		// Returns 0 when there is no connection to keep alive.
		if (connection == null) {
			return 0;
		}
		// A failed PING write returns false, so a dead socket leads to a reconnect.
		if (connection.isAlive() && connection.ping()) {
			return KEEP_ALIVE_INTERVAL;
		}
		// After AUTH FAIL no reconnect is tried, so rejected credentials are not retried.
		if (connection.refused) {
			return 0;
		}
		log("onAlarm--connection lost, reconnect");
		connect();
		return RECONNECT_INTERVAL;
	}

	/** 一条到推送服务器的连接，在自己的线程中读取 */
	private final class Connection extends Thread {
		private final String uid;
		private final String host;
		private final int port;
		private final String session;
		/**
		 * Created unconnected, so close can run even before connect has been called.
		 */
		private final Socket socket = new Socket();
		private volatile boolean closed = false;
		/**
		 * Volatile because the reader thread sets these flags and the alarm and caller threads
		 * read them.
		 */
		private volatile boolean refused = false;

		Connection(String uid, String host, int port, String session) {
			super("lps_connection");
			this.uid = uid;
			this.host = host;
			this.port = port;
			this.session = session;
		}

		boolean matches(String uid, String host, int port, String session) {
			return this.uid.equals(uid) && this.host.equals(host) && this.port == port && this.session.equals(session);
		}

		/**
		 * Synchronized so AUTH from the reader thread and PING from the alarm thread never
		 * interleave their bytes.
		 */
		private synchronized boolean send(String line) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write((line + "\n").getBytes(UTF8));
				out.flush();
				return true;
			} catch (IOException e) {
				Logger.error(TAG, "send--" + e.getMessage());
				return false;
			}
		}

		boolean ping() {
			return send("PING");
		}

		void close() {
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				Logger.error(TAG, "close--" + e.getMessage());
			}
		}

		@Override
		public void run() {
			RKPushMessageListener listener = getListener(type);
			boolean connected = false;
			try {
				if (listener != null) {
					listener.onConnectionChange(type, ConnectState.CONNECTING);
				}
				// Gives up connecting after 10 s with an IOException, caught below.
				socket.connect(new InetSocketAddress(host, port), 10 * 1000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
				send("AUTH " + uid + " " + session);
				String line;
				// Stops on close, on end of stream, or via IOException when the socket is closed
				// from another thread.
				while (!closed && (line = reader.readLine()) != null) {
					if ("AUTH OK".equals(line)) {
						log("auth success, uid=" + uid);
						connected = true;
						if (listener != null) {
							listener.onReciveAuthResult(type, true);
							listener.onConnectionChange(type, ConnectState.CONNECTED);
						}
					} else if ("AUTH FAIL".equals(line)) {
						log("auth refused, uid=" + uid);
						refused = true;
						// Ends the loop after this line.
						closed = true;
						if (listener != null) {
							listener.onReciveAuthResult(type, false);
						}
					} else if (!"PONG".equals(line) && listener != null) {
						listener.onReciveMessage(type, line);
					}
				}
			} catch (IOException e) {
				Logger.error(TAG, "connection--" + e.getMessage());
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					Logger.error(TAG, "close--" + e.getMessage());
				}
			}
			// DISCONNECTED is reported only after a successful AUTH. A failed connect leaves
			// CONNECTING as the last reported state.
			if (connected && listener != null) {
				listener.onConnectionChange(type, ConnectState.DISCONNECTED);
			}
		}
	}
}
