/*
 * Robolectric tests of the incoming-call screen and of the call-in-progress screen that accepting
 * it opens. Each screen is built directly with the Settings extra that start puts in its intent. A
 * create listener records every MediaPlayer in creation order, so an index counts players across
 * the whole test. The tests cover ringing, accept, reject, the unanswered timeout (run by idling
 * the main looper), recreation, and a timer label that is polled in real time.
 */
package com.brirelix.fakesenderandcaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.R;
import com.brirelix.fakesenderandcaller.domain.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The incoming call that the call alarm opens, and the call in progress after accepting it.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {

	/**
	 * A fresh list for each test, since JUnit builds a new instance per test; index n is the nth
	 * player created.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void standInTheDeviceSounds() {

		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void acceptStopsTheRingingAndOpensTheCallInProgress() {

		ActivityController<IncomingCallActivity> call = start(IncomingCallActivity.class);
		// A rotation frees the first screen's player, so the recreated screen rings alone.
		call.recreate();
		// Player 0 belongs to the first screen; END is the state after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		Activity activity = call.get();
		assertEquals("Alice", text(activity, R.id.contact_name_label));
		assertEquals("555 0100", text(activity, R.id.contact_number_label));
		// Player 1 was created by the recreated screen.
		MediaPlayer ringtone = players.get(1);
		assertTrue(ringtone.isPlaying());
		assertTrue(ringtone.isLooping());

		activity.findViewById(R.id.accept_call_button).performClick();
		Intent callIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CallProgressActivity.class.getName(), callIntent.getComponent().getClassName());
		assertEquals("555 0100", ((Settings) callIntent.getSerializableExtra(DetailsActivity.EXTRA_SETTINGS)).contactNumber);
		// Accepting stops the ringtone before the call-in-progress screen takes over.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringtone).getState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rejectOrThirtySecondsWithoutAnswerEndTheCallWhichBackDoesNot() {

		Activity rejected = open(IncomingCallActivity.class);
		// Back is ignored while the call rings.
		rejected.onBackPressed();
		assertFalse(rejected.isFinishing());
		rejected.findViewById(R.id.reject_call_button).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(0)).getState());
		assertTrue(rejected.isFinishing());

		Activity unanswered = open(IncomingCallActivity.class);
		// After 29 seconds of looper time the call is still ringing; one more second reaches 30
		// and ends it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(unanswered.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Index 1 because the rejected screen created player 0.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(1)).getState());
		assertTrue(unanswered.isFinishing());

		// A saved sound that was removed since: the call rings silently and still ends.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		Activity silent = open(IncomingCallActivity.class);
		silent.findViewById(R.id.reject_call_button).performClick();
		assertTrue(silent.isFinishing());
	}

	@Test
	public void callInProgressShowsTheContactAndCountsUntilEnded() throws InterruptedException {

		ActivityController<CallProgressActivity> call = start(CallProgressActivity.class);
		// Waits for the label to leave its empty start, then expects zero elapsed time.
		assertEquals("00:00:00", waitForTimer(call.get(), ""));
		// A rotation ends the first screen's timer, else the recreated screen's could never start.
		call.recreate();
		Activity activity = call.get();
		assertEquals("Alice", text(activity, R.id.contact_name_label));
		assertEquals("555 0100", text(activity, R.id.contact_number_label));
		assertNotNull(((ImageView) activity.findViewById(R.id.contact_image_view)).getDrawable());

		// Counting restarts from 00:00:00 on the recreated screen, then moves to 00:00:01.
		String timer = waitForTimer(activity, "");
		assertEquals("00:00:00", timer);
		assertEquals("00:00:01", waitForTimer(activity, timer));

		// Clicking the button panel ends the call.
		activity.findViewById(R.id.button_panel).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * The timer counts on a background thread in real time: this waits up to five seconds for
	 * the label to change from the given text.
	 */
	private String waitForTimer(Activity activity, String from) throws InterruptedException {

		// Polls every 50 ms, at most 100 times, idling the main looper so that label updates
		// posted to it run.
		for (int waited = 0; waited < 5000 && text(activity, R.id.timer_label).equals(from); waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the label whether or not it changed, so a timeout shows up as a failed
		// comparison.
		return text(activity, R.id.timer_label);
	}

	private Activity open(Class<? extends Activity> screen) {

		return start(screen).get();
	}

	/**
	 * Starts the screen with the Settings extra that the call alarm carries.
	 */
	private <T extends Activity> ActivityController<T> start(Class<T> screen) {

		Settings settings = new Settings();
		settings.contactName = "Alice";
		settings.contactNumber = "555 0100";
		// A file URI to a drawable in the source tree, resolved against the working directory, so
		// the image view gets a real bitmap.
		settings.contactPhotoUriPath = Uri.fromFile(new File("src/main/res/drawable/ic_sms.png")).toString();
		settings.ringtoneUriPath = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(DetailsActivity.EXTRA_SETTINGS, settings);
		// Returns the controller rather than the activity, so callers can recreate the screen.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private String text(Activity activity, int viewId) {

		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}
}
