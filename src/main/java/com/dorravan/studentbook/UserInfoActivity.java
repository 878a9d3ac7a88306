/*
 * Collects an email, phone number and optional referral, checks them, then enrolls the user with
 * the server on a background thread; if the server answers with error code 1 it registers this
 * device for that email instead. The outcome decides what is written to the default
 * SharedPreferences and whether the pending book request described by the launching intent is
 * sent. validInput must succeed first, because it fills the email, phone_number and referred
 * fields that the task reads. token is written on the worker thread and read in onPostExecute on
 * the UI thread.
 */
package com.dorravan.studentbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.util.Const;
import com.util.HttpUtils;
import com.util.Util;
import com.util.UtilDialogs;
import com.util.UtilServerCalls;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity {
	EditText phone_txt;
	EditText email_txt;
	EditText referral_text;
	String phone_number;
	String email;
	String referred;
	String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		
		// The USER_INFO_TITLE extra switches the title and disclaimer to the seller wording;
		// without it the layout's own texts stay.
		String sellerTitle = getIntent().getStringExtra("USER_INFO_TITLE");
		if(sellerTitle!=null){
			TextView title = (TextView) findViewById(R.id.leave_us_your_info_txt);
			TextView disclaimer = (TextView) findViewById(R.id.disclaimer);
			title.setText(sellerTitle);
			disclaimer.setText(R.string.disclaimer_seller_text);
		}
		
		phone_txt = (EditText) findViewById(R.id.in_phone_number);
		email_txt = (EditText) findViewById(R.id.in_email_address);
		referral_text = (EditText) findViewById(R.id.in_referral_text);
	}

	/**
	 * Nothing happens unless validInput passes; the tracker event fires right after the task
	 * starts, before any reply, so it counts submissions rather than successful enrollments.
	 */
	public void saveInfo(View v) {
		if (validInput()) {
			new AsyncTask<String, String, String>() {
				private ProgressDialog progressDialog;
				// Outcome read by onPostExecute: ERROR_NEW_USER nothing usable, NEW_USER enrolled with a
				// token, EXISTING_USER device registered again, ERROR_ACTIVATE_DEVICE device registration
				// returned an error.
				int action = Const.ERROR_NEW_USER;
				String resp;

				@Override
				protected void onPreExecute() {
					try {
						progressDialog = UtilDialogs.getProgressDialog(UserInfoActivity.this, null, getString(R.string.saving_contact_information));
						progressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				protected void onProgressUpdate(String... values) {
					progressDialog.setMessage(values[0]);
				}

				@Override
				protected String doInBackground(String... arg0) {
					try {
						// resp is a field rather than a local so the catch block can log the raw
						// server body.
						resp = HttpUtils.enrollUser(UserInfoActivity.this, email, phone_number, referred);
						JSONObject jResp = new JSONObject(resp);
						// DEVICE ACTIVE - register user
						if (jResp.has("token")) {
							token = jResp.getString("token");
							action = Const.NEW_USER;
						}
						// DEVICE INACTIVE
						if (jResp.has("error")) {
							int err = jResp.getInt("error");
							switch (err) {
							// Only error code 1 leads to device registration; any other code
							// leaves action unchanged, normally ERROR_NEW_USER, which shows the
							// general error.
							case 1:
								publishProgress(getString(R.string.loading_new_device));
								resp = HttpUtils.registerDevice(UserInfoActivity.this, email);
								JSONObject jResp1 = new JSONObject(resp);
								if (jResp1.has("token")) {
									token = jResp1.getString("token");
									action = Const.EXISTING_USER;
								}
								if (jResp1.has("error")) {
									action = Const.ERROR_ACTIVATE_DEVICE;
								}
								break;
							default:
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("enrollUser - UserInfoActivity", e.getMessage());
						Log.e("enrollUser - UserInfoActivity", resp);
					}
					// The returned value is unused; the outcome travels to onPostExecute through
					// the action field.
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					// The dialog is dismissed before any branch so it closes on every outcome,
					// including the error ones.
					progressDialog.dismiss();
					SharedPreferences sharedPreference;
					SharedPreferences.Editor prefsEditor;

					// NEW USER OR EXISTANT EMAIL
					if (action == Const.NEW_USER || action == Const.EXISTING_USER) {
						sharedPreference = PreferenceManager.getDefaultSharedPreferences(UserInfoActivity.this);
						prefsEditor = sharedPreference.edit();
						prefsEditor.putString("EMAIL_ADDRESS", email);
						prefsEditor.putString("PHONE_NUMBER", phone_number);
						prefsEditor.putString("DEVICE_TOKEN", token);
						// Only NEW_USER marks the device active and sends the book request;
						// EXISTING_USER stores the token but waits for activation.
						if (action == Const.NEW_USER) {
							prefsEditor.putBoolean("DEVICE_ACTIVE", true);					
							// Save information and show thank you message
							Toast.makeText(UserInfoActivity.this, getString(R.string.info_saved), Toast.LENGTH_LONG).show();
							// commit writes synchronously, so the stored email, phone and token
							// are saved before sendInfoToServer runs.
							prefsEditor.commit();
							sendInfoToServer();
						} else {
							prefsEditor.putBoolean("DEVICE_ACTIVE", false);
							prefsEditor.commit();
							// Show dialog to register the device again
							UtilDialogs.showAlertMessageScreenClose(UserInfoActivity.this, getString(R.string.activate_device_title), getString(R.string.activate_device_body));
						}
					}
					// ERROR
					if (action == Const.ERROR_NEW_USER || action == Const.ERROR_ACTIVATE_DEVICE) {
						UtilDialogs.showAlertMessage(UserInfoActivity.this, getString(R.string.error_general_title), getString(R.string.error_general_body));
					}
				}
			}.execute();
			EasyTracker.getTracker().trackEvent("new user registration", "button press", getString(R.string.submitt_info_btn), null);
		}
	}

	private void sendInfoToServer() {
		// All book details come from the launching intent's extras, not from this screen's inputs.
		String isbn = getIntent().getStringExtra("BOOK_ISBN");
		// BUY means wanted and SELL means sell; the -99 default or any other value sends nothing.
		int action = getIntent().getIntExtra("ACTION", -99);
		if (action == Const.BUY) {
			// WANT A BOOK, SEND INFO TO SERVER
			UtilServerCalls.sendToServerWanted(UserInfoActivity.this, isbn);
		} else if (action == Const.SELL) {
			// SELL A BOOK, SEND INFO TO SERVER
			String price = getIntent().getStringExtra("BOOK_PRICE");
			String condition = getIntent().getStringExtra("BOOK_CONDITION");
			// A missing buyer count defaults to 0.
			int buyers = getIntent().getIntExtra("BOOK BUYERS NUMBER", 0);
			UtilServerCalls.sendToServerSell(UserInfoActivity.this, price, condition, isbn, buyers);
		}
	}

	/**
	 * Email is checked before phone, so only one alert shows at a time; the fields are copied only
	 * when both pass. A phone of "1234" fails the length check and "12345" passes; the empty check
	 * is already covered by the length check. Email and referral are lowercased, the phone is kept
	 * as typed.
	 */
	private Boolean validInput() {
		if(!Util.checkEmail(email_txt.getText().toString())){
			UtilDialogs.showAlertMessage(this, getString(R.string.invalid_email_title), getString(R.string.invalid_email));
			return false;
		}
		
		if (phone_txt.getText().toString().equals("") || phone_txt.getText().toString().length() < 5) {
			UtilDialogs.showAlertMessage(this, getString(R.string.no_phone_title), getString(R.string.no_phone));
			return false;
		}

		email = email_txt.getText().toString().toLowerCase();
		phone_number = phone_txt.getText().toString();
		referred = referral_text.getText().toString().toLowerCase();
		return true;
	}
	@Override
	public void onStop() {
	   super.onStop();
	   // Paired with activityStart in onStart so the tracker sees each visible period of this
	   // screen.
	   EasyTracker.getInstance().activityStop(this); 
	}

	@Override
	  public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this); 
	}
}
