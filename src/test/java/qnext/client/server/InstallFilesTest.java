package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.client.http.TestClient;

/**
 * Files of the install folder that the client reads by name: the default theme at logon
 * (resources/themes/theme.jar) and the spelling dictionary at start (dictionaries/default.dic).
 */
public class InstallFilesTest {
	@Test
	public void defaultThemeLoads() throws Exception {
		QnextServer server = TestClient.getServer();
		// an account that names no theme asks for the default one at logon
		server.setTheme("");
		assertEquals("theme", server.getThemeName());
		assertNotNull(server.getActiveTheme());
	}

	@Test
	public void dictionaryLoads() throws Exception {
		QnextServer server = TestClient.getServer();
		assertTrue(server.loadSpellDictionary());
		assertTrue(server.spellChecker.isCorrect("hello"));
		assertFalse(server.spellChecker.isCorrect("helo"));
	}
}
