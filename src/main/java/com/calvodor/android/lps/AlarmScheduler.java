/*
 * Schedules repeating broadcast alarms for each pair of action and MIME type, and asks a provider
 * on each firing for the next delay. schedule registers one receiver and builds one PendingIntent
 * per key, then re-arms AlarmManager on the elapsed-realtime clock. The receiver reschedules
 * itself while its provider returns a positive delay. The three maps share one key, and every
 * access to them holds the instance lock, which the receiver also takes. cancel and cancelAll
 * disarm the alarms and unregister the receivers, so a broadcast that arrives afterwards finds no
 * provider and stops.
 */
package com.calvodor.android.lps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 定时管理器
 * 
 */
final class AlarmScheduler {

	/**
	 * Returns the delay in milliseconds before the next firing; zero or below ends the repetition,
	 * because onReceive only reschedules on a positive value.
	 */
	interface IntervalProvider {
		long getNextDelay(Intent intent);
	}

	/**
	 * Shared by all instances so each scheduler gets its own suffix; only read and advanced
	 * through the static synchronized method below.
	 */
	private static int instanceCounter = 0;

	private static synchronized int nextInstanceId() {
		return instanceCounter++;
	}

	/**
	 * Advanced once per new PendingIntent and stored as the "id" extra.
	 */
	private int requestCounter;
	private final Map<AlarmReceiver, IntervalProvider> callbacks = new HashMap<AlarmReceiver, IntervalProvider>();
	private final Context context;
	private final Map<String, PendingIntent> pendingIntents = new HashMap<String, PendingIntent>();

	private final Map<String, AlarmReceiver> receivers = new HashMap<String, AlarmReceiver>();

	private final String uniqueSuffix;

	public AlarmScheduler(Context context) {
		this.context = context;
		// The first scheduler gets "_0" and the next "_1", so two schedulers using the same
		// event_action register separate receivers and alarms.
		this.uniqueSuffix = "_" + nextInstanceId();
	}

	/**
     * 定时发送某种类型的事件
     * 
     * @param event_action
     *            事件类型
     * @param type
     *            当前类型
     * @param provider
     *            事件提供者
     * @param triggerElapsedRealtime
     *            多久触发定时时间
     */
	public final synchronized void schedule(String event_action, String type,
			IntervalProvider provider, long triggerElapsedRealtime) {

		// Callers pass the bare action and the suffix is added here; onReceive strips it again
		// before calling back in.
		event_action += uniqueSuffix;

		// For example, action "sync" in instance 0 with type "text/plain" gives the key
		// "sync_0_text/plain", which is used by all three maps.
		String key = new StringBuilder().append(event_action).append("_")
				.append(type).toString();

		/*************** event Broadcast *****************/
		AlarmReceiver receiver = receivers.get(key);

		// Only the first schedule for a key registers a receiver; later calls reuse it, so one
		// broadcast never reaches two receivers for the same key.
		if (receiver == null) {

			receiver = new AlarmReceiver();

			// create IntentFilter
			final IntentFilter filter = new IntentFilter(event_action);
			try {
				// The filter matches only intents carrying this type, which setType below
				// provides; a malformed type is only printed and the receiver is still registered.
				filter.addDataType(type);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				e.printStackTrace();
			}

			// register AlarmReceiver
			this.context.registerReceiver(receiver, filter);

			receivers.put(key, receiver);
		}

		// Replaces any earlier provider, so rescheduling can swap the provider.
		callbacks.put(receiver, provider);

		/***************** Intent action **************/

		PendingIntent pendingIntent = pendingIntents.get(key);
		// Built once per key and reused, so the cancel below matches the alarm armed by an earlier
		// call.
		if (pendingIntent == null) {
			// event intent
			final Intent intent = new Intent(event_action);
			intent.setPackage(context.getPackageName());
			intent.putExtra("id", requestCounter++);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType(type);

			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			pendingIntents.put(key, pendingIntent);
		}

		/***************** scheduled intent *************/
		final AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// first, remove schedule alarm event
		alarms.cancel(pendingIntent);

		// second,add new event
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On API 19 and later setExact is used so the alarm is not deferred; the trigger is
			// now plus the delay, so a delay of 60000 fires about one minute later and wakes the
			// device.
			alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + triggerElapsedRealtime,
					pendingIntent);
		} else {
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + triggerElapsedRealtime,
					pendingIntent);
		}
	}

	/**
     * 取消定时器
     * 
     * @param event_action
     *            事件类型
     * @param type
     *            当前类型
     */
	public final synchronized void cancel(String event_action, String type) {
		final AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Must build the same suffix and key as schedule, or nothing is found.
		event_action = event_action + uniqueSuffix;

		String key = new StringBuilder().append(event_action).append("_")
				.append(type).toString();

		PendingIntent pendingIntent = pendingIntents.get(key);
		if (pendingIntent != null) {
			alarms.cancel(pendingIntent);
		}

		// Dropping the callback makes a broadcast that is already queued for this receiver a
		// no-op.
		AlarmReceiver receiver = receivers.remove(key);
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			callbacks.remove(receiver);
		}
	}

	public final synchronized void cancelAll() {
		// cancel alarm
		final AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		for (PendingIntent pendingIntent : pendingIntents.values()) {
			alarms.cancel(pendingIntent);
		}

		// unregister receiver
		for (AlarmReceiver receiver : receivers.values()) {
			context.unregisterReceiver(receiver);
		}

		receivers.clear();
		callbacks.clear();
		pendingIntents.clear();
	}

	private final class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Holds the scheduler lock so the provider lookup and the reschedule cannot interleave
			// with cancel; schedule can re-enter here because Java monitors are reentrant.
			synchronized (AlarmScheduler.this) {
				IntervalProvider provider = callbacks.get(this);

				// After cancel or cancelAll the provider is gone, so a broadcast that arrives
				// late is ignored.
				if (provider == null) { // no callback registered for this receiver
					return;
				}

				final long next = provider.getNextDelay(intent);
				if (next > 0) {
					final String action = intent.getAction();
					// Strips the suffix, so "sync_0" becomes "sync"; lastIndexOf keeps an action
					// such as "a_0" whole, because "a_0_0" becomes "a_0".
					int index = action.lastIndexOf(uniqueSuffix);
					final String event_action = action.substring(0, index);
					schedule(event_action, intent.getType(), provider, next);
				}
			}

		}

	}
}
