/*
 * Declared, together with MocaException, by the stepping methods of MocaSimulator.
 */
package com.draririo.moca;

public class MocaLoopException extends MocaException {

	private final static long serialVersionUID = 1;

	public MocaLoopException() {
		super();
	}

	public MocaLoopException(final String s) {
		super(s);
	}

}
