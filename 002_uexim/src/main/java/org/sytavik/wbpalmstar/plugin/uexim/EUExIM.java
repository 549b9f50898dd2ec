package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.Constant.IMCallback;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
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

	public static EUExIM mInstance;
	public static boolean isNeedNotify = false;
	public static String HTTP_IP = "";

	private ChatService mService;
	private boolean isBinding = false;
	private final WWidgetData mWidgetData;

	public EUExIM(Context context, EBrowserView view) {
		super(context, view);
		mInstance = this;
		mWidgetData = view.getCurrentWidget();
	}

	/** Calls the page's function with the JSON text as a string. */
	public void jsCallbackJson(String name, String json) {
		onCallback("javascript:if(" + name + "){" + name + "(" + JSONObject.quote(json) + ");}");
	}

	/** Calls the page's function with the JSON as an object. */
	public void jsCallbackJsonObject(String name, String json) {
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
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				json.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static JSONObject args(String[] params) {
		try {
			if (params != null && params.length > 0 && !TextUtils.isEmpty(params[0])) {
				return new JSONObject(params[0]);
			}
		} catch (JSONException e) {
			LogUtils.e(TAG, "bad params: " + params[0]);
		}
		return new JSONObject();
	}

	private String getLoginImId() {
		ChaterInfo info = new ChaterInfoDao(mContext).getChaterInfo();
		return info == null ? "" : info.getImid();
	}

	// ---- session ----

	public void setServerConfig(String[] params) {
		JSONObject p = args(params);
		if (p.has(JsonUtil.JK_XMPP_SERVER_HOST)) {
			IMConfig.setTcpHost(p.optString(JsonUtil.JK_XMPP_SERVER_HOST));
		}
		String httpHost = p.optString(JsonUtil.JK_HTTP_SERVER_HOST);
		if (!TextUtils.isEmpty(httpHost)) {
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
		callback(IMCallback.CALLBACK_SET_SERVICE_CONFIG, result(ErrorCode.ERROR_CODE_SUCCESS));
	}

	public void login(String[] params) {
		JSONObject p = args(params);
		String imId = p.optString(JsonUtil.JK_IMID);
		if (TextUtils.isEmpty(imId)) {
			callback(IMCallback.CALLBACK_LOGIN, result(ErrorCode.ERROR_CODE_ERROR_PARAMS));
			return;
		}
		new ChaterInfoDao(mContext).saveChaterInfo(imId, p.optString(JsonUtil.JK_IMPWD));
		isNeedNotify = true;
		if (p.has(JsonUtil.JK_CUSTOM_IM_CACHEPATH)) {
			ChatFileManager.getInstance(mContext).setCacheDirPath(p.optString(JsonUtil.JK_CUSTOM_IM_CACHEPATH));
		}
		if (p.has(IMConfig.KEY_NOTIFY_TYPE)) {
			int notifyType = p.optInt(IMConfig.KEY_NOTIFY_TYPE);
			mContext.getSharedPreferences(IMConfig.SP_NAME, Context.MODE_PRIVATE).edit()
					.putInt(IMConfig.KEY_NOTIFY_TYPE, notifyType).commit();
			NotificationMgr.getInstance(mContext).setNotifyType(notifyType);
		}
		if (!TextUtils.isEmpty(p.optString(JsonUtil.JK_CUSTOM_SOUND))) {
			new NotifySoundCopyAsyncTask(mContext).execute(p.optString(JsonUtil.JK_CUSTOM_SOUND));
		}
		if (mService != null) {
			mService.performLoginAction();
		} else if (!isBinding) {
			isBinding = true;
			Intent intent = new Intent(mContext, ChatService.class);
			mContext.startService(intent);
			mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinding = false;
			mService = ((ChatService.LocalBinder) binder).getService();
			mService.setCallback(mServiceCallback);
			mService.setSendMsgCallback(mSendCallback);
			mService.setDownLoaderStatusCallback(mDownLoaderCallback);
			mService.setWWidgetData(mWidgetData);
			mService.performLoginAction();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public void logout(String[] params) {
		if (mService == null) {
			callback(IMCallback.CALLBACK_LOGOUT, result(ErrorCode.ERROR_CODE_NOT_LOGIN));
			return;
		}
		mService.logout();
	}

	public void getConnectionStatus(String[] params) {
		callback(IMCallback.CALLBACK_GET_CONNECTION_STATUS,
				result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_STATUS, ChatService.isOnLine() ? 1 : 0));
	}

	public void getIMHostUrl(String[] params) {
		callback(IMCallback.CALLBACK_GET_IM_HOSTURL, result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_URL, IMConfig.IM_URL));
	}

	/** Asks the file agent for the user's privileges, keeps them and applies them. */
	public void getUserPrivilege(String[] params) {
		final HttpWorker worker = new HttpWorker(mContext, mWidgetData, IMConfig.IM_URL + "/im/getUserPrivilege");
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("username", getLoginImId());
		worker.setParams(form);
		worker.setOnWorkerListener(new Worker.OnWorkerListener() {
			@Override
			public void onWorkerFinish(Worker w) {
				PrivilegeManager manager = PrivilegeManager.getIntance(mContext);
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
		new Thread(worker).start();
	}

	private final ChatService.ChatServiceInfoCallback mServiceCallback = new ChatService.ChatServiceInfoCallback() {
		@Override
		public void onLoginCallback(boolean isOk) {
			callback(IMCallback.CALLBACK_LOGIN,
					result(isOk ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL));
			if (isOk) {
				callback(IMCallback.CALLBACK_ON_LINE, result(ErrorCode.ERROR_CODE_SUCCESS));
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
			List<RosterEntry> list = new ArrayList<RosterEntry>();
			list.add(entry);
			callback(IMCallback.CALLBACK_ON_RECEVICE_ROSTER,
					result(ErrorCode.ERROR_CODE_SUCCESS, JsonUtil.JK_DATALIST, JsonUtil.createRosterMsgString(list)));
		}

		@Override
		public void onReceiveMsg(ChatMsg msg) {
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
		final String imId = args(params).optString(JsonUtil.JK_IMID);
		if (mService == null) {
			callback(name, result(ErrorCode.ERROR_CODE_NOT_LOGIN, JsonUtil.JK_IMID, imId));
			return;
		}
		action.run(imId, args(params), new ChatService.CbUserCallback() {
			@Override
			public void result(boolean isOk) {
				callback(name, EUExIM.result(isOk || isQuestion ? ErrorCode.ERROR_CODE_SUCCESS : ErrorCode.ERROR_CODE_FAIL,
						JsonUtil.JK_IMID, imId, JsonUtil.JK_RESULT, isOk));
			}
		});
	}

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
		send(MessageFactory.createSendChatMsgByType(p.optInt(JsonUtil.JK_MSGTYPE, 1)), params[0]);
	}

	/** Fills the message from the call's JSON and hands it to the service by its type. */
	private void send(ChatMsg msg, String json) {
		JsonUtil.parseSendChatMsg(msg, json);
		if (TextUtils.isEmpty(msg.getMsgId())) {
			msg.setMsgId(MessageFactory.randomMsgId());
		}
		if (mService == null) {
			mSendCallback.onError(msg.getMsgId(), ErrorCode.ERROR_CODE_NOT_LOGIN);
			return;
		}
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
			callback(IMCallback.CALLBACK_ON_MSG_SEND_STATUS,
					sendStatus(msgId, JsonUtil.SEND_STATUS_SEND_SUCCESS, 100, ErrorCode.ERROR_CODE_SUCCESS));
		}
	};

	/** Downloads the file of a stored message: {imId, msgId} or {groupName, msgId}. */
	public void downloader(String[] params) {
		JSONObject p = args(params);
		ChatMsg msg;
		if (p.has(JsonUtil.JK_GROUPNAME)) {
			msg = new GroupMsg();
			msg.setReceiver(p.optString(JsonUtil.JK_GROUPNAME));
		} else {
			msg = new ChatMsg();
			msg.setReceiver(p.optString(JsonUtil.JK_IMID));
		}
		msg.setMsgId(p.optString(JsonUtil.JK_MSGID));
		if (mService == null) {
			mDownLoaderCallback.onDownLoadStatus(msg, 0);
			return;
		}
		mService.downloadChatMsg(msg);
	}

	private final DownLoaderStatusCallback mDownLoaderCallback = new DownLoaderStatusCallback() {
		@Override
		public void onDownLoadStatus(ChatMsg msg, int percent) {
			JSONObject json = result(percent == 0 ? ErrorCode.ERROR_CODE_FAIL : ErrorCode.ERROR_CODE_SUCCESS,
					JsonUtil.JK_MSGID, msg.getMsgId(), JsonUtil.JK_STATUS_PERCENT, percent,
					msg instanceof GroupMsg ? JsonUtil.JK_GROUPNAME : JsonUtil.JK_IMID, msg.getReceiver(),
					JsonUtil.JK_FILELOCALPATH, msg.getCachePath() == null ? "" : msg.getCachePath());
			callback(IMCallback.CALLBACK_DOWNLOADER_STATUS, json);
			callback(IMCallback.CALLBACK_DOWNLOADER_STATUS_OLD, json);
		}
	};

	public interface SendMsgCallback {
		void onSending(String msgId, int progress);

		void onError(String msgId, int errorCode);

		void onComplete(String msgId);
	}

	public interface DownLoaderStatusCallback {
		/** percent: 100 done, 0 failed, otherwise the progress. */
		void onDownLoadStatus(ChatMsg msg, int percent);
	}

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
