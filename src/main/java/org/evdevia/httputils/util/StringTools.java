/*
 * Static text helpers for small expression strings, separator-delimited lines and loosely typed
 * values, with no state other than the two whitespace constants. The findOperator scanners walk
 * the text and track single quotes, double quotes, parentheses and square brackets, so a match
 * counts only at the top level. firstExpr, splitExpr, splitCSVLine and lastExpr cut text at the
 * positions those scanners return, and skipWhiteSpace sets where each piece starts. The value
 * readers check the text first and return a caller-chosen default when parsing fails. The
 * remaining methods build strings by joining, masking, trimming quotes or reducing text to an
 * identifier.
 */
package org.evdevia.httputils.util;

import java.util.Enumeration;
import java.util.Vector;

public abstract class StringTools {
	/**
	 * Holds the same four characters as whiteSpaceRegex: space, tab, carriage return and newline.
	 * Callers test membership with indexOf and also pass it to findOperator as a set of stop
	 * characters.
	 */
	public final static String whiteSpaceList = " \011\015\012";
	public final static String whiteSpaceRegex = "[ \\t\\r\\n]";
	
	
	/**
	 * Both null and "" give defaultValue.toString(), so defaultValue must be non-null whenever s
	 * can be null or empty.
	 */
	public static String check(CharSequence s, CharSequence defaultValue) {
		if (s == null)
			return defaultValue.toString();
		if (s.length() == 0) {
			return defaultValue.toString();
		}
		return s.toString();
	}
	
	// Returns the index of the first oc outside of quotes and brackets, or the length if none is found.
	public static int findOperator(CharSequence e, int ldx, char oc) {
		int mr = e.length();
		int rdx = ldx;
		int parenthesisLevel = 0;
		int parenthesis2Level = 0;
		boolean	inSingleQuote = false;
		boolean	inDoubleQuote = false;
		boolean	inQuote = false;
		
		while (rdx < mr) {
			char curChar = e.charAt(rdx);

			// inQuote is set before the current character is handled, so the opening and closing
			// quote characters land in their own cases. Quote and bracket characters never reach
			// the default branch, so an oc equal to one of them is never found. The level counters
			// are plain counters, and any nonzero level blocks a match, including a negative level
			// after an unmatched closer. Example: "a(b,c),d" with ',' skips index 3 inside the
			// parentheses and returns 6.
			inQuote = inSingleQuote || inDoubleQuote;
				
			switch (curChar) {
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				break;
			case '"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
			case '(':
				if (!inQuote)
					parenthesisLevel++;
				break;
			case ')':
				if (!inQuote)
					parenthesisLevel--;
				break;
			case '[':
				if (!inQuote)
					parenthesis2Level++;
				break;
			case ']':
				if (!inQuote)
					parenthesis2Level--;
				break;
			default:
				if (inQuote)
					break;
				if (parenthesisLevel != 0) 
					break;
				if (parenthesis2Level != 0) 
					break;
				if (curChar == oc)
					return rdx;
			}
			rdx++;
		}
		// rdx equals e.length() here, or ldx unchanged when ldx was already at or past the end.
		return rdx;
	}
	
	public static int findOperator(CharSequence e, int ldx, char oc1, char oc2) {
		// The scan stops one character before the end so that charAt(rdx + 1) always stays in
		// bounds. When no pair is found the result is the length.
		int mr = e.length() - 1;
		int rdx = ldx;
		int parenthesisLevel = 0;
		int parenthesis2Level = 0;
		boolean	inSingleQuote = false;
		boolean	inDoubleQuote = false;
		boolean	inQuote = false;
		
		while (rdx < mr) {
			char curChar = e.charAt(rdx);

			inQuote = inSingleQuote || inDoubleQuote;
				
			switch (curChar) {
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				break;
			case '"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
			case '(':
				if (!inQuote)
					parenthesisLevel++;
				break;
			case ')':
				if (!inQuote)
					parenthesisLevel--;
				break;
			case '[':
				if (!inQuote)
					parenthesis2Level++;
				break;
			case ']':
				if (!inQuote)
					parenthesis2Level--;
				break;
			default:
				if (inQuote)
					break;
				if (parenthesisLevel != 0) 
					break;
				if (parenthesis2Level != 0) 
					break;
				// Only oc1 is checked against quote and bracket state. The character after it is
				// compared as it stands, so "a&&b" with '&','&' returns 1.
				if (curChar != oc1)
					break;
				if (e.charAt(rdx + 1) != oc2)
					break;
				return rdx;
			}
			rdx++;
		}
		return e.length();
	}
	
