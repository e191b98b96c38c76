/*
 * Stand-in for WebRTC's StatsReport (one statistics report of a peer connection; Android-only
 * native code not served for a desktop JVM). Not packaged in the SDK's jar.
 */
package org.webrtc;

public class StatsReport {
	public static class Value {
		public final String name;
		public final String value;

		public Value(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public final String id;
	public final String type;
	public final double timestamp;
	public final Value[] values;

	public StatsReport(String id, String type, double timestamp, Value[] values) {
		this.id = id;
		this.type = type;
		this.timestamp = timestamp;
		this.values = values;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("[id: ").append(id).append(", type: ").append(type);
		for (Value value : values) {
			text.append(", ").append(value.name).append(": ").append(value.value);
		}
		return text.append(']').toString();
	}
}
