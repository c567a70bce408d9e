/*
 * Runs BoxStartupServlet in an embedded Jetty on a random port, with the JMX port, box name and
 * box home set as system properties so that the servlet's init starts the box. A known service
 * path must be answered by the box and an unknown one must give 404. After the server stops,
 * forwardRequest must refuse and the JMX port must be free again.
 */
package cn.talreren.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import cn.talreren.management.BoxWrapper;

/**
 * BoxStartupServlet as web.xml declares it, in an embedded Jetty.
 */
public class BoxStartupServletTest {

	@Test
	public void requestsReachTheBoxUntilTheServerStops() throws Exception {
		int jmxPort = StandaloneJobTest.useFreeJmxPort();
		System.setProperty(BoxStarterConstants.KEY_BOX_NAME, StandaloneJobTest.BOX_NAME);
		System.setProperty(BoxStarterConstants.KEY_BOX_HOME, "stubs/boxhome");
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(BoxStartupServlet.class, "/*");
		holder.setInitParameter(BoxStarterConstants.KEY_MAXFILESIZE, "1048576");
		// A non-negative init order makes Jetty load the servlet when the server starts rather
		// than on the first request.
		holder.setInitOrder(1);
		server.setHandler(context);
		server.start();
		String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();

		HttpURLConnection answered = (HttpURLConnection) new URL(base + "/queryOrder?id=3").openConnection();
		assertEquals(200, answered.getResponseCode());
		try (InputStream in = answered.getInputStream()) {
			assertEquals("queryOrder(id=3) answered by box ab12C", new String(in.readAllBytes(), "UTF-8").trim());
		}
		assertEquals(404, ((HttpURLConnection) new URL(base + "/noService").openConnection()).getResponseCode());

		server.stop();
		try {
			BoxWrapper.forwardRequest(null, null);
			fail("a request was forwarded to a stopped box");
		} catch (IllegalStateException e) {
			// Binding the JMX port throws if the port is still held, so reaching this line shows
			// that stopping the server also released the connector.
			new ServerSocket(jmxPort).close();
		}
	}

}
