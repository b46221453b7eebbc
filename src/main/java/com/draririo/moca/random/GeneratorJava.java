/*
 * Adapts JavaRandom to Generator: nextSeed loads the seed, draws nbr ints and returns the
 * resulting internal seed.
 */
package com.draririo.moca.random;

public class GeneratorJava implements Generator {

	JavaRandom _rnd = new JavaRandom();
	
	public GeneratorJava( ) {}
	
	@Override
	public long nextSeed(long seed, int nbr) {

		_rnd.setSeed(seed);
		while (nbr > 0) {
			_rnd.nextInt();
			
			nbr--;
		}

		return _rnd.getSeed();
	}

	@Override
	public double nextProba() {
		return _rnd.nextDouble();
	}


	@Override
	public void initialise() {
	}

}
