/*
 * Checks LocalPushSender against Robolectric's shadow alarm and notification managers: what a
 * scheduled alarm holds, the notification it posts once fired, and what cancel and clear remove.
 * setUp builds a fresh activity and sender for each test and keeps the two shadows. alarmFor finds
 * an alarm by its PendingIntent request code, which these tests treat as the push id. fire sends
 * that PendingIntent and then drains the main looper, so the receiver has posted its notification
 * before the asserts run.
 */
package com.elnelio.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushSenderTest {

	/**
	 * Notifications are looked up by tag and id together, so this must equal the tag the receiver
	 * posts under, or every lookup returns null.
	 */
	private static final String TAG = "com.elnelio.seven";

	private LocalPushSender mSender;
	private ShadowAlarmManager mAlarms;
	private ShadowNotificationManager mNotifications;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the sender is created and initialised, in every test here.
		UnityPlayer.currentActivity = activity;
		mSender = new LocalPushSender();
		mSender.Init();
		mAlarms = shadowOf(activity.getSystemService(AlarmManager.class));
		mNotifications = shadowOf(activity.getSystemService(NotificationManager.class));
	}

	/**
	 * Returns the first alarm whose request code equals id, or null if none matches. The cancel
	 * test depends on that null.
	 */
	private ScheduledAlarm alarmFor(int id) {
		for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == id) {
				return alarm;
			}
		}
		return null;
	}

	private void fire(int id) throws Exception {
		// Throws NullPointerException when no alarm has this id.
		alarmFor(id).operation.send();
		// Runs the queued main-looper work, so broadcast delivery and the notification post finish
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setDelayPushSchedulesAlarm() {
		long now = System.currentTimeMillis();
		mSender.SetDelayPush(7, "ticker", "title", "message", 60, 0);
		ScheduledAlarm alarm = alarmFor(7);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// A 60 s delay gives a trigger about now + 60000 ms. The 1 s tolerance covers the time
		// between reading now and scheduling.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60000)) < 1000);
		// A repeat of 0 schedules a one-shot alarm with no interval.
		assertEquals(0, alarm.getIntervalMs());
		// The alarm's PendingIntent targets LocalPushReceiver, and the four push values travel as
		// intent extras.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalPushReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra("ID", 0));
		assertEquals("ticker", intent.getStringExtra("TICKER"));
		assertEquals("title", intent.getStringExtra("TITLE"));
		assertEquals("message", intent.getStringExtra("MESSAGE"));

		mSender.SetDelayPush(8, "ticker", "title", "message", 60, 30);
		// A 30 s repeat becomes a 30000 ms interval.
		assertEquals(30000, alarmFor(8).getIntervalMs());
	}

	@Test
	public void firedAlarmPostsNotification() throws Exception {
		mSender.SetDelayPush(7, "ticker", "title", "message", 60, 0);
		fire(7);
		Notification n = mNotifications.getNotification(TAG, 7);
		assertEquals("title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("message", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ticker", n.tickerText);
		assertEquals("com.elnelio.seven.localpush", n.getChannelId());
		// Exactly one channel exists after the first post.
		assertEquals(1, mNotifications.getNotificationChannels().size());
	}

	@Test
	public void cancelAndClearRemoveNotifications() throws Exception {
		mSender.SetDelayPush(1, "ticker", "one", "message", 60, 0);
		mSender.SetDelayPush(2, "ticker", "two", "message", 60, 0);
		fire(1);
		fire(2);
		// Before cancelling, the posted notification's content intent is still live.
		assertFalse(shadowOf(mNotifications.getNotification(TAG, 1).contentIntent).isCanceled());
		mSender.CancelScedule(1);
		// Cancelling id 1 removes both its alarm and its notification, while id 2 keeps both.
		assertNull(alarmFor(1));
		assertNull(mNotifications.getNotification(TAG, 1));
		assertNotNull(alarmFor(2));
		assertNotNull(mNotifications.getNotification(TAG, 2));

		mSender.ClearAllNotification();
		// Clearing removes every notification, including id 2.
		assertEquals(0, mNotifications.size());
	}
}
