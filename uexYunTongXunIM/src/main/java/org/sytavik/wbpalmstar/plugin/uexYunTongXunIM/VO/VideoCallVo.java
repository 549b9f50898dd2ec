/*
 * Carries a video VoIP number and a call type as strings through Serializable; the setters store
 * values unchecked, so either may be null.
 */
package org.sytavik.wbpalmstar.plugin.uexYunTongXunIM.VO;

import java.io.Serializable;

public class VideoCallVo implements Serializable {


	/**
	 * A fixed id lets serialized copies stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1524102742621878977L;
	
	private String videoVoipNo;     
	private String callType;     
	
	/**
	 * 获取 videoVoipNo 
	 */
	public String getVideoVoipNo() {
		return videoVoipNo;
	}
	/**
	 * @param videoVoipNo 要设置的 videoVoipNo
	 */ 
	public void setVideoVoipNo(String videoVoipNo) {
		this.videoVoipNo = videoVoipNo;
	}
	/**
	 * 获取 callType 
	 */
	public String getCallType() {
		return callType;
	}
	/**
	 * @param callType 要设置的 callType
	 */ 
	public void setCallType(String callType) {
		this.callType = callType;
	}
	
	
	
}
