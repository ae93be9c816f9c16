/*
 * Collects the fake action's details: contact name, number and photo, typed or picked from
 * contacts, SMS text shown only for FAKE_SMS, the delay, and a ringtone or notification sound.
 * Pickers answer through onActivityResult and write into the shared settings object, while the
 * delay buttons and the custom dialog set delayInSeconds through setDelayTimer. Start validates,
 * copies the text fields into settings and sets an alarm that later opens IncomingCallActivity or
 * starts SmsNotificationDisplayService with settings as an extra, then clears the task.
 */
package com.brirelix.fakesenderandcaller.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.MainActivity;
import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.domain.Settings;
import com.brirelix.fakesenderandcaller.service.SmsNotificationDisplayService;

/**
 * The screen to type/select the details of the fake call or SMS and the time to wait.
 *
 */
public class DetailsActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to route each picker's result; they only need to
	 * differ from each other.
	 */
	private static final int REQ_PICK_PHOTO = 1001;
	private static final int REQ_PICK_CONTACT = 1002;
	private static final int REQ_PICK_RINGTONE = 1003;
	
	/**
	 * Also used as indices into the custom_time_unit array and as spinner positions in the custom
	 * time dialog; setDelayTimer treats any value other than UNIT_SECONDS as minutes.
	 */
	private static final int UNIT_SECONDS = 0;
	private static final int UNIT_MINUTES = 1;
	
	private static final int DEFAULT_DELAY_IN_SECONDS = 15;
	
	public static final String EXTRA_SETTINGS = "settings";
	
	/**
	 * Decides the visible fields, the default sound, the picker type, the preview behaviour and
	 * which component the alarm triggers.
	 */
	private int fakeType;
	
	/**
	 * The actions that will be configured with this screen.
	 */
	private Settings settings = new Settings();
	
	/**
	 * The amount of time between the user's click upon the "start button" and the triggering of the fake action.
	 */
	private int delayInSeconds;
	
	/**
	 * The UI components.
	 */
	private ImageView contactImageView;
	private EditText contactNameInput;
	private EditText contactNumberInput;
	private ImageButton browseContactButton;
	private ViewGroup msgContainer;
	private EditText msgInput;
	private Button timer5SecButton;
	private Button timer15SecButton;
	private Button timer30SecButton;
	private Button timer1MinButton;
	private Button customTimeButton;
	private TextView customTimeTextview;
	private TextView selectRingtoneLabel;
	private Button ringtoneButton;
	private ImageButton playButton;
	private Button startButton;
	
	/**
	 * The last played ringtone to stop when the user clicks the play or stop button.
	 */
	private Ringtone currentlyPlayingRingtone;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		fakeType = getIntent().getIntExtra(MainActivity.EXTRA_FAKE_TYPE, MainActivity.FAKE_CALL);
		
		setContentView(R.layout.activity_details);
		
		init();
	}

	private void init() {
		
		// Views are looked up first because every later step reads or writes them.
		assignViews();
		
		hideSmsMsgContainerIfFakeCall();
		setDefaultDelay();
		setOnClickListeners();
		
		// Fills settings.ringtoneUriPath with a default so a sound is set even if the picker is
		// never opened.
		prepareRingtoneDetails();
		
		// Display home button as up action (if applicable)
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean actionCompleted = false;
		
		// Only the action-bar home item is handled; returning false for others leaves them to the
		// platform.
		if (item.getItemId() == android.R.id.home) {
			
			finish();
			actionCompleted = true;
		}
		return actionCompleted;
	}
	
	private void assignViews() {
		
		contactImageView = (ImageView) findViewById(R.id.contact_image_view);
		contactNameInput = (EditText) findViewById(R.id.contact_name_input);
		contactNumberInput = (EditText) findViewById(R.id.contact_number_input);
		browseContactButton = (ImageButton) findViewById(R.id.browse_contact_button);
		msgContainer = (ViewGroup) findViewById(R.id.msg_container);
		msgInput = (EditText) findViewById(R.id.msg_input);
		timer5SecButton = (Button) findViewById(R.id.timer_5_sec_button);
		timer15SecButton = (Button) findViewById(R.id.timer_15_sec_button);
		timer30SecButton = (Button) findViewById(R.id.timer_30_sec_button);
		timer1MinButton = (Button) findViewById(R.id.timer_1_min_button);
		customTimeButton = (Button) findViewById(R.id.custom_time_button);
		customTimeTextview = (TextView) findViewById(R.id.custom_time_textview);
		selectRingtoneLabel = (TextView) findViewById(R.id.select_ringtone_label);
		ringtoneButton = (Button) findViewById(R.id.ringtone_button);
		playButton = (ImageButton) findViewById(R.id.play_button);
		startButton = (Button) findViewById(R.id.start_button);
	}

	private void hideSmsMsgContainerIfFakeCall() {
		
		if (fakeType == MainActivity.FAKE_CALL)
			msgContainer.setVisibility(View.GONE);
	}

	private void setDefaultDelay() {
		
		setDelayTimer(DEFAULT_DELAY_IN_SECONDS, UNIT_SECONDS);
	}
	
	private void setOnClickListeners() {
		
		contactImageView.setOnClickListener(this);
		browseContactButton.setOnClickListener(this);
		timer5SecButton.setOnClickListener(this);
		timer15SecButton.setOnClickListener(this);
		timer30SecButton.setOnClickListener(this);
		timer1MinButton.setOnClickListener(this);
		customTimeButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		ringtoneButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
	}
	
	/**
	 * Calls default to the system ringtone and SMS to the default notification sound with its own
	 * label; the URI string goes into settings and the sound's title onto the button.
	 */
	private void prepareRingtoneDetails() {

		Uri defaultRingtoneUri;
		if (fakeType == MainActivity.FAKE_CALL) {
			
			defaultRingtoneUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
		}
		else {
			
			defaultRingtoneUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
			selectRingtoneLabel.setText(R.string.select_notification_sound);
		}
		settings.ringtoneUriPath = defaultRingtoneUri.toString();
		
		String ringtoneName = RingtoneManager.getRingtone(this, defaultRingtoneUri).getTitle(this);
		ringtoneButton.setText(ringtoneName);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

			case R.id.contact_image_view:
				
				onContactImageClick();
				break;
		
			case R.id.browse_contact_button:
	
				onBrowseContactButtonClick();
				break;
		
			case R.id.timer_5_sec_button:
				
				setDelayTimer(5, UNIT_SECONDS);
				break;
				
			case R.id.timer_15_sec_button:
				
				setDelayTimer(15, UNIT_SECONDS);
				break;
				
			case R.id.timer_30_sec_button:
				
				setDelayTimer(30, UNIT_SECONDS);
				break;
				
			case R.id.timer_1_min_button:
				
				setDelayTimer(1, UNIT_MINUTES);
				break;
				
			case R.id.custom_time_button:
				
				onCustomTimeButtonClick();
				break;
				
			case R.id.ringtone_button:
				
				onRingtoneButtonClick();
				break;
				
			case R.id.play_button:
				
				onPlayButtonClick();
				break;
				
			case R.id.start_button:
	
				onStartButtonClick();
				break;
		}
	}
	
	private void onContactImageClick() {
		
		// Any image type is accepted; the result comes back under REQ_PICK_PHOTO with the image
		// URI in data.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK).setType("image/*");
		startActivityForResult(photoPickerIntent, REQ_PICK_PHOTO);
	}

	private void onBrowseContactButtonClick() {
		
    	Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
    	startActivityForResult(contactPickerIntent, REQ_PICK_CONTACT);
	}
	
	private void onRingtoneButtonClick() {
		
		// Opens the system sound picker with a default entry, limited to ringtones or notification
		// sounds by fakeType, and preselects the current choice; a null ringtoneUriPath preselects
		// nothing.
		Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 
                			fakeType == MainActivity.FAKE_CALL ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                			settings.ringtoneUriPath != null ? Uri.parse(settings.ringtoneUriPath) : null);
		
		startActivityForResult(ringtonePickerIntent, REQ_PICK_RINGTONE);
	}
	
	private void onCustomTimeButtonClick() {
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Inflating into a throwaway FrameLayout gives the layout a parent for its params; the
		// returned view is that FrameLayout holding the dialog layout.
		View customTimeDialogLayout = layoutInflater.inflate(R.layout.dialog_custom_time, new FrameLayout(this));
		final EditText numberInput = (EditText) customTimeDialogLayout.findViewById(R.id.number_input);
		final Spinner unitSpinner = (Spinner) customTimeDialogLayout.findViewById(R.id.unit_spinner);
		final Button okButton = (Button) customTimeDialogLayout.findViewById(R.id.ok_button);
		Button cancelButton = (Button) customTimeDialogLayout.findViewById(R.id.cancel_button);
		
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
		dialog.setTitle(R.string.custom_time);
		dialog.setContentView(customTimeDialogLayout);
		dialog.show();
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String time = numberInput.getText().toString().trim();
				// The spinner position is used directly as the unit, so its entries follow the
				// UNIT_SECONDS, UNIT_MINUTES order.
				int unit = unitSpinner.getSelectedItemPosition();
				
				// Empty input and zero set an error on the field and keep the dialog open; only an
				// accepted value dismisses it.
				if (time.isEmpty())
					numberInput.setError(getString(R.string.required));
				else if (Integer.parseInt(time) == 0)
					numberInput.setError(getString(R.string.enter_value_greater_than_0));
				else {

					setDelayTimer(Integer.parseInt(time), unit);
					dialog.dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
	}
	
	private void setDelayTimer(int time, int unit) {
		
		// Example: setDelayTimer(1, UNIT_MINUTES) gives 1 * 60 = 60 seconds and the label "1 "
		// plus the minutes entry of custom_time_unit; setDelayTimer(30, UNIT_SECONDS) gives 30.
		delayInSeconds = time * (unit == UNIT_SECONDS ? 1 : 60);
		customTimeTextview.setText(time + " " + getResources().getStringArray(R.array.custom_time_unit)[unit]);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled picker leaves settings and the screen unchanged.
		if (resultCode == Activity.RESULT_OK) {
			
			switch (requestCode) {
			
				case REQ_PICK_PHOTO:
					
					onPhotoPicked(data);
					break;
					
				case REQ_PICK_CONTACT:
					
					onContactPicked(data);
					break;
					
				case REQ_PICK_RINGTONE:
					
					onRingtonePicked(data);
					break;
			}
		}
	}

	private void onPhotoPicked(Intent data) {
		
		// Settings travels as a Serializable extra, so the URI is kept as a string and parsed
		// again where it is shown.
		settings.contactPhotoUriPath = data.getData().toString();
		
		contactImageView.setImageURI(data.getData());
	}
	
	@SuppressLint("NewApi")
	private void onContactPicked(Intent data) {
		
		// The contact's name, number and photo path replace those in settings, and the inputs are
		// filled so they can still be edited; Start reads the inputs again.
		Settings contactDetails = getPickedContactDetails(data);
		
		settings.contactName = contactDetails.contactName;
		settings.contactNumber = contactDetails.contactNumber;
		settings.contactPhotoUriPath = contactDetails.contactPhotoUriPath;
		
		contactNameInput.setText(settings.contactName);
		contactNumberInput.setText(settings.contactNumber);
		
		if (contactDetails.contactPhotoUriPath != null)
			contactImageView.setImageURI(Uri.parse(settings.contactPhotoUriPath));
	}
	
	@SuppressLint("NewApi")
	private Settings getPickedContactDetails(Intent data) {
		
		Uri contactUri = data.getData();

		// The picked URI names one contact row; its ID, display name and photo URI are read, and
		// the cursor is closed before the phone query.
		Cursor contactCursor = getContentResolver().query(contactUri, null, null, null, null);
		contactCursor.moveToFirst();

		String contactId = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
		String contactName = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
		String contactPhoto = contactCursor.getString(contactCursor.getColumnIndex(Contacts.PHOTO_URI));
		contactCursor.close();

		Settings contactDetails = new Settings();
		contactDetails.contactName = contactName;
		// The number lives in a separate table, looked up by the contact ID.
		contactDetails.contactNumber = getPickedContactNumber(contactId);
		contactDetails.contactPhotoUriPath = contactPhoto;
		
		return contactDetails;
	}

	private String getPickedContactNumber(String contactId) {
		
		String contactNumber = null;
		
		Cursor phoneCursor = null;
		try {

			// Binds the ID as a selection argument and asks only for NUMBER; the first row is
			// taken, so a contact with several numbers yields one and a contact with none yields
			// null.
			phoneCursor = getContentResolver().query(
			        Phone.CONTENT_URI,
			        new String[] {Phone.NUMBER}, 
			        Phone.CONTACT_ID + "= ? ", 
			        new String[] {contactId}, 
			        null
			);
			
			if (phoneCursor.moveToFirst())
				contactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
		} 
		finally {
			
			if (phoneCursor != null)
				phoneCursor.close();
		}
		
		return contactNumber;
	}
	
	private void onRingtonePicked(Intent data) {
		
		String ringtoneName = getString(R.string.none);
		
		// Cleared first so that choosing silent, which returns no URI, stores null and shows the
		// none label; the fake call then rings silently and preview does nothing.
		settings.ringtoneUriPath = null;
		Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		if (ringtoneUri != null) {
			
			settings.ringtoneUriPath = ringtoneUri.toString();
			ringtoneName = RingtoneManager.getRingtone(this, ringtoneUri).getTitle(this);
		}
		ringtoneButton.setText(ringtoneName);
	}
	
	private void onPlayButtonClick() {
		
		if (settings.ringtoneUriPath != null) {
			
			// Calls toggle: one click starts the ringtone and shows a stop icon, the next stops it
			// and restores play. For SMS each click plays the sound again with no icon change.
			if (fakeType == MainActivity.FAKE_CALL) {
				
				if (currentlyPlayingRingtone == null) {

		            playRingtone();
		            playButton.setImageResource(R.drawable.ic_media_stop);
				}
				else {
					
					currentlyPlayingRingtone.stop();
					currentlyPlayingRingtone = null;
					playButton.setImageResource(R.drawable.ic_media_play);
				}
			}
			else {
				playRingtone();
			}
		}
	}
	
	private void playRingtone() {

        currentlyPlayingRingtone = RingtoneManager.getRingtone(this, Uri.parse(settings.ringtoneUriPath));
        currentlyPlayingRingtone.play();
	}
	
	@Override
	protected void onDestroy() {
		
		// A preview still playing stops with the screen.
		if (currentlyPlayingRingtone != null)
			currentlyPlayingRingtone.stop();
		super.onDestroy();
	}
	
	private void onStartButtonClick() {
		
		// Nothing is scheduled unless validation passes; failures show errors on the fields.
		if (validate()) {
			
			// The inputs are read here, so edits after picking a contact are what get sent; an
			// empty name is allowed.
			settings.contactName = contactNameInput.getText().toString().trim();
			settings.contactNumber = contactNumberInput.getText().toString().trim();
			settings.smsMsg = msgInput.getText().toString().trim();
			
			prepareFakeActionTrigger();
			
			// CLEAR_TASK removes this app's screens from the task and ExiterActivity finishes at
			// once, so the app closes while the alarm waits.
			startActivity(new Intent(this, ExiterActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
					));
			finish();
		}
	}

	/**
	 * The number is always required and the message only for FAKE_SMS; both checks run so each
	 * empty field gets its own error.
	 */
	private boolean validate() {

		boolean validationSuccess = true;
		clearErrorMessages();

		if (contactNumberInput.getText().toString().trim().isEmpty()) {
			
			contactNumberInput.setError(getString(R.string.required));
			validationSuccess = false;
		}

		if ((fakeType == MainActivity.FAKE_SMS) && (msgInput.getText().toString().trim().isEmpty())) {
			
			msgInput.setError(getString(R.string.required));
			validationSuccess = false;
		}

		return validationSuccess;
	}
	
	private void prepareFakeActionTrigger() {
		
		// A call opens IncomingCallActivity directly; an SMS goes to
		// SmsNotificationDisplayService. Both receive settings under EXTRA_SETTINGS.
		Class<? extends ContextWrapper> fakeActionClass = fakeType == MainActivity.FAKE_CALL ? 
														IncomingCallActivity.class : SmsNotificationDisplayService.class;
		Intent fakeActionTrigger = new Intent(getBaseContext(), fakeActionClass)
										.putExtra(EXTRA_SETTINGS, settings);
		// The activity is launched from outside any activity, which needs FLAG_ACTIVITY_NEW_TASK.
		// With request code 0 and FLAG_CANCEL_CURRENT, an earlier pending intent for the same
		// component is cancelled, so a new start replaces one still waiting of the same kind.
		PendingIntent fakeActionPendingIntent = fakeType == MainActivity.FAKE_CALL ? 
												PendingIntent.getActivity(getBaseContext(), 0, fakeActionTrigger.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT) : 
												PendingIntent.getService(getBaseContext(), 0, fakeActionTrigger, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The long literal keeps the product in long arithmetic; with the 15-second default this
		// is now plus 15000 ms. RTC_WAKEUP fires at that wall-clock time even while the device
		// sleeps.
		long triggerAtMillis = System.currentTimeMillis() + delayInSeconds * 1000L;
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, fakeActionPendingIntent);
	}
	
    private void clearErrorMessages() {

    	// Errors from an earlier Start attempt are cleared so only current ones show.
    	contactNumberInput.setError(null);
    	msgInput.setError(null);
    }
}
