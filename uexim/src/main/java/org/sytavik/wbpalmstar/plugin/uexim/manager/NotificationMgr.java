/*
 * Raises alerts for incoming chat messages according to a notify type and custom sound loaded from
 * the xmpp_info preferences. performNotifyMsgAction drops everything when muted. With the app in
 * the background it posts a full notification for each message that opens EBrowserActivity;
 * otherwise it posts an empty sound or vibrate notification, at most once every three seconds.
 * Both paths share initBuilderType, which maps the notify type to sound, vibration or both. The
 * lazy singleton holds the throttle time and the settings.
 */
package org.sytavik.wbpalmstar.plugin.uexim.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.MessageFactory;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

public class NotificationMgr {

	private static final int NOTIFY_TIMER_TIME = 3000;
	/**
	 * This is the time of the last foreground alert, in milliseconds. It starts at 0, so the first
	 * foreground message always alerts.
	 */
	private long lastNotifyTime;

	/**
	 * Every foreground alert reuses this id, so a new one replaces the previous one instead of
	 * stacking.
	 */
	private static final int NOTIFY_DEFAULT_ID = 12121;
	private int notifyType; // 1代表是声音,2震动，3,声音+震动
	private String customSound;
	private int iconId;
	private String appName;

	private static NotificationMgr mInstance;

	/**
	 * The first caller's Context builds the instance, and Contexts passed later are ignored.
	 */
	public static NotificationMgr getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NotificationMgr(context);
		}
		return mInstance;
	}

	private NotificationMgr(Context context) {
		super();
		Resources r = context.getApplicationContext().getResources();
		// This looks up a drawable named icon in the app's package; getIdentifier returns 0 when
		// there is none.
		this.iconId = r.getIdentifier("icon", "drawable",
				context.getPackageName());
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			appName = pi.applicationInfo.loadLabel(pm).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences sp = context.getSharedPreferences(
				"xmpp_info", Context.MODE_PRIVATE);
		// Settings are read only here. The setters below change only these fields and never write
		// back to the preferences.
		this.notifyType = sp.getInt("notify_type", IMConfig.NOTIFY_TYPE_MUTE);
		this.customSound = sp.getString("notify_customSound",
				IMConfig.NOTIFY_DEFAULTSOUND);
	}

	public int getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(int notifyType) {
		this.notifyType = notifyType;
	}

	public String getCustomSound() {
		return customSound;
	}

	public void setCustomSound(String customSound) {
		this.customSound = customSound;
	}

	public void performNotifyMsgAction(final ChatMsg msg,final Context context) {
		// 0 means notifications are turned off
		if (notifyType == IMConfig.NOTIFY_TYPE_MUTE) {
			return;
		}
		if (IMUtility.isApplicationBroughtToBackground(context)) {
			performNotifyMsgActionBackground(msg,context);
		} else {
			long currentTime = System.currentTimeMillis();
			long elapsed = currentTime - lastNotifyTime;
			// A negative elapsed value means the clock moved back, and it counts as expired.
			// Example: with the last alert at 10000, a message at 11500 gives 1500 and is skipped,
			// while one at 13000 gives 3000 and alerts.
			if (elapsed < 0 || elapsed >= NOTIFY_TIMER_TIME) {
				lastNotifyTime = currentTime;
				performNotifyMsgAction(context); 
			} 
		}
	}
 

	private void performNotifyMsgAction(Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		// 设置不显示标题and内容
		mBuilder.setContentTitle("");
		mBuilder.setContentText("");
		mBuilder.setTicker("");
		mBuilder.setAutoCancel(true);
		// A notification without a small icon is refused, so the sound or vibration needs it too.
		mBuilder.setSmallIcon(iconId);
		// 设置提示类型 声音或者震动
		initBuilderType(mBuilder);
		Notification notification = mBuilder.build();
		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 这里面的数字表示的是通知的标识，也可以表示通知的种类。
		mNotifyMgr.notify(NOTIFY_DEFAULT_ID, notification);
	}

	private void performNotifyMsgActionBackground(final ChatMsg msg,final Context context) {
		String content = MessageFactory.getLatestMsgDescByType(msg);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		 
		// Group and other messages are handled alike: a non-empty chat name is prefixed, so name
		// Tom and content hi give "Tom:hi".
		if (msg instanceof GroupMsg) {
			if(!TextUtils.isEmpty(msg.getChatName())){
				content = msg.getChatName() + ":"+content;
			}
		} else {
			if(!TextUtils.isEmpty(msg.getChatName())){
				content = msg.getChatName() + ":"+content;
			}
		}
		mBuilder.setContentTitle(appName);
		mBuilder.setContentText(content);
		mBuilder.setTicker(content);
		mBuilder.setAutoCancel(true);
		// 设置状态栏中的小图片
		mBuilder.setSmallIcon(iconId);
		mBuilder.setWhen(msg.getCreateTime());
		// 设置提示类型 声音或者震动
		initBuilderType(mBuilder);
		// 定义一个PendingIntent，当用户点击通知时，跳转到某个Activity(也可以发送广播等)
		Intent notifyIntent = new Intent(context, EBrowserActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				context,
				(int) msg.getCreateTime(),
				notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.build();
		NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 这里面的数字表示的是通知的标识，也可以表示通知的种类。
		mNotifyMgr.notify((int) msg.getCreateTime(), notification);
	}

	private NotificationCompat.Builder initBuilderType(
			NotificationCompat.Builder mBuilder) {
		// Types other than the three cases below set no defaults, which leaves the notification
		// silent.
		switch (notifyType) {
		case IMConfig.NOTIFY_TYPE_RINGTONE: { 
			if (TextUtils.isEmpty(customSound)) {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			} else {
				Uri uri = Uri.parse("file://" + customSound);
				if (uri != null) {
					mBuilder.setSound(uri);
				} else {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND);
				}
			}
			break;
		}
		case IMConfig.NOTIFY_TYPE_VIBRATE: {
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			break;
		}
		case IMConfig.NOTIFY_TYPE_BOTH: {
			if (TextUtils.isEmpty(customSound)) {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			} else {
				Uri uri = Uri.parse("file://" + customSound);
				if (uri != null) {
					mBuilder.setSound(uri);
					// setDefaults here carries only vibration, so the default sound does not
					// replace the custom sound set just above.
					mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				} else {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				}
			}
			break;
		}
		}
		return mBuilder;
	}
}
