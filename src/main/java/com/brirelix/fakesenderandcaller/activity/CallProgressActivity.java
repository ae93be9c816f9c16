/*
 * Shows a call already answered: number, name and optional photo come from the Settings extra sent
 * by IncomingCallActivity, and a background task counts seconds shown as HH:MM:SS. Tapping the
 * button panel cancels the task and closes the screen, and onDestroy cancels it again.
 */
package com.brirelix.fakesenderandcaller.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.domain.Settings;

public class CallProgressActivity extends Activity implements View.OnClickListener {
	
	private TextView contactNumberLabel;
	private TextView contactNameLabel;
	private TextView timerLabel;
	private ImageView contactImageView;
	private ImageView buttonPanel;
	
	private Settings settings;
	
	private CallTimerTask callTimerTask;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Read before init because displayContactDetails uses its fields.
		settings = (Settings) getIntent().getSerializableExtra(DetailsActivity.EXTRA_SETTINGS);
		
		setContentView(R.layout.activity_call_in_progress);
		
		init();
	}
	
	private void init() {
		
		assignViews();
		displayContactDetails();
		startCallProgressTimer();
		setOnClickListeners();
	}
	
	private void assignViews() {
		
		contactNumberLabel = (TextView) findViewById(R.id.contact_number_label);
		contactNameLabel = (TextView) findViewById(R.id.contact_name_label);
		timerLabel = (TextView) findViewById(R.id.timer_label);
		contactImageView = (ImageView) findViewById(R.id.contact_image_view);
		buttonPanel = (ImageView) findViewById(R.id.button_panel);
	}
	
	private void displayContactDetails() {
		
		contactNumberLabel.setText(settings.contactNumber);
		contactNameLabel.setText(settings.contactName);
		// The photo is optional; without a path the layout's own image stays.
		if (settings.contactPhotoUriPath != null)
			contactImageView.setImageURI(Uri.parse(settings.contactPhotoUriPath));
	}
	
	private void startCallProgressTimer() {
		
		callTimerTask = new CallTimerTask();
		callTimerTask.execute();
	}
	
	private void setOnClickListeners() {
		
		buttonPanel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
			case R.id.button_panel:
				
				endCall();
				break;
		}
	}
	
	private void endCall() {
		
		callTimerTask.cancel(true);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		
		// Leaving by Back or a rotation ends the timer too, so the next screen's timer can start.
		callTimerTask.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Counts whole seconds on a worker thread and hands each count to the UI thread through
	 * publishProgress, since timerLabel may only be touched there.
	 */
	private class CallTimerTask extends AsyncTask<Void, Integer, Void> {
		
		private int noOfSecondsElapsed;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			while (!isCancelled()) {
				
				// Publishing before the first sleep shows 00:00:00 at once instead of after one
				// second.
				publishProgress(noOfSecondsElapsed);
				
				try {
					
					// cancel(true) interrupts this sleep; the exception is swallowed and the loop
					// test then sees isCancelled and stops.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				
				noOfSecondsElapsed++;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... elapsedSeconds) {
			
			int seconds = elapsedSeconds[0];
			
			// Example: 3725 seconds gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 3725 % 60
			// = 5 seconds, shown as 01:02:05.
			int hours = seconds / 3600;
			int minutes = (seconds % 3600) / 60;
			seconds = seconds % 60;
			
			String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			timerLabel.setText(timeString);
		}
	}
}
