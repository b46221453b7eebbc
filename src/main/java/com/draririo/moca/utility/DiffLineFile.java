/*
 * Compares two text files line by line after normalising each line with convert, and stops at the
 * first difference or length mismatch, which is logged with the input's line number. Case can be
 * ignored, trailing parts after marker characters cut, blank runs collapsed, and leading lines of
 * the input skipped.
 */
package com.draririo.moca.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

public class DiffLineFile extends DiffFile
{
	boolean _compareNoCase = false;
	public boolean isCompareNoCase()
	{
		return _compareNoCase;
	}
	public DiffLineFile setCompareNoCase(boolean value)
	{
		_compareNoCase = value;
		return this;
	}
	boolean _ignoreBlankChar = false;
	public boolean isIgnoreBlankChar()
	{
		return _ignoreBlankChar;
	}
	public DiffLineFile setIgnoreBlankChar(boolean value)
	{
		_ignoreBlankChar = value;
		return this;
	}
	/**
	 * Each character of this string is a marker; a line is cut at the earliest marker found.
	 */
	String _ignoreAfterChar = "";
	public boolean isIgnoreAfterChar()
	{
		return _ignoreAfterChar.length() > 0;
	}
	public DiffLineFile setIgnoreAfterChar(String str)
	{
		_ignoreAfterChar = str;
		return this;
	}
	/**
	 * Only the input file skips these lines; the output is read from its start.
	 */
	int _ignoreHeaderLine = 0;
	public DiffLineFile setIgnoreHeaderLine(int nbrLine)
	{
		_ignoreHeaderLine = nbrLine;
		return this;
	}
	public DiffLineFile()
	{
	}
	public DiffLineFile(String ignoreAfterChar)
	{
		_ignoreAfterChar = ignoreAfterChar;
		_ignoreBlankChar = true;	
	}
	/**
	 * For example, with markers "#;" and blank collapsing, "a \t b # c" is cut to "a \t b " and
	 * becomes "a b "; a run keeps its first blank, and a trailing blank stays.
	 */
	private String convert(String line)
	{
		// A null line marks end of file and is passed through unchanged.
		if (line == null)
			return line;
		if (isIgnoreAfterChar())
		{
			int end = -1;
			for(int i = 0; i < _ignoreAfterChar.length(); i++)
			{
				int pos = line.indexOf(_ignoreAfterChar.charAt(i));
				if (pos >= 0)
				{
					if (end == -1)
						end = pos;
					else if (pos < end)
						end = pos;
				}
			}
			if (end != -1)
				line = line.substring(0, end);
		}
		if (_ignoreBlankChar)
		{
			StringBuffer sb = new StringBuffer(line.length());
			boolean flag = false;
			char cur;
			for (int i = 0; i < line.length(); i++)
			{
				cur = line.charAt(i);
				if (cur == ' ' || cur == '\t' )
				{
					if (flag)
						continue;
					flag = true;
				}
				else
				{
					flag = false;
				}
				sb.append(cur);
			}
			line = sb.toString();
		}
		return line;
	}
	public boolean compare(File input, File output) throws IOException
	{
		LineNumberReader in;
		BufferedReader out;
		in = new LineNumberReader(new FileReader(input));
		out = new BufferedReader(new FileReader(output));
		boolean result = true;
		// If the input ends inside the header, an EOF message is logged and no lines are compared.
		for (int i = 0; result && i < _ignoreHeaderLine; i++)
		{
			String lineIn = in.readLine();
			if (lineIn == null)
				result = print(in.getLineNumber(), "EOF " + input.getCanonicalPath());
		}
		while (result)
		{
			String lineIn = convert(in.readLine());
			String lineOut = convert(out.readLine());
			// Both files ending together is the only way the loop ends in success.
			if (lineIn == null && lineOut == null)
				break;
			if (lineIn == null)
			{
				result = print(in.getLineNumber(), "EOF " + input.getCanonicalPath());
			}
			else if (lineOut == null)
			{
				result = print(in.getLineNumber(), "EOF " + output.getCanonicalPath());						
			}	
			else if (_compareNoCase)
			{
				if (!lineIn.equalsIgnoreCase(lineOut))
				{
					result = print(in.getLineNumber(), "Line Diff : \n" + lineIn + "\n" + lineOut +"\n");
				}
			}
			else if (!lineIn.equals(lineOut))
			{
				result = print(in.getLineNumber(), "Line Diff : \n" + lineIn + "\n" + lineOut +"\n");
			}
		}
		in.close();
		out.close();
		return result;
	}
}
