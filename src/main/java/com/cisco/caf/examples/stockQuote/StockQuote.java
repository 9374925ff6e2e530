/*
 * Holds one ticker's latest values and decides which publisher feeds it, preferring the lowest
 * UUID heard from. This process self-publishes when it is the source or when no source is set.
 * Each update restarts a timeout on a shared daemon timer. If no update arrives in time, the
 * source is cleared and this process resumes fetching the ticker itself. Listeners, kept in a set
 * guarded by _lock, are told of every accepted update.
 */
package com.cisco.caf.examples.stockQuote;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class StockQuote {

	public String ticker;
	public String price;
	public String change;
	public String percentChange;
	private HashSet <StockQuoteListener> _listeners = new HashSet<StockQuoteListener>();
	private final Object _lock = new Object();
	private UUID _source;
	private UUID _myUUID;  // UUID of this process
	/**
	 * Fifteen seconds, longer than QuoteProvider's ten-second period, so a publisher sending every
	 * period renews the timeout before it fires.
	 */
	private static final long TIME_BETWEEN_UPDATES = 15 * 1000;
	private TimerTask _tot;
	private static Timer _timer = new Timer("Stock Quote Timer", true);

	/**
	 * The timer is static and shared by every quote, so only this quote's timeout is cancelled and
	 * purged; the timer's daemon thread does not keep the process alive.
	 */
	public void destroy(){
		if(_tot != null) {
			_tot.cancel();
			_timer.purge();
		}
	}

	/**
	 * Cancels any pending timeout, then schedules a new one that clears _source under the same
	 * monitor that update uses.
	 */
	private void setTOT(long time) {
		if (_tot != null){
			_tot.cancel();
			_timer.purge();
		}
		_tot = new TimerTask() {
			public void run() {
				synchronized (StockQuote.this) {
					_source = null;
				}
			}
		};
		_timer.schedule(_tot, time);
	}

	public StockQuote(UUID me) {
		_myUUID = me;
	}

	public String getTicker() {
		return ticker;
	}

	public String getPrice() {
		return price;
	}

	public String getChange() {
		return change;
	}

	public String getPercentChange() {
		return percentChange;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setChange(String change) {
		this.change = change;
	}

	public void setPercentChange(String percentChange) {
		this.percentChange = percentChange;
	}

	public void addListener(StockQuoteListener listener) {
		synchronized(_lock) {
			_listeners.add(listener);
		}
	}

	public void removeListener(StockQuoteListener listener) {
		synchronized (_lock) {
			_listeners.remove(listener);
		}
	}

	public void removePublisher(UUID source) {
		// The source is cleared only when it is the publisher that was lost.
		if (_source != null && _source.equals(source)) {
			_source = null;
		}
	}

	/**
	 * Returns true when no source is set or when the source is this process's own UUID.
	 */
	public boolean selfPublish() {
		if (_source != null) {
			if (_myUUID.equals(_source)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Every call restarts the timeout, even for updates that end up ignored. UUID.compareTo
	 * returns -1, 0 or 1. With current source B, a lower A takes over and its values are applied,
	 * B itself is applied, and a higher C is ignored.
	 */
	public synchronized void update(UUID source, String price, String change, String percentChange) {
		setTOT(TIME_BETWEEN_UPDATES);
		if (_source != null) {
			// the publisher with the lowest UUID becomes the source
			int comparison = source.compareTo(_source);
			if (comparison == -1) {
				_source = source;
			}
			if (comparison != 1) {
				setPrice(price);
				setChange(change);
				setPercentChange(percentChange);
				synchronized (_lock) {
					for (StockQuoteListener listener: _listeners) {
						listener.quoteUpdated(this);
					}
				}
			}
		}
		else {
			// With no current source, the first publisher heard from becomes the source.
			_source = source;
			setPrice(price);
			setChange(change);
			setPercentChange(percentChange);
			synchronized (_lock) {
				for (StockQuoteListener listener: _listeners) {
					listener.quoteUpdated(this);
				}
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Symbol: ");
		sb.append(ticker);
		sb.append(" $");
		sb.append(price);
		sb.append(" ");
		sb.append(change);
		sb.append("/");
		sb.append(percentChange);
		sb.append(" ");
		// Reports either self-publishing or the peer UUID that currently supplies the data.
		if (selfPublish()) {
			sb.append("publishing data to network");
		}
		else {
			sb.append("received data from network, source= ");
			sb.append(_source);
		}
		return sb.toString();
	}
}
