package com.zalrelix.spellchecker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

/**
 * The word list of one language, read from a dictionaries/*.dic file: one word a line. Text after
 * a '/' on a line (affix flags) is dropped, and so are blank lines and lines holding only a number
 * (a word count heading the file).
 */
public final class WordDictionary {
	private HashSet words = new HashSet();

	/**
	 * @param fileName the word list
	 * @param encoding its character set, or null for UTF-8
	 */
	public WordDictionary(String fileName, String encoding) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
				encoding == null ? "UTF-8" : encoding));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int slash = line.indexOf('/');
				if (slash >= 0)
					line = line.substring(0, slash);
				line = line.trim();
				if (line.length() > 0 && !line.matches("[0-9]+"))
					words.add(line);
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * A word is known as written or in lower case, so a capital at the start of a sentence still
	 * matches; "paris" does not match a listed "Paris".
	 */
	public boolean contains(String word) {
		return words.contains(word) || words.contains(word.toLowerCase());
	}
}
