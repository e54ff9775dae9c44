package qnext.services.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The emoticon sets a user turns off and on again, as EmoticonSet does with the shipped set.
 */
public class EmoticonManagerTest {

	@Test
	public void aSetTurnedOffAndOnAgainIsLoadedAgain() throws Exception {
		EmoticonManager manager = new EmoticonManager(Color.BLUE);
		String set = new File("src/main/emoticons").getAbsolutePath();
		int[] sizes = new int[3];
		SwingUtilities.invokeAndWait(() -> {
			manager.add(set);
			sizes[0] = manager.size();
			manager.remove(set);
			sizes[1] = manager.size();
			manager.add(set);
			sizes[2] = manager.size();
		});
		assertTrue(sizes[0] > 0);
		assertEquals(0, sizes[1]);
		assertEquals(sizes[0], sizes[2]);
	}
}
