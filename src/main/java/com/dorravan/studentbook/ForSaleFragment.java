/*
 * Lists the user's books for sale and lets one row at a time be selected for an action. Tapping a
 * row checks it, unchecks the previous one and opens a contextual action bar; its items mark the
 * book sold, remove the post, or open an update dialog for that row. Postings arrive through
 * loadItems, which caches them so onCreateView can restore the list or the not-found view whenever
 * the page is rebuilt. Each server change runs in an AsyncTask that shows the activity's spinner,
 * sends the item's id and fields, and alters the adapter's parallel lists only when the reply's
 * success flag is true.
 */
package com.dorravan.studentbook;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorravan.adapters.AdapterForSaleItem;
import com.dorravan.data.SaleItem;
import com.util.HttpUtils;
import com.util.UtilDialogs;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ForSaleFragment extends SherlockFragment {

	
	ListView list;
	AdapterForSaleItem adapterItem;
	SherlockFragmentActivity activity;
	ActionMode mActionMode;
	View notFound, progressBar, view;
	/**
	 * Position of the checked row, or -1 when none is checked; every action bar item acts on this
	 * row.
	 */
	int lastChecked = -1;
	/**
	 * Set by loadItems even when it receives null, so a rebuilt view knows the load has finished
	 * and can hide the progress bar.
	 */
	Boolean downloaded = false;
	/**
	 * Null after a finished load means the user has no postings.
	 */
	ArrayList<SaleItem> cachedItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view =  inflater.inflate(R.layout.fragment_forsale, container	, false);
		progressBar = view.findViewById(R.id.layout_progressBar);
		activity = (SherlockFragmentActivity) getActivity();
	
		notFound = view.findViewById(R.id.layout_no_items_found_sale_wanted);
		list = (ListView) view.findViewById(R.id.layout_listForSale);
		// The adapter is kept across view rebuilds, so its items and check flags survive while the
		// page is swiped away and back.
		if (adapterItem == null)
			adapterItem = new AdapterForSaleItem(activity, R.layout.layout_forsale_item);

		list.setAdapter(adapterItem);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View currentRow, int pos,
					long id) {					
				AdapterForSaleItem adapter = (AdapterForSaleItem) parent.getAdapter();	
				if(lastChecked >= 0)
					adapter.checkedStates.set(lastChecked, false); // remove checkmark on last item
				adapter.checkedStates.set(pos, true);
				adapter.notifyDataSetChanged();
				lastChecked = pos;
				if (mActionMode == null) { // Start the CAB using the ActionMode.Callback
					mActionMode = activity.startActionMode(callBack);
					mActionMode.setTitle(R.string.book_selected);
				}
			}

		});
		// sale items have been found and now fragment either already dismounted or recently remounted
		if(downloaded){
			// downloaded is true but cachedItems is null when the load returned no postings, so
			// the not-found view replaces the list.
			if(cachedItems != null){
				adapterItem.items = cachedItems; 
				adapterItem.notifyDataSetChanged();	
				progressBar.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);

			}	
			else{
				progressBar.setVisibility(View.GONE);
				notFound.setVisibility(View.VISIBLE);
			}
		}
		return view; 
	}

	public void loadItems(ArrayList<SaleItem> items){
		cachedItems = items;
		downloaded = true;
		// When the view is not showing, only the cache is updated, and onCreateView applies it
		// once the view is built.
		if(isVisible()){ //swiped and screen already created
			adapterItem.items = items; 
			adapterItem.notifyNewDataSetChanged();	
			progressBar.setVisibility(View.GONE);
			// The list and the not-found view share one frame, so only one of them shows.
			list.setVisibility(items != null ? View.VISIBLE : View.GONE);
			notFound.setVisibility(items != null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Builds the action bar's menu, sends each of the three actions to the checked row, and on
	 * close clears that row's check and resets lastChecked.
	 */
	private ActionMode.Callback callBack = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			adapterItem.checkedStates.set(lastChecked, false); // remove checkmark on last item
			adapterItem.notifyDataSetChanged();
			lastChecked = -1;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_fragment_forsale,  menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.sold_menu:
				// Sold and removed share one task; the status string decides whether a successful
				// reply flags the row or drops it.
				sendSoldAsync(lastChecked,"sold");
				break;
			case R.id.updateInfo_menu:
				//inflate dialog
				UtilDialogs.showUpdateBookInfo(ForSaleFragment.this,adapterItem.getItem(lastChecked), lastChecked);
				break;
			case R.id.remove_post_menu:
				sendSoldAsync(lastChecked,"removed");
				break;		
			default:
				return false;
			}
			// Finishing runs onDestroyActionMode, which unchecks the row; any task started above
			// has already read its item.
			mActionMode.finish();
			return true;
		}

	};

	/**
	 * pos must be a valid index into adapterItem.items; the item and its fields are read on the UI
	 * thread when the task is built, before the request starts.
	 */
	private void sendSoldAsync(final int pos, final String status) {
		new AsyncTask< Integer, Integer, Boolean>(){
			// Kept by reference so onPostExecute can locate the row again with indexOf.
			SaleItem item = adapterItem.items.get(pos);
			final String quality = item.condition;
			final String price = item.price;
			final String title = item.book.title;
			
			@Override
			protected void onPreExecute() {
				activity.setSupportProgressBarIndeterminateVisibility(true);
			}
			
			@Override
			protected Boolean doInBackground(Integer... params) {
				try {
					// Price and condition are sent back unchanged; only the status differs.
					String resp = HttpUtils.updateSale(activity, item.id, status, price, quality);
					JSONObject jResp = new JSONObject(resp);
					// A reply without a success key also throws JSONException and counts as a
					// failure.
					return jResp.getBoolean("success");					
				} catch (JSONException e) {
					Log.e("update sale sold - ForSaleFragment", e.getMessage());
					e.printStackTrace();
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean success){
				activity.setSupportProgressBarIndeterminateVisibility(false);
				if(success){
					// An earlier removal may have moved the row, or a reload replaced it
					int at = adapterItem.items.indexOf(item);
					// Sold keeps the row and sets its checkedSold flag; any other status deletes
					// it. With rows A, B, C and B removed earlier, C's task finds C at index 1,
					// not 2.
					if(at >= 0 && status == "sold")
						adapterItem.checkedSold.set(at, true);
					else if(at >= 0){
						// The flags run parallel to items, so the removed row's go with it.
						adapterItem.items.remove(at);
						adapterItem.checkedStates.remove(at);
						adapterItem.checkedSold.remove(at);
					}
					// Redraws the rows after the flag change or removal.
					adapterItem.notifyDataSetChanged();
					// No toast or dialog is shown once the activity is finishing or this tab has left it.
					if(isAdded() && !activity.isFinishing())
						Toast.makeText(activity, String.format(getString(R.string.info_saved),title), Toast.LENGTH_SHORT).show();
				}
				else
					if(isAdded() && !activity.isFinishing())
						UtilDialogs.showAlertMessage(activity, getString(R.string.error_general_title), getString(R.string.error_general_body)); //server error
			}
			
		}.execute(pos);
	}	
	
	/**
	 * Saves a new price and condition for the row at pos. It runs with the pos handed to the
	 * update dialog, and keeps that row's item should the rows move meanwhile.
	 */
	public void sendUpdateAsync(final String price, final String quality, final int pos){
		new AsyncTask<Integer, Integer, Boolean>(){
			SaleItem item = adapterItem.items.get(pos);
			
			@Override
			protected void onPreExecute() {
				activity.setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				boolean success = false;
				try {
					// Same request as the sold and removed actions, with the status "update" and
					// the new price and condition.
					String resp = HttpUtils.updateSale(activity, item.id, "update", price, quality);
					JSONObject jResp = new JSONObject(resp);				
					success = jResp.getBoolean("success");	
				} catch (JSONException e) {
					Log.e("update sale info - ForSaleFragment", e.getMessage());
					e.printStackTrace();
				}
				// Stays false if the reply cannot be parsed, so the error dialog is shown.
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean success){
				activity.setSupportProgressBarIndeterminateVisibility(false);
				if(success){
					// An empty price is displayed with the ask text instead of a blank.
					if(price.equals(""))
						item.price = activity.getString(R.string.ask);
					else
						item.price = price;
					
					item.condition = quality;
					// postedOn is set from the device clock, not taken from the server's reply.
					item.postedOn = new Date();
					adapterItem.notifyDataSetChanged();
					if(isAdded() && !activity.isFinishing())		
						Toast.makeText(activity, item.book.title + " " + getString(R.string.updated), Toast.LENGTH_SHORT).show();
				}
				else
					if(isAdded() && !activity.isFinishing())
						UtilDialogs.showAlertMessage(activity, getString(R.string.error_general_title), getString(R.string.error_general_body)); //server error
			}
			
		}.execute();
	}
	

	/** 
	 * Ends the contextual action mode, if one is active.
	 */
	public void clearSelected() {
		// HomeActivity calls this when a swipe settles; finishing the mode runs
		// onDestroyActionMode, which clears the check.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}
}
