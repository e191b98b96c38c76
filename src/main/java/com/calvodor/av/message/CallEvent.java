/*
 * An event for the call state machine: an int type plus keyed data, where an unknown key gives
 * null.
 */
package com.calvodor.av.message;

import java.util.HashMap;
import java.util.Map;

/** 状态机事件：类型及附带数据 */
public final class CallEvent
{
	public int type;
	private final Map<String, Object> data = new HashMap<String, Object>();

	public void putData(String key, Object value)
	{
		data.put(key, value);
	}

	public Object getParam(String key)
	{
		return data.get(key);
	}
}
