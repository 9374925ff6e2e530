/*
 * Runs a background thread that fetches quotes over HTTP for tracked tickers and shares them with
 * peers through a publish/subscribe client. It also consumes the quotes those peers publish.
 * Tickers live in _stocks, each mapped to a StockQuote that decides whether this process or a peer
 * is its source. Each period the loop gathers the tickers it should self-publish, downloads CSV
 * lines for them and publishes the raw text. serviceFound parses matched publications line by line
 * into the quotes, and serviceLost drops a vanished peer as a source. getInstance creates and
 * starts the instance; terminate stops the loop, destroys the quotes and shuts the client down.
 */
package com.cisco.caf.examples.stockQuote;

import com.cisco.caf.examples.shared.ClientAdapter;
import com.cisco.caf.xmcp.Client;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.SubscriptionMatchListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QuoteProvider extends Thread implements SubscriptionMatchListener {

	private static QuoteProvider _provider;
	/**
	 * Keyed by ticker. The loop, addStock, removeStock, terminate and both service callbacks hold
	 * _lock while touching it.
	 */
	private HashMap<String, StockQuote> _stocks = new HashMap<String, StockQuote>();
	private final Object _lock = new Object();
	private boolean _keepRunning;
	/**
	 * Ten seconds in milliseconds; terminate also uses it as the limit on waiting for
	 * disconnection.
	 */
	private static final long TIME_BETWEEN_UPDATES = 10 * 1000;
	/**
	 * Identifies this process as a publisher; each StockQuote compares it with its current source.
	 */
	private UUID _uuid = UUID.randomUUID();
	private Client _client;
	private Service _quoteSubscription;
	private Service _quotePublication;
	private static final int STOCK_QUOTE_SERVICE_ID = 200;
	private static final int STOCK_QUOTE_SUB_SERVICE_ID = 200;

	private QuoteProvider() {

	}

	/**
	 * Connects lazily on the first call. It subscribes with this object as the match listener and
	 * creates the publication stamped with _uuid. run calls it before the loop, so both services
	 * exist before any publish.
	 */
	private Client getClient() {
		if (_client == null) {
			_client = ClientAdapter.getClient();
			//
			// Subscription Service for stock quotes
			//
			_quoteSubscription = _client.createSubscription(STOCK_QUOTE_SERVICE_ID, STOCK_QUOTE_SUB_SERVICE_ID, this);
			_quoteSubscription.subscribe();
			//
			// Publication Service for stock quotes
			//
			_quotePublication = _client.createPublication(STOCK_QUOTE_SERVICE_ID, STOCK_QUOTE_SUB_SERVICE_ID, _uuid, this);

		}
		return _client;
	}

	@Override
	public void run() {
		_keepRunning = true;
		setName("Stock Quote Provider");
		System.out.println("My UUID is " + _uuid);
		getClient();
		for (;_keepRunning;) {
			// Tickers are joined with '+', so CSCO and IBM give "+CSCO+IBM" (in map order), which
			// becomes "CSCO+IBM" once the leading '+' is cut.
			String tickers = "";
			synchronized(_lock) {
				for (StockQuote quote: _stocks.values()) {
					if (quote.selfPublish()) {
						tickers += "+" + quote.getTicker();
					}
				}
			}
			// The fetch is skipped when there are no stocks or every quote has a peer as its
			// source.
			if (tickers.length() > 0) {
				tickers = tickers.substring(1); // trim off initial '+'
				URL url = null;
				URLConnection urlConn = null;
				InputStreamReader inStream = null;
				BufferedReader buff = null;
				try {
					url = new URL("http://quote.yahoo.com/d/quotes.csv?s=" +
							tickers + "&f=sl1c1p2&e=.csv");
					urlConn = url.openConnection();
					inStream = new InputStreamReader(urlConn.getInputStream());
					buff = new BufferedReader(inStream);
					String csvString;
					StringBuilder sb = new StringBuilder();
					while ((csvString = buff.readLine()) != null) {
						sb.append(csvString);
						sb.append("\n");
					}
					// The whole CSV text is published unchanged, and subscribers split it back
					// into lines in serviceFound.
					_quotePublication.setServiceData(sb.toString().getBytes());
					_quotePublication.publish();
				} catch (MalformedURLException ex) {
					Logger.getLogger(QuoteProvider.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IOException ex) {
					Logger.getLogger(QuoteProvider.class.getName()).log(Level.SEVERE, null, ex);
				} finally {
					try {
						if (inStream != null)
							inStream.close();
						if (buff != null)
							buff.close();
					} catch (Exception e) {
						Logger.getLogger(QuoteProvider.class.getName()).log(Level.SEVERE, null, e);
					}
				}
			}
			try {
				System.out.println("......");
				sleep(TIME_BETWEEN_UPDATES);
			}
			catch (InterruptedException ex) {
				_keepRunning = false;
			}
		}
	}

	/**
	 * The first call creates the instance and starts its thread, so run begins connecting at once.
	 */
	public static QuoteProvider getInstance() {
		if (_provider == null) {
			_provider = new QuoteProvider();
			_provider.start();
		}
		return _provider;
	}

	/**
	 * A ticker that is already tracked is replaced by a fresh quote, and the old quote's timeout
	 * is cancelled through destroy. The new quote has no source yet, so it self-publishes on the
	 * next pass.
	 */
	public StockQuote addStock(String ticker) {
		StockQuote quote;
		synchronized(_lock) {
			quote = new StockQuote(_uuid);
			quote.setTicker(ticker);
			StockQuote replaced = _stocks.put(ticker, quote);
			if (replaced != null) {
				replaced.destroy();
			}
		}
		return quote;
	}

	public void removeStock(String ticker) {
		synchronized(_lock) {
			StockQuote removed = _stocks.remove(ticker);
			if (removed != null) {
				removed.destroy();
			}
		}
	}

	/**
	 * Returns the map's live values view, not a copy, and does not take _lock.
	 */
	public Collection<StockQuote> getStockQuotes() {
		return _stocks.values();
	}

	public StockQuote getStockQuote(String ticker) {
		return _stocks.get(ticker);
	}

	/**
	 * Sets the flag and interrupts the thread to wake the sleeping loop, then destroys every quote
	 * and drops the map. After that it polls the client once a second until it reports
	 * DisConnected or ten seconds pass.
	 */
	public void terminate() {
		_keepRunning = false;
		this.interrupt();
		synchronized(_lock) {
			for (StockQuote quote: _stocks.values()) {
				quote.destroy();
			}
			_stocks.clear();
			_stocks = null;
		}
		if (_client != null) {
			_client.shutdown();
			long maxTime = System.currentTimeMillis() + TIME_BETWEEN_UPDATES;
			while (!_client.getState().equals(Client.State.DisConnected) &&
					(maxTime > System.currentTimeMillis())) {
				try {
					Thread.sleep(1000); // wait for client to shut down
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Tracks the tickers given as arguments, or five defaults when there are none, and prints each
	 * update; pressing Enter terminates the provider.
	 */
	public static void main(String[] args) {
		QuoteProvider provider = getInstance();
		StockQuoteListener listener = new StockQuoteListenerAdapater();
		for (String ticker: args) {
			StockQuote quote = provider.addStock(ticker);
			quote.addListener(listener);
		}
		if (args.length == 0) {
			StockQuote quote = provider.addStock("CSCO");
			quote.addListener(listener);
			quote = provider.addStock("IBM");
			quote.addListener(listener);
			quote = provider.addStock("MMI");
			quote.addListener(listener);
			quote = provider.addStock("AAPL");
			quote.addListener(listener);
			quote = provider.addStock("MSI");
			quote.addListener(listener);
		}
		Scanner s = new Scanner(System.in);
		s.nextLine();
		provider.terminate();
	}

	/**
	 * Splits the line on commas. The first token is the ticker with quotes stripped, followed by
	 * price, change and percent change; percent change is also unquoted. For example,
	 * "IBM",190.5,+1.2,"+0.63%" updates IBM with 190.5, +1.2 and +0.63%. Lines for tickers that
	 * are not tracked are ignored.
	 */
	private void updateStock(UUID sourceUUID, String csvString) {
		StringTokenizer tokenizer = new StringTokenizer(csvString, ",");
		String ticker = tokenizer.nextToken().replace("\"", "");
		StockQuote quote;
		synchronized(_lock) {
			quote = _stocks.get(ticker);
		}
		if (quote != null) {
			quote.update(sourceUUID, tokenizer.nextToken(),
					tokenizer.nextToken(),
					tokenizer.nextToken().replace("\"", ""));
		}
	}

	@Override
	public void serviceFound(Service subscription, Service match) {
		// The publisher's instance UUID is passed to each quote as the candidate source.
		UUID sourceUUID = match.getServiceInstance();
		InputStreamReader inStream = new InputStreamReader(
				new ByteArrayInputStream(match.getServiceData()));
		BufferedReader buff = new BufferedReader(inStream);
		String csvString;
		try {
			while ((csvString = buff.readLine()) != null) {
				updateStock(sourceUUID, csvString);
			}
		} catch (IOException ex) {
			Logger.getLogger(QuoteProvider.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void serviceLost(Service subscription, Service match) {
		// Only quotes whose current source is this lost publisher lose it, so they return to
		// self-publishing.
		UUID source = match.getServiceInstance();
		synchronized(_lock) {
			for (StockQuote quote: _stocks.values()) {
				quote.removePublisher(source);
			}
		}
	}
}
