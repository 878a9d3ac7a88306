/*
 * Holds one book's catalogue details as public strings set by other code; the String constructor
 * fills only the title.
 */
package com.dorravan.data;

public class Book {
	public String title;
	public String subtitle;
	public String description;
	public String authors;
	public String ISBN;
	public String publishedDate;
	public String publisher;
	public String thumbURL;
	public String smallThumbURL;
	
	
	public Book()
	{
		
	}
	public Book(String s)
	{
		title=s;
	}
	public String AuthorString(){return authors;}
}
