package qnext.client.server;

import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Assume;

import com.zalrelix.skin.Skin;

import qnext.client.Qnext;
import qnext.client.security.AppSecurityManager;
import qnext.client.security.VerificationState;
import qnext.client.server.parser.HTTPData;
import qnext.client.server.parser.PeerData;
import qnext.services.DefaultClient;

/**
 * Test support, not a test. A QnextServer installs its security manager and reads its keystore
 * from the working directory, so the tests that need one run in a child JVM whose working
 * directory and home are a fresh temporary folder; the child builds one server, as Qnext.start
 * does, with no jar keys, and gives it a skin of two strings.
 */
public final class ServerFixture {
	private static final String SKIN_XML = "<skin><header><name>Test</name></header>"
		+ "<stringtable><language>default</language>"
		+ "<entry>status.private.connection=Private connection</entry>"
		+ "<entry>status.main.connection=Main connection %1</entry>"
		+ "</stringtable></skin>";

	private static QnextServer server;

	/**
	 * Runs the JUnit class (a nested class, which surefire leaves alone) in a child JVM and fails
	 * with its output unless every test there passed; properties are more -D options for it.
	 */
	public static void runForked(Class tests, String... properties) throws Exception {
		// Qnext is a frame: the child needs a display, as the program does
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());

		File dir = Files.createTempDirectory("qnext-server").toFile();
		File log = new File(dir, "child.log");
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.security.manager=allow", "-Duser.home=" + dir, "-Ddevserver=http://127.0.0.1:1/",
				"-Dfixture.dist=" + new File("src/main/dist").getAbsolutePath(),
				"-cp", classPath, "org.junit.runner.JUnitCore", tests.getName());
		builder.command().addAll(5, Arrays.asList(properties));
		builder.directory(dir).redirectErrorStream(true).redirectOutput(log);
		Process child = builder.start();
		boolean ended = child.waitFor(180, TimeUnit.SECONDS);
		if (!ended) {
			child.destroyForcibly().waitFor();
		}
		String output = new String(Files.readAllBytes(log.toPath()));
		deleteAll(dir);
		assertTrue(output, ended && child.exitValue() == 0);
	}

	/**
	 * In the child: the server, built on first use in the working directory, which gets the
	 * keystore, a runtime jar naming the parsers and two unsigned plug-ins in services/.
	 */
	public static synchronized QnextServer server() throws Exception {
		if (server == null) {
			String dir = new File("").getAbsolutePath() + "/";
			Files.copy(Paths.get(System.getProperty("fixture.dist"), "user.keys"), Paths.get(dir + "user.keys"));
			writeJar(dir + "qnext.jar", new Manifest(), PeerData.class, HTTPData.class);
			// two unsigned plug-ins; the security manager's saved registry knows known.jar as verified
			new File(dir + "services").mkdir();
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
			manifest.getMainAttributes().putValue("Client-0", DefaultClient.class.getName());
			writeJar(dir + "services/plugin.jar", manifest, DefaultClient.class);
			writeJar(dir + "services/known.jar", manifest, DefaultClient.class);
			AppSecurityManager saved = new AppSecurityManager(null);
			saved.getVerificationRegistry().setState(dir + "services/known.jar", VerificationState.of(1));
			saved.saveState();

			Constructor<Qnext> constructor = Qnext.class.getDeclaredConstructor(PublicKey[].class, String.class, String.class);
			constructor.setAccessible(true);
			Qnext application = constructor.newInstance(new PublicKey[0], dir, dir + "qnext.jar");
			server = new QnextServer(application, new PublicKey[0], dir, dir + "qnext.jar");
			// the skin StartupController loads: here just the strings the connections name themselves by
			new File(dir + "skins").mkdir();
			try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir + "skins/test.jar"))) {
				jar.putNextEntry(new JarEntry("skin.xml"));
				jar.write(SKIN_XML.getBytes("UTF-8"));
			}
			// without the bridge: the frames of the runtime jar are left out
			server.skin = new Skin(null, dir + "skins/test.jar", false, false);
			// the zones that startServer sets up
			server.connectionManager.refreshLists();
		}
		return server;
	}

	/**
	 * A thread of zone 0 over the socket, not started, as a listener or a connection attempt makes it.
	 */
	public static PeerThread thread(Socket socket, boolean initiator) throws Exception {
		Zone limbo = server().connectionManager.getTreeModel().findById(0);
		return new PeerThread(new PeerThreadList(limbo), socket, initiator, 0, limbo, false, 0, null);
	}

	/**
	 * Two connected sockets on 127.0.0.1: the connecting end, then the accepted end.
	 */
	public static Socket[] socketPair() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Socket near = new Socket("127.0.0.1", listener.getLocalPort());
			return new Socket[] {near, listener.accept()};
		}
	}

	public static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	public static void writeJar(String path, Manifest manifest, Class... classes) throws Exception {
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(path), manifest)) {
			for (Class type : classes) {
				String entry = type.getName().replace('.', '/') + ".class";
				jar.putNextEntry(new JarEntry(entry));
				try (InputStream in = type.getClassLoader().getResourceAsStream(entry)) {
					in.transferTo(jar);
				}
			}
		}
	}

	/**
	 * Writes a plug-in jar holding one class compiled here, so that no other loader has it, and
	 * text entries given as name, content pairs.
	 */
	public static void pluginJar(String path, String className, String source, String... entries) throws Exception {
		File dir = Files.createTempDirectory("plugin").toFile();
		String classFile = className.replace('.', '/') + ".class";
		File sourceFile = new File(dir, className.replace('.', '/') + ".java");
		sourceFile.getParentFile().mkdirs();
		Files.write(sourceFile.toPath(), source.getBytes("UTF-8"));
		assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), sourceFile.getPath()) == 0);
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(path))) {
			jar.putNextEntry(new JarEntry(classFile));
			jar.write(Files.readAllBytes(new File(dir, classFile).toPath()));
			for (int i = 0; i < entries.length; i += 2) {
				jar.putNextEntry(new JarEntry(entries[i]));
				jar.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		deleteAll(dir);
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
