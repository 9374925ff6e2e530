/*
 * STAND-IN for the web quote service that QuoteProvider asks for CSV quotes. It answers
 * GET /d/quotes.csv?s=T1+T2&f=sl1c1p2 with one line per ticker, "T1",price,change,"percent%",
 * from the previous closes in stubs/quotes.csv; each request moves the prices a little. An
 * unknown ticker gets N/A fields. Runs reach it as their HTTP proxy, with no change to the URL:
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.QuoteService [port [data file]]   (default 8080 stubs/quotes.csv)
 * Then:  java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080 -cp ... QuoteProvider ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class QuoteService {

	private final HttpServer _server;
	private final Map<String, Double> _previousClose = new HashMap<String, Double>();
	private final Map<String, Double> _price = new HashMap<String, Double>();
	private final Random _random = new Random();

	public static void main(String[] args) throws IOException {
		QuoteService service = new QuoteService(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/quotes.csv");
		System.out.println("Quote service stand-in listening on port " + service.getPort());
	}

	public QuoteService(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			String[] fields = line.split(",");
			if (fields.length == 2 && !line.startsWith("#")) {
				_previousClose.put(fields[0].trim(), Double.valueOf(fields[1].trim()));
				_price.put(fields[0].trim(), Double.valueOf(fields[1].trim()));
			}
		}
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/d/quotes.csv", this::answer);
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void close() {
		_server.stop(0);
	}

	private synchronized String quote(String ticker) {
		Double close = _previousClose.get(ticker);
		if (close == null) {
			return "\"" + ticker + "\",N/A,N/A,\"N/A\"\n";
		}
		double price = _price.get(ticker) * (1 + (_random.nextDouble() - 0.5) / 50);
		_price.put(ticker, price);
		double change = price - close;
		return String.format(Locale.ROOT, "\"%s\",%.2f,%+.2f,\"%+.2f%%\"%n", ticker, price, change, 100 * change / close);
	}

	private void answer(HttpExchange exchange) throws IOException {
		StringBuilder body = new StringBuilder();
		String query = exchange.getRequestURI().getRawQuery();
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("s=")) {
				for (String ticker : parameter.substring(2).split("\\+")) {
					if (!ticker.isEmpty()) {
						body.append(quote(ticker));
					}
				}
			}
		}
		byte[] bytes = body.toString().getBytes();
		exchange.getResponseHeaders().set("Content-Type", "text/csv");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