	/**
	 * oc is a set of characters, and the first top-level character that appears anywhere in oc is
	 * returned.
	 */
	public static int findOperator(CharSequence e, int ldx, String oc) {
		int mr = e.length();
		int rdx = ldx;
		int parenthesisLevel = 0;
		int parenthesis2Level = 0;
		boolean	inSingleQuote = false;
		boolean	inDoubleQuote = false;
		boolean	inQuote = false;
		
		while (rdx < mr) {
			char curChar = e.charAt(rdx);

			inQuote = inSingleQuote || inDoubleQuote;
				
			switch (curChar) {
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				break;
			case '"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
			case '(':
				if (!inQuote)
					parenthesisLevel++;
				break;
			case ')':
				if (!inQuote)
					parenthesisLevel--;
				break;
			case '[':
				if (!inQuote)
					parenthesis2Level++;
				break;
			case ']':
				if (!inQuote)
					parenthesis2Level--;
				break;
			default:
				if (inQuote)
					break;
				if (parenthesisLevel != 0) 
					break;
				if (parenthesis2Level != 0) 
					break;
				if (oc.indexOf(curChar) >= 0)
					return rdx;
			}
			rdx++;
		}
		return rdx;
	}
	
	
	/**
	 * Example: "  f(a b) c" from 0 skips to 2, stops at the space at 8 that lies outside the
	 * parentheses, and returns "f(a b)".
	 */
	public static String firstExpr(CharSequence e, int ldx) {
		int L = skipWhiteSpace(e, ldx);
		int R = findOperator(e, L, whiteSpaceList);
		return e.subSequence(L, R).toString();
	}
	
	/**
	 * Unlike the whitespace form, this does not skip leading whitespace. It returns everything
	 * from ldx up to the first top-level lcl or the end.
	 */
	public static String firstExpr(CharSequence e, int ldx, char lcl) {
		int L = ldx;
		int R = findOperator(e, L, lcl);
		return e.subSequence(L, R).toString();
	}
	
	public static boolean getBooleanValue(CharSequence e) {
		return getBooleanValue(e, false);
	}

	/**
	 * After trimming and lowercasing, "1", "t", "true", "y" and "yes" mean true, and "0", "f",
	 * "false", "n" and "no" mean false. Any other text gives defaultValue. isBoolean accepts
	 * exactly these same words.
	 */
	public static boolean getBooleanValue(CharSequence e, boolean defaultValue) {
		if (StringTools.isEmpty(e))
			return defaultValue;
		String s = e.toString().trim().toLowerCase();
		if (s.matches("1|t(rue)?|y(es)?"))
			return true;
		if (s.matches("0|f(alse)?|n(o)?"))
			return false;
		return defaultValue;
	}
	
	/**
	 * Because -1 is the default here, a parsed "-1" cannot be told apart from a failure.
	 */
	public static int getIntValue(CharSequence e) {
		return getIntValue(e, -1);
	}

	/**
	 * A value that is not an integer or is outside the int range gives defaultValue.
	 */
	public static int getIntValue(CharSequence e, int defaultValue) {
		// isInteger rejects "+5", surrounding spaces and decimals before parsing. parseInt can
		// still throw on out-of-range digits such as "3000000000", and that exception is caught.
		if (!isInteger(e))
			return defaultValue;
		try {
			return Integer.parseInt(e.toString());
		} catch (NumberFormatException x) {
			return defaultValue;
		}
	}
	
	public static long getLongValue(CharSequence e) {
		return getLongValue(e, -1L);
	}

	public static long getLongValue(CharSequence e, long defaultValue) {
		if (!isInteger(e))
			return defaultValue;
		try {
			return Long.parseLong(e.toString());
		} catch (NumberFormatException x) {
			return defaultValue;
		}
	}
	
	/**
	 * A zero char counts as no character, so the getString overloads drop zeros and keep the
	 * others in order: getString('a', 0, 'b') gives "ab".
	 */
	public static String getString(char c) {
		if (c == 0) 
			return "";
		char[] ca = new char [1];
		ca[0] = c;
		return new String(ca);
	}
	
