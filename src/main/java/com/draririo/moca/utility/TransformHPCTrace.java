package com.draririo.moca.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to transform a log from mocaHPC into a tabular text to be processed by excel (or R, or ...)
 *
 */
public class TransformHPCTrace {
	
	// Data from the log.

    // Global information contains computation date, number of histories done, ...
    Map<String,String> _global = new LinkedHashMap<String,String>();
	/**
	 * Common fields of a merge or simulation; all durations in subclasses are in milliseconds.
	 */
	class Batch {
		int _id;
		int _size;
		Date _start;
	}
	class Merge extends Batch {
		long _timeLoading; 
		long _timeResultReading; 
		long _timeMerging;
	}
	// Information related to the final merge
	Merge _merge = new Merge();
	// Information related to the partial merges
	List<Merge> _merges = new ArrayList<Merge>();
	class Simul extends Batch {
		long _timePrecompil; 
		long _timeSimul;
	}
	// Information related to the simulations
	List<Simul> _simuls = new ArrayList<Simul>();
	
	// Global keys kept when reading the log.
	static Set<String> __KeyGlobal = new LinkedHashSet<String>(Arrays.asList(
			"GRIF",
			"Moca",
			"Computation date",
			"Number of histories done",
			"History duration (in hours)",
			"Average model loading time (in sec.)",
			"Average model precompilation time (in sec.)",
			"Average simulation time of a story (in sec.)",
			"Average time to load results in merges (in sec.)",
			"Average result merge time (in sec.)"
			));

	/**
	 * Shared by every instance; SimpleDateFormat holds mutable state, so instances must not parse
	 * or format on different threads at once.
	 */
	static DateFormat __DateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");


	/**
	 * Constructor (empty).
	 */
	TransformHPCTrace() {
	}

