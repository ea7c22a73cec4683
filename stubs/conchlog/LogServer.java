// Stand-in for the game's log server, which is not rebuilt here: takes the POST at /ConchLog/l, prints the form and answers it.
package conchlog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LogServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/ConchLog/l", exchange -> {
			byte[] form = exchange.getRequestBody().readAllBytes();
			System.out.println(new String(form, "UTF-8"));
			exchange.sendResponseHeaders(200, form.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(form);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
