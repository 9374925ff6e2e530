/*
 * Checks how StockQuote picks one source per ticker. An update is taken from its own UUID or from
 * a lower one, while a higher one is ignored, and each update taken calls the listeners once. When
 * the current source is removed, the quote goes back to publishing itself.
 */
package com.cisco.caf.examples.stockQuote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The single source per ticker: the lowest UUID wins, and a lost source is taken over.
 */
class StockQuoteTest {

	@Test
	void lowestSourceWinsAndALostSourceIsTakenOver() {
		UUID me = new UUID(0, 5);
		UUID lower = new UUID(0, 1);
		UUID higher = new UUID(0, 9);
		StockQuote quote = new StockQuote(me);
		quote.setTicker("CSCO");
		List<String> prices = new ArrayList<String>();
		quote.addListener(q -> prices.add(q.getPrice()));

		// The quote's own UUID (0,5) is the first source, so it publishes itself.
		quote.update(me, "1.00", "+0.10", "+1%");
		assertTrue(quote.selfPublish());
		// UUID (0,9) is higher than (0,5), so this update is dropped and the price stays 1.00.
		quote.update(higher, "2.00", "+0.20", "+2%");
		assertEquals("1.00", quote.getPrice());
		assertTrue(quote.toString().endsWith("publishing data to network"));

		// UUID (0,1) is lower and takes over; after that, even updates from the own UUID are
		// dropped, which is why the listener saw only 1.00, 3.00 and 4.00.
		quote.update(lower, "3.00", "+0.30", "+3%");
		assertFalse(quote.selfPublish());
		quote.update(lower, "4.00", "+0.40", "+4%");
		quote.update(me, "5.00", "+0.50", "+5%");
		assertEquals("Symbol: CSCO $4.00 +0.40/+4% received data from network, source= " + lower, quote.toString());
		assertEquals(List.of("1.00", "3.00", "4.00"), prices);

		// Removing a UUID that is not the source changes nothing; removing the current source
		// makes the quote publish itself again.
		quote.removePublisher(higher);
		assertFalse(quote.selfPublish());
		quote.removePublisher(lower);
		assertTrue(quote.selfPublish());
		quote.destroy();

		// the timer is shared: another quote still takes updates
		StockQuote other = new StockQuote(me);
		other.update(lower, "6.00", "+0.60", "+6%");
		assertEquals("6.00", other.getPrice());
	}
}