	/**
	 * Read from a log.
	 * 
	 * @param input source to read from.
	 * @throws IOException
	 * @throws ParseException
	 */
	public void read(Reader input) throws IOException, ParseException {
		enum State { Global, Merge, Simul };
		State state = State.Global;
		// merge currently being read
		Merge curMerge = null;
		// simul corresponding to the current simulation
		Simul curSimul = null;
		String line = null;
		String key, value, ID;
		BufferedReader reader = new BufferedReader(input);
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			if (line.startsWith("-->")) {
				// Assumes the arrow is followed by one separator character; trim() then absorbs
				// any extra spaces.
				key = line.substring(4).trim();
				// Setup for merge.
				if (key.startsWith("Merge")) {
					// Final merge.
					if (key.length() == "Merge".length()) {
						// A header of exactly "Merge" fills the single shared _merge, so a second
						// such section overwrites its fields rather than adding a row.
						curMerge = _merge;
						state = State.Merge;
						continue;
					}
					// Search ID (partial merge).
					ID = key.substring("Merge".length());
					curMerge = new Merge();
					_merges.add(curMerge);
					// The ID must follow the word directly: "Merge12" gives 12, while "Merge 12"
					// makes parseInt throw NumberFormatException out of read().
					curMerge._id = Integer.parseInt(ID);
					state = State.Merge;
					continue;
				}
				// Setup for simulation.
				else if (key.startsWith("Lot")) {
					// Search ID.
					ID = key.substring("Lot".length());
					curSimul = new Simul();
					_simuls.add(curSimul);
					curSimul._id = Integer.parseInt(ID);
					state = State.Simul;
					continue;
				}
				// If none of previous line, then no other state, but global.
				state = State.Global;
				continue;
			}
			// Split at the first colon only, so a value such as "HH:mm:ss" keeps its own colons.
			int pos = line.indexOf(":");
			if (pos == -1) continue;
			key = line.substring(0, pos).trim();
			value = line.substring(pos+1).trim();
			switch (state) {
			case Global:
				// Parameters we're looking for: select only few of them.
				if (__KeyGlobal.contains(key)) {
					// A repeated key keeps its first position in the map but takes the latest
					// value.
					_global.put(key, value);
				}
				break;
			case Merge:
				// Keys are matched by prefix, so any text after these words (a unit, for instance)
				// still matches.
				if (key.startsWith("Number of histories")) {
					// State Merge is only entered after curMerge is set, and State Simul after
					// curSimul, so neither is null here.
					curMerge._size = Integer.parseInt(value);
				}
				else if (key.startsWith("Execution date")) {
					curMerge._start = __DateFormat.parse(value);
				}
				else if (key.startsWith("Model loading time")) {
					// Seconds to whole milliseconds, truncated: "1.2345" gives 1234.
					curMerge._timeLoading = (long)(Double.parseDouble(value)*1000.0);
				}
				else if (key.startsWith("Intermediate results")) {
					curMerge._timeResultReading = (long)(Double.parseDouble(value)*1000.0);
				}
				else if (key.startsWith("Merge of results")) {
					curMerge._timeMerging = (long)(Double.parseDouble(value)*1000.0);
				}
				break;
			case Simul:
				if (key.startsWith("Number of histories")) {
					curSimul._size = Integer.parseInt(value);
				}
				else if (key.startsWith("Execution date")) {
					curSimul._start = __DateFormat.parse(value);
				}
				else if (key.startsWith("Model precompilation")) {
					curSimul._timePrecompil = (long)(Double.parseDouble(value)*1000.0);
				}
				else if (key.startsWith("Batch simulation")) {
					curSimul._timeSimul = (long)(Double.parseDouble(value)*1000.0);
				}
				break;
			}
		}
	}
	/**
	 * Write to a Writer.
	 * @param output
	 * @throws IOException
	 */
	public void write(Writer output) throws IOException, ParseException {		
		for (Map.Entry<String, String> entry : _global.entrySet()) {
			output.write(entry.getKey());
			output.write("\t");
			output.write(entry.getValue());
			output.write("\r\n");
		}
		output.write("\r\n");

		// Output to the stream.
		
		// Text header (column names).
		output.write("MERGE2\tSize\tStart\tLoading\tReading\tMerging\n");
		output.write("_");
		output.write("\t");
		output.write(Integer.toString(_merge._size));
		output.write("\t");
		// Requires a final merge section with an execution date; a null _start makes format()
		// throw. The same holds for every row below.
		output.write(__DateFormat.format(_merge._start));
		output.write("\t");
		output.write(Long.toString(_merge._timeLoading));
		output.write("\t");
		output.write(Long.toString(_merge._timeResultReading));
		output.write("\t");
		output.write(Long.toString(_merge._timeMerging));
		output.write("\r\n");

		output.write("\r\n");

		
		// Text header (column names).
		output.write("MERGE1\tSize\tStart\tLoad\tRead\tMerge\n");

		for (Merge merge :_merges) {
			output.write(Integer.toString(merge._id));
			output.write("\t");
			output.write(Integer.toString(merge._size));
			output.write("\t");
			output.write(__DateFormat.format(merge._start));
			output.write("\t");
			output.write(Long.toString(merge._timeLoading));
			output.write("\t");
			output.write(Long.toString(merge._timeResultReading));
			output.write("\t");
			output.write(Long.toString(merge._timeMerging));
			output.write("\r\n");

		}
		output.write("\r\n");

		// Text header (column names).
		output.write("SIMUL\tSize\tStart\tPrecompil\tSimul\n");

		for (Simul simul :_simuls) {
			output.write(Integer.toString(simul._id));
			output.write("\t");
			output.write(Integer.toString(simul._size));
			output.write("\t");
			output.write(__DateFormat.format(simul._start));
			output.write("\t");
			output.write(Long.toString(simul._timePrecompil));
			output.write("\t");
			output.write(Long.toString(simul._timeSimul));
			output.write("\r\n");
		}
	}

	public static void main(String[] args) {
		// Any other argument count exits without output.
		if (args.length != 1) return;
		TransformHPCTrace transform = new TransformHPCTrace();
		try (FileReader input = new FileReader(args[0])) {
			transform.read(input);
			StringWriter output = new StringWriter();
			transform.write(output);
			System.out.println(output.getBuffer());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

}
