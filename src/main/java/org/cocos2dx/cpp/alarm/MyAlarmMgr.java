/*
 * Schedules a daily reminder. start() sets a one-shot wake-up alarm for the next 11:05 or 17:05,
 * and that alarm fires MyAlarmreceiver, which posts a notification and calls start() again. All
 * state is static, and start() returns false until setGlobalContext has supplied a context.
 */
package org.cocos2dx.cpp.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class MyAlarmMgr
{
	public static final String STR_ACTION_ALARM = "STR_ACTION_ALARM";
	public static final int LEFT_LAST_HOUR = 17;

	private static boolean _initcontext = false;
	private static Context _context = null;
	private static MyAlarmMgr _instance = null;
	private static Notification _notification = null;

	private MyAlarmMgr()
	{

	}

	public static void setGlobalContext(final Context context)
	{
		if (_context != null)
			_context = null;

		_context = context;
		if (!_initcontext)
			_initcontext = true;
	}

	public static MyAlarmMgr sharedAlarmMgr()
	{
		if (_instance == null)
		{
			_instance = new MyAlarmMgr();
		}
		return _instance;
	}

	/**
	 * Drops only the singleton; the static context stays in place for the next instance.
	 */
	public void destoryAlarmMgr()
	{
		if (_instance != null)
			_instance = null;
	}

	public boolean start()
	{
		boolean started = false;

		if (_initcontext)
		{

			Intent intent = new Intent(_context, MyAlarmreceiver.class);
			intent.setAction(STR_ACTION_ALARM);
			// The same request code and action give the same PendingIntent on every call, so each
			// call replaces the earlier alarm instead of adding one.
			PendingIntent sender = PendingIntent.getBroadcast(_context, 0, intent, 0);

			long addtimeinmillis = 0 ;
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());

			int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
			int nowMinute = calendar.get(Calendar.MINUTE);

			// Next alarm at 11:05, 17:05, or 11:05 on the following day
			if(nowHour < 11 || (nowHour == 11 && nowMinute < 5))
			{
				// For example, 09:30 gives 2*60 + (5-30) = 95 minutes, which reaches 11:05; the
				// current seconds are not subtracted.
				addtimeinmillis = (((11 - nowHour)*60 + ( 5 - nowMinute)) * 60 * 1000);
			}else if(nowHour < LEFT_LAST_HOUR || (nowHour == LEFT_LAST_HOUR && nowMinute < 5))
			{
				addtimeinmillis = (((LEFT_LAST_HOUR - nowHour)*60 + ( 5 - nowMinute)) * 60 * 1000);
			}else if(nowHour >= LEFT_LAST_HOUR)
			{
				// This branch also covers 17:05 onwards: 18:30 gives 17*60 - 25 = 995 minutes,
				// which is 11:05 the next day.
				addtimeinmillis = (((24 - nowHour + 11) * 60 + (5 - nowMinute)) * 60 * 1000);
			}

			AlarmManager alarm = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + addtimeinmillis, sender);

			started = true;
		}
		return started;
	}

	public void cancel()
	{
		// Clears only the notification; the scheduled alarm stays set.
		NotificationManager notifimgr = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifimgr.cancel(MyAlarmreceiver.ID_NOTIFICATION);
	}

	public Context getContext()
	{
		return _context;
	}

}
