/*
 * Robolectric tests of SmsNotificationDisplayService and of the message screen that
 * SmsDisplayActivity shows. notify runs the service's onHandleIntent with Settings and finds the
 * notification it posted by comparing NotificationManager's list before and after. open builds the
 * screen from that notification's content intent, as a tap would. MediaPlayers are recorded as
 * they are created, so a test can tell whether a sound was played or no player was made.
 */
package com.brirelix.fakesenderandcaller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.activity.DetailsActivity;
import com.brirelix.fakesenderandcaller.activity.SmsDisplayActivity;
import com.brirelix.fakesenderandcaller.domain.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMS alarm's service, its notification, and the message screen that the notification opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeSmsTest {

	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void standInTheDeviceSounds() {

		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A ringtone plays only when its stream is audible.
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Sets the ring stream to volume 5, with no flags, so it is not silent.
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	@Test
	public void eachMessageIsNotifiedUnderTheNameOrElseTheNumberWithItsSound() {

		Notification named = notify("Alice", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		// The newest player is the one just made for the default notification sound.
		assertTrue(players.get(players.size() - 1).isPlaying());
		int playersCreated = players.size();
		// An empty name and an empty sound path: no player is made, and the title falls back to
		// the number.
		Notification unnamed = notify("", "");
		assertEquals(playersCreated, players.size());

		// Both notifications remain, so the second one did not replace the first.
		assertEquals(2, shadowOf(notificationManager()).getAllNotifications().size());
		assertEquals("Alice", named.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("555 0100", unnamed.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Call me back", named.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The older notification still opens its own message after a newer one is posted.
		assertFalse(shadowOf(named.contentIntent).isCanceled());
		// The tap opens SmsDisplayActivity with the message's own Settings.
		Intent displayIntent = shadowOf(named.contentIntent).getSavedIntent();
		assertEquals(SmsDisplayActivity.class.getName(), displayIntent.getComponent().getClassName());
		Settings displayed = (Settings) displayIntent.getSerializableExtra(DetailsActivity.EXTRA_SETTINGS);
		assertEquals("Alice", displayed.contactName);
		// notify leaves smsNotificationTime unset, so the service filled it in.
		assertNotNull(displayed.smsNotificationTime);

		// A saved sound that was removed since: the message is notified silently.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		// notify fails with IndexOutOfBoundsException unless a notification is still posted.
		notify("Alice", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	@Test
	public void messageScreenShowsTheMessageUnderTheContactAndClosesByTheUpArrow() {

		Activity named = open(notify("Alice", null));
		// The name is the title and the number the subtitle.
		assertEquals("Alice", named.getActionBar().getTitle());
		assertEquals("555 0100", named.getActionBar().getSubtitle());
		assertEquals("Call me back", text(named, R.id.msg_text_label));
		assertTrue(text(named, R.id.notification_time_label).length() > 0);
		// The home (up) item finishes the screen.
		shadowOf(named).clickMenuItem(android.R.id.home);
		assertTrue(named.isFinishing());

		// A null name shows the number as the title, with no subtitle, just as the empty name did
		// in the notification.
		Activity unnamed = open(notify(null, null));
		assertEquals("555 0100", unnamed.getActionBar().getTitle());
		assertNull(unnamed.getActionBar().getSubtitle());
	}

	/**
	 * Runs the service as the SMS alarm starts it, and returns the notification it posted.
	 */
	private Notification notify(String contactName, String ringtoneUriPath) {

		Settings settings = new Settings();
		settings.contactName = contactName;
		settings.contactNumber = "555 0100";
		settings.smsMsg = "Call me back";
		settings.ringtoneUriPath = ringtoneUriPath;
		// setupService creates the service and runs its onCreate before the intent is handled.
		SmsNotificationDisplayService service = Robolectric.setupService(SmsNotificationDisplayService.class);
		// A copy, so the later list can be compared with a snapshot.
		List<Notification> before = new ArrayList<>(shadowOf(notificationManager()).getAllNotifications());
		service.onHandleIntent(new Intent(service, SmsNotificationDisplayService.class).putExtra(DetailsActivity.EXTRA_SETTINGS, settings));
		List<Notification> after = new ArrayList<>(shadowOf(notificationManager()).getAllNotifications());
		// Notification does not override equals, so removeAll drops the very same objects and
		// leaves only what this call posted.
		after.removeAll(before);
		// Throws IndexOutOfBoundsException if the service posted nothing.
		return after.get(0);
	}

	private Activity open(Notification notification) {

		// The saved intent carries the notification's extras, as a tap would deliver them.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(SmsDisplayActivity.class, intent).setup().get();
	}

	private NotificationManager notificationManager() {

		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String text(Activity activity, int viewId) {

		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}
}
