/*
 * Compares two files byte by byte: lengths first, then both are read side by side in 512-byte
 * blocks until the first difference, which is logged through print.
 */
package com.draririo.moca.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DiffBinaryFile extends DiffFile
{

	@Override
	public boolean compare(File input, File output) throws IOException
	{
		// Different lengths fail at once, before either file is opened.
		if (input.length() != output.length())
		{
			print("Size of files is different");
			return false;
		}
		InputStream in = null;
		InputStream out = null;
		byte[] bin = new byte[512];
		byte[] bout = new byte[512];
		boolean result = true;
		int currentLen = 0;
		try
		{
			in = new FileInputStream(input);
			out = new FileInputStream(output);

			int len1;
			do
			{
				len1 = in.read(bin);
				int len2 = out.read(bout);
				// A different read count ends the comparison; the reported range runs from the
				// block start over the input's count.
				if (len1 != len2)
				{
					print("Binary different for index [" + currentLen + ", " + (currentLen + len1) + "]");
					result = false;
					break;
				}
				for(int i = 0; i < len1; i++)
				{
					if (bin[i] != bout[i])
					{
						print("Binary different at index : " + (currentLen + i));
						result = false;
						break;
					}
				}
				currentLen += len1;
				if (result == false)
					break;
			}
			while (len1 > 0);
		}
		finally
		{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		return result;
	}
}
