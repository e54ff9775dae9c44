package qnext.gui;

import com.zalrelix.skin.ApplicationBridge;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinRegisteredFrame;
import com.zalrelix.skin.SkinRegistry;
import com.zalrelix.utility.QnextPermission;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import qnext.client.security.AppSecurityManager;

/**
 * Test support, not a test: the program's skin (src/main/skins/brockton) with its strings
 * (src/main/language) and the frames asked for, packed in one jar and read as the program reads
 * them. Needs a display (xvfb-run).
 */
public final class TestSkin
{
	private TestSkin()
	{
	}

	/**
	 * @param frames pairs of a frame name and either its XML or the name of its file under
	 *               src/main/resources/qnext/resources/xml
	 */
	public static Skin load(File folder, String... frames) throws Exception
	{
		final File jar = File.createTempFile("skin", ".jar", folder);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (File file : new File("src/main/skins/brockton").listFiles())
			add(out, file, "");
		// The program reads its strings from language/ of its working directory
		out.putNextEntry(new ZipEntry("test/strings.xml"));
		out.write(Files.readAllBytes(new File("src/main/language/qnext.default.xml").toPath()));
		for (int i = 0; i < frames.length; i += 2)
		{
			out.putNextEntry(new ZipEntry("test/" + frames[i] + ".xml"));
			out.write(frames[i + 1].startsWith("<") ? frames[i + 1].getBytes("UTF-8")
				: Files.readAllBytes(new File("src/main/resources/qnext/resources/xml/" + frames[i + 1]).toPath()));
		}
		out.close();

		// The program's bridge as far as the skin asks it: the strings and frames to register
		final ApplicationBridge bridge = (ApplicationBridge)Proxy.newProxyInstance(ApplicationBridge.class.getClassLoader(),
			new Class[] { ApplicationBridge.class }, (proxy, method, args) -> {
				if (method.getName().equals("initializeRegistry"))
				{
					SkinRegistry registry = (SkinRegistry)args[0];
					registry.add(new SkinRegisteredFrame("postload", false, null, jar.getPath(), "test/strings.xml", "test", false));
					for (int i = 0; i < frames.length; i += 2)
						registry.add(new SkinRegisteredFrame(frames[i], false, null, jar.getPath(), "test/" + frames[i] + ".xml", "test", false));
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			});
		installSecurityManager();
		final Skin[] skin = new Skin[1];
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				skin[0] = new Skin(bridge, jar.getPath(), false, false);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		return skin[0];
	}

	/**
	 * The skin asks the security manager for its permissions, so it runs under the client's own,
	 * as it does once the client has started; one that runs already is kept.
	 */
	public static void installSecurityManager()
	{
		if (System.getSecurityManager() == null)
		{
			AppSecurityManager manager = new AppSecurityManager(null);
			// One check first, so the classes the check uses are loaded before it guards loading
			manager.checkPermission(new QnextPermission("test"));
			System.setSecurityManager(manager);
		}
	}

	private static void add(JarOutputStream out, File file, String prefix) throws Exception
	{
		if (file.isDirectory())
		{
			for (File child : file.listFiles())
				add(out, child, prefix + file.getName() + "/");
			return;
		}
		out.putNextEntry(new ZipEntry(prefix + file.getName()));
		out.write(Files.readAllBytes(file.toPath()));
	}

	/** The button with that text in the component or below it, or null. */
	public static AbstractButton findButton(Component component, String text)
	{
		if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))
			return (AbstractButton)component;
		if (component instanceof Container)
			for (Component child : ((Container)component).getComponents())
			{
				AbstractButton found = findButton(child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The window that shows with this button, once it shows (within five seconds). */
	public static Window findWindow(String button) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window.isShowing() && findButton(window, button) != null)
					return window;
		}
		throw new AssertionError("no window with " + button);
	}
}
