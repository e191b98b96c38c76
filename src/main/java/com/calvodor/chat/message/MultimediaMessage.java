/*
 * One-to-one chat message filled from an "MMS" payload. It has the same field layout as
 * GroupChatMessage but includes a receiver from "dest" and has no group id or reminder. msgType
 * decides which content or file fields carry values.
 */
package com.calvodor.chat.message;

public final class MultimediaMessage extends ChatMessage 
{
	/**
	 * Package-private and set from "src".
	 */
	String senderId;
	
	public String msgSerialNum;
	
	public String sender;
	
	public long time;
		
	/**
	 * Set from "dest".
	 */
	public String receiver;
	
	/**
	 * The uppercased mime type. Unrecognised values leave content and the file fields at their
	 * defaults.
	 */
	public String msgType;

	public String extension;
	
	public String content;
	
	public long fileId;
	
	public long fileSize;

	public String fileName;
	
	/**
	 * Filled only for AUDIO and VIDEO.
	 */
	public int duration;

    // 缩略图fileId
    public long thumbFileId;
	
	@Override
	public final String getType() 
	{
	    return "MMS";
	}
	
	@Override
	public final String toString()
	{
		// Leaves out senderId, receiver and thumbFileId.
		StringBuffer sb = new StringBuffer("MMS" + "[");
		sb.append("msgSerialNum=").append(msgSerialNum).append(", ");	
		sb.append("sender=").append(sender).append(", ");
		sb.append("time=").append(time).append(", ");	
		sb.append("msgType=").append(msgType).append(", ");
		sb.append("extension=").append(extension).append(", ");
		sb.append("content=").append(content).append(", ");
		sb.append("fileId=").append(fileId).append(", ");
		sb.append("fileSize=").append(fileSize).append(", ");
		sb.append("fileName=").append(fileName).append(", ");
		sb.append("duration=").append(duration);
		sb.append("]");
		return sb.toString();
	}	

}
