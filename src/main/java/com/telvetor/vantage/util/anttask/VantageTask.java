package com.telvetor.vantage.util.anttask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTask;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.Path;

public class VantageTask extends JUnitTask {

	private String msg;

	private boolean alreadyRunning = false;

	/**
	 * Startup wait limit: 3 * 60 * 1000 = 180000 ms, three minutes.
	 */
	private long timeout = 3 * 60 * 1000;

	/**
	 * Poll period; against the 180000 ms limit that is about 360 probes at most.
	 */
	private long checkInterval = 500L;

	private boolean runJbossFlag = false;

	/**
	 * Relative path, so it resolves against the working directory; startup overwrites it and
	 * shutdown appends.
	 */
	private File output = new File("..\\build\\report\\jbossrun.log");

	private File jbossDir;

	private URL url;

	public VantageTask() throws Exception {
	}

	/**
	 * 设置启动jboss的flag
	 * 
	 * @param runJbossFlag
	 */
	public final void setRunJbossFlag(boolean runJbossFlag) {
		this.runJbossFlag = runJbossFlag;
	}

	public final boolean getRunJbossFlag() {
		return runJbossFlag;
	}

	/**
	 * 设置jboss输出文件
	 * 
	 * @param output
	 *            jboss输出文件
	 */
	public final void setOutput(File output) {
		this.output = output;
	}

	/**
	 * 获取jboss的输出文件
	 * 
	 * @return
	 */
	public final File getOutput() {
		return this.output;
	}
	
	/**
	 * 设置jboss运行目录
	 * @param jbossDir
	 */
	public final void setJbossDir(File jbossDir){
		this.jbossDir = jbossDir;
	}
	
	public final File getJbossDir(){
		return this.jbossDir;
	}
	
	/**
	 * Shutdown depends only on runJbossFlag, so a server found already running is still stopped
	 * when the flag is set, and so is one that did not answer in time.
	 */
	public void execute() throws BuildException{
		try {
			waitForStartup();
		} finally {
			if(this.runJbossFlag){
				shutdownJboss();
			}
		}
	}
	
