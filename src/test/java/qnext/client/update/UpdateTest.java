package qnext.client.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.ServerListLoader;
import qnext.client.internal.QNextServerLayer;
import qnext.client.redirect.Redirect;
import qnext.client.security.AppSecurityManager;
import qnext.client.server.QnextServer;
import qnext.client.server.ServerUrls;

/**
 * The start-up update check: the server's version list against the installed jars, and the
 * downloads from the update servers that put new jars in place (served from 127.0.0.1).
 */
public class UpdateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionListMarksNewerAndMissingJars() throws Exception
	{
		File install = folder.newFolder("install");
		writeJar(new File(install, "a.jar"), "Update-Modified: 4\nJar-Version: 1.4\n");
		writeJar(new File(install, "lib/b.jar"), "Update-Modified: 7\n");
		final ArrayList list = new ArrayList(Arrays.asList(new String[] {
			"a.jar", "5", "a.jar", "0", "B.jar", "7", "lib/b.jar", "0", "c.jar", "2", "c.jar", "1" }));
		// A server layer that only answers the version list
		QnextServer app = app((QNextServerLayer)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { QNextServerLayer.class }, (proxy, method, args) -> response(list)), install);
		ServerListLoader loader = new ServerListLoader(app);
		assertTrue(loader.load());
		FileEntryList server = loader.getFileList();
		FileEntryList local = new FileEntryList(app, install.getPath() + "/");

		assertEquals(3, server.size());
		ClientJar a = local.findJar("a.jar");
		assertEquals("1.4", a.getVersion());
		assertTrue(server.getEntry(0).needsUpdate(a));
		// Found by name whatever its folder and case, and as new as the server's
		assertFalse(server.getEntry(1).needsUpdate(local.findJar("B.jar")));
		// Not installed: new, but marked to be updated only where it is installed
		assertNull(local.findJar("c.jar"));
		assertTrue(server.getEntry(2).needsUpdate(null));
		assertTrue(server.getEntry(2).isUpdateOnly());

		// A list not in groups of four is not taken
		list.remove(0);
		assertFalse(loader.load());
		assertFalse(loader.isLoaded());
	}

	@Test
	public void downloadsReplaceJarsAndListThoseToUnpack() throws Exception
	{
		final byte[] served = jarBytes("Unpack-Directory: plugins\n");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/files/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/files/lib/new.jar");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
			if (found)
				exchange.getResponseBody().write(served);
			exchange.close();
		});
		http.start();
		try {
			File install = folder.newFolder("install");
			File old = new File(install, "old.jar");
			Files.write(old.toPath(), "old".getBytes());
			Redirect layer = new Redirect();
			layer.setServer("http://127.0.0.1:1/redirect");
			QnextServer app = app(layer, install);
			// Not from the sign-in server: from the update servers of the URL list
			Field urls = ServerUrls.class.getDeclaredField("urls");
			urls.setAccessible(true);
			((Hashtable)urls.get(app.bandwidthReporter)).put("URLUP", "http://127.0.0.1:" + http.getAddress().getPort() + "/files/");

			UpdateChecker checker = new UpdateChecker(app);
			ArrayList tasks = new ArrayList();
			tasks.add(new UpdateTask(checker, new ClientJar("new.jar", 3, "lib/new.jar", null, "0")));
			tasks.add(new UpdateTask(checker, new ClientJar("old.jar", 3, "old.jar", null, "0")));
			checker.setTaskList(tasks);
			checker.run();

			assertArrayEquals(served, Files.readAllBytes(new File(install, "lib/new.jar").toPath()));
			// The failed download leaves the installed jar as it was
			assertEquals("old", new String(Files.readAllBytes(old.toPath())));
			assertFalse(new File(install, "old.jar.new").exists());
			// The jar already in place is still unpacked at the next start
			assertEquals("%QNEXT%lib/new.jar\n", new String(Files.readAllBytes(new File(install, "postinst.txt").toPath())));
		} finally {
			http.stop(0);
		}
	}

	/**
	 * A QnextServer as far as the update code reads it: its server layer and install directory.
	 */
	private static QnextServer app(QNextServerLayer layer, File install) throws Exception
	{
		Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		QnextServer app = (QnextServer)((sun.misc.Unsafe)unsafe.get(null)).allocateInstance(QnextServer.class);
		app.serverLayer = layer;
		app.bandwidthReporter = new ServerUrls(app);
		Field dir = QnextServer.class.getDeclaredField("installDir");
		dir.setAccessible(true);
		dir.set(app, install.getPath() + "/");
		// The client runs under the security manager its server installs; proxy settings ask it.
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new AppSecurityManager(app));
		return app;
	}

	private static QNextServerLayer.ServerResponse response(Object data)
	{
		QNextServerLayer.ServerResponse response = new QNextServerLayer.ServerResponse();
		response.setErrorCode(1);
		response.setServerData(data);
		return response;
	}

	private static byte[] jarBytes(String attributes) throws Exception
	{
		Manifest manifest = new Manifest(new java.io.ByteArrayInputStream(("Manifest-Version: 1.0\n" + attributes).getBytes()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(bytes, manifest);
		out.putNextEntry(new ZipEntry("readme.txt"));
		out.write("content".getBytes());
		out.close();
		return bytes.toByteArray();
	}

	private static void writeJar(File file, String attributes) throws Exception
	{
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(jarBytes(attributes));
		out.close();
	}
}
