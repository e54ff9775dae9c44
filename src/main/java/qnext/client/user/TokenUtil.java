package qnext.client.user;

import java.util.StringTokenizer;

public class TokenUtil
{
	// interface

	static public boolean isColonPrefixed(String token)
	{
		// check if the token starts with a colon
		return (token.indexOf(':') == 0);
	}

	/**
	 * splits on ':' after dropping one leading colon; StringTokenizer never returns empty tokens,
	 * so "a::b" gives {"a", "b"} with either flag; the flag only drops later repeats and keeps the
	 * first, so ":a:b:a" gives {"a", "b"}
	 */
	static public String[] splitColon(String token, boolean removeDuplicatesAndEmpties)
	{
		StringTokenizer tokenizer;

		// check if the token starts with a colon;
		// if it does, we want to split it without the initial part
		if (TokenUtil.isColonPrefixed(token)) {
			tokenizer = new StringTokenizer(token.substring(1), ":");
		} else {
			tokenizer = new StringTokenizer(token, ":");
		}

		// determine how many pieces we're going to return and create it
		int count = tokenizer.countTokens();
		String pieces[] = new String[count];

		// fill in our pieces from the tokenizer string we just parsed
		for (int original = 0; original < count; original++) {
			pieces[original] = tokenizer.nextToken();
		}

		// if we aren't duplicate suppressing, just return the list we got
		if (!removeDuplicatesAndEmpties) {
			return pieces;
		}

		// look for duplicates and remove them from the list
		for (int original = 1; original < count; original++) {
			for (int previous = 0; previous < original; previous++) {
				// the null check skips entries already blanked as duplicates
				if (pieces[previous] != null && pieces[previous].equals(pieces[original])) {
					pieces[original] = null;
				}
			}
		}

		// determine how many pieces are left after we've removed the duplicates
		int final_count = 0;
		for (int original = 0; original < count; original++) {
			if (pieces[original] != null) {
				final_count++;
			}
		}

		// copy the duplicate-eliminated pieces to the final string array we return
		String final_pieces[] = new String[final_count];
		for (int original = 0, filler = 0; original < count; original++) {
			if (pieces[original] != null) {
				final_pieces[filler++] = pieces[original];
			}
		}

		// return the final piece list we created (without duplicates)
		return final_pieces;
	}
}