	/**
	 * 监测jboss是否启动了
	 */
	private final void waitForStartup(){

		try{
			url=new URL("http://localhost/vantage");
		}catch(Exception ex){
			System.out.println("url is defined error!");
			ex.printStackTrace();
		}
		
		// One probe before starting; if the URL already answers, no server is started.
		int code = testConnectivity(url);
		this.alreadyRunning = isAvailable(code);

		if (alreadyRunning) {
			System.out.println("vantage already running!");
		} else {
			if (this.runJbossFlag){
				System.out.print("Now starting Jboss...");

				// The forked java task blocks for as long as the server runs, so it runs on its
				// own thread while this thread polls.
				Thread t = new Thread(new Runnable() {
					public void run() {
						startJboss();
					}
				});

				t.start();
			}
			
			long startTime = System.currentTimeMillis();
			// The timeout check comes before the sleep, so the first pass never throws; the
			// message reports the last probed code.
			code=-1;
			do {
				if ((System.currentTimeMillis() - startTime) > timeout) {
					throw new BuildException("Failed to start the container after more than ["
									+ this.timeout
									+ "] ms. Trying to connect "
									+ "to the ["
									+ this.url
									+ "] test URL yielded a ["
									+ code
									+ "] error code. Please run in debug mode "
									+ "for more details about the error.");
				}
				sleep(this.checkInterval);
				code = testConnectivity(url);
				System.out.print(".");
			} while (!isAvailable(code));

			System.out.println();
			System.out.println("vantage is running!" + code);
		}
		try {

			// Tests run only once the URL answers; any exception here, a BuildException from a
			// test included, is printed and swallowed, so shutdown still follows.
			Enumeration e = getIndividualTests();
			while (e.hasMoreElements()) {
				JUnitTest test = (JUnitTest) e.nextElement();
				if (test.shouldRun(getProject())) {
					execute(test);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 检测指定的Url是否出现下错误
	 * 
	 * @param url
	 *            测试的url对象
	 * @return HTTP响应码，出现错误时返回-1
	 */
	private int testConnectivity(URL url) {
		HttpURLConnection conn = null;
		int code;
		try {
			// A refused connection while the server is still booting raises IOException and yields
			// -1.
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "close");
			conn.connect();
			// The body is read to the end before the response code is taken.
			readFully(conn);
			code = conn.getResponseCode();
		} catch (IOException e) {
			code = -1;
		} catch (Exception e) {
			e.printStackTrace();
			code = -1;
		} finally {
			// An error response throws in readFully, so the connection is closed here.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return code;

	}

	/**
	 * 查看指定的code是否为有效的
	 * 
	 * @param theCode
	 * @return 是返回true，否则返回false
	 */
	private boolean isAvailable(int theCode) {
		// Any code below 300 counts as up: 200 does, while 302 and 404 do not.
		return ((theCode != -1) && (theCode < 300));
	}

	/**
	 * Read an {@link HttpURLConnection} to wait for it to complete. This
	 * procedure consumes any input stream so that it is possible to get error
	 * stream afterwards.
	 * 
	 * @param theConnection
	 *            the connection to read.
	 * 
	 * @exception IOException
	 *                if we were unable to read an {@link InputStream} from the
	 *                {@link HttpURLConnection}.
	 */
	static void readFully(HttpURLConnection theConnection) throws IOException {

		int bytes;

		// Skip reading when the response has an empty body.
		if (theConnection.getContentLength() != 0) {
			byte[] buf = new byte[256];
			InputStream in = theConnection.getInputStream();
			while (true) {
				bytes = in.read(buf);
				if (bytes == -1)
					break;
			}
		}

	}

	private void sleep(long theMs) throws BuildException {
		try {
			Thread.sleep(theMs);
		} catch (InterruptedException e) {
			throw new BuildException("Interruption during sleep", e);
		}
	}

	/**
	 * Runs on the background thread, so a BuildException here ends only that thread and the
	 * polling loop ends by timeout.
	 */
	private final void startJboss() {

		try {
			// The same name selects the server directory and is passed after -c; both must match.
			String config = "default";

			final File binDir = new File(this.jbossDir, "bin");
			final File configDir = new File(this.jbossDir, "server");

			final Java javaTask = createJavaForStartUp();

			javaTask.setDir(binDir);

			javaTask.addSysproperty(createSysProperty("program.name", new File(
					binDir, "run.bat")));
			javaTask.addSysproperty(createSysProperty("jboss.server.home.dir",
					new File(configDir, config)));
			javaTask.addSysproperty(createSysProperty(
					"jboss.server.home.url", new File(configDir, config)
							.toURL().toString()));

			Path classPath = javaTask.createClasspath();
			classPath.createPathElement().setLocation(
					new File(binDir, "run.jar"));

			// tools.jar is optional; without it the server still starts.
			try {
				File toolsJar = getToolsJar();
				classPath.createPathElement().setLocation(toolsJar);
			} catch (FileNotFoundException fnfe) {
				System.out
						.println("Couldn't find tools.jar (needed for JSP compilation)");
			}

			javaTask.setClassname("org.jboss.Main");

			javaTask.createArg().setValue("-c");
			javaTask.createArg().setValue(config);

			javaTask.execute();

		} catch (IOException ioe) {
			System.out.println("Failed to startup the container");
			throw new BuildException(ioe);
		}

	}

	protected final Java createJavaForStartUp() {

		final Java java = (Java) createAntTask("java");

		java.setFork(true);
		java.setOutput(this.output);
		java.setAppend(false);

		return (java);

	}

	/**
	 * The created task takes this task's name, location and owning target, so its messages appear
	 * under this task.
	 */
	protected final Task createAntTask(String theName) {

		AntTaskFactory antTaskFactory = new AntTaskFactory() {
			public Task createTask(String theName) {
				Task retVal = getProject().createTask(theName);
				if (retVal != null) {
					retVal.setTaskName(getTaskName());
					retVal.setLocation(getLocation());
					retVal.setOwningTarget(getOwningTarget());
				}

				return (retVal);
			}
		};

		return (antTaskFactory.createTask(theName));

	}

	/**
	 * Create a system property for the specified key pointing to the specified
	 * file.
	 * 
	 * @param theKey
	 *            key of the system property.
	 * @param theFile
	 *            file the system property points to.
	 * @return
	 */

	protected final Environment.Variable createSysProperty(String theKey, File theFile) {
		Environment.Variable var = new Environment.Variable();
		var.setKey(theKey);
		var.setFile(theFile);
		return (var);
	}

	/**
	 * Return the location of the {@link File} corresponding to the "tools.jar"
	 * file required by JBoss to compile/handle the JSP's.
	 * 
	 * @return the {@link File}.
	 * 
	 * @exception FileNotFoundException
	 *                when the file does not exist.
	 */

	protected final File getToolsJar() throws FileNotFoundException {
		String javaHome = System.getProperty("java.home");
		// java.home is usually the JRE inside a JDK, so C:\jdk\jre gives C:\jdk\lib\tools.jar.
		File toolsJar = new File(javaHome + "/../lib/tools.jar");
		if (!toolsJar.isFile()) {
			throw new FileNotFoundException(toolsJar.getAbsolutePath());
		}

		return (toolsJar);

	}

	/**
	 * Create a system property for the specified key pointing to the specified
	 * value.
	 * 
	 * @param theKey
	 *            key of the system property.
	 * @param theValue
	 *            value of the system property.
	 * @return
	 */

	protected final Environment.Variable createSysProperty(String theKey, String theValue) {
		Environment.Variable var = new Environment.Variable();
		var.setKey(theKey);
		var.setValue(theValue);
		return (var);
	}

	private final void shutdownJboss() {

		System.out.print("Now stopping Jboss...");

		File binDir = new File(this.jbossDir, "bin");
		Java javaTask = createJavaForShutDown();
		
		javaTask.setFork(true);
		javaTask.setOutput(this.output);
		javaTask.setAppend(true);

		Path classPath = javaTask.createClasspath();
		classPath.createPathElement()
				.setLocation(new File(binDir, "shutdown.jar"));

		javaTask.setClassname("org.jboss.Shutdown");
		javaTask.createArg().setValue("--shutdown");

		javaTask.execute();

	}

	protected final Java createJavaForShutDown() {
		final Java java = (Java) createAntTask("java");
		java.setFork(true);
		return (java);

	}
}
