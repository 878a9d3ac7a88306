/*
 * Hosts four tabs in a ViewPager, in the order settings, main, for-sale and wanted, and opens on
 * the main tab. On every resume it fetches the user's main info in the background; when the JSON
 * parses, it passes the postings and wanted lists to their tabs, refreshes the settings tab and
 * stores the device's active flag. It also handles returns from the location request and from the
 * barcode scanner. When the pager settles after a swipe, it ends any row selection on the tab held
 * as current. Analytics tracking starts and stops with the activity.
 */
package com.dorravan.studentbook;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorravan.adapters.PagerAdapter;
import com.dorravan.data.SaleItem;
import com.util.Const;
import com.util.HttpUtils;
import com.util.Parser;
import com.util.Util;
import com.util.UtilDialogs;
import com.util.UtilLocation;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends SherlockFragmentActivity {	

	private PagerAdapter pagerAdapter;
	ActionBar actionbar;

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}
	
	protected void onResume(){
		super.onResume();
		
		// Runs on the first resume and on every return to the front, so the tabs are refreshed
		// each time.
		loadData(Util.getEmail(this), Util.getDeviceToken(this));
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Has to come before setContentView; it enables the action bar spinner that the tabs'
		// tasks toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		
		super.setContentView(R.layout.activity_home);
		
		// Initialise the sliding pager
        initialisePaging();
			
		actionbar = getSupportActionBar();		
		// Starts with the spinner hidden; the background tasks switch it on and off.
		setSupportProgressBarIndeterminateVisibility(false);
		
		//activate location services
		UtilLocation.startLocationLookup(this);

		Util.initImageLoader(this);
	}

	private void initialisePaging() {
		List<SherlockFragment> fragments = new Vector<SherlockFragment>();
		
		fragments.add( (SherlockFragment) SherlockFragment.instantiate(this, SettingsFragment.class.getName()));
        fragments.add( (SherlockFragment) SherlockFragment.instantiate(this, MainFragment.class.getName()));
        fragments.add( (SherlockFragment) SherlockFragment.instantiate(this, ForSaleFragment.class.getName()));
        fragments.add( (SherlockFragment) SherlockFragment.instantiate(this, WantedFragment.class.getName()));
        // After a rotation or restore the fragment manager brings back its own tabs, under the
        // pager adapter's tags, and shows those; they are the ones to feed.
        for (int i = 0; i < fragments.size(); i++) {
            // The tag holds the pager id and the position, so index i stands for the same tab in
            // both lists.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (restored != null)
                fragments.set(i, (SherlockFragment) restored);
        }
        
        this.pagerAdapter  = new PagerAdapter(super.getSupportFragmentManager(), fragments);        
        ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
        pager.setAdapter(this.pagerAdapter);     
        // Position 1 is MainFragment, and pageListener's mCurrent starts at 1 to match.
        pager.setCurrentItem(1);
        
		//Bind the title indicator to the adapter
        TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
        titleIndicator.setViewPager(pager);
        // The indicator passes the pager's page changes on to this listener.
        titleIndicator.setOnPageChangeListener(new pageListener());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// LOCATION_INTENT is the location request. Without a network the app cannot continue, so the
		// activity closes.
		if(requestCode == Const.LOCATION_INTENT){
			if(UtilLocation.isNetworkOnline(this)){
				UtilLocation.startLocationLookup(this);
				Log.v("HomeActivity", "Location services enabled");
			}
			else{ //no network
				finish();
				Toast.makeText(this, getString(R.string.location_required_toast), Toast.LENGTH_LONG).show();
			}
		}
		
		//A return form Scanner
		else if(ScannerActivity.scanned_isbn != null){
			// Any request other than the location one, with a scanned ISBN waiting, counts as a
			// scanner return. Position 1 is MainFragment, whose action field decides between
			// buying and selling.
			MainFragment mf = (MainFragment) pagerAdapter.getItem(1);
			mf.processRequest(ScannerActivity.scanned_isbn);
			// Cleared once used, so a cancelled scan later opens nothing.
			ScannerActivity.scanned_isbn = null;
		}
	}
		
    private class pageListener implements ViewPager.OnPageChangeListener{

    	/**
    	 * The page last reported as selected; the tab whose selection is ended on settle.
    	 */
    	int mCurrent = 1;
    	
		@Override
		public void onPageScrollStateChanged(int state) {
			// Only the for-sale and wanted tabs have a selection mode, so the other tabs are left
			// alone.
			if(state == ViewPager.SCROLL_STATE_SETTLING){

				Fragment fragment = pagerAdapter.getItem(mCurrent);
				
				if(fragment instanceof WantedFragment)
					((WantedFragment) fragment).clearSelected();
				if(fragment instanceof ForSaleFragment)
					((ForSaleFragment) fragment).clearSelected();
			}					
		}

		@Override
		public void onPageScrolled(int pos, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int pos) {
			mCurrent = pos;
		}    	
    }
    
	private void loadData(final String email, final String deviceToken){
				
		// This catch covers only building and starting the task, not its later background or UI
		// steps.
		try{
		new AsyncTask<String, String, String>(){
			
			String resp;
			ForSaleFragment fsf = null;
			WantedFragment wf = null;
			SettingsFragment sf = null;
			ArrayList<SaleItem> postings = null,wanted = null;
			Boolean active = false;
			Boolean failed = false;
			
			protected String doInBackground(String... params) {	
				//Start to load the users postings from the server in the background.
				if (email != null && deviceToken != null){
					try{				
						resp = HttpUtils.getMainInfo(email, deviceToken);

						JSONObject jResp = new JSONObject(resp);

						postings = Parser.ParseUserPostings(jResp, HomeActivity.this);
						wanted = Parser.ParseUserWantings(jResp);
						// getBoolean throws when "act" is missing, which marks the whole load as
						// failed.
						active = jResp.getBoolean("act");
						Parser.ParseUserInfo(jResp, HomeActivity.this);
					
						Log.v("HomeActivity", jResp.toString());
					
					}catch(JSONException e){
							failed = true;
							e.printStackTrace();
							Log.e("HomeActivity - ParseJSON", e.getMessage());
							Log.e("Resp",resp);
					}
					
				}
				return null;
			}
			
			
			@Override
			protected void onPostExecute(String unused){
				// An unreadable answer leaves the tabs and the device's state as they were
				if(failed){
					// No dialog is shown once the activity is finishing.
					if(!isFinishing())
						UtilDialogs.showAlertMessage(HomeActivity.this, getString(R.string.error_general_title), getString(R.string.error_general_body));
					return;
				}
				//Parse the users items and load it into the postings fragment
				fsf = (ForSaleFragment) pagerAdapter.getItem(2);
				fsf.loadItems(postings);

				wf = (WantedFragment) pagerAdapter.getItem(3);
				wf.loadItems(wanted);
				
				sf = (SettingsFragment) pagerAdapter.getItem(0);
				sf.loadItems();
				//if  the device is active it will not show the deactivated message.
				Util.setActiveDevice(HomeActivity.this, active);
				
			}
		}.execute();
		}catch(Exception e){ e.printStackTrace();};
		
	}
	
}
