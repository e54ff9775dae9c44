package qnext.client.http;

import com.zalrelix.skin.Skin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import qnext.client.Qnext;
import qnext.client.server.QnextServer;

/**
 * The client's server built as the program builds it at start, once for all the tests of a run: its
 * data directory (user.home) is a folder of its own, which is also its install folder, laid out from
 * the sources as the build lays it out (emoticon and theme jars, dictionaries); the runtime jar it
 * scans lists the HTTP parser and holds the web files the embedded server sends; the redirect server
 * is a closed port of 127.0.0.1, and the peer listener runs on a free port of 127.0.0.1. The main
 * window it needs as its application is made but never shown (needs a display).
 */
public final class TestClient {
	private static final String SKIN_XML = "<skin><header><name>Test</name></header>"
		+ "<stringtable><language>default</language>"
		+ "<entry>status.private.connection=Private</entry>"
		+ "<entry>qnurl.no.protocol=No protocol: %1</entry>"
		+ "<entry>qnurl.protocol=Not a qn URL: %1</entry>"
		+ "<entry>qnurl.no.host=No user: %1</entry>"
		+ "<entry>qnurl.invalid.uid=Bad user: %1</entry>"
		+ "</stringtable></skin>";

	/** Entries of the runtime jar the embedded server reads, copied from the build's classes. */
	private static final String[] WEB_FILES = {"qnext/resources/favicon.gif", "qnext/resources/web/content/index.html"};

	private static QnextServer server;
	private static int port;

	private TestClient() {
	}

	public static synchronized QnextServer getServer() throws Exception {
		if (server == null) {
			final File home = Files.createTempDirectory("qnext-home").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					delete(home);
				}
			});
			System.setProperty("user.home", home.getPath());
			new File(QnextServer.getDataDirectory()).mkdirs();
			System.setProperty("devserver", "http://127.0.0.1:" + freePort() + "/");
			String jar = writeJar(new File(home, "qnext.jar"), "qnext/client/server/parser/HTTPData.class", "", WEB_FILES);
			// the install folder as pom.xml's install-folder step makes it
			zip(Paths.get("src/main/emoticons"), new File(home, "resources/emoticons/emoticon.jar"));
			zip(Paths.get("src/main/themes/theme"), new File(home, "resources/themes/theme.jar"));
			new File(home, "dictionaries").mkdir();
			Files.copy(Paths.get("src/main/dist/dictionaries/default.dic"), new File(home, "dictionaries/default.dic").toPath());
			String skin = writeJar(new File(home, "skin.jar"), "skin.xml", SKIN_XML);

			Constructor create = Qnext.class.getDeclaredConstructor(PublicKey[].class, String.class, String.class);
			create.setAccessible(true);
			Qnext application = (Qnext) create.newInstance(new PublicKey[0], home.getPath() + "/", jar);
			server = new QnextServer(application, new PublicKey[0], home.getPath() + "/", jar);
			server.skin = new Skin(null, skin, false, false);

			port = freePort();
			server.connectionManager.refreshLists();
			server.connectionManager.addConnection(port, false);
			server.connectionManager.setAllEnabled(false);
		}
		// Other tests of the run may have taken the client's security manager away.
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(server.getSecurityManager());
		}
		return server;
	}

	/**
	 * @return the port of the plain peer listener on 127.0.0.1
	 */
	public static int getPort() throws Exception {
		getServer();
		return port;
	}

	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	private static String writeJar(File file, String entry, String text, String... resources) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(entry));
		out.write(text.getBytes("UTF-8"));
		for (int i = 0; i < resources.length; i++) {
			out.putNextEntry(new ZipEntry(resources[i]));
			try (InputStream in = TestClient.class.getClassLoader().getResourceAsStream(resources[i])) {
				in.transferTo(out);
			}
		}
		out.close();
		return file.getPath();
	}

	private static void zip(Path folder, File file) throws Exception {
		file.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)); Stream<Path> files = Files.list(folder)) {
			for (Path path : (Iterable<Path>) files::iterator) {
				out.putNextEntry(new ZipEntry(path.getFileName().toString()));
				Files.copy(path, out);
			}
		}
	}
}
