/*
 * Bridges the page's uexIM.* calls to the IM service and local storage: each public method parses
 * its one JSON argument with args, acts, and answers with a payload from result sent by callback,
 * which picks object or string form by the callback name. login saves the credentials and then
 * either logs the bound ChatService in again or starts and binds it once; onServiceConnected hands
 * the service every listener field, the widget data and the do-not-disturb list before it logs in.
 * Events the service raises later come back through those listener fields and are turned into
 * callbacks the same way. Methods that need the service check mService first and answer
 * ERROR_CODE_NOT_LOGIN while it is null, whereas history, search, deletion, black-list and
 * unread-count calls work through DAOs or static ChatService methods without it. Several room,
 * privacy and privilege calls run on new threads, so their callbacks are sent from those threads.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.Constant.IMCallback;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.BlackPersonDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber;
import org.sytavik.wbpalmstar.plugin.uexim.manager.NotificationMgr;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexim.worker.HttpWorker;
import org.sytavik.wbpalmstar.plugin.uexim.worker.Worker;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The plug-in class the engine creates; the page's uexIM.* calls arrive here, each with one JSON
 * argument, and the answers go back as callback scripts. Login starts and binds ChatService,
 * which does the work.
 */
public class EUExIM extends EUExBase {

	private static final String TAG = "uexIM_EUExIM";

	/**
	 * Overwritten by each constructor call, so it holds the most recently created plug-in object.
	 */
	public static EUExIM mInstance;
	/**
	 * Turned on by login and never reset in this class; it is public and static, so other classes
	 * can read it.
	 */
	public static boolean isNeedNotify = false;
	/**
	 * Mirrors IMConfig.IM_URL as set by setServerConfig, without its trailing slash; empty until a
	 * host is given.
	 */
	public static String HTTP_IP = "";

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the checks throughout
	 * this class read this field to decide between calling the service and answering
	 * not-logged-in.
	 */
	private ChatService mService;
	/** The do-not-disturb rooms; the service wraps this list, so its changes show here. */
	private List<String> mNotDisturbRooms = new ArrayList<String>();
	/**
	 * Set while a bind is pending so that repeated login calls do not start and bind the service
	 * again; onServiceConnected clears it.
	 */
	private boolean isBinding = false;
	/**
	 * Taken from the view once at construction; it is passed to the service on connect and to the
	 * privilege request.
	 */
	private final WWidgetData mWidgetData;

	public EUExIM(Context context, EBrowserView view) {
		super(context, view);
		mInstance = this;
		mWidgetData = view.getCurrentWidget();
	}

	/** Calls the page's function with the JSON text as a string. */
	public void jsCallbackJson(String name, String json) {
		// JSONObject.quote turns the JSON text into an escaped JavaScript string literal, so the
		// page receives a string it must parse; the if guard skips the call when the page has not
		// defined the function. Example: name f and json {"errorCode":0} give
		// javascript:if(f){f("{\"errorCode\":0}");}.
		onCallback("javascript:if(" + name + "){" + name + "(" + JSONObject.quote(json) + ");}");
	}

	/** Calls the page's function with the JSON as an object. */
	public void jsCallbackJsonObject(String name, String json) {
		// The JSON text is inserted unquoted, so the page receives an object literal;
		// JSONObject.toString output is valid JavaScript, which this relies on.
		onCallback("javascript:if(" + name + "){" + name + "(" + json + ");}");
	}

	/** Names ending in "Json" get the object form, the others the string form. */
	private void callback(String name, JSONObject json) {
		if (name.endsWith(IMCallback.CALLBACK_JSONOBJ_TAIL)) {
			jsCallbackJsonObject(name, json.toString());
		} else {
			jsCallbackJson(name, json.toString());
		}
	}

	/** A payload of errorCode and the given key/value pairs. */
	private static JSONObject result(int errorCode, Object... keyValues) {
		JSONObject json = new JSONObject();
		try {
			json.put(JsonUtil.ERRORCODE, errorCode);
			// Arguments are read as key/value pairs; a trailing key without a value is dropped
			// because i + 1 must be in range, and keys must be Strings or the cast fails. Example:
			// result(0, "imId", "bob", "count", 3) gives {"errorCode":0,"imId":"bob","count":3}; a
			// null value leaves its key out, as org.json put removes a key set to null.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				json.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Only the first parameter is read; a null, missing, empty or malformed argument yields an
	 * empty object, so later optString calls give empty strings and optInt or optLong give their
	 * defaults.
	 */
	private static JSONObject args(String[] params) {
		try {
			if (params != null && params.length > 0 && !TextUtils.isEmpty(params[0])) {
				return new JSONObject(params[0]);
			}
		} catch (JSONException e) {
			// Only the constructor above can throw, so params[0] exists when this logs.
			LogUtils.e(TAG, "bad params: " + params[0]);
		}
		return new JSONObject();
	}

	/**
	 * Read from the local DAO rather than the service, so it works before binding; empty when no
	 * login was ever saved.
	 */
	private String getLoginImId() {
		ChaterInfo info = new ChaterInfoDao(mContext).getChaterInfo();
		return info == null ? "" : info.getImid();
	}

	// ---- session ----

	public void setServerConfig(String[] params) {
		JSONObject p = args(params);
		// Each setting changes only when its key is present, so one call can update a single value
		// and keep the others.
		if (p.has(JsonUtil.JK_XMPP_SERVER_HOST)) {
			IMConfig.setTcpHost(p.optString(JsonUtil.JK_XMPP_SERVER_HOST));
		}
		String httpHost = p.optString(JsonUtil.JK_HTTP_SERVER_HOST);
		if (!TextUtils.isEmpty(httpHost)) {
			// One trailing slash is cut so paths such as /im/getUserPrivilege can be appended:
			// "host/" becomes "host", but "host//" only becomes "host/".
			if (httpHost.endsWith("/")) {
				httpHost = httpHost.substring(0, httpHost.length() - 1);
			}
			IMConfig.IM_URL = httpHost;
			HTTP_IP = httpHost;
		}
		if (p.has(JsonUtil.JK_SERNAME)) {
			IMConfig.SERVER_NAME = p.optString(JsonUtil.JK_SERNAME);
		}
		if (p.has(JsonUtil.JK_TENANT_ID)) {
			IMConfig.IM_TENANT_ID = p.optString(JsonUtil.JK_TENANT_ID);
		}
		// Always answers success; none of the values above is checked.
		callback(IMCallback.CALLBACK_SET_SERVICE_CONFIG, result(ErrorCode.ERROR_CODE_SUCCESS));
	}

	public void login(String[] params) {
		JSONObject p = args(params);
		String imId = p.optString(JsonUtil.JK_IMID);
		// Without imId the call stops here, before anything is saved or the service is touched.
		if (TextUtils.isEmpty(imId)) {
			callback(IMCallback.CALLBACK_LOGIN, result(ErrorCode.ERROR_CODE_ERROR_PARAMS));
			return;
		}
		// Saved before the service is started or asked to log in; getLoginImId reads this stored
		// id later.
		new ChaterInfoDao(mContext).saveChaterInfo(imId, p.optString(JsonUtil.JK_IMPWD));
		isNeedNotify = true;
		if (p.has(JsonUtil.JK_CUSTOM_IM_CACHEPATH)) {
			ChatFileManager.getInstance(mContext).setCacheDirPath(p.optString(JsonUtil.JK_CUSTOM_IM_CACHEPATH));
		}
		// The notify type is written to shared preferences with commit, which writes before
		// returning, and is applied to the notification manager at once.
		if (p.has(IMConfig.KEY_NOTIFY_TYPE)) {
			int notifyType = p.optInt(IMConfig.KEY_NOTIFY_TYPE);
			mContext.getSharedPreferences(IMConfig.SP_NAME, Context.MODE_PRIVATE).edit()
					.putInt(IMConfig.KEY_NOTIFY_TYPE, notifyType).commit();
			NotificationMgr.getInstance(mContext).setNotifyType(notifyType);
		}
		// The sound copy runs as an AsyncTask, so login goes on without waiting for it.
		if (!TextUtils.isEmpty(p.optString(JsonUtil.JK_CUSTOM_SOUND))) {
			new NotifySoundCopyAsyncTask(mContext).execute(p.optString(JsonUtil.JK_CUSTOM_SOUND));
		}
		// Three cases: a bound service is asked to log in directly; with no service and no pending
		// bind the service is started and bound, and onServiceConnected logs in; while a bind is
		// pending nothing more happens, as that connection will log in with the credentials just
		// saved.
		if (mService != null) {
			mService.performLoginAction();
		} else if (!isBinding) {
			isBinding = true;
			Intent intent = new Intent(mContext, ChatService.class);
			// Starting the service as well as binding it keeps it running after this plug-in
			// unbinds, as Android keeps a started service until it is stopped.
			mContext.startService(intent);
			mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Every listener is set on the service before performLoginAction, so the login's results and
	 * later events have a receiver from the first moment.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinding = false;
			mService = ((ChatService.LocalBinder) binder).getService();
			mService.setCallback(mServiceCallback);
			mService.setSendMsgCallback(mSendCallback);
			mService.setDownLoaderStatusCallback(mDownLoaderCallback);
			mService.setGroupCallback(mGroupListener);
			mService.setWWidgetData(mWidgetData);
			// The service gets this same list object, which is how its changes show in
			// isGroupTrouble and queryGroupTroubleList.
			mService.setNotDisturbRoomList(mNotDisturbRooms);
			mService.performLoginAction();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is cleared; isBinding is already false here, so the next login
			// sees no service and no pending bind and binds again.
			mService = null;
		}
	};

	public void logout(String[] params) {
		// Without a service the page hears not-logged-in at once; otherwise the answer comes later
		// through onLogoutCallback.
		if (mService == null) {
			callback(IMCallback.CALLBACK_LOGOUT, result(ErrorCode.ERROR_CODE_NOT_LOGIN));
			return;
		}
		mService.logout();
	}

	public void getConnectionStatus(String[] params) {
		// Uses the static ChatService.isOnLine, so it answers even before binding: status 1 when
		// online, 0 otherwise.
		callback(IMCallback.CALLBACK_GET_CONNECTION_STATUS,
				result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_STATUS, ChatService.isOnLine() ? 1 : 0));
	}

	public void getIMHostUrl(String[] params) {
		callback(IMCallback.CALLBACK_GET_IM_HOSTURL, result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_URL, IMConfig.IM_URL));
	}

