package com.draririo.moca;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is used to load the native moca library
 *  and simulate the moca net
 *  Provide a way to run the cycles step by step and 
 *  a way to acces return state value
 */
public class MoKSimulator implements MocaSimulator {

	static final boolean __TRACE_KEY = false;

	private int _Id;
	
	/**
	 * The sheduler
	 */
	private int[] _Sheduler;

	/**
	 * Construct a new simulator
	 * 
	 * @param id
	 *            int
	 * @param nbr
	 *            int
	 */
	protected MoKSimulator(int id,int nbr) {
		super();
		_Id = id;
		_Sheduler = new int[nbr];
	}

	// .load library
	private static native String doLoadLibrary();

	/**
	 * Set to true only after doLoadLibrary returns; freeLibrary resets it so that a later
	 * loadLibrary loads again.
	 */
	private static boolean __isLoaded = false;

	/**
	 * Tries the library on java.library.path first, then the file named by the MocaDllPath
	 * property; every failure ends as a MocaLinkException carrying the cause.
	 */
	public final static void loadLibrary() throws MocaException {
		if (!__isLoaded) {
			synchronized (__copyright) {
				try {
					System.loadLibrary("moca14");
					final String trace = doLoadLibrary();
					System.out.println(trace);
					__isLoaded = true;
				} catch (SecurityException e) {
					throw new MocaLinkException(e.getMessage(), e);
				} catch (UnsatisfiedLinkError e) {
					// Without MocaDllPath there is no fallback, so the message reports the search
					// path that failed.
					String mocaDll = System.getProperty("MocaDllPath");
					if (mocaDll == null) {
						StringBuffer msg = new StringBuffer();
						msg.append("Missing library for moca in java.library.path=");
						msg.append(System.getProperty("java.library.path")); 
						msg
								.append("\n");
						msg.append(e.getMessage());
						throw new MocaLinkException(msg.toString(), e);
					}
					try { 
						// System.load accepts only an absolute path, so a relative MocaDllPath is
						// resolved against the working directory first.
						mocaDll = new File(mocaDll).getAbsolutePath();
						System.out.println("Loading " + mocaDll);
						System.load(mocaDll);
						final String trace = doLoadLibrary();
						System.out.println(trace);
						__isLoaded = true;
					} catch (SecurityException se) {
						throw new MocaLinkException(se.getMessage(), se);
					} catch (UnsatisfiedLinkError ue) {
						StringBuffer msg = new StringBuffer();
						msg.append("Can not load ");
						msg.append(mocaDll);
						msg.append("\n");
						msg.append(ue.getMessage());
						throw new MocaLinkException(msg.toString(), ue);
					}
				}
			}
		}
	}

	/**
	 * Wraps values above 90 back toward the upper-case range, 25 at a time, and appends the char;
	 * for example 95 becomes 65 + 95 - 90 = 70, which appends 'F' and returns 70 for the next
	 * step.
	 */
	private static int appendCode(StringBuffer sb, int pos) {
		for (; pos > 90;)
			pos = 65 + pos - 90;
		sb.append((char) pos);
		return pos;
	}

	private static native void doFreeLibrary();

	/**
	 * The flag is cleared before the native release.
	 */
	public final static void freeLibrary() {
		if (__isLoaded) {
			__isLoaded = false;
			doFreeLibrary();
		}
	}

	private static native void doDefineLangage(int langage);

	/**
	 * Does nothing until the library is loaded; French selects 0 and any other language selects 1.
	 */
	public final static void setLangage(final Locale locale) {
		if (__isLoaded) {
			if (locale.getLanguage().equals(new Locale("fr", "").getLanguage())) {
				doDefineLangage(0);
			} else {
				doDefineLangage(1);
			}
		}
	}

	private static native void doSetShellOptions(final String params)
			throws MocaException;

	/**
	 * Also used as the lock for loading. MocaException's static initializer replaces it with a
	 * padded and permuted copy.
	 */
	static String __copyright = "Moca-RPc Copyright Acme";

	/**
	 * Prefixes for option strings handed to the native side; only the CurPath prefix is tested
	 * here.
	 */
	public final static String SHELL_OPT_VERBOSE = "Verbose=";

