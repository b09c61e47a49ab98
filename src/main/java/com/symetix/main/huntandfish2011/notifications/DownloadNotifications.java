/*
 * Shows download progress as one notification posted under id 1. initProgress must run first,
 * because it creates the builder that both update methods reuse. On API 26 and later it also
 * creates the notification channel when it does not exist yet. Each update rewrites the text and
 * progress on the same builder and reposts it under id 1, which replaces the previous
 * notification.
 */
package com.symetix.main.huntandfish2011.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.data.NotificationProgress;

public class DownloadNotifications extends NotificationProgress {
	
	public static final String NOTIFICATION_CHANNEL_ID = "nn_download_channel";
	
	/**
	 * Null until initProgress runs, so calling either update method first throws
	 * NullPointerException.
	 */
	NotificationCompat.Builder mBuilder;
			
	@SuppressLint("NewApi") 
	@Override
	public void initProgress(Context context, android.app.NotificationManager mNotificationManager)
	{
        Intent notificationIntent = new Intent();
        // The PendingIntent wraps an empty Intent with request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
        		
        this.mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        this.mBuilder.setContentIntent(contentIntent);
		this.mBuilder.setContentTitle(context.getResources().getText(R.string.dlmap))
	    .setContentText(context.getResources().getText(R.string.newmapdl) + Integer.toString(0))
	    .setSmallIcon(R.drawable.icon).setDefaults(Notification.DEFAULT_SOUND).setVibrate(new long[]{0}).setOnlyAlertOnce(true);
               

        // The progress bar starts determinate, with a maximum of 100 and a value of 0.
        this.mBuilder.setProgress(100, 0, false);
		if(android.os.Build.VERSION.SDK_INT >= 26)
		{
			// The channel is created only once; on later calls the existing channel is reused as
			// it is and only its id is set on the builder.
			if(mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null)
			{
				Log.d("PROGRES", "INIT CHANEL");
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
	
				// Configure the notification channel.
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.enableVibration(true);
				notificationChannel.setVibrationPattern(new long[]{0});
				this.mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
			else if(android.os.Build.VERSION.SDK_INT >= 26)
			{
				this.mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
			}
		}
		// Id 1 is shared by all three methods, so each post replaces the last.
		mNotificationManager.notify(1, this.mBuilder.build());
	}
	
	@Override
	public void updateProgress(Context context, int max, int now, int percent, android.app.NotificationManager mNotificationManager)
	{
		Log.d("PROGRES", max + " : " + now + " : " + percent);
		// The text shows percent, while the bar uses max and now; for example max 200, now 50 and
		// percent 25 give "…25%" and a quarter-full bar. The notification is made ongoing from
		// here on.
		this.mBuilder.setContentText((String) context.getResources().getText(R.string.newmapdl) + percent + "%").setProgress(max, now, false).setOngoing(true);
		mNotificationManager.notify(1, this.mBuilder.build());
	}
	
	@Override
	public void updateRecaching(Context context, int evtId, android.app.NotificationManager mNotificationManager)
	{
		// A maximum of 0 removes the progress bar; the text becomes the newmapservrecach string
		// followed by evtId.
		this.mBuilder.setContentText((String) context.getResources().getText(R.string.newmapservrecach) + evtId).setProgress(0, 0, false).setOngoing(true);
		mNotificationManager.notify(1, this.mBuilder.build());
	}
	
}
