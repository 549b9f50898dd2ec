/*
 * Holds string constants, nearly all dotted names under the uexIM. prefix, so other code can refer
 * to each callback or event name through a field instead of repeating the literal. The class has
 * no state and no methods. The values are compile-time constants, so Java copies them into the
 * classes that use them, and changing one here means those classes must be recompiled. Several
 * pairs differ only in letter case (an OLD or NEW variant beside the plain one), so any code that
 * matches these names has to compare them case-sensitively to keep them apart.
 */
package org.sytavik.wbpalmstar.plugin.uexim.Constant;

public class IMCallback {

	/**
	 * The only value without the uexIM. prefix; it equals the trailing text of the five roster
	 * names that follow, for example uexIM.cbGetRostersJson ends in Json.
	 */
	public static final String CALLBACK_JSONOBJ_TAIL = "Json";

	public static final String CALLBACK_ON_RECEIVE_ROSTER = "uexIM.onReceiveChatSubscriptionJson";

	public static final String CALLBACK_ROSTER_GET = "uexIM.cbGetRostersJson";

	public static final String CALLBACK_ROSTER_ADD = "uexIM.cbAddRosterJson";

	public static final String CALLBACK_ROSTER_REMOVE = "uexIM.cbDeleteRosterJson";

	public static final String CALLBACK_ROSTER_IS_BOTH = "uexIM.cbIsExistsBothRosterJson";

	/**
	 * Unlike the roster names above, the two message names carry no Json ending.
	 */
	public static final String CALLBACK_ON_MSG_RECEIVE = "uexIM.onReceiveMsg";
	public static final String CALLBACK_ON_MSG_SEND_STATUS = "uexIM.onSendStatus";


	/**
	 * This value uses a lower-case d in cbdeleteRecord, while every other delete name below uses
	 * cbDelete, so the two spellings are different strings.
	 */
	public static final String CALLBACK_DELETE_RECORD = "uexIM.cbdeleteRecord";
	public static final String CALLBACK_DELETE_RECORD_CHAT = "uexIM.cbDeleteChatRecord";
	public static final String CALLBACK_DELETE_RECORD_ALL = "uexIM.cbDeleteAllRecord";
	public static final String CALLBACK_DELETE_ALL_IM_CACHE = "uexIM.cbDeleteAllIMCache";
	public static final String CALLBACK_DELETE_RECORD_CHAT_ONLY_GROUP = "uexIM.cbDeleteOnlyChatGroupRecord";
	public static final String CALLBACK_DELETE_RECORD_CHAT_ONLY_USER = "uexIM.cbDeleteOnlyUserChatRecord";
	public static final String CALLBACK_DELETE_RECORD_CHAT_GROUP = "uexIM.cbDeleteChatGroupRecord";
	public static final String CALLBACK_DELETE_RECORD_CHAT_USER = "uexIM.cbDeleteUserChatRecord";
	public static final String CALLBACK_DELETE_RECORD_CHAT_ONLY = "uexIM.cbDeleteOnlyChatRecord";

	public static final String CALLBACK_SET_NICKNAME_IN_GROUP = "uexIM.cbSetNicknameInGroup";
	public static final String CALLBACK_SET_MARK_MSG_READ = "uexIM.cbSetMarkMsgRead";

	// login or logout
	public static final String CALLBACK_LOGIN = "uexIM.cbLogin";
	public static final String CALLBACK_LOGOUT = "uexIM.cbLogout";

	public static final String CALLBACK_GET_CONNECTION_STATUS = "uexIM.cbGetConnectionStatus";

	public static final String CALLBACK_CBROSTERSTATUS = "uexIM.cbRosterStatus";

	/**
	 * CALLBACK_ON_LINE holds uexIM.onLine, but its offline partner below holds uexIM.offLine
	 * without the on prefix, so the pair does not share one naming pattern.
	 */
	public static final String CALLBACK_ON_LINE = "uexIM.onLine";
	public static final String CALLBACK_ON_OFFLINE = "uexIM.offLine";
	public static final String CALLBACK_ON_OFFLINE_CONFLICT = "uexIM.cbloginConflictOfflineNotify";
	public static final String CALLBACK_SET_SERVICE_CONFIG = "uexIM.cbSetServerConfig";

	/**
	 * Differs from CALLBACK_DOWNLOADER_STATUS only in the case of the d after cb, so the two stay
	 * distinct only under a case-sensitive comparison.
	 */
	public static final String CALLBACK_DOWNLOADER_STATUS_OLD = "uexIM.cbdownloader";
	public static final String CALLBACK_DOWNLOADER_STATUS = "uexIM.cbDownloader";

