package org.sytavik.wbpalmstar.plugin.uexYunTongXunIM.VO;

import java.io.Serializable;

/**
 * Parameters for placing a voice call. The number shown to the callee (callerNo) is kept apart
 * from the caller's own number (callerSerNum), so the two can differ.
 */
public class VoiceCallVo implements Serializable {
	private static final long serialVersionUID = 2458015606599595299L;
	
	private String callerNo;        // 外呼显号
	/**
	 * Stored exactly as given. This class checks no set of accepted call types.
	 */
	private String callType;		// 呼叫的方式
	private String callerSerNum;	// 主叫的电话号码
	private String calledSerNum;	// 被叫的电话号码
	
	/**
	 * 获取 callerNo 
	 */
	public String getCallerNo() {
		return callerNo;
	}
	/**
	 * @param callerNo 要设置的 callerNo
	 */ 
	public void setCallerNo(String callerNo) {
		this.callerNo = callerNo;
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
	/**
	 * 获取 callerSerNum 
	 */
	public String getCallerSerNum() {
		return callerSerNum;
	}
	/**
	 * @param callerSerNum 要设置的 callerSerNum
	 */ 
	public void setCallerSerNum(String callerSerNum) {
		this.callerSerNum = callerSerNum;
	}
	/**
	 * 获取 calledSerNum 
	 */
	public String getCalledSerNum() {
		return calledSerNum;
	}
	/**
	 * @param calledSerNum 要设置的 calledSerNum
	 */ 
	public void setCalledSerNum(String calledSerNum) {
		this.calledSerNum = calledSerNum;
	}
	
	

}
