/*
 * Thrown when the native library cannot be loaded, either because loading is refused or the
 * library file is not found.
 */
package com.draririo.moca;

public class MocaLinkException extends MocaException {

	private final static long serialVersionUID = 1;

	public MocaLinkException() {
		super();
	}

	public MocaLinkException(final String s) {
		super(s);
	}

	public MocaLinkException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
