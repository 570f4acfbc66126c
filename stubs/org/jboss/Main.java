/*
 * A stand-in for JBoss, not JBoss: what VantageTask forks from bin/run.jar. It serves the
 * deployed application's page at http://localhost/vantage (loopback port 80) until
 * org.jboss.Shutdown reaches it on its naming port, loopback 1099.
 */
package org.jboss;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

public class Main {

	/**
	 * Starts the server configuration named after -c.
	 * 
	 * @param args
	 *            -c NAME
	 */
	public static void main(String[] args) throws Exception {
		String config = "default";
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-c".equals(args[i])) {
				config = args[i + 1];
			}
		}
		String home = System.getProperty("jboss.server.home.dir");
		if (home == null || !new File(home).isDirectory()) {
			System.out.println("Server home directory not found: " + home);
			System.exit(1);
		}

		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket naming = new ServerSocket(1099, 1, loopback);
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/vantage", exchange -> {
			byte[] page = "<html><body>vantage</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		http.start();
		System.out.println("Started configuration [" + config + "] from " + home);

		// Shutdown connects and waits until this end closes, so it returns once the page is gone.
		Socket request = naming.accept();
		http.stop(0);
		naming.close();
		System.out.println("Shutdown complete");
		request.close();
	}
}
