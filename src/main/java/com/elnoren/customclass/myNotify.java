/*
 * Posts a status-bar notification with a fixed title and the given text that opens the given
 * intent when tapped. Before Honeycomb it fills a Notification by hand; from Honeycomb on it uses
 * NotificationCompat.Builder.
 */
package com.elnoren.customclass;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elnoren.nikooga.R;

public class myNotify
{

	@SuppressWarnings("deprecation")
	public static void notify(Context ctx, int id, String content, Intent intent)
	{
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = "妮管家";
		Notification n = null;
		NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx);

		// id is used both as the PendingIntent request code and as the notification id, so posting
		// again with the same id replaces the earlier notification; FLAG_ONE_SHOT lets the intent
		// be sent only once.
		PendingIntent pen= PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_ONE_SHOT);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{

			n = new Notification();
			n.icon = R.drawable.icon;
			n.tickerText = "收到新消息，请查收";
			n.when = System.currentTimeMillis();
			n.setLatestEventInfo(ctx, title, content, pen);
			n.number = 1;
			// Auto-cancel removes the notification when tapped; DEFAULT_ALL adds the default
			// sound, vibration and lights.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_ALL;
			nm.notify(id, n);
		} else
		{// Android 3.0
			nb.setContentTitle(title).setContentText(content)
					.setContentIntent(pen).setTicker("新消息")
					.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setAutoCancel(true).setOngoing(false)
					.setDefaults(Notification.DEFAULT_ALL)
					.setSmallIcon(R.drawable.icon);
			nm.notify(id, nb.build());
		}
	}
}
