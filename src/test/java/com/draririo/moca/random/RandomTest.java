/*
 * Checks the random tools against small known cases: GeneratorJava against java.util.Random, the
 * digit-group field, PeriodFinder and ExhaustifTester on CycleGenerator whose period is known, and
 * the points PlotDisplayPanel fills. Listeners record what they are given, so each test reads back
 * the callbacks that happened.
 */
package com.draririo.moca.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class RandomTest {

	/** A generator whose seeds go round 0, 1, ..., period - 1. */
	static class CycleGenerator implements Generator {
		final long _period;

		CycleGenerator(long period) {
			_period = period;
		}

		public void initialise() {
		}

		public long nextSeed(long seed, int nbr) {
			// From seed 3 with period 7, one-step jumps give 4, 5, 6, 0, 1, 2, 3, so the cycle
			// found is 7.
			return (seed + nbr) % _period;
		}

		public double nextProba() {
			return 0;
		}
	}

	@Test
	void javaGeneratorSeedsAgreeWithJavaUtilRandom() {
		GeneratorJava generator = new GeneratorJava();
		long seed = 1234568;
		// A zero-step jump returns the seed itself; the same call is used below to set the
		// generator to a seed.
		assertEquals(seed, generator.nextSeed(seed, 0));
		Random reference = new Random(seed);
		for (int i = 0; i < 5; i++)
			assertEquals(reference.nextDouble(), generator.nextProba());

		long two = generator.nextSeed(seed, 2);
		assertEquals(two, generator.nextSeed(generator.nextSeed(seed, 1), 1));
		// Given back, a seed resumes the sequence where it was taken.
		reference = new Random(seed);
		// Each nextInt advances the reference by one step, like the two steps taken to reach two.
		reference.nextInt();
		reference.nextInt();
		generator.nextSeed(two, 0);
		assertEquals(reference.nextDouble(), generator.nextProba());
	}

	@Test
	void longFieldReadsDigitGroups() {
		JValidLongField field = new JValidLongField(15);
		assertTrue(field.checkValue("100 000 000"));
		assertFalse(field.checkValue("0"));
		assertFalse(field.checkValue("abc"));
		field.setText("100 000 000");
		assertEquals(100000000L, field.getLongValue());
	}

	static class Follow implements PeriodFinder.Follower {
		/**
		 * _max ends the search once the period reaches it; _finish stays -1 until finish is
		 * called.
		 */
		long _max = Long.MAX_VALUE, _finish = -1;

		public boolean stop(long period) {
			return period >= _max;
		}

		public void finish(long period) {
			_finish = period;
		}
	}

	@Test
	void periodFinderFindsTheCycleOrStopsAtTheMaximum() {
		Follow follow = new Follow();
		new PeriodFinder(new CycleGenerator(7), follow).setInitSeed(3).setTraceEach(1).run();
		assertEquals(7, follow._finish);

		follow._max = 5;
		new PeriodFinder(new CycleGenerator(7), follow).setInitSeed(3).setTraceEach(1).run();
		// With a maximum of 5, the search stops and reports 5, not the true period of 7.
		assertEquals(5, follow._finish);
	}

	static class Trace extends ExhaustifTester.TraceListenerLog {
		/**
		 * -1 and null mark callbacks that never came.
		 */
		long _seed = -1, _idx = -1;
		Boolean _result;
		Exception _exc;

		@Override
		public void displayReuse(long seed, long idx) {
			_seed = seed;
			_idx = idx;
		}

		@Override
		public void finish(boolean result, Exception exc) {
			_result = result;
			_exc = exc;
		}
	}

	static Trace runTester(Generator generator, long seed, int loops, int batches, int size) {
		Trace trace = new Trace();
		ExhaustifTester tester = new ExhaustifTester(generator).setBoucle(loops).setLotNbr(batches)
				.setLotSize(size).setInitSeed(seed);
		tester.addTraceListener(trace);
		tester.run();
		return trace;
	}

	@Test
	void exhaustifTesterReportsTheFirstRepeatedSeed() {
		// Seeds 0..5 in the first loop, then 6, 7, 8, 9, 0, 1: seed 0 comes back at index 10.
		Trace trace = runTester(new CycleGenerator(10), 0, 2, 2, 3);
		assertEquals(Boolean.FALSE, trace._result);
		assertEquals(0, trace._seed);
		assertEquals(10, trace._idx);

		// Two batches of one loop holding the same seed end the test with an exception.
		trace = runTester(new CycleGenerator(4), 0, 1, 2, 3);
		assertEquals(Boolean.FALSE, trace._result);
		assertTrue(trace._exc.getMessage().startsWith("Conflit au sein de la boucle 1"));

		// Three loops of 2 × 100 seeds show no repeat, so displayReuse is never called and idx
		// stays -1.
		trace = runTester(new GeneratorJava(), 1234568, 3, 2, 100);
		assertEquals(Boolean.TRUE, trace._result);
		assertEquals(-1, trace._idx);
		assertNull(trace._exc);
	}

	@Test
	void displayFillsPointsInsideTheUnitSquare() {
		PlotDisplayPanel panel = new PlotDisplayPanel();
		Generator generator = GeneratorFactory.create(Generator.Type.Java);
		generator.nextSeed(42, 0);
		panel.fill(500, generator);
		// One x and one y for each of the 500 requested points, all inside [0, 1].
		assertEquals(500, panel._x.length);
		assertEquals(500, panel._y.length);
		for (int i = 0; i < 500; i++)
			assertTrue(panel._x[i] >= 0 && panel._x[i] <= 1 && panel._y[i] >= 0 && panel._y[i] <= 1);
	}
}
