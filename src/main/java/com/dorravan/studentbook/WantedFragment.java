/*
 * Shows the user's wanted books in a list where one row at a time can be selected, which opens an
 * action mode offering found and remove. loadItems can run before the view exists: it caches the
 * items and sets downloaded, and onCreateView later restores either the list or the not-found view
 * from that cache. Choosing an action sends the item's new status to the server in the background
 * and, on success, removes that item from the adapter. lastChecked and aMode are shared by the row
 * click listener, the action mode callback and clearSelected.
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
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorravan.adapters.AdapterWantedItem;
import com.dorravan.data.SaleItem;
import com.util.HttpUtils;
import com.util.UtilDialogs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WantedFragment extends SherlockFragment {

	View view;
	AdapterWantedItem adapterItem;
	View progressBar;
	View notFound;
	ListView list;
	ActionMode aMode;
	SherlockFragmentActivity activity;
	ArrayList<SaleItem> cachedItems;
	/**
	 * -1 means no row is selected.
	 */
	int lastChecked = -1;
	/**
	 * Stays false until loadItems runs; until then onCreateView leaves the progress bar as the
	 * layout shows it.
	 */
	Boolean downloaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_forsale, container, false);
		activity = (SherlockFragmentActivity) getActivity();

		// The adapter is kept when the view is recreated, so its items and checked states carry
		// over.
		if (adapterItem == null) {
			adapterItem = new AdapterWantedItem(activity, R.layout.layout_wanted_item);
		}

		progressBar = view.findViewById(R.id.layout_progressBar);
		notFound = view.findViewById(R.id.layout_no_items_found_sale_wanted);
		list = (ListView) view.findViewById(R.id.layout_listForSale);
		list.setAdapter(adapterItem);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View currentRow, int position, long arg3) {
				AdapterWantedItem adapter = (AdapterWantedItem) parent.getAdapter();
				// Unchecking the previous row keeps the selection to a single row.
				if (lastChecked >= 0) {
					adapter.checkedStates.set(lastChecked, false);
				}
				adapter.checkedStates.set(position, true);
				adapter.notifyDataSetChanged();
				lastChecked = position;

				// The action mode starts only once; later clicks just move the checkmark.
				if (aMode == null) {
					aMode = activity.startActionMode(callBack);
					aMode.setTitle(R.string.book_selected);
				}
			}
		});

		((TextView) view.findViewById(R.id.notFound_saleItem_text)).setText(R.string.no_items_wanted);

		// For example, loadItems(null) arriving before the view exists leads here to the not-found
		// view instead of an empty list.
		if (downloaded) {
			if (cachedItems != null) {
				adapterItem.items = cachedItems;
				adapterItem.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
				notFound.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	private ActionMode.Callback callBack = new ActionMode.Callback() {

		
		// saveFoundAsync is called before aMode.finish, so it still sees the selected index;
		// finish then runs onDestroyActionMode, which resets lastChecked.
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
			case R.id.found_menu:
				saveFoundAsync(lastChecked, true);
				handled = true;
				break;
			case R.id.remove_menu:
				saveFoundAsync(lastChecked, false);
				handled = true;
				break;
			default:
				break;
			}
			if (handled) {
				aMode.finish();
			}
			return handled;
		}

		
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_fragment_wanted, menu);
			return true;
		}

		
		// Runs after an action is handled and after clearSelected, clearing the checkmark and the
		// selection.
		public void onDestroyActionMode(ActionMode mode) {
			aMode = null;
			adapterItem.checkedStates.set(lastChecked, false);
			adapterItem.notifyDataSetChanged();
			lastChecked = -1;
		}

		
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode the menu was not changed.
			return false;
		}
	};

	public void loadItems(ArrayList<SaleItem> items) {
		cachedItems = items;
		downloaded = true;
		// When not visible the items are only cached; onCreateView applies them once the view is
		// shown.
		if (isVisible()) {
			adapterItem.items = items;
			adapterItem.notifyNewDataSetChanged();
			progressBar.setVisibility(View.GONE);
			// The list and the not-found view share one frame, so only one of them shows.
			list.setVisibility(items != null ? View.VISIBLE : View.GONE);
			notFound.setVisibility(items != null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * pos is the adapter index at click time. On success that item is removed from the list,
	 * wherever an earlier removal has moved it.
	 */
	private void saveFoundAsync(final int pos, Boolean found) {
		final String status;
		if (found) {
			status = "found";
		} else {
			status = "removed";
		}

		new AsyncTask<Integer, Integer, Boolean>() {
			// The item is captured when the task is built on the UI thread, before
			// onDestroyActionMode resets lastChecked, so the later reset does not change which
			// item is updated.
			SaleItem item = adapterItem.items.get(pos);

			@Override
			protected void onPreExecute() {
				activity.setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				Boolean result;
				try {
					String resp = HttpUtils.updateWanted(activity, item.id, status);
					JSONObject jResp = new JSONObject(resp);
					// A reply without a success key throws JSONException and is treated as
					// failure.
					result = jResp.getBoolean("success");
				} catch (JSONException e) {
					Log.e("update wanted - WantedFragment", e.getMessage());
					e.printStackTrace();
					result = false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				activity.setSupportProgressBarIndeterminateVisibility(false);
				if (result) {
					adapterItem.items.remove(item);
					adapterItem.notifyDataSetChanged();
					// Skip the toast or dialog when the activity is closing or this tab has left it.
					if (isAdded() && !activity.isFinishing()) {
						Toast.makeText(activity, getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
					}
				} else {
					if (isAdded() && !activity.isFinishing()) {
						UtilDialogs.showAlertMessage(activity, getString(R.string.error_general_title), getString(R.string.error_general_body));
					}
				}
			}
		}.execute(pos);
	}

	/**
	 * Without an open action mode this does nothing; otherwise finishing it clears the selection
	 * through onDestroyActionMode.
	 */
	public void clearSelected() {
		if (aMode != null) {
			aMode.finish();
		}
	}
}