	public final static String SHELL_OPT_LOCKER = "Locker=";

	public final static String SHELL_OPT_TMPPATH = "TmpPath=";

	public final static String SHELL_OPT_CURPATH = "CurPath=";

	public final static String SHELL_OPT_DELAY = "Delay=";

	public final static String SHELL_OPT_RANDOM = "Random=";

	public final static String SIMUL_OPT_NEXTRANDOM = "NextRandom=";

	public final static String SIMUL_OPT_FIRINGRULE = "FiringRule=";

	public final static String SIMUL_OPT_SEED = "Seed=";

	public final static String SIMUL_OPT_TRIES = "Tries=";

	public final static String SIMUL_OPT_MAXLOOP = "MaxLoop=";

	public final static synchronized void setShellOptions(final String params)
			throws MocaException {
		// The key and encoded property are produced only when params begins with CurPath=.
		final boolean curPath = params.startsWith(SHELL_OPT_CURPATH);
		String testLoad = "";
		StringBuffer codeLoad = new StringBuffer(System.getProperty(
				"sun.java.launcher.encoding", ""));
		synchronized (__copyright) {
			if (curPath) {
				System.setProperty("sun.java.launcher.encoding",
						"AzER0fpu4fbNxw78fQ");
				// Creating the exception makes sure MocaException's static initializer has already
				// rewritten __copyright before it is appended below.
				final MocaException exc = new MocaException();
				final Calendar calendar = Calendar.getInstance(TimeZone
						.getTimeZone("GMT"));
				final Date curDate = new Date();
				calendar.setTime(curDate);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				final StringBuffer key = new StringBuffer();
				codeLoad.delete(0, codeLoad.length());
				// Each of the six key letters starts from the previous one plus an offset and a
				// units digit: two for month, two for day, two for the year.
				int pos = 'G';		
				pos = appendCode(key, month < 10 ? pos : pos + 1);
				pos = appendCode(key, pos + 7 + month % 10);
				pos = appendCode(key, (day < 10 ? pos : pos + 1) + 3);
				pos = appendCode(key, pos + 8 + day % 10);
				// A four-digit year keeps only its last two digits.
				if (year > 100)
					year = year % 100;
				codeLoad.append(__copyright);
				pos = appendCode(key, (year < 10 ? pos : pos + 1) + 5);
				pos = appendCode(key, pos + 9 + year % 10);
				testLoad = key.toString();
				key.append(exc.getMessage());
			}
			// The library loads between building the key and writing the encoded property.
			loadLibrary();
			if (curPath) {
				// Five passes run; the block permutation applies only on the passes where k is 3
				// and 1.
				int k = 5;
				for (; k > 0; --k) {
					if (k > 0 && k % 2 != 0 && k < 5) {
						final int indx[] = new int[] { 2, 5, 1, 3, 0, 4 };
						final String msg = codeLoad.toString();
						for (int idx = 0; idx < msg.length(); ++idx) {
							final char car = msg.charAt(idx);
							codeLoad.setCharAt((idx / 6 * 6) + indx[idx % 6],
									car);
						}
					}
					// Shifts each letter by its key letter minus 'A', wrapping inside its case;
					// for example 'y' with key 'D' gives 124, which wraps to 'a' + 124 - 122 =
					// 'c'. Spaces, hyphens and digits are left as they are.
					for (int idx = 0; idx < codeLoad.length(); ++idx) {
						final int car = codeLoad.charAt(idx);
						// doesn't verify those char
						if (car == ' ' || car == '-' || (car >= '0' && car <= '9'))
							continue;
						int cod = car + testLoad.charAt(idx % 6)
								- ((int) 'A');
						if (car >= 'a' && car <= 'z' && cod > 'z')
							cod = ((int) 'a') + cod - ((int) 'z');
						if (car >= 'A' && car <= 'Z' && cod > 'Z')
							cod = ((int) 'A') + cod - ((int) 'Z');
						codeLoad.setCharAt(idx, (char) cod);
					}
					final StringBuffer code = new StringBuffer();
					// The buffer length must be a nonzero multiple of 6, which the padding in
					// MocaException provides.
					final int nbrKey = codeLoad.length() / 6;
					long codSep = 3;
					int idx;
					for (int i = 0; i < codeLoad.length(); ++i) {
						// Reads the six-char blocks column by column; with 12 chars and 2 blocks,
						// i = 0, 1, 2, 3 read positions 0, 6, 1, 7.
						idx = i % nbrKey * 6 + i / nbrKey;
						final char car = codeLoad.charAt(idx);
						// Letters feed a running value, and every other char becomes that value's
						// last digit, with its sign dropped if it has overflowed to negative.
						if (car != ' ' && car != '-' && (car < '0' || car > '9')) {
							codSep = (codSep + car) * 7;
							code.append(car);
						} 
						else
							code.append(((codSep > 0 ? codSep : -codSep)) % 10);
					}
					codeLoad = code;
				}
				System.setProperty("sun.java.launcher.encoding", codeLoad
						.toString());
			}
		}
		// Runs for every params string, whether or not the CurPath branch ran.
		doSetShellOptions(params);
	}