	/** Asks the file agent for the user's privileges, keeps them and applies them. */
	public void getUserPrivilege(String[] params) {
		// IM_URL is read now, so setServerConfig must have run first for the request to have a
		// host; the stored login id is sent as username.
		final HttpWorker worker = new HttpWorker(mContext, mWidgetData, IMConfig.IM_URL + "/im/getUserPrivilege");
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("username", getLoginImId());
		worker.setParams(form);
		worker.setOnWorkerListener(new Worker.OnWorkerListener() {
			@Override
			public void onWorkerFinish(Worker w) {
				PrivilegeManager manager = PrivilegeManager.getInstance(mContext);
				// The raw result is stored and combined before the answer is built; if it is not
				// JSON the privilege key is left out by the catch below, yet the answer still says
				// success.
				manager.savePrivilegeMessage(worker.getResult());
				manager.combineMessageJson(worker.getResult());
				JSONObject json = result(ErrorCode.ERROR_CODE_SUCCESS);
				try {
					json.put("privilege", new JSONObject(worker.getResult()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback(IMCallback.CALLBACK_GET_USER_PRIVILEGE, json);
			}

			@Override
			public void onWorkerError(Worker w, int code, String desc) {
				callback(IMCallback.CALLBACK_GET_USER_PRIVILEGE, result(ErrorCode.ERROR_CODE_FAIL));
			}

			@Override
			public void onWorkerPercentage(Worker w, int size, int percentage) {
			}
		});
		// The request runs on a new thread and this method returns at once; the page hears only
		// through the listener above.
		new Thread(worker).start();
	}

	private final ChatService.ChatServiceInfoCallback mServiceCallback = new ChatService.ChatServiceInfoCallback() {
		@Override
		public void onLoginCallback(boolean isOk) {
			callback(IMCallback.CALLBACK_LOGIN,
					result(isOk ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL));
			// Only after a successful login: the online event follows the login answer, and the
			// server's do-not-disturb rooms are fetched.
			if (isOk) {
				callback(IMCallback.CALLBACK_ON_LINE, result(ErrorCode.ERROR_CODE_SUCCESS));
				seedNotDisturbRooms();
			}
		}

		@Override
		public void onLogoutCallback() {
			callback(IMCallback.CALLBACK_LOGOUT, result(ErrorCode.ERROR_CODE_SUCCESS));
		}

		@Override
		public void onOffLineMsgChanged(String imId, int type, int count) {
			callback(IMCallback.CALLBACK_ON_FUNCTION_OFFLINE_MESSAGE, result(ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_IMID, imId, JsonUtil.JK_MSGTYPE, type, JsonUtil.JK_COUNT, count));
		}

		@Override
		public void onOffLine() {
			callback(IMCallback.CALLBACK_ON_OFFLINE, result(ErrorCode.ERROR_CODE_OFFLINE));
		}

		@Override
		public void onConflictOffline() {
			callback(IMCallback.CALLBACK_ON_OFFLINE_CONFLICT, result(ErrorCode.ERROR_CODE_OFFLINE));
		}

		@Override
		public void onOffLineGroupMsgChanged(String groupImId, int count) {
			callback(IMCallback.CALLBACK_ON_OFFLINE_GROUP_MESSAGE, result(ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_GROUPNAME, groupImId, JsonUtil.JK_COUNT, count));
		}

		@Override
		public void onReceiveRoster(RosterEntry entry) {
			// The single entry is wrapped in a list so the same roster JSON builder that
			// getRosters uses can format it.
			List<RosterEntry> list = new ArrayList<RosterEntry>();
			list.add(entry);
			callback(IMCallback.CALLBACK_ON_RECEIVE_ROSTER,
					result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_DATALIST, JsonUtil.createRosterMsgString(list)));
		}

		@Override
		public void onReceiveMsg(ChatMsg msg) {
			// The whole payload comes from JsonUtil rather than result, so its errorCode key
			// depends on that builder.
			callback(IMCallback.CALLBACK_ON_MSG_RECEIVE,
					JsonUtil.combineReceiveChatMsgJson(msg, ChatFileManager.getInstance(mContext), getLoginImId()));
		}

		@Override
		public void onReceiveGroupMsg(GroupMsg msg) {
			callback(IMCallback.CALLBACK_ON_MSG_RECEIVE_GROUP,
					JsonUtil.combineReceiveGroupMsgJson(msg, ChatFileManager.getInstance(mContext)));
		}
	};

	// ---- roster ----

	public void getRosters(String[] params) {
		if (mService == null) {
			callback(IMCallback.CALLBACK_ROSTER_GET, result(ErrorCode.ERROR_CODE_NOT_LOGIN));
			return;
		}
		mService.getUser(new ChatService.CbGetUserCallback() {
			@Override
			public void result(Collection<RosterEntry> entries) {
				// EUExIM.result is written out because the callback's own method, also named
				// result, hides it; a null collection is a failure, otherwise the entries are
				// copied into a list for the builder.
				callback(IMCallback.CALLBACK_ROSTER_GET, entries == null ? EUExIM.result(ErrorCode.ERROR_CODE_FAIL)
						: EUExIM.result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_DATALIST,
								JsonUtil.createRosterMsgString(new ArrayList<RosterEntry>(entries))));
			}
		});
	}

	/**
	 * Runs a roster call of the service and answers {imId, result, errorCode} under name; false is
	 * an error unless it is the answer asked for.
	 */
	private void rosterCall(final String name, String[] params, final boolean isQuestion, final RosterAction action) {
		// The imId is read before the service check so that even the not-logged-in answer names
		// the user.
		final String imId = args(params).optString(JsonUtil.JK_IMID);
		if (mService == null) {
			callback(name, result(ErrorCode.ERROR_CODE_NOT_LOGIN, JsonUtil.JK_IMID, imId));
			return;
		}
		action.run(imId, args(params), new ChatService.CbUserCallback() {
			@Override
			public void result(boolean isOk) {
				// For isExistsBothRoster false only means the users are not on each other's lists,
				// so isQuestion forces success and the answer lies in the result key. Example:
				// containsRoster reports false gives errorCode success with result false; addUser
				// reporting false gives fail.
				callback(name, EUExIM.result(isOk || isQuestion ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL,
						JsonUtil.JK_IMID, imId, JsonUtil.JK_RESULT, isOk));
			}
		});
	}

	/**
	 * Lets each roster call supply only the service method; run is called after rosterCall has
	 * found mService set.
	 */
	private interface RosterAction {
		void run(String imId, JSONObject p, ChatService.CbUserCallback cb);
	}

	public void addRoster(String[] params) {
		rosterCall(IMCallback.CALLBACK_ROSTER_ADD, params, false, new RosterAction() {
			public void run(String imId, JSONObject p, ChatService.CbUserCallback cb) {
				mService.addUser(imId, p.optString(JsonUtil.JK_NICK_NAME), null, cb);
			}
		});
	}

	public void deleteRoster(String[] params) {
		rosterCall(IMCallback.CALLBACK_ROSTER_REMOVE, params, false, new RosterAction() {
			public void run(String imId, JSONObject p, ChatService.CbUserCallback cb) {
				mService.removeUser(imId, cb);
			}
		});
	}

	public void isExistsBothRoster(String[] params) {
		rosterCall(IMCallback.CALLBACK_ROSTER_IS_BOTH, params, true, new RosterAction() {
			public void run(String imId, JSONObject p, ChatService.CbUserCallback cb) {
				mService.containsRoster(imId, cb);
			}
		});
	}

	// ---- messages ----

	public void sendMessage(String[] params) {
		JSONObject p = args(params);
		// msgType defaults to 1 when absent; the factory picks the message class by type, and send
		// parses the whole argument into it.
		send(MessageFactory.createSendChatMsgByType(p.optInt(JsonUtil.JK_MSGTYPE, 1)), params[0]);
	}

	/** Fills the message from the call's JSON and hands it to the service by its type. */
	private void send(ChatMsg msg, String json) {
		JsonUtil.parseSendChatMsg(msg, json);
		// An id is generated when the page gave none, so every status callback can name the
		// message.
		if (TextUtils.isEmpty(msg.getMsgId())) {
			msg.setMsgId(MessageFactory.randomMsgId());
		}
		// Without a service the failure goes through the same send-status callback the service
		// uses, so the page handles every send outcome in one place.
		if (mService == null) {
			mSendCallback.onError(msg.getMsgId(), ErrorCode.ERROR_CODE_NOT_LOGIN);
			return;
		}
		// Types 2, 3, 4, 7 and 11 have their own send methods; every other type, including text
		// type 1, goes through sendMsgText.
		switch (msg.getType()) {
		case 2:
			mService.sendMsgImage(msg);
			break;
		case 3:
			mService.sendMsgVoice(msg);
			break;
		case 4:
			mService.sendMsgLocation(msg);
			break;
		case 7:
			mService.sendMsgFile(msg);
			break;
		case 11:
			mService.sendMsgTypeEleven(msg);
			break;
		default:
			mService.sendMsgText(msg);
			break;
		}
	}

	private JSONObject sendStatus(String msgId, int status, int percent, int errorCode) {
		return result(errorCode, JsonUtil.JK_MSGID, msgId, JsonUtil.JK_STATUS, status, JsonUtil.JK_STATUS_PERCENT, percent);
	}

	private final SendMsgCallback mSendCallback = new SendMsgCallback() {
		@Override
		public void onSending(String msgId, int progress) {
			callback(IMCallback.CALLBACK_ON_MSG_SEND_STATUS,
					sendStatus(msgId, JsonUtil.SEND_STATUS_SENDING, progress, ErrorCode.ERROR_CODE_SUCCESS));
		}

		@Override
		public void onError(String msgId, int errorCode) {
			callback(IMCallback.CALLBACK_ON_MSG_SEND_STATUS, sendStatus(msgId, JsonUtil.SEND_STATUS_SEND_FAIL, 0, errorCode));
		}

		@Override
		public void onComplete(String msgId) {
			// Completion always reports 100 percent and errors 0, matching the percentages the
			// download callback uses.
			callback(IMCallback.CALLBACK_ON_MSG_SEND_STATUS,
					sendStatus(msgId, JsonUtil.SEND_STATUS_SEND_SUCCESS, 100, ErrorCode.ERROR_CODE_SUCCESS));
		}
	};

	/** Downloads the file of a stored message: {imId, msgId} or {groupName, msgId}. */
	public void downloader(String[] params) {
		JSONObject p = args(params);
		ChatMsg msg;
		// A present groupName selects a GroupMsg with the room as receiver; otherwise the receiver
		// is the user's imId.
		if (p.has(JsonUtil.JK_GROUPNAME)) {
			msg = new GroupMsg();
			msg.setReceiver(p.optString(JsonUtil.JK_GROUPNAME));
		} else {
			msg = new ChatMsg();
			msg.setReceiver(p.optString(JsonUtil.JK_IMID));
		}
		msg.setMsgId(p.optString(JsonUtil.JK_MSGID));
		if (mService == null) {
			// With no service the failure is reported as percent 0, which the status callback
			// turns into ERROR_CODE_FAIL.
			mDownLoaderCallback.onDownLoadStatus(msg, 0);
			return;
		}
		mService.downloadChatMsg(msg);
	}

	private final DownLoaderStatusCallback mDownLoaderCallback = new DownLoaderStatusCallback() {
		@Override
		public void onDownLoadStatus(ChatMsg msg, int percent) {
			// Percent 0 is the only failure value; the id key is groupName for a GroupMsg and imId
			// otherwise, and a null cache path is sent as an empty string.
			JSONObject json = result(percent == 0 ? ErrorCode.ERROR_CODE_FAIL : ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_MSGID, msg.getMsgId(), JsonUtil.JK_STATUS_PERCENT, percent,
					msg instanceof GroupMsg ? JsonUtil.JK_GROUPNAME : JsonUtil.JK_IMID, msg.getReceiver(),
					JsonUtil.JK_FILELOCALPATH, msg.getCachePath() == null ? "" : msg.getCachePath());
			// The same payload object goes out under the current and the old callback name.
			callback(IMCallback.CALLBACK_DOWNLOADER_STATUS, json);
			callback(IMCallback.CALLBACK_DOWNLOADER_STATUS_OLD, json);
		}
	};

	// ---- groups ----

	private static String groupName(JSONObject p) {
		// Empty string when the key is absent, which the room calls and answers then pass on
		// unchanged.
		return p.optString(JsonUtil.JK_GROUPNAME);
	}

	/** Answers {groupName, errorCode} under the callback names once the room call is done. */
	private Jabber.DefaultJabberCallback roomCallback(final boolean recordJoin, final boolean recordLeave,
			final String... names) {
		// All five room callbacks share answer, so one object works whichever of them the service
		// calls.
		return new Jabber.DefaultJabberCallback() {
			private void answer(String roomName, boolean isOk) {
				// The local list of joined rooms changes only on success: create and join record
				// the room, destroy and leave remove it, kick does neither.
				if (isOk && recordJoin) {
					new GroupJoinDao(mContext).addJoinInfo(roomName);
				} else if (isOk && recordLeave) {
					new GroupJoinDao(mContext).deleteJoinInfo(roomName);
				}
				for (String name : names) {
					callback(name, result(isOk ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL,
							JsonUtil.JK_GROUPNAME, roomName));
				}
			}

			@Override
			public void jabberRoomCreationCallback(String roomName, boolean isOk) {
				answer(roomName, isOk);
			}

			@Override
			public void jabberJoinRoomCallback(String roomName, boolean isOk) {
				answer(roomName, isOk);
			}

			@Override
			public void jabberLeaveRoomCallback(String roomName, boolean isOk) {
				answer(roomName, isOk);
			}

			@Override
			public void jabberDestroyRoomCallback(String roomName, boolean isOk) {
				answer(roomName, isOk);
			}

			@Override
			public void jabberKickCallback(String roomName, boolean isOk) {
				answer(roomName, isOk);
			}
		};
	}

	/** Whether the service is there; if not, answers error 2 under the names. */
	private boolean online(JSONObject p, String... names) {
		// Each name gets its own not-logged-in answer carrying p's groupName, empty when absent.
		if (mService != null) {
			return true;
		}
		for (String name : names) {
			callback(name, result(ErrorCode.ERROR_CODE_NOT_LOGIN, JsonUtil.JK_GROUPNAME, groupName(p)));
		}
		return false;
	}

	public void createChatGroup(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GROUP_CHAT_CREATE)) {
			mService.createChatGroup(groupName(p), p.optString(JsonUtil.JK_GROUP_ROOMNAME),
					roomCallback(true, false, IMCallback.CALLBACK_GROUP_CHAT_CREATE));
		}
	}

	public void deleteChatGroup(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GROUP_CHAT_DESTROY)) {
			mService.destroyChatGroup(groupName(p), roomCallback(false, true, IMCallback.CALLBACK_GROUP_CHAT_DESTROY));
		}
	}

	public void joinChatGroup(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GROUP_CHAT_JOIN)) {
			mService.joinChatGroup(groupName(p), false, roomCallback(true, false, IMCallback.CALLBACK_GROUP_CHAT_JOIN));
		}
	}

	public void leaveChatGroup(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GROUP_CHAT_LEAVE)) {
			mService.leaveChatGroup(groupName(p), roomCallback(false, true, IMCallback.CALLBACK_GROUP_CHAT_LEAVE));
		}
	}

	public void kickFromChatGroup(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GROUP_CHAT_KICK)) {
			mService.kickFromChatGroup(groupName(p), p.optString(JsonUtil.JK_IMID), p.optString(JsonUtil.JK_REASON),
					roomCallback(false, false, IMCallback.CALLBACK_GROUP_CHAT_KICK));
		}
	}

	/** Invites the users (imIds: ["bob", ...]) to the room; they get onReceiveInvited. */
	public void invite(String[] params) {
		JSONObject p = args(params);
		// Without a service or an imIds array the call ends with no callback at all.
		JSONArray ids = p.optJSONArray("imIds");
		if (mService == null || ids == null) {
			return;
		}
		List<String> jids = new ArrayList<String>();
		for (int i = 0; i < ids.length(); i++) {
			// Each id becomes a full address: "bob" with SERVER_NAME "im" gives "bob@im".
			jids.add(ids.optString(i) + "@" + IMConfig.SERVER_NAME);
		}
		mService.invite(groupName(p), jids, p.optString(JsonUtil.JK_REASON));
	}

	/** Declines an invitation; the inviter gets onInviteRefused. */
	public void refuse(String[] params) {
		JSONObject p = args(params);
		// Does nothing and answers nothing when no service is bound.
		if (mService != null) {
			mService.refuse(groupName(p), p.optString(JsonUtil.JK_INVITER), p.optString(JsonUtil.JK_REASON));
		}
	}

	/** Runs the query of the service and answers its JSON under the names. */
	private ChatService.CbCallback<JSONObject> answerWith(final String... names) {
		return new ChatService.CbCallback<JSONObject>() {
			@Override
			public void callback(JSONObject json) {
				// A null result becomes a fail payload; a non-null one is the service's own object
				// with errorCode success added, and that one object is sent under every name.
				JSONObject payload = json == null ? result(ErrorCode.ERROR_CODE_FAIL) : json;
				try {
					if (json != null) {
						payload.put(JsonUtil.ERRORCODE, ErrorCode.ERROR_CODE_SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for (String name : names) {
					EUExIM.this.callback(name, payload);
				}
			}
		};
	}

	public void getGroupList(String[] params) {
		// The new and the old callback names receive the same answer, both for success and for
		// not-logged-in.
		if (online(args(params), IMCallback.CALLBACK_HTTP_GETGROUPLIST_NEW, IMCallback.CALLBACK_HTTP_GETGROUPLIST)) {
			mService.getAllJoinedRooms(answerWith(IMCallback.CALLBACK_HTTP_GETGROUPLIST_NEW, IMCallback.CALLBACK_HTTP_GETGROUPLIST));
		}
	}

	public void queryGroupList(String[] params) {
		if (online(args(params), IMCallback.CALLBACK_QUERY_GROUP_LIST)) {
			mService.getAllJoinedRooms(answerWith(IMCallback.CALLBACK_QUERY_GROUP_LIST));
		}
	}

	private void groupMembers(String[] params, String... names) {
		JSONObject p = args(params);
		if (online(p, names)) {
			mService.getAllRoomUser(groupName(p), p.optString(JsonUtil.JK_GROUPSTATUS_AFFILIATION), answerWith(names));
		}
	}

	public void getGroupMembers(String[] params) {
		groupMembers(params, IMCallback.CALLBACK_HTTP_GETGROUPMEMBER_NEW, IMCallback.CALLBACK_HTTP_GETGROUPMEMBER);
	}

	public void queryGroupOccupantList(String[] params) {
		groupMembers(params, IMCallback.CALLBACK_QUERY_GROUP_OCCUPANT_LIST);
	}

	private void groupMemberRole(String[] params, String... names) {
		JSONObject p = args(params);
		if (online(p, names)) {
			mService.getGroupUserInfo(groupName(p), p.optString(JsonUtil.JK_IMID), answerWith(names));
		}
	}

	public void getGroupMemberRose(String[] params) {
		groupMemberRole(params, IMCallback.CALLBACK_HTTP_GETGROUPMEMBERROSE_NEW, IMCallback.CALLBACK_HTTP_GETGROUPMEMBERROSE);
	}

	public void queryGroupOccupantInfo(String[] params) {
		groupMemberRole(params, IMCallback.CALLBACK_QUERY_GROUP_OCCUPANT_INFO);
	}

	/** The room's subject, owners and members arrive through the group listener. */
	public void getGroupInfo(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GET_GROUP_INFO)) {
			// Answers later through groupInfo of mGroupListener, not from this method.
			mService.getGroupInfo(groupName(p));
		}
	}

	/** Runs a room change of the service off the caller's thread and answers its result. */
	private void roomChange(final JSONObject p, final RoomChange change, final String... names) {
		// The service check runs on the caller's thread; the change and its callbacks run on a new
		// thread.
		if (!online(p, names)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The answer reports the same groupName that was passed to the change.
				boolean isOk = change.run(groupName(p));
				for (String name : names) {
					callback(name, result(isOk ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL,
							JsonUtil.JK_GROUPNAME, groupName(p)));
				}
			}
		}).start();
	}

	private interface RoomChange {
		boolean run(String groupName);
	}

	public void changeGroupSubject(String[] params) {
		final JSONObject p = args(params);
		roomChange(p, new RoomChange() {
			public boolean run(String groupName) {
				return mService.changeSubject(groupName, p.optString(JsonUtil.JK_GROUP_SUBJECT));
			}
		}, IMCallback.CALLBACK_SET_GROUP_CHAT_SUBJECT, IMCallback.CALLBACK_SET_GROUP_CHAT_SUBJECT_OLD);
	}

	public void queryGroupSubject(String[] params) {
		final JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GET_GROUP_CHAT_SUBJECT)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The subject is fetched on the new thread and always reported as success,
					// whatever getSubject returns.
					callback(IMCallback.CALLBACK_GET_GROUP_CHAT_SUBJECT, result(ErrorCode.ERROR_CODE_SUCCESS,
							JsonUtil.JK_GROUPNAME, groupName(p), JsonUtil.JK_GROUP_SUBJECT, mService.getSubject(groupName(p))));
				}
			}).start();
		}
	}

	/** Renames the room (its description) and the stored conversation. */
	public void changeGroupName(String[] params) {
		final JSONObject p = args(params);
		roomChange(p, new RoomChange() {
			public boolean run(String groupName) {
				// The stored conversation is renamed only after the server change succeeded, so a
				// failure leaves both names as they were.
				boolean isOk = mService.changeGroupRoomName(groupName, p.optString(JsonUtil.JK_GROUP_ROOMNAME));
				if (isOk) {
					new ChatGroupDao(mContext).updateMessageRoomName(groupName, p.optString(JsonUtil.JK_GROUP_ROOMNAME));
				}
				return isOk;
			}
		}, IMCallback.CALLBACK_CHANGE_CHATGROUP_DESCRIPTION);
	}

	/** Tells every occupant the room's new title, without changing the room. */
	public void setChatGroupTitle(String[] params) {
		final JSONObject p = args(params);
		roomChange(p, new RoomChange() {
			public boolean run(String groupName) {
				return mService.changeGroupRoomNameByAllNotifySend(groupName, p.optString(JsonUtil.JK_GROUP_ROOMNAME));
			}
		}, IMCallback.CALLBACK_SET_GROUP_CHAT_TITLE);
	}

	public void setNicknameInGroup(String[] params) {
		final JSONObject p = args(params);
		roomChange(p, new RoomChange() {
			public boolean run(String groupName) {
				return mService.changeNickName(groupName, p.optString(JsonUtil.JK_NICK_NAME));
			}
		}, IMCallback.CALLBACK_SET_NICKNAME_IN_GROUP);
	}

	/** No callback name exists for this: the result is returned. */
	public boolean changeGroupOccupantRole(String[] params) {
		JSONObject p = args(params);
		// False when no service is bound, otherwise the service's result; nothing is sent to the
		// page.
		return mService != null && mService.changeGroupOccupantRole(groupName(p), p.optString(JsonUtil.JK_IMID),
				p.optString(JsonUtil.JK_GROUP_OCCUPANT_ROLE), p.optString(JsonUtil.JK_REASON));
	}

	/** No callback name exists for this: the result is returned. */
	public boolean changeGroupOccupantAffiliation(String[] params) {
		JSONObject p = args(params);
		return mService != null && mService.changeGroupOccupantAffiliation(groupName(p), p.optString(JsonUtil.JK_IMID),
				p.optString(JsonUtil.JK_GROUPSTATUS_AFFILIATION), p.optString(JsonUtil.JK_REASON));
	}

	public void sendGroupMessage(String[] params) {
		// The sender is set from the stored login before send parses the call's JSON into the
		// message and dispatches it by type like a one-to-one message.
		GroupMsg msg = MessageFactory.createSendGroupMsgByType(args(params).optInt(JsonUtil.JK_MSGTYPE, 1));
		msg.setSender(getLoginImId());
		send(msg, params[0]);
	}

	private final ChatGroupChangeListener mGroupListener = new ChatGroupChangeListener() {
		@Override
		public void invited(String room, String actor, String reason) {
			// StringUtils.parseName keeps the part of an XMPP address before the last @:
			// "room@host/nick" gives "room", and an address without @ gives an empty string.
			callback(IMCallback.CALLBACK_ON_INVITED_RECEIVE, result(ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_GROUPNAME, StringUtils.parseName(room), JsonUtil.JK_INVITER, StringUtils.parseName(actor),
					JsonUtil.JK_REASON, reason));
		}

		@Override
		public void refused(String room, String actor, String reason) {
			callback(IMCallback.CALLBACK_ON_INVITED_REFUSE, result(ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_GROUPNAME, StringUtils.parseName(room), JsonUtil.JK_IMID, StringUtils.parseName(actor),
					JsonUtil.JK_REASON, reason));
		}

		@Override
		public void onDeleteChatGroup(String room) {
			// The room is passed on as received, without parseName, unlike invited and refused.
			callback(IMCallback.CALLBACK_ON_GROUP_DESTROY, result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_GROUPNAME, room));
		}

		@Override
		public void onChangeGroupRoomName(String receiver, String roomName, String sender) {
			JSONObject json = result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_GROUPNAME, receiver,
					JsonUtil.JK_GROUP_ROOMNAME, roomName, JsonUtil.JK_MSGSENDER, sender);
			// One payload object goes under the new and the old callback name.
			callback(IMCallback.CALLBACK_ON_GROUP_CHANGE_GROUPNAME_NEW, json);
			callback(IMCallback.CALLBACK_ON_GROUP_CHANGE_GROUPNAME, json);
		}

		@Override
		public void groupInfo(GroupInfoBean info) {
			// no owner list: the room was not found or its lists could not be read
			callback(IMCallback.CALLBACK_GET_GROUP_INFO, result(info.getOwner() == null ? ErrorCode.ERROR_CODE_FAIL
					: ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_GROUPNAME, info.getGroupName(), JsonUtil.JK_GROUP_SUBJECT, info.getSubject(),
					"owners", JsonUtil.createChatGroupRoomMembers(affiliates(info.getOwner())),
					"members", JsonUtil.createChatGroupRoomMembers(affiliates(info.getMembers()))));
		}

		// A null collection becomes an empty list, so the JSON builder always receives a List.
		private List<Affiliate> affiliates(Collection<Affiliate> list) {
			return list == null ? new ArrayList<Affiliate>() : new ArrayList<Affiliate>(list);
		}

		@Override
		public void kicked(String room, String actor, String participantId, String reason) {
			callback(IMCallback.CALLBACK_ON_GROUP_KICKED, result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_GROUPNAME, room,
					JsonUtil.JK_ACTOR, actor, JsonUtil.JK_KICKNAME, participantId, JsonUtil.JK_REASON, reason));
		}

		@Override
		public void cbRosterStatus(ParticipantStatusBean bean) {
			// Only the room address is cut to its name; the member id, nick, role, affiliation and
			// status pass as the bean holds them.
			callback(IMCallback.CALLBACK_CBROSTERSTATUS, result(ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_GROUPNAME, StringUtils.parseName(bean.getGroupName()),
					JsonUtil.JK_GROUPSTATUS_MEMBERID, bean.getParticipantId(), JsonUtil.JK_GROUPSTATUS_MEMBERNICK, bean.getNick(),
					JsonUtil.JK_GROUPSTATUS_MEMBERROLE, bean.getRole(), JsonUtil.JK_GROUPSTATUS_AFFILIATION, bean.getAffiliation(),
					JsonUtil.JK_GROUPSTATUS_MEMBERSTATUS, bean.getStatus()));
		}
	};

	// ---- history, conversations and unread counts ----

	private String chatPath() {
		return ChatFileManager.getInstance(mContext).getChatPath();
	}

	/** The server's stored messages with the user before timestamp (now when absent); cbGetChatList. */
	public void getChatList(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GET_CHAT_LIST)) {
			// A missing timestamp is passed as -1; the history arrives later through the service,
			// not from this method.
			mService.getChatHistoryMessage(p.optString(JsonUtil.JK_IMID), p.optLong(JsonUtil.JK_TIMESTAMP, -1));
		}
	}

	public void getGroupChatList(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_GET_GROUP_CHAT_LIST)) {
			mService.getGroupHistoryMessage(groupName(p), p.optLong(JsonUtil.JK_TIMESTAMP, -1));
		}
	}

	/** Every conversation, pinned ones first, then the newest. */
	public void getChatListWithLastMsg(String[] params) {
		// Room conversations are appended to the user conversations so both are sorted together
		// into one list.
		List<ChatUser> list = new ChatUserDao(mContext).getChatUserList();
		list.addAll(new ChatGroupDao(mContext).getChatGroupList());
		Collections.sort(list, new Comparator<ChatUser>() {
			@Override
			public int compare(ChatUser a, ChatUser b) {
				// Higher msgTop first, then newer lastMsgTime. Example: pinned entries (msgTop 1)
				// at times 5 and 9 and an unpinned one at time 20 sort as 9, 5, 20.
				if (a.getMsgTop() != b.getMsgTop()) {
					return b.getMsgTop() - a.getMsgTop();
				}
				return Long.compare(b.getLastMsgTime(), a.getLastMsgTime());
			}
		});
		// Reads only local DAOs, so it answers without a bound service.
		callback(IMCallback.CALLBACK_GET_CHAT_LIST_WITH_LAST_MESSAGE, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_DATALIST, JsonUtil.combineChatListWithLastMsgJson(list, mContext)));
	}

	/** Marks one message (or, without msgId, all) of the conversation read. */
	public void setMarkMsgRead(String[] params) {
		JSONObject p = args(params);
		String imId = p.optString(JsonUtil.JK_IMID);
		ChatMsgDao dao = new ChatMsgDao(mContext, imId);
		dao.markMsgRead(p.has(JsonUtil.JK_MSGID) ? p.optString(JsonUtil.JK_MSGID) : null);
		// The unread count is recounted after marking and written into the conversation summary,
		// so the summary matches the stored messages.
		int unread = dao.getUnreadMsgCount();
		new ChatUserDao(mContext).updateChatUserUnreadCount(imId, unread);
		callback(IMCallback.CALLBACK_SET_MARK_MSG_READ, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_IMID, imId, JsonUtil.JK_UNREADCOUNT, unread));
	}

	public void setMarkGroupMsgRead(String[] params) {
		JSONObject p = args(params);
		GroupMsgDao dao = new GroupMsgDao(mContext, groupName(p));
		dao.markMsgRead(p.has(JsonUtil.JK_MSGID) ? p.optString(JsonUtil.JK_MSGID) : null);
		int unread = dao.getUnreadMsgCount();
		// Same recount as for users, written into the room's summary.
		new ChatGroupDao(mContext).updateChatGroupUnreadCount(groupName(p), unread);
		callback(IMCallback.CALLBACK_SET_MARK_GROUP_MSG_READ, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_GROUPNAME, groupName(p), JsonUtil.JK_UNREADCOUNT, unread));
	}

	public void getAllMsgUnreadCount(String[] params) {
		callback(IMCallback.CALLBACK_GET_MSG_UNREADCOUNT, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_UNREADCOUNT, new ChatUserDao(mContext).getUnreadMsgCount()));
	}

	public void getAllGroupMsgUnreadCount(String[] params) {
		callback(IMCallback.CALLBACK_GET_GROUP_MSG_UNREADCOUNT, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_UNREADCOUNT, new ChatGroupDao(mContext).getUnreadMsgCount()));
	}

	public void getUserAndGroupAllMsgUnreadCount(String[] params) {
		// The total is the user count plus the room count, sent under the current and the old
		// name.
		JSONObject json = result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_UNREADCOUNT,
				new ChatUserDao(mContext).getUnreadMsgCount() + new ChatGroupDao(mContext).getUnreadMsgCount());
		callback(IMCallback.CALLBACK_GET_USER_GROUP_ALL_MSG_UNREADCOUNT, json);
		callback(IMCallback.CALLBACK_GET_USER_GROUP_ALL_MSG_UNREADCOUNT_OLD, json);
	}

	// ---- search ----

	private static long searchTime(JSONObject p) {
		// A missing timestamp means now, so the search covers everything stored before this call.
		return p.optLong(JsonUtil.JK_TIMESTAMP, System.currentTimeMillis());
	}

	/** Messages of the conversation whose text contains content, before timestamp, of msgType. */
	public void searchMessage(String[] params) {
		JSONObject p = args(params);
		String imId = p.optString(JsonUtil.JK_IMID);
		// count defaults to 20 and msgType to 1 when absent.
		List<ChatMsg> list = new ChatMsgDao(mContext, imId).getChatMsgByContent(searchTime(p),
				p.optString(JsonUtil.JK_CONTENT), p.optInt(JsonUtil.JK_COUNT, 20), p.optInt(JsonUtil.JK_MSGTYPE, 1));
		JSONObject json = result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_IMID, imId, JsonUtil.JK_DATALIST,
				JsonUtil.combineChatListJson(list, imId, getLoginImId(), chatPath()));
		callback(IMCallback.CALLBACK_QUERY_MESSAGE_SEARCH, json);
		callback(IMCallback.CALLBACK_QUERY_MESSAGE_SEARCH_OLD, json);
	}

	public void searchGroupMessage(String[] params) {
		JSONObject p = args(params);
		List<GroupMsg> list = new GroupMsgDao(mContext, groupName(p)).getGroupMsgByContent(searchTime(p),
				p.optString(JsonUtil.JK_CONTENT), p.optInt(JsonUtil.JK_COUNT, 20), p.optInt(JsonUtil.JK_MSGTYPE, 1));
		JSONObject json = result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_GROUPNAME, groupName(p), JsonUtil.JK_DATALIST,
				JsonUtil.combineChatGroupListJson(list, chatPath(), groupName(p)));
		callback(IMCallback.CALLBACK_QUERY_MESSAGE_SEARCH_GROUP, json);
		callback(IMCallback.CALLBACK_QUERY_MESSAGE_SEARCH_GROUP_OLD, json);
	}

	/** The same search over every conversation and room. */
	public void searchAllMessage(String[] params) {
		JSONObject p = args(params);
		// The DAO is opened with the login id rather than a conversation id as in searchMessage.
		List<ChatMsg> list = new ChatMsgDao(mContext, getLoginImId()).searchAllMessage(searchTime(p),
				p.optString(JsonUtil.JK_CONTENT), p.optInt(JsonUtil.JK_COUNT, 20), p.optInt(JsonUtil.JK_MSGTYPE, 1));
		callback(IMCallback.CALLBACK_SEARCH_MESSAGE_ALL, result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_DATALIST,
				JsonUtil.combineSearchAllMessageListJson(list, getLoginImId(), chatPath())));
	}

	// ---- deleting ----

	private ChatService.OnDeleteChatRecordCallback deleted(final String name, final String key) {
		// The answer names what was deleted under key: imId for users, groupName for rooms.
		return new ChatService.OnDeleteChatRecordCallback() {
			@Override
			public void onDeleteChatRecord(String id, boolean isSuc) {
				callback(name, result(isSuc ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL, key, id));
			}
		};
	}

	private ChatService.OnDeleteOnlyChatRecordCallback deletedOne(final String name, final String key) {
		return new ChatService.OnDeleteOnlyChatRecordCallback() {
			@Override
			public void onDeleteOnlyChatRecord(String id, String msgId, boolean isSuc) {
				callback(name, result(isSuc ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL, key, id,
						JsonUtil.JK_MSGID, msgId));
			}
		};
	}

	/** Deletes a conversation: its summary and its messages. */
	public void deleteChatRecord(String[] params) {
		// Uses a static ChatService method, so deletion works without a bound service.
		ChatService.deleteChatRecord(mContext, args(params).optString(JsonUtil.JK_IMID),
				deleted(IMCallback.CALLBACK_DELETE_RECORD_CHAT, JsonUtil.JK_IMID));
	}

	/**
	 * Same deletion as deleteChatRecord, answered under another callback name, as is deleteRecord
	 * below.
	 */
	public void deleteUserChatRecord(String[] params) {
		ChatService.deleteChatRecord(mContext, args(params).optString(JsonUtil.JK_IMID),
				deleted(IMCallback.CALLBACK_DELETE_RECORD_CHAT_USER, JsonUtil.JK_IMID));
	}

	public void deleteRecord(String[] params) {
		ChatService.deleteChatRecord(mContext, args(params).optString(JsonUtil.JK_IMID),
				deleted(IMCallback.CALLBACK_DELETE_RECORD, JsonUtil.JK_IMID));
	}

	/** Deletes one message; the conversation summary follows the newest one left. */
	public void deleteOnlyChatRecord(String[] params) {
		JSONObject p = args(params);
		ChatService.deleteOnlyUserChatRecord(mContext, p.optString(JsonUtil.JK_IMID), getLoginImId(),
				p.optString(JsonUtil.JK_MSGID), deletedOne(IMCallback.CALLBACK_DELETE_RECORD_CHAT_ONLY, JsonUtil.JK_IMID));
	}

	/**
	 * Same as deleteOnlyChatRecord except for the callback name.
	 */
	public void deleteOnlyUserChatRecord(String[] params) {
		JSONObject p = args(params);
		ChatService.deleteOnlyUserChatRecord(mContext, p.optString(JsonUtil.JK_IMID), getLoginImId(),
				p.optString(JsonUtil.JK_MSGID), deletedOne(IMCallback.CALLBACK_DELETE_RECORD_CHAT_ONLY_USER, JsonUtil.JK_IMID));
	}

	public void deleteChatGroupRecord(String[] params) {
		ChatService.deleteChatGroupRecord(mContext, groupName(args(params)),
				deleted(IMCallback.CALLBACK_DELETE_RECORD_CHAT_GROUP, JsonUtil.JK_GROUPNAME));
	}

	public void deleteOnlyChatGroupRecord(String[] params) {
		JSONObject p = args(params);
		ChatService.deleteOnlyChatGroupRecord(mContext, groupName(p), p.optString(JsonUtil.JK_MSGID),
				deletedOne(IMCallback.CALLBACK_DELETE_RECORD_CHAT_ONLY_GROUP, JsonUtil.JK_GROUPNAME));
	}

	/** Deletes the whole message database of the logged-in user. */
	public void deleteAllRecord(String[] params) {
		// Static call, so it works without a bound service; the answer carries only errorCode.
		ChatService.deleteAllRecord(mContext, new ChatService.CbCallback<Boolean>() {
			@Override
			public void callback(Boolean isSuc) {
				EUExIM.this.callback(IMCallback.CALLBACK_DELETE_RECORD_ALL,
						result(isSuc ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL));
			}
		});
	}

	/** Deletes the cached files; messages stay, marked not downloaded. */
	public void deleteAllIMCache(String[] params) {
		// The cache folder path comes from ChatFileManager, the same one the search answers use.
		ChatService.deleteAllIMCache(mContext, chatPath(), new ChatService.OnDeleteAllIMCacheCallback() {
			@Override
			public void onDeleteAllIMCache(boolean isSuc) {
				callback(IMCallback.CALLBACK_DELETE_ALL_IM_CACHE,
						result(isSuc ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL));
			}
		});
	}

	// ---- revoke ----

	public void revokeChatMessage(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_MESSAGE_REVOKE_CHAT)) {
			// The revoke's result comes later from the service; only the not-logged-in case is
			// answered here.
			mService.revokeChatMessage(p.optString(JsonUtil.JK_IMID), p.optString(JsonUtil.JK_MSGID));
		}
	}

	public void revokeGroupMessage(String[] params) {
		JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_MESSAGE_REVOKE_GROUP)) {
			mService.revokeGroupMessage(groupName(p), p.optString(JsonUtil.JK_MSGID));
		}
	}

	// ---- masks (the privacy list) ----

	/** Masks (isMask true) or unmasks a user (imId) or a room (groupName): their messages stop. */
	public void messageMask(String[] params) {
		final JSONObject p = args(params);
		// groupName wins when both keys are present; a missing isMask is false, so the call then
		// unmasks.
		final String key = p.has(JsonUtil.JK_GROUPNAME) ? JsonUtil.JK_GROUPNAME : JsonUtil.JK_IMID;
		final boolean isMask = p.optBoolean("isMask");
		if (!online(p, IMCallback.CALLBACK_MESSAGEMASK)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = p.optString(key);
				// Runs on the new thread; the answer echoes the id under the same key and the
				// flag.
				boolean isOk = isMask ? mService.addToPrivacyList(id) : mService.deleteFromPrivacyList(id);
				callback(IMCallback.CALLBACK_MESSAGEMASK, result(isOk ? ErrorCode.ERROR_CODE_SUCCESS
						: ErrorCode.ERROR_CODE_FAIL, key, id, "isMask", isMask));
			}
		}).start();
	}

	private void maskList(final String name) {
		// An empty object is passed because only the not-logged-in answer uses it, so its
		// groupName is empty.
		if (!online(new JSONObject(), name)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both list queries read the same privacy list; only the callback name differs, so
				// users and rooms come back together.
				List<String> list = mService.getPrivacyList();
				callback(name, list == null ? result(ErrorCode.ERROR_CODE_FAIL)
						: result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_DATALIST_MASK, JsonUtil.combineMaskListJson(list)));
			}
		}).start();
	}

	public void queryMaskList(String[] params) {
		maskList(IMCallback.CALLBACK_QUERY_MESSAGEMASK);
	}

	public void queryGroupMaskList(String[] params) {
		maskList(IMCallback.CALLBACK_QUERY_MESSAGEMASK_GROUP);
	}

	public void isGroupMessageMask(String[] params) {
		final JSONObject p = args(params);
		if (online(p, IMCallback.CALLBACK_IS_MESSAGEMASK_GROUP)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A null list counts as not masked, and the answer is still success.
					List<String> list = mService.getPrivacyList();
					callback(IMCallback.CALLBACK_IS_MESSAGEMASK_GROUP, result(ErrorCode.ERROR_CODE_SUCCESS,
							JsonUtil.JK_GROUPNAME, groupName(p), "isMask", list != null && list.contains(groupName(p))));
				}
			}).start();
		}
	}

	// ---- blacklist: ChatService drops the messages of these users ----

	/** Adds or removes the user and answers whether the saved list shows the change. */
	private void blackList(String name, String imId, boolean add) {
		BlackPersonDao dao = new BlackPersonDao(mContext);
		Set<String> saved = dao.getBlackPersonInfo();
		// The saved set is copied before changing it, and a missing set starts empty; adding an id
		// already there leaves the set unchanged.
		Set<String> list = saved == null ? new HashSet<String>() : new HashSet<String>(saved);
		if (add) {
			list.add(imId);
		} else {
			list.remove(imId);
		}
		dao.saveBlackPersonInfo(list);
		saved = dao.getBlackPersonInfo();
		// Success means the reread set holds imId after an add or lacks it after a remove.
		// Example: removing bob while the saved set still contains bob gives fail.
		boolean isOk = add == (saved != null && saved.contains(imId));
		callback(name, result(isOk ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL, JsonUtil.JK_IMID, imId));
	}

	public void addToBlackList(String[] params) {
		blackList(IMCallback.CALLBACK_BLACK_LIST_ADD, args(params).optString(JsonUtil.JK_IMID), true);
	}

	public void removeFromBlackList(String[] params) {
		blackList(IMCallback.CALLBACK_BLACK_LIST_REMOVE, args(params).optString(JsonUtil.JK_IMID), false);
	}

	public void getBlackList(String[] params) {
		Set<String> list = new BlackPersonDao(mContext).getBlackPersonInfo();
		// A missing saved set is sent as an empty array.
		callback(IMCallback.CALLBACK_GET_BLACK_LIST, result(ErrorCode.ERROR_CODE_SUCCESS,
				"blackList", new JSONArray(list == null ? new ArrayList<String>() : list)));
	}

	// ---- group do-not-disturb: messages come, notifications do not ----

	/** After a login the server's "notify" rooms become the do-not-disturb list. */
	private void seedNotDisturbRooms() {
		// Asks the server for its "notify" rooms; when the answer is null or has no
		// dontDisturbGroupList array, the current list stays.
		mService.getGroupDisturbOrShield("notify", new ChatService.CbCallback<JSONObject>() {
			@Override
			public void callback(JSONObject json) {
				JSONArray rooms = json == null ? null : json.optJSONArray("dontDisturbGroupList");
				if (rooms != null) {
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < rooms.length(); i++) {
						list.add(rooms.optJSONObject(i).optString(JsonUtil.JK_GROUPNAME));
					}
					// Field and service get the same new list object, keeping them shared as
					// onServiceConnected set them up.
					mNotDisturbRooms = list;
					mService.setNotDisturbRoomList(list);
				}
			}
		});
	}

	public void groupTrouble(String[] params) {
		JSONObject p = args(params);
		if (!online(p, IMCallback.CALLBACK_MESSAGE_NOT_DISTURB_GROUP)) {
			return;
		}
		// A missing isTrouble is false, so the room is removed from the list.
		boolean isTrouble = p.optBoolean("isTrouble");
		if (isTrouble) {
			mService.addNotDisturbRoom(groupName(p));
		} else {
			mService.removeNotDisturbRoom(groupName(p));
		}
		// Always answers success once the service has been called; those service methods return
		// nothing here.
		callback(IMCallback.CALLBACK_MESSAGE_NOT_DISTURB_GROUP, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_GROUPNAME, groupName(p), "isTrouble", isTrouble));
	}

	public void isGroupTrouble(String[] params) {
		JSONObject p = args(params);
		// Answered from the shared local list, so it works without a bound service.
		callback(IMCallback.CALLBACK_IS_MESSAGE_NOT_DISTURB_GROUP, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_GROUPNAME, groupName(p), "isTrouble", mNotDisturbRooms.contains(groupName(p))));
	}

	public void queryGroupTroubleList(String[] params) {
		// The list is copied before the JSON array is built from it.
		callback(IMCallback.CALLBACK_QUERY_MESSAGE_NOT_DISTURB_GROUP, result(ErrorCode.ERROR_CODE_SUCCESS,
				JsonUtil.JK_DATALIST_NO_NOT_DISTURB, new JSONArray(new ArrayList<String>(mNotDisturbRooms))));
	}

	public void queryGroupDontDisturbList(String[] params) {
		if (online(args(params), IMCallback.CALLBACK_QUERY_GROUP_DONT_DISTURB_LIST)) {
			// Unlike the two local queries above, this one asks the server and returns its JSON.
			mService.getGroupDisturbOrShield("notify", answerWith(IMCallback.CALLBACK_QUERY_GROUP_DONT_DISTURB_LIST));
		}
	}

	public void queryGroupShieldList(String[] params) {
		if (online(args(params), IMCallback.CALLBACK_QUERY_GROUP_SHIELD_LIST)) {
			mService.getGroupDisturbOrShield("shield", answerWith(IMCallback.CALLBACK_QUERY_GROUP_SHIELD_LIST));
		}
	}

	/**
	 * Implemented by mSendCallback, which turns each event into a send-status callback; send also
	 * calls onError itself when no service is bound.
	 */
	public interface SendMsgCallback {
		void onSending(String msgId, int progress);

		void onError(String msgId, int errorCode);

		void onComplete(String msgId);
	}

	/**
	 * Implemented by mDownLoaderCallback; downloader calls it directly with 0 when no service is
	 * bound.
	 */
	public interface DownLoaderStatusCallback {
		/** percent: 100 done, 0 failed, otherwise the progress. */
		void onDownLoadStatus(ChatMsg msg, int percent);
	}

	/**
	 * Implemented by mGroupListener; the service calls it for room events, including the groupInfo
	 * answer to getGroupInfo.
	 */
	public interface ChatGroupChangeListener {
		void invited(String room, String actor, String reason);

		void refused(String room, String actor, String reason);

		void onDeleteChatGroup(String room);

		void onChangeGroupRoomName(String receiver, String roomName, String sender);

		void groupInfo(GroupInfoBean info);

		void kicked(String room, String actor, String participantId, String reason);

		void cbRosterStatus(ParticipantStatusBean bean);
	}
}
