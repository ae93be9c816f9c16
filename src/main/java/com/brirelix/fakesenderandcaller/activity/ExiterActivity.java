/*
 * Finishes on creation; started by DetailsActivity with CLEAR_TASK, it leaves no screens open.
 */
package com.brirelix.fakesenderandcaller.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Simply exits the whole app.
 *
 */
public class ExiterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		finish();
	}
}
