package qnext.client.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.Function;

import org.junit.Test;

import qnext.client.JarClassLoader;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.server.ServerFixture;

public class AppSecurityManagerTest {
	/**
	 * A plug-in class, made here so that only the plug-in jar holds it: it asks for the proxy
	 * settings (a guarded operation) or for a system property.
	 */
	private static final String PROBE = "package plugin;\n"
		+ "public class Probe implements java.util.function.Function<String, Object> {\n"
		+ "  public Object apply(String key) {\n"
		+ "    return key == null ? qnext.client.proxy.ProxyAuthenticator.getInstance() : System.getProperty(key);\n"
		+ "  }\n"
		+ "}\n";

	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		@Test
		public void guardedCallsAreRefusedToUnverifiedPluginCode() throws Exception {
			String jarPath = new File("probe.jar").getAbsolutePath();
			ServerFixture.pluginJar(jarPath, "plugin.Probe", PROBE);
			JarClassLoader loader = new JarClassLoader(ServerFixture.server(), jarPath);
			Function<String, Object> probe = (Function<String, Object>) loader.loadClass("plugin.Probe").newInstance();
			assertSame(loader, probe.getClass().getClassLoader());

			// the client's own code may, the plug-in may not until its jar verified
			assertNotNull(ProxyAuthenticator.getInstance());
			try {
				probe.apply(null);
				fail("unverified plug-in got the proxy settings");
			} catch (SecurityException e) {
			}
			// other permissions stay granted
			assertEquals(System.getProperty("java.version"), probe.apply("java.version"));

			loader.setVerification(1, false);
			assertSame(ProxyAuthenticator.getInstance(), probe.apply(null));
		}
	}
}
