/*
 * Decides when to ask the user to rate the app. A private preferences file keeps a launch count,
 * the first launch time and a never-again flag. app_launched raises the count, records the first
 * time, and opens a dialog built in code once both thresholds are met. Of the dialog's three
 * choices, only no thanks stops later prompts, by writing the flag through the editor it was
 * given.
 */
package com.brirelix.fakesenderandcaller.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirelix.fakesenderandcaller.R;

public class AppRater {
    private final static String PREF_FIRST_LAUNCH_TIME = "first_launch_time";
    private final static String PREF_LAUNCH_COUNT = "launch_count";
    private final static String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    
    /**
     * With zero days the time check reduces to now being at or after the recorded first launch, so
     * in practice the launch count gates the prompt.
     */
    private static final int DAYS_UNTIL_PROMPT = 0;
    private static final int LAUNCHES_UNTIL_PROMPT = 2;
    
    public static void app_launched(Context context) {
	    	SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	        // After no thanks has been chosen, nothing more is counted or stored.
	        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) { return ; }
	         
	        SharedPreferences.Editor editor = prefs.edit();
	         
	        // Increment launch counter
	        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
	        editor.putLong(PREF_LAUNCH_COUNT, launch_count);
	        
	        // Get date of first launch
	        Long first_launch_time = prefs.getLong(PREF_FIRST_LAUNCH_TIME, 0);
	        // Zero means no first launch is stored yet, so the first call records the current
	        // time.
	        if (first_launch_time == 0)  {
	            first_launch_time = System.currentTimeMillis();
	            editor.putLong(PREF_FIRST_LAUNCH_TIME, first_launch_time);
	        }
	        
	        // Wait at least n days before opening
	        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
	            if (System.currentTimeMillis() >= first_launch_time + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
	                showRateDialog(context, editor);
	            }
	        }        
	        // The commit runs after dialog.show returns, since show does not wait for a choice;
	        // the count and time are saved either way.
	        editor.commit();
    }   
    
    /**
     * The editor is shared with app_launched: no thanks writes the flag through it and commits
     * again. A null editor is allowed, and then no thanks only dismisses the dialog.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final String appTitle = context.getString(R.string.app_name);
    	final Dialog dialog = new Dialog(context);
        dialog.setTitle(String.format(context.getString(R.string.rate_app), appTitle));
         
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(10, 10, 10, 10);        
        
        TextView tv = new TextView(context);
        tv.setText(String.format(context.getString(R.string.rate_app_details_text), appTitle));
        tv.setWidth(240);
        tv.setPadding(0, 0, 0, 10);
        ll.addView(tv);
         
        Button rateButton = new Button(context);
        rateButton.setText(String.format(context.getString(R.string.rate_app), appTitle));
        rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // The store listing URI is built from the application's package name, and the
                // dialog closes once the view intent is started.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));                
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);
     
        Button remindLaterButton = new Button(context);
        remindLaterButton.setText(context.getString(R.string.remind_later));
        remindLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(remindLaterButton);
         
        Button noThanksButton = new Button(context);
        noThanksButton.setText(context.getString(R.string.no_thanks));
        noThanksButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	if (editor != null) {
	                editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
	                editor.commit();
            	}
                dialog.dismiss();
            }
        });
        ll.addView(noThanksButton);
         
        dialog.setContentView(ll);        
        dialog.show();        
	}
}
