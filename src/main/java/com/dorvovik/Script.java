/*
 * Static helpers for a small script syntax made of calls such as name(a,b), single-quoted strings
 * with backslash escapes, and __macro names. getParameter walks a call string, tracking quotes and
 * bracket depth, to cut out one top-level argument, and the numbered getters wrap it.
 * splitWithQuotesAndParentheses uses the same quote and depth rules to split a line into tokens.
 * quoteString and unquoteString add and remove the quoting that these parsers step over.
 */
package com.dorvovik;

import java.util.ArrayList;

public class Script {
	/**
	 * Returns the argument at parameter_index (0-based) inside the first bracket pair as raw text,
	 * with quotes and spaces kept, or null if there is no such argument. Round and square brackets
	 * count alike, and commas inside quotes or deeper brackets are ignored. Example: for
	 * "f(1,'a,b',g(2,3))" and index 1, the first comma moves the start to 4, and the comma at 9
	 * returns "'a,b'".
	 */
	public static String getParameter(String string, int parameter_index) {
		if (string == null) return null;
		int parenthesis = 0;
		int param_start = -1;
		int parami = 0;
		boolean in_quotes = false;
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			// Inside quotes a backslash skips the next character, so an escaped quote does not end
			// the string.
			if (in_quotes && ch == '\\') {
				i++;
			} else if (ch == '\'') {
				if (!in_quotes) {
					in_quotes = true;
				} else {
					in_quotes = false;
				}
			} else if (!in_quotes && (ch == '(' || ch == '[')) {
				parenthesis++;
				if (parenthesis == 1) {
					param_start = i + 1;
				}
			} else if (ch == ',') {
				if (!in_quotes && parenthesis == 1) {
					if (parameter_index == parami) {
						return string.substring(param_start, i);					
					}
					param_start = i + 1;
					parami++;
				}
			} else if (!in_quotes && (ch == ')' || ch == ']')) {
				// The closing bracket of the outer pair ends the last argument. For "f(1)", index
				// 0 returns "1", while index 1 finds no match and gets null.
				if (parenthesis == 1 && parameter_index == parami) {
					return string.substring(param_start, i);
				}
				parenthesis--;
			}
		}
		return null;
	}
	
	public static String getFirstParameter(String string) {
		return Script.getParameter(string, 0);	
	}
	
	
	public static String getSecondParameter(String string) {
		return Script.getParameter(string, 1);	
	}

	
	public static String getThirdParameter(String string) {
		return Script.getParameter(string, 2);	
	}
	
	/**
	 * Falls back to default_value when the argument is missing or not a plain integer. The
	 * argument is not trimmed, so "f(1, 2)" at index 1 gives " 2", which fails to parse and
	 * returns the default.
	 */
	public static int getIntParameter(String string, int parameter_index, int default_value) {
		String param = getParameter(string, parameter_index);
		if (param != null) {
			try {
				return Integer.parseInt(param);
			} catch (Exception e) {}			
		}
		return default_value;
	}

	/**
	 * Accepts "true" in any letter case, or "1"; null and everything else give false.
	 */
	public static boolean parseBoolean(String b) {
		boolean result = false;
        if (b != null) {
        	if (b.toLowerCase().equals("true")) {
        		result = true;
        	} else if (b.equals("1")) {
        		result = true;
        	}
        }
        return result;
	}
	
	/**
	 * True for "__" plus macro_name, either alone or followed directly by "(". With "set", "__set"
	 * and "__set(x)" match, but "__settle" does not.
	 */
	public static boolean isMacro(String string, String macro_name) {
		if (!string.startsWith("__")) return false;
		if (!string.startsWith(macro_name, 2)) return false;
		if (string.length() == macro_name.length() + 2) return true;
		if (string.charAt(macro_name.length() + 2) == '(') return true;
		return false;
	}
	
	/**
	 * sindex should point at the opening bracket, since the first closing bracket met at depth 1
	 * is returned. Quotes are not considered, so a bracket inside a quoted string still counts.
	 * Returns -1 for null text or when there is no match.
	 */
	public static int getMatchingEndParenthesisIndex(String text, int sindex) {
		if (text == null) return -1;
		int parenthesis = 0;
		for (int i = sindex; i < text.length(); i++) {
			if (text.charAt(i) == '(' || text.charAt(i) == '[') {
				parenthesis++;
			} else if (text.charAt(i) == ')' || text.charAt(i) == ']') {
				if (parenthesis == 1) return i;
				parenthesis--;
			}
		}
		return -1;
	}
	
	public static String[] splitWithQuotesAndParentheses(String s, char splitchar) {
		// Without splitchar there is nothing to split. A space split with no quotes or brackets
		// can use a plain regex on runs of whitespace.
		if (s.indexOf(splitchar) == -1) return new String[] {s};
		if (splitchar == ' '
				&& s.indexOf('\'') == -1
				&& s.indexOf('(') == -1
				&& s.indexOf('[') == -1) {
			return s.split("\\s+");
		}
		ArrayList<String> list = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean in_quotes = false;
		int parenthesis = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// An escape inside quotes is copied together with the character after it, so an
			// escaped quote or splitchar stays in the token.
			if (in_quotes && ch=='\\' && i < s.length() - 2) {
				sb.append(ch);
				sb.append(s.charAt(i + 1));
				i++;
				continue;
			}
			if (ch=='\'') {
				if (!in_quotes) {
					in_quotes = true;
				} else {
					in_quotes = false;
				}
			} else if (!in_quotes && (ch == '(' || ch == '[')) {
				parenthesis++;
			} else if (!in_quotes && (ch == ')' || ch == ']')) {
				parenthesis--;
			}
			// Only a splitchar outside quotes and brackets ends a token, and empty tokens from
			// repeated separators are dropped. Example: "a  'b c' f(d e)" split on space yields a,
			// 'b c' and f(d e), with the quotes kept.
			if (ch == splitchar && !in_quotes && parenthesis == 0) {
				if (sb.length() > 0) list.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		if (sb.length() > 0) list.add(sb.toString());
		// Unbalanced input is still returned as split, with only a warning.
		if (in_quotes) {
			Console.println("Warning: Missing ending quote in " + s);
		}
		if (parenthesis != 0) {
			Console.println("Warning: Parentheses do no match in " + s);
		}
		return list.toArray(new String[list.size()]);
	}
	
	public static boolean isQuoted(String str) {
		return str != null && str.startsWith("'") && str.endsWith("'");
	}
	
	/**
	 * Wraps str in single quotes after escaping backslashes and single quotes with a backslash, so
	 * the parsers above read the result as one quoted token.
	 */
	public static String quoteString(String str) {
		return "'" + str.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\\\n", "\\n").replaceAll("'", "\\\\'") + "'";
	}
	
	public static String unquoteString(String str) {
		String s = str.trim();
		if (s.startsWith("'") && s.endsWith("'")) {
			s = s.substring(1, s.length() - 1);
			// Replace escape sequences: "\n" becomes a newline, any other escaped character is kept as is.
			int esc_index = -1;
			while (true) {
				// After a replacement the search restarts one past the escape position, which now
				// holds the escaped character, so an escaped backslash is not read again: the
				// quoted text 'a\\b' becomes a\b.
				esc_index = s.indexOf('\\', esc_index + 1);
				if (esc_index == -1) break;
				if (esc_index >= s.length() - 1) { // Ignores a trailing escape character with nothing after it.
					break;
				} else if (s.charAt(esc_index + 1) == 'n') {
					s = s.substring(0, esc_index) + "\n"
						+ s.substring(esc_index + 2);
				} else {
					s = s.substring(0, esc_index)
						+ s.substring(esc_index + 1);
				}
			}
		}
		return s;
	}
}
