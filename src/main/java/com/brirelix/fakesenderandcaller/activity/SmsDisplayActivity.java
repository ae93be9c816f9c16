/*
 * Shows one message on its own screen. onCreate reads a Settings object from the "settings" extra
 * and inflates the layout, then fills the action bar with the contact name and number, the photo
 * view, and the message text and time. Every display step reads the Settings fields. The
 * action-bar home arrow closes the screen.
 */
package com.brirelix.fakesenderandcaller.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.domain.Settings;

public class SmsDisplayActivity extends Activity {
	private Settings settings;

	private ImageView contactImageView;
	private TextView msgTextLabel;
	private TextView notificationTimeLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = (Settings) getIntent().getSerializableExtra("settings");
		setContentView(R.layout.activity_sms_display);
		
		// init has to run after setContentView, because assignViews looks up its views in that
		// layout.
		init();
	}

	private void init(){
		assignViews();
		displayContactDetails();
		displayMsgDetails();
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected;
		// Only the home arrow is handled; returning false for other items leaves them to the
		// default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			itemSelected = true;
		} else {
			itemSelected = false;
		}
		return itemSelected;
	}
	
	private void assignViews(){
		contactImageView = (ImageView) findViewById(R.id.contact_image_view);
		msgTextLabel = (TextView) findViewById(R.id.msg_text_label);
		notificationTimeLabel = (TextView) findViewById(R.id.notification_time_label);
	}
	
	private void displayContactDetails(){
		ActionBar actionBar = getActionBar();
		assert actionBar != null;

		// With a null or empty name, the number becomes the title and no subtitle is set.
		// Otherwise the name is the title and the number is the subtitle.
		if (settings.contactName == null || settings.contactName.isEmpty()) {
			actionBar.setTitle(settings.contactNumber);
		}
		else {
			actionBar.setTitle(settings.contactName);
			actionBar.setSubtitle(settings.contactNumber);
		}

		if (settings.contactPhotoUriPath != null) {
			contactImageView.setImageURI(Uri.parse(settings.contactPhotoUriPath));
		}
	}
	
	private void displayMsgDetails(){
		msgTextLabel.setText(settings.smsMsg);
		notificationTimeLabel.setText(settings.smsNotificationTime);
	}
}
