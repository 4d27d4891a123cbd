/*
 * A plain stand-in for the ad configuration server, an ad service that is not rebuilt here.
 * It serves the ads of a folder on 127.0.0.1: /configuration.aspx?id=X answers with X.json,
 * where {server} becomes this server's address, or with the no-ad answer; any other path
 * answers with that file of the folder (thumbnails, APKs), or 404.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer implements HttpHandler {
	public static final String NO_AD = "{\"rnd\": {\"cb\":\"\"},}";

	/** Each request, as printed: method, path and query, and the cookie it carried. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final File folder;
	private final HttpServer server;
	private int visitors = 0;

	public AdServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " cookie: " + cookie;
		System.out.println("[ad server] " + line);
		log.add(line);
		if (cookie == null) {
			exchange.getResponseHeaders().add("Set-Cookie", "visitor=" + (++visitors) + "; Path=/");
		}
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/configuration.aspx")) {
			File ad = new File(folder, param(exchange.getRequestURI().getRawQuery(), "id") + ".json");
			String answer = ad.isFile() ? new String(Files.readAllBytes(ad.toPath()), StandardCharsets.UTF_8).replace("{server}", address()) : NO_AD;
			body = answer.getBytes(StandardCharsets.UTF_8);
		} else if (new File(folder, path).isFile()) {
			body = Files.readAllBytes(new File(folder, path).toPath());
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static String param(String query, String name) {
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
