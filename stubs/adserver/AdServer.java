// A stand-in for AdVision's ad server and image host, which are not to be had here: it serves
// ads and images from a folder, on 127.0.0.1 port 80 (the code's URLs name no port; stubs/hosts
// points their host names here). Start it with: java stubs/adserver/AdServer.java stubs/ads
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer implements HttpHandler {

	// every request served, in order
	public final List<HttpExchange> requests = new CopyOnWriteArrayList<HttpExchange>();

	private final File folder;
	private HttpServer server;

	public AdServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		new AdServer(new File(args[0])).start();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// the ad for sid S is the file S.json, no ad when there is none; any other path is a file
	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange);
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		byte[] body = null;
		if (path.equals("/sp_ad/sp/ad2.jsp")) {
			String query = exchange.getRequestURI().getQuery();
			File ad = new File(folder, (query == null ? "" : query.replaceFirst("^sid=", "")) + ".json");
			body = ad.isFile() ? Files.readAllBytes(ad.toPath()) : "{\"Type\":\"-2\"}".getBytes("UTF-8");
			path = ad.getName();
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		}
		if (path.endsWith(".json")) {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
