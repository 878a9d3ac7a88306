/*
 * Builds and shows the screens' dialogs and hands each button or list choice back to the caller. A
 * choice can lead to a fragment method, an Intent to another app, finishing the activity, a stored
 * flag or a background server call. Each method creates a new dialog and returns once it is shown,
 * so results arrive later through the click or dismiss listeners. The ISBN flow chains dialogs:
 * showSelectInputISBN picks a branch by position and opens one of two input dialogs, whose OK
 * calls back into MainFragment.
 */
package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorravan.data.Book;
import com.dorravan.data.SaleItem;
import com.dorravan.data.Seller;
import com.dorravan.studentbook.ForSaleFragment;
import com.dorravan.studentbook.MainFragment;
import com.dorravan.studentbook.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialogs the screens open. Each is built and shown here; the screen goes on through the
 * listener or handler it hands in.
 */
public class UtilDialogs {

	/**
	 * The caller shows it and dismisses it.
	 */
	public static ProgressDialog getProgressDialog(Context context, String title, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		// Because it can't be cancelled, the back key won't close it, and a missed dismiss leaves
		// the screen covered.
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	public static void showAlertMessage(Context context, String title, String message) {
		// A null listener on OK just closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// OK also closes the screen
	public static void showAlertMessageScreenClose(final Activity activity, String title, String message) {
		// The dialog can't be cancelled, so back can't skip the finish; OK is the only way out.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	public static void showAlertMessageWithPersistentSaving(Activity activity, String title, String message, String key) {
		// A null handler means closing the dialog only stores the key.
		showAlertMessageWithPersistentSaving(activity, title, message, key, null);
	}

	/**
	 * A tutorial: once closed, key is stored so its screen won't show it again, and the handler, if
	 * any, gets a message so the action waiting on it goes on.
	 */
	public static void showAlertMessageWithPersistentSaving(final Activity activity, String title, String message,
			final String key, final Handler handler) {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		// The key is stored on dismiss rather than in the OK listener, so it is also saved when
		// the dialog is closed with back or a tap outside.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Util.setHideShowDialog(activity, key);
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
		});
		dialog.show();
	}

