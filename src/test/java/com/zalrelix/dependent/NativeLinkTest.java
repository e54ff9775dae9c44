package com.zalrelix.dependent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Linux NativeLink opens addresses, folders and files through the install folder's scripts
 * (scripts/browse, explore, resource, run from the working directory), which hand them to xdg-open.
 * A child JVM runs in the shipped script folder's parent, src/main/dist, with an xdg-open on its
 * PATH that records what it is given.
 */
public class NativeLinkTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** In the child: opens its three arguments as a browser address, a folder and a resource. */
	public static class Opener {
		public static void main(String[] args) throws Exception {
			NativeLink link = new NativeLink(null, false);
			if (!link.activateBrowser(args[0]) || !link.exploreDirectory(args[1]) || !link.activateResource(args[2])) {
				System.exit(1);
			}
		}
	}

	@Test(timeout = 60000)
	public void scriptsHandTheirArgumentToXdgOpen() throws Exception {
		File bin = folder.newFolder("bin");
		File opened = new File(folder.getRoot(), "opened.txt");
		File xdgOpen = new File(bin, "xdg-open");
		Files.write(xdgOpen.toPath(), ("#!/bin/sh\necho \"$1\" >> '" + opened + "'\n").getBytes("UTF-8"));
		xdgOpen.setExecutable(true);

		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Opener.class.getName(), "http://example.test/a?b=1", "/tmp/a folder", "/tmp/a.txt");
		child.directory(new File("src/main/dist")).inheritIO();
		child.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		assertEquals(0, child.start().waitFor());

		// the scripts run on after the child ends
		List<String> lines = new ArrayList<String>();
		for (long end = System.currentTimeMillis() + 20000; lines.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			lines = opened.exists() ? new ArrayList<String>(Files.readAllLines(opened.toPath())) : lines;
		}
		Collections.sort(lines);
		assertEquals(Arrays.asList("/tmp/a folder", "/tmp/a.txt", "http://example.test/a?b=1"), lines);
	}
}
