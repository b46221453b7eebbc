/*
 * Runs MoKSimulator on three nets written once into a shared temporary file: a fixed-delay net
 * stepped forward and back, a net with a bad line, and a net with exponential delays. It also
 * checks seed jumps and draws for each GeneratorMoca type, and syntax checking and evaluation
 * through a MoK12HelpVerifySyntax helper.
 */
package com.draririo.moca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.draririo.moca.random.GeneratorMoca;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MoKSimulatorTest {

	@TempDir
	static Path dir;

	static String net;

	@BeforeAll
	static void load() throws MocaException, IOException {
		MoKSimulator.loadLibrary();
		// A token goes from place 1 to 2 (go, delay 1) and back (back, delay 2), counting laps in 3.
		// In rates, a token waits an exponential delay again and again.
		net = Files.writeString(dir.resolve("lap.net"), String.join("\n", "net lap", "place 1 1",
				"place 2 0", "place 3 0", "tr go 1 1 -> 2", "tr back 2 2 -> 1 3", "net broken",
				"place 1 1", "tr bad 1 1 -> 9", "net rates", "place 1 1", "tab rates 0.1 0.2 0.3",
				"tr wait exp:1.5 1 -> 1", "")).toString();
	}

	/**
	 * Gives the marking of places 1, 2 and 3 as "p1 p2 p3", looking up each index by name before
	 * reading its value.
	 */
	static String marking(MoKSimulator sim) {
		return sim.getPlaceValue(sim.getIdxPlace("1")) + " " + sim.getPlaceValue(sim.getIdxPlace("2"))
				+ " " + sim.getPlaceValue(sim.getIdxPlace("3"));
	}

	@Test
	void netStepsForwardUntilTimeUntilTransitionAndBack() throws MocaException {
		MoKSimulator sim = MoKSimulator.createFromFile(net, "lap");
		sim.goInitialState();
		sim.goForward(1);
		assertEquals("0 1 0", marking(sim));
		assertEquals(1.0, sim.getCurrentTime());

		// Go fired at 1, back fires at 3 (1 + 2) giving "1 0 1", and go fires again at 4 giving "0
		// 1 1"; the next back is due at 6, after 5, so three firings are done when time stops.
		sim.goUntilTime(5);
		assertEquals("0 1 1", marking(sim));
		assertEquals(5.0, sim.getCurrentTime());
		assertEquals(3, sim.getCurrentCycle());
		// Only back (index 1) is scheduled, due at 6 = 4 + 2; moving it to 4.0, before the current
		// time 5.0, is refused.
		assertEquals(1, sim.getNbTransInSheduler());
		assertEquals(1, sim.getNextTransInSheduler());
		assertEquals(1, sim.getSheduler()[0]);
		assertEquals(6.0, sim.getTrFiringTime(1));
		assertFalse(sim.setTrFiringTime(1, 4.0));

		// Back fires at 6 giving "1 0 2", then go at 7, which makes cycles 4 and 5.
		sim.goUntilTransition(0);
		assertEquals("0 1 2", marking(sim));
		assertEquals(7.0, sim.getCurrentTime());
		// Not back in time: nothing changes.
		assertThrows(MocaException.class, () -> sim.goUntilTime(3));
		assertEquals(7.0, sim.getCurrentTime());
		assertEquals(5, sim.getCurrentCycle());

		// Six steps is more than the five cycles done and is refused; two steps undo cycles 5 and
		// 4, which returns to time 5.
		assertFalse(sim.goBackward(6));
		assertTrue(sim.goBackward(2));
		assertEquals("0 1 1", marking(sim));
		assertEquals(5.0, sim.getCurrentTime());
		assertEquals(3, sim.getStackSize());
	}

	@Test
	@Order(1) // first, while the generator is still in the state the library starts with
	void numbersReadExactlyAndExponentialDelaysDrawnWithNoSeed() throws MocaException {
		MoKSimulator.setShellOptions("Random=int31");
		MoKSimulator sim = MoKSimulator.createFromFile(net, "rates");
		// Index 2 is the third entry of "tab rates 0.1 0.2 0.3"; exact equality needs the text to
		// read as the same double as the literal 0.3.
		assertEquals(0.3, sim.getTabValue(2, sim.getIdxTab("rates")));
		sim.goInitialState();
		sim.goForward(2);
		// After two firings, the next one lies strictly after the current time, so the drawn delay
		// was positive.
		assertTrue(sim.getTrFiringTime(0) > sim.getCurrentTime());
	}

	@Test
	void unknownNetOrBadLineIsRefused() {
		MocaException unknown = assertThrows(MocaException.class, () -> MoKSimulator.createFromFile(net, "nope"));
		assertTrue(unknown.getMessage().contains("nope"));
		MocaException bad = assertThrows(MocaException.class, () -> MoKSimulator.createFromFile(net, "broken"));
		assertTrue(bad.getMessage().endsWith("line 9"), bad.getMessage());
	}

	@Test
	void mocaGeneratorsComposeSeedsAndDrawInTheUnitInterval() {
		Set<Long> firstSeeds = new HashSet<Long>();
		for (GeneratorMoca.Type type : GeneratorMoca.Type.values()) {
			GeneratorMoca generator = new GeneratorMoca(type);
			generator.initialise();
			long seed = 1234568;
			// Jumping two steps at once must give the same seed as two one-step jumps.
			assertEquals(generator.nextSeed(seed, 2), generator.nextSeed(generator.nextSeed(seed, 1), 1));
			firstSeeds.add(generator.nextSeed(seed, 1));
			for (int i = 0; i < 1000; i++) {
				double proba = generator.nextProba();
				assertTrue(proba >= 0 && proba < 1, type.name());
			}
		}
		// Each type draws from its own generator.
		assertEquals(3, firstSeeds.size());
	}

	/**
	 * Returns a helper whose findVariable knows only x, as "3", and gives null for any other name.
	 */
	static MoK12HelpVerifySyntax code(String text) {
		MoK12HelpVerifySyntax helper = new MoK12HelpVerifySyntax() {
			@Override
			public String findVariable(String name) {
				return name.equals("x") ? "3" : null;
			}
		};
		helper.setCode(text);
		return helper;
	}

	@Test
	void verifyCodeChecksTheSyntax() throws MocaException {
		MoK12HelpVerifySyntax helper = new MoK12HelpVerifySyntax();
		helper.setCode("a + 2*(b - 1); -c / 4");
		MoKSimulator.verifyCode(helper);
		// One expression expected, a list given.
		helper.setTarget(MoK12HlpVerifyCode.TargetExpr);
		assertThrows(MocaException.class, () -> MoKSimulator.verifyCode(helper));
		helper.setCode("2*(a+");
		MocaException bad = assertThrows(MocaException.class, () -> MoKSimulator.verifyCode(helper));
		assertTrue(bad.getMessage().contains("2*(a+"));
	}

	@Test
	void evaluateCodeResolvesNamesThroughTheHelper() throws MocaException {
		// With x read as 3, 2*3+1 gives 7.0; the helper does not know y, and the message names it.
		assertEquals(7.0, MoKSimulator.evaluateCode(code("2*x+1")));
		MocaException unknown = assertThrows(MocaException.class, () -> MoKSimulator.evaluateCode(code("2*y+1")));
		assertTrue(unknown.getMessage().contains("y"));
	}
}
