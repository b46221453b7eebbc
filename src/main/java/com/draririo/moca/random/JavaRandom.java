package com.draririo.moca.random;

import java.util.Random;

/**
 * The 48-bit linear congruential generator of java.util.Random, with its state kept here so that
 * getSeed can hand it out: given back to setSeed, it resumes the sequence at the same point.
 */
@SuppressWarnings("serial")
public class JavaRandom extends Random {

	private final static long MULTIPLIER = 0x5DEECE66DL;
	private final static long ADDEND = 0xBL;
	private final static long MASK = (1L << 48) - 1;

	// No initialiser: Random's constructor sets it through setSeed before this class's fields
	// would be initialised.
	private long _state;

	/**
	 * Same scrambling as java.util.Random, so the numbers drawn match new Random(seed).
	 */
	@Override
	public synchronized void setSeed(long seed) {
		_state = (seed ^ MULTIPLIER) & MASK;
	}

	public synchronized long getSeed() {
		return _state ^ MULTIPLIER;
	}

	@Override
	protected synchronized int next(int bits) {
		_state = (_state * MULTIPLIER + ADDEND) & MASK;
		return (int) (_state >>> (48 - bits));
	}
}
