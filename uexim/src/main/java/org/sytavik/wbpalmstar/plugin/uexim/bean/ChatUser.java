/*
 * One row of the conversation list, as ChatUserDao's getChatUserList reads it from t_chatuser.
 * These are plain fields with setters and no checks.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * One conversation of the conversation list: a user or a room, its last message and unread count.
 */
public class ChatUser {

	private String imID;
	private String username;
	private String sender;
	private String lastMsgContent;
	/**
	 * Second sort key of the list, newest first.
	 */
	private long lastMsgTime;
	/**
	 * ChatUserDao.addChatUser leaves the stored unread count unchanged when this is -1.
	 */
	private int lastMsgType;
	/**
	 * Filled from the unreadcount column, which addChatUser raises by one for each unread message.
	 */
	private int unReadCount;
	/**
	 * First sort key of the list. Rows with a larger value come before all others, whatever their
	 * time.
	 */
	private int msgTop;
	/**
	 * addChatUser stores 2 when a conversation is created by a read message and 1 otherwise.
	 */
	private int msgStatus;
	private String roomName;
	/**
	 * Filled from the chatType column, which addChatUser sets to 1 on the rows it inserts.
	 */
	private int messageType;
	private String extraInfo;

	public String getImID() {
		return imID;
	}

	public void setImID(String imID) {
		this.imID = imID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getLastMsgContent() {
		return lastMsgContent;
	}

	public void setLastMsgContent(String lastMsgContent) {
		this.lastMsgContent = lastMsgContent;
	}

	public long getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	public int getLastMsgType() {
		return lastMsgType;
	}

	public void setLastMsgType(int lastMsgType) {
		this.lastMsgType = lastMsgType;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public int getMsgTop() {
		return msgTop;
	}

	public void setMsgTop(int msgTop) {
		this.msgTop = msgTop;
	}

	public int getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

}
