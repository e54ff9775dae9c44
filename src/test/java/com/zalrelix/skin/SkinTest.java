package com.zalrelix.skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.gui.TestSkin;

/**
 * Loads a small skin built here (a jar with skin.xml and a frame file registered for loading on
 * demand) and opens a frame of it as a SkinDialog. Needs a display (xvfb-run).
 */
public class SkinTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String SKIN_XML = "<skin>"
		+ "<header><name>Test</name><resourcepath>img</resourcepath></header>"
		+ "<constant><name>Test.Width</name><value>60*2</value></constant>"
		+ "<stringtable><language>default</language><entry>test.hello=Hello skin</entry></stringtable>"
		+ "<component><name>Plain</name></component>"
		+ "<button><name>Button</name><image>strip.png</image><frames>1</frames></button>"
		+ "<checkbox><name>Check</name><image>strip.png</image></checkbox>"
		+ "<combobox><name>Combo</name><image>strip.png</image><edgeclip>4,0,0,0</edgeclip></combobox>"
		+ "<textedit><name>Edit</name></textedit>"
		+ "<list><name>List</name></list>"
		+ "<scrollbar><name>Bar</name><up>Button</up><down>Button</down><left>Button</left><right>Button</right>"
		+ "<vthumb>Button</vthumb><hthumb>Button</hthumb></scrollbar>"
		+ "<scrollpane><name>Scroll</name><vertical>Bar</vertical><horizontal>Bar</horizontal></scrollpane>"
		+ "<frame><name>ROW</name><width>100</width><height>20</height>"
		+ "<label><id>row.label</id><template>Plain</template><x>0</x><y>0</y><width>100</width><height>20</height></label>"
		+ "</frame>"
		+ "</skin>";

	private static final String FRAME_XML = "<skin><frame><name>TEST</name><width>300</width><height>260</height>"
		+ "<label><id>t.label</id><template>Plain</template><x>4</x><y>4</y><width>200</width><height>20</height><text>Hello</text></label>"
		+ "<button><id>t.ok</id><template>Button</template><x>4</x><y>30</y><width>Test.Width</width><height>24</height><text>OK</text>"
		+ "<action><trigger>click</trigger><response>callback:TEST:ok</response></action></button>"
		+ "<textedit><id>t.edit</id><template>Edit</template><textfield>true</textfield><x>4</x><y>60</y><width>200</width><height>20</height></textedit>"
		+ "<list><id>t.list</id><template>List</template><scrollpane>Scroll</scrollpane><x>4</x><y>90</y><width>200</width><height>60</height></list>"
		+ "<checkbox><id>t.check</id><template>Check</template><x>4</x><y>160</y><width>200</width><height>20</height><text>Check</text>"
		+ "<action><trigger>state.Mode=off</trigger><response>component:{this}:disable</response></action></checkbox>"
		+ "<combobox><id>t.combo</id><template>Combo</template><x>4</x><y>190</y><width>200</width><height>24</height>"
		+ "<item><value>1</value><label>One</label></item><item><value>2</value><label>Two</label></item></combobox>"
		+ "</frame></skin>";

	private static String jarPath;
	private static Skin skin;

	/** Calls that reached the window's callback. */
	private static final ArrayList<Object> actions = new ArrayList<Object>();

	private static final ApplicationCallback callback = new ApplicationCallback()
	{
		public void parseAction(InstanceQuery query, String[] tokens, int count)
		{
			actions.add(tokens);
			actions.add(Integer.valueOf(count));
		}
	};

	@BeforeClass
	public static void loadSkin() throws Exception
	{
		File jar = folder.newFile("test.jar");
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		put(out, "skin.xml", SKIN_XML.getBytes("UTF-8"));
		put(out, "frames/test.xml", FRAME_XML.getBytes("UTF-8"));
		put(out, "img/strip.png", png.toByteArray());
		out.close();
		jarPath = jar.getPath();

		TestSkin.installSecurityManager();
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					skin = new Skin(new TestBridge(), jarPath, false, false);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}

	@AfterClass
	public static void clearSkin()
	{
		skin = null;
	}

	private static void put(JarOutputStream out, String name, byte[] data) throws Exception
	{
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}

	private interface EdtTask
	{
		void run() throws Exception;
	}

	private static void onEdt(final EdtTask task) throws Exception
	{
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Exception e)
				{
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	@Test
	public void frameOpensAsDialogAndItsComponentsAct() throws Exception
	{
		onEdt(new EdtTask()
		{
			public void run() throws Exception
			{
				assertEquals("Test", skin.getName());
				assertEquals("Hello skin", skin.findStringTableEntry("test.hello"));
				assertEquals("60*2", skin.findConstant("Test.Width"));

				// TEST is registered only; opening it loads frames/test.xml on demand
				SkinDialog dialog = new SkinDialog(skin, callback, (JFrame)null, "TEST", false, null);
				try
				{
					dialog.setVisible(true);
					SkinWindow window = dialog.getSkinContentPane();

					String[] ids = { "t.label", "t.ok", "t.edit", "t.list", "t.check", "t.combo" };
					Class[] types = { InstanceLabel.class, InstanceButton.class, InstanceTextField.class,
						InstanceList.class, InstanceCheckBox.class, InstanceComboBox.class };
					for (int i = 0; i < ids.length; i++)
					{
						InstanceQuery query = window.findComponent(ids[i], types[i], true);
						assertEquals(ids[i], query.getFrameComponent().getID());
					}
					assertTrue(window.findComponent("t.list").getBaseComponent().getParent().getParent() instanceof InstanceScrollPane);
					assertEquals("Two", ((InstanceComboBox)window.findComponent("t.combo")).getItemAt(1).toString());

					// The width expression names a constant that is itself an expression
					InstanceButton ok = (InstanceButton)window.findComponent("t.ok");
					assertEquals(120, ok.getWidth());

					actions.clear();
					ok.doClick();
					assertEquals(2, actions.size());
					assertArrayEquals(new String[] { "callback", "TEST", "ok" }, (String[])actions.get(0));
					assertEquals(Integer.valueOf(3), actions.get(1));

					JComponent check = window.findComponent("t.check").getBaseComponent();
					assertTrue(check.isEnabled());
					skin.performStateAction("Mode=on");
					assertTrue(check.isEnabled());
					skin.performStateAction("Mode=off");
					assertFalse(check.isEnabled());
				}
				finally
				{
					dialog.dispose();
				}
			}
		});
	}

	@Test
	public void closingPopupsReportsAnOpenComboList() throws Exception
	{
		onEdt(new EdtTask()
		{
			public void run() throws Exception
			{
				SkinDialog dialog = new SkinDialog(skin, callback, (JFrame)null, "TEST", false, null);
				try
				{
					dialog.setVisible(true);
					InstanceComboBox combo = (InstanceComboBox)dialog.getSkinContentPane().findComponent("t.combo");
					combo.showPopup();
					assertTrue(combo.isPopupVisible());

					// Escape closes the window only when this finds no open list
					assertTrue(dialog.getSkinContentPane().closeAllPopups());
					assertFalse(combo.isPopupVisible());
				}
				finally
				{
					dialog.dispose();
				}
			}
		});
	}

	@Test
	public void missingFrameGivesSkinException() throws Exception
	{
		onEdt(new EdtTask()
		{
			public void run() throws Exception
			{
				try
				{
					new SkinDialog(skin, callback, (JFrame)null, "NO.SUCH.FRAME", false, null).dispose();
					fail("SkinException expected");
				}
				catch (SkinException e)
				{
					assertTrue(e.getMessage().indexOf("NO.SUCH.FRAME") >= 0);
				}
			}
		});
	}

	@Test
	public void indexedCloneRenamesTheCopyOnly() throws Exception
	{
		onEdt(new EdtTask()
		{
			public void run() throws Exception
			{
				// ROW comes from skin.xml, whose first read only registers it
				FrameTemplate row = skin.loadFrameTemplate("ROW");
				assertNotNull(row);
				FrameTemplate copy = row.cloneIndexed(2);
				assertEquals("ROW.2", copy.getName());
				assertEquals("ROW", row.getName());
				assertNotNull(copy.findById("row.label.2"));
				assertNotNull(row.findById("row.label"));
			}
		});
	}

	/**
	 * Application bridge of the test: registers frames/test.xml to be loaded on demand.
	 */
	private static class TestBridge implements ApplicationBridge
	{
		public void initializeRegistry(SkinRegistry registry)
		{
			registry.add(new SkinRegisteredFrame("TEST", false, null, jarPath, "frames/test.xml", "frames", false));
		}

		public void applicationClose() {}
		public void applicationRestart() {}
		public void applicationBrowser(String[] elements, int count) {}
		public void applicationResource(String[] elements, int count) {}
		public void setWindowRegion(SkinWindow window, int[][] region) {}
		public void flashWindow(SkinWindow window, boolean start) {}
		public boolean getMaximizeRect(Rectangle r) { return false; }
		public void unregisterWindow(Component source, SkinWindow window) {}
		public void registerWindow(Component source, SkinWindow window) {}
		public void synchronizeState(SkinFrame frame, ArrayList stateList) {}
		public JFrame getApplicationFrame() { return null; }
		public void handleInstanceQuery(InstanceQuery iq, String[] parts, int count) {}
		public Double evaluateExpressionToken(String function, JComponent component, Border border) { return null; }
	}
}
