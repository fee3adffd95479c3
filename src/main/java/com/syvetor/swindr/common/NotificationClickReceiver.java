/*
 * Records a notification tap in the "setting" prefs and then starts an activity from the
 * receiver's context.
 */
package com.syvetor.swindr.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivitySplash;

/**
 * Routes a notification tap: ActivityMain if the app is marked running, otherwise ActivitySplash.
 * Both paths keep the tap's push_type extra and set the click_notification flag.
 */
public class NotificationClickReceiver extends BroadcastReceiver {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		sp=context.getSharedPreferences("setting",Context.MODE_PRIVATE);
		// A missing flag reads as false, so the splash path is taken.
		boolean isAppRunning=sp.getBoolean("isAppRunning", false);
		if(isAppRunning)
		{
			editor=sp.edit();
			editor.putString("push_type", intent.getStringExtra("push_type"));
			editor.putBoolean("click_notification", true);
			// commit writes synchronously, so the values are stored before the activity starts.
			editor.commit();
			// Starting an activity from a receiver's non-Activity context requires
			// FLAG_ACTIVITY_NEW_TASK.
			Intent newIntent = new Intent(context, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}
		else
		{
			editor=sp.edit();
			editor.putString("push_type", intent.getStringExtra("push_type"));
			editor.putBoolean("click_notification", true);
			editor.commit();
			Intent newIntent = new Intent(context, ActivitySplash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}
	}

}
