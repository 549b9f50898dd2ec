package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;

/**
 * The plug-in class the engine creates; the page's uexIM.* calls arrive here and the answers go
 * back as callback scripts.
 */
public class EUExIM extends EUExBase {

	public static EUExIM mInstance;
	public static boolean isNeedNotify = false;
	public static String HTTP_IP = "";

	public EUExIM(Context context, EBrowserView view) {
		super(context, view);
		mInstance = this;
	}

	/** Calls the page's function with the JSON text as a string. */
	public void jsCallbackJson(String name, String json) {
		onCallback("javascript:if(" + name + "){" + name + "(" + JSONObject.quote(json) + ");}");
	}

	/** Calls the page's function with the JSON as an object. */
	public void jsCallbackJsonObject(String name, String json) {
		onCallback("javascript:if(" + name + "){" + name + "(" + json + ");}");
	}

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
