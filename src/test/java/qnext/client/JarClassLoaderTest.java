/*
 * Builds two plug-in jars that both hold plugin/www/page.txt and reads resources relative to a
 * class from the first. The loader searches its own jar before any package added later, so
 * page.txt keeps the first jar's text after the second jar is added, while more.txt appears only
 * then.
 */
package qnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.ServerFixture;
import qnext.services.api.ResourceAPI;

public class JarClassLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A plug-in reads the resources beside its class, from its own jar first, then from the
	 * packages it added.
	 */
	@Test
	public void pluginFindsItsResourcesInItsJarThenItsPackages() throws Exception {
		String plugin = folder.getRoot() + "/plugin.jar";
		String extra = folder.getRoot() + "/extra.jar";
		ServerFixture.pluginJar(plugin, "plugin.Main", "package plugin; public class Main {}",
				"plugin/www/page.txt", "page");
		ServerFixture.pluginJar(extra, "plugin.Extra", "package plugin; public class Extra {}",
				"plugin/www/page.txt", "other", "plugin/www/more.txt", "more");

		JarClassLoader loader = new JarClassLoader(null, plugin);
		Class main = loader.loadClass("plugin.Main");
		// The class is defined by this loader rather than a parent, so resource lookups for it go
		// through this loader.
		assertSame(loader, main.getClassLoader());
		assertEquals("page", new String(ResourceAPI.getServiceResource(main, "page.txt", "/www"), "UTF-8"));
		// Before addPackage a missing resource gives null and a time of -1.
		assertNull(ResourceAPI.getServiceResource(main, "more.txt", "/www"));
		assertEquals(-1, ResourceAPI.getServiceResourceTime(main, "more.txt", "/www"));

		// what BaseAPI.addPackage does for the plug-in
		loader.addPackage(extra);
		assertEquals("page", new String(ResourceAPI.getServiceResource(main, "page.txt", "/www"), "UTF-8"));
		assertEquals("more", new String(ResourceAPI.getServiceResource(main, "more.txt", "/www"), "UTF-8"));
		// Classes of the added jar are defined by the same loader.
		assertSame(loader, loader.loadClass("plugin.Extra").getClassLoader());
	}
}
