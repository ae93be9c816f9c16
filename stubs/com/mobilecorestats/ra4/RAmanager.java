package com.mobilecorestats.ra4;

import android.app.Activity;

import com.ironsource.mobilcore.MobileCore;

/**
 * Stand-in for the ad SDK's RAmanager, which is not here: it shows no ad, and does what the
 * screen itself needs.
 */
public class RAmanager {

	/**
	 * Sets the activity's layout; no banner is shown.
	 */
	public static void setContentView(Activity activity, int layout, boolean showBanner) {

		activity.setContentView(layout);
	}

	/**
	 * Shows no interstitial; on APP_EXIT the activity is finished, so Back still closes the app.
	 */
	public static void showInterstitial(Activity activity, MobileCore.AD_UNIT_SHOW_TRIGGER trigger, Object callback) {

		if (trigger == MobileCore.AD_UNIT_SHOW_TRIGGER.APP_EXIT)
			activity.finish();
	}
}
