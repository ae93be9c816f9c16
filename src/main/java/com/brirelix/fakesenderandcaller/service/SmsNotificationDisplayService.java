/*
 * Posts a message notification from a worker thread. onHandleIntent takes the Settings from the
 * "settings" extra and stamps them with the current short-format time. It then builds a
 * notification whose tap opens SmsDisplayActivity with those same settings. The screen is woken
 * while the notification is posted, and afterwards the chosen sound, if any, is played.
 * postNotification picks a random id, so each message gets its own notification instead of
 * replacing the previous one.
 */
package com.brirelix.fakesenderandcaller.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;

import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.activity.SmsDisplayActivity;
import com.brirelix.fakesenderandcaller.domain.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class SmsNotificationDisplayService extends IntentService {
	public SmsNotificationDisplayService() {
		super(SmsNotificationDisplayService.class.getCanonicalName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		Settings settings = (Settings) intent.getSerializableExtra("settings");
		
		Calendar notificationTime = Calendar.getInstance();
		// The time is written into the Settings before they go into the intent below, so the
		// detail screen shows the same time as the notification.
		settings.smsNotificationTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(notificationTime.getTime());
		
		// NEW_TASK is set because the activity is launched from a service context, not from an
		// activity.
		Intent smsDetailsIntent = new Intent(this, SmsDisplayActivity.class)
						.putExtra("settings", settings)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A random request code gives each message its own PendingIntent, so an older notification
		// still opens its own message.
		PendingIntent smsDetailsPendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), smsDetailsIntent, 0);

		// The title falls back to the number when the name is null or empty, matching the
		// action-bar title on the detail screen.
		Notification notification = new NotificationCompat.Builder(this)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(settings.smsMsg))
						.setSmallIcon(R.drawable.ic_sms)
						.setContentTitle((settings.contactName != null && !settings.contactName.isEmpty()) ? settings.contactName : settings.contactNumber)
						.setContentText(settings.smsMsg)
						.setTicker(settings.smsMsg)
						.setContentIntent(smsDetailsPendingIntent)
						.setAutoCancel(true)  
						.setWhen(notificationTime.getTimeInMillis())
						.build();
		
		final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, so the new
		// notification is seen. The lock is released right after posting.
		WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.app_name));
		wakeLock.acquire();
		postNotification(notification);
		wakeLock.release();
		
		if((settings.ringtoneUriPath != null) && !(settings.ringtoneUriPath.isEmpty())){
			Uri notificationSoundUri = Uri.parse(settings.ringtoneUriPath);
			Ringtone r = RingtoneManager.getRingtone(this, notificationSoundUri);
			// A sound that was removed since gives no ringtone, and the message stays silent.
			if (r != null)
				r.play();
		}
	}
	
	private void postNotification(Notification notification){
		int notificationId = new Random().nextInt();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}
}
