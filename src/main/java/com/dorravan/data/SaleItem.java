/*
 * Pairs a listing's price, condition, posting date and sold flag with a Book. The title
 * constructor builds a fixed sample listing, and TestArrray returns three of them.
 */
package com.dorravan.data;

import com.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class SaleItem {
	// Listing information + book information
	public SaleItem(){	book = new Book(); }
	public SaleItem(String title)
	{
		id = 1;
		price = "13.99";
		condition = "Like new";	
		postedOn = new Date(2012 - 1900, 0, 5);
		sold = false;
		book =  new Book(title);
	}
	
	/**
	 * Prefixes "$" only when Util.isNumeric(price) is true, so "13.99" shows as "$13.99" while any
	 * other text is returned unchanged.
	 */
	public String getPriceString()
	{
		if (Util.isNumeric(price)) { return "$"+price; }
		else { return price; }
	}
	
	public int id;
	public String price;
	public String condition; 
	public Date postedOn;
	public Boolean sold;
	
	// booky info
	public Book book;
	
	// This is just for testing
	public static ArrayList<SaleItem> TestArrray()
	{
		ArrayList<SaleItem> array = new ArrayList<SaleItem>();
		
		
		array.add(new SaleItem("Little Prince"));
		array.add(new SaleItem("The airplane"));
		array.add(new SaleItem("very Long title of a book that might cause problems"));
		
		return array;
	}

}
