/*
 * Shows the signed-in user's stats, email and phone number from the static User fields and lets
 * them save a new phone number. onCreateView fills the views and sets finishCreating last.
 * loadItems refreshes the same views only after that flag is set. Saving checks for a device token
 * and a phone number of at least 5 characters before calling the server.
 */
package com.dorravan.studentbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorravan.data.User;
import com.util.Util;
import com.util.UtilDialogs;
import com.util.UtilServerCalls;

public class SettingsFragment extends SherlockFragment
{
	TextView sold;
	TextView avPostings;
	TextView forSale;
	TextView wanted;
	TextView email;
	EditText phoneNumber;
	View view;

	SherlockFragmentActivity activity;

	/**
	 * Guards loadItems: until onCreateView finishes, the views and activity are unset.
	 */
	Boolean finishCreating = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);

		view = inflater.inflate(R.layout.fragment_settings, container, false);

		activity = (SherlockFragmentActivity) getActivity();

		phoneNumber = ((EditText) view.findViewById(R.id.phoneNumber_edit));
		phoneNumber.setText(User.phoneNumber);

		avPostings = (TextView) view.findViewById(R.id.available_postings_text);
		avPostings.setText(User.getStringFreePosting());
		email = (TextView) view.findViewById(R.id.id_email_text);
		email.setText(User.email);
		sold = (TextView) view.findViewById(R.id.books_sold_text);
		sold.setText(String.format(getString(R.string.x_books_sold), User.booksSold));
		forSale = (TextView) view.findViewById(R.id.books_for_sale_stats_text);
		forSale.setText(String.format(getString(R.string.x_books_for_sale), User.booksForSale));
		wanted = (TextView) view.findViewById(R.id.books_wanted_stats_text);
		wanted.setText(String.format(getString(R.string.x_books_wanted), User.booksWanted));

		view.findViewById(R.id.btn_save_phone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				updatePhone(view);
			}
		});
		
		
		
		// Set only after every view is found and filled, so loadItems never touches unset fields.
		finishCreating = true;
		return view;
	}

	private boolean validInput()
	{
		boolean valid = true;

		if (Util.getDeviceToken(activity) != null)
		{

			// A length under 5 also covers the empty string, e.g. "1234" is rejected with the
			// no-phone alert.
			if (phoneNumber.getText().toString().equals("") || phoneNumber.getText().toString().length() < 5)
			{
				UtilDialogs.showAlertMessage(activity, getString(R.string.no_phone_title), getString(R.string.no_phone));
				valid = false;
			}

		}
		else
		{

			UtilDialogs.showAlertMessage(activity, activity.getString(R.string.contact_info_title),
					activity.getString(R.string.no_phone_update_body));
			valid = false;
		}

		return valid;
	}

	public void updatePhone(View view)
	{

		if (validInput())
		{
			// validInput already required a token, so this check always passes when reached.
			if (Util.getDeviceToken(activity) != null)
			{
				UtilServerCalls.sendToServerUpdateUser(activity, phoneNumber.getText().toString());
			}
		}

	}

	public void loadItems()
	{
		// Refresh the user data shown on the screen once the view exists
		if (finishCreating && !activity.isFinishing())
		{
			// The short-circuit on finishCreating keeps activity from being read before
			// onCreateView sets it.
			phoneNumber.setText(User.phoneNumber);
			avPostings.setText(User.getStringFreePosting());
			email.setText(User.email);
			sold.setText(String.format(getString(R.string.x_books_sold), User.booksSold));
			forSale.setText(String.format(getString(R.string.x_books_for_sale), User.booksForSale));
			wanted.setText(String.format(getString(R.string.x_books_wanted), User.booksWanted));

		}
	}
}
