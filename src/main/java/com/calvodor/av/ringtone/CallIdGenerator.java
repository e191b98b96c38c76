package com.calvodor.av.ringtone;

import com.calvodor.sdkbase.RKCloud;

import java.util.Locale;

/**
 * Builds the call ids of dialled calls, of the form uid-millis-NN.
 */
public final class CallIdGenerator {
	private static int counter = 0;
	
	/**
	 * Synchronized so that concurrent callers never read or bump the counter at the same time.
	 */
	public synchronized static String nextCallId() {
		counter++;

		// Counter cycles 1..99 then 0; after 99 the next value is "00".
		if (counter >= 100) {
			counter = 0;
		}
		
		// Pads to two digits, e.g. counter 7 gives "...-07".
		if (counter < 10) {
			return String.format(Locale.US, "%s-%s-0%d", RKCloud.getUid(), System.currentTimeMillis(), counter);
		}
		else {
			return String.format(Locale.US, "%s-%s-%d", RKCloud.getUid(), System.currentTimeMillis(), counter);
		}
	}
}
