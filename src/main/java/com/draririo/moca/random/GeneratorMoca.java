/*
 * Delegates seed stepping and probability draws to MoKSimulator. initialise first selects the
 * simulator's random mode through a shell option built from the lower-cased type name, for example
 * Random=int31.
 */
package com.draririo.moca.random;

import com.draririo.moca.MoKSimulator;
import com.draririo.moca.MocaException;

public class GeneratorMoca implements Generator {

	public enum Type {
		HISTORICAL, INT31, INT48
	};

	
	Type _type ;
	
	public GeneratorMoca( Type type ) {
		_type = type; 
	}
	
	public GeneratorMoca( ) {
		this( Type.INT48 );
	}
	
	@Override
	public void initialise() {
		try {
			MoKSimulator.setShellOptions("Random="+_type.name().toLowerCase());
		} catch (MocaException exc) {
			exc.printStackTrace();
		}
	}
	
	@Override
	public long nextSeed(long seed, int nbr) {
		return MoKSimulator.getNextSeed(seed, nbr);
	}
	
	@Override
	public double nextProba() {
		return MoKSimulator.getNextProbability();
	}

}
