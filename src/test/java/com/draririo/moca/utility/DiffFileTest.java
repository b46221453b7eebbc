/*
 * Checks the file comparers on small texts written to a temporary folder: the binary comparer, the
 * line comparer with its options, the token comparer with exact or approximate numbers, and the
 * lexer comparer with its quote, tolerance and error-count settings. On a mismatch, check also
 * expects the error buffer to name the line.
 */
package com.draririo.moca.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffFileTest {

	@TempDir
	Path dir;

	int count;

	/**
	 * Each call writes a new file f0, f1, ..., so the two sides of one comparison never share a
	 * file.
	 */
	File file(String text) throws IOException {
		return Files.writeString(dir.resolve("f" + count++), text).toFile();
	}

	/** Compares the two texts; a difference must be reported at the given line. */
	void check(DiffFile diff, boolean same, String in, String out, int line) throws IOException {
		// The error buffer serves as the failure message; when the texts match, the line argument
		// goes unused.
		assertEquals(same, diff.compare(file(in), file(out)), diff.getErrorBuffer());
		if (!same)
			assertTrue(diff.getErrorBuffer().contains("[Line : " + line + "]"), diff.getErrorBuffer());
	}

	@Test
	void binaryTellsTheFirstDifferentByte() throws IOException {
		assertTrue(new DiffBinaryFile().compare(file("abcdef"), file("abcdef")));
		DiffBinaryFile diff = new DiffBinaryFile();
		assertFalse(diff.compare(file("abcdef"), file("abcXef")));
		// The index counts from 0: 'X' is the fourth byte.
		assertEquals("Binary different at index : 3", diff.getErrorBuffer());
		// A file that is a prefix of the other still differs.
		assertFalse(new DiffBinaryFile().compare(file("abc"), file("abcd")));
	}

	@Test
	void lineAppliesItsOptions() throws IOException {
		// Text after '#' is ignored, and different runs of blanks and tabs still match.
		check(new DiffLineFile("#"), true, "a \t b # note\nc\n", "a b # other\nc\n", 0);
		check(new DiffLineFile("#"), false, "a b\nc\n", "a b\nd\n", 2);
		check(new DiffLineFile(), false, "a\n", "a\nb\n", 1);
		check(new DiffLineFile().setCompareNoCase(true), true, "ABC\n", "abc\n", 0);
		// With one header line ignored, "header\nx" matches "x".
		check(new DiffLineFile().setIgnoreHeaderLine(1), true, "header\nx\n", "x\n", 0);
	}

	@Test
	void tokenComparesNumbersExactlyOrApproximately() throws IOException {
		check(new DiffTokenFile(), true, "x = 1.5\n", "x  =  1.50\n", 0);
		check(new DiffTokenFile(), false, "x = 1.5\ny = 2\n", "x = 1.5\ny = 3\n", 2);
		check(new DiffTokenFile(), false, "x = 1.5\n", "z = 1.5\n", 1);
		// In approximate mode, a gap of 6 in the twelfth decimal passes for either sign, but a gap
		// of 10 does not.
		check(new DiffTokenFile(true), true, "1.234567890123\n", "1.234567890129\n", 0);
		check(new DiffTokenFile(true), true, "-1.234567890123\n", "-1.234567890129\n", 0);
		check(new DiffTokenFile(true), false, "-1.234567890113\n", "-1.234567890123\n", 1);
		check(new DiffTokenFile(true), false, "1.234567890113\n", "1.234567890123\n", 1);
	}

	@Test
	void lexerSkipsBlanksAndCommentsWithEitherLexer() throws IOException {
		String in = "s = \"a b\"; // note\nn = 2 /* block */ + 1.5e3\n";
		// Both kinds of comment are dropped, 2 matches 2.0, and 1.5e3 matches 1500.
		check(new DiffLexerFile(false), true, in, "s=\"a b\";\nn = 2.0 + 1500.\n", 0);
		// A string is one token with LexerWithQuote; LexerBasic ignores the blanks inside it.
		check(new DiffLexerFile(false), false, "s = \"a b\"\n", "s = \"a  b\"\n", 1);
		check(new DiffLexerFile(false).setWithQuote(false), true, "s = \"a b\"\n", "s = \"a  b\"\n", 0);
		check(new DiffLexerFile(false).setWithQuote(false), false, "x\ny = .5\n", "x\ny = .6\n", 2);
		// A word more at the end of a line is one mismatch; the next lines still match.
		check(new DiffLexerFile(false).setMinError(1), true, "a\nb c\nd\n", "a x\nb c\nd\n", 0);
	}

	@Test
	void lexerApproximatesAndCountsErrors() throws IOException {
		// With 1e-3, 100.05 passes although it is 0.05 away, which is 5e-4 of the value; the exact
		// lexer refuses it.
		check(new DiffLexerFile(1e-3), true, "v = 100.0\n", "v = 100.05\n", 0);
		check(new DiffLexerFile(false), false, "v = 100.0\n", "v = 100.05\n", 1);
		String in = "a 1\nb 2\nc 3\nd 4\n", out = "a 1\nb 9\nc 9\nd 9\n";
		check(new DiffLexerFile(false).setMinError(3), true, in, out, 0);
		check(new DiffLexerFile(false).setMinError(2), false, in, out, 4);
		DiffLexerFile first = new DiffLexerFile(false).setMaxError(1);
		check(first, false, in, out, 2);
		assertFalse(first.getErrorBuffer().contains("[Line : 3]"));
	}
}
