/*
 * Maps a Generator.Type to an implementation: Java gives a GeneratorJava, and the two named Moca
 * types give a GeneratorMoca in the matching mode. main prints seed sequences for the Java and
 * MocaInt48 generators, stepping by 1, by growing counts and by one million.
 */
package com.draririo.moca.random;

public class GeneratorFactory {

	public static Generator create(Generator.Type type) {
		
		switch (type) {
		case Java: {
			return new GeneratorJava();
		}
		case MocaInt31: {
			return new GeneratorMoca(GeneratorMoca.Type.INT31);
		}
		case MocaHistoric: {
			return new GeneratorMoca(GeneratorMoca.Type.HISTORICAL);
		}
		}

		// MocaInt48 has no case of its own, so it reaches this default and gets the INT48 mode.
		return new GeneratorMoca(GeneratorMoca.Type.INT48);

	}

	public static void main(String[] args) {

		System.out.println(Generator.Type.Java);

		Generator generator = GeneratorFactory.create(Generator.Type.Java);
		generator.initialise();

		long seed = 1234568;
		for (int i = 0; i < 10; i++) {

			System.out.println(seed);
			seed = generator.nextSeed(seed, 1);
		}
		for (int i = 0; i < 10; i++) {

			System.out.println(seed);
			seed = generator.nextSeed(seed, (i + 1) * 100);
		}
		System.out.println(seed);
		seed = generator.nextSeed(seed, 1000000);
		System.out.println(seed);

		System.out.println();

		System.out.println(Generator.Type.MocaInt48);

		generator = GeneratorFactory.create(Generator.Type.MocaInt48);
		generator.initialise();

		seed = 1234568;
		for (int i = 0; i < 10; i++) {

			System.out.println(seed);
			seed = generator.nextSeed(seed, 1);
		}
		for (int i = 0; i < 10; i++) {

			System.out.println(seed);
			seed = generator.nextSeed(seed, (i + 1) * 100);
		}
		System.out.println(seed);
		seed = generator.nextSeed(seed, 1000000);
		System.out.println(seed);
	}
}
