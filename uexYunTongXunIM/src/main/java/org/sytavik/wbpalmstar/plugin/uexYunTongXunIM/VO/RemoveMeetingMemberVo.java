package org.sytavik.wbpalmstar.plugin.uexYunTongXunIM.VO;

import java.io.Serializable;

/**
 * <p>Title:RemoveMeetingMemberVo</p>
 * <p>Description: 该类是移除房间成员时候需要的VO</p>
 *
 */
public class RemoveMeetingMemberVo implements Serializable {
	private static final long serialVersionUID = -2184158386551402500L;
	/**
	 * Both fields start null and nothing here checks them, so the caller must set the room ID and
	 * the account before use.
	 */
	private String roomNoID;
	private String account;

	/**
	 * 获取 roomNoID
	 * @return roomNoID 
	 */
	public String getRoomNoID() {
		return roomNoID;
	}

	/**
	 * 设置 roomNoID
	 * @param roomNoID the roomNoID to set 
	 */
	public void setRoomNoID(String roomNoID) {
		this.roomNoID = roomNoID;
	}

	/**
	 * 获取 account
	 * @return account 
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * 设置 account
	 * @param account the account to set 
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	

}
