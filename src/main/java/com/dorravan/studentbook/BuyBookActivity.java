/*
 * Shows a book's details and the sellers offering it for the ISBN in the launching Intent, and
 * lets the user contact a seller or mark the book as wanted. getBook fetches one response off the
 * UI thread, parses both the book and the seller list from it, then fills the views, hiding each
 * missing optional field with its label. Marking as wanted either shows a tutorial that is handed
 * DialogHandler, whose message runs createRequest, or calls createRequest directly.
 */
package com.dorravan.studentbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorravan.data.Book;
import com.dorravan.data.Seller;
import com.util.Const;
import com.util.HttpUtils;
import com.util.ImageManager;
import com.util.Parser;
import com.util.Util;
import com.util.UtilDialogs;
import com.util.UtilServerCalls;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class BuyBookActivity extends SherlockActivity {
 
	 /**
	  * Set by getBook's background task; null until that finishes, and it stays null if the fetch
	  * or parsing failed.
	  */
	 private Book book;	
	 /**
	  * The activity itself, used as the Context inside anonymous listeners and the background
	  * task.
	  */
	 final Context context = this;
	 
	 TextView title_view;
	 TextView description_view;
	 TextView publishdate_view;
	 TextView publisher_view;
	 TextView authors_view;
	 TextView isbn_view;
	 ImageView bookThumb_view;
	 ImageManager imgManager;
	 View bookInfo;
	 View bookNoSellersFound;
	 View bookInfoNotFound;		
	 GridView gridView;
	 SellersGridAdapter sellGridAdapter;
	 
	 
	 @Override
	 public void onStop(){
	 	super.onStop();
	 	EasyTracker.getInstance().activityStop(this);
	 }
	  
	 @Override 
	 public void onStart(){
	 	super.onStart();
	 	EasyTracker.getInstance().activityStart(this);
	 }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_buybook);
		
		final ActionBar actionbar = getSupportActionBar();
        
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		bookInfo = findViewById(R.id.layoutBuyBookFound);
		
		title_view =  (TextView) findViewById(R.id.title);
		description_view =  (TextView) findViewById(R.id.description);
		publishdate_view =  (TextView) findViewById(R.id.publishdate);
		publisher_view  =  (TextView) findViewById(R.id.publisher);
		authors_view =  (TextView) findViewById(R.id.authors);
		isbn_view  =  (TextView) findViewById(R.id.isbn);
		bookThumb_view  =  (ImageView) findViewById(R.id.bookthumb);
		imgManager = new ImageManager(getApplicationContext());
		
		gridView = (GridView) findViewById(R.id.sellGrid);
		sellGridAdapter = new SellersGridAdapter(this);
	    gridView.setAdapter(sellGridAdapter);
	    
	    // Created before any dialog can need it; onSetWanted passes it to the request tutorial.
	    dHandler = new DialogHandler(this);

	    final String isbn = getIntent().getStringExtra("BOOK_ISBN");

	    getBook(isbn);
	    	    	   		
	    
	    // The tapped position indexes the adapter's sellers list directly; the contact dialog
	    // receives that Seller along with the loaded book.
	    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            EasyTracker.getTracker().trackEvent("seller selected", "button press", "condition|price|location", null);
	            UtilDialogs.showSelectContactDialog(context, 
	            									sellGridAdapter.sellers.get(position),
	            									book);  	    
	        }
	    });	   
	    
	    // The buy tutorial appears on every open until the stored flag for this key reports it
	    // hidden.
	    if (! Util.gettHideShowDialog(this, "DIALOG_BUY_BOOK_TUTORIAL")){
	    	UtilDialogs.showAlertMessageWithPersistentSaving(this, getString(R.string.tutorial_title), getString(R.string.buy_book_tutorial_body), "DIALOG_BUY_BOOK_TUTORIAL");
	    }
	}
	
	/**
	 * Takes the View argument of a click callback; while the request tutorial has not been hidden
	 * for good, it is shown with dHandler and the request waits on that handler, otherwise
	 * createRequest runs at once.
	 */
	public void onSetWanted(View view)
	{
		
		if (! Util.gettHideShowDialog(this, "DIALOG_REQUEST_TUTORIAL")){	    	
		    UtilDialogs.showAlertMessageWithPersistentSaving(this, getString(R.string.tutorial_title), getString(R.string.request_tutorial_body), "DIALOG_REQUEST_TUTORIAL", dHandler);
	    }
		else
		{
			createRequest();
		}
	}

	DialogHandler dHandler;
		
	// Creates the request once the tutorial dialog reports back
	private static class DialogHandler extends Handler {
		
		/**
		 * Held weakly so a queued message does not keep the activity from being garbage-collected.
		 */
		WeakReference<BuyBookActivity> mActivity;
		
		public DialogHandler(BuyBookActivity activity){
			mActivity = new WeakReference<BuyBookActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message message){
			BuyBookActivity theActivity = mActivity.get();
			
			theActivity.createRequest();

		}
	}
	
	/**
	 * Three outcomes: with a stored device token and an active device, the wanted request for
	 * book.ISBN is sent to the server; with a token but an inactive device, the user is asked to
	 * send an activation email; with no token, UserInfoActivity opens carrying the ISBN and
	 * Const.BUY as the action, and this screen finishes. The analytics event is recorded in all
	 * three cases.
	 */
	private void createRequest()
	{
		final String deviceToken = Util.getDeviceToken(this);		
		Boolean activeDevice = Util.getActiveDevice(this);
		
		if (deviceToken != null)
		{
			if (activeDevice){
				UtilServerCalls.sendToServerWanted(this, book.ISBN);
			}
			else {
				UtilDialogs.showSendActivationEmail(context, context.getString(R.string.check_and_send_activation_email));
			}
		}
		else
		{
			Intent intent = new Intent(context, UserInfoActivity.class);
			intent.putExtra("USER_INFO_TITLE", getString(R.string.leave_us_your_info_seller_txt));
			intent.putExtra("ACTION",  Const.BUY);
			intent.putExtra("BOOK_ISBN", book.ISBN);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so Back from the info form does
			// not return here.
			finish();
		}
		
		
		EasyTracker.getTracker().trackEvent("wanting book", "button press", getString(R.string.set_as_wanted), null);
	}
	
	/**
	 * The ISBN is final so the anonymous task can read it; book and sellers are written in
	 * doInBackground and read only in onPostExecute on the UI thread.
	 */
	private void getBook(final String isbn)
	{
		 try {
			 
			 new AsyncTask<String, String, String>(){
					
						private ProgressDialog progressDialog;		
						private ArrayList<Seller> sellers;
						
						protected void onPreExecute(){
							try {
								progressDialog = UtilDialogs.getProgressDialog(
														BuyBookActivity.this, 
														null, 
														getString(R.string.loading_buybook));
								progressDialog.show();						
							} catch (Exception e){
								e.printStackTrace(); 
							}
						}
						
						// Runs on the UI thread for each publishProgress call, replacing the
						// dialog's text with the first string passed.
						protected void onProgressUpdate(String... progress) {
							progressDialog.setMessage(progress[0]);
						}
						
						protected String doInBackground(String... args) {
							try {
								
								String resp = HttpUtils.buyISBN(isbn);
								JSONObject jResp = new JSONObject(resp);
								
								// The message changes only after the response has parsed as JSON,
								// before the book and sellers are read from it.
								publishProgress(getString(R.string.book_found_buying));
																
								// Both come from the same response: if ParseBook throws, sellers
								// stays null too; if only ParseSellers throws, the book shows with
								// the no-sellers layout.
								book = Parser.ParseBook(jResp, isbn);
								
								sellers = Parser.ParseSellers(jResp,context);
							    						
							} catch (Exception e){
								e.printStackTrace();								
							}
							
							return null;
						}
						
						protected void onPostExecute(String unused){
							 try {
								 
								 // A null book shows the not-found layout and skips the details
								 // and the sellers grid.
								 if(book!=null)
								 {
								 	 title_view.setText(book.title);
								 	 isbn_view.setText(book.ISBN);
								 	 
								 	 // Each optional field that is null is hidden together with
								 	 // its label, so no empty caption is left on screen.
								 	 if(book.publishedDate!=null)
								 	 {
								 		 publishdate_view.setText(book.publishedDate);
								 	 }
								 	 else
								 	 {
								 		 publishdate_view.setVisibility(View.GONE);
								 		 findViewById(R.id.publishedatelabel).setVisibility(View.GONE);
								 	 }
								 		 
								 	 	
								 	 if(book.publisher!=null)
								 	 {
								 		publisher_view.setText(book.publisher);
								 	 }
								 	 else
								 	 {
								 		publisher_view.setVisibility(View.GONE);
								 		findViewById(R.id.publisherlabel).setVisibility(View.GONE);
								 	 }
								 	 
								 	 if(book.authors!=null)
								 	 {
								 		authors_view.setText(book.AuthorString());
								 	 }
								 	 else
								 	 {
								 		authors_view.setVisibility(View.GONE);
								 		findViewById(R.id.authorslabel).setVisibility(View.GONE);
								 	 }
								 	 // Without a thumbnail URL the ImageView keeps whatever its
								 	 // layout gives it.
								 	 if(book.thumbURL!=null)
								 	 {
								 		bookThumb_view.setTag(book.thumbURL);  					 
								 		imgManager.displayImage(book.thumbURL, bookThumb_view);        						        						
								 	 }
								 	 
								 	 // The no-sellers layout is looked up here, only when it is
								 	 // needed.
								 	 if(sellers != null)
								 	 {
								 		 sellGridAdapter.sellers = sellers;
								 		 sellGridAdapter.notifyDataSetChanged();
								 		 gridView.setVisibility(View.VISIBLE);
								 	 }
								 	 else
								 	 {
								 		 bookNoSellersFound = findViewById(R.id.bookNotFoundLayout);
								 		 bookNoSellersFound.setVisibility(View.VISIBLE);
								 	 }
								 								 	 
								 	 bookInfo.setVisibility(View.VISIBLE);
								 }
								 else
								 {
									
									 bookInfoNotFound = findViewById(R.id.layoutBuyBookNotFound);
									 bookInfoNotFound.setVisibility(View.VISIBLE);
								 }
								 // The progress dialog is dismissed only after the views have been
								 // filled.
								 progressDialog.dismiss();
								
							} catch (Exception e){
								e.printStackTrace();
								
							}
						}
					}.execute();
					
				} catch(Exception e){
					e.printStackTrace();		
				}
	}
	 /**
	  * Same Up navigation as the search screen: back to an existing HomeActivity, clearing the
	  * screens above it.
	  */
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        case android.R.id.home:
		            // app icon in action bar clicked; go home
		            Intent intent = new Intent(this, HomeActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
		            return true;
		        default:
		            return super.onOptionsItemSelected(item);
		    }
		}

} // end  class
