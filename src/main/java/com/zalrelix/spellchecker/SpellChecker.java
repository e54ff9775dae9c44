package com.zalrelix.spellchecker;

/**
 * Checks words against a word dictionary.
 */
public final class SpellChecker {
	private WordDictionary dictionary;

	public SpellChecker(WordDictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * Text without a letter (numbers, signs) is not a word and passes.
	 */
	public boolean isCorrect(String word) {
		for (int i = 0; i < word.length(); i++)
			if (Character.isLetter(word.charAt(i)))
				return dictionary.contains(word);
		return true;
	}
}
