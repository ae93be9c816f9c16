/*
 * Robolectric tests of the details screen, reached as the app reaches it: an option is clicked on
 * a fresh MainActivity and DetailsActivity is built from the intent that click started. They check
 * validation of the inputs, the delay set by a preset or the custom dialog, and the alarm that
 * start schedules. For that alarm they check its trigger time, its target (IncomingCallActivity
 * for a call, SmsNotificationDisplayService for an SMS) and the Settings extra it carries. The
 * sound, photo and contact pickers are answered through receiveResult. All helpers work on the
 * activity field, so open must run first; a later open replaces it.
 */
package com.brirelix.fakesenderandcaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.MainActivity;
import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.domain.Settings;
import com.brirelix.fakesenderandcaller.service.SmsNotificationDisplayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;

/**
 * DetailsActivity as the main screen opens it, for a call and for an SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

	/**
	 * Given as the ringtone picker's result; the button's label is then compared with
	 * RingtoneManager's title for the same URI.
	 */
	private static final Uri PICKED_SOUND = Uri.parse("content://media/internal/audio/media/7");

	/**
	 * Set by open and read by every other helper.
	 */
	private DetailsActivity activity;

	@Before
	public void standInTheDeviceSounds() {

		// Gives each data source a duration of 600000 ms with no preparation delay, because
		// ShadowMediaPlayer rejects a data source it has no MediaInfo for.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	@Test
	public void presetsAndCustomDialogSetTheDelayOfTheCallAlarm() {

		open(R.id.make_call_option);
		click(R.id.timer_5_sec_button);
		assertEquals("5 seconds", text(R.id.custom_time_textview));

		click(R.id.custom_time_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText numberInput = dialog.findViewById(R.id.number_input);
		dialog.findViewById(R.id.ok_button).performClick();
		// An empty value is rejected as required.
		assertEquals(activity.getString(R.string.required), numberInput.getError());
		numberInput.setText("0");
		dialog.findViewById(R.id.ok_button).performClick();
		// A value of 0 is rejected and the dialog stays open.
		assertEquals(activity.getString(R.string.enter_value_greater_than_0), numberInput.getError());
		assertTrue(dialog.isShowing());

		numberInput.setText("2");
		((Spinner) dialog.findViewById(R.id.unit_spinner)).setSelection(1);
		dialog.findViewById(R.id.ok_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("2 minutes", text(R.id.custom_time_textview));

		// The spaces around the name are trimmed: the saved name is "Alice".
		type(R.id.contact_name_input, " Alice ");
		type(R.id.contact_number_input, "555 0100");
		// before and after bracket the click, so the trigger must fall 120000 ms (2 minutes) after
		// some moment inside that window.
		long before = System.currentTimeMillis();
		click(R.id.start_button);
		long after = System.currentTimeMillis();

		ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Example: a click at time t schedules t + 120000, which lies between before + 120000 and
		// after + 120000.
		assertTrue(alarm.getTriggerAtMs() >= before + 120000 && alarm.getTriggerAtMs() <= after + 120000);
		ShadowPendingIntent trigger = shadowOf(alarm.operation);
		// The call alarm starts the incoming-call screen directly, not through a service.
		assertTrue(trigger.isActivityIntent());
		assertEquals(IncomingCallActivity.class.getName(), trigger.getSavedIntent().getComponent().getClassName());
		Settings settings = settings(alarm);
		assertEquals("Alice", settings.contactName);
		assertEquals("555 0100", settings.contactNumber);
		// No sound was picked, so the default ringtone URI is stored.
		assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString(), settings.ringtoneUriPath);

		Intent exiterIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExiterActivity.class.getName(), exiterIntent.getComponent().getClassName());
		// assertEquals on the flags requires exactly these two and no others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exiterIntent.getFlags());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void smsStartRequiresNumberAndMessageThenSchedulesTheNotification() {

		open(R.id.send_sms_option);
		// Start with every field empty sets both errors, schedules nothing and keeps the screen
		// open.
		click(R.id.start_button);
		EditText numberInput = activity.findViewById(R.id.contact_number_input);
		EditText msgInput = activity.findViewById(R.id.msg_input);
		assertEquals(activity.getString(R.string.required), numberInput.getError());
		assertEquals(activity.getString(R.string.required), msgInput.getError());
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertFalse(activity.isFinishing());

		type(R.id.contact_number_input, "555 0100");
		type(R.id.msg_input, "Call me back");
		long before = System.currentTimeMillis();
		click(R.id.start_button);

		ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
		// With no preset chosen, an SMS fires 15 s after the click; the upper bound allows up to
		// one second for the click to run.
		assertTrue(alarm.getTriggerAtMs() >= before + 15000 && alarm.getTriggerAtMs() < before + 16000);
		ShadowPendingIntent trigger = shadowOf(alarm.operation);
		// The SMS alarm starts a service, which posts the notification.
		assertTrue(trigger.isServiceIntent());
		assertEquals(SmsNotificationDisplayService.class.getName(), trigger.getSavedIntent().getComponent().getClassName());
		Settings settings = settings(alarm);
		assertEquals("Call me back", settings.smsMsg);
		// An SMS defaults to the notification sound, not the ringtone.
		assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString(), settings.ringtoneUriPath);
	}

	@Test
	public void soundPickerSetsTheSoundAndPlayTogglesForACall() {

		open(R.id.make_call_option);
		Context context = activity;
		assertEquals(RingtoneManager.getRingtone(context, android.provider.Settings.System.DEFAULT_RINGTONE_URI).getTitle(context), text(R.id.ringtone_button));

		ImageButton playButton = activity.findViewById(R.id.play_button);
		// Each click toggles the icon: stop while playing, then play again.
		playButton.performClick();
		assertEquals(R.drawable.ic_media_stop, shadowOf(playButton.getDrawable()).getCreatedFromResId());
		playButton.performClick();
		assertEquals(R.drawable.ic_media_play, shadowOf(playButton.getDrawable()).getCreatedFromResId());

		click(R.id.ringtone_button);
		pick(RingtoneManager.ACTION_RINGTONE_PICKER, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, PICKED_SOUND));
		assertEquals(RingtoneManager.getRingtone(context, PICKED_SOUND).getTitle(context), text(R.id.ringtone_button));

		click(R.id.ringtone_button);
		// A result without the picked-URI extra means no sound, and the label shows the "none"
		// string.
		pick(RingtoneManager.ACTION_RINGTONE_PICKER, new Intent());
		assertEquals(activity.getString(R.string.none), text(R.id.ringtone_button));
	}

	@Test
	public void photoAndContactPickersFillTheDetails() {

		// Registers ContactsProvider under the contacts authority, so the screen's contact and
		// phone queries reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		open(R.id.make_call_option);

		click(R.id.contact_image_view);
		// A file URI to a drawable in the source tree, resolved against the working directory; it
		// is only compared as a string.
		Uri photo = Uri.fromFile(new File("src/main/res/drawable/ic_sms.png"));
		pick(Intent.ACTION_PICK, new Intent().setData(photo));
		type(R.id.contact_number_input, "555 0100");
		click(R.id.start_button);
		assertEquals(photo.toString(), settings(nextAlarm()).contactPhotoUriPath);

		open(R.id.make_call_option);
		click(R.id.browse_contact_button);
		// The URI ends in 7, which the provider echoes as _ID and which its phone query accepts.
		pick(Intent.ACTION_PICK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
		assertEquals("Bob", text(R.id.contact_name_input));
		// Of the two numbers the provider returns for contact 7, only the first fills the field.
		assertEquals("555 0107", text(R.id.contact_number_input));
		click(R.id.start_button);
		Settings settings = settings(nextAlarm());
		assertEquals("Bob", settings.contactName);
		assertEquals("555 0107", settings.contactNumber);
		// The contact's PHOTO_URI becomes the photo path without any photo being picked.
		assertEquals(ContactsProvider.PHOTO, settings.contactPhotoUriPath);
	}

	/**
	 * Stands in for the phone's contacts: contact 7, Bob, with a photo and two numbers.
	 */
	public static class ContactsProvider extends ContentProvider {

		/**
		 * The PHOTO_URI value of the contact row, so the test can compare the saved path with it.
		 */
		static final String PHOTO = "content://com.android.contacts/contacts/7/photo";

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

			// Queries on the phone table return numbers; any other URI gets the contact row.
			if (uri.equals(Phone.CONTENT_URI)) {

				MatrixCursor phones = new MatrixCursor(new String[] {Phone.NUMBER});
				// Expects the contact ID as the first selection argument; only ID 7 yields rows,
				// and any other ID gets an empty cursor.
				if ("7".equals(selectionArgs[0])) {
					phones.addRow(new Object[] {"555 0107"});
					phones.addRow(new Object[] {"555 0108"});
				}
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI});
			// One row for any URI, with _ID taken from the URI's last path segment.
			contact.addRow(new Object[] {uri.getLastPathSegment(), "Bob", PHOTO});
			return contact;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	private void open(int optionId) {

		// The intent comes from the real click, so its extras match what the app sends.
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mainActivity.findViewById(optionId).performClick();
		activity = Robolectric.buildActivity(DetailsActivity.class, shadowOf(mainActivity).getNextStartedActivity()).setup().get();
	}

	private void click(int viewId) {

		activity.findViewById(viewId).performClick();
	}

	private void type(int inputId, String text) {

		((EditText) activity.findViewById(inputId)).setText(text);
	}

	private String text(int viewId) {

		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/**
	 * Answers the picker that the screen started last, which must have the given action.
	 */
	private void pick(String action, Intent result) {

		// Takes the queued intent that was started for a result; receiveResult matches it to its
		// request code and delivers the result to onActivityResult.
		Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(action, pickerIntent.getAction());
		shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, result);
	}

	private AlarmManager alarmManager() {

		// The alarms the screen scheduled are read from this manager's shadow.
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	private ShadowAlarmManager.ScheduledAlarm nextAlarm() {

		return shadowOf(alarmManager()).getNextScheduledAlarm();
	}

	private Settings settings(ShadowAlarmManager.ScheduledAlarm alarm) {

		// The Settings are read back from the intent saved in the alarm's PendingIntent, under the
		// key that DetailsActivity puts them.
		return (Settings) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra(DetailsActivity.EXTRA_SETTINGS);
	}
}
