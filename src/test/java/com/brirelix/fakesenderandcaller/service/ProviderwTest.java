/*
 * Tests the home-screen widget. It finds the app's receiver for APPWIDGET_UPDATE in the manifest
 * and checks that it is Providerw with its widget-info XML. It then creates a widget through
 * ShadowAppWidgetManager, which runs the provider's update. Finally it sends the PendingIntent
 * that update registered, to confirm it opens MainActivity.
 */
package com.brirelix.fakesenderandcaller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.brirelix.fakesenderandcaller.MainActivity;
import com.brirelix.fakesenderandcaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderwTest {

	/**
	 * Robolectric drops the views that Providerw updates by ComponentName, so the tap target is
	 * found as the PendingIntent that its update made.
	 */
	@Test
	public void tapOnTheWidgetOpensTheMainScreen() throws PendingIntent.CanceledException {

		Context context = RuntimeEnvironment.getApplication();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
		// get(0) requires at least one receiver for the update action in this package.
		ResolveInfo receiver = context.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0);
		assertEquals(Providerw.class.getName(), receiver.activityInfo.name);
		assertEquals(R.xml.providerw_info, receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// createWidget inflates the layout for a new widget ID and calls the provider's onUpdate
		// for it.
		int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Providerw.class, R.layout.providerek);
		assertNotNull(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(R.id.LinearLayout01));

		// FLAG_NO_CREATE returns only an existing PendingIntent with request code 0 and an equal
		// intent, or null if the update made none.
		PendingIntent tap = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_NO_CREATE);
		tap.send();
		// Sending an activity PendingIntent records the start on the application's shadow.
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
