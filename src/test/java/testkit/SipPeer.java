package testkit;

import static org.junit.Assert.assertEquals;

import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.sipjni.ZaldaViaSipJNI;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Another user's registration at the stand-in's signalling part, through a second connection of
 * the native stand-in (a second ZaldaViaSipJNI), and a recorder of listener events.
 */
public final class SipPeer {
	/** Records the events of a ZaldaViaJNI or ZaldaViaSipJNI listener. */
	public static final class Events implements ZaldaViaJNI.StatusListener, ZaldaViaSipJNI.StatusListener {
		private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		@Override
		public void onEvent(int type, String info) {
			queue.add(new Object[] { type, info });
		}

		/** The text of the next event of this type within ten seconds (others are dropped). */
		public String nextText(int type) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			Object[] event;
			while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if ((Integer) event[0] == type) {
					return (String) event[1];
				}
			}
			throw new AssertionError("no event " + type + " within 10 s");
		}

		public JSONObject next(int type) throws Exception {
			return new JSONObject(nextText(type));
		}
	}

	public final ZaldaViaSipJNI jni;
	public final Events events = new Events();
	public final String address;

	public SipPeer(StandInServer server, String uid, String pwd) throws Exception {
		Constructor<ZaldaViaSipJNI> constructor = ZaldaViaSipJNI.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		jni = constructor.newInstance();
		jni.rk_initialize(events);
		address = server.host + ":" + server.signalling.port();
		jni.rk_register(uid, pwd, 30, server.host, server.signalling.port(), 1);
		assertEquals(0, events.next(0).getInt("state"));
	}

	/**
	 * Registers the SDK's ZaldaViaJNI as uid, makes its offer, dials it from this peer as the AV
	 * callee does and lets it answer; returns the SDK's call number.
	 */
	public int callInto(ZaldaViaJNI sdk, Events sdkEvents, String uid, String pwd) throws Exception {
		sdk.initialize(sdkEvents, RuntimeEnvironment.getApplication());
		sdk.initMediaServer(null, null, null);
		sdk.register("call-1", uid, pwd, address);
		assertEquals(0, sdkEvents.next(0).getInt("reply"));
		sdk.createOffer(false);
		sdkEvents.nextText(ZaldaViaJNI.StatusListener.EventStatus.EVENT_GATHER_SDP);
		jni.rk_dial(uid, address, "v=0\r\ni={\\\"cid\\\":\\\"call-1\\\",\\\"uid\\\":\\\"peer\\\"}\r\n", 60);
		JSONObject ring = sdkEvents.next(1);
		assertEquals(2, ring.getInt("activity"));
		assertEquals("call-1", ring.getString("cid"));
		int callNo = ring.getInt("callNo");
		sdk.answer(callNo);
		assertEquals(4, events.next(1).getInt("state"));
		assertEquals(4, sdkEvents.next(1).getInt("activity"));
		return callNo;
	}
}
