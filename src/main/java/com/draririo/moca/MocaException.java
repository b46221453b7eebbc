/*
 * Signals simulator failures. Loading the class also rewrites MoKSimulator.__copyright: it appends
 * the upper-cased host name, pads to whole six-char blocks and reorders the chars inside each
 * block.
 */
package com.draririo.moca;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class MocaException extends Exception {
	
	private final static long serialVersionUID = 1;

	public MocaException() {
		super();
	}

	public MocaException(final String message) {
		super(message);
	}

	public MocaException(final String message, final Throwable cause) {
		super(message, cause);
	}

	static {
		String msg = "";
		// Host names made only of letters, digits, underscores or hyphens are used; any other
		// name, or a lookup failure, falls back to a fixed suffix.
		final Pattern pattern = Pattern.compile("[a-zA-Z0-9_\\-]+");
		try {
			final StringBuffer buffer = new StringBuffer(MoKSimulator.__copyright
					.length()
					+ 128);
			buffer.append(MoKSimulator.__copyright);
			final String hostName = InetAddress.getLocalHost().getHostName();
			if (pattern.matcher(hostName).matches())
				buffer.append(hostName.toUpperCase());
			else
				buffer.append("Inet93");
			msg = buffer.toString();
		} catch (UnknownHostException e) {
			msg = MoKSimulator.__copyright + "Inet93";
		}
		StringBuffer result = new StringBuffer(((msg.length() / 6) + 1) * 6);
		int codeSize = msg.length();
		result.append(msg);
		// Pads with spaces to a multiple of 6, so 25 chars become 30.
		while ((codeSize % 6) != 0) {
			result.append(' ');
			++codeSize;
		}
		msg = result.toString();
		final int indx[] = new int[] { 2, 5, 1, 3, 0, 4 };
		int idx;
		char car;
		// Reads from the unchanged copy in msg, so each char moves within its own block to offset
		// indx[idx % 6].
		for (idx = 0; idx < msg.length(); ++idx) {
			car = msg.charAt(idx);
			result.setCharAt((idx / 6 * 6) + indx[idx % 6], car);
		}
		MoKSimulator.__copyright = result.toString();
	}
}
