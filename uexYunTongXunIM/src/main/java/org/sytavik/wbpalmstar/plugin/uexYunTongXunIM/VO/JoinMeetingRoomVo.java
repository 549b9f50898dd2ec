package org.sytavik.wbpalmstar.plugin.uexYunTongXunIM.VO;

import java.io.Serializable;

/**
 * <p>Title: JoinMeetingRoomVo</p>
 * <p>Description: 该类是用于获取并保持加入meeting房间时候需要的信息</p>
 *
 */
public class JoinMeetingRoomVo implements Serializable {

	/**
	 * A fixed serialVersionUID lets serialized objects stay readable after compatible field
	 * changes. Changing it makes stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4153249567876270720L;

	private String meetingRoom; //被加入的群ID
	private String passWord; //群密码
	
	/** 
	 * 获取 meetingRoom 
	 */
	public String getMeetingRoom() {
		return meetingRoom;
	}
	/**
	 * @param meetingRoom 要设置的 meetingRoom
	 */ 
	public void setMeetingRoom(String meetingRoom) {
		this.meetingRoom = meetingRoom;
	}
	/** 
	 * 获取 passWord 
	 */
	public String getPassWord() {
		return passWord;
	}
	/**
	 * @param passWord 要设置的 passWord
	 */ 
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	
	
	
}
