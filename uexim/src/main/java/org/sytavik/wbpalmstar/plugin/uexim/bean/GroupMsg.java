package org.sytavik.wbpalmstar.plugin.uexim.bean;

import android.os.Parcel;

/**
 * A room message: a ChatMsg whose receiver is the room, with the sender and the room's display
 * name. Both travel in a Parcel after ChatMsg's own fields.
 */
public class GroupMsg extends ChatMsg {

	private String sender;
	private String roomName;

	public GroupMsg() {
	}

	public GroupMsg(Parcel in) {
		super(in);
		sender = in.readString();
		roomName = in.readString();
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(sender);
		dest.writeString(roomName);
	}

	public static final Creator<GroupMsg> CREATOR = new Creator<GroupMsg>() {
		@Override
		public GroupMsg[] newArray(int size) {
			return new GroupMsg[size];
		}

		@Override
		public GroupMsg createFromParcel(Parcel source) {
			return new GroupMsg(source);
		}
	};
}
