/*
 * Shows the buy and sell buttons and the user's current city and province. Each button records an
 * analytics event, sets action and opens an ISBN-input dialog through UtilDialogs. The chosen ISBN
 * later comes back through processRequest, which opens the sell or the buy screen depending on
 * action. A static Handler registered with UtilLocation repaints the static location label on
 * every message, and the label is also filled when the view is created if a location is already
 * known.
 */
package com.dorravan.studentbook;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.util.Const;
import com.util.Util;
import com.util.UtilDialogs;
import com.util.UtilLocation;

public class MainFragment extends SherlockFragment {

	SherlockFragmentActivity activity;
	/**
	 * Static so the static handler can reach it; it holds the label from the most recently created
	 * view.
	 */
	private static TextView locLabel;
	private static Handler handler;

	/**
	 * Const.SELL or Const.BUY. processRequest treats any value other than SELL as buy.
	 */
	int action;

	final String UI_ACTION_SELL = "selling book";
	final String UI_ACTION_BUY = "buying book";
	final String ACTION_BUTTON_PRESS = "button press";

	static{
		// Created once when the class loads; any message, whatever its content, only repaints the
		// label.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				updateUILocation();
			}
		};
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_buysell, container, false);
		activity = (HomeActivity) getActivity();
		
		TextView apptitle = (TextView) view.findViewById(R.id.apptitle);
		locLabel = (TextView) view.findViewById(R.id.location_fragbuysell_label);

		Typeface tf = Typeface.createFromAsset(activity.getAssets(),"fonts/appleberry.ttf");
		apptitle.setTypeface(tf);
		
		UtilLocation.setupHandler(handler);
		
		view.findViewById(R.id.btnbuy).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				buyBook(v);
			}
		});
		
		view.findViewById(R.id.btnsell).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sellBook(v);
			}
		});

		// Covers a location found before this view existed, when an earlier message had no label
		// or only an older one to update.
		if(UtilLocation.hasLocation())
			MainFragment.updateUILocation();
		
		//show tutorial
		if(!Util.gettHideShowDialog(activity, "DIALOG_GROWING_NETWORK"))
			UtilDialogs.showAlertMessageWithPersistentSaving(activity, activity.getString(R.string.tutorial_title),
					activity.getString(R.string.main_tutorial), "DIALOG_GROWING_NETWORK");
		
		return view;
	}

	public void starScan(){
		Intent intent = new Intent(activity,ScannerActivity.class);
		// HomeActivity.onActivityResult does not test request code 3; it picks up the scan through
		// ScannerActivity.scanned_isbn.
		activity.startActivityForResult(intent, 3);
	}
	
	public void sellBook(View view){
		EasyTracker.getTracker().trackEvent(UI_ACTION_SELL, ACTION_BUTTON_PRESS,
				activity.getString(R.string.sell),null);
		
		action = Const.SELL;
		UtilDialogs.showSelectInputISBN(this,R.array.select_isbn_input_arr);
	}

	public void buyBook(View view){
		EasyTracker.getTracker().trackEvent(UI_ACTION_BUY, ACTION_BUTTON_PRESS,
				activity.getString(R.string.buy),null);
		action = Const.BUY;
		UtilDialogs.showSelectInputISBN(this, R.array.select_isbn_title_input_arr);
	}
	
	public void searchTitleAuthor(String title, String author){
		// Searches when at least one of title or author is non-empty; with both empty, nothing
		// happens.
		if(!title.equals("") || !author.equals("")){
			Intent intent = new Intent(activity.getApplicationContext(), BookSearchActivity.class);
			intent.putExtra("BOOK_TITLE_SEARCH",title);
			intent.putExtra("BOOK_AUTHOR_SEARCH",author);

			startActivity(intent);
		}
	}
	
	/**
	 * The user has pressed the submit button they can either wish to buy or sell a book. 
	 */
	public void processRequest(String isbn){
		Intent intent;
		
		if (action == Const.SELL){ //sell
			intent = new Intent(activity.getApplicationContext(), SellBookActivity.class);
			intent.putExtra("BOOK_ISBN", isbn);
			startActivity(intent);
		}else{ //buy
			intent = new Intent(activity.getApplicationContext(), BuyBookActivity.class);
			intent.putExtra("BOOK_ISBN", isbn);
			startActivity(intent); 
		}
	}
	
	private static void updateUILocation() {
		// Null until the first view is created, so messages that arrive earlier change nothing.
		if(locLabel != null)
			locLabel.setText(UtilLocation.cityName + ", " + UtilLocation.provinceStateName);
	}	
}
