/*
 * Holds one seller's offer and contact details; the four-argument constructor sets only phone,
 * email, price and condition, leaving location, date and conditionInt at defaults.
 */
package com.dorravan.data;

import com.util.Util;

import java.util.Date;

public class Seller {
	public String condition;
	public String price;
	public String city;
	public String country;
	public int conditionInt;
	public String phoneNumber;
	public String email;
	public Date   postedDate;
	
	public Seller(String phone, String email, String price, String condition)
	{
		phoneNumber = phone;
		this.email = email;
		this.price = price;
		this.condition = condition;
		
	}	
	
	public Seller(){}
	/**
	 * Same rule as SaleItem: "$" is prepended only when Util.isNumeric accepts the price,
	 * otherwise the raw text is shown.
	 */
	public String getPriceString()
	{
		if (Util.isNumeric(price)) { return "$"+price; }
		else { return price; }
	}
}
