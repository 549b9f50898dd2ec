/*
 * Keeps one XMPP session alive for the plugin and moves one-to-one and group messages between the
 * app, a local database and the server. Outgoing messages arrive by broadcast or through the
 * public send methods. They are stored, queued in msgList and sent one per MessageWorker on a
 * single-thread pool. Media first passes through a file worker and then an upload worker, whose
 * results come back through onWorkerFinish. Incoming messages reach MyJabberCallback, are filtered
 * and stored, then re-sent as ordered in-package broadcasts that end in ServerMessageReceiver,
 * which calls the bound callback and raises notifications. Login state lives in the static
 * isOnLine flag and in isLogining, which performLoginAction checks before it calls jabber.login.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileMD5Bean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.BaseMsgDbHelper;
import org.sytavik.wbpalmstar.plugin.uexim.dao.BlackPersonDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.MessageAsyncDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber;
import org.sytavik.wbpalmstar.plugin.uexim.im.MyMultiUserChat;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.ChatHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCNotDisturbOrShield;
import org.sytavik.wbpalmstar.plugin.uexim.manager.FileMD5Mgr;
import org.sytavik.wbpalmstar.plugin.uexim.manager.NotificationMgr;
import org.sytavik.wbpalmstar.plugin.uexim.util.HttpUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexim.worker.BaseWorker;
import org.sytavik.wbpalmstar.plugin.uexim.worker.DownloaderWorker;
import org.sytavik.wbpalmstar.plugin.uexim.worker.FileWorker;
import org.sytavik.wbpalmstar.plugin.uexim.worker.PictureWorker;
import org.sytavik.wbpalmstar.plugin.uexim.worker.UploaderWorker;
import org.sytavik.wbpalmstar.plugin.uexim.worker.VoiceWorker;
import org.sytavik.wbpalmstar.plugin.uexim.worker.Worker;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Implements OnWorkerListener so the picture, voice, file, upload and download workers started
 * here report back to this same service instance, and their results re-enter the send and download
 * paths.
 */
public class ChatService extends Service implements Worker.OnWorkerListener{

	/**
	 * Action names for the in-package broadcasts. Both RECEIVE and SEND actions, chat and group,
	 * are in this service's receiver filter. The UPDATE actions go out with a plain sendBroadcast
	 * and are not in that filter.
	 */
	public static final String INTENT_ACTION_MESSAGE_RECEIVE = "com.zywx.xmpp.intent.MESSAGE_RECEIVE";
	public static final String INTENT_ACTION_MESSAGE_SEND = "com.zywx.xmpp.intent.MESSAGE_SEND";
	public static final String INTENT_ACTION_MESSAGE_UPDATE = "com.zywx.xmpp.intent.MESSAGE_UPDATE";
	public static final String INTENT_ACTION_MESSAGE_DELETE = "com.zywx.xmpp.intent.MESSAGE_DELETE";
	
	public static final String INTENT_ACTION_GROUP_MESSAGE_SEND = "com.zywx.xmpp.intent.GROUP_MESSAGE_SEND";
	public static final String INTENT_ACTION_GROUP_MESSAGE_RECEIVE = "com.zywx.xmpp.intent.GROUP_MESSAGE_RECEIVE";
	public static final String INTENT_ACTION_GROUP_MESSAGE_UPDATE = "com.zywx.xmpp.intent.GROUP_MESSAGE_UPDATE";
	public static final String INTENT_ACTION_GROUP_MESSAGE_DELETE = "com.zywx.xmpp.intent.GROUP_MESSAGE_DELETE";
	
	public static final String INTENT_KEY_IMID = "imid";

	/** A signature permission: only apps signed like this one may send to the message receiver. */
	public static final String PERMISSION_MESSAGE = "org.sytavik.wbpalmstar.plugin.uexim.permission.MESSAGE";
	
	public static final String TAG = "ChatService";

	/**
	 * Static, so isOnLine() answers without a bound instance. It is set true only in
	 * onLoginCallback on success. It is cleared on creation, destruction and onOffLine.
	 */
	private static boolean isOnLine = false;
	/**
	 * Pending outgoing messages in FIFO order. Adds and removes lock the list itself, and each
	 * MessageWorker pops exactly one head entry.
	 */
	private LinkedList<ChatMsg> msgList = new LinkedList<ChatMsg>();
	
	private Jabber jabber;
	private ChatServiceInfoCallback callback;
	private ServerMessageReceiver finalMessageReceiver;
	private MyJabberCallback mJabberCallback;
	/**
	 * Sized to one thread, so MessageWorkers run one after another and messages leave in queue
	 * order.
	 */
	private ExecutorService executorService = null;
	/**
	 * Runs the picture, voice and file workers that prepare local files before a message is stored
	 * and queued.
	 */
	private ExecutorService executorServiceFileSend = null;
	/**
	 * Uploads run one at a time; a finished upload calls back into onWorkerFinish.
	 */
	private ExecutorService executorServiceUploader = null;
	private ExecutorService executorServiceDownloader = null;
	/**
	 * Runs sendAndSaveChatMsg tasks one at a time, so messages are inserted and queued in the
	 * order the send methods were called.
	 */
	private ExecutorService executorServiceDao = null;
	
	private ChatFileManager chatFileManager;
	private EUExIM.SendMsgCallback mSendCallback;
	private EUExIM.DownLoaderStatusCallback downLoaderStatusCallback;
	private WWidgetData mCurWData;
	
    /**
     * True from the moment performLoginAction commits to a login until onLoginCallback runs. While
     * it is set, a second login cannot start.
     */
    private boolean isLogining = false;  
    private IBinder iBinder = new LocalBinder();
    /**
     * Room ids whose incoming messages are broadcast with isNeedAlarm false. The synchronized
     * wrapper matters because add and remove can run on a caller's thread while the broadcast loop
     * reads the list on another.
     */
    private List<String> notDisturbChatGroupList = Collections.synchronizedList(new ArrayList<String>());

