/*
 * Sends reminder notifications for a game app from a background worker thread. onStart loads the
 * game's package name and a config URL from SharedPreferences, restores when the game was last
 * seen running, starts the worker once, and fetches the notification schedule on a separate
 * thread. requestInfoFromService fills the loop list and the fixed-time lists that
 * CheckNotifyType1 to CheckNotifyType6 read. The worker wakes every 30 seconds and asks
 * ActivityManager whether the game's package has a task. While the game has one, the worker keeps
 * refreshing lastGameCalendar and clears the per-absence state; while it has none, the worker
 * measures the minutes since the game was last seen, once per clock minute, and lets each notify
 * type post through showNotification. The schedule lists, the calendars, loopTipMode and
 * isTianshuRunning are shared by the worker, the fetch threads and serviceReceiver.
 */
package com.renvevia.android.third.Notification.Service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renvevia.android.third.Notification.utils.JsonExpress;
import com.renvevia.unityd.showNotification.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service{
	
	// 版本號
	private static String VER = "140924.1507";
	
	private static String TAG = "BackgroundService";
	
	/**
	 * Broadcast actions that serviceReceiver listens for. The first two clear isExistTianSuNotifi,
	 * and TS_START marks the game as running.
	 */
	public static final String EXISTNOTIFICALCEL = "existNotifiCalcel";
	public static final String EXISTNOTIFICLICK = "existNotifiClick";
	public static final String TS_START = "tsstart";
	
	public static String infoUrl = "";
	
	/**
	 * Counts worker passes. onStart sets it back to 0, and the worker tests it against
	 * gapMinsCheckUnityIsRunning.
	 */
	private int checkUnityRunningCounter;
	
	/**
	 * Milliseconds the worker sleeps between passes. Because of it, a clock minute usually spans
	 * one or two passes.
	 */
	private final int sleepTime = 30000; 				//	30 seconds
	/**
	 * Counted in worker passes, not minutes. With 1, counter % 1 is always 0, so the running check
	 * happens on every 30-second pass.
	 */
	private int gapMinsCheckUnityIsRunning = 1;
	/**
	 * Compared with whole minutes since the game was last seen. With 10, a schedule fetch starts
	 * at minutes 0, 10, 20 and so on.
	 */
	private int gapMinsGetMessage = 10;
	
	
	/**
	 * Time the game was last seen running. It is restored from the "lastTimeData" preferences in
	 * onStart, reset on each worker pass that finds the game, and used as the start point of
	 * GetPassMinute.
	 */
	private Calendar lastGameCalendar = null;
	/**
	 * Time of the current worker pass. It is replaced every pass, and every CheckNotifyType method
	 * matches its targets against it.
	 */
	private Calendar nowCalendar = null;
	/**
	 * Set once in onCreate, so it holds the time this service instance was created.
	 * CheckNotifyType6 counts days from its DAY_OF_YEAR.
	 */
	private Calendar installCalendar = null; 		//	安裝日期
	
	private String packageName = null;
	/**
	 * URL of the schedule JSON, read in onStart. When it is empty, requestInfoFromService returns
	 * without fetching.
	 */
	private String notifyUrl = "";
	
	/**
	 * Set true by showNotification and false by the cancel and click broadcasts. In this class it
	 * is only logged.
	 */
	private boolean isExistTianSuNotifi = false;
	/**
	 * Written by the worker on every check pass and by the TS_START broadcast. The worker's next
	 * pass overwrites a TS_START value with what ActivityManager reports.
	 */
	private boolean isTianshuRunning = false;
	
    /**
     * Hands back the enclosing service instance. onBind returns null, so no client receives one
     * through binding here.
     */
    public class LocalBinder extends Binder {
    	public BackgroundService getService() {
            return BackgroundService.this;
        }
    }
    
    /**
     * Registers serviceReceiver once per action at the highest priority, so all three actions
     * reach the same callback. It then records the creation time used by notify type 6.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 接收特定Action廣播
	    //	Cancel
		IntentFilter intentFilterCancel = new IntentFilter();
		intentFilterCancel.addAction(EXISTNOTIFICALCEL);
		intentFilterCancel.setPriority(Integer.MAX_VALUE);
        registerReceiver(serviceReceiver, intentFilterCancel);
        Log.i(TAG, "intentFilterCancel.addAction(EXISTNOTIFICALCEL)");
        
	    //	Click
        IntentFilter intentFilterClickNotif = new IntentFilter();
        intentFilterClickNotif.addAction(EXISTNOTIFICLICK);
        intentFilterClickNotif.setPriority(Integer.MAX_VALUE);
        registerReceiver(serviceReceiver, intentFilterClickNotif);
        Log.i(TAG, "intentFilterCancel.addAction(EXISTNOTIFICLICK)");
	    
	    //	Start
        IntentFilter intentFilterTSstart = new IntentFilter();
        intentFilterTSstart.addAction(TS_START);
        intentFilterTSstart.setPriority(Integer.MAX_VALUE);
        registerReceiver(serviceReceiver, intentFilterTSstart);
        Log.i(TAG, "intentFilterCancel.addAction(TS_START)");
        
        
        // Taken at creation, so a service that is destroyed and re-created starts counting type-6
        // days again from the new creation time.
        installCalendar = Calendar.getInstance();
        Log.i(TAG, "installCalendar  at " + installCalendar.get(Calendar.HOUR_OF_DAY) + ":" + installCalendar.get(Calendar.MINUTE));
    }
	
    /**
     * Runs on every start request. Prefs and times are reloaded each time, but the worker thread
     * is only started the first time.
     */
    @Override
	public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "BackgroundService.onStart VER=" + VER);
        
        
        // 取得套件名稱
        SharedPreferences sharedPref = this.getSharedPreferences("packNameFile", Context.MODE_PRIVATE);
        // Falls back to a fixed package name when none was saved. This keeps packageName non-null
        // before the worker calls IsTianSuRunning, which calls toString on it.
        packageName = sharedPref.getString("PackageName", "tsjj.renvevia.com.renvevia");
        notifyUrl = sharedPref.getString("NotifyUrl", "");
        
        Log.i(TAG, "packageName = " + packageName);
        Log.i(TAG, "notifyUrl = " + notifyUrl);
        
        // 取得時間
        nowCalendar = Calendar.getInstance();
        lastGameCalendar = Calendar.getInstance();
        
        SharedPreferences sharedPrefLastTime = this.getSharedPreferences("lastTimeData", Context.MODE_PRIVATE);
        if (sharedPrefLastTime != null){
        	// The default is the current time, so with nothing saved the absence is counted from
        	// this start. The lastMillis > 0 test keeps a stored 0 from moving the calendar back
        	// to the epoch.
        	long lastMillis = sharedPrefLastTime.getLong("lastMillis", System.currentTimeMillis());
        	if (lastMillis > 0){
        		Log.i(TAG, "GetLastGameCalender form localSave lastMillis=" + lastMillis);
        		lastGameCalendar.setTimeInMillis(lastMillis);
        	}
        }
        
        Log.i(TAG, "nowCalendar  at " + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
        Log.i(TAG, "lastGameCalendar  at " + lastGameCalendar.get(Calendar.HOUR_OF_DAY) + ":" + lastGameCalendar.get(Calendar.MINUTE));
        
        
        // Check Fixed Time notification
        notifyedType3 = false;
        
        // 子執行緒執行計算
        Thread thread = new Thread(new Runnable(){
        	// Resetting the counter and starting the worker happen off the main thread. mThread
        	// can only be started once, and a second start() would throw
        	// IllegalThreadStateException, which is why the state check guards it.
        	public void run() {
                checkUnityRunningCounter = 0;
                // A later start (boot, then the game) finds the worker already running
                if (mThread.getState() == Thread.State.NEW) {
                    mThread.start();
                }
        	}
        });
        thread.start();
        
    	// Fetches the schedule right away instead of waiting for the worker's first 10-minute
    	// mark. The fetch thread reads notifyUrl, which was set a few lines above.
    	requestInfo();
	}
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Returning null refuses binding, so clients have to use startService.
    	Log.i(TAG, "============> BackgroundService.onBind");
        return null;
    }
 
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.i(TAG, "BackgroundService.onUnbind");
        // Returning false means the system will not call onRebind for later binds.
        return false;
    }
 
    @Override
    public void onRebind(Intent intent) {
    	Log.i(TAG, "BackgroundService.onRebind");
    }
    
    /**
     * The worker loop that runs for the whole life of the process once started. The outer loop
     * re-enters the inner one after an interrupted sleep, so an interrupt only delays the next
     * pass.
     */
    private Thread mThread = new Thread() {

        public void run() {
            // keep checking even after an interrupted sleep
            while (true) {
        	try {
            
                while (true) {

                    checkUnityRunningCounter++;
                    Log.i("HIPPO", "checkUnityRunningisTianshuRunning : " + isTianshuRunning);
                    Log.i("HIPPO", "checkUnityRunningCounter : " + Integer.toString(checkUnityRunningCounter));
                    Log.i("HIPPO", "checkUnityRunninggapMinsCheckUnityIsRunning : " + Integer.toString(gapMinsCheckUnityIsRunning));
                    
                    // With gapMinsCheckUnityIsRunning at 1, this query runs every pass. A larger
                    // value would make isTianshuRunning keep its last value over the passes in
                    // between.
                    if (checkUnityRunningCounter % gapMinsCheckUnityIsRunning == 0){
                    	Log.i(TAG, " Tian shu Checking In running");
                    	isTianshuRunning = IsTianSuRunning(packageName);
                    	Log.i(TAG, "Return IsTianSuRunning ====== :" + isTianshuRunning);
                    	
                    	// Saves lastGameCalendar as it stood before this pass. The refresh further
                    	// down runs after this commit, so the stored millis trail the live value
                    	// by one pass.
                    	if (isTianshuRunning){
                    		SharedPreferences sharedPref = BackgroundService.this.getSharedPreferences("lastTimeData", Context.MODE_PRIVATE);
                    		SharedPreferences.Editor mEditor = sharedPref.edit();
                    		mEditor.putLong("lastMillis", lastGameCalendar.getTimeInMillis());
                    		mEditor.commit();
                    	}
                    }

                    boolean isChangeTime = false;
                	Calendar calendar = Calendar.getInstance();
                    // Compares day of year, hour and minute with the previous pass, so the notify
                    // checks run at most once per clock minute. Example: passes at 10:05:10 and
                    // 10:05:40 give true and then false; the pass at 10:06:10 gives true again.
                    if (nowCalendar.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR) ||
                    		nowCalendar.get(Calendar.HOUR_OF_DAY) != calendar.get(Calendar.HOUR_OF_DAY) ||
                    		nowCalendar.get(Calendar.MINUTE) != calendar.get(Calendar.MINUTE)) {

                    	isChangeTime = true;
    				} else {
    					
    					isChangeTime = false;
    				}
                    // Replaced on every pass, so nowCalendar always holds the time of the latest
                    // pass, whether or not the minute changed.
                    nowCalendar = calendar;
                    
                    // Check Timer Event
                    if (isTianshuRunning == false){
                    	
                    	// Only the first pass in a new minute gets here. This stops a target such
                    	// as 21:30 from firing twice within 21:30.
                    	if (isChangeTime){
                    		////////////////////////////////////////////////////////////////////////////	
                        	Log.i(TAG, "Tian shu is NOT running");
                        	Log.i(TAG, "======================== isExistTianSuNotifi = " + isExistTianSuNotifi);
                        	Log.i(TAG, "======================== lastGameCalendar  at " + lastGameCalendar.get(Calendar.HOUR_OF_DAY) + ":" + lastGameCalendar.get(Calendar.MINUTE));
                        	
                        	// 計算經過的時間分鐘數
                        	int passTime = GetPassMinute();
                        	// Whole minutes since the game was last seen. The fetch below runs
                        	// only on exact multiples, for example at 20 but not at 21, and also
                        	// at 0 right after the game leaves.
                        	Log.i(TAG, "======================== passTime = " + passTime);
                        	
                        	//	每 10分鐘判斷一次
                        	if (passTime % gapMinsGetMessage == 0){
                        		// Starts a new fetch thread each time, so the schedule lists may
                        		// be replaced while the checks below are reading them.
                        		requestInfo();
                        	}
                        	
                        	
                        	// Check Notify Type 1 - Loop
                    		CheckNotifyType1();
                        	
                    		// Check Notify Type 2 - Fixed Time
                        	CheckNotifyType2();
                        	
                        	// Check Notify Type 3 - Fixed Time Only Once
                        	CheckNotifyType3();
                        	
                        	// Check Notify Type 4 - Fixed Time Only Once
                        	CheckNotifyType4();
                        	
                        	// Check Notify Type 5 - each week day
                        	CheckNotifyType5();
                        	
                        	// The types run in a fixed order and each may post. Every post uses
                        	// the same notification id, so a later type in the same minute
                        	// replaces the notification shown by an earlier one.
                        	CheckNotifyType6();
                    		////////////////////////////////////////////////////////////////////////////	
                    		
                    	}
                    	
                    	
                    } 
                    else 
                    {
                    	
                    	
                    	// 遊戲如果在前景，就reset 推播狀態
                    	notifyedList.clear();
                    	// Ends loop mode, so after the next absence type 1 starts again from the
                    	// triggerTimes thresholds instead of the last tip time.
                    	loopTipMode = false;
                    	Log.i(TAG, "Tian shu is  running");

                    	//	紀錄時間
                        lastGameCalendar = Calendar.getInstance();
                    	// Resetting to now on every running pass makes GetPassMinute count from
                    	// the last pass that saw the game.
                    	Log.i(TAG, "************************** lastGameCalendar  at " + lastGameCalendar.get(Calendar.HOUR_OF_DAY) + ":" + lastGameCalendar.get(Calendar.MINUTE));
                    	
                    }
                    
                    // Sleep 30 seconds
                    Thread.sleep(sleepTime);

                }
            } catch (InterruptedException e) {
        		// The stack trace is printed and the outer while(true) restarts the inner loop
        		// with no extra wait.
        		e.printStackTrace();
        	}
            }
        }
    };
	

    // Service接收廣播器
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
    	// Runs on the main thread. The three action tests are separate ifs, but each intent
    	// carries one action, so at most one branch applies.
    	public void onReceive(Context context, Intent intent) {
    		Log.i(TAG, "This In BackgroundService ServiceBroadcastReceiver OnReceive");
    		Log.i(TAG, intent.getAction().toString() + "=======");
    		
    		if (intent.getAction().equals(EXISTNOTIFICALCEL)){
    			Log.i(TAG, "onReceive = EXISTNOTIFICALCEL");
    			isExistTianSuNotifi = false;
    		}
    		
    		if (intent.getAction().equals(EXISTNOTIFICLICK)){
    			Log.i(TAG, "onReceive = EXISTNOTIFICLICK");
    			isExistTianSuNotifi = false;
    		}
    		
    		if (intent.getAction().equals(TS_START)){
    			Log.i(TAG, "onReceive = TS_START");
    			isTianshuRunning = true;
    			// Leaving loop mode here means the next type-1 check measures from
    			// lastGameCalendar again, not from loopTipCalendar.
    			loopTipMode = false;
    		}
    	}
    };
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Notify Type 1 - Loop
    private JSONArray loopTimeList = null;
    /**
     * Each loopTimeList entry holds triggerTimes and remindTimes in minutes, and each
     * loopContentList entry holds subject and body. The fetch replaces both only when their keys
     * are present.
     */
    private JSONArray loopContentList = null;
	private int loopTipTime = 0;
	/**
	 * While true, type 1 measures from the last loop tip instead of from the last game time. A
	 * post sets it, and the game being seen running or a TS_START broadcast clears it.
	 */
	private boolean loopTipMode = false;
	private Calendar loopTipCalendar = null;
    /**
     * Repeating reminder. The first tip comes after a threshold chosen from loopTimeList, and
     * later tips repeat on that entry's remindTimes interval, measured from the last tip.
     */
    private void CheckNotifyType1(){
    	Log.i(TAG, "");
    	Log.i(TAG, "CheckNotifyType1  at " + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
    	// Both lists must be non-empty; an empty content list would otherwise leave no index for
    	// the random pick.
    	if (loopTimeList == null || loopTimeList.length() == 0 || loopContentList == null || loopContentList.length() == 0){
    		Log.w(TAG, "loopTimeList or loopContentList= null");
    		return;
    	}
    	
    	int passTime = GetPassMinute();
    	int checkPassTimes = 0;
    	
    	// get need send messages (remindTimes)
    	try {
    		// Keeps the entry with the largest triggerTimes not above passTime; on a tie, the
    		// later entry wins because of >=. Example: entries {60,30} and {180,120} with passTime
    		// 200 give checkPassTimes 180 and loopTipTime 120; with passTime 50, neither entry
    		// qualifies and checkPassTimes stays 0.
    		for (int  i = 0 ; i < loopTimeList.length() ; i++){
    			JSONObject obj =  loopTimeList.getJSONObject(i);
    			int triggerTimes = obj.getInt("triggerTimes");
    			int remindTimes = obj.getInt("remindTimes");
    			Log.w(TAG, "loopTimeList" + i + " triggerTimes=" + triggerTimes + " remindTimes=" + remindTimes);
    			if (passTime >= triggerTimes && triggerTimes >= checkPassTimes){
    				loopTipTime = remindTimes;
    				checkPassTimes = triggerTimes;
    			}
    			
    		}
    		
        	// In loop mode the threshold found above is set aside: the minutes since the last tip
        	// are tested against remindTimes. With loopTipTime 120, tips come when that count is
        	// 120, 240 and so on.
        	if (loopTipMode){
        		passTime = GetLoopPassMinute();
        		checkPassTimes = loopTipTime;
        	}
    		
        	Log.w(TAG, "loopTipMode=" + loopTipMode + " passTime=" + passTime + " checkPassTime=" + checkPassTimes);
    		
        	// A zero divisor would make the modulo below throw ArithmeticException. This covers
        	// both "no threshold reached yet" and a remindTimes of 0.
        	if (checkPassTimes == 0){
        		return;
        	}else{
        		// Outside loop mode this fires when passTime is an exact multiple of the
        		// threshold, for example 180, and then switches to interval mode from now.
        		if (passTime % checkPassTimes == 0){
        			loopTipMode = true;
        			loopTipCalendar = Calendar.getInstance();
        			
        			// Math.random() is in [0,1), so the index runs from 0 to length-1 and each
        			// content entry can be picked.
        			int i = (int)(Math.random() * loopContentList.length());
        			
        			JSONObject obj =  loopContentList.getJSONObject(i);
        			String subject = obj.getString("subject");
        			String body = obj.getString("body");
        			showNotification(subject, body);
        		}
        	}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Whole minutes from the last loop tip to the current pass, truncated. Example: 2 min 50 s
     * gives 2. It returns 0 before any tip has been shown.
     */
    private int GetLoopPassMinute(){
		if (loopTipCalendar != null && nowCalendar != null){
			
			long nowTime = nowCalendar.getTimeInMillis();
			long lastTipTime = loopTipCalendar.getTimeInMillis();
			
			return (int) ((nowTime - lastTipTime) / 60000);
		}
		
		return 0;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
 ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Notify Type 2 - Fixed Time every day
    private ArrayList<JSONObject> notifyInfoList2 = new ArrayList<JSONObject>();
    /**
     * Daily reminder. Each entry's conditions is "HH:mm", and it posts in the minute that matches,
     * whatever the time since the last game.
     */
    private void CheckNotifyType2(){
    	Log.i(TAG, "");
    	Log.i(TAG, "CheckNotifyType2  at " + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
    	
    	Calendar calendar = Calendar.getInstance();
    	// get need send messages
    	
    	try {
    		if (notifyInfoList2 == null || notifyInfoList2.size() <= 0){
    			Log.w(TAG, "get message from service's notifyInfoList2 infoList is 0");
    			return;
    		}
    		
    		
    		for (int  i = 0 ; i < notifyInfoList2.size() ; i++){
    			
    			JSONObject obj =  notifyInfoList2.get(i);
    			String conditions = obj.getString("conditions");
    			Log.i(TAG, "conditions" + conditions);
    			
    			String[] values = conditions.split(":");
    			
    			// A string without ':' throws ArrayIndexOutOfBoundsException on values[1], and a
    			// non-number throws NumberFormatException. The catch below ends this pass, and
    			// later entries are skipped.
    			int hour = Integer.parseInt(values[0]);
    			int min = Integer.parseInt(values[1]);
    			
    			// Only hour and minute are set on today's date. The comparison below reads back
    			// the fields after Calendar normalizes them.
    			calendar.set(Calendar.HOUR_OF_DAY, hour);
    			calendar.set(Calendar.MINUTE, min);
    			
    			if (calendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY) 
    					&& calendar.get(Calendar.MINUTE) == nowCalendar.get(Calendar.MINUTE))
    			{
    				Log.i(TAG, "We Are In OK The Time CheckNotifyType2");
    				// Play a Nice Notifi
    				showNotification(obj.getString("subjects"), obj.getString("bodys"));
    				
    				// Stops at the first match, so at most one type-2 notification is posted per
    				// minute.
    				return;
    			}
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Notify Type 3 - Fixed Time After 
    private ArrayList<JSONObject> notifyInfoList3 = new ArrayList<JSONObject>();
    /**
     * Blocks type 3 after one post. It is reset only by onStart, so each start of the service
     * allows one more type-3 post.
     */
    private boolean notifyedType3 = false;
    /**
     * Each entry's conditions is a whole number of hours H. At clock time H:00 it posts if the
     * game has been away at least H*60 minutes. Example: "8" posts at 08:00 if at least 480
     * minutes have passed.
     */
    private void CheckNotifyType3(){
    	Log.i(TAG, "");
    	Log.i(TAG, "CheckNotifyType3  at " + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE) + " notifyedType3=" + notifyedType3);
    	
    	if (notifyedType3) return;
    	
    	Calendar calendar = Calendar.getInstance();
    	// get need send messages
    	
    	try {
    		if (notifyInfoList3 == null || notifyInfoList3.size() <= 0){
    			Log.w(TAG, "get message from service's notifyInfoList3 infoList is 0");
    			return;
    		}
    		
    		
    		for (int  i = 0 ; i < notifyInfoList3.size() ; i++){
    			
    			JSONObject obj =  notifyInfoList3.get(i);
    			String conditions = obj.getString("conditions");
    			Log.i(TAG, "conditions" + conditions);
    			
    			
    			//	conditions	為遊戲時間到xx小時就送通知
    			int hours = Integer.parseInt(conditions);
    			
    			
    			//	目標時間
    			int hour = hours;
    			// The minute is fixed at 0, so type 3 can only match on the hour.
    			int min = 0;
    			
    			calendar.set(Calendar.HOUR_OF_DAY, hour);
    			calendar.set(Calendar.MINUTE, min);
    			
    			//	現在時間
    			if (calendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY) 
    					&& calendar.get(Calendar.MINUTE) == nowCalendar.get(Calendar.MINUTE))
    			{
    				
    				int checkPassTime = hours * 60;
    				
    				//	計算真實經過的時間
    				int passTime = GetPassMinute();
        			Log.i(TAG, "We Are In OK The Time CheckNotifyType3 checkPassTime=" + checkPassTime + " passTime=" + passTime + " notifyed=" + notifyedList.contains(conditions));
    				// The log line reads notifyedList, but only passTime decides whether this type
    				// posts.
    				if (passTime >= checkPassTime){
		    			// Play a Nice Notifi
		    			showNotification(obj.getString("subjects"), obj.getString("bodys"));
		    			notifyedType3 = true;
		    			return;
    				}
    			}
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }  
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Notify Type 4 - Fixed Time After Only Once 
    private ArrayList<JSONObject> notifyInfoList4 = new ArrayList<JSONObject>();
    /**
     * Holds the conditions strings of type-4 posts already made in this absence. The worker clears
     * it whenever the game is seen running.
     */
    private ArrayList<String> notifyedList = new ArrayList<String>();
    /**
     * Each entry's conditions is "H;HH:mm". At HH:mm it posts if the game has been away at least H
     * hours. Example: "6;20:00" posts at 20:00 once 360 minutes have passed.
     */
    private void CheckNotifyType4(){
    	Log.i(TAG, "");
    	Log.i(TAG, "CheckNotifyType4  at " + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
    	
    	Calendar calendar = Calendar.getInstance();
    	// get need send messages
    	
    	try {
    		if (notifyInfoList4 == null || notifyInfoList4.size() <= 0){
    			Log.w(TAG, "get message from service's notifyInfoList4 infoList is 0");
    			return;
    		}
    		
    		
    		for (int  i = 0 ; i < notifyInfoList4.size() ; i++){
    			
    			JSONObject obj =  notifyInfoList4.get(i);
    			String conditions = obj.getString("conditions");
    			Log.i(TAG, "conditions" + conditions);
    			
    			// split conditions
    			String[] values =  conditions.split(";");
    			// Both halves come from the one string, and a missing ';' or ':' throws inside the
    			// try, which ends this pass.
    			int hours = Integer.parseInt(values[0]);
    			String timeEnd = values[1];
    			
    			
    			
    			//	目標時間
    			String[] timeValues = timeEnd.split(":");
    			int targetHour = Integer.parseInt(timeValues[0]);
    			int targetMin = Integer.parseInt(timeValues[1]);
    			
    			calendar.set(Calendar.HOUR_OF_DAY, targetHour);
    			calendar.set(Calendar.MINUTE, targetMin);
    			
    			//	現在時間
    			if (calendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY) 
    					&& calendar.get(Calendar.MINUTE) == nowCalendar.get(Calendar.MINUTE))
    			{
    				
    				int checkPassTime = hours * 60;
    				
    				//	計算真實經過的時間
    				int passTime = GetPassMinute();
    				
        			// 如果經過的小時大於補送時間
        			Log.i(TAG, "We Are In OK The Time CheckNotifyType4 checkPassTime=" + checkPassTime + " passTime=" + passTime + " notifyed=" + notifyedList.contains(conditions));
    				// The raw conditions string is the key, so two entries with identical
    				// conditions share one slot. Only the first of them posts per absence.
    				if (!notifyedList.contains(conditions) && passTime >= checkPassTime){
		    			// Play a Nice Notifi
		    			showNotification(obj.getString("subjects"), obj.getString("bodys"));
		    			notifyedList.add(conditions);
		    			return;
    				}
    			}
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }  
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Notify Type 5 - Fixed week day and time, after xx hr
    private ArrayList<JSONObject> notifyInfoList5 = new ArrayList<JSONObject>();
    /**
     * Weekly reminder. Each entry's conditions is "day;hr;HH:mm". It posts at HH:mm on the
     * matching weekday if the game has been away at least hr hours, with no once-only guard.
     */
    private void CheckNotifyType5(){
    	Log.i(TAG, "");
    	Log.i(TAG, "CheckNotifyType5  at " + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
    	
    	
    	Calendar calendar = Calendar.getInstance();
    	// get need send messages
    	
    	try {
    		if (notifyInfoList5 == null || notifyInfoList5.size() <= 0){
    			Log.w(TAG, "get message from service's notifyInfoList5 infoList is 0");
    			return;
    		}
    		
    		
    		for (int  i = 0 ; i < notifyInfoList5.size() ; i++){
    			
    			JSONObject obj =  notifyInfoList5.get(i);
    			String conditions = obj.getString("conditions");
    			Log.i(TAG, "conditions" + conditions);


				//	setting format
    			//	day;hr;0:00
				String[] setValues = conditions.split(";");
				
				int day = Integer.parseInt(setValues[0]);
				int hr = Integer.parseInt(setValues[1]);
				String times = setValues[2];
    			
    			//	目標時間
    			String[] timeValues = times.split(":");
    			int targetHour = Integer.parseInt(timeValues[0]);
    			int targetMin = Integer.parseInt(timeValues[1]);
    			
    			// Setting DAY_OF_WEEK moves the calendar within the current week, and get() then
    			// returns a value from 1 (Sunday) to 7.
    			calendar.set(Calendar.DAY_OF_WEEK, day);
    			calendar.set(Calendar.HOUR_OF_DAY, targetHour);
    			calendar.set(Calendar.MINUTE, targetMin);
    			Log.i(TAG, "calendar " + calendar.get(Calendar.DAY_OF_WEEK) + "-" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + " vs " + 
    			(nowCalendar.get(Calendar.DAY_OF_WEEK) - 1) + "-" + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
				
    			//	現在日期與時間
    			if (calendar.get(Calendar.DAY_OF_WEEK) == nowCalendar.get(Calendar.DAY_OF_WEEK) - 1
    					&& calendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY) 
    					&& calendar.get(Calendar.MINUTE) == nowCalendar.get(Calendar.MINUTE))
    			{
    				
    				// Example: "1;24;21:00" gives 1440 minutes. The day test matches when today's
    				// DAY_OF_WEEK minus 1 equals 1, which is Monday (Calendar.MONDAY is 2).
    				int checkPassTime = hr * 60;
    				
    				//	計算真實經過的時間
    				int passTime = GetPassMinute();
        			
        			// 如果經過的小時大於補送時間
        			Log.i(TAG, "We Are In OK The Time CheckNotifyType5 checkPassTime=" + checkPassTime + " passTime=" + passTime);
    				// There is no flag, but the once-per-minute gate in the worker keeps this to
    				// one post per matching minute.
    				if (passTime >= checkPassTime){
		    			// Play a Nice Notifi
		    			showNotification(obj.getString("subjects"), obj.getString("bodys"));
		    			
		    			return;
    				}
    			}
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }  
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Notify Type 6 - Fixed Time After xx day
    private ArrayList<JSONObject> notifyInfoList6 = new ArrayList<JSONObject>();
    /**
     * Set after one post and not cleared anywhere in this class, so type 6 posts at most once per
     * service instance.
     */
    private boolean notifyedType6 = false;
    /**
     * Each entry's conditions is "D;H". At H:00 it posts if at least D calendar days have passed
     * since installCalendar and the game has been away at least H hours.
     */
    private void CheckNotifyType6(){
    	Log.i(TAG, "");
    	Log.i(TAG, "CheckNotifyType6  at " + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE) + " notifyedType6=" + notifyedType6);
    	
    	if (notifyedType6) return;
    	
    	Calendar calendar = Calendar.getInstance();
    	// get need send messages
    	
		try {
    		if (notifyInfoList6 == null || notifyInfoList6.size() <= 0){
    			Log.w(TAG, "get message from service's notifyInfoList6 infoList is 0");
    			return;
    		}
			
			
			for (int  i = 0 ; i < notifyInfoList6.size() ; i++){
				
				JSONObject obj =  notifyInfoList6.get(i);
				String conditions = obj.getString("conditions");
				Log.i(TAG, "conditions" + conditions);
				
				
				//	conditions	為遊戲安裝xx天就送通知
				String[] timeEndValues = conditions.split(";");
				// The hour value sets both the time of day to check and the required absence.
				// Example: "3;20" checks at 20:00 and needs 1200 minutes away.
				int days = Integer.parseInt(timeEndValues[0]);
				int hours = Integer.parseInt(timeEndValues[1]);
				
				
				//	目標時間
				
				int hour = hours;
				int min = 0;
				
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, min);
				
				//	如果現在時間為設定的補送時間
    			if (calendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY) 
    					&& calendar.get(Calendar.MINUTE) == nowCalendar.get(Calendar.MINUTE))
				{
    				int targetDay = days;
    				
					int checkPassTime = hours * 60;
					
					//	計算真實經過的時間
					int passTime = GetPassMinute();
					
					// This compares day-of-year numbers, not elapsed time. Example: created on day
					// 100 with D = 3, it qualifies from day 103.
					int installDay = installCalendar.get(Calendar.DAY_OF_YEAR);
					int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
					Log.i(TAG, "We Are In OK The Time CheckNotifyType6 nowDay=" + nowDay + " installDay=" + installDay + " checkPassTime=" + checkPassTime + " passTime=" + passTime + " notifyed=" + notifyedList.contains(conditions));
					
					if (nowDay >= installDay + targetDay && passTime >= checkPassTime)
					{
		    			// Play a Nice Notifi
		    			showNotification(obj.getString("subjects"), obj.getString("bodys"));
		    			notifyedType6 = true;
		    			return;
					}
    			}

			}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private int GetPassMinute(){
		// Whole minutes from lastGameCalendar to the current pass, truncated. Example: 125 min 59
		// s gives 125. It returns 0 when either calendar is still null.
		if (lastGameCalendar != null && nowCalendar != null){
			
			long nowTime = nowCalendar.getTimeInMillis();
			long lastTimeTime = lastGameCalendar.getTimeInMillis();
			
			return (int) ((nowTime - lastTimeTime) / 60000);
		}
		
		return 0;
    }
    
    
    
    

	/**
	 * True when any task reported by ActivityManager has the package as its top or base activity.
	 * A SecurityException from the query is logged and gives false.
	 */
	protected boolean IsTianSuRunning(String packageName){
		Log.i(TAG, "Tian shu package name = " + packageName.toString());
        ActivityManager activityMgr = null;

        try {
        	activityMgr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        	// Integer.MAX_VALUE asks for every task the call is allowed to return.
        	List<ActivityManager.RunningTaskInfo> info = activityMgr.getRunningTasks(Integer.MAX_VALUE);
        	for (ActivityManager.RunningTaskInfo pro : info){
        		// Checking the base activity as well counts a task that the game started, even
        		// when another package's activity is on top.
        		if(pro.topActivity.getPackageName().equals(packageName) || pro.baseActivity.getPackageName().equals(packageName)){
        			Log.i(TAG, "Find It pro.processName = " + pro.topActivity.getPackageName() + " info.baseActivity.getPackageName()=" + pro.baseActivity.getPackageName());
        			return true;
         		}
        	}
        }catch (SecurityException e){
        	e.printStackTrace();
        }
        
        return false;
	}


	//	infoJson 處理
	private void requestInfo(){
		
		// 子執行緒執行計算
        Thread sthread = new Thread(new Runnable(){
			@Override
			public void run() {
				requestInfoFromService();
			}
            
        });
        
        // The fetch goes over the network, so it runs on its own thread. Calls are not serialized,
        // and two fetches can overlap.
        sthread.start();
		
	}
    /**
     * Downloads the schedule and updates the lists in place. Keys missing from the reply leave the
     * matching lists as they were.
     */
    private void requestInfoFromService(){
    	Log.i(TAG, "BackgroundService VER=" + VER);
    	
    	if ("".equals(notifyUrl)){
    		Log.i(TAG, "notifyUrl is null");
    		return;
    	}
    	
		Log.i(TAG, "Tian shu is downloaded service Info");

		// The random query value makes each request URL different, so a response cached under an
		// earlier URL is not reused.
		String serviceInfoUrl = notifyUrl + "?t=" + Math.random(); 

		Log.i(TAG, "serviceInfoUrl=" + serviceInfoUrl);
		// 取得info
    	HashMap<String, Object> infoMap = null;
    	// On any exception the method returns before touching the lists, so the previous schedule
    	// stays in effect.
    	try {
    		infoMap = JsonExpress.getInfo(serviceInfoUrl);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "infoMap cannot get!!!");
			return;
		}
    	
    	Log.i(TAG, "");
    	Log.i(TAG, "check loopTimes");
    	if (infoMap.get("loopTimes") != null){
    		
    		loopTimeList = (JSONArray)infoMap.get("loopTimes");
    		Log.i(TAG, "loopTimeList.length() = " + loopTimeList.length());
    		Log.i(TAG, "loopTimeList = " + loopTimeList);
    		
    	}else{
    		Log.w(TAG, "loopTimes list is null");
    	}
    	
    	
    	Log.i(TAG, "");
    	Log.i(TAG, "check loopContentList");
    	if (infoMap.get("loopContentList") != null){
    		
    		loopContentList = (JSONArray)infoMap.get("loopContentList");
    		Log.i(TAG, "loopContentList.length() = " + loopContentList.length());
    		Log.i(TAG, "loopContentList = " + loopContentList);
    		
    	}else{
    		Log.w(TAG, "loopContentList list is null");
    	}
    	
    	
    	
    	Log.i(TAG, "");
    	Log.i(TAG, "check fixedContentsList");
    	// The type 2 to 6 lists are cleared only when the reply contains fixedContentsList. A
    	// reply without it keeps the old fixed schedule.
    	if (infoMap.get("fixedContentsList") != null){
    		
    		Log.i(TAG, "clear notifyInfoList2-6");
    		
    		// Cleared before parsing, so a JSONException partway through leaves only the entries
    		// parsed before it, and the rest of the fixed schedule is dropped.
    		notifyInfoList2.clear();
    		notifyInfoList3.clear();
    		notifyInfoList4.clear();
    		notifyInfoList5.clear();
    		notifyInfoList6.clear();
    		
    		JSONArray notifyInfoList = (JSONArray)infoMap.get("fixedContentsList");
    		Log.i(TAG, "fixedContentsList.length() = " + notifyInfoList.length());
    		Log.i(TAG, "fixedContentsList = " + notifyInfoList);
    		

    		//	parseTo ArrayList
        	try {
        		for (int  i = 0 ; i < notifyInfoList.length() ; i++){
        			
        			JSONObject obj =  notifyInfoList.getJSONObject(i);
        			
        			// Entries with ableUse false are skipped. A missing ableUse or typeId throws
        			// and ends parsing.
        			boolean ableUse = obj.getBoolean("ableUse");
        			
        			if (ableUse){
            				int typeId = obj.getInt("typeId");
            				Log.i(TAG, "add typeId=" + typeId);
            				// Sorts entries by typeId into the per-type lists. Type 1 is read from
            				// loopTimes instead, and unknown ids are dropped.
            				switch(typeId){
            					case 2:
            						notifyInfoList2.add(obj);
            						break;
        						
            					case 3:
            						notifyInfoList3.add(obj);
            						break;
            					case 4:
            						notifyInfoList4.add(obj);
            						break;
            					case 5:
            						notifyInfoList5.add(obj);
            						break;	
            					case 6:
            						notifyInfoList6.add(obj);
            						break;	
            					default:
            						break;
            				}
        			}
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
    		
    		
    	}else{
    		Log.w(TAG, "fixedContentsList list is null");
    	}
    	
    	
    	
    }
	
	
	/**
	 * Reports whether this service class appears among the running services ActivityManager
	 * returns. It is static so other components can call it with any Context.
	 */
	public static boolean checkServiceStatus(Context context){

		 boolean ServiceStatus = false;

		 //Obtain an instance of an ActivityManager
		 ActivityManager manager =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		 
		 //get a list of currently running services and 
		 //iterate through the list to check
		 //if your service is currently running
		 for(ActivityManager.RunningServiceInfo service:manager.getRunningServices(Integer.MAX_VALUE)){
			 // The scan continues after a match; the result is true if any entry matched.
			 if(BackgroundService.class.getName().equals(service.service.getClassName()))
				 ServiceStatus=true;
		 }
		 
		 //returns a boolean response to the calling activity
		 return ServiceStatus;
	}
    
	
    /**
     * Posts one notification with the given title and text. The same id is used on every call, so
     * each post replaces the previous one instead of stacking.
     */
    private void showNotification(String subject, String body) {
    	Log.i(TAG, "showNotification and isExistTianSuNotifi = " + isExistTianSuNotifi);
    	
    	// Set before posting. The cancel and click broadcasts set it back to false.
    	isExistTianSuNotifi = true;
		
    	Log.i(TAG, "start BackgroundService.showNotification");
	
		// Get a reference to the NotificationManager
		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Create Notification
		Notification note = new Notification(R.drawable.app_icon, body, System.currentTimeMillis());
		// Auto-cancel removes the notification when it is tapped. The LED blinks 300 ms on and
		// 1000 ms off, and FLAG_SHOW_LIGHTS is needed for the LED values to take effect.
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		note.defaults = Notification.DEFAULT_SOUND;
		
		note.ledARGB = 0xff00ff00; 
		note.ledOnMS = 300;
		note.ledOffMS = 1000;
		note.flags |= Notification.FLAG_SHOW_LIGHTS; //important
	
		// Tapping and dismissing send broadcasts to ServiceBroadcastReceiver with their own
		// actions, not to serviceReceiver in this class.
		note.contentIntent = getContentIntent();     
		note.deleteIntent = getDeleteIntent();
		
		// show notification
		note.setLatestEventInfo(this, subject, body, note.contentIntent);
		// With the same id and no tag, NotificationManager updates the existing notification
		// instead of adding another.
		notificationManager.notify(R.string.app_name, note);
		
		Log.i(TAG, "end BackgroundService.showNotification");

    } 
    

    
    /**
     * Builds the tap intent. It shares request code 0 with the delete intent, but the different
     * actions keep the two PendingIntents separate.
     */
    private PendingIntent getContentIntent() {
	   Intent NotifyIntent =new Intent(BackgroundService.this, ServiceBroadcastReceiver.class);
	   NotifyIntent.setAction("notification_clicked");
	   
	   Log.i(TAG, "notification_clicked");
	   
	   return PendingIntent.getBroadcast(BackgroundService.this, 0, NotifyIntent, 0);
    }

	/**
	 * Builds the intent sent when the user dismisses the notification. It differs from the content
	 * intent only in its action string.
	 */
	private PendingIntent getDeleteIntent() {
		Intent NotifyIntent =new Intent(BackgroundService.this, ServiceBroadcastReceiver.class);
		NotifyIntent.setAction("notification_canceled");
		
		Log.i(TAG, "notification_canceled");
		return PendingIntent.getBroadcast(BackgroundService.this, 0, NotifyIntent, 0);
	}

}