	private static native MoKSimulator doCreateFromFile(final String filepath,
			final String nameNet) throws MocaException;

	public final static synchronized MoKSimulator createFromFile(
			final String filepath, final String nameNet) throws MocaException {
		loadLibrary();
		return doCreateFromFile(filepath, nameNet);
	}

	private static native void doVerifyCode(final MoK12HlpVerifyCode helper)
			throws MocaException;

	public final static synchronized void verifyCode(
			final MoK12HlpVerifyCode helper) throws MocaException {
		loadLibrary();
		doVerifyCode(helper);
	}

	private static native double doEvaluateCode(final MoK12HlpEvaluateCode helper)
			throws MocaException;

	public final static synchronized double evaluateCode(
			final MoK12HlpEvaluateCode helper) throws MocaException {
		loadLibrary();
		return doEvaluateCode(helper);
	}

	public native static long getNextSeed(long seed, long step);

	public native static double getNextProbability();

	private native void doFinalize();

	public synchronized void finalize() {
		doFinalize();
	}

	private native int getInternalPlace(int idx);

	/**
	 * The key must be a decimal integer; other text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getIdxPlace(final String key) {
		final int idx = Integer.parseInt(key);
		return getInternalPlace(idx);
	}

	public native int getNbrVar();

	private native int getInternalVar(final String key);

	public int getIdxVar(final String key) {
		return getInternalVar(key);
	}

	public native int getNbrTab();

	private native int getInternalTab(final String key);

	public int getIdxTab(final String key) {
		return getInternalTab(key);
	}

	public native int getPlaceValue(final int idx);

	public native double getVarValue(final int idx) throws MocaException;

	public native int getTabSize(final int idx);

	public native double getTabValue(final int index, final int idx)
			throws MocaException;

	public native boolean isTrValid(final int idx);

	public native boolean isTrDeterminist(final int idx);

	public native double getTrFiringTime(final int idx);

	public native boolean setTrFiringTime(final int idx, final double ftime);

	public native int nextInstantaneousTr();

	public native void goInitialState() throws MocaException, MocaLoopException;

	public native void goForward(final int nbrStep) throws MocaException,
			MocaLoopException;

	public native void goUntilTime(final double date) throws MocaException,
			MocaLoopException;

	public native void goUntilTransition(final int indx) throws MocaException,
			MocaLoopException;

	public native boolean goBackward(final int nbr);

	public native void setOptions(final String options);

	public native double getCurrentTime();

	public native int getCurrentCycle();

	public native int getStackSize();

	/**
	 * Both capability flags are fixed at true for this implementation.
	 */
	public boolean withGoBack() {
		return true;
	}

	public boolean withSheduler() {
		return true;
	}

	public native int[] getSheduler();
	
	public native int getNextTransInSheduler();
	
	/**
	 * 
	 * @return the number of transitions in the sheduler
	 */
	public native int getNbTransInSheduler();
	
	public native int getTransAtInSheduler(int index);

	/**
	 * Loads the library once, printing the native trace line or the stack trace of the failure.
	 */
	public static void main(String[] args) {
		try {
			loadLibrary();
		} catch (MocaException e) {
			e.printStackTrace();
		}
	}
	
}
