/*
 * Drives the standalone starter end to end. Class setup takes a free JMX port, sets the box name,
 * home and starter type, starts the box with DefaultBoxStarter and opens one JMXMP connection that
 * all tests share. Each test first calls restartBox over it, then invokes LOBox operations by
 * name, expecting either the answer text or a refusal message at the bottom of the exception
 * chain. Together the tests cover the box and gear lifecycles, lookups, export, the force stop
 * password, the dump files and that the connector listens on loopback only.
 */
package cn.talreren.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standalone job as BoxStartupStandalone drives it, with a JMXMP client calling LOBox.
 */
public class StandaloneJobTest {

	static final String BOX_NAME = "ab12C";

	private static int jmxPort;
	private static Starter starter;
	private static JMXConnector connector;
	private static MBeanServerConnection connection;
	private static final ObjectName LOBOX = objectName("talreren.cn:name=LOBox");

	static ObjectName objectName(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Binding port 0 gets a free port from the system, which is recorded as the JMX port property.
	 * The socket is closed so the starter can bind the port, and other test classes reuse this
	 * method.
	 */
	static int useFreeJmxPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(BoxStarterConstants.KEY_JMX_PORT, String.valueOf(socket.getLocalPort()));
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startStandalone() throws Exception {
		jmxPort = useFreeJmxPort();
		System.setProperty(BoxStarterConstants.KEY_BOX_NAME, BOX_NAME);
		System.setProperty(BoxStarterConstants.KEY_BOX_HOME, "stubs/boxhome");
		System.setProperty(BoxStarterConstants.KEY_STARTER_TYPE, BoxStarterConstants.STARTER_TYPE_STANDALONE);
		starter = new DefaultBoxStarter();
		starter.startBox(null);
		// The connector is reached through localhost, and
		// jmxConnectorIsNotReachedFromOtherInterfaces checks that other addresses cannot reach it.
		connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://localhost:" + jmxPort));
		connection = connector.getMBeanServerConnection();
	}

	@AfterClass
	public static void stopStandalone() throws Exception {
		connector.close();
		starter.stopBox();
	}

	/** Each test begins with a freshly started box. */
	@Before
	public void restart() throws Exception {
		call("restartBox");
	}

	/**
	 * JMX needs the parameter type names. Boolean arguments are sent as the primitive boolean, as
	 * forceStopBox declares, and all others as String, so an argument of any other type gives a
	 * signature the MBean lacks.
	 */
	private static Object call(String operation, Object... args) throws Exception {
		String[] signature = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			signature[i] = args[i] instanceof Boolean ? "boolean" : String.class.getName();
		}
		return connection.invoke(LOBOX, operation, args, signature);
	}

	/**
	 * JMX wraps the exception an operation throws, so the deepest cause is taken to reach the
	 * message raised by BoxWrapper or the box, such as the wrong password refusal.
	 */
	private static String refusal(String operation, Object... args) throws Exception {
		try {
			call(operation, args);
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			return cause.getMessage();
		}
		fail(operation + " was not refused");
		return null;
	}

	@Test
	public void boxLifecycleAndPlatformMXBeanOverJmx() throws Exception {
		assertEquals("Started", call("getBoxStatus"));
		call("stopBox");
		assertEquals("Stoped", call("getBoxStatus"));
		// With the box stopped, callBox refuses before reaching the box, with a message containing
		// "not started". The second stopBox shows that stopping a stopped box is accepted.
		assertTrue(refusal("getGearNames").contains("not started"));
		call("stopBox");
		call("startBox");
		assertEquals("Started", call("getBoxStatus"));
		call("restartBox");
		assertEquals("Started", call("getBoxStatus"));
		assertTrue(((String) call("getBoxDetail")).contains("status=initialized"));
		// The MBean server behind the connector also holds the platform Runtime MXBean.
		assertNotNull(connection.getAttribute(objectName("java.lang:type=Runtime"), "VmName"));
	}

