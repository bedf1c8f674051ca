/*
 * The main screen, which lists each launchable installed app except this one. Every entry carries
 * an icon, a label, a package name, whether it has a row in the database table ("isChk") and a
 * system or user description. The "p_filter" preference narrows the list (1 all, 2 system, 3
 * user). init fetches packages on the UI thread, fills the static list on a worker thread, and
 * signals handler, which sorts the list and sets the adapter on the main thread. Every onResume
 * shows the lock screen chosen by "pref_lock_mode" unless the GV flag says a lock was just passed,
 * and it then resets that flag. Startup also starts the lck service if enabled, asks for device
 * admin if "pref_app_protect" is set, and loads an interstitial ad later.
 */
package com.jallenex.appslock;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class M extends ActionBarActivity implements SearchView.OnQueryTextListener{
	MA adapter;
	private SearchView mSearchView;
	/**
	 * Static and shared across threads. The worker thread clears and fills it, and the UI thread
	 * sorts and displays it only after handler runs.
	 */
	static final List<HashMap<String, Object>> list=new ArrayList<>();
	private ListView lv;
	List<PackageInfo> packs;
	ProgressDialog pd;
	SharedPreferences prefs;
	private InterstitialAd instAd;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    instAd=new InterstitialAd(this);
	instAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    
    pd=new ProgressDialog(this);
    pd.setMessage("Loading Apps ...");
    prefs=PreferenceManager
    .getDefaultSharedPreferences(this);
    getOverflowMenu();
    init();
    
    // The isMySrvc check keeps a service that is already running from being started again on each
    // launch of this screen.
    if (prefs.getBoolean("pref_service", false) && !isMySrvc()) { 
    	Intent iSvc = new Intent(getApplicationContext(),lck.class);
    	startService(iSvc);
    	Toast.makeText(this, "Service Started...",Toast.LENGTH_SHORT).show();
    }
    
    //Device Admin
    if(PreferenceManager
    		.getDefaultSharedPreferences(this).getBoolean("pref_app_protect", false)){
        DevicePolicyManager dPM=(DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName dCM=new ComponentName(this, AR.class);
        // The admin prompt appears only while the component is not yet an active admin, so it
        // reappears on later launches if declined.
        if (!dPM.isAdminActive(dCM)){
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);          
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,dCM);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getString(R.string.app_name));
            startActivity(intent);                                     
        }	
     }
    // Load and show an interstitial ad 30 seconds after start
    new Handler(){
    	@Override
		public void handleMessage(android.os.Message msg) {
    		AdRequest instAdRqst= new AdRequest.Builder().build();
    		instAd.loadAd(instAdRqst);
        	// The listener is attached right after loadAd, so the ad is shown as soon as it
        	// finishes loading.
        	instAd.setAdListener(new AdListener(){
        		@Override
        		public void onAdLoaded() {
        		      instAd.show();
               }
        	});
    	}}
    	
    	.sendEmptyMessageDelayed(0, 30000);       
  }
    /**
     * Created on the UI thread with the activity, so its messages run on the main thread. That
     * makes it safe to touch the ListView and dismiss the dialog there.
     */
    private final Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			displayResultList();
			pd.dismiss();
		}
    	};
    	private final Handler lockScreenHandler=new Handler(){
    		@Override
    		public void handleMessage(android.os.Message msg) {
  				// "0" opens the PIN screen, "1" opens the pattern screen in compare mode, and "2"
  				// opens the gesture screen. Any other value shows no lock.
  				String sel=prefs.getString("pref_lock_mode", "0");
  				if(sel.equals("0")){
  					Intent intent=new Intent(M.this,G.class);
  					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  					startActivity(intent);
  				}else if (sel.equals("1")){
  					Intent intent=new Intent(M.this,LockP.class);				
  					// The value 1 is LockP's compare mode, so the user must draw the saved pattern
  					// rather than create one.
  					intent.putExtra("mode",1);
  					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  					startActivity(intent);
  				}else if (sel.equals("2")){
  					Intent intent=new Intent(M.this,GesLck.class);
  					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  					startActivity(intent);
  				}
    		}
  };
  @Override
	protected void onResume() {
	// If the flag is false, the lock screen is posted 100 ms later. If it is true, the flag is
	// consumed instead. For example, a correct PIN in G sets it to true and finishes, then M
	// resumes, sees true, resets it to false and shows no lock, so the next resume locks again.
	if (!GV.getPw())
		lockScreenHandler.sendEmptyMessageDelayed(0, 100);
	  if (GV.getPw())
		 GV.setPw(false);
	super.onResume();
	}
	private boolean isMySrvc(){
		ActivityManager svcMgr=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. The match is by class name against
		// lck.
		for (android.app.ActivityManager.RunningServiceInfo rsc:svcMgr.getRunningServices(Integer.MAX_VALUE)){
			if(lck.class.getName().equals(rsc.service.getClassName())){
				return true;
			}
		}
		return false;
	}

    private void init(){
    	pd.show();
        // The package list is fetched here and emptied at the end of getAllApp, so every refresh
        // or filter change loads it again.
        packs = getPackageManager().getInstalledPackages(0);
        Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
			try{
    		// Cleared on the worker thread before refilling, so repeated init calls do not stack
    		// duplicates.
    		list.clear();
    		getAllApp(prefs.getInt("p_filter", 1));
    		// Any Throwable still sends the message at once, so the progress dialog is always
    		// dismissed.
    		handler.sendEmptyMessageDelayed(0, 200);
			}catch (Throwable v) {handler.sendEmptyMessage(0);}
			}
		});
        thread.start();
    }
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    mSearchView=(SearchView)menu.findItem(R.id.action_search).getActionView();
	    mSearchView.setOnQueryTextListener(this);
	    return true;
	}
	private void getOverflowMenu() {
	     // Through reflection, this sets ViewConfiguration's private "sHasPermanentMenuKey" to
	     // false on this config, so the action bar shows an overflow button even on devices with a
	     // menu key. Any failure is only logged.
	     if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
	      try {
	       ViewConfiguration config = ViewConfiguration.get(this);
	       Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	       if(menuKeyField != null) {
	        menuKeyField.setAccessible(true);
	        menuKeyField.setBoolean(config, false);
	       }
	      } catch (Exception e) {
	       e.printStackTrace();
	      }
	     }
	}
	
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_settings:{
	        	Intent intent=new Intent(this,PrefAct.class);
	        	startActivity(intent);
	        	break;
	        }
	        case R.id.action_search:
	            mSearchView.setIconified(false);
	            break;
	        case R.id.action_refresh:
		            init();
		            break;
	            
	        case R.id.action_filter: {
	            // The popup is anchored to the refresh item's view.
	            PopupMenu popup = new PopupMenu(this,findViewById(R.id.action_refresh));
	            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						SharedPreferences.Editor editor = prefs.edit();
						// Sub-items map to filter codes: system is 2, user is 3, all is 1. Saving
						// and then calling init reloads the list with the new filter.
						switch(item.getItemId()){
		        			case R.id.action_sub_sys:{
		        				editor.putInt("p_filter", 2);
		        				break;
		        			}
		        			case R.id.action_sub_usr:{
		        				editor.putInt("p_filter", 3);
		        				break;
		        			}
		        			case R.id.action_sub_all:{
		        				editor.putInt("p_filter", 1);
		        				break;
		        			}

	        			}
						 editor.commit();
						 init();
						 return false;
					}
	            });
	            popup.inflate(R.menu.filter);
	            // Filter value n checks menu item n-1, so the filter menu's item order must match
	            // the codes. For example, p_filter 3 checks item index 2.
	            popup.getMenu().getItem(prefs.getInt("p_filter", 1)-1).setChecked(true);
	            popup.show();
	            break;
	        }

	    }
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	@Override
	public boolean onQueryTextSubmit(String query) {

		Toast.makeText(this, query, Toast.LENGTH_SHORT).show();		
		return true;
	}
	@Override
	public boolean onQueryTextChange(String newText) {
		// Filtering is done by the adapter, and the static list itself is left unchanged.
		adapter.getFilter().filter(newText);
	        adapter.notifyDataSetChanged();
		return false;
	}
	
	private void displayResultList(){
		lv=(ListView)findViewById(R.id.list_app);		
		adapter=new MA(this,list);
		// The list is sorted by title, ignoring case, before the adapter is attached, so "apps"
		// and "Browser" sort a-then-B.
		Comparator<HashMap<String,Object>> comparator=new Comparator<HashMap<String,Object>>() {
			@Override
			public int compare(HashMap<String, Object> object1,
					HashMap<String, Object> object2) {
				return object1.get("title").toString().compareToIgnoreCase(object2.get("title").toString());
			}
		};
		Collections.sort(list,comparator);
		lv.setAdapter(adapter);
	}
	private void getAllApp(Integer filterType){
     
        PackageManager pm = getPackageManager();   
        D dbHelper=new D(this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();   
        try{	
        for (int i=0; i<packs.size(); i++) {
             PackageInfo pkgInfo = packs.get(i);
            ApplicationInfo appInfo= pkgInfo.applicationInfo;
            // Only packages with a launch intent are kept, which leaves out background-only
            // packages and this app itself.
            if (getPackageManager().getLaunchIntentForPackage(appInfo.packageName)!=null && !appInfo.packageName.equals(getPackageName())){
                 HashMap<String,Object> appMap=new HashMap<>();
                  Drawable ico= appInfo.loadIcon(pm);
                  appMap.put("ico",ico);
                  appMap.put("title", pm.getApplicationLabel(appInfo).toString());
                  appMap.put("pkg_name", appInfo.packageName);
                  // The package name is bound as a query parameter. Any row found in the table
                  // marks the entry checked.
                  Cursor cursor=db.rawQuery("SELECT * FROM "+D.tableName +" Where lst=?",new String[]{appInfo.packageName});
                  if (cursor!=null){
                	  if (cursor.moveToFirst())
                	      appMap.put("isChk", true);
                	  else
                		  appMap.put("isChk", false);
                  }
                      
                  if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {                       
                       appMap.put("dscp", "System App");    
                  } else {
                       appMap.put("dscp", "User Installed App");  
                  }
                  // The entry map is built for every launchable package, but only added when it
                  // passes the filter. A filter value outside 1 to 3 adds nothing.
                  switch(filterType){
                  case 1:
                  {
                       list.add(appMap);
                       break;
                  }
                  case 2:
                  {
                       if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) 
                            list.add(appMap);
                       break;
                  }
                  case 3:
                  {
                       if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) 
                    	   list.add(appMap);
                       break;
                  }
                  }
                  
                  
                  // The cursor is closed for each package inside the loop, so cursors do not pile
                  // up across hundreds of queries.
                  cursor.close();
            }
       }		
        }catch(final Exception ex){runOnUiThread(new Runnable() {
        	public void run() {Toast.makeText(M.this, ex.getMessage(), Toast.LENGTH_SHORT).show();}
        });}
       // Emptying packs and closing the database happen after the loop even when the loop threw.
       packs.clear();
       db.close(); 
  
		 }

	
}
