/*
 * Schedules, cancels and clears the notifications that LocalPushReceiver posts, called from Unity.
 * Init must run first because every other method reads m_context. SetDelayPush packs the text into
 * an intent aimed at the receiver and hands it to AlarmManager as a broadcast PendingIntent keyed
 * by id. CancelScedule rebuilds a matching PendingIntent from the same id to cancel the alarm,
 * then removes any notification already on screen.
 */
package com.elnelio.localpush;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalPushSender {

	public LocalPushSender() {

	}

	/**
	 * Application context set by Init and null before it runs.
	 */
	private Context m_context;


	public void Init() {
		Log.d("LocalPushSender", "Init");
		//UnityPlayerからコンテキストを取得.
		m_context = UnityPlayer.currentActivity.getApplicationContext();
	}


	public void SetDelayPush(int id, String tickerText, String title, String message, int delaySec, int intervalSec) {
		Log.d("LocalPushSender", "SetDelayPush");
		//BroadcastReceiverを呼ぶIntentを発行.
		Intent intent = new Intent(m_context, LocalPushReceiver.class);
		intent.putExtra("ID", id);
		intent.putExtra("TICKER", tickerText);
		intent.putExtra("TITLE", title);
		intent.putExtra("MESSAGE", message);

		// 通知を発行する時刻を取得する
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Fire time is now plus delaySec, so delaySec 60 fires about one minute later. RTC_WAKEUP
		// wakes the device at that wall-clock time.
		calendar.add(Calendar.SECOND, delaySec);

		PendingIntent pi = PendingIntent.getBroadcast(m_context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		am.set(
				AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), pi);

		//繰り返しがあれば
		if(intervalSec>0){
            //繰り返し通知を発行.
            int interval = intervalSec*1000;
            // Converts seconds to milliseconds, so intervalSec 3600 gives 3600000. It reuses the
            // same PendingIntent, so this repeating alarm replaces the one-shot alarm set above.
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    interval, pi);
            Log.d("LocalPushSender","SetRepeatPush interval="+interval);
        }

	}


	public void CancelScedule(int id) {
		Log.d("LocalPushSender", "CancelScedule : "+id);
		//BroadcastReceiverを呼ぶIntentを発行.
		Intent intent = new Intent(m_context, LocalPushReceiver.class);
		// Intent matching ignores extras, so this intent without extras, given the same id,
		// matches the one SetDelayPush registered.
		PendingIntent pi = PendingIntent.getBroadcast(m_context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		//通知を消す
		NotificationManager manager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		//Alarmを消す
		AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pi);
		pi.cancel();
		manager.cancel("com.elnelio.seven", id);
    }


	public void ClearAllNotification(){
		Log.d("LocalPushSender","ClearAllNotification");
		//通知を消す
		NotificationManager manager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has shown, not only those with this receiver's tag.
		manager.cancelAll();

	}
}
