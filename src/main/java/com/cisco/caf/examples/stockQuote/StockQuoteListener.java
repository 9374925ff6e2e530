/*
 * Callback interface, notified with the quote after each accepted update.
 */
package com.cisco.caf.examples.stockQuote;

public interface StockQuoteListener {

	public void quoteUpdated(StockQuote quote);
}
