/*
 * Runs on each app launch. It keeps a launch counter and a stop flag in the private "apprater"
 * preferences, and from the fifth launch on it shows a three-button rate dialog. Rate and No,
 * thanks set the flag, which ends the prompting. Later resets the counter, so the prompt returns
 * after another five launches.
 */
package com.miritor.groovyscratchdraw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once they reach LAUNCHES_UNTIL_PROMPT, asks the user to rate it.
 */
public class AppRater
{
	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(final Context ctx)
	{
		final SharedPreferences prefs = ctx.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once the flag is set, the counter is no longer updated either.
		if(prefs.getBoolean("dontshowagain", false))
			return;

		int launchCount = prefs.getInt("launch_count", 0) + 1;
		// The count is committed before the threshold check, so quiet launches still advance it.
		// With the default of 0, the first launch stores 1 and the fifth stores 5, which shows the
		// dialog.
		prefs.edit().putInt("launch_count", launchCount).commit();
		if(launchCount < LAUNCHES_UNTIL_PROMPT)
			return;

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle("Rate Scratch Draw Groovy!");
		alert.setMessage("If you enjoy Scratch Draw Groovy!, please take a moment to rate it. Thanks for your support!");
		alert.setPositiveButton("Rate", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				prefs.edit().putBoolean("dontshowagain", true).commit();
				// The flag is committed before the store page is opened, so later launches skip
				// the prompt.
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=" + ctx.getPackageName())));
			}
		});
		// Later starts the count again, so the prompt returns after as many launches.
		alert.setNeutralButton("Later", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				prefs.edit().putInt("launch_count", 0).commit();
			}
		});
		alert.setNegativeButton("No, thanks", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				prefs.edit().putBoolean("dontshowagain", true).commit();
			}
		});
		alert.show();
	}
}
