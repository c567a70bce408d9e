/*
 * Checks BoxClassLoader against a real directory tree. A class copied into a jar one folder below
 * boxlibs must be defined by the box loader even though its parent can load it too, while a class
 * absent from the jar still comes from the parent. A boxlibs path that does not exist must make
 * initClassLoader throw FileNotFoundException with the path in its message.
 */
package cn.talreren.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoxClassLoaderTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void loadsFromAJarInASubFolderAheadOfItsParent() throws Exception {
		File boxLibs = temporaryFolder.newFolder("boxlibs");
		File sub = new File(boxLibs, "sub");
		sub.mkdir();
		String classFile = "cn/talreren/starter/SysoutUtil.class";
		ClassLoader parent = getClass().getClassLoader();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(sub, "one.jar")));
				InputStream in = parent.getResourceAsStream(classFile)) {
			jar.putNextEntry(new ZipEntry(classFile));
			// The bytes are SysoutUtil's own compiled class, taken from the test class path, so
			// the jar holds a copy that the parent also sees.
			jar.write(in.readAllBytes());
		}
		try (BoxClassLoader loader = new BoxClassLoader("test", null, parent, boxLibs.getPath())) {
			loader.initClassLoader();
			assertSame(loader, loader.loadClass(SysoutUtil.class.getName()).getClassLoader());
			assertSame(parent, loader.loadClass(BoxStarterConstants.class.getName()).getClassLoader());
		}
	}

	@Test
	public void missingBoxLibsFails() throws Exception {
		try (BoxClassLoader loader = new BoxClassLoader("test", null, getClass().getClassLoader(), "/no/such/boxlibs")) {
			loader.initClassLoader();
			fail("a missing boxLibs was accepted");
		} catch (FileNotFoundException e) {
			assertEquals("The path(/no/such/boxlibs) does not exist.", e.getMessage());
		}
	}

}
