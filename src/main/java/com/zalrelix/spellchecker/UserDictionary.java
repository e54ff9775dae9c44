package com.zalrelix.spellchecker;

import java.util.ArrayList;

/**
 * The words the user added. It is kept in the account's persistent store: getProxyObject gives
 * the words as an array to save, add(Object[]) takes them back.
 */
public final class UserDictionary {
	private ArrayList words = new ArrayList();

	/**
	 * @param objects the saved words; null (nothing saved yet) adds nothing
	 */
	public synchronized void add(Object[] objects) {
		if (objects != null)
			for (int i = 0; i < objects.length; i++)
				add((String) objects[i]);
	}

	public synchronized void add(String word) {
		if (word != null && !words.contains(word))
			words.add(word);
	}

	public synchronized boolean contains(String word) {
		return words.contains(word);
	}

	public synchronized Object getProxyObject() {
		return words.toArray();
	}
}
