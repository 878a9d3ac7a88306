/*
 * Turns JSON responses into model objects: book search results and single books, the user's
 * profile counters, the user's posted and wanted items, and the sellers of a book. Each parsing
 * method catches JSONException itself instead of throwing, and several of them report a missing
 * section or a failed parse by returning null, so callers must check the result. ParseBookSearch
 * and ParseBook both pass each book object to ParseSingleBook. Its isbn argument decides whether
 * the ISBN comes from the caller or from the book's identifiers array. ParseUserInfo writes static
 * User fields instead of returning a value.
 */
package com.util;

import android.content.Context;
import android.util.Log;

import com.dorravan.data.Book;
import com.dorravan.data.SaleItem;
import com.dorravan.data.Seller;
import com.dorravan.data.User;
import com.dorravan.studentbook.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

	
	/**
	 * Returns null when "found" is false. Otherwise it returns a list that skips any book
	 * ParseSingleBook rejects, with a null isbn so each book takes its own ISBN-13. A missing
	 * "found" key, or a JSONException partway through, returns the list built so far (possibly
	 * empty) rather than null.
	 */
	public static ArrayList<Book> ParseBookSearch(JSONObject jBooksObj){
		ArrayList<Book> result = new ArrayList<Book>();
		try {
			boolean found = jBooksObj.getBoolean("found");
			if (!found) 
				result = null;
			else {
				JSONArray jArray = jBooksObj.getJSONArray("books");

				for (int i=0; i < jArray.length(); i++)  {
					Book book = ParseSingleBook(jArray.getJSONObject(i), null);
					if (book!= null)
						result.add(book);
				}
			}
		} catch (JSONException e) {
			Log.e("Parser - ParseBookSearch",e.getMessage());
		}
		return result;
	}
	
	
	
	/**
	 * Fields are assigned in order, so a missing key leaves the earlier User fields updated and
	 * the later ones, including email, untouched. The three counts are kept as strings.
	 */
	public static void ParseUserInfo(JSONObject jMain, Context context){
		try {
			User.freePostingsAvaialble = jMain.getInt("listings");
			User.phoneNumber = jMain.getString("phone");
			User.booksForSale = jMain.getString("posts_count");
			User.booksSold = jMain.getString("sold_count");
			User.booksWanted = jMain.getString("wanted_count");
			User.email = (Util.getEmail(context) == null ? "" : Util.getEmail(context));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Parsing UserInfo",e.getMessage());
		}

	}

	/**
	 * Returns null when there is no "posts" key, or when any entry lacks a field, so one bad post
	 * discards the whole list. An empty array gives an empty list.
	 */
	public static ArrayList<SaleItem> ParseUserPostings(JSONObject jMain, Context context) {
		ArrayList<SaleItem> postings = null;
		//Parse posts
		try{
			if(jMain.has("posts")){
				postings = new ArrayList<SaleItem>();
				JSONArray jPosts = jMain.getJSONArray("posts");

				for (int i=0; i<jPosts.length(); i++){
					JSONObject jPostsSingle = jPosts.getJSONObject(i);
					SaleItem saleItem = new SaleItem();
					//Parse books being sold by User
					saleItem.id = jPostsSingle.getInt("id");
					saleItem.book.title = jPostsSingle.getString("title");			
					saleItem.condition = jPostsSingle.getString("quality");
					// An empty price is replaced by the localized "ask" string. A missing price
					// key throws and ends the whole parse.
					if (jPostsSingle.getString("price").equals(""))
						saleItem.price = context.getString(R.string.ask);
					else
						saleItem.price = jPostsSingle.getString("price");
					saleItem.sold = false;

					try {
						// A date that does not fit yyyy-MM-dd only leaves postedOn unset. A
						// missing postedDate key is a JSONException and nulls the list.
						Date date =   new SimpleDateFormat("yyyy-MM-dd").parse(jPostsSingle.getString("postedDate"));
						saleItem.postedOn = date;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					postings.add(saleItem);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			Log.e("Parser - BookBay",e.getMessage());
			postings = null;
		}
		return postings;
	}

	/**
	 * Follows the same null rules as ParseUserPostings but reads only id, title and date, so it
	 * needs no Context for the price text.
	 */
	public static ArrayList<SaleItem> ParseUserWantings(JSONObject jMain) {
		ArrayList<SaleItem> wantings = null;
		//Parse wanted books
		try{
			if(jMain.has("wanted")){
				wantings = new ArrayList<SaleItem>();
				JSONArray jWanted = jMain.getJSONArray("wanted");

				for (int i = 0; i < jWanted.length(); i++) {
					JSONObject jWantedSingle = jWanted.getJSONObject(i);
					SaleItem saleItem = new SaleItem();
					//Parse books wanted by User
					saleItem.id = jWantedSingle.getInt("id");
					saleItem.book.title = jWantedSingle.getString("title");						

					try {
						Date date =   new SimpleDateFormat("yyyy-MM-dd").parse(jWantedSingle.getString("postedDate"));
						saleItem.postedOn = date;
					} catch (ParseException e) {
						e.printStackTrace();
						Log.e("Parse User Wantings date - Parser", e.getMessage());
					}
					wantings.add(saleItem);
				}}
		}catch(JSONException e){
			e.printStackTrace();
			Log.e("Parser - BookBay",e.getMessage());
			wantings = null;
		}
		return wantings;
	}
	
	/**
	 * Uses only the first element of the "book" array. An empty array throws and returns null. The
	 * caller's ISBN is kept, so industryIdentifiers is not read.
	 */
	public static Book ParseBook(JSONObject jResp, String ISBN){
		Book book = null;
		if (jResp.has("book")){
			JSONObject jVolumeInfo;
			try {
				JSONArray jsArr = jResp.getJSONArray("book");
				jVolumeInfo = jsArr.getJSONObject(0);
				book = ParseSingleBook(jVolumeInfo,ISBN);
			} catch (JSONException e) {
				Log.e("Parser - ParseBook",e.getMessage());
			}		
		}
		return book;
	}
	
	
	
	/**
	 * Returns null if the title is missing. Without an isbn, it also returns null when
	 * industryIdentifiers is absent or holds no ISBN_13 entry. Empty description, publisher,
	 * publishedDate and authors strings are not copied, so the Book keeps its own values for them.
	 */
	private static Book ParseSingleBook(JSONObject jVolumeInfo, String isbn){
		Book book = new Book();
		
		try {
			book.title = jVolumeInfo.getString("title");
			book.ISBN = isbn;

			if (jVolumeInfo.has("description")){
				if (!jVolumeInfo.getString("description").equals(""))
				book.description = jVolumeInfo.getString("description");
			}
			if (jVolumeInfo.has("publisher")){
				if (!jVolumeInfo.getString("publisher").equals(""))
				book.publisher = jVolumeInfo.getString("publisher");
			}
			if (jVolumeInfo.has("publishedDate")){
				if (!jVolumeInfo.getString("publishedDate").equals(""))
				book.publishedDate = jVolumeInfo.getString("publishedDate");
			}
			
			if(jVolumeInfo.has("subtitle")){
				book.subtitle = jVolumeInfo.getString("subtitle");
			}
			if (jVolumeInfo.has("authors"))
				if (!jVolumeInfo.getString("authors").equals(""))
					book.authors = jVolumeInfo.getString("authors");
			if(jVolumeInfo.has("smallThumbnail")){
				book.smallThumbURL = jVolumeInfo.getString("smallThumbnail");
			}
			if(jVolumeInfo.has("thumbnail")){
				book.thumbURL = jVolumeInfo.getString("thumbnail");
			}

			// Without a given ISBN, take the ISBN-13 and the author list from the volume info
			if (isbn == null) {
				// If several identifiers have type ISBN_13, the last one wins.
				JSONArray idArr = jVolumeInfo.getJSONArray("industryIdentifiers");
				for ( int i = 0; i < idArr.length(); i++)
					if ( idArr.getJSONObject(i).getString("type").equals("ISBN_13") )
						book.ISBN = idArr.getJSONObject(i).getString("identifier");
				if ( book.ISBN == null )
					return null;
				// Reads authors again as an array, replacing the string set above. For example,
				// ["A","B","C"] becomes "A, B, C", because the separator is added only when
				// another element follows.
				if (jVolumeInfo.has("authors")){
					JSONArray arrAuthors = jVolumeInfo.getJSONArray("authors");
					book.authors = "";
					for(int i = 0 ; i<arrAuthors.length();i++){
						book.authors += arrAuthors.getString(i);
						if (i+1 <arrAuthors.length())
							book.authors += ", ";
					}
				}
			}

			// Images
			if(jVolumeInfo.has("imageLinks")){
				// These assignments come after the top-level smallThumbnail and thumbnail reads,
				// so nested imageLinks values override them.
				JSONObject jLinks = jVolumeInfo.getJSONObject("imageLinks");
				if(jLinks.has("smallThumbnail")){
					book.smallThumbURL = jLinks.getString("smallThumbnail");
				}
				if(jLinks.has("thumbnail")){
					book.thumbURL = jLinks.getString("thumbnail");
				}
			}
		} catch (JSONException e) {
			Log.e("Parser - ParseSingleBook",e.getMessage());
			book = null;
		} 
		return book;
	}
	
	/**
	 * Returns null when there is no "sellers" key, or when any seller lacks a field. A bad date
	 * only leaves that seller's postedDate unset.
	 */
	public static ArrayList<Seller> ParseSellers(JSONObject jResp, Context context){
		ArrayList<Seller> sellers = new ArrayList<Seller>();
		if (!jResp.has("sellers"))
			sellers = null;
		else
			try {
				JSONArray jSellers = jResp.getJSONArray("sellers");
				for (int i = 0; i < jSellers.length(); i++ ){
					JSONObject jSeller = jSellers.getJSONObject(i);
					Seller seller = new Seller();
					seller.email = jSeller.getString("email");
					seller.phoneNumber = jSeller.getString("phone");
					if (jSeller.getString("price").equals(""))
						seller.price = context.getString(R.string.ask);
					else
						seller.price = jSeller.getString("price");
					seller.condition = jSeller.getString("quality");
					seller.city = jSeller.getString("city");
					seller.country = jSeller.getString("country");
					try {
						Date date =   new SimpleDateFormat("yyyy-MM-dd").parse(jSeller.getString("postedDate"));
						seller.postedDate = date;
					} catch (ParseException e) {
						e.printStackTrace();
						Log.e("Parse Sellers date - Parser", e.getMessage());
					}
					sellers.add(seller);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("Parser - Seller - BookBay",e.getMessage());
				sellers=null;
			}
		return sellers;
	}
	
	/**
	 * Ignores its argument and always returns six fixed sellers: three distinct entries, each
	 * added twice.
	 */
	public static ArrayList<Seller> CreateTestSellers(JSONArray jSellers){
		ArrayList<Seller> sellers = new ArrayList<Seller>();
		sellers.add(new Seller("555-010-0001","seller1@mail.example","39.99", "Excellent"));
		sellers.add(new Seller("555-010-0002","seller2@mail.example","19.80", "Fair"));
		sellers.add(new Seller("555-010-0003","seller3@mail.example","9", "Poor"));
		sellers.add(new Seller("555-010-0001","seller1@mail.example","39.99", "Excellent"));
		sellers.add(new Seller("555-010-0002","seller2@mail.example","19.80", "Fair"));
		sellers.add(new Seller("555-010-0003","seller3@mail.example","9", "Poor"));
		return sellers;
	}

}
