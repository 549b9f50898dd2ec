/*
 * Converts instant-messaging data into JSON and back. The data covers stored one-to-one and group
 * messages, conversation entries, Smack roster entries and groups, and room affiliates. The JK_
 * constants name the JSON fields, and several constants share one string, so different constants
 * can write the same field. The combine and create builders walk a list and return a JSONArray
 * with one object per item; the history builders also check files on disk and the UploaderWorker
 * task map to adjust download and send status. The parseReceive methods fill a caller-supplied
 * message from a body written with the keys that the createSend builders emit, and fall back to a
 * type 1 message holding the raw text when parsing fails. Every member is static and keeps no
 * state between calls; only the DAOs and the UploaderWorker task map are read.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smackx.muc.Affiliate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.worker.UploaderWorker;

/**
 * Only static constants and methods; each call builds new JSON objects and new DAO instances, so
 * nothing carries over between calls.
 */
public class JsonUtil {
	public static final String TYPE_ALL = "all";
	public static final String TYPE_ONLY = "only";
	/**
	 * Compared against ChatMsg.getSendState(); the history builders report SEND_STATUS_SENDING as
	 * SEND_STATUS_SEND_FAIL when no upload task holds the message id.
	 */
	public static final int SEND_STATUS_SENDING = 1;
	public static final int SEND_STATUS_SEND_SUCCESS = 2;
	public static final int SEND_STATUS_SEND_FAIL = 3;
	
	//JK json key
	public static final String JK_ROSTER_SHOW = "show";
	public static final String JK_ROSTER_NAME = "name";
	public static final String JK_ROSTER_TYPE = "type";
	public static final String JK_ROSTER_STATUS = "status";
	public static final String JK_ROSTER_USER = "user";
	public static final String JK_ROSTER_GROUP_SIZE = "group_size";
	
	public static final String JK_MSGID = "msgId";
	public static final String JK_MSGTYPE = "msgType";
	
	public static final String JK_CONTENT = "content";
	public static final String JK_FILEURL = "fileUrl";
	public static final String JK_IMAGEURL = "imageUrl";
	public static final String JK_VOICEURL = "voiceUrl";
	public static final String JK_FILENAME = "fileName";
	public static final String JK_FILELOCALPATH = "resPath";
	public static final String JK_TIMESTAMP = "timestamp";
	public static final String JK_LATITUDE = "latitude";
	public static final String JK_LONGITUDE = "longitude";
	public static final String JK_VOICETIME= "voiceTime";
	public static final String JK_FILE_EXTRAINFO = "extraInfo";
	public static final String JK_DOWNLOAD_FILESIZE = "fileSize";
	public static final String JK_COMPRESSRATIO = "compressRatio";
	
	/**
	 * These chat-list keys reuse the strings of the plain keys above (content, fileUrl, resPath,
	 * msgId, timestamp, latitude, longitude, voiceTime, msgType), so either constant names the
	 * same JSON field.
	 */
	public static final String JK_CHAT_LIST_CONTENT = "content";
	public static final String JK_CHAT_LIST_FILEURL = "fileUrl";
	public static final String JK_CHAT_LIST_FILELOCALPATH = "resPath";
	public static final String JK_CHAT_LIST_FILESTATUS = "dlstatus";
	public static final String JK_CHAT_LIST_MSGID = "msgId";
	public static final String JK_CHAT_LIST_TIMESTAMP = "timestamp";
	public static final String JK_CHAT_LIST_ISSEND = "isSend";
	public static final String JK_CHAT_LIST_SENDSTATUS = "sendStatus";
	public static final String JK_CHAT_LIST_GROUPID = "groupID";
	public static final String JK_CHAT_LIST_LONGITUDE = "longitude";
	public static final String JK_CHAT_LIST_LATITUDE = "latitude";
	public static final String JK_CHAT_LIST_VOICETIME = "voiceTime";
	public static final String JK_CHAT_LIST_VOICESTATUS = "voiceStatus";
	public static final String JK_CHAT_LIST_MSGSTATUS = "msgStatus";
	public static final String JK_CHAT_LIST_MSGSENDER = "msgSender";
	public static final String JK_CHAT_LIST_MSGRECVER = "msgRecver";
	public static final String JK_CHAT_LIST_MSGFROM = "msgFrom";
	public static final String JK_CHAT_LIST_MSGTO = "msgTo";
	public static final String JK_CHAT_LIST_MSGTYPE = "msgType";

	public static final String JK_SERNAME = "serName";
	public static final String JK_REASON = "reason";
	
	public static final String JK_TYPE = "type";
	public static final String JK_GROUPNAME = "groupName";
	public static final String JK_VALUE = "value";
	public static final String JK_TEXT = "text";
	
	public static final String JK_UID = "uid";
	public static final String JK_NAME = "name";
	public static final String JK_ID = "id";
	public static final String JK_NICKNAME = "nickname";
	public static final String JK_DESCRIPTION = "description";
	
	public static final String JK_STATUS = "status";
	public static final String JK_GROUP_ID = "groupid";
	public static final String JK_FILEDATA = "fileData";
	
	public static final String JK_MSGSENDER = "msgSender";
	
	public static final String JK_STARTTIME = "startTime";
	public static final String JK_DURATION = "duration";
	
	public static final String JK_URL = "url";
	public static final String JK_COUNT = "msgCount";
	public static final String JK_UNREADCOUNT = "unreadCount";
	
	public static final String JK_ROOM_IDENTIFIER = "roomIdentifier";
	public static final String JK_ROOM_NAME = "roomName";
	public static final String JK_ROOM_DESCRIPTION = "roomDescription";
	
	public static final String JK_GROUP_OCCUPANT_AFFILIATION = "roles";
	public static final String JK_GROUP_OCCUPANT_ROLE = "role";
	
