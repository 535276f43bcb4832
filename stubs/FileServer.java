/*
 * Stand-in for the servers that Onyx reaches over HTTP and that are not on this machine: the
 * update server that CheckVersion asks for the published version (reached through proxy.host and
 * proxy.port of onyx.properties) and the provider-url of a remote module.
 *
 * Run: java stubs/FileServer.java PORT DIR
 *
 * It listens on the loopback address and answers a request with the file under DIR named by the
 * request's path, also when the request comes through it as a proxy (an absolute URL). A
 * directory is answered with its entries' names joined by commas; a missing file gets 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {

	public static void main(String[] args) throws Exception {
		File root = new File(args[1]).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			byte[] body = null;
			if (file.toPath().startsWith(root.toPath()) && file.isDirectory()) {
				body = String.join(",", file.list()).getBytes();
			} else if (file.toPath().startsWith(root.toPath()) && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body == null ? 404 : 200));
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			exchange.close();
		});
		server.start();
		System.out.println("FileServer serving " + root + " on port " + args[0]);
	}
}
