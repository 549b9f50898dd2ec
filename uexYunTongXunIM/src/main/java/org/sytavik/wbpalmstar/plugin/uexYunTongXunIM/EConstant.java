/*
 * Holds the callback names the uexYunTongXunIM plugin uses, as string constants, for connection
 * state, incoming and ongoing calls, voice and video meeting rooms, chatroom messages and in-call
 * controls. Every value has the form "uexYunTongXunIM." followed by a callback name, and nothing
 * here is computed or changed at run time.
 */
package org.sytavik.wbpalmstar.plugin.uexYunTongXunIM;

public class EConstant {
	public static final String CALLBACK_ON_CONNECT_STATE_CHANGED     = "uexYunTongXunIM.cbConnectStateChanged";
	public static final String CALLBACK_ON_INCOMING_CALLRECEIVED     = "uexYunTongXunIM.cbOnIncomingCallReceived";
	public static final String CALLBACK_ON_CALL_EVENTS               = "uexYunTongXunIM.cbOnCallEvents";
	public static final String CALLBACK_CB_CREATE_CHAT_VOICEROOM     = "uexYunTongXunIM.cbCreateChatVoiceRoom";
	public static final String CALLBACK_CB_CREATE_CHAT_VIDEOROOM     = "uexYunTongXunIM.cbCreateChatVideoRoom";
	public static final String CALLBACK_CB_GET_LIST_ALL_MULTMEETINGS = "uexYunTongXunIM.cbGetListAllMultMeetings";
	/**
	 * The value is cbGetMeetingMembersByType, which is worded differently from the constant name,
	 * so search by the value when tracing this callback.
	 */
	public static final String CALLBACK_CB_GET_LIST_MEETING_MEMBERS  = "uexYunTongXunIM.cbGetMeetingMembersByType";
	/**
	 * Here too the value, cbGetMultiVideoMeetingList, is worded differently from the constant
	 * name.
	 */
	public static final String CALLBACK_CB_GET_LIST_VIDEO_MULTIMEETING = "uexYunTongXunIM.cbGetMultiVideoMeetingList";
	public static final String CALLBACK_CB_RECEIVE_MULTIVIDEOMEETING_MSG = "uexYunTongXunIM.cbReceiveMultiVideoMeetingMsg";
	
	public static final String CALLBACK_CB_JOIN_CHATROOM_INROOM_WITHIP     = "uexYunTongXunIM.cbJoinChatroomInRoomWithIP";
	public static final String CALLBACK_ON_RECEIVE_CHATROOM_MSG             = "uexYunTongXunIM.cbOnReceiveChatroomMsg";
	
	/**
	 * The constants from here to the end name in-call control callbacks: hanging up, mute,
	 * hands-free and camera switching.
	 */
	public static final String CALLBACK_CB_VOICE_CALLED_HANGUPCALL             = "uexYunTongXunIM.cbVoiceCalledHangupCall";
	public static final String CALLBACK_CB_VOICE_CALLING_HANGUPCALL             = "uexYunTongXunIM.cbVoiceCallingHangupCall ";
	public static final String CALLBACK_CB_VOICE_MUTE             = "uexYunTongXunIM.cbVoiceMute";
	public static final String CALLBACK_CB_VOICE_HANDFREE             = "uexYunTongXunIM.cbVoiceHandFree";
	public static final String CALLBACK_CB_VIDEO_HANGUPCALL             = "uexYunTongXunIM.cbVideoHangupCall";
	public static final String CALLBACK_CB_SWITCH_CAMERA             = "uexYunTongXunIM.cbSwitchCamera";
	public static final String CALLBACK_CB_CHANGECAM             = "uexYunTongXunIM.cbChangeCam";
	
}
