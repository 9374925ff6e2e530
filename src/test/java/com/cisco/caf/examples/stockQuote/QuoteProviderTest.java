package com.cisco.caf.examples.stockQuote;

import static com.cisco.caf.xmcp.XmcpPeer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.caf.examples.shared.ClientConfigurationStore;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.XmcpPeer;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.QuoteService;
import stubs.XmcpForwarder;

/**
 * A provider fetches its tickers from the quote service (through the HTTP proxy settings),
 * publishes them, and applies another provider's quotes for the tickers it tracks.
 */
class QuoteProviderTest {

	@TempDir
	Path _home;

	@Test
	void publishesFetchedQuotesAndAppliesAPeersQuotes() throws Exception {
		System.setProperty("user.home", _home.toString());
		XmcpForwarder forwarder = new XmcpForwarder(0).start();
		QuoteService quotes = new QuoteService(0, "stubs/quotes.csv");
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(quotes.getPort()));
		ClientConfigurationStore.getInstance().setProp("Port", String.valueOf(forwarder.getPort()));
		try (XmcpPeer peer = new XmcpPeer(forwarder.getPort(), 2)) {
			peer.subscribe(200, 200, Service.getAnyServiceInstance());
			QuoteProvider provider = QuoteProvider.getInstance();
			provider.addStock("CSCO");
			provider.addStock("NOPE");
			// the first fetch comes at the latest one update period (10 s) after the start
			Message notify = peer.requests.poll(15, TimeUnit.SECONDS);
			assertNotNull(notify);
			String csv = notify.getAttribute(AttributeType.ServiceData).getStringValue();
			assertTrue(csv.matches("(?s).*\"CSCO\",\\d+\\.\\d\\d,[-+]\\d+\\.\\d\\d,\"[-+]\\d+\\.\\d\\d%\"\n.*"), csv);
			assertTrue(csv.contains("\"NOPE\",N/A,N/A,\"N/A\"\n"), csv);
			await(() -> provider.getStockQuote("CSCO").getPrice() != null);
			assertTrue(provider.getStockQuote("CSCO").selfPublish());

			// A provider with the lowest UUID becomes the source of the tickers tracked here
			UUID lowest = new UUID(Long.MIN_VALUE, 0);
			peer.publish(200, 200, lowest, 1, "\"CSCO\",1.00,+0.10,\"+11.11%\"\n\"IBM\",2.00,+0.20,\"+0.10%\"\n");
			// price and percentage are set one after the other on the client's thread
			await(() -> "+11.11%".equals(provider.getStockQuote("CSCO").getPercentChange()));
			assertEquals("1.00", provider.getStockQuote("CSCO").getPrice());
			assertNull(provider.getStockQuote("IBM"));
			assertTrue(provider.getStockQuote("CSCO").toString().endsWith("source= " + lowest));

			// when that provider goes away, this one takes the ticker back
			peer.unpublish(200, 200, lowest);
			await(() -> provider.getStockQuote("CSCO").selfPublish());
		}
		quotes.close();
		forwarder.close();
	}
}
