/*
 * Builds ChatMsg (one-to-one) and GroupMsg (room) beans for sending, and turns received Smack
 * Message packets into the same beans. Every send builder starts from createSendChatMsg or
 * createSendGroupMsg, which stamp the current time and the outgoing defaults, and then sets the
 * type code and payload fields. The receive side runs parseChatMsg or parseGroupMsg: it builds a
 * createReceive* base, lets JsonUtil fill fields from the JSON body, then applies an id fallback,
 * a delay flag and a revoke override. getLatestMsgDescByType turns a type and content into short
 * preview text.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.text.TextUtils;

import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

/**
 * Builds outgoing and incoming message beans. Type codes used here: 1 text, 2 photo, 3 voice, 4
 * location, 5 business card, 7 file, 11 custom layout, -1 revoked. getLatestMsgDescByType has to
 * stay in step with them.
 */
public class MessageFactory {
	public static final String TAG = "MessageFactory";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null, and the private
	 * constructor keeps it the only instance.
	 */
	private static MessageFactory factory = new MessageFactory();

	private MessageFactory() {
	}

	public static MessageFactory getInstance() {
		return factory;
	}

	/*
	 * 创建发送文本消息
	 */
	public ChatMsg createSendChatMsgText(String receiver, String msg) {
		ChatMsg chatMsg = createSendChatMsg();
		chatMsg.setType(1);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(msg);
		return chatMsg;
	}
	
	/*
	 * 创建群聊发送文本消息
	 */
	public GroupMsg createSendGroupTextMsg(String receiver,String sender,String msg) {
		GroupMsg groupMsg = createSendGroupMsg();
		groupMsg.setType(1);
		groupMsg.setReceiver(receiver);//群聊直接放置jid
		groupMsg.setSender(sender);
		groupMsg.setContent(msg);
		return groupMsg;
	}

	/*
	 * 创建发送图片消息
	 */
	public ChatMsg createSendPhotoMsg(String receiver, String msg) {
		ChatMsg chatMsg = createSendChatMsg();
		chatMsg.setType(2);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(msg);
		return chatMsg;
	}

	/*
	 * 创建群聊发送图片消息
	 */
	public GroupMsg createSendGroupPhotoMsg(String receiver,String sender,String msg) {
		GroupMsg groupMsg = createSendGroupMsg();
		groupMsg.setType(2);
		groupMsg.setReceiver(receiver);
		groupMsg.setSender(sender);
		groupMsg.setContent(msg);
		return groupMsg;
	}

	/*
	 * 创建发送位置文本消息
	 */
	public ChatMsg createSendLocationMsg(String receiver, String msg, double longitude, double latitude) {
		ChatMsg chatMsg = createSendChatMsg();
		chatMsg.setType(4);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(msg);
		chatMsg.setLongitude(longitude);
		chatMsg.setLatitude(latitude);
		return chatMsg;
	}
	
	/*
	 * 创建群聊发送位置文本消息
	 */
	public GroupMsg createSendGroupLocationMsg(String receiver,String sender, String msg, double longitude, double latitude) {
		GroupMsg groupMsg = createSendGroupMsg();
		groupMsg.setType(4);
		groupMsg.setReceiver(receiver);
		groupMsg.setSender(sender);
		groupMsg.setContent(msg);
		groupMsg.setLongitude(longitude);
		groupMsg.setLatitude(latitude);
		return groupMsg;
	}

	/*
	 * 创建发送音频文本消息
	 */
	public ChatMsg createSendVoiceMsg(String receiver, int duration, String msg) {
		ChatMsg chatMsg = createSendChatMsg();
		chatMsg.setType(3);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(msg);
		chatMsg.setDuration(duration);
		return chatMsg;
	}
	
	/*
	 * 创建群聊发送音频文本消息
	 */
	public GroupMsg createSendGroupVoiceMsg(String receiver,String sender, int duration, String msg) {
		GroupMsg groupMsg = createSendGroupMsg();
		groupMsg.setType(3);
		groupMsg.setReceiver(receiver);
		groupMsg.setSender(sender);
		groupMsg.setContent(msg);
		groupMsg.setDuration(duration);
		return groupMsg;
	}
	
	/*
	 * 创建发送文件消息
	 */
	public ChatMsg createSendFileMsg(String receiver, String msg) {
		ChatMsg chatMsg = createSendChatMsg();
		chatMsg.setType(7);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(msg);
		return chatMsg;
	}
	
	/*
	 * 创建群聊发送文件消息
	 */
	public GroupMsg createSendGroupFileMsg(String receiver,String sender, String msg) {
		GroupMsg groupMsg = createSendGroupMsg();
		groupMsg.setType(7);
		groupMsg.setReceiver(receiver);
		groupMsg.setSender(sender);
		groupMsg.setContent(msg);
		return groupMsg;
	}
	
