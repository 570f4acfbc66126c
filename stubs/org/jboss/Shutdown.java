/*
 * A stand-in for JBoss, not JBoss: what VantageTask forks from bin/shutdown.jar with --shutdown.
 * It tells the running org.jboss.Main to stop through its naming port, loopback 1099.
 */
package org.jboss;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class Shutdown {

	/**
	 * Sends the shutdown and waits until the server has stopped.
	 * 
	 * @param args
	 *            --shutdown
	 */
	public static void main(String[] args) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 1099)) {
			socket.getInputStream().read();
		} catch (IOException e) {
			System.out.println("No server to shut down on port 1099: " + e.getMessage());
			System.exit(1);
		}
	}
}
