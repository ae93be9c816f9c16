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
	
	/**
	 * Both are static, so they are built on the first update in a process and reused by every
	 * later update.
	 */
	private static PendingIntent configPendingIntent = null;
	private static Intent appIntent = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.providerek);
		ComponentName watchWidget = new ComponentName(context, Providerw.class);

        if (appIntent == null){
        	String app_packge_name = context.getApplicationContext().getPackageName();
        	appIntent = new Intent();
        	// The target is the package name plus ".MainActivity", e.g. "a.b" gives
        	// "a.b.MainActivity".
        	appIntent.setComponent(new ComponentName(app_packge_name, app_packge_name + ".MainActivity"));
        } 
        
        if (configPendingIntent == null) {
        	Bundle b = new Bundle();
        	appIntent.putExtras(b);
        	// The empty bundle is attached before the PendingIntent is created; extras added later
        	// would not reach it.
        	configPendingIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
        }
        
        views.setOnClickPendingIntent(R.id.LinearLayout01, configPendingIntent);
        // Updating by ComponentName applies the same views and click target to every instance of
        // this widget, whatever appWidgetIds holds.
        appWidgetManager.updateAppWidget(watchWidget, views);
	}

}