	// 锁屏时退出登录
	private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				logout();
			}
		}
	};
	
	@Override
	public IBinder onBind( Intent intent) {
		LogUtils.o(" onBind isOnLine ===>" + isOnLine);
		if(!isOnLine){
			performLoginAction();
		}
		return iBinder;
	}

	@Override
	public void onCreate() {
		isOnLine = false;
		jabber = new Jabber();
		
		// Receivers are registered before any executor exists. A broadcast that arrives in between
		// would reach requestSendChatMsg while the executors are still null.
		registerReceiver();

		chatFileManager = ChatFileManager.getInstance( getBaseContext());
		executorService = Executors.newFixedThreadPool(1);
		executorServiceFileSend = Executors.newSingleThreadExecutor();
		executorServiceUploader = Executors.newSingleThreadExecutor();
		executorServiceDownloader = Executors.newSingleThreadExecutor();
		executorServiceDao = Executors.newSingleThreadExecutor();
		
		mJabberCallback = new MyJabberCallback();
	}

	/**
	 * The message receiver is registered with PERMISSION_MESSAGE as the broadcaster permission.
	 * Connectivity changes share the same filter, so network up and down events also reach
	 * ServerMessageReceiver.
	 */
	private void registerReceiver() {
		// 注册自定义的广播接收器
		IntentFilter filter = new IntentFilter(INTENT_ACTION_MESSAGE_RECEIVE);
		filter.addAction(INTENT_ACTION_MESSAGE_SEND);
		
		filter.addAction(INTENT_ACTION_GROUP_MESSAGE_SEND);
		filter.addAction(INTENT_ACTION_GROUP_MESSAGE_RECEIVE);
		
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		finalMessageReceiver = new ServerMessageReceiver();
		registerReceiver(finalMessageReceiver, filter, PERMISSION_MESSAGE, null);
		
		IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver, mScreenOffFilter);
	}

	
	@Override
	public void onDestroy() {
		LogUtils.o("  Service onDestroy");
		super.onDestroy();
		unregisterReceiver(finalMessageReceiver);
		unregisterReceiver(mScreenOffReceiver);
		jabber.logout( callback,isOnLine);
		isOnLine = false;

		executorService.shutdown();
		executorServiceFileSend.shutdown();
		executorServiceUploader.shutdown();
		executorServiceDownloader.shutdown();
		executorServiceDao.shutdown();
	}
	
	public static boolean isOnLine(){
		return isOnLine;
	}
	
	public void setCallback( ChatServiceInfoCallback callback){
		this.callback = callback;
	}
	
	/**
	 * Ignores null so an earlier widget is kept. downloadMessageFile reads mCurWData.m_appId
	 * without a check, so a widget must be set before any download.
	 */
	public void setWWidgetData (WWidgetData widgetData) {
		if (widgetData != null) {
			mCurWData = widgetData;
		}
	}

	public void setDownLoaderStatusCallback(EUExIM.DownLoaderStatusCallback downLoaderStatusCallback) {
		this.downLoaderStatusCallback = downLoaderStatusCallback;
	}
	
	/**
	 * Wraps the caller's list instead of copying it, so the service and the caller share its
	 * contents. A null list throws inside synchronizedList; the catch then keeps the previous
	 * list.
	 */
	public void setNotDisturbRoomList(List<String> list){
		try{
			notDisturbChatGroupList = Collections.synchronizedList(list);
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Duplicates are kept, and removeNotDisturbRoom drops one occurrence per call. A room added
	 * twice needs two removals before its alarms return.
	 */
	public void addNotDisturbRoom(String roomId){
		try{
			notDisturbChatGroupList.add(roomId);
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	public void removeNotDisturbRoom(String roomId){
		try{
			notDisturbChatGroupList.remove(roomId);
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the stored user through ChaterInfoDao on every call and returns null when no user is
	 * stored. Many paths below call it several times per message.
	 */
	private String getLoginImId(){
		ChaterInfoDao chaterDao = new ChaterInfoDao( getApplicationContext());
		ChaterInfo chaterInfo = chaterDao.getChaterInfo();
		if(chaterInfo != null){
			return chaterInfo.getImid();
		}
		return null;
	}
	
	/**
	 * Starts a login only when notifications are enabled, the service is offline, no login is
	 * running, the network is up and a user is stored. When already online and idle, it instead
	 * replays a successful onLoginCallback. That rejoins rooms and drains msgList without
	 * reconnecting.
	 */
	public void performLoginAction(){
		LogUtils.o("isLogging ===> " + isLogining + " isNeedNotify ==> " + EUExIM.isNeedNotify + " isOnLine ==> " + isOnLine);
		if( EUExIM.isNeedNotify && !isOnLine && !isLogining){
			if(IMUtility.isNetworkAvailable(getBaseContext())){
				BDebug.i( TAG, "preformLoginAction()-->");
				ChaterInfoDao chaterDao = new ChaterInfoDao( getApplicationContext());
				ChaterInfo chaterInfo =  chaterDao.getChaterInfo();
				if ( chaterInfo != null) {
					// Set before the privilege check, so the early-return path also goes through
					// onLoginCallback, which clears it again.
					isLogining = true;
					if(mJabberCallback == null){
						mJabberCallback = new MyJabberCallback();
					}
					PrivilegeManager privilegeMgr = PrivilegeManager.getInstance(getApplicationContext());
					if( ! privilegeMgr.isEnableLogin()){
						LogUtils.o("PrivilegeManager disable Login ");
						mJabberCallback.onLoginCallback( false);
						return;
					}
					String loginName =  chaterInfo.getImid();
					MessageAsyncDao messageDao =  new MessageAsyncDao(getApplicationContext());
					// Resume point for offline messages: the last sync time saved for this user,
					// or the last logout time when none was saved (0). saveReceiveChatMsg advances
					// the sync time with each received message.
					long messageAsyncTime = messageDao.getMessageAsyncTime(loginName);
					if( 0 == messageAsyncTime){
						messageAsyncTime = chaterDao.getLogoutTime(loginName);
					}
					jabber.login(loginName, chaterInfo.getPwd(), IMConfig.SERVER_IP, IMConfig.SERVER_PORT, messageAsyncTime, mJabberCallback);
				}
			}
		}else if(isOnLine && mJabberCallback != null && !isLogining){
			if(IMUtility.isNetworkAvailable(getBaseContext())){
				mJabberCallback.onLoginCallback( true);
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.o("onStartCommand isOnLine ===>" + isOnLine + "  EUExIM.mInstance" + EUExIM.mInstance);
		if(!isOnLine && EUExIM.mInstance != null){
			performLoginAction();
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	/**
	 * Queues the message, then sends at once when online or starts a login when offline;
	 * onLoginCallback drains the queue after a successful login. Returns false only when offline
	 * with no network, and in that case this request's entry is taken back off the queue.
	 */
	private boolean requestSendChatMsg(final ChatMsg chatMsg) {
		boolean bRet = true;
		synchronized (msgList) {
			msgList.addLast(chatMsg);
			BDebug.i(TAG, "msg  addToQueue: " + chatMsg.getContent());
		}
		// Online: one MessageWorker per call. It takes whatever is at the head of the queue, which
		// need not be this message.
		if (isOnLine) {
			executorService.execute(new MessageWorker());
		} else {
			if (IMUtility.isNetworkAvailable(getBaseContext())) {
				LogUtils.o(" requestSendChatMsg isOnLine ===>" + isOnLine);
				// Offline with network: the message stays queued, and onLoginCallback schedules
				// one worker per queued entry once connected.
				performLoginAction();
			} else {
				synchronized (msgList) {
					// The entry was just appended, so taking the last occurrence removes this
					// request's entry and leaves any equal message queued earlier in place.
					msgList.removeLastOccurrence(chatMsg);
				}
				bRet = false;
			}
		}
		return bRet;
	}
	
	/**
	 * Sends at most one message per run. If more workers were scheduled than messages remain, the
	 * extra runs find an empty queue and do nothing.
	 */
	private class MessageWorker implements Runnable {

		@Override
		public void run() {
			BDebug.i(TAG, " isOnline:------------->" + isOnLine);
			ChatMsg msg = null;
			synchronized (msgList) {
				if (msgList.size() > 0) {
					msg = msgList.removeFirst();
				}
			}
			if (msg != null) {
				// The GroupMsg test must come first. Group messages travel as ChatMsg through
				// requestSendChatMsg, so without it every group message would take the one-to-one
				// path.
				if(msg instanceof GroupMsg){
					sendChatGroupMsg((GroupMsg) msg);
				} else{
					sendUserMsg(msg);
				}
			}
		}
	}

	/**
	 * Marks the message as sending in memory, in the room's table and through the send callback,
	 * then dispatches by type. Text-like types are sent inline, media types go to upload, and
	 * rename notices (type 8) are not sent. Uploaded messages leave here without a send: the
	 * uploader reports to onWorkerFinish, which calls sendFileMsg with the resulting file key.
	 */
	private void sendChatGroupMsg ( GroupMsg msg ) {
		// 检查消息内容是否正确，根据消息类型，判断数据是否合法
		if (!msg.isBasicCorrect()) {
			return;
		}

		// The DAO is keyed by the receiver, which for a group message is the room id; the same key
		// is used when these messages are received.
		final GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), msg.getReceiver());
		msg.setSendState(JsonUtil.SEND_STATUS_SENDING);
		groupMsgDao.updateGroupMsgSendStateById(msg.getMsgId(), JsonUtil.SEND_STATUS_SENDING);
		sendMsgCallbackSending(msg.getMsgId(), 0);

		JSONObject json = JsonUtil.createSendGroupMessageBodyJson(msg);
		String sendContent;
		try {
			switch (msg.getType()) {
			// Types 1 and 11 carry their body in the content field and need no upload.
			case 1:
			case 11:
				json.put("content", msg.getContent());
				sendContent = json.toString();
				sendGroupData(msg, sendContent, groupMsgDao);
				break;
			case 4: // 地理位置短的没有srcPath本地路径
				// Without a source image, a short location is sent inline with an empty file URL.
				// With an image, the break below is not reached and control falls through into the
				// upload cases.
				if(TextUtils.isEmpty(msg.getSrcPath())){
					msg.setFileKey("");
					json.put("fileName", msg.getContent());
					json.put("fileUrl", "");
					json.put("longitude", msg.getLongitude());
					json.put("latitude", msg.getLatitude());
					sendContent = json.toString();
					sendGroupData(msg, sendContent, groupMsgDao);
					break;
				}
			case 2:
			case 3:
			case 7:
				if(EUExIM.HTTP_IP.endsWith("http://")){
					EUExIM.HTTP_IP = IMConfig.HTTP_IP;
				}
				String uploadUrl = EUExIM.HTTP_IP + "/wowImAgent/im/FileUpload";
				if(!TextUtils.isEmpty(IMConfig.IM_URL)){
					uploadUrl = IMConfig.IM_URL + "/im/FileUpload";
				}
				// The upload URL is stored on the message. onWorkerFinish records it with the file
				// MD5, and the cache match below compares against it.
				msg.setUploadUrl(uploadUrl);

				// Types 4 and 3 always upload. Only the remaining upload types, 2 and 7, may reuse
				// an earlier upload of the same file found by MD5.
				if(4 == msg.getType() || 3 == msg.getType()){

				}else{
					// 先判断是否已经存在该文件的上传信息，不存在则走正常上传逻辑
					FileMD5Bean fileMd5Bean = FileMD5Mgr.getInstance().getFileInfoByMD5(msg.getFileMD5());
					// 过滤掉上传地址不同的问题
					if(fileMd5Bean != null
							&& 1 == fileMd5Bean.getUploadState()
							&& !TextUtils.isEmpty(fileMd5Bean.getFileKey())
							&& uploadUrl.equals(fileMd5Bean.getUploadPath())){
						// 时间判断，超过一周重新上传
						long uploadTime = fileMd5Bean.getUploadTime();
						// The reuse window is 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still
						// fits in an int. A match uploaded 8 days ago fails this test and the file
						// is uploaded again. A match inside the window skips the uploader and
						// sends straight away with the cached key.
						if(System.currentTimeMillis() - uploadTime < 7 * 24 * 3600 * 1000){
							msg.setFileKey(fileMd5Bean.getFileKey());
							sendFileMsg(msg);
							return;
						}
					}
				}
				// The uploader gets the widget data and this service as its listener. If the pool
				// has been shut down, nothing is submitted and no further callback follows for
				// this message.
				UploaderWorker upWork = new UploaderWorker( getApplicationContext(), msg, mCurWData);
				upWork.setOnWorkerListener(this);
				if (!executorServiceUploader.isShutdown()) {
					executorServiceUploader.execute(upWork);
				}
				break;
			case 8:// 群改名通知，不发送
				break;
			default:// 未知消息类型，直接发送
				sendContent = json.toString();
				sendGroupData(msg, sendContent, groupMsgDao);
				break;
			}
		} catch (JSONException e) {
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FAIL);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends through jabber.sendRoomMsg. When the result arrives it reports success or failure,
	 * stores the final state with the file key, and rewrites the room's conversation-list entry
	 * with this message as the newest. The DAOs are created up front because the callback may run
	 * later on another thread.
	 */
	private void sendGroupData( final GroupMsg msg, String sendContent, final GroupMsgDao groupMsgDao) {
		final ChatGroupDao chatGroupDao = new ChatGroupDao(getApplicationContext());
		jabber.sendRoomMsg( msg.getReceiver(), msg.getMsgId(),  sendContent, getLoginImId(), new Jabber.DefaultJabberCallback() {

			@Override
			public void onSendFileFinished(boolean isOK) {
				if (isOK) {
					sendMsgCallbackComplete(msg.getMsgId());
					msg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
				} else {
					if (mSendCallback != null) {
						mSendCallback.onError(msg.getMsgId(), ErrorCode.ERROR_CODE_FAIL);
					}
					msg.setSendState(JsonUtil.SEND_STATUS_SEND_FAIL);
				}
				groupMsgDao.updateGroupMsgStateAndserverUrlById(msg.getMsgId(), msg.getSendState(), msg.getFileKey());

				// The boolean in this position is the read flag, as deleteOnlyChatGroupRecord
				// shows. Passing true keeps the room entry marked read for a message this account
				// sent.
				chatGroupDao.addChatGroup(msg.getReceiver(), msg.getRoomName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), msg.getCreateTime(), msg.getType(), true, msg.getSender());

			}
		});
	}
	
	/**
	 * Same dispatch as sendChatGroupMsg, with two differences: there is no case for type 8, so it
	 * falls into default and is sent as plain JSON, and any exception in the switch, not only JSON
	 * errors, reports ERROR_CODE_FAIL.
	 */
	private void sendUserMsg( final ChatMsg msg) {
		// 检查消息内容是否正确，根据消息类型，判断数据是否合法		
		if (!msg.isBasicCorrect()) {
			return;
		}
		sendMsgCallbackSending(msg.getMsgId(), 0);
		
		final ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(), msg.getReceiver());
		msgDao.updateChatMsgSendStateById(msg.getMsgId(), JsonUtil.SEND_STATUS_SENDING);
		msg.setSendState(JsonUtil.SEND_STATUS_SENDING);
		// Built only after the state is set to sending, in case the JSON body includes the send
		// state.
		JSONObject json = JsonUtil.createSendChatMessageBodyJson(msg);
		String sendContent;
		try {
			switch (msg.getType()) {
			case 1:
			case 11:
				json.put("content", msg.getContent());
				sendContent = json.toString();
				sendData(msg, sendContent, msgDao);
				break;
			case 4:
				if(TextUtils.isEmpty(msg.getSrcPath())){// 地理位置发送短的
					msg.setFileKey("");
					json.put("fileName", msg.getContent());
					json.put("fileUrl", "");
					json.put("longitude", msg.getLongitude());
					json.put("latitude", msg.getLatitude());
					sendContent = json.toString();
					sendData(msg, sendContent, msgDao);
					break;
				}
			case 2:
			case 3:
			case 7:
				if(EUExIM.HTTP_IP.endsWith("http://")){
					EUExIM.HTTP_IP = IMConfig.HTTP_IP;
				}
				String uploadUrl = EUExIM.HTTP_IP + "/wowImAgent/im/FileUpload";
				if(!TextUtils.isEmpty(IMConfig.IM_URL)){
					uploadUrl = IMConfig.IM_URL + "/im/FileUpload";
				}
				msg.setUploadUrl(uploadUrl);
				if(4 == msg.getType() || 3 == msg.getType()){

				}else{
					// 先判断是否已经存在该文件的上传信息，不存在则走正常上传逻辑
					FileMD5Bean fileMd5Bean = FileMD5Mgr.getInstance().getFileInfoByMD5(msg.getFileMD5());
					// 过滤掉上传地址不同的问题
					if(fileMd5Bean != null
							&& 1 == fileMd5Bean.getUploadState()
							&& !TextUtils.isEmpty(fileMd5Bean.getFileKey())
							&& uploadUrl.equals(fileMd5Bean.getUploadPath())){
						// 时间判断，超过一周重新上传
						long uploadTime = fileMd5Bean.getUploadTime();
						// The same 604,800,000 ms window as the group path. Within it, the cached
						// file key lets sendFileMsg go out without a new upload.
						if(System.currentTimeMillis() - uploadTime < 7 * 24 * 3600 * 1000){
							msg.setFileKey(fileMd5Bean.getFileKey());
							sendFileMsg(msg);
							return;
						}
					}
				}
				UploaderWorker upWork = new UploaderWorker( getApplicationContext(), msg, mCurWData);
				upWork.setOnWorkerListener(this);
				if (!executorServiceUploader.isShutdown()){
					executorServiceUploader.execute(upWork);
				}
				break;
			default:
				sendContent = json.toString();
				sendData(msg, sendContent, msgDao);
				break;
			}
		} catch (Exception e) {
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FAIL);
			e.printStackTrace();
		}
	}
	
	/**
	 * One-to-one counterpart of sendGroupData. Here the conversation entry's time is the moment
	 * the result arrives, not the message's creation time. Its last sender is the login id for
	 * outgoing messages and the partner otherwise.
	 */
	private void sendData( final ChatMsg msg, String sendContent, final ChatMsgDao msgDao) {
		final ChatUserDao chatUserDao = new ChatUserDao(getApplicationContext());
		jabber.sendData( msg.getReceiver(),  sendContent, msg.getMsgId(), new Jabber.DefaultJabberCallback() {
			@Override
			public void onSendFileFinished(boolean isOK) {
				LogUtils.i("djf-onSendFileFinished", "type = " + msg.getType() + ",isOk=" + isOK);
				if (isOK) {
					sendMsgCallbackComplete(msg.getMsgId());
					msg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
				} else {
					if (mSendCallback != null) {
						mSendCallback.onError(msg.getMsgId(), ErrorCode.ERROR_CODE_FAIL);
					}
					msg.setSendState(JsonUtil.SEND_STATUS_SEND_FAIL);
				}
				LogUtils.i("djf-onSendFileFinished", "sendState = " + msg.getSendState());
				msgDao.updateChatMsgStateAndserverUrlById( msg.getMsgId(), msg.getSendState(), msg.getFileKey());

				chatUserDao.addChatUser(msg.getReceiver(), msg.getChatName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), System.currentTimeMillis(), msg.getType(), true, msg.isSendMsg() ? getLoginImId() : msg.getReceiver());
			}
		});
	}

	/**
	 * Stores an incoming one-to-one message and returns whether it should be broadcast. For
	 * received messages the receiver field holds the conversation partner. When it equals the
	 * login id, this account was the sender, and toJid names the real partner. Such own messages
	 * update an existing row or are inserted, while others are always inserted.
	 */
	private boolean saveReceiveChatMsg(ChatMsg msg, String toJid) {
		boolean bRet = false;
		MessageAsyncDao messageDao =  new MessageAsyncDao(getApplicationContext());
		// The sync time advances before any storage step, even if the insert below fails.
		// performLoginAction later reads it as the resume point for this user.
		messageDao.saveMessageAsyncTime(getLoginImId(), msg.getCreateTime());
		ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(), msg.getReceiver());
		ChatUserDao chatUserDao = new ChatUserDao( getBaseContext());
		if (msg.getReceiver().equals(getLoginImId())) {// comes from myself
			LogUtils.i("uexIM_ChatService", "chat update createTime");
			// When toJid is also the login id (a message to oneself), the conversation stays filed
			// under the login id.
			if (!toJid.equals(getLoginImId())) {
				msgDao = new ChatMsgDao(getApplicationContext(), toJid);
				msg.setReceiver(toJid);
			}
			// Own messages are stored as already read and played, and as sent successfully,
			// whatever the incoming packet said.
			msg.setMsgStatus(2);
			msg.setVoiceStatus(2);
			msg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
			msg.setSendMsg(true);
			boolean bHave = false;
			// Type -1 replaces the stored row by id, and -1 from the DAO means no row matched.
			// Other types only refresh the send time. In both cases a miss falls through to an
			// insert.
			if( -1 == msg.getType()){
				bHave =  -1 != msgDao.updateChatMsgById(msg);
			}else{
				bHave = msgDao.updateChatMsgSendTimeById(msg.getMsgId(), msg.getCreateTime());
			}
			if( ! bHave){
				msgDao.addMsgRecord(msg);
			}
			// The conversation entry is rewritten only when this message is the newest one stored.
			// An older echo arriving late therefore does not replace the list preview.
			List<ChatMsg> list = msgDao.getRecentChatMsgList(1);
			ChatMsg chatItem = null;
			if ( list == null || list.size() == 0) {
				
			} else {
				chatItem = list.get(0);
			}
			boolean isLastMsg = msg.equals(chatItem);
			if( isLastMsg){
			chatUserDao.addChatUser(msg.getReceiver(), msg.getChatName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), msg.getCreateTime(), msg.getType(), true, msg.isSendMsg() ? getLoginImId() : msg.getReceiver());
			}
			
			// Broadcast only for a newly inserted row or a type -1 message. An echo that just
			// refreshed an existing row's time returns false and stays silent.
			bRet = ! bHave || -1 == msg.getType();
		} else {
			// A null id means the insert failed, and nothing is broadcast.
			String msgId = msgDao.addMsgRecord(msg);
			if (msgId != null) {
				// Type -1 from others updates the entry only when it is the newest stored message,
				// and then recounts unread messages from the table. Other types always rewrite the
				// entry as unread.
				if( -1 == msg.getType()){
					List<ChatMsg> list = msgDao.getRecentChatMsgList(1);
					ChatMsg chatItem = null;
					if ( list == null || list.size() == 0) {
						
					} else {
						chatItem = list.get(0);
					}
					boolean isLastMsg = msg.equals(chatItem);
					if( isLastMsg){
					chatUserDao.addChatUser(msg.getReceiver(), msg.getChatName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), msg.getCreateTime(), msg.getType(), false, msg.isSendMsg() ? getLoginImId() : msg.getReceiver());
					}
					int unReadCount = msgDao.getUnreadMsgCount();
					chatUserDao.updateChatUserUnreadCount(msg.getReceiver(), unReadCount);
				}else{
					chatUserDao.addChatUser(msg.getReceiver(), msg.getChatName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), msg.getCreateTime(), msg.getType(), false, msg.isSendMsg() ? getLoginImId() : msg.getReceiver());
				}
				bRet = true;
			} else {
				bRet = false;
			}
		}
		return bRet;
	}
	
	/**
	 * setPackage keeps the broadcast inside this app. finalMessageReceiver is named as the result
	 * receiver, so it gets the broadcast after all ordered receivers; its handler ignores the
	 * non-ordered case.
	 */
	private void sendReceiveMsgBroadCast( ChatMsg chatMsg){
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_MESSAGE_RECEIVE);
		intent.setPackage(getPackageName());
		intent.putExtra("message", chatMsg);
		sendOrderedBroadcast(intent, null, finalMessageReceiver, null,  0, null, null);// 下一接收者处理
	}
	
	/**
	 * Group counterpart of saveReceiveChatMsg. Own messages are detected by sender rather than
	 * receiver, and no key swap is needed because the receiver is always the room. The sync time
	 * is saved under the room id, which joinChatGroup reads for that room.
	 */
	private boolean saveReceivedGroupMsg(GroupMsg msg) {
		boolean bRet = false;
		MessageAsyncDao messageDao =  new MessageAsyncDao(getApplicationContext());
		messageDao.saveMessageAsyncTime(msg.getReceiver(), msg.getCreateTime());
		GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), msg.getReceiver());
		ChatGroupDao chatGroupDao = new ChatGroupDao( getBaseContext());
		if (msg.getSender().equals(getLoginImId())) {// comes from myself
			LogUtils.i("uexIM_ChatService", "update createTime");
			msg.setMsgStatus(2);
			msg.setVoiceStatus(2);
			msg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
			msg.setSendMsg(true);
			boolean bHave = false;

			if( -1 == msg.getType()){
				bHave =  -1 != groupMsgDao.updateGroupMsgById(msg);
			}else{
				bHave = groupMsgDao.updateGroupMsgSendTimeById(msg.getMsgId(), msg.getCreateTime());
			}
			
			if( ! bHave){
				groupMsgDao.addGroupMsg(msg);
			}
			List<GroupMsg> list = groupMsgDao.getRecentGroupMsgList(1);
			GroupMsg chatGroupMsg = null;
			if ( list == null || list.size() == 0) {
				
			} else {
				chatGroupMsg = list.get(0);
			}
			boolean isLastMsg = msg.equals(chatGroupMsg);
			if( isLastMsg){
			chatGroupDao.addChatGroup(msg.getReceiver(), msg.getRoomName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), msg.getCreateTime(), msg.getType(), true, msg.getSender());
			}
			// Same rule as the one-to-one path: new rows and type -1 messages are broadcast, and
			// refreshed echoes are not.
			bRet = ! bHave || -1 == msg.getType();
		} else {
			String msgId = groupMsgDao.addGroupMsg(msg);
			if (msgId != null) {
				if( -1 == msg.getType()){
					List<GroupMsg> list = groupMsgDao.getRecentGroupMsgList(1);
					GroupMsg chatItem = null;
					if ( list == null || list.size() == 0) {
						
					} else {
						chatItem = list.get(0);
					}
					boolean isLastMsg = msg.equals(chatItem);
					if( isLastMsg){
					chatGroupDao.addChatGroup(msg.getReceiver(), msg.getRoomName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), msg.getCreateTime(), msg.getType(), false, msg.getSender());
					}
					int unReadCount = groupMsgDao.getUnreadMsgCount();
					chatGroupDao.updateChatGroupUnreadCount(msg.getReceiver(), unReadCount);
				}else{
					chatGroupDao.addChatGroup(msg.getReceiver(), msg.getRoomName(), MessageFactory.getLatestMsgDescByType(msg), msg.getExtraInfo(), msg.getCreateTime(), msg.getType(), false, msg.getSender());
				}
				bRet = true;
			} else {
				bRet = false;
			}
		}
		return bRet;
	}
	
	private void sendReceiveGroupMsgBroadCast( GroupMsg groupMsg){
		// Do-not-disturb only clears isNeedAlarm; the message is still broadcast.
		boolean isNeedAlarm = true;
		// Iterating a synchronizedList requires locking the list itself; add and remove lock the
		// same wrapper object.
		synchronized (notDisturbChatGroupList) {
			for(String id : notDisturbChatGroupList){
				if(groupMsg.getReceiver().equals(id)){
					isNeedAlarm = false;
					break;
				}
			}
		}
		
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_GROUP_MESSAGE_RECEIVE);
		intent.setPackage(getPackageName());
		intent.putExtra("message", groupMsg);
		intent.putExtra("isNeedAlarm", isNeedAlarm);
		sendOrderedBroadcast(intent, null, finalMessageReceiver, null,  0, null, null);// 下一接收者处理
	}
	
	/**
	 * A plain, unordered broadcast. This action is not in ServerMessageReceiver's filter, so other
	 * receivers in the package handle it.
	 */
	private void sendUpdateMsgStatusBroadCast( ChatMsg chatMsg){
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_MESSAGE_UPDATE);
		intent.putExtra("message", chatMsg);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);// 下一接收者处理
	}
	
	private void sendUpdateGroupMsgStatusBroadCast( GroupMsg groupMsg){
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_GROUP_MESSAGE_UPDATE);
		intent.putExtra("message", groupMsg);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);// 下一接收者处理
	}
	
	
	/**
	 * Turns Jabber connection and message events into service state, storage and broadcasts. It is
	 * also the callback that invite() passes to jabber.
	 */
	private class MyJabberCallback extends Jabber.DefaultJabberCallback{


		@Override
		public void onLoginCallback(boolean isOk) {
			isLogining = false;
			if (isOk) {
				isOnLine = true;
			}
			if( callback != null){
				callback.onLoginCallback( isOk);
			}
			LogUtils.o("onLoginCallback() result:" + isOk);
			if( isOnLine){
				try {
					// Joined rooms come from the server first. Only when that returns null does
					// the code fall back to the locally recorded joins. In that case, any room the
					// server reports as missing is removed from the join table, the conversation
					// list and its message table.
					Iterator<DiscoverItems.Item> rooms = MyMultiUserChat.getAllJoinedRooms(IMTool.getConnection(), IMTool.getConnection().getUser());
					if (rooms != null) {
						while (rooms.hasNext()) {
							DiscoverItems.Item room = rooms.next();
							String roomJID = room.getEntityID();
							// Each room is joined on its own thread through joinChatGroup, with
							// isFirst true and no callback.
							joinChatGroup(StringUtils.parseName(roomJID), true, null);
						}
					}else{
						GroupJoinDao groupJoin = new GroupJoinDao(getBaseContext());
						List<String> allJoinedGroup = groupJoin.getAllJoinedGroup();
						joinChatGroup(allJoinedGroup,true, new Jabber.DefaultJabberCallback(){
							@Override
							public void noRoom(String roomJID) {
								GroupJoinDao groupJoin = new GroupJoinDao(getBaseContext());
								groupJoin.deleteJoinInfo(roomJID);
								
								ChatGroupDao chatGroupDao = new ChatGroupDao(getBaseContext());
								chatGroupDao.deleteChatGroupByImGroupID(roomJID);
								
								GroupMsgDao groupMsgDao = new GroupMsgDao(getBaseContext(), roomJID);
								groupMsgDao.deleteAllGroupMsg();
							}
						});
					}
				} catch (Exception e) {
					LogUtils.e(TAG, e.getMessage());
				}
				// One worker per message queued at this moment; each worker pops one head entry.
				// Example: 3 queued messages get 3 workers, which send them in order on the single
				// message thread.
				int count = msgList.size();
				for (int i = 0; i < count; i++) {
					executorService.execute(new MessageWorker());
				}
			} else {
				LogUtils.i(TAG, "onLoginCallback : isOnLine " + isOnLine);
			}
		}


		@Override
		public void onOffLine(boolean isUserAction) {
			BDebug.i(TAG, "onOffLine()--->");
			isOnLine = false;
			jabber.clearMultiChatUser();
			if (callback != null) {
				callback.onOffLine();
			}
			if( !isUserAction){
				LogUtils.o("掉线，从新登陆  onOffLine isOnLine ===>" + isOnLine);
				performLoginAction();
			}
		}
		
		@Override
		public void onConflictOffline() {
			callback.onConflictOffline();
		}
		
		@Override
		public void onReceiveMessage( ChatMsg msg, String to) {
			if( isInBlackList(msg.getReceiver())){
				return;
			}
			if ( ! isEnableAcceptMessage(msg.getType())){
				return;
			}
			if (saveReceiveChatMsg( msg, to)) {
				sendReceiveMsgBroadCast(msg);
			}
		}


		@Override
		public void jabberReceiveInviteCallback( String room,
				String from, String reason) {

		}

		@Override
		public void jabberReceiveMUCMessage(GroupMsg groupMsg) {
			if (groupMsg.getSender() == null || groupMsg.getSender().length() == 0){
				return;
			}
			if ( ! isEnableAcceptMessage(groupMsg.getType())){
				return;
			}
			if (TextUtils.isEmpty(groupMsg.getReceiver()) ) {
				LogUtils.e(TAG, "parseGroupMsg error!!!!!!!!!!!!");
				return;
			}
			if (saveReceivedGroupMsg(groupMsg)) {
				sendReceiveGroupMsgBroadCast(groupMsg);
			}
		}

		@Override
		public void jabberRefuseInviteCallback( String room,
				String actor, String reason) {
			
		}
		
		@Override
		public void jabberKickedCallback( String room,
				String actor, String reason) {
		}


		@Override
		public void jabberRosterStatus(RosterEntry entry) {
			callback.onReceiveRoster( entry);
		}
	}
	
	
	/**
	 * Handles connectivity changes and the in-package message actions. isFirst stays true until
	 * the first notification of any kind. Until then a delayed message can still notify;
	 * afterwards delayed messages are silent. Example: with no notification yet since service
	 * start, five delayed offline messages raise one notification, for the first.
	 */
	private class ServerMessageReceiver extends BroadcastReceiver {
		private boolean isFirst = true;
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
			String action = intent.getAction();
			// An available network starts a login. Losing it logs out on a background thread,
			// which also saves the logout time.
			if ( ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ) {
				ConnectivityManager connMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    Log.i(TAG,"NetWork active!!!");
                    performLoginAction();
                } else {
                    Log.i(TAG,"NetWork discontented!!!");
                    logout();
                }
			} else {
					// 只处理本应用发出的广播
					String packageName = intent.getPackage();
					String pThis = getPackageName();
					// getPackage() returns what the sender set with setPackage. A broadcast
					// without it yields null here and is only logged.
					if (!pThis.equals(packageName)) {
						Log.i(TAG, "Receiver come form " + packageName + ",but this is " + pThis);
					} else if (INTENT_ACTION_MESSAGE_RECEIVE.equals(action)) {
						ChatMsg msg = intent.getParcelableExtra("message");
						BDebug.d(TAG, "FinalMessage onReceiveUserMsg:" + msg.getContent() + " order:" + isOrderedBroadcast());
						if(!isOrderedBroadcast()){// 检测是否为有序广播
							return;
						}

						// The bound client hears every received message, including this account's
						// own. Notifications skip messages this account sent.
						if (callback != null) {
							callback.onReceiveMsg( msg);
						}
						if( msg.isSendMsg()){
							return;
						}
						if (!msg.isDelayMessage() || isFirst) {
							isFirst = false;
							NotificationMgr.getInstance(getApplicationContext()).performNotifyMsgAction(msg, getApplicationContext());
						}
						
					} else if (INTENT_ACTION_MESSAGE_SEND.equals(action)) {
						ChatMsg msg = intent.getParcelableExtra("message");
						// Unlike sendAndSaveChatMsg, this path does not store the message first,
						// and it ignores the offline result of requestSendChatMsg.
						requestSendChatMsg(msg);
					} else if (INTENT_ACTION_GROUP_MESSAGE_SEND.equals(action)) {
						GroupMsg groupMsg = intent.getParcelableExtra("message");
						requestSendChatMsg(groupMsg);
					} else if (INTENT_ACTION_GROUP_MESSAGE_RECEIVE.equals(action)) {
						GroupMsg groupMsg = intent.getParcelableExtra("message");
						// A missing extra defaults to true, so the message raises an alarm unless
						// told otherwise.
						boolean isNeedAlarm = intent.getBooleanExtra("isNeedAlarm", true);
						BDebug.d(TAG, "FinalMessage onReceiveGroupMsg:" + groupMsg.getContent() + " order:" + isOrderedBroadcast());
						if(!isOrderedBroadcast()){
							return;
						}

						if (callback != null) {
							callback.onReceiveGroupMsg( groupMsg);
						}
						// Group notifications are also skipped for rooms marked do-not-disturb,
						// carried in from sendReceiveGroupMsgBroadCast.
						if(groupMsg.isSendMsg() || !isNeedAlarm){
							return;
						}
						if (!groupMsg.isDelayMessage() || isFirst) {
							isFirst = false;
							NotificationMgr.getInstance(getApplicationContext()).performNotifyMsgAction(groupMsg, getApplicationContext());
						}
					}
			}
			
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs on a fresh thread so the caller, such as a receiver on the main thread, returns at
	 * once. The saved logout time becomes the next login's resume point when no sync time exists.
	 */
	public void logout() {
		new Thread(){

			@Override
			public void run() {
				jabber.logout( callback,isOnLine);
				ChaterInfoDao chaterDao = new ChaterInfoDao(getApplicationContext());
				chaterDao.saveLogoutTime(getLoginImId());		
			}
			
		}.start();
	}
	
	/**
	 * Set through setCallback. This class calls its login, offline, conflict, roster, message and
	 * group-message methods directly, and also passes it to jabber.logout.
	 */
	public interface ChatServiceInfoCallback {
		public void onLoginCallback( boolean isOk);
		public void onLogoutCallback();
		public void onOffLineMsgChanged( String imId, int type, int count);
		public void onOffLine();
		public void onConflictOffline();
		public void onOffLineGroupMsgChanged( String groupImId, int count);
		public void onReceiveRoster( RosterEntry entry);
		public void onReceiveMsg( ChatMsg msg);
		public void onReceiveGroupMsg( GroupMsg msg);
	}
	
	/**
	 * Returned from onBind so an in-process client gets the service object and can call its public
	 * methods directly.
	 */
	public class LocalBinder extends Binder{
		public ChatService getService(){
			return ChatService.this;
		}
	}


	public interface OnDeleteChatRecordCallback{
		public void onDeleteChatRecord( String imId, boolean isSuc);
	}
	
	/**
	 * Removes the conversation entry and every message for one partner on a new thread. It reports
	 * true unconditionally, since neither DAO call returns a result here.
	 */
	public static void deleteChatRecord( final Context context, final String imid, final OnDeleteChatRecordCallback callback){
		new Thread(){
			public void run() {
				ChatUserDao chatUserDao = new ChatUserDao(context);
				chatUserDao.deleteChatUserByImID(imid);
				ChatMsgDao chatMsgDao = new ChatMsgDao(context, imid);
				chatMsgDao.deleteAllMsgRecords();
				
				if( null != callback){
					callback.onDeleteChatRecord(imid, true);
				}
			};
		}.start();
	}
	
	public interface OnDeleteOnlyChatRecordCallback{
		public void onDeleteOnlyChatRecord( String imId, String msgId, boolean isSuc);
	}
	

	
	/**
	 * Deletes one message. On success it rebuilds the list entry from the newest remaining
	 * message, or removes the entry when none remains. Read state comes from msgStatus, where 1
	 * counts as unread. Example: newest remaining status 1 gives isRead false. The unread count is
	 * then recomputed from the table.
	 */
	public static void deleteOnlyUserChatRecord( final Context context, final String imId, final String loginUserJid, final String msgId, final OnDeleteOnlyChatRecordCallback callback){
		new Thread(){
			public void run() {
				ChatMsgDao chatMsg = new ChatMsgDao(context, imId);
				boolean bDeleteSuc = chatMsg.deleteRecordById(msgId);
				ChatUserDao chatUserDao = new ChatUserDao(context);
				if( bDeleteSuc){
					List<ChatMsg> list = chatMsg.getRecentChatMsgList(1);
					if ( list == null || list.size() == 0) {
						chatUserDao.deleteChatUserByImID( imId);
					} else {
						ChatMsg chatItem = list.get(0);
						boolean isRead = 1 != chatItem.getMsgStatus();
						chatUserDao.addChatUser(imId, chatItem.getChatName(), MessageFactory.getLatestMsgDescByType(chatItem), chatItem.getExtraInfo(), chatItem.getCreateTime(), chatItem.getType(), isRead, chatItem.isSendMsg() ? loginUserJid : chatItem.getReceiver());
						int unReadCount = chatMsg.getUnreadMsgCount();
						chatUserDao.updateChatUserUnreadCount(imId, unReadCount);
					}
				}
				if( null != callback){
					callback.onDeleteOnlyChatRecord(imId, msgId, bDeleteSuc);
				}
			};
		}.start();
	}
	
	/**
	 * Group counterpart of deleteChatRecord, with the same unconditional true result.
	 */
	public static void deleteChatGroupRecord( final Context context, final String imGroupId, final OnDeleteChatRecordCallback callback){
		new Thread(){
			public void run() {
				ChatGroupDao chatGroupDao = new ChatGroupDao(context);
				chatGroupDao.deleteChatGroupByImGroupID(imGroupId);
				GroupMsgDao groupMsgDao = new GroupMsgDao(context, imGroupId);
				groupMsgDao.deleteAllGroupMsg();
				
				if( null != callback){
					callback.onDeleteChatRecord(imGroupId, true);
				}
			};
		}.start();
	}
	
	/**
	 * Deletes the whole message database file. A false result still counts as success when the
	 * file does not exist, for example when it was never created. An exception leaves the result
	 * false.
	 */
	public static void deleteAllRecord( final Context context, final CbCallback<Boolean> callback){
		new Thread(){
			public void run() {
				boolean bSuc = false;
				try{
					bSuc = context.deleteDatabase(BaseMsgDbHelper.getMyDatabaseName(context));
					if( ! bSuc){
						File createFile = context.getDatabasePath(BaseMsgDbHelper.getMyDatabaseName(context));
						if( ! createFile.exists()){
							bSuc = true;
						}
					}
				}catch( Exception e){
					e.printStackTrace();
				}
				if( null != callback){
					callback.callback(bSuc);
				}
			};
		}.start();
	}
	
	public interface OnDeleteAllIMCacheCallback{
		public void onDeleteAllIMCache( final boolean isSuc);
	}
	/**
	 * 清除
	 * @param context
	 * @param path
	 * @param callback
	 */
	public static void deleteAllIMCache( final Context context, final String path, final OnDeleteAllIMCacheCallback callback){
		// Deletes every file under path, marks the file state of all stored messages through a
		// ChatMsgDao opened with the key "deleteFile", and resets ChatFileManager. Any exception
		// along the way gives false.
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				boolean bSuc = false;
				try{
					IMUtility.deleteAllFiles( new File( path));
					ChatMsgDao userDao = new ChatMsgDao( context, "deleteFile");
					userDao.updateAllMsgFileState();
					ChatFileManager.getInstance( context.getApplicationContext()).reSet();
					bSuc =  true;
				}catch( Exception e){
					e.printStackTrace();
				}
			
				if( null != callback){
					callback.onDeleteAllIMCache( bSuc);
				}
			}
		}).start();
	}
	
	public interface CbCallback<T>{
		public void callback( T obj);
	}
	
	public interface CbUserCallback{
		public void result( boolean isOk);
	}
	
	public interface CbGetUserCallback{
		public void result( Collection<RosterEntry> entries);
	}
	
	
	/**
	 * Loads the full block set on each call. A null set means nobody is blocked.
	 */
	private boolean isInBlackList( String jid){
		boolean bRet = false;
		BlackPersonDao pDao = new BlackPersonDao( getApplicationContext());
		Set<String> list = pDao.getBlackPersonInfo();
		if( null != list){
			if( list.contains(jid)){
				bRet = true;
			}
		}
		return bRet;
	}
	
	// ************************************interface****************************

	public void createChatGroup( String imGroupId, String desc, Jabber.DefaultJabberCallback callback){
		// Gives jabber the newest local message time for the room before creating it. When
		// offline, the callback hears failure at once and nothing is sent.
		if( isOnLine){
			GroupMsgDao groupMsgDao = new GroupMsgDao( getApplicationContext(), imGroupId);
			List<GroupMsg> list = groupMsgDao.getRecentGroupMsgList(1);
			if( null != list && 1 == list.size()){
				GroupMsg msg = list.get(0);
				jabber.setLastMsgTime(msg.getCreateTime());
			}
			jabber.createRoom(imGroupId, null, desc, getLoginImId(), callback);
		}else{
			if( null != callback){
				callback.jabberRoomCreationCallback(imGroupId, false);
			}
		}
	}
	
	public void destroyChatGroup( String imGroupId, Jabber.DefaultJabberCallback callback){
		if( isOnLine){
			jabber.destroyRoom(imGroupId,null, callback);
		}else{
			if( null != callback){
				callback.jabberDestroyRoomCallback(imGroupId, false);
			}
		}
	}
	
	/**
	 * Runs on its own thread and checks isOnLine at run time, not at call time. The resume time is
	 * the room's saved sync time, else its newest stored message's time, else the user's last
	 * logout time. Example: no sync record but a stored message created at T gives T.
	 */
	public void joinChatGroup( final String imGroupId, final boolean isFirst, final Jabber.DefaultJabberCallback callback){
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				BDebug.e( TAG, "joinChatGroup()--->" + imGroupId);
				if( isOnLine){
					MessageAsyncDao messageDao =  new MessageAsyncDao(getApplicationContext());
					long messageAsyncTime = messageDao.getMessageAsyncTime(imGroupId);
					if(0 == messageAsyncTime){
						GroupMsgDao groupMsgDao = new GroupMsgDao( getApplicationContext(), imGroupId);
						List<GroupMsg> list = groupMsgDao.getRecentGroupMsgList(1);
						if( null != list && 1 == list.size()){
							GroupMsg msg = list.get(0);
							messageAsyncTime = msg.getCreateTime();
						}else{
							ChaterInfoDao chaterDao= new ChaterInfoDao( getApplicationContext());
							messageAsyncTime = chaterDao.getLogoutTime(getLoginImId());
						}
					}

					jabber.setLastMsgTime(messageAsyncTime);
					jabber.joinRoom(getLoginImId(),imGroupId, null, callback, isFirst, messageAsyncTime);
				}else{
					if( null != callback){
						callback.jabberJoinRoomCallback(imGroupId, false);
					}
				}
			}
		}).start();
	}
	
	/**
	 * When offline this does nothing and calls no callback, unlike the single-room version. Each
	 * room then gets its own thread.
	 */
	public void joinChatGroup( List<String> ids, final boolean isFirst, final Jabber.DefaultJabberCallback callback){
		if(isOnLine){
			for(String roomName : ids){
				joinChatGroup( roomName, isFirst, callback);
			}
		}
	}
	
	public void leaveChatGroup( String imGroupId, Jabber.DefaultJabberCallback callback){
		BDebug.e( TAG, "leaveChatGroup()--->" + imGroupId);
		if( isOnLine){
			jabber.leaveRoom( imGroupId, getLoginImId(), callback);
		}else{
			if( null != callback){
				callback.jabberLeaveRoomCallback(imGroupId, false);
			}
		}
	}
	
	/**
	 * Offline calls report failure to the callback immediately instead of reaching jabber.
	 */
	public void kickFromChatGroup( String imGroupId, String imNickName, String reason,Jabber.DefaultJabberCallback callback){
		BDebug.e( TAG, "leaveChatGroup()--->" + imGroupId + " nickname:" + imNickName);
		if( isOnLine){
			jabber.kick( imNickName, reason, imGroupId, callback);
		}else{
			if( null != callback){
				callback.jabberKickCallback(imGroupId, false);
			}
		}
	}
	
	/**
	 * These pass-through methods return false, or an empty or null value, when no Jabber instance
	 * exists; otherwise jabber's own result.
	 */
	public boolean changeSubject( String imGroupId, String subject){
		if( null != jabber){
			return jabber.changeSubject(imGroupId, subject);
		}
		return false;
	}
	
	public String getSubject( String imGroupId){
		if( null != jabber){
			return jabber.getSubject(imGroupId);
		}
		return "";
	}
	
	/**                                  
	 * 
	 * @return 是否改名成功，不是发送结果
	 */
	public boolean changeGroupRoomName( String imGroupId, String roomName){
		if( null != jabber){
			return jabber.changeGroupRoomName(imGroupId, roomName);
		}
		return false;
	}
	/**
	 * 
	 * @param imGroupId
	 * @param roomName
	 * @return 是否发送成功，不是改名结果
	 */
	public boolean changeGroupRoomNameByAllNotifySend( String imGroupId, String roomName){
		// Sends a type 8 message to the whole room. true means only that jabber exists and the
		// send was made. A JSON error still sends whatever fields were set. Type 8 is skipped on
		// the normal send path and dropped when history is parsed.
		boolean bRet = false;
		if( null != jabber){
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("msgType", 8);
				jsonData.put("groupName", roomName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			jabber.sendRoomMsg(imGroupId, jsonData.toString());
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * 修改群成员角色
	 * 
	 * @param groupImId
	 * @param occupantImId
	 * @param role
	 * @param reason
	 * @return
	 */
	public boolean changeGroupOccupantRole(String groupImId, String occupantImId, String role, String reason){
		if( null != jabber){
			return jabber.changeGroupOccupantRole(groupImId, occupantImId, role, reason);
		}
		return false;
	}
	
	/**
	 * 修改群成员从属关系
	 * 
	 * @param groupImId
	 * @param occupantImId
	 * @param affiliation
	 * @param reason
	 * @return
	 */
	public boolean changeGroupOccupantAffiliation(String groupImId, String occupantImId, String affiliation, String reason) {
		if( null != jabber){
			return jabber.changeGroupOccupantAffiliation(groupImId, occupantImId, affiliation, reason);
		}
		return false;
	}
	
	
	
	public boolean changeNickName( String imGroupId, String nickName){
		if( null != jabber){
			return jabber.changeNickName(imGroupId, nickName);
		}
		return false;
	}
	
	/**
	 * Text needs no file step, so it is stored and queued directly on the DAO thread.
	 */
	public void sendMsgText( ChatMsg msg) {
		sendAndSaveChatMsg(msg);
	}
	
	public void setSendMsgCallback( EUExIM.SendMsgCallback cb) {
		mSendCallback = cb;
	}
	
	public void setGroupCallback(EUExIM.ChatGroupChangeListener listener){
		if(jabber != null){
			jabber.setGroupCallback(listener);
		}
	}
	
	/**
	 * 原文件不等于缓存文件时，生成新的缓存图片文件
	 */
	public void sendMsgImage(final ChatMsg msg) {
		// A null srcPath throws from the File constructor before any callback is made.
		final File sourceFile = new File(msg.getSrcPath());
		if (null == sourceFile || !sourceFile.exists() || !sourceFile.isFile()) {
			Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show();
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_NOT_FOUND);
			return;
		}
		// 检查文件大小是否已超过限制
		long imageSize = sourceFile.length();
		// The size is recorded before the limit check, so a rejected message still carries its
		// size.
		msg.setFileSize(imageSize);
		PrivilegeManager privilegeMgr = PrivilegeManager.getInstance(getApplicationContext());
		if( privilegeMgr.isLimitFileSize(imageSize)){
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_TOO_LARGE);
			return;
		}

		File cacheFile = chatFileManager.createSpecificateFile(sourceFile.getName());
		// If the source already is the cache file at that name, it is reused. Otherwise a new
		// random photo file in the cache is used. The thumbnail name follows the cache file's
		// name.
		if (!sourceFile.equals(cacheFile)) {
			cacheFile = chatFileManager.createRandomPhotoFile();
		}
		msg.setCachePath(cacheFile.getAbsolutePath());
		File thumbnailFile = chatFileManager.createThumbnailPicFile(cacheFile.getName());
		msg.setThumbnailPath(thumbnailFile.getAbsolutePath());
		msg.setContent(cacheFile.getName());
		// Initialized before the worker runs, since the later upload step reads
		// FileMD5Mgr.getInstance().
		FileMD5Mgr.initialize(getApplicationContext());
		PictureWorker pictureWorker = new PictureWorker( msg);
		pictureWorker.setOnWorkerListener(this);
		if (!executorServiceFileSend.isShutdown()) {
			executorServiceFileSend.execute(pictureWorker);
		}
	}
	
	public void sendMsgLocation( final ChatMsg msg){
		// Without an image, the location goes straight to store-and-queue and is sent inline by
		// the short location branch.
		if(TextUtils.isEmpty(msg.getSrcPath())){// 无位置图片发送短的地理位置信息
			sendAndSaveChatMsg(msg);
			return;
		}
		final File sourceFile = new File(msg.getSrcPath());
		if (null == sourceFile || !sourceFile.exists() || !sourceFile.isFile()) {
			Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show();
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_NOT_FOUND);
			return;
		}
		// 检查文件大小是否已超过限制
		long imageSize = sourceFile.length();
		msg.setFileSize(imageSize);
		PrivilegeManager privilegeMgr = PrivilegeManager.getInstance(getApplicationContext());
		if( privilegeMgr.isLimitFileSize(imageSize)){
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_TOO_LARGE);
			return;
		}

		File cacheFile = chatFileManager.createSpecificateFile(sourceFile.getName());
		if (!sourceFile.equals(cacheFile)) {
			// The random location file is named from the message's coordinates, not from the
			// source file.
			cacheFile = chatFileManager.createRandomLocationFile(msg.getLongitude(), msg.getLatitude());
		}
		msg.setCachePath(cacheFile.getAbsolutePath());
		File thumbnailFile = chatFileManager.createThumbnailPicFile(cacheFile.getName());
		msg.setThumbnailPath(thumbnailFile.getAbsolutePath());
		msg.setContent(cacheFile.getName());
		FileMD5Mgr.initialize(getApplicationContext());
		PictureWorker pictureWorker = new PictureWorker( msg);
		pictureWorker.setOnWorkerListener(this);
		if (!executorServiceFileSend.isShutdown()) {
			executorServiceFileSend.execute(pictureWorker);
		}
	}
	
	/**
	 * Voice messages get no thumbnail and no MD5 initialization. Type 3 also always uploads,
	 * without the MD5 reuse check.
	 */
	public void sendMsgVoice( final ChatMsg msg) {

		final File sourceFile = new File(msg.getSrcPath());
		if (null == sourceFile || !sourceFile.exists() || !sourceFile.isFile()) {
			Toast.makeText(this, "录音文件不存在", Toast.LENGTH_SHORT).show();
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_NOT_FOUND);
			return;
		}
		// 检查文件大小是否已超过限制
		long voiceSize = sourceFile.length();
		msg.setFileSize(voiceSize);
		PrivilegeManager privilegeMgr = PrivilegeManager.getInstance(getApplicationContext());
		if( privilegeMgr.isLimitFileSize(voiceSize)){
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_TOO_LARGE);
			return;
		}
		File voiceFile = chatFileManager.createSpecificateFile(sourceFile.getName());
		if (!sourceFile.equals(voiceFile)) {
			// The random voice file is named from the recording's duration.
			voiceFile = chatFileManager.createRandomVoiceFile(msg.getDuration());
		}
		msg.setCachePath(voiceFile.getAbsolutePath());
		msg.setContent(voiceFile.getName());
		VoiceWorker worker = new VoiceWorker(msg);
		worker.setOnWorkerListener(this);
		if (!executorServiceFileSend.isShutdown()) {
			executorServiceFileSend.execute(worker);
		}
	}

	/**
	 * Files always keep the source's name in the cache. The original name is also stored as the
	 * file name for the JSON body.
	 */
	public void sendMsgFile( final ChatMsg msg) {
		final File sourceFile = new File(msg.getSrcPath());
		if (null == sourceFile || !sourceFile.exists() || !sourceFile.isFile()) {
			Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_NOT_FOUND);
			return;
		}
		// 检查文件大小是否已超过限制
		long length = sourceFile.length();
		msg.setFileSize(length);
		PrivilegeManager privilegeMgr = PrivilegeManager.getInstance(getApplicationContext());
		if( privilegeMgr.isLimitFileSize(length)){
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FILE_TOO_LARGE);
			return;
		}
		msg.setFileName(sourceFile.getName());
		File cacheFile = chatFileManager.createSpecificateFile(sourceFile.getName());
		msg.setCachePath(cacheFile.getAbsolutePath());
		msg.setContent(cacheFile.getName());
		FileMD5Mgr.initialize(getApplicationContext());
		FileWorker fileWorker = new FileWorker( msg);
		fileWorker.setOnWorkerListener(this);
		if (!executorServiceFileSend.isShutdown()) {
			executorServiceFileSend.execute(fileWorker);
		}
	}

	public void sendMsgTypeEleven( final ChatMsg msg) {

		sendAndSaveChatMsg(msg);
	}

	/**
	 * Stores first, then queues, on the DAO thread. An insert with no id reports ERROR_CODE_FAIL;
	 * offline with no network reports ERROR_CODE_OFFLINE. If the DAO pool is shut down, the task
	 * is dropped without any callback.
	 */
	private void sendAndSaveChatMsg(final ChatMsg msg) {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				boolean msgSaveState = false;
				if(msg instanceof GroupMsg){
					GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), msg.getReceiver());
					msgSaveState = groupMsgDao.addGroupMsg((GroupMsg)msg) != null;
				}else{
					ChatMsgDao chatMsgDao = new ChatMsgDao(getApplicationContext(), msg.getReceiver());
					msgSaveState = chatMsgDao.addMsgRecord(msg)!= null;
				}
				if (msgSaveState) {
					if (requestSendChatMsg(msg)) {
						sendMsgCallbackSending(msg.getMsgId(), 0);
					} else {
						sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_OFFLINE);
					}
				} else {
					sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FAIL);
				}
			}
		};
		if(!executorServiceDao.isShutdown()){
			executorServiceDao.execute( task);
		}
	}
	
	/**
	 * Group counterpart of deleteOnlyUserChatRecord. The rebuilt room entry takes the newest
	 * remaining message's own sender.
	 */
	public static void deleteOnlyChatGroupRecord(final Context context,final String groupName,
			final String msgId, final OnDeleteOnlyChatRecordCallback callback) {
		new Thread() {
			public void run() {
				GroupMsgDao groupMsg = new GroupMsgDao(context, groupName);
				boolean bDeleteSuc = groupMsg.deleteRecordById(msgId);
				ChatGroupDao chatGroupDao = new ChatGroupDao(context);
				if (bDeleteSuc) {
					List<GroupMsg> list = groupMsg
							.getRecentGroupMsgList(1);
					if (list == null || list.size() == 0) {
						chatGroupDao.deleteChatGroupByImGroupID(groupName);
					} else {
						GroupMsg chatItem = list.get(0);
						boolean isRead = 1 != chatItem
						.getMsgStatus();
						chatGroupDao.addChatGroup(groupName, chatItem
								.getRoomName(), MessageFactory.getLatestMsgDescByType(chatItem), chatItem.getExtraInfo(), chatItem.getCreateTime(),
								chatItem.getType(), isRead, chatItem.getSender());
						int unReadCount = groupMsg.getUnreadMsgCount();
						chatGroupDao.updateChatGroupUnreadCount(groupName,
								unReadCount);
					}
				}
				if (null != callback) {
					callback.onDeleteOnlyChatRecord(groupName, msgId,
							bDeleteSuc);
				}
			};
		}.start();
	}
	
	public void invite( String groupName, List<String> imId, String reason){
		if( null != jabber){
			// mJabberCallback receives the invite results.
			jabber.invite(imId, reason, groupName, mJabberCallback);
		}
	}
	
	public void refuse( String groupName, String imId, String reason){
		if( null != jabber){
			jabber.declineInvitation(groupName, imId, reason);
		}
	}
	
	public void getGroupInfo( String imGroupId){
		if( null != jabber){
			jabber.getGroupInfo(imGroupId);
		}
	}
	
	public boolean addToPrivacyList( String imUserId ){
		if( null != jabber){
			return jabber.addToPrivacyList(imUserId);
		}
		return false;
	}
	
	public boolean deleteFromPrivacyList( String imUserId ){
		if( null != jabber){
			return jabber.deleteFromPrivacyList(imUserId);
		}
		return false;
	}
	
	public List<String> getPrivacyList(){
		if( null != jabber){
			return jabber.getPrivacyList();
		}
		return null;
	}
	
	/**
	 * The callback is called on every path without a null check, so it must not be null. Any
	 * exception reports false.
	 */
	public void addUser( final String userName, final String nickName, final String show, final CbUserCallback callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
				try{
					if( null != jabber){
						boolean bRet = jabber.addUser(userName, nickName, show);
						callback.result(bRet);
						return;
					}
				}catch( Exception e){
					e.printStackTrace();
				}
				callback.result(false);
			}
		}).start();
	}

	/**
	 * Reports true whenever removeUser returns without throwing, since it gives no result of its
	 * own.
	 */
	public void removeUser( final String userName, final CbUserCallback callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
				try{
					if( null != jabber){
						jabber.removeUser(userName);
						callback.result(true);
						return;
					}
				}catch( Exception e){
					e.printStackTrace();
				}
				callback.result(false);
			}
		}).start();
	}
	
	public void getUser( final CbGetUserCallback callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
				try{
					if( null != jabber){
						callback.result( jabber.getAllEntries());
						return;
					}
				}catch( Exception e){
					e.printStackTrace();
				}
				callback.result(null);
			}
		}).start();
	}
	
	public void containsRoster( final String userName, final CbUserCallback callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
				try{
					if( null != jabber){
						// Counts only roster entries whose subscription type is both.
						callback.result( jabber.containsRoster( userName, RosterPacket.ItemType.both));
						return;
					}
				}catch( Exception e){
					e.printStackTrace();
				}
				callback.result(false);
			}
		}).start();
	}
	
	/**
	 * Type 3 is gated by the voice privilege and type 7 by the file privilege. Every other type is
	 * accepted.
	 */
	private boolean isEnableAcceptMessage( int type){
		switch (type) {
		case 3:
			if( !PrivilegeManager.getInstance(getApplicationContext()).isEnableAcceptVoice()){
				LogUtils.i( TAG,"PrivilegeManager disable AcceptVoice");
				return false;
			}
			break;
			
		case 7:
			if( !PrivilegeManager.getInstance(getApplicationContext()).isEnableAcceptFile()){
				LogUtils.i( TAG,"PrivilegeManager disable AcceptFile");
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void revokeChatMessage(final String imJid, final String revokeId){
		new Thread( new Runnable() {
			@Override
			public void run() {
				// Stays 1 when the revoke call throws. The result reaches script code only while
				// the plugin instance exists.
				int errorCode = 1;
				try {
					errorCode = jabber.revokeChatMessage(revokeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (EUExIM.mInstance != null){
					try{
						JSONObject json = new JSONObject();
						json.put("errorCode",errorCode);
						json.put("imId",imJid);
						json.put("msgId",revokeId);
						EUExIM.mInstance.jsCallbackJsonObject("uexIM.cbRevokeChatMessage", json.toString());
					}catch ( Exception e){
						LogUtils.e(TAG,e.getMessage());
					}
				}
			}
		}).start();
	}

	public void revokeGroupMessage(final String roomJid, final String revokeId){
		new Thread( new Runnable() {
			@Override
			public void run() {
				int errorCode = 1;
				try {
					errorCode = jabber.revokeGroupMessage(roomJid,revokeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (EUExIM.mInstance != null){
					try{
						JSONObject json = new JSONObject();
						json.put("errorCode",errorCode);
						json.put("groupName",roomJid);
						json.put("msgId",revokeId);
						EUExIM.mInstance.jsCallbackJsonObject("uexIM.cbRevokeGroupMessage", json.toString());
					}catch ( Exception e){
						LogUtils.e(TAG,e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * A negative timeForward means now. Server items are parsed and stored by parseGroupBody, then
	 * the list is replaced by a database read of 10 messages older than forward. The server
	 * history reaches the callback through that storage step.
	 */
	public void getGroupHistoryMessage(final String roomJid, final long timeForward){
		new Thread(new Runnable() {
			@Override
			public void run() {
				long forward = timeForward;
				if (forward < 0){
					forward = System.currentTimeMillis();
				}
				MUCHistoryMessage historyIq =  jabber.getGroupHistoryMessage(roomJid,forward);
				List<GroupMsg> groupMsgList = new ArrayList<>(20);
				if (historyIq != null) {
					Iterator<MUCHistoryMessage.Item> iterator = historyIq.getItems();
					while (iterator.hasNext()){
						MUCHistoryMessage.Item item = iterator.next();
						String sender = StringUtils.parseName(item.getFrom());
						// Rebuilds From as the history IQ's From, then '/', then the sender's bare
						// local name, before the item is parsed as a room message.
						item.setFrom(historyIq.getFrom() + "/" + sender);
						GroupMsg newMsg =parseGroupBody( item);
						if (newMsg != null){
							groupMsgList.add(newMsg);
						}
					}
				}
				GroupMsgDao groupChatDao = new GroupMsgDao(getApplicationContext(),roomJid);
				groupMsgList = groupChatDao.getRecentGroupMsgList(forward, 10);
				String basePath = chatFileManager.getChatPath();
				JSONArray jsonArray = JsonUtil.combineChatGroupListJson(groupMsgList, basePath, roomJid);
				JSONObject json = new JSONObject();
				try {
					json.put("dataList", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LogUtils.i(TAG, "getGroupHistoryMessage getChatGroupList->count:" + jsonArray.length());
				EUExIM.mInstance.jsCallbackJson("uexIM.cbGetGroupChatList",json.toString());
			}
		}).start();
	}

	public void getChatHistoryMessage(final String imJid, final long timeForward){
		new Thread(new Runnable() {
			@Override
			public void run() {
				long forward = timeForward;
				if (forward < 0){
					forward = System.currentTimeMillis();
				}
				// A failed history request is only logged; the reply still comes from whatever the
				// local table holds.
				List<ChatMsg> chatMsgList = new ArrayList<>(20);
				try{
					ChatHistoryMessage historyIq = (ChatHistoryMessage) jabber.getChatHistoryMessage(imJid,forward);
					if (historyIq != null) {
						Iterator<ChatHistoryMessage.Item> iterator = historyIq.getItems();
						while (iterator.hasNext()){
							ChatHistoryMessage.Item item = iterator.next();
							ChatMsg newMsg =parseChatBody( item);
							if (newMsg != null){
								chatMsgList.add(newMsg);
							}
						}
					}
				}catch ( Exception e){
					LogUtils.e(TAG,e.getMessage());
				}
				ChatMsgDao chatMsgDao = new ChatMsgDao(getApplicationContext(),imJid);
				chatMsgList = chatMsgDao.getRecentChatMsgList(forward,10);
				String basePath = chatFileManager.getChatPath();
				JSONArray jsonArray = JsonUtil.combineChatListJson(chatMsgList, imJid, getLoginImId(), basePath);
				JSONObject json = new JSONObject();
				try {
					json.put("dataList", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LogUtils.i(TAG, "getChatHistoryMessage getChatList->count:" + jsonArray.length());
				EUExIM.mInstance.jsCallbackJson("uexIM.cbGetChatList",json.toString());
			}
		}).start();
	}

	/**
	 * Parses and stores one history item. Rename notices (type 8), empty senders and blocked types
	 * give null. Kept messages are marked read and sent, and own messages use the same
	 * update-or-insert rule as saveReceivedGroupMsg. Unlike that method, it touches neither the
	 * conversation list nor the sync time.
	 */
	private GroupMsg parseGroupBody( Message message){
		GroupMsg chatGroupMsg = MessageFactory.parseGroupMsg( message);
		if (chatGroupMsg == null) {
			LogUtils.e(TAG, "parseGroupMsg error!!!!!!!!!!!!");
			return null;
		}
		if (8 == chatGroupMsg.getType()){
			return null;
		}

		if (chatGroupMsg.getSender() == null || chatGroupMsg.getSender().length() == 0){
			return null;
		}
		if ( ! isEnableAcceptMessage(chatGroupMsg.getType())){
			return null;
		}

		chatGroupMsg.setMsgStatus(2);
		chatGroupMsg.setVoiceStatus(2);
		chatGroupMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
		GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), chatGroupMsg.getReceiver());
		if (chatGroupMsg.getSender().equals(getLoginImId())) {
			LogUtils.i("uexIM_ChatService", "from myself");
			chatGroupMsg.setSendMsg(true);
			boolean bHave = false;
			if( -1 == chatGroupMsg.getType()){
				bHave =  -1 != groupMsgDao.updateGroupMsgById(chatGroupMsg);
			}else{
				bHave = groupMsgDao.updateGroupMsgSendTimeById(chatGroupMsg.getMsgId(), chatGroupMsg.getCreateTime());
			}
			if( ! bHave){
				LogUtils.i("uexIM_ChatService", "not have , add new message");
				groupMsgDao.addGroupMsg(chatGroupMsg);
			}
		} else{
			groupMsgDao.addGroupMsg(chatGroupMsg);
		}
		return chatGroupMsg;
	}

	/**
	 * One-to-one counterpart of parseGroupBody. The To address supplies the real partner when the
	 * receiver field equals the login id.
	 */
	private ChatMsg parseChatBody( Message message){
		String toName = StringUtils.parseName(message.getTo());
		ChatMsg chatMsg = MessageFactory.parseChatMsg( message);
		if (chatMsg == null) {
			LogUtils.e(TAG, "parseChatBody error!!!!!!!!!!!!");
			return null;
		}
		if( isInBlackList(chatMsg.getReceiver())){
			return null;
		}
		if ( ! isEnableAcceptMessage(chatMsg.getType())){
			return null;
		}
		chatMsg.setMsgStatus(2);
		chatMsg.setVoiceStatus(2);
		chatMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
		ChatMsgDao chatMsgDao = new ChatMsgDao(getApplicationContext(), chatMsg.getReceiver());
		if (chatMsg.getReceiver().equals(getLoginImId())) {
			LogUtils.i("uexIM_ChatService", "from myself");
			if (!toName.equals(getLoginImId())) {
				chatMsgDao = new ChatMsgDao(getApplicationContext(), toName);
				chatMsg.setReceiver(toName);
			}
			chatMsg.setSendMsg(true);
			boolean bHave = false;
			if( -1 == chatMsg.getType()){
				bHave =  -1 != chatMsgDao.updateChatMsgById(chatMsg);
			}else{
				bHave = chatMsgDao.updateChatMsgSendTimeById(chatMsg.getMsgId(), chatMsg.getCreateTime());
			}
			if( ! bHave){
				LogUtils.i("uexIM_ChatService", "not have , add new message");
				chatMsgDao.addMsgRecord(chatMsg);
			}
		} else{
			chatMsgDao.addMsgRecord(chatMsg);
		}
		return chatMsg;
	}



	/*****************接收和发送*********************************************/

	private void sendFileMsg(ChatMsg msg){
		try {
			if(msg instanceof GroupMsg){
				GroupMsg groupMsg = (GroupMsg)msg;
				JSONObject json = JsonUtil.createSendGroupMessageBodyJson(groupMsg);
				json.put("fileName", msg.getContent());
				json.put("fileUrl", msg.getFileKey());
				if( 3 == msg.getType()){
					json.put("voiceTime", msg.getDuration());
				}else if( 4 == msg.getType()){
					json.put("longitude", msg.getLongitude());
					json.put("latitude", msg.getLatitude());
				}
				String sendContent = json.toString();
				final GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), msg.getReceiver());
				sendGroupData(groupMsg, sendContent, groupMsgDao);
			}else{
				JSONObject json = JsonUtil.createSendChatMessageBodyJson(msg);
				json.put("fileName", msg.getContent());
				json.put("fileUrl", msg.getFileKey());
				if( 3 == msg.getType()){
					json.put("voiceTime", msg.getDuration());
				}else if( 4 == msg.getType()){
					json.put("longitude", msg.getLongitude());
					json.put("latitude", msg.getLatitude());
				}
				String sendContent = json.toString();
				final ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(), msg.getReceiver());
				sendData(msg, sendContent, msgDao);
			}
		} catch (Exception e) {
			sendMsgCallbackError(msg.getMsgId(), ErrorCode.ERROR_CODE_FAIL);
			e.printStackTrace();
		}
	}
	
	// ****************download*****************************
	
	public void downloadChatMsg( ChatMsg chatMsg){
		// Reloads the message from its table by id, so the download uses the stored file key and
		// content. An unknown id is logged and ignored.
		ChatMsg msg = null;
		if( chatMsg instanceof GroupMsg){
			GroupMsgDao dao = new GroupMsgDao(getApplicationContext(), chatMsg.getReceiver());
			msg = dao.getGroupMsgById(chatMsg.getMsgId());
		}else{
			ChatMsgDao dao = new ChatMsgDao(getApplicationContext(), chatMsg.getReceiver());
			msg = dao.getChatMsgById(chatMsg.getMsgId());
		}

		if( null == msg){
			LogUtils.i( TAG, "downloaderChatMgrMsg : message not find!");
			return;
		}
		downloadMessageFile(msg);
	}
	
	/**
	 * Builds the download URL and starts a DownloaderWorker on the single download thread. Keys in
	 * the web form keep only the text after "filename=", whose 9 characters the +9 skips. Keys not
	 * starting with "http" get a server prefix. Example: key "abc" with IM_URL empty gives HTTP_IP
	 * + "/wowImAgent/im/FileDownload?filename=abc", followed by the appidandkey, appId, softToken
	 * and optional token and tenantID parameters.
	 */
	private void downloadMessageFile( final ChatMsg msg){
		String path = chatFileManager.getChatPath();
		String cachePath = msg.getFileLocalPath(path);
		msg.setCachePath(cachePath);
		File thumbnailFile = chatFileManager.createThumbnailPicFile(msg.getContent());
		msg.setThumbnailPath(thumbnailFile.getAbsolutePath());
		FileMD5Mgr.initialize(getApplicationContext());
		String downLoadPath = "";
		String downFileKey = msg.getFileKey();
		if (downFileKey.contains("imweb/FileDownloadWeb")) {
			downFileKey = downFileKey.substring(downFileKey.indexOf("filename=") + 9);
		}
		if(!downFileKey.startsWith("http")){
			if(TextUtils.isEmpty(IMConfig.IM_URL)){
				downLoadPath = IMConfig.HTTP_IP + "/wowImAgent/im/FileDownload?filename=" + downFileKey;
			}else{
				downLoadPath = IMConfig.IM_URL + "/im/FileDownload?filename=" + downFileKey;
			}
		}else{
			downLoadPath = downFileKey;
		}
		downLoadPath += "&appidandkey=" + IMConfig.SERVER_NAME;
		downLoadPath += "&appId=" + mCurWData.m_appId;
		downLoadPath += "&softToken=" + IMUtility.getSoftToken(getApplicationContext());
		String accessToken = IMUtility.getAccessTokenByAppId(this, mCurWData.m_appId);
		if(!TextUtils.isEmpty(accessToken)){
			downLoadPath += "&token=" + accessToken;
		}
		if(!TextUtils.isEmpty(IMConfig.IM_TENANT_ID)){
			downLoadPath += "&tenantID=" + IMConfig.IM_TENANT_ID;
		}
		msg.setDownloadUrl(downLoadPath);

		DownloaderWorker worker = new DownloaderWorker(msg, this,mCurWData);
		// The same app id also goes out as a header, along with a verify value computed from the
		// widget data and the current time.
		worker.addHeader("x-mas-app-id", mCurWData.m_appId);
		worker.addHeader("appverify", HttpUtils.getAppVerifyValue(mCurWData, System.currentTimeMillis()));

		worker.setOnWorkerListener(ChatService.this);
		if (!executorServiceDownloader.isShutdown()) {
			executorServiceDownloader.execute(worker);
		}
	}
	
	// **********************get group and all room user*****************************
	
	
	public void getAllJoinedRooms(final CbCallback<JSONObject> callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
			// A null room iterator reports null. An exception is only printed, and the callback is
			// not called at all.
			try{
				JSONObject jsonObj = new JSONObject();
				JSONArray group = new JSONArray();
				Iterator<DiscoverItems.Item> rooms = MyMultiUserChat.getAllJoinedRooms(IMTool.getConnection(), IMTool.getConnection().getUser());
					if (rooms != null) {
						while (rooms.hasNext()) {
							DiscoverItems.Item room = rooms.next();
							String roomJID = room.getEntityID();
							JSONObject groupList = new JSONObject();
							groupList.put("groupTitle",room.getName());
							groupList.put("groupName", StringUtils.parseName(roomJID));
							group.put( groupList);
						}
						jsonObj.put("groupList", group);
						LogUtils.i(TAG, "test joined : " + group.toString());
						callback.callback( jsonObj);
					} else {
						callback.callback(null);
					}
			}catch( Exception e){
				e.printStackTrace();
			}
			}
		}).start();
	}
	
	/**
	 * Lists members of a room for one affiliation as imId and affiliation pairs. Missing jabber,
	 * no data or a JSON error each report null.
	 */
	public void getAllRoomUser( final String roomJidName, final String affiliation, final CbCallback<JSONObject> callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
			if(null == jabber){
				callback.callback(null);
			} else {
				Iterator<MUCAdmin.Item> data = jabber.getAllRoomUsers(roomJidName, affiliation);
				if( null == data){
					callback.callback(null);
					return;
				}
				try{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("groupName", roomJidName);
					JSONArray userJidList = new JSONArray();

					while (data.hasNext()) {
						MUCAdmin.Item item = data.next();
						JSONObject jsonItem = new JSONObject();
						jsonItem.put("imId", StringUtils.parseName(item.getJid()));
						jsonItem.put("affiliation", item.getAffiliation());
						userJidList.put( jsonItem);
					}
					jsonObj.put("occupantList", userJidList);
					callback.callback(jsonObj);
				}catch( Exception e){
					e.printStackTrace();
					callback.callback(null);
				}
			}
			}}).start();
	}

	public void getGroupUserInfo( final String roomJidName, final String userJidName,  final CbCallback<JSONObject> callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
				if(null == jabber){
					callback.callback(null);
				} else {
					Occupant data = jabber.getGroupUserInfo(roomJidName, userJidName);
					if( null == data){
						callback.callback(null);
						return;
					}
					try{
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("groupName", roomJidName);
						jsonObj.put("imId", userJidName);
						jsonObj.put("affiliation", data.getAffiliation());
						callback.callback(jsonObj);
					}catch( Exception e){
						e.printStackTrace();
						callback.callback(null);
					}
				}
			}}).start();
	}

	/**
	 * Returns the room ids for the given type under the key dontDisturbGroupList. A null iterator
	 * or any failure reports null.
	 */
	public void getGroupDisturbOrShield(final String type,final CbCallback<JSONObject> callback){
		new Thread( new Runnable() {
			@Override
			public void run() {
				if(null == jabber){
					callback.callback(null);
				} else {
					try{
						Iterator<MUCNotDisturbOrShield.Item> data = jabber.getMUCNotDisturbOrShield(type);
						if( null == data){
							callback.callback(null);
							return;
						}
						JSONArray roomJidList = new JSONArray();
						while (data.hasNext()) {
							MUCNotDisturbOrShield.Item item = data.next();
							JSONObject jsonItem = new JSONObject();
							jsonItem.put("groupName", StringUtils.parseName(item.getJid()));
							roomJidList.put( jsonItem);
						}

						JSONObject jsonObj = new JSONObject();
						jsonObj.put("dontDisturbGroupList", roomJidList);
						callback.callback(jsonObj);
					}catch( Exception e){
						e.printStackTrace();
						callback.callback(null);
					}
				}
			}}).start();
	}

	// *******************************send*****************************************

	private void sendMsgCallbackSending( final String msgId, final int progress){
		// Each of these three helpers forwards only when a send callback is set; otherwise the
		// result is dropped.
		if( null != mSendCallback){
			mSendCallback.onSending( msgId, progress);
		}
	}
	
	private void sendMsgCallbackError( final String msgId, final int errorCode){
		if( null != mSendCallback){
			mSendCallback.onError( msgId, errorCode);
		}
	}
	
	private void sendMsgCallbackComplete( final String msgId){
		if( null != mSendCallback){
			mSendCallback.onComplete( msgId);
		}
	}

	
	
	// *********************download callback********************
	
	
	
	private void downloaderFinishCallback( ChatMsg chatMsg){
		if( downLoaderStatusCallback != null){
			downLoaderStatusCallback.onDownLoadStatus( chatMsg, 100);// 成功的回调
		}
		if(chatMsg instanceof GroupMsg){
			GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), chatMsg.getReceiver());
			groupMsgDao.updateGroupMsgFileStateById(chatMsg.getMsgId(), chatMsg.getFileDownloadStatus());
		}else{
			ChatMsgDao chatMsgDao = new ChatMsgDao(getApplicationContext(), chatMsg.getReceiver());
			chatMsgDao.updateChatMsgFileStateById(chatMsg.getMsgId(), chatMsg.getFileDownloadStatus());
		}
	}
	
	/**
	 * Reports 0 and stores the failed status; the message keeps its previously downloaded fields.
	 */
	private void downloaderErrorCallback( ChatMsg chatMsg){
		if( downLoaderStatusCallback != null){
			downLoaderStatusCallback.onDownLoadStatus( chatMsg, 0);// 失败的回调
		}
		if(chatMsg instanceof GroupMsg){
			GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), chatMsg.getReceiver());
			groupMsgDao.updateGroupMsgFileStateById(chatMsg.getMsgId(), chatMsg.getFileDownloadStatus());
		}else{
			ChatMsgDao chatMsgDao = new ChatMsgDao(getApplicationContext(), chatMsg.getReceiver());
			chatMsgDao.updateChatMsgFileStateById(chatMsg.getMsgId(), chatMsg.getFileDownloadStatus());
		}
	}
	
	private void downloaderPercentageCallback( ChatMsg chatMsg, int percentage){
		if( downLoaderStatusCallback != null){
			downLoaderStatusCallback.onDownLoadStatus( chatMsg, percentage);// 进度回调
		}
	}
	

	@Override
	public void onWorkerFinish(Worker worker) {
		ChatMsg msg = ((BaseWorker)worker).getChatMsg();
		if( worker instanceof FileWorker){
			sendAndSaveChatMsg(msg);
		}else if( worker instanceof UploaderWorker){
			// 文件做MD5缓存
			if(2 == msg.getType() || 7 == msg.getType()) {
				FileMD5Bean bean = new FileMD5Bean();
				bean.setFileMD5(msg.getFileMD5());
				bean.setUploadPath(msg.getUploadUrl());
				bean.setUploadState(1);
				bean.setFileKey(msg.getFileKey());
				// The cache entry's time is the message's creation time, and the 604,800,000 ms
				// reuse window is measured from it.
				bean.setUploadTime(msg.getCreateTime());
				FileMD5Mgr.getInstance().updateUploadFile(bean);
			}
			sendFileMsg(msg);
		}else if( worker instanceof DownloaderWorker){
			downloaderFinishCallback(msg);
		}
	}
	

	@Override
	public void onWorkerError(Worker worker, int errorCode, String errorMsg) {
		ChatMsg msg = ((BaseWorker)worker).getChatMsg();
		if ( worker instanceof FileWorker){
			sendMsgCallbackError(msg.getMsgId(), errorCode);
		} else if( worker instanceof UploaderWorker){
			sendMsgCallbackError( msg.getMsgId(), errorCode);
			if(msg instanceof GroupMsg){
				GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(), msg.getReceiver());
				groupMsgDao.updateGroupMsgSendStateById(msg.getMsgId(), JsonUtil.SEND_STATUS_SEND_FAIL);
			}else{
				ChatMsgDao chatMsgDao = new ChatMsgDao(getApplicationContext(), msg.getReceiver());
				chatMsgDao.updateChatMsgSendStateById(msg.getMsgId(), JsonUtil.SEND_STATUS_SEND_FAIL);
			}
		} else if( worker instanceof DownloaderWorker){
			downloaderErrorCallback(msg);
		}
	}


	@Override
	public void onWorkerPercentage(Worker worker, int size, int percentage) {
		ChatMsg msg = ((BaseWorker)worker).getChatMsg();
		if ( worker instanceof UploaderWorker){
			sendMsgCallbackSending(msg.getMsgId(), percentage);
		} else if( worker instanceof DownloaderWorker){
			downloaderPercentageCallback(msg, percentage);
		}
	}
}
