package com.dorravan.data;

public class User {
	/**
	 * All fields are static, so one user state is shared across the app.
	 */
	public static int freePostingsAvaialble = -1;
	
	public static String booksSold = "-";
	public static String booksForSale = "-";
	public static String booksWanted = "-";
	
	public static String phoneNumber = "";
	public static String email = "";
	
	/**
	 * Always returns "-", whatever freePostingsAvaialble holds.
	 */
	public static String getStringFreePosting()
	{
		return "-";
	}
		
	
}