	/*
	 * 创建发送名片消息
	 */
	public ChatMsg createSendBizCardMsg(String receiver, String bizcardName,String bizCardUid) {
		ChatMsg chatMsg = createSendChatMsg();
		// The card's display name goes in content and its uid in a separate field; the group
		// version below does the same.
		chatMsg.setType(5);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(bizcardName);
		chatMsg.setBizCardUid(bizCardUid);
		return chatMsg;
	}
	
	/*
	 * 创建群聊发送名片消息
	 */
	public GroupMsg createSendGroupBizCardMsg(String receiver, String sender,String bizcardName,String bizCardUid) {
		GroupMsg groupMsg = createSendGroupMsg();
		groupMsg.setType(5);
		groupMsg.setReceiver(receiver);
		groupMsg.setSender(sender);
		groupMsg.setContent(bizcardName);
		groupMsg.setBizCardUid(bizCardUid);
		return groupMsg;
	}
	
	public ChatMsg createReceiveBizCardMsg(String receiver, String bizcardName,String bizCardUid) {
		// Unlike the other receive builders this one bypasses createReceiveChatMsg, so it sets no
		// send state and keeps the card name as content rather than "".
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.setType(5);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(bizcardName);
		chatMsg.setBizCardUid(bizCardUid);
		chatMsg.setMsgStatus(1);
		chatMsg.setCreateTime(System.currentTimeMillis());
		chatMsg.setSendMsg(false);
		return chatMsg;
	}
	
	/*
	 * 创建发送自定义的布局
	 */
	public ChatMsg createSendTypeElevenMsg(String receiver, String msg) {
		ChatMsg chatMsg =createSendChatMsg();
		chatMsg.setType(11);
		chatMsg.setReceiver(receiver);
		chatMsg.setContent(msg);
		return chatMsg;
	}
	
	/*
	 * 创建群聊发送自定义的布局
	 */
	public GroupMsg createSendGroupTypeElevenMsg(String receiver, String sender,String msg) {
		GroupMsg groupMsg =createSendGroupMsg();
		groupMsg.setType(11);
		groupMsg.setReceiver(receiver);
		groupMsg.setSender(sender);
		groupMsg.setContent(msg);
		return groupMsg;
	}

	/*
	 * 获取描述
	 */
	public static String getLatestMsgDescByType(ChatMsg chatMsg) {
		return getLatestMsgDescByType(chatMsg.getType(), chatMsg.getContent());
	}
	
	/*
	 * 获取描述
	 */
	public static String getLatestMsgDescByType(int type, String content) {
		String msg = "";
		// Types 1, 9, 10 and any unlisted type return content unchanged, possibly null; the others
		// return fixed labels, with 11 sharing the business-card label of 5 and -1 ignoring
		// content. For example, type 3 gives "[语音]" and type 8 gives the content.
		switch (type) {
		case 1:
			msg = content;
			break;
		case 4:
			msg = "[位置]";
			break;
		case 5:
			msg = "[名片]";
			break;
		case 2:
			msg = "[图片]";
			break;
		case 3:
			msg ="[语音]";
			break;
		case 6:
			msg = "[gif]";
			break;
		case 7:
			msg = "[文件]";
			break;
		case 11:
			msg = "[名片]";
			break;
		case 9:
			msg = content;
			break;
		case 10:
			msg = content;
			break;
		case -1:
			msg = "撤回了一条消息";
			break;
		default:
			msg = content;
			break;
		}
		return msg;
	}

	public static String randomMsgId() {
		// Gives a 36-character UUID string; here it is the last fallback for a received message's
		// id.
		return UUID.randomUUID().toString();
	}
	
	/*
	 * 创建发送特殊消息
	 */
	public static ChatMsg createSendChatMsgByType(int chatMsgType) {
		// For types without a dedicated builder only the type is set, so the caller must fill in
		// the receiver and content.
		ChatMsg chatMsg = createSendChatMsg();
		chatMsg.setType(chatMsgType);
		return chatMsg;
	}
	
	/*
	 * 创建群聊发送特殊消息
	 */
	public static GroupMsg createSendGroupMsgByType(int chatMsgType) {
		GroupMsg groupMsg = createSendGroupMsg();
		groupMsg.setType(chatMsgType);
		return groupMsg;
	}
	
	/*
	 * 创建最基本的发送消息
	 */
	public static ChatMsg createSendChatMsg() {
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.setCreateTime(System.currentTimeMillis());
		chatMsg.setSendMsg(true);
		// New outgoing messages start in JsonUtil.SEND_STATUS_SEND_FAIL with message status 2 and
		// file download status 2; nothing in this class changes them afterwards.
		chatMsg.setMsgStatus(2);
		chatMsg.setSendState(JsonUtil.SEND_STATUS_SEND_FAIL);
		chatMsg.setFileDownloadStatus(2);
		return chatMsg;
	}
	
