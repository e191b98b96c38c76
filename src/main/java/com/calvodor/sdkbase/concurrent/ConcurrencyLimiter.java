/*
 * Wraps a reference-counted partial CPU wake lock that is held while requests run; each acquire
 * needs exactly one matching release.
 */
package com.calvodor.sdkbase.concurrent;

import android.content.Context;
import android.os.PowerManager;

/**
 * 请求执行期间持有的CPU唤醒锁（引用计数，每次acquire对应一次release）
 */
public final class ConcurrencyLimiter {
	private final PowerManager.WakeLock wakeLock;

	public ConcurrencyLimiter(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rkcloud:request");
		wakeLock.setReferenceCounted(true);
	}

	public void acquire() {
		wakeLock.acquire();
	}

	public void release() {
		// Skipping the release when the lock is not held avoids the RuntimeException Android
		// throws for an unbalanced release.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
