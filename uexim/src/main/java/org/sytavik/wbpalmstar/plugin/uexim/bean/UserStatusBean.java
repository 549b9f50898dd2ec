package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * What a muc#user element in a message tells: an invitation, a decline or a kick.
 */
public class UserStatusBean {

	public enum Type {
		INVITE, DECLINE, KICK
	}

	private Type type;
	private String actor;
	private String reason;
	private String roomName;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getActor() {
		return actor;
	}

	public void setActor(String actor) {
		this.actor = actor;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

}
