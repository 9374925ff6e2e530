/*
 * A listener that prints each updated quote's toString to standard output.
 */
package com.cisco.caf.examples.stockQuote;

public class StockQuoteListenerAdapater implements StockQuoteListener {

	public void quoteUpdated(StockQuote quote) {
		System.out.println(quote);
	}
}
