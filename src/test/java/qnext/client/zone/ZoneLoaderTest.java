package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.ServiceNode;
import qnext.client.user.TestServer;

/**
 * Code of a remote zone's client arrives as ExternalClassWrappers. The loader takes a class only
 * when it matches the digest sent with it, and puts it in the sandbox when its CRC32 is not the
 * one in the jar's CRC table from the central server (the block Toolbox.generateCRCPackage makes).
 */
public class ZoneLoaderTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The streamed client classes: their bytes go over the wire under their names. */
	public static class Streamed
	{
	}

	public static class Unlisted
	{
	}

	private static final String NAME = Streamed.class.getName();
	private static byte[] classBytes;
	private static byte[] unlistedBytes;
	private static QnextServer server;

	@BeforeClass
	public static void setUp() throws Exception
	{
		classBytes = bytesOf(Streamed.class);
		unlistedBytes = bytesOf(Unlisted.class);

		File jar = folder.newFile("photo.jar");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry(NAME.replace('.', '/') + ".class"));
		out.write(classBytes);
		out.close();

		server = TestServer.create();
		// no asset cache here: streamed code and CRC tables are not cached
		server.addDebugToken("codebase");
		server.addDebugToken("crc");
		QNextServerLayer.ServerResponse table = new QNextServerLayer.ServerResponse();
		table.setErrorCode(1);
		table.setServerData(Toolbox.generateCRCPackage(jar.getPath()));
		server.serverLayer = TestServer.stub(QNextServerLayer.class, null, "getClassCRCBlock", table);
	}

	private static byte[] bytesOf(Class type) throws Exception
	{
		InputStream in = type.getResourceAsStream(type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class");
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static String sha1(byte[] data) throws Exception
	{
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(data));
	}

	/** A loader for a zone service of the given client, fed the wrapper once it waits for it. */
	private static ZoneLoader.ZoneClassLoader load(String client, final ExternalClassWrapper wrapper) throws Exception
	{
		ZoneExtension zone = TestServer.allocate(ZoneExtension.class);
		TestServer.set(zone, "zoneOwner", new ZonePanelManager(server));
		ServiceNode service = new ServiceNode(server, null);
		service.setClientName(client);
		final ZoneLoader loader = new ZoneLoader(new ZoneRegistry(zone), TestServer.allocate(PeerThread.class), service);

		final Thread requester = Thread.currentThread();
		Thread host = new Thread("Test zone host") {
			public void run() {
				long end = System.currentTimeMillis() + 10000;
				while (requester.getState() != Thread.State.WAITING && System.currentTimeMillis() < end)
					Thread.yield();
				loader.addWrapper(wrapper);
			}
		};
		host.setDaemon(true);
		host.start();

		ZoneLoader.ZoneClassLoader classes = (ZoneLoader.ZoneClassLoader) field(loader, "classLoader");
		try {
			assertEquals(wrapper.getClassName(), classes.findClass(wrapper.getClassName()).getName());
		} finally {
			host.join(10000);
		}
		return classes;
	}

	private static Object field(Object target, String name) throws Exception
	{
		java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test(timeout = 20000)
	public void classMatchingItsDigestAndCrcLoadsOutsideTheSandbox() throws Exception
	{
		ExternalClassWrapper wrapper = new ExternalClassWrapper("services", "photo.jar", "Photo", sha1(classBytes), NAME, classBytes);

		assertTrue(load("Photo", wrapper).isNotSandboxed());
	}

	@Test(timeout = 20000)
	public void tamperedClassIsRefused() throws Exception
	{
		byte[] tampered = classBytes.clone();
		tampered[tampered.length - 1] ^= 1;
		ExternalClassWrapper wrapper = new ExternalClassWrapper("services", "photo.jar", "Tampered", sha1(classBytes), NAME, tampered);

		try {
			load("Tampered", wrapper);
			fail("a class that does not match its digest was loaded");
		} catch (ClassNotFoundException expected) {
		}
	}

	@Test(timeout = 20000)
	public void classWithoutItsCrcIsSandboxed() throws Exception
	{
		// the jar's CRC table has no entry for this class
		ExternalClassWrapper wrapper = new ExternalClassWrapper("services", "photo.jar", "Unlisted", sha1(unlistedBytes), Unlisted.class.getName(), unlistedBytes);

		assertFalse(load("Unlisted", wrapper).isNotSandboxed());
	}
}
