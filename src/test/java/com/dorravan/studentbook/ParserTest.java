package com.dorravan.studentbook;

import static org.junit.Assert.*;

import com.dorravan.data.Book;
import com.util.Parser;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules of com.util.Parser that the screens rest on.
 */
public class ParserTest extends AppTestCase {

	@Test
	public void bookSearchSkipsBooksWithoutIsbn13AndJoinsAuthors() throws Exception {
		JSONObject found = new JSONObject("{'found':true,'books':["
				+ "{'title':'A','authors':['X','Y'],'industryIdentifiers':[{'type':'ISBN_10','identifier':'0262510871'},"
				+ "{'type':'ISBN_13','identifier':'9780262510875'}],'imageLinks':{'thumbnail':'t'}},"
				+ "{'title':'B','industryIdentifiers':[{'type':'ISBN_10','identifier':'0262033844'}]},"
				+ "{'title':'C'}]}");
		ArrayList<Book> books = Parser.ParseBookSearch(found);
		assertEquals(1, books.size());
		assertEquals("9780262510875", books.get(0).ISBN);
		assertEquals("X, Y", books.get(0).authors);
		assertEquals("t", books.get(0).thumbURL);
	}

	@Test
	public void emptyPriceIsAsk() throws Exception {
		JSONObject resp = new JSONObject("{'sellers':[{'email':'e','phone':'p','price':'','quality':'Good',"
				+ "'city':'c','country':'k','postedDate':'2026-01-02'}],"
				+ "'posts':[{'id':1,'title':'A','quality':'Good','price':'','postedDate':'2026-01-02'}]}");
		assertEquals("ask", Parser.ParseSellers(resp, app).get(0).getPriceString());
		assertEquals("ask", Parser.ParseUserPostings(resp, app).get(0).getPriceString());
	}

	@Test
	public void missingKeysGiveNull() throws Exception {
		JSONObject empty = new JSONObject("{'found':false}");
		assertNull(Parser.ParseBookSearch(empty));
		assertNull(Parser.ParseBook(empty, "9780262510875"));
		assertNull(Parser.ParseSellers(empty, app));
		assertNull(Parser.ParseUserPostings(empty, app));
		assertNull(Parser.ParseUserWantings(empty));
		assertNull(Parser.ParseSellers(new JSONObject("{'sellers':[{'email':'e'}]}"), app));
	}
}
