/*
 * Simulated incoming call shown when the alarm from DetailsActivity fires: it wakes the screen,
 * shows number and name from the Settings extra, loops the chosen sound and arms a 30-second
 * timeout. Accept opens CallProgressActivity with the same settings; reject and timeout stop the
 * sound and close. onDestroy drops the pending timeout and frees the player.
 */
package com.brirelix.fakesenderandcaller.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.domain.Settings;

public class IncomingCallActivity extends Activity implements View.OnClickListener {

	private TextView contactNumberLabel;
	private TextView contactNameLabel;
	
	private ImageView acceptCallButton;
	private ImageView rejectCallButton;
	
	/**
	 * Read from the Intent before init, since the display and ringtone steps use it.
	 */
	private Settings settings;
	
	private MediaPlayer ringtone;
	
	/**
	 * Created in init, so onDestroy can rely on it being set.
	 */
	private Handler noResponseHandler;
	
	/**
	 * The duration of a simulated call if there was no response from the user.
	 */
	private static final int RINGING_DURATION_SECONDS = 30;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		settings = (Settings) getIntent().getSerializableExtra(DetailsActivity.EXTRA_SETTINGS);
		
		setContentView(R.layout.activity_incoming_call);
		
		init();
	}
	
	private void init() {
		
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, lighting the display
		// when the alarm starts this screen; the lock is released at the end of init.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				getString(R.string.app_name));
		wakeLock.acquire();

		assignViews();
		displayContactDetails();
		playRingtone();
		setTimerToEndCallOnNoResponse();
		setOnClickListeners();
		
		wakeLock.release();
	}
	
	private void assignViews() {
		
		contactNumberLabel = (TextView) findViewById(R.id.contact_number_label);
		contactNameLabel = (TextView) findViewById(R.id.contact_name_label);
		acceptCallButton = (ImageView) findViewById(R.id.accept_call_button);
		rejectCallButton = (ImageView) findViewById(R.id.reject_call_button);
	}
	
	private void displayContactDetails() {
		
		contactNumberLabel.setText(settings.contactNumber);
		contactNameLabel.setText(settings.contactName);
	}

	private void playRingtone() {
		
		if (settings.ringtoneUriPath != null) {

            ringtone = MediaPlayer.create(this, Uri.parse(settings.ringtoneUriPath));
            // A sound that was removed since gives null, and the call rings silently. Else the
            // sound loops until accept, reject or the timeout stops it.
            if (ringtone != null) {
                ringtone.setLooping(true);
                ringtone.start();
            }
		}
	}
	
	private void setTimerToEndCallOnNoResponse() {
		
		// The check keeps a second call from posting a second end-of-call runnable.
		if (noResponseHandler == null) {

			noResponseHandler = new Handler();
			// Runs RINGING_DURATION_SECONDS * 1000 = 30000 ms later on the main thread and ends
			// the call as a reject would.
			noResponseHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					finishIncomingCall();
				}
			}, RINGING_DURATION_SECONDS * 1000);
		}
	}
	
	private void setOnClickListeners() {
		
		acceptCallButton.setOnClickListener(this);
		rejectCallButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.accept_call_button:
				startCallInProgressActivity();
				break;
				
			case R.id.reject_call_button:
				finishIncomingCall();
				break;
		}
	}
	
	private void startCallInProgressActivity() {
		
		startActivity(new Intent(this, CallProgressActivity.class)
										.putExtra(DetailsActivity.EXTRA_SETTINGS, settings));
		// The in-call screen is started before this one finishes, so ringing passes straight into
		// the call view and the sound stops on the way.
		finishIncomingCall();
	}
	
	private void finishIncomingCall() {
		
		// ringtone is null when no sound was chosen or the player could not be created; only stop
		// here, release waits for onDestroy.
		if (ringtone != null)
			ringtone.stop();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		
		// However the screen ends, its timeout is dropped and its player freed, so a screen
		// recreated by a rotation rings alone.
		noResponseHandler.removeCallbacksAndMessages(null);
		if (ringtone != null)
			ringtone.release();
		super.onDestroy();
	}
	
	/**
	 * Back is swallowed, so the fake call ends only by accept, reject or timeout.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}
}
