/*
 * Token codes and the lexer contract used by DiffLexerFile: nextToken returns a code, and getText
 * and getLine describe the token just read.
 */
package com.draririo.moca.utility;

import java.io.IOException;

public interface LexerDiff
{
	public static final int ATOK_EOF = -2;
	public static final int ATOK_EOL = -3;
	public static final int ATOK_COMMENT = -4;
	public static final int ATOK_BLANK = -5;
	public static final int ATOK_INTEGER = -6;
	public static final int ATOK_FLOAT = -7;
	public static final int ATOK_STRING = -8;
	public static final int ATOK_IDENTIFIER = -9;
	
	int nextToken() throws IOException;
	String getText();
	int getLine();
}
