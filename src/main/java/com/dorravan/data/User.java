/*
 * Keeps the current user's counters and contact details in static fields shared across the whole
 * app, with "-" standing for counts not yet known.
 */
package com.dorravan.data;

public class User {
	public static int freePostingsAvaialble = -1;
	
	public static String booksSold = "-";
	public static String booksForSale = "-";
	public static String booksWanted = "-";
	
	public static String phoneNumber = "";
	public static String email = "";
	
	/**
	 * "-" until the server has sent the number.
	 */
	public static String getStringFreePosting()
	{
		return freePostingsAvaialble < 0 ? "-" : Integer.toString(freePostingsAvaialble);
	}
		
	
}
