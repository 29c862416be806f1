/*
 * Stands in for a FlashAir card (a Wi-Fi SD card, i.e. a device): a small HTTP server on 127.0.0.1
 * that answers the card's command.cgi for a real directory and serves its files. Only for tests and
 * runs; the app reaches it through the system property "flashair.host" (host:port).
 *
 *   /command.cgi?op=104            the card's SSID
 *   /command.cgi?op=100&DIR=/path  "WLANSD_FILELIST" and one line per entry of the folder:
 *                                  <DIR as asked>,<name>,<size>,<attribute>,<FAT date>,<FAT time>
 *                                  (CRLF; attribute 0x10 = folder, 0x20 = file)
 *   /path/to/file                  the file (a "Range: bytes=a-[b]" request gets 206 and that part)
 *
 * Start from a test: FlashAirCard card = FlashAirCard.start(dir, "flashair_0123456789ab");
 * System.setProperty("flashair.host", card.getHost()); ... card.stop();
 */
package flashair.card;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Calendar;

public class FlashAirCard implements HttpHandler {

	private final File root;
	private final String ssid;
	private final HttpServer server;

	private FlashAirCard(File root, String ssid) throws IOException {
		this.root = root.getCanonicalFile();
		this.ssid = ssid;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Serves root on 127.0.0.1 at a free port. */
	public static FlashAirCard start(File root, String ssid) throws IOException {
		return new FlashAirCard(root, ssid);
	}

	/** "127.0.0.1:port", the value for the "flashair.host" property. */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			// the raw form: a path starting "//" would otherwise be read as a host name
			String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
			path = URI.create("http://card" + path).getPath();
			if (path.equals("/command.cgi")) {
				command(exchange);
			} else {
				sendFile(exchange, resolve(path));
			}
		} finally {
			exchange.close();
		}
	}

	private void command(HttpExchange exchange) throws IOException {
		String op = null;
		String dir = null;
		String query = exchange.getRequestURI().getQuery();
		for (String param : (query == null ? "" : query).split("&")) {
			if (param.startsWith("op=")) {
				op = param.substring(3);
			} else if (param.startsWith("DIR=")) {
				dir = param.substring(4);
			}
		}
		File folder = dir == null || !dir.startsWith("/") ? null : resolve(dir);
		if ("104".equals(op)) {
			send(exchange, 200, ssid);
		} else if ("100".equals(op) && folder != null && folder.isDirectory()) {
			StringBuilder list = new StringBuilder("WLANSD_FILELIST\r\n");
			Calendar c = Calendar.getInstance();
			for (File f : folder.listFiles()) {
				c.setTimeInMillis(f.lastModified());
				int date = ((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
				int time = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
				list.append(dir).append(',').append(f.getName()).append(',').append(f.isDirectory() ? 0 : f.length())
						.append(',').append(f.isDirectory() ? 0x10 : 0x20).append(',').append(date).append(',').append(time)
						.append("\r\n");
			}
			send(exchange, 200, list.toString());
		} else {
			send(exchange, 400, "");
		}
	}

	/** The file under root for a card path, or null outside root. */
	private File resolve(String path) throws IOException {
		File f = new File(root, path).getCanonicalFile();
		return f.getPath().startsWith(root.getPath()) ? f : null;
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file == null || !file.isFile()) {
			send(exchange, 404, "");
			return;
		}
		long start = 0;
		long end = file.length() - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Long.parseLong(bounds[0]);
			if (bounds[1].length() > 0) {
				end = Math.min(end, Long.parseLong(bounds[1]));
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
		}
		exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1 > 0 ? end - start + 1 : -1);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		OutputStream out = exchange.getResponseBody();
		try {
			in.seek(start);
			byte[] buf = new byte[65536];
			for (long left = end - start + 1; left > 0; ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				left -= n;
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
		exchange.getResponseBody().write(bytes);
	}
}
