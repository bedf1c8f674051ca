/*
 * Background service that checks the top task's package every interval milliseconds and opens a
 * lock screen when the package changes to one listed in the D.tableName table. onStartCommand
 * schedules a self-repeating Runnable only once; later starts just return START_STICKY. pkgLst
 * caches the table and is reloaded, with the flag then cleared, whenever the "lstUpdt" preference
 * set by the MA adapter is true. lastAct holds the last foreign foreground package, so each switch
 * can prompt at most once.
 */
package com.jallenex.appslock;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class lck extends Service {
	//variables
		private final int interval = 500;
		String lastAct = "";
		List<PackageInfo> packs;
		ArrayList<String> pkgLst = new ArrayList<String>();
		Runnable runner;
		D dbHelper;
		SQLiteDatabase db;
		Handler handler;
		/**
		 * True after onCreate and set false once the poller is scheduled, so repeated start
		 * commands do not stack runnables.
		 */
		private boolean mRunning;
		SharedPreferences p;
		public Boolean paswdSet = false;
		
		//on Create
		@Override 
		public void onCreate() {
			super.onCreate();
			mRunning = true;
			packs = getPackageManager().getInstalledPackages(0);
			lastAct = getForegroundApp();
			handler = new Handler();
			dbHelper = new D(this);
			queryDatabase();
			p = PreferenceManager
					.getDefaultSharedPreferences(this);
			
		}
		
		//on Destroy
		@Override
		public void onDestroy() {
			// Removes the pending tick, ending the polling loop.
			handler.removeCallbacks(runner);
			super.onDestroy();
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		//on Start
		@Override
			public int onStartCommand(Intent intent, int flags, int startId) {
				if (mRunning){
					runner = new Runnable() {

						@Override
						public void run() {
							// Acts only on a change of foreground package, so staying inside a
							// locked app does not prompt again.
							if (!lastAct.equals(getForegroundApp())){
								lastAct = getForegroundApp();
								if (isForegroundLocked()){
									askPas();
								}
								if (p.getBoolean("lstUpdt", false)){
									queryDatabase();
									p.edit().putBoolean("lstUpdt", false).commit();
								}
								GV.setPw(false);
							}
							lastAct = getForegroundApp();
							// Reposts itself, so polling continues until onDestroy removes the
							// callback.
							handler.postDelayed(this, interval);
						}
					};
					handler.postDelayed( runner, interval );
					mRunning = false;
				}
				return START_STICKY;
			}

		private void askPas() {
			// "0" (also the default) opens G, "1" opens LockP with mode 1, and "2" opens GesLck;
			// any other value opens nothing. A Service context needs FLAG_ACTIVITY_NEW_TASK to
			// start an activity.
			String sel = p.getString( "pref_lock_mode", "0");
			if (sel.equals("0")){
				Intent intent = new Intent(this, G.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else if (sel.equals("1")){
				Intent intent = new Intent(this, LockP.class);
				intent.putExtra("mode", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else if (sel.equals("2")){
				Intent intent = new Intent(this, GesLck.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}			
		}

		private Boolean isForegroundLocked(){
			String str = getForegroundApp();
			for (int i=0;i<pkgLst.size();i++){
				// Listed packages with no launch intent are skipped and never match.
				if (getPackageManager().getLaunchIntentForPackage(pkgLst.get(i)) != null){
					if (pkgLst.get(i).equals(str)){
						lastAct = str;
						return true;
					}
				}
			}
			return false;
		}
		
		// get foreground app
		@SuppressWarnings("deprecation")
		private String getForegroundApp() {
		    ActivityManager.RunningTaskInfo topTask;
		    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    topTask = am.getRunningTasks(1).get(0);
		    // While this app is on top, for example showing its lock screen, lastAct is returned.
		    // Opening the lock screen therefore does not count as a switch, and returning to the
		    // locked app does not prompt again.
		    if (!topTask.topActivity.getPackageName().equals("com.jallenex.appslock")){
		    	return topTask.topActivity.getPackageName();
		    }else
		    	return lastAct;
		}
		
		private void queryDatabase(){
			try{
		         	// Cleared first so deleted entries disappear; if the query throws, the list
		         	// keeps only the rows read so far.
		         	pkgLst.clear(); 
	                db=dbHelper.getWritableDatabase();
					Cursor c=db.rawQuery("SELECT lst FROM "+D.tableName, null); 
					if (c != null ) {
					    if  (c.moveToFirst()) {
					        do {
					        	String lst =c.getString(0);	
					            	pkgLst.add(lst);
					            	
					        }while(c.moveToNext());
					    }
					    c.close();
					}
	       }catch(SQLiteException se )
	       {  Log.e( getClass().getSimpleName(),"Could not create or Open the database");}
		}
}
