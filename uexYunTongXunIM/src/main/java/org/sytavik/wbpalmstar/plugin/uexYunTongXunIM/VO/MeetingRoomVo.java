package org.sytavik.wbpalmstar.plugin.uexYunTongXunIM.VO;

import java.io.Serializable;

/**
 * Options for creating a meeting room. Every field, the yes/no flags included, is held as a
 * String, so callers pass and compare text. A field left unset stays null.
 */
public class MeetingRoomVo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable. Changing it breaks
	 * deserializing them.
	 */
	private static final long serialVersionUID = -663191668385430114L;
	private String name; // 创建的群名称
	private String password; // 群密码
	private String voiceMod; // 语音听筒模式
	private String autoDelete; // 创建的群是否自动解散
	private String square; // 是否非密群，即允许任何人可在广场上搜索并加入
	private String autoClose; // 是否自动关闭群
	private String autoJoin;
	
	/** 
	 * 获取 name 
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name 要设置的 name
	 */ 
	public void setName(String name) {
		this.name = name;
	}
	/** 
	 * 获取 password 
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password 要设置的 password
	 */ 
	public void setPassword(String password) {
		this.password = password;
	}
	/** 
	 * 获取 voiceMod 
	 */
	public String getVoiceMod() {
		return voiceMod;
	}
	/**
	 * @param voiceMod 要设置的 voiceMod
	 */ 
	public void setVoiceMod(String voiceMod) {
		this.voiceMod = voiceMod;
	}
	/** 
	 * 获取 autoDelete 
	 */
	public String getAutoDelete() {
		return autoDelete;
	}
	/**
	 * @param autoDelete 要设置的 autoDelete
	 */ 
	public void setAutoDelete(String autoDelete) {
		this.autoDelete = autoDelete;
	}
	/** 
	 * 获取 square 
	 */
	public String getSquare() {
		return square;
	}
	/**
	 * @param square 要设置的 square
	 */ 
	public void setSquare(String square) {
		this.square = square;
	}
	/** 
	 * 获取 autoClose 
	 */
	public String getAutoClose() {
		return autoClose;
	}
	/**
	 * @param autoClose 要设置的 autoClose
	 */ 
	public void setAutoClose(String autoClose) {
		this.autoClose = autoClose;
	}
	/** 
	 * 获取 autoJoin 
	 */
	public String getAutoJoin() {
		return autoJoin;
	}
	/**
	 * @param autoJoin 要设置的 autoJoin
	 */ 
	public void setAutoJoin(String autoJoin) {
		this.autoJoin = autoJoin;
	}

	
	
}
