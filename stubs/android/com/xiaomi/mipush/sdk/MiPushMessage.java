/*
 * Stand-in for the Xiaomi push SDK's MiPushMessage: a pushed text. Not packaged in the SDK's jar.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
	private final String content;

	public MiPushMessage(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "MiPushMessage{content=" + content + "}";
	}
}
