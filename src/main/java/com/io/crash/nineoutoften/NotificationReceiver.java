/*
 * Turns each incoming GCM push into a system notification that opens ConnectActivity. A push whose
 * sound or sound2 value is not "default" counts as a match alert: it plays the match-ready sound
 * when MatchSound is on, and gets an Accept action unless AutoAccept is on. Other pushes get
 * neither.
 */
package com.io.crash.nineoutoften;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class NotificationReceiver extends GcmListenerService
{
	/**
	 * Called when message is received.
	 *
	 * @param String from SenderID of the sender.
	 * @param Bundle data Data bundle containing message data as key/value pairs. For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		Activity currentActivity = BackgroundHelper.glob().getCurrentActivity();
		String msg = data.getString("gcm.notification.body");
		String sound = data.getString("gcm.notification.sound","default");
		String sound2 = data.getString("gcm.notification.sound2","default");
		// true when the Accept action should be shown, i.e. auto accept is off
		boolean showAccept = ((Boolean)BackgroundHelper.glob().getSetting(Setting.AutoAccept)) == false;
		NotificationCompat.Builder note = new NotificationCompat.Builder(currentActivity);
		if (!(sound.equals("default") && sound2.equals("default")))
		{
			if ((Boolean)BackgroundHelper.glob().getSetting(Setting.MatchSound))
			{
				MediaPlayer mp = MediaPlayer.create(currentActivity, R.raw.matchready);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						// Releasing here frees the player once playback ends, since no reference
						// to it is kept anywhere else.
						mp.release();
					}
				});
				mp.start();
			}
		}
		else
		{
			showAccept = false;
		}
		Intent actIntent = new Intent(currentActivity,ConnectActivity.class);
		actIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		actIntent.putExtra("notified", 1);
		PendingIntent pend = PendingIntent.getActivity(currentActivity, 0, actIntent, 0);
		NotificationManager notificationMgr = (NotificationManager)currentActivity.getSystemService(NOTIFICATION_SERVICE);
		// The vibrate pattern {0, 500} starts at once and vibrates for 500 ms.
		note.setSmallIcon(R.mipmap.icon).setContentTitle("NineOuttaTen").setContentText(msg).setContentIntent(pend).setVibrate(new long[] { 0, 500 }).setPriority(Notification.PRIORITY_MAX).setWhen(0);
		if (showAccept)
		{
			Intent acceptIntent = new Intent(currentActivity,ConnectActivity.class);
			acceptIntent.putExtra("acceptedQueue", 1);
			acceptIntent.putExtra("notified", 1);
			// Under Intent.filterEquals the action counts but extras do not, so this makes
			// acceptIntent differ from actIntent. Without it, getActivity with the same request
			// code 0 would hand back the content PendingIntent, which lacks the acceptedQueue
			// extra.
			acceptIntent.setAction("Accept");
			acceptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final PendingIntent actionIntent = PendingIntent.getActivity(currentActivity, 0, acceptIntent, 0);
			note.addAction(R.drawable.checkmark,"Accept",actionIntent);
		}
		Notification notification = note.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 9999 makes each push replace the previous notification instead of stacking.
		notificationMgr.notify(9999, notification);
	}
}