	public static final String JK_GROUPSTATUS_MEMBERROLE = "memberRole";
	public static final String JK_GROUPSTATUS_AFFILIATION = "affiliation";
	public static final String JK_GROUPSTATUS_MEMBERSTATUS = "memberStatus";
	public static final String JK_GROUPSTATUS_MEMBERID = "memberId";
	public static final String JK_GROUPSTATUS_MEMBERNICK = "memberNick";
	
	
	/**
	 * Alias of JK_ROOM_NAME, so both constants write the roomName field.
	 */
	public static final String JK_GROUP_CHAT_NAME = JK_ROOM_NAME;
	public static final String JK_GROUP_CHAT_LIST_SENDER = "sender";
	public static final String JK_GROUP_CHAT_MEMBER_NAME = "name";
	
	public static final String JK_IP = "ip";
	public static final String JK_PORT = "port";
	public static final String JK_KICKNAME = "kickName";
	
	public static final String JK_FRIEND_GROUP = "friendGroup";
	public static final String JK_FRIEND_SUBSCRIPTION = "subscription";
	
	public static final String JK_DATALIST = "dataList";
	public static final String JK_DATALIST_MASK = "maskList";
	public static final String JK_DATALIST_NO_NOT_DISTURB = "troubleList";
	public static final String JK_RESULT = "result";
	
	protected static final String JK_MEMBER = "member";
	protected static final String JK_OWNER = "owner";
	protected static final String JK_PARTICIPANT = "participant";
	
	public static final String JK_STATUS_PERCENT = "percent";
	
	public static final String JK_GROUP_SUBJECT = "subject";

	/**
	 * timestamp, content, msgStatus, msgType and unreadCount here are the same strings as the
	 * chat-list keys, so a conversation entry and a history entry use the same field names.
	 */
	public static final String JK_LAST_MSG_TIME = "timestamp";
	public static final String JK_LAST_MSG_CON = "content";
	public static final String JK_LAST_MSG_STATUS = "msgStatus";
	public static final String JK_LAST_MSG_IMID = "imId";
	public static final String JK_LAST_MSG_CON_TYPE = "msgType";
	public static final String JK_LAST_MSG_UNREAD_COUNT = "unreadCount";
	public static final String JK_LAST_MSG_MESSAGE = "message";
	public static final String JK_LAST_MSG_ISTOP = "msgTop";

	public static final String JK_LAST_MSG_CHATNAME = "chatName";
	public static final String JK_LAST_MSG_USER_TYPE = "chatType";
	public static final String JK_HTTP_SERVER_HOST = "HTTPServer";
	public static final String JK_XMPP_SERVER_HOST = "XMPPServer";
	public static final String JK_IMPWD = "imPassword";
	public static final String JK_NICK_NAME = "nickName";
	/**
	 * JK_LAST_MSG_IMID, JK_IMNICKNAME and JK_IMID are all imId; combineSearchAllMessageListJson
	 * also writes that field through a literal string.
	 */
	public static final String JK_IMNICKNAME = "imId";

	public static final String JK_TENANT_ID = "tenantID";

	public static final String JK_CUSTOM_SOUND = "customSound";

	public static final String JK_CUSTOM_IM_CACHEPATH = "customIMCachePath";
	public static final String JK_IMID = "imId";
	public static final String ERRORCODE = "errorCode";
	public static final String JK_IM_NAME = "imName";

	/**
	 * JK_LAST_MSG_ROOMNAME and JK_GROUP_ROOMNAME are both groupDes, while JK_GROUP_ROOMNAME_LOWER
	 * is a separate lowercase key.
	 */
	public static final String JK_LAST_MSG_ROOMNAME = "groupDes";
	public static final String JK_THUMBNAILPATH = "thumbnailPath";

	public static final String JK_ACTOR = "actor";
	public static final String JK_INVITER = "inviter";
	public static final String JK_CARD_NAME = "cardname";
	public static final String JK_GROUP_ROOMNAME = "groupDes";
	public static final String JK_GROUP_ROOMNAME_LOWER = "groupdes";
	
	public static final String JK_GROUP_LIST = "groupList";
	public static final String JK_GROUP_TITLE = "title";
	public static final String JK_GROUP_NAME = "name";
	public static final String JK_GROUP_NOTICE_BODY = "body";

	
	/**
	 * Builds the conversation list with one object per ChatUser, holding its name, id, type,
	 * last-message summary, unread count, top flag, room name, extra info and sender. A null list
	 * gives an empty array. The group and user DAOs are created once per call, and a message DAO
	 * is created for an entry only when its sender is empty.
	 */
	public static JSONArray combineChatListWithLastMsgJson(List<ChatUser> list, Context mContext) {
		JSONArray jsonUserArray = new JSONArray();
		if (null != list) {
			ChatGroupDao groupDao = new ChatGroupDao(mContext);
			ChatUserDao userDao = new ChatUserDao(mContext);
			for (ChatUser user : list) {
				int unreadCount;
				// a missing sender is taken from the latest stored message
				if (user.getMessageType() == 1) {
					unreadCount = userDao.getUserUnreadCount(user.getImID());
					if (TextUtils.isEmpty(user.getSender())) {
						List<ChatMsg> recentList = new ChatMsgDao(mContext, user.getImID()).getRecentChatMsgList(1);
						if (recentList != null && recentList.size() > 0) {
							// Only the first returned message is read: an outgoing one gives an
							// empty sender and an incoming one gives the peer imID. setSender
							// changes the caller's ChatUser, so the filled sender stays on the
							// object after the call.
							user.setSender(recentList.get(0).isSendMsg() ? "" : user.getImID());
						} else {
							user.setSender("");
						}
					}
				} else {
					unreadCount = groupDao.getGroupUnreadCount(user.getImID());
					if (TextUtils.isEmpty(user.getSender())) {
						List<GroupMsg> recentList = new GroupMsgDao(mContext, user.getImID()).getRecentGroupMsgList(1);
						if (recentList != null && recentList.size() > 0) {
							// For a group the stored sender of the latest group message is copied,
							// and a group with no stored message gets an empty sender.
							user.setSender(recentList.get(0).getSender());
						} else {
							user.setSender("");
						}
					}
				}
				Map<String, Object> userItem = new HashMap<String, Object>();
				userItem.put(JsonUtil.JK_LAST_MSG_CHATNAME, user.getUsername());
				userItem.put(JsonUtil.JK_LAST_MSG_IMID, user.getImID());
				userItem.put(JsonUtil.JK_LAST_MSG_USER_TYPE, user.getMessageType());
				// The content field holds what MessageFactory returns for the last message type
				// and content, not the raw stored content.
				String content = MessageFactory.getLatestMsgDescByType(user.getLastMsgType(), user.getLastMsgContent());
				userItem.put(JsonUtil.JK_LAST_MSG_CON, content);
				userItem.put(JsonUtil.JK_LAST_MSG_TIME, user.getLastMsgTime());
				userItem.put(JsonUtil.JK_LAST_MSG_CON_TYPE, user.getLastMsgType());
				userItem.put(JsonUtil.JK_LAST_MSG_UNREAD_COUNT, unreadCount);
				userItem.put(JsonUtil.JK_LAST_MSG_STATUS, user.getMsgStatus());
				userItem.put(JsonUtil.JK_LAST_MSG_ISTOP, user.getMsgTop());
				userItem.put(JsonUtil.JK_LAST_MSG_ROOMNAME, user.getRoomName());
				userItem.put(JsonUtil.JK_FILE_EXTRAINFO, user.getExtraInfo());
				userItem.put(JsonUtil.JK_MSGSENDER, user.getSender());
				JSONObject jsonUserItem = new JSONObject(userItem);
				jsonUserArray.put(jsonUserItem);
			}
		}

		return jsonUserArray;
	}
	
