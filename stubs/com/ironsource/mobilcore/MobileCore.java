package com.ironsource.mobilcore;

/**
 * Stand-in for the ad SDK's MobileCore, which is not here: only the trigger that the app names.
 */
public class MobileCore {

	public enum AD_UNIT_SHOW_TRIGGER {
		APP_EXIT
	}
}
