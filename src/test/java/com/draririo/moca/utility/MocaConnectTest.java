package com.draririo.moca.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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
		assertTrue(close.getAsBoolean());
	}

	@Test
	void connect(@TempDir Path dir) throws IOException {
		MocaConnect shell = new MocaConnect(SHELL);
		session(shell::openSession, shell::sendCommand, shell::getErrors, shell::closeSession);
		assertFalse(new MocaConnect(exitsAtOnce(dir)).openSession());
	}

	@Test
	void qonnect() {
		MocaQonnect shell = new MocaQonnect(SHELL);
		session(shell::openSession, shell::sendCommand, shell::getErrors, shell::closeSession);
	}

	@Test
	void konnect(@TempDir Path dir) throws IOException {
		MocaKonnect shell = new MocaKonnect(SHELL);
		session(shell::openSession, shell::sendCommand, shell::getErrors, shell::closeSession);
		assertFalse(new MocaKonnect(exitsAtOnce(dir)).openSession());
	}
}
