/*
 * Checks the title and author search screen against the test server. One matching book appears
 * with its authors and opens Buy with its ISBN when tapped; no match shows the empty layout.
 * search starts the screen with the two query extras and idles so the background search's result
 * is drawn before any assert.
 */
package com.dorravan.studentbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BookSearchActivityTest extends AppTestCase {

	BookSearchActivity search(String title, String author) {
		// HomeActivity, which opens the search, has set up the image loader
		Util.initImageLoader(app);
		Intent intent = new Intent().putExtra("BOOK_TITLE_SEARCH", title).putExtra("BOOK_AUTHOR_SEARCH", author);
		BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, intent).setup().get();
		// Idling runs the queued onPostExecute, so the list or the empty view is set before the
		// asserts.
		idle();
		return search;
	}

	@Test
	public void listsTheMatchingBooksAndATapOpensBuy() {
		BookSearchActivity search = search("computer programs", "");
		ListView list = (ListView) search.findViewById(R.id.layout_listSearchTitleAuthor);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row, as the list does for a row with
		// nothing to recycle.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Harold Abelson, Gerald Jay Sussman",
				((TextView) row.findViewById(R.id.search_book_author)).getText().toString());

		// performItemClick triggers the item listener; getNextStartedActivity then reads the
		// intent it started without launching it.
		list.performItemClick(row, 0, 0);
		Intent buy = shadowOf(search).getNextStartedActivity();
		assertEquals(BuyBookActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(SICP, buy.getStringExtra("BOOK_ISBN"));
	}

	@Test
	public void noMatchShowsNothingFound() {
		BookSearchActivity search = search("", "nobody at all");
		assertEquals(View.VISIBLE, search.findViewById(R.id.layout_no_items_found_search_title).getVisibility());
	}
}
