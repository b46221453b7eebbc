package com.draririo.moca.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sessions on the stand-in command program stubs/moca-shell. */
class MocaConnectTest {

	static final String SHELL = "stubs/moca-shell";

	/**
	 * A program that exits at once with status 1. The child it leaves keeps its output open a
	 * moment, so the exit is known before MocaKonnect's startup reading ends.
	 */
	static String exitsAtOnce(Path dir) throws IOException {
		Path script = Files.writeString(dir.resolve("exits"), "#!/bin/sh\nsleep 0.5 &\nexit 1\n");
		script.toFile().setExecutable(true);
		return script.toString();
	}

	/** A program that shows the prompt and never answers. */
	static String silent(Path dir) throws IOException {
		Path script = Files.writeString(dir.resolve("silent"), "#!/bin/sh\nprintf 'Moca > '\nwhile read -r line; do :; done\n");
		script.toFile().setExecutable(true);
		return script.toString();
	}

	/** The threads of a session end once it has failed or closed. */
	static void ended(Thread... threads) throws InterruptedException {
		for (Thread thread : threads) {
			thread.join(2000);
			assertFalse(thread.isAlive(), thread.getName());
		}
	}

	interface Send {
		boolean sendCommand(String command, Collection<String> result);
	}

	static void session(BooleanSupplier open, Send send, Supplier<Collection<String>> errors,
			BooleanSupplier close) {
		assertTrue(open.getAsBoolean());
		List<String> result = new ArrayList<String>();
		assertTrue(send.sendCommand("echo hello world", result));
		assertEquals(List.of("hello world"), result);

		assertFalse(send.sendCommand("oops", result));
		assertEquals(List.of("Unknown command: oops"), new ArrayList<String>(errors.get()));

		result.clear();
		assertTrue(send.sendCommand("echo again", result));
		assertEquals(List.of("again"), result);
		// The program ends on quit: the end of its output completes the command.
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> send.sendCommand("quit", result)));
		assertTrue(close.getAsBoolean());
	}

	@Test
	void connect(@TempDir Path dir) throws Exception {
		MocaConnect shell = new MocaConnect(SHELL);
		session(shell::openSession, shell::sendCommand, shell::getErrors, shell::closeSession);
		MocaConnect exits = new MocaConnect(exitsAtOnce(dir));
		assertFalse(exits.openSession());
		ended(exits._input, exits._output, exits._error);
		MocaConnect none = new MocaConnect(dir.resolve("none").toString());
		assertFalse(none.openSession());
		assertFalse(none.closeSession());
	}

	@Test
	void qonnect(@TempDir Path dir) throws Exception {
		MocaQonnect shell = new MocaQonnect(SHELL);
		session(shell::openSession, shell::sendCommand, shell::getErrors, shell::closeSession);
		MocaQonnect exits = new MocaQonnect(exitsAtOnce(dir));
		assertFalse(exits.openSession());
		ended(exits._input, exits._output, exits._error);
		MocaQonnect none = new MocaQonnect(dir.resolve("none").toString());
		assertFalse(none.openSession());
		assertFalse(none.closeSession());

		// Closed while a command waits for its answer: the command fails and every thread ends.
		MocaQonnect silent = new MocaQonnect(silent(dir));
		assertTrue(silent.openSession());
		CompletableFuture<Boolean> sent = CompletableFuture
				.supplyAsync(() -> silent.sendCommand("echo x", new ArrayList<String>()));
		Thread.sleep(300);
		assertTrue(silent.closeSession());
		assertFalse(sent.get(2, TimeUnit.SECONDS));
		ended(silent._input, silent._output, silent._error);
	}

	@Test
	void konnect(@TempDir Path dir) throws Exception {
		MocaKonnect shell = new MocaKonnect(SHELL);
		session(shell::openSession, shell::sendCommand, shell::getErrors, shell::closeSession);
		MocaKonnect exits = new MocaKonnect(exitsAtOnce(dir));
		assertFalse(exits.openSession());
		ended(exits._input, exits._output, exits._error);
		MocaKonnect none = new MocaKonnect(dir.resolve("none").toString());
		assertFalse(none.openSession());
		assertFalse(none.closeSession());
	}
}
