/*
 * Lets a user list a textbook for sale. On start it fetches the book and its buyer and seller
 * counts by ISBN in the background, fills the detail views, and shows a not-found layout when no
 * book comes back. Posting reads the chosen condition and price, then takes one of four routes. It
 * sends the listing straight to the server while free postings remain, or starts an in-app
 * purchase whose completion handler sends the same listing. Users without a device token go to a
 * user-info screen carrying the listing, and inactive devices are asked to send an activation
 * email.
 */
package com.dorravan.studentbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorravan.billing.BillingHelper;
import com.dorravan.billing.BillingService;
import com.dorravan.data.Book;
import com.dorravan.data.User;
import com.util.Const;
import com.util.HttpUtils;
import com.util.ImageManager;
import com.util.Parser;
import com.util.Util;
import com.util.UtilDialogs;
import com.util.UtilLocation;
import com.util.UtilServerCalls;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SellBookActivity extends SherlockActivity
{
	private static final String TAG = "BillingService";
	final Context context = this;

	View bookNotFound;

	View bookInfo;
	ImageView bookThumb_view;
	TextView title_view;
	TextView description_view;
	TextView publishdate_view;
	TextView publisher_view;
	TextView authors_view;
	TextView isbn_view;
	EditText price_view;
	TextView conditionDescription;

	TextView buyers_wanting_view;
	TextView buyers_number_view;
	LinearLayout layout_buyers;

	TextView location_label;
	TextView sellers_label;

	/**
	 * Written by the background fetch and read in onPostExecute and when posting; both stay 0 if
	 * the fetch fails.
	 */
	private int buyers;
	private int sellers;

	Spinner condition_spinner;

	String[] conditionDesArray;

	ImageManager imgManager;

	private Book book;

	String deviceToken;
	Boolean activeDevice;
	DialogHandler dHandler;

	/**
	 * Static so the purchase completion handler can read the listing chosen before the purchase
	 * request; price and quality are set on every post attempt, isbn only on the purchase path.
	 */
	static String price;
	static String quality;
	static String isbn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sellbook);

		ActionBar actionbar = getSupportActionBar();

		// Enable the "go back" affordance
		actionbar.setDisplayHomeAsUpEnabled(true);

		title_view = (TextView) findViewById(R.id.title);
		bookInfo = findViewById(R.id.layoutSellBookFound);
		description_view = (TextView) findViewById(R.id.description);
		publishdate_view = (TextView) findViewById(R.id.publishdate);
		publisher_view = (TextView) findViewById(R.id.publisher);
		authors_view = (TextView) findViewById(R.id.authors);
		isbn_view = (TextView) findViewById(R.id.isbn);

		bookThumb_view = (ImageView) findViewById(R.id.bookthumb);
		imgManager = new ImageManager(getApplicationContext());

		layout_buyers = (LinearLayout) findViewById(R.id.layout_buyers);
		buyers_number_view = (TextView) findViewById(R.id.buyersNumber);
		buyers_wanting_view = (TextView) findViewById(R.id.buyersWanting);

		condition_spinner = (Spinner) this.findViewById(R.id.condition_spinner);
		price_view = (EditText) findViewById(R.id.price_edittext);
		conditionDescription = (TextView) findViewById(R.id.txtConditionDescription);
		conditionDesArray = getResources().getStringArray(R.array.book_condition_description_array);

		location_label = (TextView) findViewById(R.id.locationLabel);
		sellers_label = (TextView) findViewById(R.id.sellerCountLabel);

		// This local shadows the static isbn field, so the static field is not set here.
		String isbn = getIntent().getStringExtra("BOOK_ISBN");

		dHandler = new DialogHandler(this);
		// The billing service is started and the completion handler registered before any purchase
		// can be requested; onDestroy stops the service.
		startService(new Intent(this, BillingService.class));
		BillingHelper.setCompletedHandler(mTransactionHandler);

		getBook(isbn);

		condition_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// The spinner position indexes the description array directly, so the array needs
				// an entry for every spinner item.
				conditionDescription.setText(conditionDesArray[pos]);
				conditionDescription.invalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The city name is wrapped in bold tags and formatted into the label string, then rendered
		// as HTML.
		if (UtilLocation.hasLocation())
			location_label.setText(Html.fromHtml(String.format(getString(R.string.posting_in_label),
					"<b>" + UtilLocation.cityName + "</b>")));

		// Show the tutorial dialog unless the user chose to hide it
		if (!Util.gettHideShowDialog(this, "DIALOG_SELL_BOOK_TUTORIAL"))
		{
			UtilDialogs.showAlertMessageWithPersistentSaving(this, getString(R.string.tutorial_title),
					getString(R.string.sell_book_tutorial_body), "DIALOG_SELL_BOOK_TUTORIAL");
		}
	}

	public void onPostForSale(View v)
	{

		// With the tutorial still enabled, posting resumes only when the dialog sends a message to
		// dHandler; otherwise it continues at once.
		if (!Util.gettHideShowDialog(this, "DIALOG_POST_BOOK_TUTORIAL"))
		{
			UtilDialogs.showAlertMessageWithPersistentSaving(this, getString(R.string.tutorial_title),
					getString(R.string.post_sale_tutorial_body), "DIALOG_POST_BOOK_TUTORIAL", dHandler);
		}
		else
		{
			onPostForSaleContinue();
		}

	}

	private void onPostForSaleContinue()
	{

		activeDevice = Util.getActiveDevice(this);
		deviceToken = Util.getDeviceToken(this);

		long condition = condition_spinner.getSelectedItemId();
		quality = condition_spinner.getSelectedItem().toString();
		price = price_view.getText().toString();

		// Item id 0, the first entry, counts as no condition chosen and stops the post before any
		// server or billing call.
		if (condition == 0)
		{
			UtilDialogs.showAlertMessage(this, getString(R.string.select_condition_title),
					getString(R.string.select_condition));
			return;
		}

		// A null device token means no registered user, which routes to the user-info screen
		// below.
		if (deviceToken != null)
		{

			if (activeDevice)
			{

				// Free postings are spent first; only at 0 or below does the paid path start.
				if (User.freePostingsAvaialble > 0)
				{
					UtilServerCalls.sendToServerSell(this, price, quality, book.ISBN, buyers);
				}
				else
				{
					// Kept in the static field because the purchase result arrives later in
					// mTransactionHandler, which reads it from there.
					isbn = book.ISBN;

					if (BillingHelper.isBillingSupported())
					{
						BillingHelper.requestPurchase(this, "com.dorravan.textbooks.one");
					}
					else
					{
						Log.i(TAG, "Can't purchase on this device");
						Toast.makeText(this, "CANT PURCHASE", Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				UtilDialogs.showSendActivationEmail(context,
						context.getString(R.string.check_and_send_activation_email));
			}
		}
		else
		{
			// The listing travels as extras so the user-info screen has the book, condition, price
			// and buyer count; finish removes this screen from the back stack.
			Intent intent = new Intent(context, UserInfoActivity.class);
			intent.putExtra("ACTION", Const.SELL);
			intent.putExtra("BOOK_ISBN", book.ISBN);
			intent.putExtra("BOOK_CONDITION", quality);
			intent.putExtra("BOOK_PRICE", price);
			intent.putExtra("BOOK BUYERS NUMBER", buyers);

			startActivity(intent);
			finish();
		}

		// Runs for every path past the condition check, including after finish() and when
		// purchasing is unsupported.
		EasyTracker.getTracker().trackEvent("post sale", "button press", getString(R.string.btn_post_for_sale_label),
				null);
	}

	/**
	 * Holds the activity through a WeakReference, so a queued message does not keep a destroyed
	 * activity alive; any message it receives resumes posting.
	 */
	private static class DialogHandler extends Handler
	{
		WeakReference<SellBookActivity> mActivity;

		public DialogHandler(SellBookActivity theActivity)
		{
			mActivity = new WeakReference<SellBookActivity>(theActivity);
		}

		@Override
		public void handleMessage(Message message)
		{
			SellBookActivity theActivity = mActivity.get();

			theActivity.onPostForSaleContinue();
		}
	}

	private void getBook(String isbn)
	{

		try
		{

			// Anonymous task that writes book, buyers and sellers on the background thread and
			// reads them in onPostExecute, so its result string carries nothing.
			new AsyncTask<String, String, String>()
			{
				private ProgressDialog progressDialog;

				@Override
				protected void onPreExecute()
				{
					try
					{
						progressDialog = UtilDialogs.getProgressDialog(SellBookActivity.this, null,
								getString(R.string.loading_buybook));
						progressDialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... params)
				{

					try
					{

						// The response text is parsed as one JSON object; any failure here leaves
						// book null, which selects the not-found layout.
						String resp = HttpUtils.sellISBN(isbn);

						JSONObject jResp = new JSONObject(resp);

						book = Parser.ParseBook(jResp, isbn);

						// Read after the book is parsed, so if these keys are missing the book
						// still shows but with counts of 0.
						buyers = jResp.getInt("buyers");
						sellers = jResp.getInt("sellers");

					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.e("SellBook - downloading info", e.getMessage());
					}

					return null;

				}

				@Override
				protected void onPostExecute(String v)
				{
					try
					{
						if (book != null)
						{

							title_view.setText(book.title);
							isbn_view.setText(book.ISBN);

							// Each missing optional field hides both its value view and its label.
							if (book.publishedDate != null)
								publishdate_view.setText(book.publishedDate);
							else
							{
								publishdate_view.setVisibility(View.GONE);
								findViewById(R.id.publishedatelabel).setVisibility(View.GONE);
							}
							if (book.publisher != null)
								publisher_view.setText(book.publisher);
							else
							{
								publisher_view.setVisibility(View.GONE);
								findViewById(R.id.publisherlabel).setVisibility(View.GONE);
							}
							if (book.authors != null)
								authors_view.setText(book.AuthorString());
							else
							{
								authors_view.setVisibility(View.GONE);
								findViewById(R.id.authorslabel).setVisibility(View.GONE);
							}

							if (book.thumbURL != null)
							{
								bookThumb_view.setTag(book.thumbURL);
								imgManager.displayImage(book.thumbURL, bookThumb_view);
							}

							// The buyers row is only made visible when at least one buyer exists.
							if (buyers > 0)
							{
								buyers_number_view.setText(Integer.toString(buyers));
								layout_buyers.setVisibility(View.VISIBLE);
							}
							
							if (sellers > 0)
							{
								// One seller uses the singular string, e.g. 3 sellers use the
								// plural form; 0 leaves the label unchanged.
								if (sellers > 1)
									sellers_label.setText(String.format(getString(R.string.sellers_count_sale_multiple_number), sellers));
								else	
									sellers_label.setText(String.format(getString(R.string.sellers_count_sale_number), sellers));
							}
							bookInfo.setVisibility(View.VISIBLE);

						}
						else
						{
							bookNotFound = findViewById(R.id.layoutSellBookNotFound);
							bookNotFound.setVisibility(View.VISIBLE);
						}
						progressDialog.dismiss();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}.execute();

		}
		catch (Exception e)
		{
			Log.e("SellBook", e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		boolean result = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent(this, HomeActivity.class);
				// CLEAR_TOP removes any activities above an existing HomeActivity in the task
				// instead of stacking a new copy on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		
		// Pairs with the startService call in onCreate.
		BillingHelper.stopService();		

		super.onDestroy();
	}
	
	public Handler mTransactionHandler = new Handler()
	{

		public void handleMessage(android.os.Message msg)
		{
			Log.i(TAG, "Transaction complete");
			Log.i(TAG, "Transaction status: " + BillingHelper.latestPurchase.purchaseState);
			Log.i(TAG, "Item purchased is: " + BillingHelper.latestPurchase.productId);

			// The listing is posted only when the purchase state reports purchased, using the
			// static price, quality and isbn saved before the request.
			if (BillingHelper.latestPurchase.isPurchased())
			{
				UtilServerCalls.sendToServerSell(SellBookActivity.this, price, quality, isbn, buyers);
				Log.i(TAG, "Successful purchase");
			}

		};
	};

	@Override
	public void onStop()
	{
		super.onStop();
		// Pairs with activityStart in onStart so analytics sees this screen's visible period.
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
}