	public static String getString(char c1, char c2) {
		if (c1 == 0) 
			return getString(c2);
		if (c2 == 0) 
			return getString(c1);
		char[] ca = new char [2];
		ca[0] = c1;
		ca[1] = c2;
		return new String(ca);
	}
	
	public static String getString(char c1, char c2, char c3) {
		if (c1 == 0) 
			return getString(c2, c3);
		if (c2 == 0) 
			return getString(c1, c3);
		if (c3 == 0) 
			return getString(c1, c2);
		char[] ca = new char [3];
		ca[0] = c1;
		ca[1] = c2;
		ca[2] = c3;
		return new String(ca);
	}
	
	public static char guessSepChar(CharSequence e) {
		return guessSepChar(e, ",;\011");
	}
	
	/**
	 * Each character's index in allowedSeps is shifted by one, so characters that are not
	 * separators (indexOf -1) fall into slot 0, which the max loop skips. The strict > comparison
	 * gives a tie to the separator that comes first in allowedSeps. The result is 0 when no
	 * allowed separator occurs. Example: "a;b;c,d" counts two ';' and one ',' and returns ';'.
	 * trim removes tabs at the ends before counting.
	 */
	public static char guessSepChar(CharSequence e, String allowedSeps) {
		if (isEmpty(e))
			return 0;
		String s = e.toString().trim();
		int al = allowedSeps.length() + 1;
		int[] sepCounters = new int [al];
		char rc = 0;
		int l = s.length();
		for (int i = 0; i < l; i++) {
			sepCounters[allowedSeps.indexOf(s.charAt(i)) + 1]++;
		}
		int max = 0;
		for (int i = 1; i < al; i++) {
			if (sepCounters[i] > max) {
				max = sepCounters[i];
				rc = allowedSeps.charAt(i-1);
			}
		}
		return rc;
	}
	
	public static boolean isBoolean(CharSequence e) {
		if (StringTools.isEmpty(e))
			return false;
		String s = e.toString().trim().toLowerCase();
		if (s.matches("1|t(rue)?|y(es)?"))
			return true;
		if (s.matches("0|f(alse)?|n(o)?"))
			return true;
		return false;
	}
	
