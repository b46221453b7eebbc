/*
 * Base for file comparators; mismatch messages from compare pile up in one buffer, which
 * getErrorBuffer returns as text.
 */
package com.draririo.moca.utility;

import java.io.File;
import java.io.IOException;

public abstract class DiffFile
{
	public abstract boolean compare(File input, File output) throws IOException;
	/**
	 * Always returns false, so a caller can end its loop with result = print(...).
	 */
	protected boolean print(int lineNo, String mess)
	{
		StringBuffer sb = new StringBuffer(mess.length() + 16);
		sb.append("[Line : ");
		sb.append(lineNo);
		sb.append("] ");
		sb.append(mess);
		print(sb.toString());
		return false;
	}
	StringBuffer _errorBuffer = new StringBuffer(256);
	protected void print(String mess)
	{
		_errorBuffer.append(mess);
	}
	public String getErrorBuffer()
	{
		return _errorBuffer.toString();
	}
}
