/*
 * Declares five call states as an enum, in ordinal order.
 */
package com.calvodor.av.session;

/** 通话状态机的状态 */
public enum CallState
{
	IDLE, CALLING_PREPARE, CALLED_PREPARE, CALLED_CONNECTING, TALKING
}
