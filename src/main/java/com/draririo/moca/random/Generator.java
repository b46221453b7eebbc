package com.draririo.moca.random;

public interface Generator {

	public static enum Type {
		Java, MocaHistoric, MocaInt31, MocaInt48
	};

	/**
	 * Doit etre appelé avant la première itération
	 */
	public void initialise();

	/**
	 * 
	 * Retourne la semence qui est à nbr tirage de la semence passé en parametre.
	 * 
	 * @param seed
	 * @param nbr
	 * @return la semence obtenue
	 */
	public long nextSeed(long seed, int nbr);

	/**
	 * Takes no seed; draws from whatever state the implementation holds.
	 */
	public double nextProba();
}