	public static final String CALLBACK_ON_OFFLINE_GROUP_MESSAGE = "uexIM.onOffLineGroupMsg";

	public static final String CALLBACK_ON_FUNCTION_OFFLINE_MESSAGE = "uexIM.onOffLineMsg";

	public static final String CALLBACK_HTTP_GETGROUPLIST = "uexIM.cbgetGroupList";// 查询群聊seesion列表

	/**
	 * Capitalised twin of CALLBACK_HTTP_GETGROUPLIST; the member and role names below repeat the
	 * same pattern, cbget in the plain field and cbGet in the _NEW field.
	 */
	public static final String CALLBACK_HTTP_GETGROUPLIST_NEW = "uexIM.cbGetGroupList";// 查询群聊seesion列表
	public static final String CALLBACK_HTTP_GETGROUPMEMBER = "uexIM.cbgetGroupMembers"; // 查询群聊成员列表
	public static final String CALLBACK_HTTP_GETGROUPMEMBERROSE = "uexIM.cbgetGroupMemberRose";// 查询群聊角色

	public static final String CALLBACK_HTTP_GETGROUPMEMBER_NEW = "uexIM.cbGetGroupMembers"; // 查询群聊成员列表
	public static final String CALLBACK_HTTP_GETGROUPMEMBERROSE_NEW = "uexIM.cbGetGroupMemberRose";// 查询群聊角色

	public static final String CALLBACK_HTTP_GETGROUPIDBYNAME = "uexIM.cbgetGroupIdByName";// 根据groupName查询groupId

	public static final String CALLBACK_GET_GROUP_INFO = "uexIM.cbGetGroupInfo";

	public static final String CALLBACK_GROUP_CHAT_CREATE = "uexIM.cbCreateChatGroup";

	public static final String CALLBACK_MESSAGE_REVOKE_CHAT = "uexIM.cbRevokeChatMessage";

	public static final String CALLBACK_MESSAGE_REVOKE_GROUP = "uexIM.cbRevokeGroupMessage";

	public static final String CALLBACK_GROUP_CHAT_DESTROY = "uexIM.cbDeleteChatGroup";

	public static final String CALLBACK_GROUP_CHAT_JOIN = "uexIM.cbJoinChatGroup";

	public static final String CALLBACK_GROUP_CHAT_LEAVE = "uexIM.cbLeaveChatGroup";

	public static final String CALLBACK_GROUP_CHAT_KICK = "uexIM.cbKickFromChatGroup";
	public static final String CALLBACK_BLACK_LIST_ADD = "uexIM.cbAddToBlackList";
	public static final String CALLBACK_BLACK_LIST_REMOVE = "uexIM.cbRemoveFromBlackList";
	public static final String CALLBACK_GET_BLACK_LIST = "uexIM.cbGetBlackList";
	public static final String CALLBACK_GET_USER_PRIVILEGE = "uexIM.cbGetUserPrivilege";

	/**
	 * The mask and do-not-disturb names here keep a lower-case letter after cb
	 * (cbisGroupMessageMask, cbisGroupTrouble, cbgroupTrouble), while the list queries use cbQuery
	 * with a capital Q.
	 */
	public static final String CALLBACK_IS_MESSAGEMASK_GROUP = "uexIM.cbisGroupMessageMask";

	public static final String CALLBACK_IS_MESSAGE_NOT_DISTURB_GROUP = "uexIM.cbisGroupTrouble";
	public static final String CALLBACK_MESSAGE_NOT_DISTURB_GROUP = "uexIM.cbgroupTrouble";
	public static final String CALLBACK_QUERY_MESSAGE_NOT_DISTURB_GROUP = "uexIM.cbQueryGroupTroubleList";

	public static final String CALLBACK_MESSAGEMASK = "uexIM.cbMessageMask";
	public static final String CALLBACK_QUERY_MESSAGEMASK = "uexIM.cbQueryMaskList";

	public static final String CALLBACK_QUERY_MESSAGEMASK_GROUP = "uexIM.cbQueryGroupMaskList";

	public static final String CALLBACK_QUERY_GROUP_DONT_DISTURB_LIST = "uexIM.cbQueryGroupDontDisturbList";
	public static final String CALLBACK_QUERY_GROUP_SHIELD_LIST = "uexIM.cbQueryGroupShieldList";
	public static final String CALLBACK_QUERY_GROUP_LIST = "uexIM.cbQueryGroupList";
	public static final String CALLBACK_QUERY_GROUP_OCCUPANT_INFO = "uexIM.cbQueryGroupOccupantInfo";
	public static final String CALLBACK_QUERY_GROUP_OCCUPANT_LIST = "uexIM.cbQueryGroupOccupantList";

