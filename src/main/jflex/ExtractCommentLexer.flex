package com.draririo.moca.anttask;

/**
 * Reads the C block comments of a file written in ISO-8859-15, for ExtractHeaderComment.
 * yylex returns 2 for a language tag (@fr, @en: getCurrentLgg gives its letters), 3 for the
 * comment text between tags, 4 for the end of a comment and a negative value at the end of the
 * input. Text outside comments is skipped.
 */
%%

%class ExtractCommentLexer
%public
%int
%unicode

%{
	String _currentLgg = "";

	public ExtractCommentLexer(java.io.InputStream in) {
		this(new java.io.InputStreamReader(in, java.nio.charset.Charset.forName("ISO-8859-15")));
	}

	public String getCurrentLgg() {
		return _currentLgg;
	}
%}

%state COMMENT

%%

<YYINITIAL> {
	"/**/"         { }
	"/*" "*"?      { yybegin(COMMENT); }
	[^]            { }
}

<COMMENT> {
	"*/"           { yybegin(YYINITIAL); return 4; }
	"@" [a-zA-Z]+  { _currentLgg = yytext().substring(1); return 2; }
	[^*@]+         { return 3; }
	[*@]           { return 3; }
}
