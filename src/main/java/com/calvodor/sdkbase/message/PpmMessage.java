/*
 * Holds one "PPM" message's time, sender and content, which BaseMessage.parse fills in.
 */
package com.calvodor.sdkbase.message;

public final class PpmMessage extends BaseMessage {
	
	@Override
	public final String getType() {
		return "PPM";
	}
	
    public long time;
    public String sender;
    public String content;
	
    @Override
    public final String toString() {
        // Example: sender "a", time 5 and content "hi" print as PPM[sender=a, time=5, content=hi].
        StringBuffer sb = new StringBuffer();
        sb.append(getType()).append("[");
        sb.append("sender=").append(sender);
        sb.append(", time=").append(time);
        sb.append(", content=").append(content);
        sb.append("]");
        return sb.toString();
    }
}