	public static  boolean isEmpty(CharSequence e) {
		if (e == null) 
			return true;
		if (e.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * The pattern needs an alphanumeric first character and at least one more from letters,
	 * digits, '_', '@', '.' and '-', so valid lengths run from 2 to 64.
	 */
	public static boolean isID(CharSequence e) {
		if (isEmpty(e))
			return false;
		if (e.length() > 64) 
			return false;
		return e.toString().matches("^[a-zA-Z0-9][a-zA-Z0-9_@\\.-]+$");
	}
	
	public static boolean isInteger(CharSequence e) {
		if (isEmpty(e))
			return false;
		return e.toString().matches("^-?[0-9]+$");
	}
	
	public static String join(Enumeration e) {
		if (e == null)
			return "";
		return join(e, "; ");
	}
	
	/**
	 * A null sep becomes "; ", and an empty enumeration gives "". The separator goes before every
	 * element except the first.
	 */
	public static String join(Enumeration e, CharSequence sep) {
		if (e == null)
			return "";
		if (sep == null)
			sep = "; ";
		boolean first = true;
		String rv = "";
		while (e.hasMoreElements()) {
			if (first)
				first = false;
			else
				rv += sep;
			rv += e.nextElement().toString();
		}
		return rv;
	}
	
	public static String join(Vector v) {
		if (v == null)
			return "";
		return join(v.elements(), "; ");
	}
	
	public static String join(Vector v, CharSequence sep) {
		if (v == null)
			return "";
		return join(v.elements(), sep);
	}
	
	public static String leftWhiteSpace(CharSequence e) {
		return leftWhiteSpace(e, 0);
	}
	
	/**
	 * Returns the run of whitespace starting at ldx, which is empty when the character at ldx is
	 * not whitespace.
	 */
	public static String leftWhiteSpace(CharSequence e, int ldx) {
		int L = e.length();
		int l = ldx;
		while (l < L) {
			if (whiteSpaceList.indexOf(e.charAt(l)) < 0) 
				break;
			l++;
		}
		return e.subSequence(ldx, l).toString();
	}
	
	/**
	 * Shows the password as a sequence of stars, dashes, or whatever maskChar is.
	 * 
	 * Example: Password --> ********
	 *          Foobar   --> ------
	 *          X        --> -
	 */
	public static String maskPassword(CharSequence password, char maskChar) {
		// A null or empty password is returned as an empty string.
		if (isEmpty(password)) return check(password, "");
		String s = "";
		long l = password.length();
		while (l > 0) {
			s += maskChar;
			l--;
		}
		return s;
	}

	public final static String maskPasswordPartially(String password) {
		return maskPasswordPartially(password, '*');
	}
	public final static String maskPasswordPartially(String password, char maskChar) {
		int l = password.length();
		if (l == 0) 
			return "";
		String masked = "";
		for (int i = 0; i < l; i++) {
			masked += maskChar;
		}
		// Passwords of one to three characters are masked in full: "abc" gives "***".
		if (l < 4) 
			return masked;
		// The first and last characters stay visible and the middle is masked: "secret" gives "s****t".
		return "" + password.charAt(0) + masked.substring(1, l-1) + password.charAt(l-1);
	}


	/**
	 * Maps several typographic dash characters to '-', curly and low quotes to '"' or '\'', and
	 * the two euro signs to "EUR". Each replaceAll runs over the whole result of the one before
	 * it.
	 */
	public static String replaceHighCUChars(String u) {
		return u.replaceAll("[‐‑‒–—−]", "-").replaceAll("[“”„‟]", "\"").replaceAll("[‘’‚‛]", "'").replaceAll("[₠€]", "EUR");
	}
	
	/**
	 * Returns the first index at or after ldx that is not whitespace, or the length when only
	 * whitespace remains.
	 */
	public static int skipWhiteSpace(CharSequence e, int ldx) {
		int L = e.length();
		int l = ldx;
		while (l < L) {
			if (whiteSpaceList.indexOf(e.charAt(l)) < 0) 
				break;
			l++;
		}
		return l;
	}
	
	/**
	 * Fields are split at top-level lcl characters, so a separator inside quotes or brackets stays
	 * in its field. trimQuotes then removes one pair of matching outer quotes from each field.
	 */
	public static Vector splitCSVLine(CharSequence e, char lcl) {
		Vector parts = new Vector();
		int l = 0;
		int cClen = e.length();
		int r = findOperator(e, l, lcl);
		
		while (r < cClen) {
			parts.add(trimQuotes(e.subSequence(l, r).toString()));
			l = r+1;
			r = findOperator(e, l, lcl);
		}
		// After the loop r is the length, so this keeps a final empty field: "a,b," gives "a", "b"
		// and "". Empty input gives a single "".
		if (l <= r) {
			parts.add(trimQuotes(e.subSequence(l, r).toString()));
		}
		return parts;
	}
	
	/**
	 * The result alternates tokens with the one whitespace character that ended each token.
	 * Further whitespace is skipped, and trailing whitespace adds no token. Example: "a  b" gives
	 * "a", " ", "b".
	 */
	public static Vector splitExpr(CharSequence e, int ldx) {
		Vector parts = new Vector();
		int l = skipWhiteSpace(e, ldx);
		int cClen = e.length();
		int r = findOperator(e, l, whiteSpaceList);
		
		while (r < cClen) {
			parts.add(e.subSequence(l, r).toString());
			parts.add(e.subSequence(r, r+1).toString());
			l = skipWhiteSpace(e, r+1);
			r = findOperator(e, l, whiteSpaceList);
		}
		if (l < r) 
			parts.add(e.subSequence(l, r).toString());
		return parts;
	}
	
	/**
	 * Separators are dropped, and whitespace is skipped only after each separator. "a, b" with ','
	 * gives "a" and "b". An empty last piece is not added.
	 */
	public static Vector splitExpr(CharSequence e, int ldx, char lcl) {
		Vector parts = new Vector();
		int l = ldx;
		int cClen = e.length();
		int r = findOperator(e, l, lcl);
		
		while (r < cClen) {
			parts.add(e.subSequence(l, r).toString());
			l = skipWhiteSpace(e, r+1);
			r = findOperator(e, l, lcl);
		}
		if (l < r) 
			parts.add(e.subSequence(l, r).toString());
		return parts;
	}
	
	/**
	 * Separators are kept as one-character parts. The last piece is added even when it is empty,
	 * so "a+" with "+" gives "a", "+" and "".
	 */
	public static Vector splitExpr(CharSequence e, int ldx, String lcl) {
		Vector parts = new Vector();
		int l = ldx;
		int cClen = e.length();
		int r = findOperator(e, l, lcl);
		
		while (r < cClen) {
			parts.add(e.subSequence(l, r).toString());
			parts.add(e.subSequence(r, r+1).toString());
			l = skipWhiteSpace(e, r+1);
			r = findOperator(e, l, lcl);
		}
		parts.add(e.subSequence(l, r).toString());
		return parts;
	}
	
	/**
	 * The first loop skips characters until a letter has been appended, so the result always
	 * starts with a letter. The second loop appends letters, digits and '_' until at least 15 have
	 * been collected. The length check runs before each character, so a two-letter replacement at
	 * 14 ends the result at 16.
	 */
	public static String stripToID(CharSequence e) {
		if (isEmpty(e)) 
			return "";
		int l = e.length();
		int i = 0;
		int j = 0;
		String c = "";
		StringBuffer id = new StringBuffer();
		while (i < l) {
			if (j >= 1) 
				break;
			c = String.valueOf(e.charAt(i));
			switch (c.charAt(0)) {
			// A few Latin-1 letters are replaced by two ASCII letters before the pattern test.
			// Example: "3-Ärger" skips '3' and '-', then turns 'Ä' into "Ae" and gives "Aerger".
			case 196: c = "Ae"; break;
			case 214: c = "Oe"; break;
			case 220: c = "Ue"; break;
			case 223: c = "ss"; break;
			case 228: c = "ae"; break;
			case 246: c = "oe"; break;
			case 252: c = "ue"; break;
			default: break;
			}
			if (c.matches("[a-zA-Z]+")) {
				id.append(c);
				j += c.length();
			}
			i++;
		}
		while (i < l) {
			if (j >= 15) 
				break;
			c = String.valueOf(e.charAt(i));
			switch (c.charAt(0)) {
			case 196: c = "Ae"; break;
			case 214: c = "Oe"; break;
			case 220: c = "Ue"; break;
			case 223: c = "ss"; break;
			case 228: c = "ae"; break;
			case 246: c = "oe"; break;
			case 252: c = "ue"; break;
			default: break;
			}
			if (c.matches("[a-zA-Z0-9_]+")) {
				id.append(c);
				j += c.length();
			}
			i++;
		}
		return id.toString();
	}
	
	/**
	 * Removes one outer pair only when both ends are the same quote character. "'x\"" stays
	 * unchanged, and "''" becomes "".
	 */
	public static String trimQuotes(String s) {
		if (isEmpty(s)) 
			return "";
		if (s.length() < 2)
			return s;
		if (s.charAt(0) != s.charAt(s.length()-1)) 
			return s;
		if (s.charAt(0) != '\'' && s.charAt(0) != '"')
			return s;
		return s.substring(1, s.length()-1);
	}

	/**
	 * Needs at least one part. For empty text from ldx the split is empty, and lastElement throws
	 * NoSuchElementException.
	 */
	public static String lastExpr(CharSequence e, int ldx, char lcl) {
		Vector exprs = splitExpr(e, ldx, lcl);
		return (String) exprs.lastElement();
	}

	public static float getFloatValue(CharSequence e) {
		return getFloatValue(e, 0);
	}

	/**
	 * This skips the isInteger check, so parseFloat also accepts decimals, exponents, "NaN",
	 * "Infinity" and surrounding whitespace. Only NumberFormatException is caught.
	 */
	public static float getFloatValue(CharSequence e, float defaultValue) {
		try {
			return Float.parseFloat(e.toString());
		}
		catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}
	
	public static double getDoubleValue(CharSequence e) {
		return getDoubleValue(e, 0);
	}

	/**
	 * Follows the same rules as getFloatValue, but at double precision.
	 */
	public static double getDoubleValue(CharSequence e, double defaultValue) {
		try {
			return Double.parseDouble(e.toString());
		}
		catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}
}
