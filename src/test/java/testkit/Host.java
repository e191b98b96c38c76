package testkit;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The host's part in the tests: the stand-in server in this JVM on free ports, and logging in. */
public final class Host {
	public static StandInServer server;

	/** Starts the stand-in server (once per JVM) and points the SDK at it. */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(StandInServer.loadConfig("http.port", "0", "push.port", "0", "sip.port", "0")).start();
		}
		RKCloud.setRootHost(server.host, server.httpPort());
		return server;
	}

	/** RKCloud.init as the user; returns what InitCallBack reported (0 for onSuccess). */
	public static int login(String user, String password) throws Exception {
		server();
		final BlockingQueue<Integer> result = new LinkedBlockingQueue<Integer>();
		RKCloud.init(RuntimeEnvironment.getApplication(), user, password, new InitCallBack() {
			@Override
			public void onSuccess() {
				result.add(0);
			}

			@Override
			public void onFail(int code) {
				result.add(code);
			}
		});
		return take(result);
	}

	/**
	 * Waits until the SDK has acknowledged all that was queued for the user. A push that comes
	 * before the acknowledgement may make the SDK fetch (and deliver) the same messages again.
	 */
	public static void awaitAcked(StandInServer.User user) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (server.queued(user) > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		if (server.queued(user) > 0) {
			throw new AssertionError("not acknowledged within 10 s");
		}
	}

	/** The next value within ten seconds; fails when none comes. */
	public static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
		T value = queue.poll(10, TimeUnit.SECONDS);
		if (value == null) {
			throw new AssertionError("nothing arrived within 10 s");
		}
		return value;
	}
}
