package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's download server (and the billing-profile server): a small HTTP server
 * on loopback that serves the files of a folder by request path, and answers 404 for the rest.
 * The app's URLs on dl.example stay as they are; runs and tests reach this server through the
 * JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the request line
 * holds the absolute URL, of which the path is used.
 *
 * Standalone: java server.DownloadServer <folder> [port]
 */
public class DownloadServer {
	final HttpServer mServer;

	public DownloadServer(File folder, int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** Sends this JVM's http:// requests to the server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		DownloadServer server = new DownloadServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.port());
	}
}
