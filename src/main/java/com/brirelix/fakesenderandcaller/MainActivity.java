/*
 * Entry screen offering a fake SMS or a fake call; each choice opens DetailsActivity with
 * EXTRA_FAKE_TYPE set to FAKE_SMS or FAKE_CALL, which that screen reads to pick its fields, sounds
 * and trigger. Back is handed to RAmanager instead of the default handling.
 */
package com.brirelix.fakesenderandcaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.activity.DetailsActivity;
import com.brirelix.fakesenderandcaller.util.AppRater;
import com.ironsource.mobilcore.MobileCore;
import com.mobilecorestats.ra4.RAmanager;

public class MainActivity extends Activity {

	/**
	 * Values of EXTRA_FAKE_TYPE; DetailsActivity falls back to FAKE_CALL when the extra is absent.
	 */
	public static final int FAKE_SMS = 1;
	public static final int FAKE_CALL = 2;

	public static final String EXTRA_FAKE_TYPE = "fake_type";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		RAmanager.setContentView(this, R.layout.activity_main, true); //set layout and do show full banner at startup
		AppRater.app_launched(this);
		
		init();
	}
	
	private void init() {
		
		TextView sendSmsOption = (TextView) findViewById(R.id.send_sms_option);
		TextView makeCallOption = (TextView) findViewById(R.id.make_call_option);
		
		sendSmsOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onSendSmsOptionClick();
			}
		});
		
		makeCallOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onMakeCallOptionClick();
			}
		});
	}
	
	private void onSendSmsOptionClick() {
		
		startActivity(FAKE_SMS);
	}
	
	private void onMakeCallOptionClick() {
		
		startActivity(FAKE_CALL);
	}
	
	/**
	 * Overloads startActivity with an int parameter; calls with an Intent, like the last line,
	 * still reach the platform method.
	 */
	private void startActivity(int fakeType) {
		
		Intent detailsActivityIntent = new Intent(this, DetailsActivity.class)
										.putExtra(MainActivity.EXTRA_FAKE_TYPE, fakeType);
		startActivity(detailsActivityIntent);
	}
	
	@Override public void onBackPressed()
	{
		// super.onBackPressed is not called, so Back does not finish this screen by itself; what
		// follows is left to RAmanager with the app-exit trigger.
		RAmanager.showInterstitial(this, MobileCore.AD_UNIT_SHOW_TRIGGER.APP_EXIT, null);	
	}

}
