/*
 * Robolectric tests that drive the main screen as a user would: through the launcher intent, the
 * two option clicks that open the details screen with a fake-type extra, Back, and the rate dialog
 * that appears from the second launch on. Each call to launch builds a fresh MainActivity, so the
 * rate tests depend on what the app records between launches within one test. They count dialogs
 * through ShadowDialog's list of every dialog shown so far.
 */
package com.brirelix.fakesenderandcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.brirelix.fakesenderandcaller.activity.DetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen and the rate prompt that it runs. launcherStartsTheMainScreen is also the
 * README's way to start the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartsTheMainScreen() throws Exception {

		Context context = RuntimeEnvironment.getApplication();
		// The launcher activity is resolved from the package's manifest rather than named, so this
		// follows whichever activity the launcher entry points at.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> launcherClass = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcherClass, launchIntent).setup().get();

		activity.findViewById(R.id.send_sms_option).performClick();
		Intent detailsIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
		// 0 is only the default that getIntExtra returns when the extra is absent.
		assertEquals(MainActivity.FAKE_SMS, detailsIntent.getIntExtra(MainActivity.EXTRA_FAKE_TYPE, 0));

		activity.findViewById(R.id.make_call_option).performClick();
		// getNextStartedActivity removes the intent it returns, so this reads the second click's
		// intent rather than the first.
		assertEquals(MainActivity.FAKE_CALL, shadowOf(activity).getNextStartedActivity().getIntExtra(MainActivity.EXTRA_FAKE_TYPE, 0));

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateDialogFromTheSecondLaunchOpensTheStorePage() {

		MainActivity activity = launch();
		// The first launch shows no prompt.
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		activity = launch();
		// The second launch shows the prompt, and button 0 is rate.
		rateDialogButton(0).performClick();
		Intent storeIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, storeIntent.getAction());
		assertEquals("market://details?id=com.brirelix.fakesenderandcaller", storeIntent.getDataString());
	}

	@Test
	public void remindLaterAsksAgainAndNoThanksNeverDoes() {

		launch();
		launch();
		// Remind later is clicked on the second launch.
		rateDialogButton(1).performClick();

		launch();
		// Dialogs shown so far: one on launch 2 and one on launch 3 after remind later, so 2.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		rateDialogButton(2).performClick();

		launch();
		launch();
		// After no thanks, launches 4 and 5 add no dialog, so the count stays at 2.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	private MainActivity launch() {

		// setup runs create, start and resume, so any dialog the screen shows on start is already
		// up.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * 0 is rate, 1 remind later, 2 no thanks, in the order that AppRater adds them below its text.
	 */
	private Button rateDialogButton(int index) {

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewGroup content = dialog.findViewById(android.R.id.content);
		// The buttons follow the prompt's text as children of the root layout, so index + 1 skips
		// the text.
		return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index + 1);
	}
}
