/*
 * Tokenizer that treats a null string as empty and can return a fallback instead of throwing when
 * no token is left.
 */
package at.grid.util;

import java.util.StringTokenizer;

/**
 * StringTokenizer that can hand out a default value once the tokens are used up.
 */
public class ExtStringTokenizer extends StringTokenizer {

	public ExtStringTokenizer(String str, String delim) {
		// A null input yields no tokens, so every nextTokenOrDefault call returns the default.
		super(str == null ? "" : str, delim);
	}

	/** The next token, or defaultValue when there is none left. */
	public String nextTokenOrDefault(String defaultValue) {
		return hasMoreTokens() ? nextToken() : defaultValue;
	}
}
