/*
 * Posts a notification whenever a broadcast arrives, built from the ID, TICKER, TITLE and MESSAGE
 * extras that LocalPushSender puts in the intent. On Android O and later it first creates the
 * notification channel if it does not exist yet, then builds the notification on that channel. On
 * older versions it builds one without a channel. Tapping the notification opens the app's launch
 * activity, and the app's own icon serves as both the small and large icon.
 */
package com.elnelio.localpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

public class LocalPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//オレオ以上の場合、チャンネルIDを登録しなければ通知が送れない
		String ChanelID = "com.elnelio.seven.localpush";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager mng = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// getNotificationChannel returns null until the channel exists, so it is created only
			// on the first delivery and reused after that.
			NotificationChannel channel = mng.getNotificationChannel(ChanelID);

			if(channel == null){
				channel = new NotificationChannel(ChanelID,"通知情報", NotificationManager.IMPORTANCE_DEFAULT);
				if (mng != null) {
					mng.createNotificationChannel(channel);
				}
			}
		}
		Log.d("LocalPushReceiver","onReceive");

		// id falls back to 0 when the extra is missing. It serves as both the PendingIntent
		// request code and the notification id, so a second post with the same id replaces the
		// first.
		int id = intent.getIntExtra("ID", 0);
		String ticker = intent.getStringExtra("TICKER");
		String title = intent.getStringExtra("TITLE");
		String message = intent.getStringExtra("MESSAGE");

		//タップして起動するメインアクティビティを指定
		PendingIntent pi = PendingIntent.getActivity(context, id,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
				PendingIntent.FLAG_CANCEL_CURRENT);

		//通知パネルに表示するアイコンを指定
		PackageManager pm = context.getPackageManager();
		int appIconResId;
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appIconResId = applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Without the app's icon resource there is no small icon to set, so no notification is
			// posted.
			return;
		}
		Bitmap iconBmp = BitmapFactory.decodeResource(context.getResources(), appIconResId);

		NotificationCompat.Builder builder;
		//オレオ以上の場合、チャンネルIDを登録しなければ通知が送れない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			builder = new NotificationCompat.Builder(context,ChanelID);
        }
		else
		{
			builder = new NotificationCompat.Builder(context);
		}

		builder.setContentIntent(pi);					//ステータスバーのタッチイベント
		builder.setSmallIcon(appIconResId);				//ステータスバーに出すアイコン
		builder.setLargeIcon(iconBmp);					//通知パネル内アイコン
		builder.setTicker(ticker);						//ステータスバーに出す文言
		builder.setContentTitle(title);					//通知タイトル
		builder.setContentText(message);				//通知詳細文
		builder.setWhen(System.currentTimeMillis());	//通知日時
		builder.setDefaults(Notification.DEFAULT_ALL);	//設定をすべてONにする（ランプ、バイブ、スピーカー）
		builder.setAutoCancel(true);					//タップで通知をキャンセル

		NotificationManagerCompat manager = NotificationManagerCompat.from(context);

		// 通知バーに表示.
		manager.notify("com.elnelio.seven", id, builder.build());
	}
}
