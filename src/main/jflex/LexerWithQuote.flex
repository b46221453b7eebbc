package com.draririo.moca.utility;

/**
 * Tokens of LexerDiff for DiffLexerFile; a double-quoted string on one line is one token.
 */
%%

%class LexerWithQuote
%public
%implements LexerDiff
%function nextToken
%int
%unicode
%line

%{
	public String getText() {
		return yytext();
	}

	public int getLine() {
		return yyline + 1;
	}
%}

%eofval{
	return ATOK_EOF;
%eofval}

Digits = [0-9]+
Exponent = [eE] [+-]? {Digits}

%%

\r\n | \r | \n                  { return ATOK_EOL; }
[ \t]+                          { return ATOK_BLANK; }
"//" [^\r\n]*                   { return ATOK_COMMENT; }
"/*" ~"*/"                      { return ATOK_COMMENT; }
{Digits}                        { return ATOK_INTEGER; }
({Digits} "." [0-9]* | "." {Digits}) {Exponent}? | {Digits} {Exponent}
                                { return ATOK_FLOAT; }
[a-zA-Z_] [a-zA-Z0-9_]*         { return ATOK_IDENTIFIER; }
\" ([^\"\\\r\n] | \\ [^\r\n])* \"  { return ATOK_STRING; }
[^]                             { return yycharat(0); }
