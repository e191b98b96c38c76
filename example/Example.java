/*
 * The example app: under Robolectric (the host) it points the SDK at the stand-in server, logs in
 * with the account given as system properties, prints what InitCallBack reports and the uid, and
 * logs out. Run it as README.md says.
 */
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		RKCloud.setRootHost(System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", 18080));
		final CountDownLatch done = new CountDownLatch(1);
		RKCloud.init(RuntimeEnvironment.getApplication(), System.getProperty("user", "alice"),
				System.getProperty("password", "alice123"), new InitCallBack() {
					@Override
					public void onSuccess() {
						System.out.println("InitCallBack.onSuccess, uid " + RKCloud.getUid());
						done.countDown();
					}

					@Override
					public void onFail(int errorCode) {
						System.out.println("InitCallBack.onFail(" + errorCode + ")");
						done.countDown();
					}
				});
		done.await(10, TimeUnit.SECONDS);
		RKCloud.unInit();
		System.out.println("unInit, isSDKInitSuccess " + RKCloud.isSDKInitSuccess());
	}
}
