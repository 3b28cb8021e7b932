/*
 * Handles three broadcast actions. On boot it starts BackgroundService, and on a notification
 * cancel or click it sends a broadcast of its own, existNotifiCalcel or existNotifiClick. A click
 * also brings the game to the front: the package name and activity class come from the
 * packNameFile preferences, a running task for that package can override the class, and a launcher
 * intent then starts it. Nothing is launched when no activity name is found.
 */
package com.renvevia.android.third.Notification.Service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceBroadcastReceiver extends BroadcastReceiver {

	private static String TAG = "ServiceBroadcastReceiver";
	private static final String BOOT_COMPLETE_ACTION = "android.intent.action.BOOT_COMPLETED";
	private static final String NOTIFICATION_CALCEL = "notification_canceled";
	private static final String NOTIFICATION_CLICK = "notification_clicked";
	/**
	 * Both fields are filled from preferences only while they are null. Later clicks on the same
	 * receiver instance therefore do not reread the stored values, and a task lookup can replace
	 * gameActivityName.
	 */
	private String gameActivityName;
    private String pkgName;

	
	
	@Override	
	public void onReceive(Context context, Intent intent) {
	
		Log.i(TAG, "VVVVVVVVVVVVVVVVVVVVVVV");
		Log.i(TAG, intent.getAction().toString() + "===========");

		if (intent.getAction().equals(BOOT_COMPLETE_ACTION)) {
			Log.i(TAG, "=== Start BOOT_COMPLETE_ACTION ===");
			Intent runIntent = new Intent("android.intent.action.RUN");
			runIntent.setClass(context, BackgroundService.class);
			runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(runIntent);
		}
		
		if (intent.getAction().equals(NOTIFICATION_CALCEL)) {
			Log.i(TAG, "NOTIFICATION_CALCEL");
			Intent notifiCalcel = new Intent("existNotifiCalcel");
			context.sendBroadcast(notifiCalcel);
		}
		
		if (intent.getAction().equals(NOTIFICATION_CLICK)) {
			Log.i(TAG, "NOTIFICATION_CLICK");
			Intent notifiClick = new Intent("existNotifiClick");
			context.sendBroadcast(notifiClick);			

            if (pkgName == null) {
                // The package name falls back to a fixed name and the activity name to an empty
                // string, which the later check treats the same as null.
                pkgName = context.getSharedPreferences("packNameFile", 0).getString("PackageName", "tsjj.renvevia.com.renvevia");
            }
            Log.i(TAG, "pkgName = " + pkgName);
            if (gameActivityName == null) {
                gameActivityName = context.getSharedPreferences("packNameFile", 0).getString("GameActivityName", "");
            }
            Log.i(TAG, "gameActivityName = " + gameActivityName);

            // If a task for the package is running, its base activity (its top one where the base
            // belongs to another app) overrides the stored name, so the click brings back that task.
            ActivityManager.RunningTaskInfo taskinfo = getTianSuTask(context, pkgName);
            if (taskinfo != null) {
                ComponentName root = taskinfo.baseActivity.getPackageName().equals(pkgName) ? taskinfo.baseActivity : taskinfo.topActivity;
                gameActivityName = root.getClassName();
            }
            if (gameActivityName != null && !gameActivityName.equals("")) {
                Intent intentMain = new Intent();
				intentMain.setComponent(new ComponentName(pkgName, gameActivityName));
				// CLEAR_TOP closes activities above an existing instance of the target. NEW_TASK
				// is required because a receiver's context is not an activity.
				intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentMain.setAction(Intent.ACTION_MAIN);
				intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
				intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intentMain);
            }
			else {
                Log.i(TAG, "gameActivityName is null !!!");
            }
			
		}

	}
	
	
	/**
	 * Walks the running-task list in order and returns the first task whose top or base activity
	 * belongs to the package. Returns null when no task matches or the lookup throws.
	 */
	private ActivityManager.RunningTaskInfo getTianSuTask(Context context, String strPackageName)
    {
        ActivityManager.RunningTaskInfo task = null;

    	try
    	{ 
    		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
		
    		for(int i = 0; i < taskList.size(); i++)
    		{
    			if (taskList.get(i).topActivity.getPackageName().equals(strPackageName) || taskList.get(i).baseActivity.getPackageName().equals(strPackageName))  
    			{ 				
    				task = taskList.get(i);
    				break;  
    			}
    		}
    	}
    	catch (SecurityException ex) // 缺少权限时会抛出SecurityException
		{
			ex.printStackTrace();
		}
		
		return task;
    }
}
