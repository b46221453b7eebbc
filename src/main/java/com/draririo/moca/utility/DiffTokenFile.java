/*
 * Compares two text files through java.io.StreamTokenizer with its default syntax, token by token,
 * and stops at the first difference, logging it with the input's line number. Words must match
 * exactly and numbers are compared as doubles, exactly or approximately, while other tokens are
 * matched by type.
 */
package com.draririo.moca.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

public class DiffTokenFile extends DiffFile
{
	StreamTokenizer _tokIn;
	StreamTokenizer _tokOut;
	boolean _approxNumber;
	/**
	 * The tokenizers are created by each compare call, so these return null before the first call
	 * and those of the last call after it.
	 */
	public StreamTokenizer getInTokenizer()
	{
		return _tokIn;
	}
	public StreamTokenizer getOutTokenizer()
	{
		return _tokOut;
	}
	public DiffTokenFile()
	{
		this(false);
	}
	public DiffTokenFile(boolean approx)
	{
		_approxNumber = approx;
	}
	
	@Override
	public boolean compare(File input, File output) throws IOException
	{
		BufferedReader in;
		BufferedReader out;
		in = new BufferedReader(new FileReader(input));
		out = new BufferedReader(new FileReader(output));
		_tokIn = new StreamTokenizer(in);
		_tokOut = new StreamTokenizer(out);
		boolean result = true;
		while (result)
		{
			// With the default syntax, end of line is not a token, so lines are compared only
			// through their tokens.
			int tIn = _tokIn.nextToken();
			int tOut = _tokOut.nextToken();
			if (tIn != tOut)
			{
				StringBuffer sb = new StringBuffer(); 
				sb.append("Token Diff [Token] : ");
				switch(tIn)
				{
				case StreamTokenizer.TT_NUMBER:
					sb.append(_tokIn.nval);
					break;
				case StreamTokenizer.TT_WORD:
					sb.append(_tokIn.sval);
					break;
				case StreamTokenizer.TT_EOL:
					sb.append("EOL");
					break;
				case StreamTokenizer.TT_EOF:
					sb.append("EOF");
					break;
				default:
					sb.append("'");
					sb.append((char) tIn);
					sb.append("'");
					break;
				}
				sb.append(" != ");
				switch(tOut)
				{
				case StreamTokenizer.TT_NUMBER:
					sb.append(_tokOut.nval);
					break;
				case StreamTokenizer.TT_WORD:
					sb.append(_tokOut.sval);
					break;
				case StreamTokenizer.TT_EOL:
					sb.append("EOL");
					break;
				case StreamTokenizer.TT_EOF:
					sb.append("EOF");
					break;
				default:
					sb.append("'");
					sb.append((char) tOut);
					sb.append("'");
					break;
				}
				result = print(_tokIn.lineno(), sb.toString());
			}
			else
			{
				// Equal types at end of file end the loop with the result still true.
				if (tIn == StreamTokenizer.TT_EOF)
					break;
				// Ordinary characters carry their own code as type, so equal types already mean
				// equal characters.
				if (tIn == StreamTokenizer.TT_WORD)
				{
					if (!_tokIn.sval.equals(_tokOut.sval))
					{
						result = print(_tokIn.lineno(), "Token Diff [Word] : '" + _tokIn.sval + "' != '" + _tokOut.sval +"'\n");
					}
				}
				else if (tIn == StreamTokenizer.TT_NUMBER)
				{
					if (_approxNumber)
					{
						// An approximate match keeps the sign, the first 11 decimals of the
						// mantissa and the exponent, and ignores the 12th decimal. For example,
						// 1.234567890123e+00 matches 1.234567890129e+00. A minus sign shifts the
						// offsets by one.
						String inNbr = String.format("%1.12e", _tokIn.nval); 
						String outNbr = String.format("%1.12e", _tokOut.nval);
						int sign = outNbr.startsWith("-") ? 1 : 0;
						if (inNbr.startsWith(outNbr.substring(0,13 + sign)) && inNbr.endsWith(outNbr.substring(14 + sign)))
							continue;
						result = print(_tokIn.lineno(), "Token Diff [Number] : " + _tokIn.nval + " != " + _tokOut.nval + "\n");
					}
					else if (Double.compare(_tokIn.nval, _tokOut.nval) != 0)
					{
						// Double.compare tells 0.0 from -0.0 and treats NaN as equal to itself.
						result = print(_tokIn.lineno(), "Token Diff [Number] : " + _tokIn.nval + " != " + _tokOut.nval + "\n");
					}
				}
			}
		}
		in.close();
		out.close();
		return result;
	}
}
