/*
 * Searches books by the title and author passed in the launching Intent, lists the results, and
 * opens BuyBookActivity with the ISBN of a tapped row. The search runs in an AsyncTask whose
 * onPostExecute replaces the adapter's items wholesale or, when nothing was parsed, shows the
 * no-items layout. Analytics tracking starts and stops with the activity.
 */
package com.dorravan.studentbook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorravan.adapters.AdapterSearchBooks;
import com.dorravan.data.Book;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.util.HttpUtils;
import com.util.Parser;
import com.util.Util;
import com.util.UtilDialogs;

import java.util.ArrayList;

import org.json.JSONObject;

public class BookSearchActivity extends SherlockActivity {

	private AdapterSearchBooks adapter;
	private ListView listView;
    
    @Override
 	public void onStop(){
     	super . onStop() ;
     	EasyTracker . getInstance (). activityStop (this ) ;
     	// Frees the shared image loader's in-memory bitmap cache once this screen stops being
     	// visible.
     	Util.imageLoader.clearMemoryCache();
     }

 	 @Override
 	public void onStart(){
 	super.onStart();
 	EasyTracker.getInstance().activityStart(this);
 	
 	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	    
		setContentView(R.layout.activity_search_book_title);
		setTitle(R.string.search_activity_title);		
		
		final ActionBar actionbar = getSupportActionBar();
        
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		// Either extra is null if the caller did not set it; both are passed to the search as they
		// are.
		final String title = getIntent().getStringExtra("BOOK_TITLE_SEARCH");
		final String author = getIntent().getStringExtra("BOOK_AUTHOR_SEARCH");
			
								
		// Starting the task before the adapter and list exist works because onPostExecute, which
		// touches them, runs on the UI thread and so cannot run until onCreate has returned.
		searchBook(title, author);		
		
		adapter = new AdapterSearchBooks(BookSearchActivity.this,R.layout.layout_row_search_book);
	    
		listView = ((ListView) findViewById(R.id.layout_listSearchTitleAuthor));
		listView.setAdapter(adapter);
		// With pauseOnScroll false and pauseOnFling true, images keep loading during slow
		// scrolling but pause while the list is flung.
		listView.setOnScrollListener(new PauseOnScrollListener(Util.imageLoader, false, true));
						
		 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> ad, View arg1, int pos,long arg3) {
				  
				// A null book for the tapped position is ignored, so no screen opens.
				Book b = adapter.getBook(pos);
				if(b!=null)
				{
					Intent intent = new Intent(getApplicationContext(), BuyBookActivity.class);
					intent.putExtra("BOOK_ISBN", b.ISBN);
					startActivity(intent);
				}							  				  
			  }			
		});
						
			 
	} // end on create
	 
	/**
	 * Runs the HTTP search and JSON parsing off the UI thread, keeping the parsed list in the
	 * task's own field for onPostExecute. Any exception in the background leaves books null, which
	 * is then shown as no results.
	 */
	private void searchBook(String title, String author){
		try {
			
			new AsyncTask<String, String, String>(){
				
				private ProgressDialog progressDialog; 
				private ArrayList<Book> books;
				private String resp;
				
				protected void onPreExecute(){
					try {
						progressDialog = UtilDialogs.getProgressDialog(
												BookSearchActivity.this, 
												null, 
												getString(R.string.loading_searching_book));
						progressDialog.show();						
					} catch (Exception e){
						e.printStackTrace(); 
					}
				}
				
				protected String doInBackground(String... args) {
					try {
						resp = HttpUtils.searchTitleAuthor(title, author);
						JSONObject jBooksList = new JSONObject(resp);
						books = Parser.ParseBookSearch(jBooksList);						
					} catch (Exception e){
						e.printStackTrace();
						Log.e("BookSearch - searchBook", e.getMessage());
					}
					
					return null;
				}
				
				protected void onPostExecute(String unused){
					try {
						progressDialog.dismiss();
						// books is null when the request or parsing threw, so a failure shows the
						// no-items layout; the list becomes visible only when a list was parsed.
						if (books == null){
							findViewById(R.id.layout_no_items_found_search_title).setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.VISIBLE);
							adapter.items = books;
							adapter.notifyDataSetChanged();														

							
							// The tutorial is offered only after results arrive, and only while
							// Util.gettHideShowDialog returns false for this key.
							if (!Util.gettHideShowDialog(BookSearchActivity.this, "DIALOG_SEARCH_BOOK_TUTORIAL")){
								UtilDialogs.showAlertMessageWithPersistentSaving(BookSearchActivity.this, getString(R.string.tutorial_title), getString(R.string.search_activity_tutorial), "DIALOG_SEARCH_BOOK_TUTORIAL");
							}
						}
						
					} catch (Exception e){
						Log.e("BookSearchActivity - searchBook", e.getMessage());
					}
				}
			}.execute();
			
		} catch(Exception e){
			e.printStackTrace();		
		}
	}
	 
	 
	 /**
	  * Up navigation returns to HomeActivity; FLAG_ACTIVITY_CLEAR_TOP closes the activities above
	  * an existing HomeActivity in the task instead of stacking a new copy on top.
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
	 
} // end class