	public static GroupMsg createSendGroupMsg() {
		// Mirrors createSendChatMsg field by field for the group bean.
		GroupMsg groupMsg = new GroupMsg();
		groupMsg.setCreateTime(System.currentTimeMillis());
		groupMsg.setSendMsg(true);
		groupMsg.setMsgStatus(2);
		groupMsg.setSendState(JsonUtil.SEND_STATUS_SEND_FAIL);
		groupMsg.setFileDownloadStatus(2);
		return groupMsg;
	}
	
	/*
	 * 创建最基本的接受消息
	 */
	public static ChatMsg createReceiveChatMsg(String who) {
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.setReceiver(who);
		chatMsg.setCreateTime(System.currentTimeMillis());
		// Content starts as "" and the send state as sent-success before JsonUtil overwrites
		// fields from the body.
		chatMsg.setContent("");
		chatMsg.setMsgStatus(1);
		chatMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
		chatMsg.setSendMsg(false);
		return chatMsg;
	}
	
	/*
	 * 创建最基本的接受群聊消息
	 */
	public static GroupMsg createReceiveGroupMsg(String room,String sender) {
		GroupMsg groupMsg = new GroupMsg();
		groupMsg.setSender(sender);
		groupMsg.setReceiver(room);
		groupMsg.setCreateTime(System.currentTimeMillis());
		groupMsg.setContent("");
		groupMsg.setMsgStatus(1);
		groupMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
		groupMsg.setSendMsg(false);
		return groupMsg;
	}
	
	public static ChatMsg parseChatMsg(Message message) {
		// Keeps the part before the first "@", so "alice@server/phone" gives "alice"; a sender
		// with no "@" is used whole.
		String msgFrom = message.getFrom().split("@")[0];
		String packetID = message.getPacketID();
		String body = message.getBody();
		// A packet with no body yields null before any bean is built, so callers must handle null.
		if (body == null) {
			return null;
		}
		ChatMsg receiveMsg = createReceiveChatMsg(msgFrom);
		
		// The parser's return value replaces receiveMsg, so the later steps work on whatever bean
		// it returns.
		receiveMsg = JsonUtil.parseReceiveChatMsg(receiveMsg, body);
		String msgId = receiveMsg.getMsgId();
		// Ids are taken in this order: msgId from the JSON body, then the XMPP packet id, then a
		// random UUID, so every returned message has a non-empty id.
		if(TextUtils.isEmpty(msgId)){
			if(!TextUtils.isEmpty(packetID)){
				receiveMsg.setMsgId(packetID);
			}else{
				receiveMsg.setMsgId(randomMsgId());
			}
		}
		
		PacketExtension delay = message.getExtension(IMConfig.EXTENSION_ELEMENT_DELAY, IMConfig.EXTENSION_ELEMENT_DELAY_NAMESPACE);
		// True whenever a "delay" element in the urn:xmpp:delay namespace is attached, which marks
		// a message as delivered late rather than live.
		receiveMsg.setDelayMessage(delay!=null);
		
		PacketExtension revokeInformation = message.getExtension("revoke", "urn:xmpp:revoke");
		// Checked after JSON parsing so the revoke element overrides whatever type and content the
		// body carried; the id is kept.
		if (revokeInformation != null) {
			//如果有撤销消息的扩展元素。则将这条消息设置为撤回消息
			receiveMsg.setType(-1);
			receiveMsg.setContent("");
			receiveMsg.setMsgStatus(2);
			receiveMsg.setVoiceStatus(2);
			receiveMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
		}
		
		return receiveMsg;
	}
	
	public static GroupMsg parseGroupMsg( Message message) {
		String msgFromMUC = message.getFrom().split("@")[0];
		// The occupant's nickname, or "" for a message from the room address itself.
		String msgFromUser = StringUtils.parseResource(message.getFrom());
		String packetID = message.getPacketID();
		String body = message.getBody();
		if (body == null) {
			return null;
		}
		GroupMsg receiveMsg = createReceiveGroupMsg(msgFromMUC,msgFromUser);
		
		// The same id fallback, delay flag and revoke override as in parseChatMsg follow.
		receiveMsg = JsonUtil.parseReceiveGroupMsg(receiveMsg, body);
		String msgId = receiveMsg.getMsgId();
		if(TextUtils.isEmpty(msgId)){
			if(!TextUtils.isEmpty(packetID)){
				receiveMsg.setMsgId(packetID);
			}else{
				receiveMsg.setMsgId(randomMsgId());
			}
		}
		
		PacketExtension delay = message.getExtension(IMConfig.EXTENSION_ELEMENT_DELAY, IMConfig.EXTENSION_ELEMENT_DELAY_NAMESPACE);
		receiveMsg.setDelayMessage(delay!=null);
		
		PacketExtension revokeInformation = message.getExtension("revoke", "urn:xmpp:revoke");
		if (revokeInformation != null) {
			//如果有撤销消息的扩展元素。则将这条消息设置为撤回消息
			receiveMsg.setType(-1);
			receiveMsg.setContent("");
			receiveMsg.setMsgStatus(2);
			receiveMsg.setVoiceStatus(2);
			receiveMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
		}
		
		return receiveMsg;
	}
}
