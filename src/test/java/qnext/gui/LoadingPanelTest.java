package qnext.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The progress panel a zone shows while it opens, built from the shipped skin's templates and
 * strings: it paints its bar and reports the status text and the share of services loaded.
 * Needs a display (xvfb-run).
 */
public class LoadingPanelTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void showsTheStatusAndTheShareLoaded() throws Exception
	{
		Skin skin = TestSkin.load(folder.getRoot());
		final LoadingPanel[] panel = new LoadingPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new LoadingPanel(skin);
			panel[0].setSize(400, 80);
			panel[0].doLayout();
			panel[0].setTotal(4);
			panel[0].setActive(true);
			panel[0].setLoaded(2);
			panel[0].setQueued(20);
			panel[0].setStatusText("Setting up the zone...");
		});
		// the panel updates its labels in work queued on the event thread, then paints
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage image = new BufferedImage(400, 80, BufferedImage.TYPE_INT_RGB);
			panel[0].paint(image.getGraphics());
		});
		List<String> texts = new ArrayList<String>();
		collect(panel[0], texts);
		assertTrue(texts.toString(), texts.contains("Setting up the zone..."));
		assertTrue(texts.toString(), texts.contains("50% loaded, 0% failed, 0% skipped"));
		assertEquals(2, texts.size());
	}

	private static void collect(Container parent, List<String> texts)
	{
		for (Component child : parent.getComponents())
		{
			if (child instanceof InstanceLabel)
				texts.add(((InstanceLabel)child).getText());
			else if (child instanceof Container)
				collect((Container)child, texts);
		}
	}
}