	/**
	 * Reads message.avatar from a response body, e.g. {"message":{"avatar":"a.png"}} gives
	 * "a.png". Null or empty input returns null without parsing, and malformed JSON or a missing
	 * key prints the exception and also returns null.
	 */
	public static String parseGroupHeadPath(String str) {
		String path = null;
		if (null == str || str.length() == 0) {
			return path;
		}

		try {
			JSONObject jsonObj = new JSONObject(str);

			JSONObject messageObj = jsonObj.getJSONObject("message");
			if (null != messageObj) {
				path = messageObj.getString("avatar");

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return path;
	}
	
	/**
	 * Reads dataValue.pathurl from an upload response, e.g. {"dataValue":{"pathurl":"p"}} gives
	 * "p". Null or empty input, malformed JSON or a missing key all return null.
	 */
	public static String parseUploadPath(String str) {
		String path = null;
		if (null == str || str.length() == 0) {
			return path;
		}

		try {
			JSONObject json = new JSONObject(str);
			JSONObject dataObj = json.getJSONObject("dataValue");
			path = dataObj.getString("pathurl");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return path;
	}
	
	/**
	 * One object per roster entry with user, name, subscription type, status and the number of
	 * groups the entry belongs to. A JSONException ends the whole loop, so the array keeps only
	 * the entries built before it.
	 */
	public static JSONArray createRosterMsgString(List<RosterEntry> list) {
		JSONArray jsonFriendsArray = new JSONArray();
		if (null != list) {
			try {
				for (RosterEntry entry : list) {
					JSONObject jsonEntry = new JSONObject();
					jsonEntry.put(JK_ROSTER_USER, entry.getUser());
					jsonEntry.put(JK_ROSTER_NAME, entry.getName());
					jsonEntry.put(JK_ROSTER_TYPE, entry.getType());
					jsonEntry.put(JK_ROSTER_STATUS, entry.getStatus());
					jsonEntry.put(JK_ROSTER_GROUP_SIZE, entry.getGroups()
							.size());
					jsonFriendsArray.put(jsonEntry);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonFriendsArray;

	}
	
	 /**
	  * One object per roster group holding only its name under the name key; a null list gives an
	  * empty array.
	  */
	 public static JSONArray createRosterGroupMsgString(List<RosterGroup> list)
	    {
	        JSONArray jsonFriendsArray = new JSONArray();
	        if (null != list)
	        {
	            try
	            {
	                JSONObject jsonEntry;
	                for (RosterGroup g : list)
	                {
	                    jsonEntry = new JSONObject();
	                    jsonEntry.put(JsonUtil.JK_GROUP_NAME, g.getName());
	                    jsonFriendsArray.put(jsonEntry);
	                }
	            }
	            catch (JSONException e)
	            {
	                e.printStackTrace();
	            }
	        }
	        return jsonFriendsArray;
	    }
	 
	 
	 
	 /**
	  * Packs each affiliate into one name string of jid, nick and role joined by commas in that
	  * order, e.g. "u1,n1,r1". A null part is written as the text null by string concatenation.
	  */
	 public static JSONArray createChatGroupRoomMembers(List<Affiliate> list) {
			JSONArray jsonFriendsArray = new JSONArray();
			if (null != list) {
				try {
					for (int i=0; i<list.size(); i++) {
						JSONObject jsonEntry = new JSONObject();
						Affiliate participant = list.get(i);
						String user =participant.getJid();
						String name =participant.getNick();
						String role = participant.getRole();
						jsonEntry.put(JsonUtil.JK_GROUP_NAME, user+","+name+","+role);
						jsonFriendsArray.put(jsonEntry);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return jsonFriendsArray;
			
		}

	/**
	 * Each map's username value goes under the user key. A map without it yields null, and
	 * JSONObject.put with a null value removes the key, so that entry is an empty object.
	 */
	public static JSONArray createSearchUserJson(List<HashMap<String, String>> list) {
		JSONArray jsonMemberArray = new JSONArray();
		if (null != list) {
			try {
				for (int i=0; i<list.size(); i++) {
					JSONObject jsonObjUser = new JSONObject();
					jsonObjUser.put(JsonUtil.JK_ROSTER_USER, list.get(i).get("username"));
					jsonMemberArray.put(jsonObjUser);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return jsonMemberArray;
		
	}
	
	/**
	 * Builds one-to-one history entries, where imID is the peer, uid is the own id and customPath
	 * is the base directory handed to getFileLocalPath. The message direction decides which id is
	 * the sender and which is the receiver.
	 */
	public static JSONArray combineChatListJson(List<ChatMsg> list, String imID, String uid, String customPath) {
		JSONArray jsonMsgArray = new JSONArray();
		if (null != list) {
			
			for (ChatMsg msg : list) {
				Map<String, Object> msgItem = new HashMap<String, Object>();
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGID, msg.getMsgId());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGTYPE, msg.getType());
				// Location content is latitude and longitude joined by a comma, e.g. 30.5 and
				// 114.3 give "30.5,114.3"; the raw content is still written as fileName below.
				if (4 == msg.getType()) {//location
					String location = msg.getLatitude() + "," + msg.getLongitude();
					msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, location);
				} else {
					msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, msg.getContent());
				}
				
				msgItem.put(JsonUtil.JK_FILENAME, msg.getContent());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILEURL, msg.getFileKey());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(customPath));
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, msg.getFileDownloadStatus());
				// The stored download status is reported as 0 whenever the local file is absent.
				// For types 2 and 4 with the file present, the thumbnail resolved under customPath
				// plus ThumbnailPic must also exist, or the status is 0 too. Only the JSON
				// changes; the message object keeps its stored status.
				File f = new File((String) msgItem.get(JsonUtil.JK_CHAT_LIST_FILELOCALPATH));
				if (!f.exists()) {
					msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
				} else if (msg.getType() == 2 || msg.getType() == 4) {
					String thumbnail = msg.getFileLocalPath(customPath + File.separator + "ThumbnailPic");
					msgItem.put(JsonUtil.JK_THUMBNAILPATH, thumbnail);
					File fThumbnail  = new File(thumbnail);
					if(!fThumbnail.exists()){
						msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
					}
				}
				msgItem.put(JsonUtil.JK_CHAT_LIST_TIMESTAMP, msg.getCreateTime());
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_ISSEND, (msg.isSendMsg() ? 1 : 0));
				msgItem.put(JsonUtil.JK_CHAT_LIST_SENDSTATUS, msg.getSendState());
				// Only outgoing messages still in SEND_STATUS_SENDING with type 3, 2, 7 or 4 are
				// checked against the UploaderWorker task map keyed by msgId. Type 1 and other
				// types keep their stored send state.
				if (msg.isSendMsg() && msg.getSendState() == SEND_STATUS_SENDING
						&& (msg.getType() == 3 || msg.getType() == 2 || msg.getType() == 7|| msg.getType() == 4)) {
					if (!UploaderWorker.getUploadWorkTask().containsKey(msg.getMsgId())) {// reset send status as send failed.
						msgItem.put(JsonUtil.JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL);
					}
				}
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
				msgItem.put(JsonUtil.JK_CHAT_LIST_LATITUDE, msg.getLatitude());
				// An outgoing message runs from uid to imID and an incoming one from imID to uid;
				// the same pair fills both msgSender/msgFrom and msgRecver/msgTo.
				String senderStr = msg.isSendMsg() ? uid : imID;
				String receiverStr = msg.isSendMsg() ? imID : uid;
		
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICETIME, msg.getDuration());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSENDER, senderStr);
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGRECVER, receiverStr);
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGFROM, senderStr);
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGTO, receiverStr);
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
				
				msgItem.put(JsonUtil.JK_LAST_MSG_CHATNAME, msg.getChatName());
				msgItem.put(JsonUtil.JK_FILE_EXTRAINFO, msg.getExtraInfo());
				
				JSONObject jsonMsgItem = new JSONObject(msgItem);
				jsonMsgArray.put(jsonMsgItem);
			}
		}

