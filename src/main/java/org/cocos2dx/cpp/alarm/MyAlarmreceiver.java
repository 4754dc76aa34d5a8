/*
 * Handles the alarm broadcast set by MyAlarmMgr. It posts a notification with sound that opens
 * AppActivity when tapped, then schedules the next alarm, so each delivery keeps the daily chain
 * going.
 */
package org.cocos2dx.cpp.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.KoOne.ledi.R;

import org.cocos2dx.cpp.AppActivity;

public class MyAlarmreceiver extends BroadcastReceiver
{
	public static final int ID_NOTIFICATION = 10086;
	public static boolean start = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Uses the context stored in MyAlarmMgr rather than the one passed in. If none was set,
		// the broadcast is only logged and no further alarm is scheduled.
		if(MyAlarmMgr.sharedAlarmMgr().getContext() == null)
		{
			Log.d("10086","____start_log______");
		}else if (intent.getAction().equals(MyAlarmMgr.STR_ACTION_ALARM))
		{
			NotificationManager notificationMgr = (NotificationManager) MyAlarmMgr.sharedAlarmMgr().getContext().getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification(R.drawable.icon, 
					MyAlarmMgr.sharedAlarmMgr().getContext().getResources().getString(R.string.app_name),
					System.currentTimeMillis());

			// Auto-cancel removes the notification once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND; // 声音默认

			Intent intents = new Intent("android.intent.action.MAIN");
			intents.addCategory("android.intent.category.LAUNCHER");
			intents.setClass(MyAlarmMgr.sharedAlarmMgr().getContext(), AppActivity.class);
			// NEW_TASK is required when starting an activity from outside an activity context.
			intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			PendingIntent contentIntent = PendingIntent.getActivity(
					MyAlarmMgr.sharedAlarmMgr().getContext(),
					0,
					intents,
					0);

			notification.setLatestEventInfo(
					MyAlarmMgr.sharedAlarmMgr().getContext(), 
					MyAlarmMgr.sharedAlarmMgr().getContext().getResources().getString(R.string.app_name),
					MyAlarmMgr.sharedAlarmMgr().getContext().getResources().getString(R.string.app_active_info), 
					contentIntent);

			// Reusing ID_NOTIFICATION replaces an earlier unread notification, and
			// MyAlarmMgr.cancel removes it by the same id.
			notificationMgr.notify(ID_NOTIFICATION, notification);

			MyAlarmMgr.sharedAlarmMgr().start();
		}

	}

}
