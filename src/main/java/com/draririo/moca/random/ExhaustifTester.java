package com.draririo.moca.random;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Checks that the seeds a generator produces from the initial seed never repeat, over _boucleNbr
 * loops of _lotNbr batches of _lotSize seeds. Each loop sorts its batches and merges them with the
 * sorted seeds of earlier loops, kept in a temporary file. An equal value means a seed came back.
 */
public class ExhaustifTester implements Runnable {

	Generator _generator;
	long _initSeed;
	int _boucleNbr;
	int _lotNbr;
	int _lotSize;

	public ExhaustifTester(Generator generator) {
		super();
		// Valeur par défaut
		_generator = generator;
		_boucleNbr = 10;
		_lotNbr = 10;
		_lotSize = 1000000;
		_initSeed = 1;
	}

	public ExhaustifTester setBoucle(int nbr) {
		_boucleNbr = nbr;
		return this;
	}

	public ExhaustifTester setLotNbr(int nbr) {
		_lotNbr = nbr;
		return this;
	}

	public ExhaustifTester setLotSize(int size) {
		_lotSize = size;
		return this;
	}

	public ExhaustifTester setInitSeed(long seed) {
		_initSeed = seed;
		return this;
	}

	/**
	 * Callbacks run on the thread executing run(), in reverse order of registration.
	 */
	public static interface TraceListener {
		void beginBoucle(int idx);

		void endBoucle(int idx);

		/**
		 * called when a seed is reused
		 * 
		 * @param seed
		 * @param idx  in the sequence
		 */
		void displayReuse(long seed, long idx);

		/**
		 * Ask if you have to stop the seed test.
		 * 
		 * @param idxBoucle Indice of the current boucle
		 * @param percent possible percent on the current boucle
		 * 
		 * @return true if stop is ask
		 */
		boolean stop(int idxBoucle, int percent);
		
		/**
		 * Call when all is done
		 * 
		 * @param result success
		 * @param exc if test failed by exception
		 */
		void finish(boolean result, Exception exc);
	}

	public static class TraceListenerLog implements TraceListener {

		long startTime;

		@Override
		public void beginBoucle(int idx) {
			startTime = System.currentTimeMillis();
		}

		@Override
		public void endBoucle(int idx) {
			System.out.println("End of batch " + idx + " : " + (System.currentTimeMillis() - startTime));
		}

		@Override
		public void displayReuse(long seed, long idx) {
			System.err.println("Conflict for seed=" + seed + " at idx=" + idx);
		}

		@Override
		public void finish(boolean result, Exception exc) {
			if ( exc != null ) {
				System.err.println(exc.getMessage());
			}
		}

		@Override
		public boolean stop(int idxBoucle, int percent) {
			return false;
		}

	}

	List<TraceListener> _listener = new ArrayList<TraceListener>();

	public void addTraceListener(TraceListener listener) {
		if (!_listener.contains(listener)) {
			_listener.add(listener);
		}
	}

	public void removeTraceListener(TraceListener listener) {
		_listener.remove(listener);
	}

	@Override
	public void run() {
		
		try {
			boolean result = launch();
			
			for (int l = _listener.size() - 1; l >= 0; l--) {
				_listener.get(l).finish(result, null);
			}
		} catch (Exception e) {
			for (int l = _listener.size() - 1; l >= 0; l--) {
				_listener.get(l).finish(false, e);
			}
		}
	}