	/**
	 * The choices of arrayId: scan, type an ISBN and, for Buy, search by title or author.
	 */
	public static void showSelectInputISBN(final MainFragment fragment, final int arrayId) {
		final Activity activity = fragment.getActivity();
		new AlertDialog.Builder(activity).setItems(arrayId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen item's own text becomes the next dialog's title.
				String choice = activity.getResources().getStringArray(arrayId)[which];
				// The branch goes by position, not by text: 0 scans, 1 asks for an ISBN, and any
				// later index opens the title and author search, so the string array must keep
				// this order.
				if (which == 0)
					fragment.starScan();
				else if (which == 1)
					showInputISBN(fragment, choice);
				else
					showInputTitleAuthor(fragment, choice);
			}
		}).show();
	}

	private static void showInputISBN(final MainFragment fragment, String title) {
		final EditText isbn = new EditText(fragment.getActivity());
		isbn.setHint(R.string.isbn_hint);
		// This brings up a numeric keyboard; whatever is typed goes to processRequest unchecked.
		isbn.setInputType(InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(fragment.getActivity()).setTitle(title).setView(isbn)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						fragment.processRequest(isbn.getText().toString());
					}
				}).show();
	}

	private static void showInputTitleAuthor(final MainFragment fragment, String title) {
		Activity activity = fragment.getActivity();
		final EditText bookTitle = new EditText(activity);
		bookTitle.setHint(R.string.search_title_hint);
		final EditText author = new EditText(activity);
		author.setHint(R.string.search_author_hint);
		// The two fields share a vertical LinearLayout because a dialog holds a single custom
		// view.
		LinearLayout fields = new LinearLayout(activity);
		fields.setOrientation(LinearLayout.VERTICAL);
		fields.addView(bookTitle);
		fields.addView(author);

		new AlertDialog.Builder(activity).setTitle(title).setView(fields)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Either field may be empty; both strings go to the fragment as entered.
						fragment.searchTitleAuthor(bookTitle.getText().toString(), author.getText().toString());
					}
				}).show();
	}

	/**
	 * Call, text or email the seller about the book.
	 */
	public static void showSelectContactDialog(final Context context, final Seller seller, final Book book) {
		// The order of this array sets the which values in the click listener: 0 calls, 1 texts, 2
		// emails.
		String[] choices = { context.getString(R.string.contact_call, seller.phoneNumber),
				context.getString(R.string.contact_text, seller.phoneNumber),
				context.getString(R.string.contact_email, seller.email) };
		// The message is built once here and shared by the text and email choices.
		final String message = context.getString(R.string.contact_message, book.title);

		new AlertDialog.Builder(context).setTitle(book.title).setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				if (which == 0) {
					// ACTION_DIAL opens the dialer with the number filled in and leaves placing
					// the call to the user.
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + seller.phoneNumber));
				} else if (which == 1) {
					// The smsto: URI with the sms_body extra prefills the messaging app with the
					// number and the message.
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + seller.phoneNumber));
					intent.putExtra("sms_body", message);
				} else {
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + seller.email));
					intent.putExtra(Intent.EXTRA_SUBJECT, book.title);
					intent.putExtra(Intent.EXTRA_TEXT, message);
				}
				context.startActivity(intent);
			}
		}).show();
	}

	/**
	 * Send asks the server again for the activation email of the saved email, off the UI thread.
	 */
	public static void showSendActivationEmail(final Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// registerDevice does network I/O, so it runs in doInBackground, and
						// onPostExecute shows the toast back on the main thread.
						new AsyncTask<String, String, Boolean>() {
							@Override
							protected Boolean doInBackground(String... params) {
								try {
									// Sending counts as done only when the reply is JSON with a
									// token field. An unreachable server gives an empty reply,
									// which makes JSONObject throw and so yields false.
									return new JSONObject(HttpUtils.registerDevice(context, Util.getEmail(context))).has("token");
								} catch (JSONException e) {
									return false;
								}
							}

							@Override
							protected void onPostExecute(Boolean sent) {
								Toast.makeText(context, sent ? R.string.activation_email_sent : R.string.error_general_body,
										Toast.LENGTH_LONG).show();
							}
						}.execute();
					}
				}).show();
	}

	/**
	 * Price and condition of a posting, filled from the item; Save hands them to the fragment.
	 */
	public static void showUpdateBookInfo(final ForSaleFragment fragment, SaleItem saleItem, final int pos) {
		Activity activity = fragment.getActivity();
		// The real conditions only: the first entry is the "select" prompt of the Sell screen.
		String[] conditions = activity.getResources().getStringArray(R.array.book_condition_array);
		// Copying from index 1 drops only the prompt; a four-entry array, for example, leaves
		// three conditions.
		conditions = Arrays.copyOfRange(conditions, 1, conditions.length);

		final EditText price = new EditText(activity);
		price.setHint(R.string.price_hint);
		price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Only a numeric stored price is put back in the field, so a blank or non-numeric one
		// shows the hint instead.
		if (Util.isNumeric(saleItem.price))
			price.setText(saleItem.price);
		final Spinner condition = new Spinner(activity);
		condition.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, conditions));
		// indexOf gives -1 when the saved condition isn't in the trimmed list, for example null or
		// the prompt text. Math.max turns that into 0, which selects the first real condition.
		condition.setSelection(Math.max(0, Arrays.asList(conditions).indexOf(saleItem.condition)));
		LinearLayout fields = new LinearLayout(activity);
		fields.setOrientation(LinearLayout.VERTICAL);
		fields.addView(price);
		fields.addView(condition);

		new AlertDialog.Builder(activity).setTitle(saleItem.book.title).setView(fields)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// pos passes through unchanged so the fragment knows which row to update;
						// the price may be empty text.
						fragment.sendUpdateAsync(price.getText().toString(), condition.getSelectedItem().toString(), pos);
					}
				}).show();
	}

	/**
	 * OK opens the location settings; HomeActivity.onActivityResult takes the answer.
	 */
	public static void showAskLocationEnable(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.location_enable_title)
				.setMessage(R.string.location_enable_body).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The request code lets onActivityResult tell this return apart from other
						// results.
						activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
								Const.LOCATION_INTENT);
					}
				}).show();
	}
}
