/*
 * Checks word lookup against a small dictionary file, and that a user dictionary rebuilt from
 * another's saved array holds the same words.
 */
package com.zalrelix.spellchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpellCheckerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void checksWordsAgainstTheDictionaryFile() throws Exception {
		File file = folder.newFile("default.dic");
		// The leading 3 is not stored as a word, and hello is listed with /S after it yet still
		// checks correct.
		Files.write(file.toPath(), "3\nhello/S\nParis\nword\n".getBytes("UTF-8"));
		WordDictionary dictionary = new WordDictionary(file.getPath(), null);
		SpellChecker checker = new SpellChecker(dictionary);

		assertTrue(checker.isCorrect("hello"));
		// Hello passes for the lowercase entry, but paris fails for the entry Paris.
		assertTrue(checker.isCorrect("Hello"));
		assertTrue(checker.isCorrect("Paris"));
		assertFalse(checker.isCorrect("paris"));
		assertFalse(checker.isCorrect("helo"));
		assertFalse(dictionary.contains("3"));
		// A string of digits passes though it is not listed.
		assertTrue(checker.isCorrect("1234"));
	}

	@Test
	public void userDictionaryRestoresWhatItSaved() {
		UserDictionary saved = new UserDictionary();
		// A null array and a repeated word are added; the saved array then holds that word once.
		saved.add((Object[]) null);
		saved.add("qnext");
		saved.add("qnext");

		UserDictionary restored = new UserDictionary();
		restored.add((Object[]) saved.getProxyObject());
		assertArrayEquals(new Object[] { "qnext" }, (Object[]) restored.getProxyObject());
		assertTrue(restored.contains("qnext"));
	}
}
