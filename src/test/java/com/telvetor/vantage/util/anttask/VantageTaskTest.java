/*
 * Runs the "test" target of example/build.xml in a real Ant project and checks what it leaves
 * behind: the JUnit report, the forked server's log, and whether loopback ports 80 and 1099 still
 * accept connections. Each test starts with the report and log deleted, so a file left by an
 * earlier run cannot satisfy the checks. Some tests first put a small HttpServer on port 80 to
 * play an already running server. That server is stopped after each test so port 80 is free for
 * the next one.
 */
package com.telvetor.vantage.util.anttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the task as users do, from example/build.xml in real Ant.
 */
public class VantageTaskTest {

	private final File report = new File("target/reports/TEST-PageTest.txt");

	private final File log = new File("target/jboss.log");

	private HttpServer server;

	@Before
	public void clean() {
		report.delete();
		log.delete();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private Project project(boolean runJbossFlag) {
		Project project = new Project();
		// The flag is set as a user property before the build file is configured, so
		// example/build.xml sees it and cannot override it with its own property.
		project.setUserProperty("runJbossFlag", String.valueOf(runJbossFlag));
		project.init();
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		return project;
	}

	/**
	 * Serves the given code at /vantage on loopback port 80, as an already running server would.
	 */
	private void serve(int code) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/vantage", exchange -> {
			// A length of -1 sends no body; the checks only need the status code.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Connecting succeeds only while something still listens on the port.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void startsJbossRunsTheTestsAndStopsIt() throws Exception {
		project(true).executeTarget("test");
		assertTrue(read(report).contains("Tests run: 1, Failures: 0, Errors: 0"));
		String output = read(log);
		assertTrue(output, output.startsWith("Started configuration [default]"));
		assertTrue(output, output.contains("Shutdown complete"));
		// With port 80 and port 1099 both closed, the forked server has fully stopped.
		assertFalse(listening(80));
		assertFalse(listening(1099));
	}

	@Test
	public void testsARunningServerWithoutStartingOne() throws Exception {
		serve(200);
		project(false).executeTarget("test");
		assertTrue(read(report).contains("Tests run: 1, Failures: 0, Errors: 0"));
		assertFalse(log.exists());
	}

	/**
	 * With the flag set and the server already up nothing starts, yet the shutdown is still sent,
	 * also after a nested test fails with haltonfailure (204 is up for the task, not for PageTest).
	 */
	@Test
	public void sendsTheShutdownAfterAFailedTestOnARunningServer() throws Exception {
		serve(204);
		project(true).executeTarget("test");
		assertTrue(read(report).contains("Tests run: 1, Failures: 1"));
		// Exact match: the log holds only the shutdown's refusal, because no server was forked and
		// nothing listened on 1099.
		assertEquals("No server to shut down on port 1099: Connection refused\n", read(log));
	}

	@Test
	public void givesUpWhenThePageAnswersNotFound() throws Exception {
		serve(404);
		VantageTask task = (VantageTask) project(false).createTask("vantage");
		Field timeout = VantageTask.class.getDeclaredField("timeout");
		timeout.setAccessible(true);
		// A 1000 ms timeout makes the 404 case give up quickly, and the expected message quotes
		// this same [1000].
		timeout.setLong(task, 1000L);
		try {
			task.execute();
			fail("a 404 was taken as up");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to start the container after more than [1000] ms."
					+ " Trying to connect to the [http://localhost/vantage] test URL"));
		}
	}
}
