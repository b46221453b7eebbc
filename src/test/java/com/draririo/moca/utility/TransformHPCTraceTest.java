/*
 * Reads the log resource, writes it as tab-separated tables, and checks the header lines, a
 * dropped entry and the rows of several tables.
 */
package com.draririo.moca.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TransformHPCTraceTest {

	@Test
	void logBecomesTables() throws Exception {
		TransformHPCTrace transform = new TransformHPCTrace();
		transform.read(new InputStreamReader(getClass().getResourceAsStream("/hpc-trace.log"),
				StandardCharsets.UTF_8));
		StringWriter output = new StringWriter();
		transform.write(output);
		String table = output.toString();
		// Lines end in "\r\n", and each row is matched after a "\n", so it must start a line of
		// its own.
		assertTrue(table.startsWith("GRIF\t2024\r\nComputation date\t2024-03-01 10:00:00\r\n"), table);
		assertFalse(table.contains("Not kept"));
		assertTrue(table.contains("\n_\t3000\t2024-03-01 10:02:00\t400\t1500\t900\r\n"), table);
		assertTrue(table.contains("\n1\t3000\t2024-03-01 10:01:00\t500\t1250\t750\r\n"
				+ "2\t1000\t2024-03-01 10:01:30\t250\t500\t125\r\n"), table);
		assertTrue(table.contains("\n1\t1000\t2024-03-01 10:00:05\t250\t12500\r\n"
				+ "2\t2000\t2024-03-01 10:00:06\t500\t20125\r\n"), table);
	}
}
