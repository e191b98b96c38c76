/*
 * The push connection states that LPS reports to its listeners.
 */
package com.calvodor.android.lps;

/**
 * 推送连接状态
 */
public enum ConnectState {
	CONNECTING, CONNECTED, DISCONNECTED
}
