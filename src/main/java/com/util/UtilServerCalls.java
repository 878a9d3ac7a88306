/*
 * Sends a user's phone number, a sale listing or a wanted ISBN to the server through HttpUtils,
 * each on its own AsyncTask. Every task shows a progress dialog on the main thread and calls the
 * server in the background. It treats the call as successful only when the JSON reply has a
 * "success" field that is true, then dismisses the dialog and shows a result toast. The sale and
 * wanted calls also finish the calling activity whatever the outcome.
 */
package com.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dorravan.studentbook.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilServerCalls {
	
	/**
	 * Unlike the other two calls, this one leaves the activity open afterwards.
	 */
	public static void sendToServerUpdateUser(final Activity activity, final String phone) {
		new AsyncTask<String, String, String>() {

			private ProgressDialog progressDialog;
			// Stays false unless the reply parses and carries "success": true; it is written on
			// the background thread and read in onPostExecute.
			private Boolean success = false;
						
			@Override
			protected void onPreExecute() {
				// Errors creating or showing the dialog are only printed, and the server call
				// still goes ahead.
				try{
					progressDialog = UtilDialogs.getProgressDialog(activity, null, activity.getString(R.string.saving_contact_information));
					progressDialog.show();
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				try{
					String resp = HttpUtils.updateUserPhone(activity, phone);
					// A reply that is not JSON raises JSONException, which leaves success false,
					// so the error toast shows.
					JSONObject jResp = new JSONObject(resp);
					if(jResp.has("success"))
						success = jResp.getBoolean("success");
				}				
				catch (JSONException e) {
	            	e.printStackTrace();
	            	Log.e("Posting sale - UtilServerCalls", e.getMessage());
	            }
				// The result is unused; the outcome travels through success.
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
		    	if (success){
		    		Toast.makeText(activity, activity.getString(R.string.info_saved), Toast.LENGTH_LONG).show(); 
		    	}
		    	else{
		    		Toast.makeText(activity, activity.getString(R.string.error_general_body), Toast.LENGTH_LONG).show(); 
		    	}				
			}					
		
		}.execute();
	}
	
	
	
	
	/**
	 * buyers is never sent to the server; it only decides whether an extra toast appears.
	 */
	public static void sendToServerSell(final Activity activity, final String price, final String quality, 
			final String isbn, final int buyers) {
		// Read on the calling thread before the task starts.
		final String email = Util.getEmail(activity);
		
		new AsyncTask<String, String, String>() {

			private ProgressDialog progressDialog;
			private Boolean success = false;
						
			@Override
			protected void onPreExecute() {
				try{
					progressDialog = UtilDialogs.getProgressDialog(activity, null, activity.getString(R.string.loading_posting_sale));
					progressDialog.show();
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				try{
					// HttpUtils takes quality before price, the reverse of this method's parameter
					// order.
					String resp = HttpUtils.postSale(activity, email, quality, price, isbn);
					JSONObject jResp = new JSONObject(resp);
					if(jResp.has("success"))
						success = jResp.getBoolean("success");
				}				
				catch (JSONException e) {
	            	e.printStackTrace();
	            	Log.e("Posting sale - UtilServerCalls", e.getMessage());
	            }
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
		    	if (success){
		    		Toast.makeText(activity, activity.getString(R.string.posted_sale_toast), Toast.LENGTH_LONG).show(); 
		    		// A positive buyers count adds a second toast saying the buyers were emailed.
		    		if(buyers > 0)
		    			Toast.makeText(activity, activity.getString(R.string.email_sent_buyers_toast), Toast.LENGTH_LONG).show(); 
		    	}
		    	else{
		    		Toast.makeText(activity, activity.getString(R.string.posted_error), Toast.LENGTH_LONG).show(); 
		    	}
		    	
		    	// Runs after failure as well as after success.
		    	activity.finish();
			}					
		
		}.execute();
			
	}
	
	
	public static void sendToServerWanted(final Activity activity, final String isbn) {
		final String email = Util.getEmail(activity);
		
		new AsyncTask<String, String, String>() {

			private ProgressDialog progressDialog;
			private Boolean success = false;
						
			@Override
			protected void onPreExecute() {
				try{
					progressDialog = UtilDialogs.getProgressDialog(activity, null, activity.getString(R.string.loading_posting_wanted));
					progressDialog.show();
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				try{
					// The email was read before the task started, and the ISBN is sent as given.
					String resp = HttpUtils.postWanted(activity, email, isbn);
					JSONObject jResp = new JSONObject(resp);
					if(jResp.has("success"))
						success = jResp.getBoolean("success");
				}				
				catch (JSONException e) {
	            	e.printStackTrace();
	            	Log.e("Posting wanted - UtilServerCalls", e.getMessage());
	            }
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
		    	if (success){
		    		Toast.makeText(activity, activity.getString(R.string.posted_wanted_toast), Toast.LENGTH_LONG).show(); 
		    	}
		    	else{
		    		Toast.makeText(activity, activity.getString(R.string.posted_error), Toast.LENGTH_LONG).show(); 
		    	}
		    	
		    	// The activity closes even when the post failed.
		    	activity.finish();
			}					
		
		}.execute();
			
	}

}