	public static final String CALLBACK_QUERY_CHAT_DONT_DISTURB_LIST = "uexIM.cbQueryChatDontDisturbList";
	public static final String CALLBACK_QUERY_CHAT_SHIELD_LIST = "uexIM.cbQueryChatShieldList";

	public static final String CALLBACK_PUBLISH_NOTICE = "uexIM.cbPublishNotice";

	public static final String CALLBACK_GET_NOTICE = "uexIM.cbGetNotice";

	/**
	 * The OLD and new subject names differ only in the c of change; the query name below keeps the
	 * lower-case cbquery form and has no capitalised twin.
	 */
	public static final String CALLBACK_SET_GROUP_CHAT_SUBJECT_OLD = "uexIM.cbchangeGroupSubject";

	public static final String CALLBACK_SET_GROUP_CHAT_SUBJECT = "uexIM.cbChangeGroupSubject";

	public static final String CALLBACK_GET_GROUP_CHAT_SUBJECT = "uexIM.cbqueryGroupSubject";

	public static final String CALLBACK_GET_GROUP_CHAT_LIST = "uexIM.cbGetGroupChatList";

	public static final String CALLBACK_GET_CHAT_LIST = "uexIM.cbGetChatList";

	public static final String CALLBACK_GET_CHAT_LIST_WITH_LAST_MESSAGE = "uexIM.cbGetChatListWithLastMsg";

	public static final String CALLBACK_SET_GROUP_CHAT_TITLE = "uexIM.cbSetChatGroupTitle";

	public static final String CALLBACK_ON_MSG_RECEIVE_GROUP = "uexIM.onReceiveGroupMsg";

	/**
	 * The two OLD search names use lower-case cbsearch and the two without OLD use cbSearch; both
	 * sets exist side by side as separate strings.
	 */
	public static final String CALLBACK_QUERY_MESSAGE_SEARCH_OLD = "uexIM.cbsearchMessage";
	public static final String CALLBACK_QUERY_MESSAGE_SEARCH_GROUP_OLD = "uexIM.cbsearchGroupMessage";
	public static final String CALLBACK_QUERY_MESSAGE_SEARCH = "uexIM.cbSearchMessage";
	public static final String CALLBACK_QUERY_MESSAGE_SEARCH_GROUP = "uexIM.cbSearchGroupMessage";

	public static final String CALLBACK_SEARCH_MESSAGE_ALL = "uexIM.cbSearchAllMessage";

	public static final String CALLBACK_ON_INVITED_RECEIVE = "uexIM.onReceiveInvited";

	public static final String CALLBACK_ON_INVITED_REFUSE = "uexIM.onInviteRefused";

	public static final String CALLBACK_ON_GROUP_KICKED = "uexIM.onKicked";

	public static final String CALLBACK_ON_GROUP_DESTROY = "uexIM.onDeleteChatGroup";

	public static final String CALLBACK_ON_GROUP_CHANGE_GROUPNAME_NEW = "uexIM.onChangeGroupName";

	public static final String CALLBACK_GET_MSG_UNREADCOUNT = "uexIM.cbGetAllMsgUnreadCount";

	public static final String CALLBACK_GET_GROUP_MSG_UNREADCOUNT = "uexIM.cbGetAllGroupMsgUnreadCount";

	/**
	 * Another OLD and new pair that differs only in the g of get.
	 */
	public static final String CALLBACK_GET_USER_GROUP_ALL_MSG_UNREADCOUNT_OLD = "uexIM.cbgetUserAndGroupAllMsgUnreadCount";

	public static final String CALLBACK_GET_USER_GROUP_ALL_MSG_UNREADCOUNT = "uexIM.cbGetUserAndGroupAllMsgUnreadCount";

	public static final String CALLBACK_GET_IM_HOSTURL = "uexIM.cbGetIMHostUrl";

	public static final String CALLBACK_SET_MARK_GROUP_MSG_READ = "uexIM.cbSetMarkGroupMsgRead";

	/**
	 * The field name speaks of a description, but the string it holds is uexIM.cbchangeGroupName,
	 * and code using this field gets exactly that string.
	 */
	public static final String CALLBACK_CHANGE_CHATGROUP_DESCRIPTION = "uexIM.cbchangeGroupName";

	/**
	 * Separate from CALLBACK_ON_GROUP_CHANGE_GROUPNAME_NEW, whose value uexIM.onChangeGroupName
	 * has no cb prefix and a capital C, so the two fields name different strings.
	 */
	public static final String CALLBACK_ON_GROUP_CHANGE_GROUPNAME = "uexIM.cbonchangeGroupName";
}
