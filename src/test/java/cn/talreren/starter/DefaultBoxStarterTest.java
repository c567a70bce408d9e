/*
 * Exercises DefaultBoxStarter's checks on box.name and box.home, and how BoxManagementAgent picks
 * its modeler descriptor. Each start attempt sets the two system properties and expects a
 * RuntimeException whose message names the broken rule. The agent test checks that a home without
 * its own descriptor gets a sample copy of the class path one and LOBox under its domain, and that
 * a descriptor placed in boxcfg is used instead.
 */
package cn.talreren.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultBoxStarterTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * Returns the message of the RuntimeException that startBox throws, and fails the test if the
	 * start goes through. The properties stay set after it returns.
	 */
	private static String startFailure(String boxName, String boxHome) {
		System.setProperty(BoxStarterConstants.KEY_BOX_NAME, boxName);
		System.setProperty(BoxStarterConstants.KEY_BOX_HOME, boxHome);
		try {
			new DefaultBoxStarter().startBox(null);
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		fail("start was not stopped for " + boxName + " at " + boxHome);
		return null;
	}

	@Test
	public void boxNameAndBoxHomeRules() throws Exception {
		String home = temporaryFolder.getRoot().getPath();
		// ab12C, used in the later cases, passes the name check, so these two names are refused
		// where it is not.
		assertEquals("The set for -Dbox.name is illegal.", startFailure("ab12", home));
		assertEquals("The set for -Dbox.name is illegal.", startFailure("ab12C!", home));
		// A blank home is refused as illegal before its existence is checked, and an existing
		// regular file is refused as not being a directory.
		assertEquals("The set for -Dbox.home is illegal.", startFailure("ab12C", " "));
		assertEquals("The box home(/no/such/home) does not exist.", startFailure("ab12C", "/no/such/home"));
		String file = temporaryFolder.newFile().getPath();
		assertEquals("The box home(" + file + ") is not directory.", startFailure("ab12C", file));
	}

	/**
	 * Takes the last MBeanServer the factory knows. This relies on initJMXAgent adding a new
	 * server on each call, so the second call in the test reads a fresh one.
	 */
	private static MBeanServer initAgent(File home) {
		new BoxManagementAgent("ab12C", home.getPath(), DefaultBoxStarterTest.class.getClassLoader()).initJMXAgent();
		List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
		return servers.get(servers.size() - 1);
	}

	@Test
	public void boxcfgDescriptorWinsOverTheSample() throws Exception {
		File home = temporaryFolder.newFolder();
		File boxcfg = new File(home, BoxStarterConstants.BOX_CFG_DIR);
		boxcfg.mkdir();
		String descriptor;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(BoxStarterConstants.DEFAULT_MODELER_CFGFILE_CLASSPATH)) {
			descriptor = new String(in.readAllBytes(), BoxStarterConstants.DEFAULT_CHARSET);
		}

		MBeanServer server = initAgent(home);
		File sample = new File(boxcfg, BoxStarterConstants.DEFAULT_MODELER_SAMPLE);
		// With only an empty boxcfg, the agent writes the class path descriptor there unchanged as
		// the sample and registers LOBox under talreren.cn.
		assertEquals(descriptor, new String(Files.readAllBytes(sample.toPath()), BoxStarterConstants.DEFAULT_CHARSET));
		assertTrue(server.isRegistered(new ObjectName("talreren.cn:name=LOBox")));

		// Changing only the domain attribute shows which descriptor was read, because the LOBox
		// name moves to own.domain.
		String ownDescriptor = descriptor.replace("domain=\"talreren.cn\"", "domain=\"own.domain\"");
		Files.write(new File(boxcfg, BoxStarterConstants.DEFAULT_MODELER_CFGFILE).toPath(), ownDescriptor.getBytes("UTF-8"));
		server = initAgent(home);
		assertTrue(server.isRegistered(new ObjectName("own.domain:name=LOBox")));
	}

}
