/*
 * Checks the string helpers by example: defaults for empty input, loose boolean parsing, masking,
 * operator search, identifier stripping, splitting, separator guessing and integer parsing.
 */
package org.evdevia.httputils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class StringToolsTest {

	@Test
	public void checkReplacesAnyEmptySequence() {
		// An empty StringBuffer gets the default just as null does.
		assertEquals("x", StringTools.check(new StringBuffer(), "x"));
		assertEquals("x", StringTools.check(null, "x"));
		assertEquals("a", StringTools.check("a", "x"));
	}

	@Test
	public void booleansAcceptShortForms() {
		assertTrue(StringTools.getBooleanValue("y"));
		// Surrounding spaces are trimmed and case is ignored, so " T " is true; an unknown word
		// such as "maybe" falls back to the given default.
		assertTrue(StringTools.getBooleanValue(" T "));
		assertFalse(StringTools.getBooleanValue("n", true));
		assertFalse(StringTools.getBooleanValue("false", true));
		assertTrue(StringTools.getBooleanValue("maybe", true));
		assertTrue(StringTools.isBoolean("n"));
		assertTrue(StringTools.isBoolean("yes"));
		assertFalse(StringTools.isBoolean("maybe"));
	}

	@Test
	public void masksAllButFirstAndLast() {
		assertEquals("s****t", StringTools.maskPasswordPartially("secret"));
		// "secret" keeps its first and last letter, but all three letters of "abc" are masked.
		assertEquals("***", StringTools.maskPasswordPartially("abc"));
	}

	@Test
	public void findsOperatorPairsOutsideQuotesOrGivesTheLength() {
		assertEquals(3, StringTools.findOperator("ab&", 0, '&', '&'));
		// The pair inside quotes at index 1 is skipped and the one at index 7 found; with no pair,
		// as in "ab&", the length 3 comes back.
		assertEquals(7, StringTools.findOperator("'&&' a && b", 0, '&', '&'));
	}

	@Test
	public void stripsToID() {
		assertEquals("Aepfel", StringTools.stripToID("Äpfel"));
		// The leading digit, the space and the ! are dropped; the next line shows the result cut
		// to 15 characters.
		assertEquals("abc_1", StringTools.stripToID("1 abc_1!"));
		assertEquals("abcdefghijklmno", StringTools.stripToID("abcdefghijklmnopqrstuvwxyz"));
	}

	@Test
	public void splitsOutsideQuotesAndBrackets() {
		// Quotes group "b,c" and are removed; splitExpr keeps parentheses, quotes and brackets
		// whole and returns the spaces as items of their own.
		assertEquals(Arrays.asList("a", "b,c", "d"), StringTools.splitCSVLine("a,\"b,c\",d", ','));
		assertEquals(Arrays.asList("f(a b)", " ", "'c d'", " ", "[e f]"),
				StringTools.splitExpr("f(a b) 'c d' [e f]", 0));
		assertEquals("\"a b\"", StringTools.firstExpr("  \"a b\" c", 0));
	}

	@Test
	public void guessesSeparatorParsesIntegersAndJoins() {
		// Two semicolons against one comma give ';'.
		assertEquals(';', StringTools.guessSepChar("a;b;c,d"));
		assertEquals(7, StringTools.getIntValue("4x", 7));
		assertEquals(-42, StringTools.getIntValue("-42", 7));
		assertEquals("a-b-c", StringTools.join(new Vector<String>(Arrays.asList("a", "b", "c")), "-"));
	}
}