	/**
	 * Ask question to listener. Stop the test if one want.
	 */
	private boolean stop(int idxBoucle, int percent) {
		for (int l = _listener.size() - 1; l >= 0; l--) {
			if (_listener.get(l).stop(idxBoucle, percent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when all loops complete or a listener asks to stop, and false when a repeated
	 * seed is reported.
	 */
	public boolean launch() throws SeedException, IOException {

		Reference ref = new Reference();
		long currentSeed = _initSeed;
		for (int j = 0; j < _boucleNbr; j++) {

			for (int l = _listener.size() - 1; l >= 0; l--) {
				_listener.get(l).beginBoucle(j);
			}

			// On utilise un tableau pour savoir de manière simple si tous les lots sont
			// finis d'étudier et lesquels.
			Lot[] lots = new Lot[_lotNbr];
			for (int k = 0; k < _lotNbr; k++) {
				// The initial index is the position of the batch's first seed in the whole
				// sequence. For example, with 20 batches of 1000 at j=2, k=3, it is (2*20+3)*1000
				// = 43000.
				lots[k] = new Lot(currentSeed, ((long) j * _lotNbr + k) * _lotSize, _lotSize);

				long[] generateSeeds = lots[k]._generateSeeds;

				// Construction du lot
				generateSeeds[0] = currentSeed;
				for (int i = 1; i < _lotSize; i++) {
					currentSeed = _generator.nextSeed(currentSeed, 1);
					generateSeeds[i] = currentSeed;
				}

				// Les lots sont adjacents donc la semence est celle qui suit.
				currentSeed = _generator.nextSeed(currentSeed, 1);

				// Sorting loses the generation order. It is rebuilt from _initialSeed when a
				// conflict is reported.
				Arrays.sort(generateSeeds);

				// Une semence répétée dans le lot se retrouve adjacente après le tri : conflit.
				for (int i = 1; i < _lotSize; i++) {
					if (generateSeeds[i] == generateSeeds[i - 1]) {
						throw new SeedException("Conflit au sein de la boucle " + (j + 1) + "pour seed="
								+ generateSeeds[i]);
					}
				}
			}

			File tmpFile = null;
			DataOutputStream out = null;
			try {
				// On ouvre le flux de lecture
				ref.open();

				// On vérifie les stops, le tout en 100 étapes.
				int outSize = (j + 1) * _lotNbr * _lotSize;
				int outLimit = outSize / 100;
				int outPercent = 0;
				if (stop(j, outPercent)) {
					return true;
				}

				// On ouvre le flux de fichier temporaire.
				tmpFile = File.createTempFile("Seed", "bin");
				tmpFile.deleteOnExit();

				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile), 1024 * 256));

				// Nombre de lots à balayer (réduit après un conflit)
				int lotScrute = _lotNbr;

				// Fusionne les lots avec la référence jusqu'à ce que la référence soit vide
				boolean conflict = false;
				int nbrRead = 0;
				while (ref.hasMoreLong()) {

					long value = ref.nextLong();
					nbrRead++;

					// Recherche de la plus petite graine parmi celle à trier
					long minValue = Long.MAX_VALUE;
					// Writes batch seeds smaller than the reference value, then the value itself.
					// On equality the loop exits without writing either.
					do {
						minValue = Long.MAX_VALUE;
						int minIndex = -1;
						for (int k = 0; k < lotScrute; k++) {
							if (lots[k]._index < _lotSize) {

								// Two batch heads equal to the current minimum mean a repeat
								// inside this loop.
								if (lots[k]._generateSeeds[lots[k]._index] == minValue) {
									// Deux lots de la boucle ont la même semence : conflit.
									throw new SeedException("Conflit au sein de la boucle " + (j + 1) + "pour seed="
											+ minValue);
								} else if (lots[k]._generateSeeds[lots[k]._index] < minValue) {
									minValue = lots[k]._generateSeeds[lots[k]._index];
									minIndex = k;
								}

							}
						}

						// A batch seed equal to a reference seed was already generated in an
						// earlier loop.
						if (minValue == value) {
							// Conflit
							conflict = true;
							lots[minIndex]._conflictSeeds.add(minValue);
							lotScrute = minIndex + 1;

						} else if (minValue < value) {
							// Seed generator is lesser so retenue.
							out.writeLong(minValue);
							outLimit--;
							if (outLimit == 0) {
								if (stop(j, ++outPercent)) {
									return true;
								}
								outLimit = outSize / 100;
							}

							lots[minIndex]._index++;

						} else {
							// La référence est plus petite donc on le garde
							out.writeLong(value);
							outLimit--;
							if (outLimit == 0) {
								if (stop(j, ++outPercent)) {
									return true;
								}
								outLimit = outSize / 100;
							}

						}

					} while (minValue < value);
				}

				// Every value of the reference must have been read, or the temporary file is
				// inconsistent.
				if (nbrRead != ref._size) {
					// Problème : le fichier de référence n'est pas bon.
					throw new SeedException("Probleme de nombre de valeur dans la reference");
				}

				// Y a t-il eu de conflit ?
				if (conflict) {
					// The lowest batch with a conflict holds the earliest repeat in generation
					// order.
					int idxErr = -1;
					for (int k = 0; k < _lotNbr; k++) {
						if (!lots[k]._conflictSeeds.isEmpty()) {
							idxErr = k;
							break;
						}
					}

					if (idxErr == -1) {
						throw new SeedException("Conflit non explicite");
					}

					// retrouve l'indice de premier conflit dans le lot trouvé
					// c'est plus rapide que de balayer toutes les valeurs dans la Hashset.
					long seedErr = lots[idxErr]._initialSeed;
					for (int k = 0; k < _lotSize; k++) {
						if (lots[idxErr]._conflictSeeds.contains(seedErr)) {
							long idx = lots[idxErr]._initialIndex + k;

							for (int l = _listener.size() - 1; l >= 0; l--) {
								_listener.get(l).displayReuse(seedErr, idx);
							}

							// on sort immédiatemment
							return false;
						}
						seedErr = _generator.nextSeed(seedErr, 1);
					}

					// Impossible à ce niveau de l'algo
					throw new SeedException("Conflit non explicite");
				}

				// On écrit les semences restantes des lots.
				while (true) {

					// Recherche de la plus petite graine parmi celle restante
					long minValue = Long.MAX_VALUE;
					int minIndex = -1;
					for (int k = 0; k < _lotNbr; k++) {
						if (lots[k]._index < _lotSize) {

							if (lots[k]._generateSeeds[lots[k]._index] == minValue) {
								// Deux lots de la boucle ont la même semence : conflit.
								throw new SeedException("Conflit au sein de la boucle " + (j + 1) + "pour seed="
										+ minValue);
							}

							else if (lots[k]._generateSeeds[lots[k]._index] < minValue) {
								minValue = lots[k]._generateSeeds[lots[k]._index];
								minIndex = k;
							}
						}
					}

					// On a fini de boucler ?
					if (minValue == Long.MAX_VALUE) {
						break;
					}

					out.writeLong(minValue);
					outLimit--;
					if (outLimit == 0) {
						if (stop(j, ++outPercent)) {
							return true;
						}
						outLimit = outSize / 100;
					}

					lots[minIndex]._index++;

				}

			} finally {
				if (out != null) {
					out.close();
				}

				// on reste toujours dans un block finally ainsi l'erreur de création du fichier est
				// tracée.
				ref.close();
			}

			// Holds the seeds of loops 0 to j, the same count as outSize.
			ref = new Reference(tmpFile, (j + 1) * _lotNbr * _lotSize);

			for (int l = _listener.size() - 1; l >= 0; l--) {
				_listener.get(l).endBoucle(j);
			}

		}

		return true;
	}

	// Flux des semences triées des boucles précédentes.
	private static class Reference {
		File _file;
		int _size;

		DataInputStream _stream;
		int _currentIdx;

		Reference() {
			_size = 0;
		}

		Reference(File file, int size) {
			this._file = file;
			this._size = size;
		}

		void open() throws IOException {
			if (_size > 0) {
				_stream = new DataInputStream(new BufferedInputStream(new FileInputStream(_file)));
			}
			_currentIdx = 0;
		}

		boolean hasMoreLong() {
			return _currentIdx < _size;
		}

		/**
		 * No bound check here; callers test hasMoreLong first.
		 */
		long nextLong() throws IOException {
			_currentIdx++;
			return _stream.readLong();
		}

		public void close() throws IOException {
			if (_size > 0) {
				_stream.close();
				_file.delete();
			}
		}

	}

	/**
	 * One batch: the seeds sorted after generation, the merge position _index, and the seeds also
	 * found in the reference.
	 */
	private static class Lot {
		long _initialSeed;
		long _initialIndex;
		long[] _generateSeeds;
		int _index;
		HashSet<Long> _conflictSeeds;

		Lot(long seed, long index, int size) {
			super();
			_initialSeed = seed;
			_initialIndex = index;
			_generateSeeds = new long[size];
			_index = 0;

			_conflictSeeds = new HashSet<Long>();
		}

	}

	private static class SeedException extends Exception {
		public SeedException(String msg) {
			super(msg);

		}
	}

}
