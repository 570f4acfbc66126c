import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.TestCase;

/**
 * A user's test, run by the vantage task once the application answers.
 */
public class PageTest extends TestCase {

	public void testPageAnswers() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost/vantage").openConnection();
		// Only 200 passes, so a server answering 204 makes this test fail.
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();
	}
}
