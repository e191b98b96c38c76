package testkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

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
		until("not acknowledged within 10 s", () -> server.queued(user) <= 0);
	}

	/**
	 * The server drops the user's push connection; waits (ten seconds at most) until the SDK's push
	 * client has seen it go, so that its keep-alive alarm reconnects.
	 */
	public static void dropPush(StandInServer.User user) throws InterruptedException {
		server.dropPush(user);
		until("push connection still up after 10 s",
				() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "lps_connection".equals(t.getName())));
	}

	/** Fires the push client's keep-alive alarm once it is scheduled (ten seconds at most) and runs it. */
	public static void fireKeepAliveAlarm() throws InterruptedException {
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		until("no keep-alive alarm within 10 s", () -> alarms.peekNextScheduledAlarm() != null);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to ten seconds for the condition; fails with the message when it is not met. */
	public static void until(String failure, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(failure);
			}
			Thread.sleep(20);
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
