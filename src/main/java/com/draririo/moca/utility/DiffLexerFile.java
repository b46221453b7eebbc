/*
 * Compares two text files token by token through a LexerDiff on each side, skipping blanks and
 * comments, matching numbers by value and other tokens by text. Errors are counted instead of
 * stopping at the first one, and after a mismatch the rest of that line is dropped on both sides.
 * The scan ends at a shared end of file or when the count reaches the maximum, and the files match
 * when the count is at most the minimum.
 */
package com.draririo.moca.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

public class DiffLexerFile extends DiffFile
{
	boolean _approxNumber = false;
	/**
	 * Relative tolerance, used only when approximate matching is on.
	 */
	double _approxSeuil = 1e-10;
	public DiffLexerFile setApproximate(boolean approx)
	{
		_approxNumber = approx;
		return this;
	}
	public boolean isApproximate()
	{
		return _approxNumber;
	}
	/**
	 * The loop stops once this many errors are counted, so later differences go unreported.
	 */
	int _maxError = 1000;
	public DiffLexerFile setMaxError(int maxError)
	{
		_maxError = maxError;
		return this;
	}
	public int getMaxError()
	{
		return _maxError;
	}
	/**
	 * compare returns true while the error count is at most this value; with 0, any difference
	 * fails.
	 */
	int _minError = 0;
	public DiffLexerFile setMinError(int minError)
	{
		_minError = minError;
		return this;
	}
	public int getMinError()
	{
		return _minError;
	}
	/**
	 * Picks LexerWithQuote over LexerBasic for both files when compare starts.
	 */
	boolean _withQuote = true;
	public DiffLexerFile setWithQuote(boolean withQuote)
	{
		_withQuote = withQuote;
		return this;
	}
	public boolean isWithQuote()
	{
		return _withQuote;
	}
	LexerDiff _tokIn;
	LexerDiff _tokOut;
	public DiffLexerFile(boolean approx)
	{
		_approxNumber = approx;
	}
	/**
	 * Giving a threshold turns approximate matching on.
	 */
	public DiffLexerFile(double approx)
	{
		_approxNumber = true;
		_approxSeuil = approx;
	}
	public boolean compare(File input, File output) throws IOException
	{
		BufferedReader in, out;
		in = new BufferedReader(new FileReader(input));
		out = new BufferedReader(new FileReader(output));
		_tokIn = _withQuote ? new LexerWithQuote(in) : new LexerBasic(in);
		_tokOut = _withQuote ? new LexerWithQuote(out) : new LexerBasic(out);
		int nbrError = 0;
		int oldNbrError = nbrError;
		boolean stop = false;
		int tIn = 0, tOut = 0;
		while (nbrError < _maxError && stop == false)
		{
			// After a mismatch, the rest of the current line is skipped on both sides; a side whose
			// mismatched token already ended the line stays on it, unless the other side is at its
			// end of file. One bad line then counts once, and the files resynchronise at the next
			// line.
			boolean stayIn = oldNbrError != nbrError && tIn == LexerDiff.ATOK_EOL && tOut != LexerDiff.ATOK_EOF;
			boolean stayOut = oldNbrError != nbrError && tOut == LexerDiff.ATOK_EOL && tIn != LexerDiff.ATOK_EOF;
			if (!stayIn)
				tIn = _tokIn.nextToken();
			if (!stayOut)
				tOut = _tokOut.nextToken();
			if (oldNbrError != nbrError)
			{
				while (tIn != LexerDiff.ATOK_EOL && tIn != LexerDiff.ATOK_EOF)
				{
					tIn = _tokIn.nextToken();
				}
				while (tOut != LexerDiff.ATOK_EOL && tOut != LexerDiff.ATOK_EOF)
				{
					tOut = _tokOut.nextToken();
				}
				oldNbrError = nbrError;
			}
			// Blanks and comments never take part in the comparison.
			while (tIn == LexerDiff.ATOK_BLANK || tIn == LexerDiff.ATOK_COMMENT)
			{
				tIn = _tokIn.nextToken();
			}
			while (tOut == LexerDiff.ATOK_BLANK || tOut == LexerDiff.ATOK_COMMENT)
			{
				tOut = _tokOut.nextToken();
			}			
			// An integer facing a float is compared as a float, so 2 and 2.0 match.
			if (tIn == LexerDiff.ATOK_FLOAT && tOut == LexerDiff.ATOK_INTEGER)
				tOut = LexerDiff.ATOK_FLOAT;
			else if (tIn == LexerDiff.ATOK_INTEGER && tOut == LexerDiff.ATOK_FLOAT)
				tIn = LexerDiff.ATOK_FLOAT;
			if (tIn == tOut)
			{
				switch(tIn)
				{
				case LexerDiff.ATOK_EOF:
					stop = true;
					break;
				case LexerDiff.ATOK_BLANK:
				case LexerDiff.ATOK_COMMENT:
				case LexerDiff.ATOK_EOL:
					break;
				case LexerDiff.ATOK_FLOAT:
					try
					{
						double inVal = Double.parseDouble(_tokIn.getText());
						double outVal = Double.parseDouble(_tokOut.getText());
						if (_approxNumber)
						{
							// Relative error against the input value: 100 against 100.000001 gives
							// 1e-8, above the default 1e-10, so it counts as an error. With an
							// input of 0, any nonzero output gives infinity and counts as an
							// error.
							double approx = Math.abs((inVal - outVal) / inVal);
							if (approx > _approxSeuil)
							{
								print(_tokIn.getLine(), "Lexer Diff [Float] : " + _tokIn.getText() + "' != '" + _tokOut.getText() + "'\n");
								nbrError++;
							}
						}
						else if (Double.compare(inVal, outVal) != 0)
						{
							print(_tokIn.getLine(), "Lexer Diff [Float] : " + _tokIn.getText() + "' != '" + _tokOut.getText() + "'\n");
							nbrError++;
						}
					}
					catch (NumberFormatException ex)
					{
						print(_tokIn.getLine(), "NumberFormatException [Float] : " + _tokIn.getText() + "' != '" + _tokOut.getText() + "'\n");
						nbrError++;
					}
					break;
				case LexerDiff.ATOK_INTEGER:
				{
					// BigInteger compares integers of any length without overflow, and 007 equals
					// 7.
					BigInteger inVal = new BigInteger(_tokIn.getText());
					BigInteger outVal = new BigInteger(_tokOut.getText());
					if (!inVal.equals(outVal))
					{
						print(_tokIn.getLine(), "Lexer Diff [Integer] : " + _tokIn.getText() + " != " + _tokOut.getText() + "\n");
						nbrError++;
					}
					break;
				}
				default:
					// Identifiers, strings and any other token kind must match by exact text.
					if (!_tokIn.getText().equals(_tokOut.getText()))
					{
						print(_tokIn.getLine(), "Lexer Diff [Word] : '" + _tokIn.getText() + "' != '" + _tokOut.getText() +"'\n");
						nbrError++;
					}
					break;
				}
			}
			else
			{
				// Different token kinds count as one error; the message names structural tokens
				// and shows the text of the rest.
				StringBuffer sb = new StringBuffer(); 
				sb.append("Lexer Diff [Token] : ");
				switch(tIn)
				{
				case LexerDiff.ATOK_EOF:
					sb.append("EOF");
					break;
				case LexerDiff.ATOK_BLANK:
					sb.append("BLANK");
					break;
				case LexerDiff.ATOK_COMMENT:
					sb.append("COMMENT");
					break;
				case LexerDiff.ATOK_EOL:
					sb.append("EOL");
					break;
				default:
					sb.append(_tokIn.getText());
					break;
				}
				sb.append(" != ");
				switch(tOut)
				{
				case LexerDiff.ATOK_EOF:
					sb.append("EOF");
					break;
				case LexerDiff.ATOK_BLANK:
					sb.append("BLANK");
					break;
				case LexerDiff.ATOK_COMMENT:
					sb.append("COMMENT");
					break;
				case LexerDiff.ATOK_EOL:
					sb.append("EOL");
					break;
				default:
					sb.append(_tokOut.getText());
					break;
				}
				sb.append("\n");
				print(_tokIn.getLine(), sb.toString());
				nbrError++;
			}
		}
		in.close();
		out.close();
		// The result depends only on the count, not on whether the scan reached end of file.
		return nbrError <= _minError;
	}
}