		return jsonMsgArray;
	}
	
	/**
	 * Builds group history entries. imID is written as groupID on every entry, the sender comes
	 * from each GroupMsg, and no receiver or msgTo fields are written.
	 */
	public static JSONArray combineChatGroupListJson(List<GroupMsg> list, String customPath, String imID) {
		JSONArray jsonMsgArray = new JSONArray();
		if (null != list) {
			for (GroupMsg msg : list) {
				Map<String, Object> msgItem = new HashMap<String, Object>();
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGID, msg.getMsgId());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGTYPE, msg.getType());
				if (4 == msg.getType()) {//location
					String location = msg.getLatitude() + "," + msg.getLongitude();
					msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, location);
				} else {
					msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, msg.getContent());
				}
				
				msgItem.put(JsonUtil.JK_FILENAME, msg.getContent());
				msgItem.put(JsonUtil.JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
				msgItem.put(JsonUtil.JK_CHAT_LIST_LATITUDE, msg.getLatitude());
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(customPath));
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, msg.getFileDownloadStatus());
				// Uses the same file rule as the one-to-one builder: a missing local file, or a
				// missing thumbnail for types 2 and 4, reports download status 0.
				File f = new File((String) msgItem.get(JsonUtil.JK_CHAT_LIST_FILELOCALPATH));
				if (!f.exists()) {
					msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
				} else if (msg.getType() == 2 || msg.getType() == 4) {
					String thumbnail = msg.getFileLocalPath(customPath + File.separator + "ThumbnailPic");
					msgItem.put(JsonUtil.JK_THUMBNAILPATH, thumbnail);
					File fThumbnail  = new File(thumbnail);
					if(!fThumbnail.exists()){
						msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
					}
				}
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILEURL, msg.getFileKey());
				msgItem.put(JsonUtil.JK_CHAT_LIST_TIMESTAMP, msg.getCreateTime());
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_ISSEND, (msg.isSendMsg() ? 1 : 0));
				msgItem.put(JsonUtil.JK_CHAT_LIST_SENDSTATUS, msg.getSendState());
				// Uses the same upload check as the one-to-one builder: an outgoing type 3, 2, 7
				// or 4 message marked sending but absent from the task map is reported as failed.
				if (msg.isSendMsg() && msg.getSendState() == SEND_STATUS_SENDING
						&& (msg.getType() == 3 || msg.getType() == 2 || msg.getType() == 7|| msg.getType() == 4)) {
					if (!UploaderWorker.getUploadWorkTask().containsKey(msg.getMsgId())) {// reset send status as send failed.
						msgItem.put(JsonUtil.JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL);
					}
				}
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICETIME, msg.getDuration());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSENDER, msg.getSender());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGFROM, msg.getSender());
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
				msgItem.put(JsonUtil.JK_LAST_MSG_ROOMNAME, msg.getRoomName());
				msgItem.put(JsonUtil.JK_FILE_EXTRAINFO, msg.getExtraInfo());
				msgItem.put(JsonUtil.JK_CHAT_LIST_GROUPID, imID);
				JSONObject jsonMsgItem = new JSONObject(msgItem);
				jsonMsgArray.put(jsonMsgItem);
			}
		}

		return jsonMsgArray;
	}
	/**
	 * 获取所有整合会话列表
	 */
	public static JSONArray combineSearchAllMessageListJson(List<ChatMsg> list, String uid, String customPath) {
		// Accepts a mix of ChatMsg and GroupMsg items and tells them apart per item with
		// instanceof, so one result array can hold both kinds with a chatType flag on each.
		JSONArray jsonMsgArray = new JSONArray();
		if (null != list) {
			
			for (ChatMsg msg : list) {
				Map<String, Object> msgItem = new HashMap<String, Object>();
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGID, msg.getMsgId());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGTYPE, msg.getType());
				if (4 == msg.getType()) {//location
					String location = msg.getLatitude() + "," + msg.getLongitude();
					msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, location);
				} else {
					msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, msg.getContent());
				}
				
				msgItem.put(JsonUtil.JK_FILENAME, msg.getContent());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILEURL, msg.getFileKey());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(customPath));
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, msg.getFileDownloadStatus());
				File f = new File((String) msgItem.get(JsonUtil.JK_CHAT_LIST_FILELOCALPATH));
				if (!f.exists()) {
					msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
				} else if (msg.getType() == 2 || msg.getType() == 4) {
					String thumbnail = msg.getFileLocalPath(customPath + File.separator + "ThumbnailPic");
					msgItem.put(JsonUtil.JK_THUMBNAILPATH, thumbnail);
					File fThumbnail  = new File(thumbnail);
					if(!fThumbnail.exists()){
						msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
					}
				}
				msgItem.put(JsonUtil.JK_CHAT_LIST_TIMESTAMP, msg.getCreateTime());
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_ISSEND, (msg.isSendMsg() ? 1 : 0));
				msgItem.put(JsonUtil.JK_CHAT_LIST_SENDSTATUS, msg.getSendState());
				if (msg.isSendMsg() && msg.getSendState() == SEND_STATUS_SENDING
						&& (msg.getType() == 3 || msg.getType() == 2 || msg.getType() == 7|| msg.getType() == 4)) {
					if (!UploaderWorker.getUploadWorkTask().containsKey(msg.getMsgId())) {// reset send status as send failed.
						msgItem.put(JsonUtil.JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL);
					}
				}
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
				msgItem.put(JsonUtil.JK_CHAT_LIST_LATITUDE, msg.getLatitude());
				String senderStr = "",receiverStr = "";
				 // A GroupMsg entry takes its stored sender and chatType 1, with receiver
				 // getReceiver when outgoing and uid when incoming. A plain ChatMsg entry takes
				 // chatType 0 and treats getReceiver as the peer, e.g. an incoming message with
				 // receiver p1 gives sender p1 and receiver uid.
				 if (msg instanceof GroupMsg) {
					 senderStr = ((GroupMsg) msg).getSender();
					 receiverStr = msg.isSendMsg() ? msg.getReceiver() : uid;
					 msgItem.put(JsonUtil.JK_LAST_MSG_USER_TYPE, 1);
				 }else{
					 senderStr = msg.isSendMsg() ? uid : msg.getReceiver();
					 receiverStr = msg.isSendMsg() ? msg.getReceiver() : uid;
					 msgItem.put(JsonUtil.JK_LAST_MSG_USER_TYPE, 0);
				 }
		
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICETIME, msg.getDuration());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSENDER, senderStr);
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGRECVER, receiverStr);
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGFROM, senderStr);
				msgItem.put(JsonUtil.JK_CHAT_LIST_MSGTO, receiverStr);
				
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
				
				msgItem.put(JsonUtil.JK_LAST_MSG_CHATNAME, msg.getChatName());
				msgItem.put(JsonUtil.JK_FILE_EXTRAINFO, msg.getExtraInfo());
				// imId carries getReceiver for both kinds of message; the literal is the same
				// string as JK_IMID.
				msgItem.put("imId", msg.getReceiver());
				JSONObject jsonMsgItem = new JSONObject(msgItem);
				jsonMsgArray.put(jsonMsgItem);
			}
		}

		return jsonMsgArray;
	}
	
	/**
	 * Each name becomes {"user": name}. Each item has its own try block, so a failed put drops
	 * only that name, and a null list gives an empty array.
	 */
	public static JSONArray combineMaskListJson(List<String> userList) {
		JSONArray jsonArray = new JSONArray();
		if (null != userList) {
			for (String username : userList) {
				JSONObject jsonItem = null;
				try {
					jsonItem = new JSONObject();
					jsonItem.put("user", username);
					jsonArray.put(jsonItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return jsonArray;
	}
	
	/**
	 * Fills the given chatMsg from an incoming JSON body and returns the same instance. It reads
	 * the common fields first and then the fields that the message type needs.
	 */
	public static ChatMsg parseReceiveChatMsg(ChatMsg chatMsg, String msgJson) {
		
		try {
			JSONObject msgBodyObj = new JSONObject(msgJson);
			// getString followed by Integer.valueOf accepts both "2" and 2. A missing or
			// non-numeric msgType throws and sends the message to the fallback below.
			int msgType = Integer.valueOf(msgBodyObj.getString(JsonUtil.JK_MSGTYPE));
			chatMsg.setType(msgType);
			String url = "";
			String fName = "";
			// These defaults stay when a key is absent: 361 for both coordinates, 0 for voice
			// time, and an empty url and file name.
			double lati = 361;
			double longi = 361;
			int voiceTime = 0;

			
			if (msgBodyObj.has(JsonUtil.JK_MSGID)) {
				chatMsg.setMsgId(msgBodyObj.getString(JsonUtil.JK_MSGID));
			}
			if (msgBodyObj.has(JsonUtil.JK_VOICETIME)) {
				voiceTime = Integer.valueOf(msgBodyObj.getString(JsonUtil.JK_VOICETIME));
			}
			if (msgBodyObj.has(JsonUtil.JK_FILEURL)) {
				url = msgBodyObj.getString(JsonUtil.JK_FILEURL);
			}
			if (msgBodyObj.has(JsonUtil.JK_LATITUDE)) {
				lati = Double.valueOf(msgBodyObj.getString(JsonUtil.JK_LATITUDE));
			}
			if (msgBodyObj.has(JsonUtil.JK_LONGITUDE)) {
				longi = Double.valueOf(msgBodyObj.getString(JsonUtil.JK_LONGITUDE));
			}
			if (msgBodyObj.has(JsonUtil.JK_FILENAME)) {
				fName = msgBodyObj.getString(JsonUtil.JK_FILENAME);
			}
			if (msgBodyObj.has(JsonUtil.JK_TIMESTAMP)) {
				String timeStamp = msgBodyObj.getString(JsonUtil.JK_TIMESTAMP);
				chatMsg.setCreateTime(Long.valueOf(timeStamp));
			}
			if (msgBodyObj.has(JsonUtil.JK_FILE_EXTRAINFO)) {
				chatMsg.setExtraInfo(msgBodyObj.getString(JsonUtil.JK_FILE_EXTRAINFO));
			}
			// optString gives an empty chat name when the key is absent, so this line never
			// throws.
			chatMsg.setChatName(msgBodyObj.optString(JsonUtil.JK_LAST_MSG_CHATNAME));
			// Types 1 and 10 need a content key, because getString throws when it is missing.
			// Types not listed in the switch keep only the common fields set above.
			switch (msgType) {
			case 1:// txtType
			case 10:
			{
				chatMsg.setContent(msgBodyObj.getString(JsonUtil.JK_CONTENT));
			}
				break;
			case 2:// IMAGE
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
			}
				break;
			case 3:// VOICE
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
				chatMsg.setDuration(voiceTime);
				// A received voice message is stored with voiceStatus 1 along with its duration
				// from voiceTime.
				chatMsg.setVoiceStatus(1);
			}
				break;
			case 7:
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
			}
				break;
			case 4:// location
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
				chatMsg.setLatitude(lati);
				chatMsg.setLongitude(longi);
			}
				break;
			}
		} catch (Exception e) {
			// Any failure turns the message into type 1 with the raw msgJson as content. Fields
			// set before the failure, such as msgId or createTime, stay on the object.
			chatMsg.setType(1);
			chatMsg.setContent(msgJson);
		}

		return chatMsg;
	}
	
	/**
	 * Group version of parseReceiveChatMsg that also sets the room name. It returns the same
	 * GroupMsg instance it was given.
	 */
	public static GroupMsg parseReceiveGroupMsg(GroupMsg chatMsg, String msgJson) {
		try {
			JSONObject msgBodyObj = new JSONObject(msgJson);
			int msgType = Integer.valueOf(msgBodyObj.getString(JsonUtil.JK_MSGTYPE));
			chatMsg.setType(msgType);
			String url = "";
			String fName = "";
			String groupName = "";
			double lati = 361;
			double longi = 361;
			int voiceTime = 0;

			
			if (msgBodyObj.has(JsonUtil.JK_MSGID)) {
				chatMsg.setMsgId(msgBodyObj.getString(JsonUtil.JK_MSGID));
			}
			if (msgBodyObj.has(JsonUtil.JK_VOICETIME)) {
				voiceTime = Integer.valueOf(msgBodyObj.getString(JsonUtil.JK_VOICETIME));
			}
			if (msgBodyObj.has(JsonUtil.JK_FILEURL)) {
				url = msgBodyObj.getString(JsonUtil.JK_FILEURL);
			}
			if (msgBodyObj.has(JsonUtil.JK_LATITUDE)) {
				lati = Double.valueOf(msgBodyObj.getString(JsonUtil.JK_LATITUDE));
			}
			if (msgBodyObj.has(JsonUtil.JK_LONGITUDE)) {
				longi = Double.valueOf(msgBodyObj.getString(JsonUtil.JK_LONGITUDE));
			}
			if (msgBodyObj.has(JsonUtil.JK_FILENAME)) {
				fName = msgBodyObj.getString(JsonUtil.JK_FILENAME);
			}
			if (msgBodyObj.has(JsonUtil.JK_TIMESTAMP)) {
				String timeStamp = msgBodyObj.getString(JsonUtil.JK_TIMESTAMP);
				chatMsg.setCreateTime(Long.valueOf(timeStamp));
			}
			if (msgBodyObj.has(JsonUtil.JK_FILE_EXTRAINFO)) {
				chatMsg.setExtraInfo(msgBodyObj.getString(JsonUtil.JK_FILE_EXTRAINFO));
			}
			if (msgBodyObj.has(JsonUtil.JK_GROUPNAME)) {
				groupName = msgBodyObj.getString(JsonUtil.JK_GROUPNAME);
			}
			if (msgBodyObj.has(JK_NAME)) {// a non-empty name overrides groupName
				String name = msgBodyObj.getString(JK_NAME);
				if (!TextUtils.isEmpty(name)) {
					groupName = name;
				}
			}
			
			// The room name is empty when neither groupName nor name is present, e.g.
			// {"groupName":"g1","name":""} gives g1.
			chatMsg.setRoomName(groupName);
			chatMsg.setChatName(msgBodyObj.optString(JsonUtil.JK_LAST_MSG_CHATNAME));
			switch (msgType) {
			case 1:// txtType
			case 10:
			{
				chatMsg.setContent(msgBodyObj.getString(JsonUtil.JK_CONTENT));
			}
				break;
			case 2:// IMAGE
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
			}
				break;
			case 3:// VOICE
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
				chatMsg.setDuration(voiceTime);
				chatMsg.setVoiceStatus(1);
			}
				break;
			case 7:
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
			}
				break;
			case 4:// location
			{
				chatMsg.setContent(fName);
				chatMsg.setFileKey(url);
				chatMsg.setFileName(fName);
				chatMsg.setLatitude(lati);
				chatMsg.setLongitude(longi);
			}
				break;
			// Type 8 carries no content or file fields; only the common fields are filled.
			case 8:
			{
				chatMsg.setType(8);
			}
				break;
			}
		} catch (Exception e) {
			chatMsg.setType(1);
			chatMsg.setContent(msgJson);
		}
		return chatMsg;
	}
	
	/**
	 * Builds a single event object for one chat message, using fileManager's chat directories to
	 * resolve local paths. uid is the own id used as the sender of outgoing messages.
	 */
	public static JSONObject combineReceiveChatMsgJson(ChatMsg msg, ChatFileManager fileManager, String uid) {
		JSONObject msgItem = null;
		try {
			msgItem = new JSONObject();
			int type = msg.getType();
			msgItem.put(JsonUtil.JK_CHAT_LIST_MSGID, msg.getMsgId());
			msgItem.put(JsonUtil.JK_LAST_MSG_CHATNAME, msg.getChatName());
			msgItem.put(JsonUtil.JK_CHAT_LIST_MSGTYPE, msg.getType());
			// Types 1 and 10 get content only, and type 4 gets coordinates and its file fields.
			// Type 11 gets only the common fields below. Every other type, including 2, 3 and 7,
			// gets file fields and voiceTime, with a thumbnail path only for type 2.
			switch (type) {
			case 1:// txtType
			case 10:
			{
				msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, msg.getContent());	
			}
			break;
			case 4:// location
			{
				msgItem.put(JsonUtil.JK_FILENAME, msg.getContent());
				String location = msg.getLatitude() + "," + msg.getLongitude();
				msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, location);
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILEURL, msg.getFileKey());
				String path = msg.getFileLocalPath(fileManager.getChatPath());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILELOCALPATH, path);
				msgItem.put(JsonUtil.JK_THUMBNAILPATH, "");
				msgItem.put(JsonUtil.JK_CHAT_LIST_LATITUDE, msg.getLatitude());
				msgItem.put(JsonUtil.JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
			}
			break;
			case 11:
			break;
			default:
			{
				msgItem.put(JsonUtil.JK_FILENAME, msg.getContent());	
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILEURL, msg.getFileKey());
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICETIME, msg.getDuration());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(fileManager.getChatPath()));
				msgItem.put(JsonUtil.JK_THUMBNAILPATH, (msg.getType() == 2) ? msg.getFileLocalPath(fileManager.getChatThumbnailPicPath()) : "");
			}
			break;
			}
			
			msgItem.put(JsonUtil.JK_FILE_EXTRAINFO, msg.getExtraInfo());
			// The sender is uid for an outgoing message and the receiver otherwise; imId is always
			// the receiver. dlstatus is fixed at 0 here without checking the disk, unlike the
			// history builders.
			msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSENDER, (msg.isSendMsg() ? uid : msg.getReceiver()));
			msgItem.put(JsonUtil.JK_CHAT_LIST_TIMESTAMP, msg.getCreateTime());
			msgItem.put(JsonUtil.JK_IMID, msg.getReceiver());
			msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
			
		} catch (JSONException e) {
			// A JSONException is printed and the object is returned with whatever fields were
			// already put.
			e.printStackTrace();
		}
		
		return msgItem;
	}
	
	/**
	 * Builds a single event object for one group message with the same type split as the
	 * one-to-one builder. It adds group and sender fields and does not check the disk.
	 */
	public static JSONObject combineReceiveGroupMsgJson(GroupMsg msg, ChatFileManager fileManager) {
		JSONObject msgItem = null;
		try {
			msgItem = new JSONObject();
			int type = msg.getType();
			msgItem.put(JsonUtil.JK_CHAT_LIST_MSGID, msg.getMsgId());
			msgItem.put(JsonUtil.JK_CHAT_LIST_MSGTYPE, type);
			switch (type) {
			case 1:// txtType
			case 10:
			{
				msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, msg.getContent());
			}
				break;
			case 4:// location
			{
				msgItem.put(JsonUtil.JK_FILENAME, msg.getContent());
				msgItem.put(JsonUtil.JK_CHAT_LIST_CONTENT, msg.getLatitude() + "," + msg.getLongitude());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILEURL, msg.getFileKey());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(fileManager.getChatPath()));
				// Inside the location case the type cannot be 2, so thumbnailPath is always empty
				// for location messages.
				msgItem.put(JsonUtil.JK_THUMBNAILPATH, (msg.getType() == 2) ? msg.getFileLocalPath(fileManager.getChatThumbnailPicPath()) : "");
				msgItem.put(JsonUtil.JK_CHAT_LIST_LATITUDE, msg.getLatitude());
				msgItem.put(JsonUtil.JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
			}
				break;
				case 11:
				break;
			default:
			{
				msgItem.put(JsonUtil.JK_FILENAME, msg.getContent());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILEURL, msg.getFileKey());
				msgItem.put(JsonUtil.JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(fileManager.getChatPath()));
				msgItem.put(JsonUtil.JK_THUMBNAILPATH, (msg.getType() == 2) ? msg.getFileLocalPath(fileManager.getChatThumbnailPicPath()) : "");
				msgItem.put(JsonUtil.JK_CHAT_LIST_VOICETIME, msg.getDuration());
			}
				break;
			}
			
			msgItem.put(JsonUtil.JK_FILE_EXTRAINFO, msg.getExtraInfo());
			// groupName carries the receiver, while msgSender and imId both carry the sender.
			msgItem.put(JsonUtil.JK_GROUPNAME, msg.getReceiver());
			msgItem.put(JsonUtil.JK_CHAT_LIST_MSGSENDER, msg.getSender());
			msgItem.put(JsonUtil.JK_CHAT_LIST_TIMESTAMP, msg.getCreateTime());
			msgItem.put(JsonUtil.JK_IMID, msg.getSender());
			msgItem.put(JsonUtil.JK_CHAT_LIST_FILESTATUS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msgItem;
	}
	
	/**
	 * Fills an outgoing message from a request JSON body. It returns true only if every read
	 * finishes without an exception.
	 */
	public static boolean parseSendChatMsg(ChatMsg message, String msgJsonBody) {
		boolean flag = false;
		try {
			JSONObject jObj = new JSONObject(msgJsonBody);
			// For a GroupMsg the receiver comes from groupName and the room name from groupDes;
			// for any other message the receiver comes from imId. optString yields an empty string
			// for absent keys.
			if (message instanceof GroupMsg) {
				message.setReceiver(jObj.optString(JK_GROUPNAME));
				((GroupMsg) message).setRoomName(jObj.optString(JK_GROUP_ROOMNAME));
			} else {
				message.setReceiver(jObj.optString(JK_IMID));
			}
			message.setContent(jObj.optString(JK_CONTENT));
			message.setChatName(jObj.optString(JK_LAST_MSG_CHATNAME));
			message.setMsgId(jObj.optString(JK_MSGID));
			message.setExtraInfo(jObj.optString(JK_FILE_EXTRAINFO));
			// srcPath takes the first key present in the order imageUrl, voiceUrl, fileUrl. For
			// example, a body with both imageUrl and fileUrl uses imageUrl.
			if(jObj.has(JK_IMAGEURL)){
				message.setSrcPath(jObj.optString(JK_IMAGEURL));
			}else if(jObj.has(JK_VOICEURL)){
				message.setSrcPath(jObj.optString(JK_VOICEURL));
			}else if(jObj.has(JsonUtil.JK_FILEURL)){
				message.setSrcPath(jObj.optString(JsonUtil.JK_FILEURL));
			}
			// The value "1" marks the message as an original image, and any other value such as
			// "0.5" clears the flag. When the key is absent the flag is left as it was.
			if(jObj.has(JK_COMPRESSRATIO)){
				String compressratio = jObj.getString(JsonUtil.JK_COMPRESSRATIO);
				if("1".equals(compressratio)){
					message.setOriginalImage(true);
				}else{
					message.setOriginalImage(false);
				}
			}
			
			// optInt yields 0 for a missing voiceTime, and optDouble yields NaN for missing
			// coordinates.
			message.setDuration(jObj.optInt(JK_VOICETIME));
			message.setLatitude(jObj.optDouble(JK_LATITUDE));
			message.setLongitude(jObj.optDouble(JK_LONGITUDE));
			
			// Reached only when no step threw. An exception, including malformed or null input,
			// leaves the result false, but setters that already ran keep their values.
			flag = true;
		} catch (Exception e) {
		}

		return flag;
	}
	
	
	/**
	 * Writes only msgType, msgId, chatName, timestamp and extraInfo, which are the common keys
	 * parseReceiveChatMsg reads back. No content or file fields are added here.
	 */
	public static JSONObject createSendChatMessageBodyJson(ChatMsg message) {
		JSONObject msgObjBody = new JSONObject();
		try {
			msgObjBody.put(JsonUtil.JK_MSGTYPE, message.getType());
			msgObjBody.put(JsonUtil.JK_MSGID, message.getMsgId());
			msgObjBody.put(JsonUtil.JK_LAST_MSG_CHATNAME, message.getChatName());
			msgObjBody.put(JsonUtil.JK_TIMESTAMP, message.getCreateTime());
			msgObjBody.put(JsonUtil.JK_FILE_EXTRAINFO, message.getExtraInfo());
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return msgObjBody;
		
	}
	
	/**
	 * Same header as the one-to-one body plus groupName set to the room name. This is the key
	 * parseReceiveGroupMsg reads into setRoomName.
	 */
	public static JSONObject createSendGroupMessageBodyJson(GroupMsg message) {
		JSONObject msgObjBody = new JSONObject();
		try {
			msgObjBody.put(JsonUtil.JK_MSGTYPE, message.getType());
			msgObjBody.put(JsonUtil.JK_MSGID, message.getMsgId());
			msgObjBody.put(JsonUtil.JK_GROUPNAME, message.getRoomName());
			msgObjBody.put(JsonUtil.JK_LAST_MSG_CHATNAME, message.getChatName());
			msgObjBody.put(JsonUtil.JK_TIMESTAMP, message.getCreateTime());
			msgObjBody.put(JsonUtil.JK_FILE_EXTRAINFO, message.getExtraInfo());
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return msgObjBody;
	}
	
}
