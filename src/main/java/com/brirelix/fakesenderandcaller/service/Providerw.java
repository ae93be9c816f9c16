/*
 * Home-screen widget provider whose whole layout acts as a button that opens the app's
 * MainActivity. On an update it builds the launch intent and its PendingIntent only if they are
 * not already held. It keeps both in static fields for later updates in the same process. It then
 * binds the PendingIntent to the root view and pushes the views to all instances of this provider.
 */
package com.brirelix.fakesenderandcaller.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brirelix.fakesenderandcaller.R;

public class Providerw extends AppWidgetProvider {
	
	private static PendingIntent appPendingIntent = null;
	private static Intent appIntent = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.providerek);
		ComponentName thisWidget = new ComponentName(context, Providerw.class);

        if (appIntent == null){
        	String appPackageName = context.getApplicationContext().getPackageName();
        	appIntent = new Intent();
        	// The class name is built from the package name, so MainActivity must sit directly in
        	// the application package.
        	appIntent.setComponent(new ComponentName(appPackageName, appPackageName + ".MainActivity"));
        } 
        
        if (appPendingIntent == null) {
        	Bundle b = new Bundle();
        	appIntent.putExtras(b);
        	appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
        }
        
        views.setOnClickPendingIntent(R.id.LinearLayout01, appPendingIntent);
        appWidgetManager.updateAppWidget(thisWidget, views);
	}

}