	@Test
	public void jmxConnectorIsNotReachedFromOtherInterfaces() throws Exception {
		// Each non-loopback address of every interface must refuse the connection or time out
		// within one second; any IOException counts as not reached.
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				if (address.isLoopbackAddress()) {
					continue;
				}
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(address, jmxPort), 1000);
					fail("JMX connector reached on " + address);
				} catch (IOException expected) {
				}
			}
		}
	}

	@Test
	public void gearLifecycle() throws Exception {
		call("stopGear", "orderGear");
		assertEquals("Stoped", call("getGearStatus", "orderGear"));
		// getGearsStatus lists the system's gears in name order as name=status, so only orderGear
		// shows Stoped.
		assertEquals("orderGear=Stoped,payGear=Started", call("getGearsStatus", "order"));
		// A stopped gear refuses its services, and startGears, given the system name order, starts
		// all of that system's gears again.
		assertTrue(refusal("invokeService", "queryOrder", "id=1").contains("gear orderGear is stopped"));
		call("startGears", "order");
		assertEquals("Started", call("getGearStatus", "orderGear"));
	}

	@Test
	public void lookups() throws Exception {
		assertEquals("order,user", call("getSystemNames"));
		assertEquals("orderGear,payGear", call("getGearNamesInSystem", "order"));
		assertEquals("payGear", call("getGearNameByService", "pay"));
		assertEquals("user", call("getSystemNameByService", "login"));
		assertEquals("queryOrder,queryUser", call("getServiceNamesLike", "^query"));
		assertEquals("createOrder,pay,queryOrder", call("getServiceNamesInSystem", "order", "false"));
	}

	@Test
	public void exportAccessAndInvoke() throws Exception {
		assertEquals("queryOrder(id=1) answered by box ab12C", call("invokeService", "queryOrder", "id=1"));
		call("unexportService", "queryOrder");
		// Once the service is unexported, the same call that was answered above is refused.
		assertTrue(refusal("invokeService", "queryOrder", "id=1").contains("not exported"));
		call("startHealthCheckService");
		assertTrue(((String) call("getBoxDetail")).contains("healthCheck=on"));
	}

	@Test
	public void forceStopNeedsThePassword() throws Exception {
		// A wrong password is refused before any stop, so the box is still started. The default
		// password works because this class never sets KEY_FORCESTOP_PWD.
		assertTrue(refusal("forceStopBox", "wrong", false, false).contains("wrong password"));
		assertEquals("Started", call("getBoxStatus"));
		call("forceStopBox", BoxStarterConstants.DEFAULT_FORCESTOP_PWD, true, true);
		assertEquals("Stoped", call("getBoxStatus"));
	}

	@Test
	public void dumpsWriteTheirFiles() throws Exception {
		File dumpDirectory = new File("stubs/boxhome", BoxStarterConstants.DUMP_PATH);
		// Each triple holds an operation, a file name prefix and a text the file must contain;
		// null skips the content check for the binary heap dump.
		String[] kinds = { "doThreadDump", "threaddump", "\"main\"", "doHeapDump", "heapdump", null,
				"doSystemPropertiesDump", "sysprops", "box.name=" + BOX_NAME };
		for (int i = 0; i < kinds.length; i += 3) {
			String prefix = kinds[i + 1] + "_" + BOX_NAME;
			// Files present before the call are left out, so exactly one new file with the prefix
			// must appear, such as threaddump_ab12C for i = 0. That file is deleted after the
			// checks.
			List<String> before = dumpDirectory.exists() ? Arrays.asList(dumpDirectory.list()) : Arrays.<String>asList();
			call(kinds[i]);
			File[] files = dumpDirectory.listFiles((dir, name) -> name.startsWith(prefix) && !before.contains(name));
			assertEquals(prefix, 1, files.length);
			if (kinds[i + 2] != null) {
				assertTrue(prefix, new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains(kinds[i + 2]));
			}
			assertTrue(files[0].delete());
		}
	}

}
