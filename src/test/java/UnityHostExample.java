/*
 * Runs the billing and local-notification plug-ins under Robolectric the way a game script would
 * call them, then prints what they produced instead of asserting it. It sets
 * UnityPlayer.currentActivity before creating either plug-in, in the same order the tests use.
 * Purchase calls run with no purchase set, so their results are failure codes. The notification
 * part schedules two alarms, fires the earlier one, then cancels and clears before printing what
 * remains. Every callback result reaches the output only through the log dump at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.elnelio.localpush.LocalPushSender;
import com.lanretix.aumarkethelper.unitywrapper.AuMarketHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity host's part, with Robolectric as Android: builds the activity and
 * calls the plug-ins as Unity's C# scripts would. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		// au Market purchases (the billing stand-in answers unpaid)
		AuMarketHelper market = new AuMarketHelper();
		// The argument prefixes every message the helper sends, so each result is logged as
		// "AuMarket <Callback> <json>".
		market.Init("AuMarket");
		market.Bind();
		// With no purchase set, ALMLClient answers issueReceipt with -20 and answers
		// confirmReceipt and invalidateItem with -25.
		market.issueReceipt("item001");
		market.confirmReceipt("item001");
		market.invalidateItem("item001");
		market.Unbind();

		// local notifications
		LocalPushSender push = new LocalPushSender();
		push.Init();
		// Delay and repeat are in seconds: 120 s gives a trigger 120000 ms ahead, and 24*60*60 =
		// 86400 s gives an interval of 86400000 ms; a repeat of 0 means one-shot.
		push.SetDelayPush(1, "ticker", "Hello", "One-shot notification", 60, 0);
		push.SetDelayPush(2, "ticker", "Daily", "Repeating notification", 120, 24 * 60 * 60);

		// the system fires the first due alarm
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// The next scheduled alarm is id 1, at 60 s, ahead of id 2 at 120 s. Sending it only
		// queues the broadcast, so the idle call is needed before the notification exists.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getString(Notification.EXTRA_TEXT) + " / " + n.tickerText);
		}

		// Cancelling id 1 removes both its alarm and its posted notification. Clearing then
		// removes any notifications still posted.
		push.CancelScedule(1);
		push.ClearAllNotification();
		System.out.println("alarms left: " + alarms.getScheduledAlarms().size()
				+ ", notifications left: " + shadowOf(notifications).size());

		// The plug-in callbacks surface only here, as log entries tagged "Unity".
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}
	}
}
