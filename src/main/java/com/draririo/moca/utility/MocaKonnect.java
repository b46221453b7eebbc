/*
 * Drives an interactive child process as a command session, with one thread writing each command
 * to its stdin and echoing it to stdout, one reading stdout up to a line that is just the prompt,
 * and one collecting stderr. The caller and the three threads pass control through one
 * synchronized state field with wait/notifyAll on this object, and each command moves it through
 * WRITER, READER, PURGE and WAIT. openSession must come first and consumes the start-up text up to
 * the first prompt, sendCommand then repeats, and closeSession sets the final STOP state, joins
 * the threads and destroys the process.
 */
package com.draririo.moca.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MocaKonnect {

	private final static boolean TRACE = false;

	/**
	 * Holds the latest failure from any thread or from starting the process; once it is set,
	 * waiters stop waiting for a state that is not current.
	 */
	Throwable _exception;

	/**
	 * Keeps only the newest exception, printing the replaced one to stderr, and wakes every thread
	 * in waitForState so it sees the failure.
	 */
	private synchronized void catchException(Throwable exc) {
		if (_exception != null) {
			System.err.println("Previous exception not clear : ");
			_exception.printStackTrace();
		}
		_exception = exc;
		notifyAll();
	}

	public synchronized Throwable getException() {
		return _exception;
	}

	/**
	 * Carries the child's exit code as its message when the child has ended by the end of
	 * openSession, e.g. code 2 gives "2".
	 */
	class MocaConnectException extends Exception {

		private static final long serialVersionUID = 665254016866681958L;

		public MocaConnectException(int code) {
            super("" + code);
        }

    }

	/**
	 * One value shared by the caller and the three threads; each thread sleeps until the value
	 * that gives it its turn.
	 */
	enum MocaState {NONE, 	// not launch
					WRITER, // input ready
					READER,	// new prompt ready
                    PURGE,  // end received
					WAIT, 	// end received and stderr purged
					STOP	// stop input/output/error and session
					};

	
	/**
	 * Writes one command per WRITER turn to the child's stdin, then sets READER so both readers
	 * take the reply.
	 */
	class MocaInput extends Thread {
		
		OutputStreamWriter _inputWriter;
		
		String _cmd;
		
		MocaInput(OutputStream output) {
			super("MocaKonnect-Input");
			
			_inputWriter = new OutputStreamWriter(output);
		}

		
		/**
		 * Must be set before the state becomes WRITER, because run reads the field as soon as it
		 * wakes.
		 */
		public void setCommand(String value) {
			_cmd = value;
		}
		
		public void run() {
			try {
				while (!waitForState(MocaState.WRITER)) {
					// Each command is also echoed to this process's standard output before it is
					// sent.
					System.out.println(_cmd);
					_inputWriter.write(_cmd + "\n");
					_inputWriter.flush();

                    // Cleared after sending, so closeSession's report of the last command shows
                    // null unless the thread is stuck before this point.
                    _cmd = null;

                    Thread.sleep(0);
					
					setState(MocaState.READER);
                }
            } catch (IOException ioe) {
                catchException(ioe);
            } catch (InterruptedException e) {
                catchException(e);
            }

            // Closed only on a requested stop; when an exception ended the loop the writer is left
            // open.
            if (isState(MocaState.STOP)) {
				try {
					_inputWriter.close();
                } catch (IOException ioe) {
					
                }
			}
		}
	}

	/**
	 * Reads the child's stdout for each READER turn until a bare prompt line, storing the other
	 * lines in the caller's collection, then sets PURGE.
	 */
	class MocaOutput extends Thread {
		
		InputStreamReader _outputReader;
        /**
         * Receives output lines, or is null to discard them, as during openSession's start-up
         * read.
         */
        Collection<String> _results;
        Pattern _promptPattern;

		MocaOutput(InputStream input) {
			super("MocaKonnect-Output");
			
			_outputReader = new InputStreamReader(input);
            _results = null;
		}

        void setMemoriseResult(Collection<String> results) {
            _results = results;
        }

        /**
         * The prompt is compiled as a regular expression, so characters such as '.', '*' or '$'
         * keep their regex meaning; group 1 is the text after the prompt.
         */
        void definePrompt(String value) {
            _promptPattern = Pattern.compile("^" + value + "(.*)");
        }

        /**
         * Returns one line without its terminator, or the unterminated text when nothing more is
         * ready and it matches the prompt, which is how a prompt printed without a newline is
         * found. STOP is checked only before each character, and read() blocks until the child
         * writes or its output ends.
         */
        String readInputLine() {
            int stop = 0;
            StringBuffer buffer = new StringBuffer();
            int c;

            try {
                while (stop == 0) {
                    if (isState(MocaState.STOP)) {
                        stop = 2;
                        break;
                    }

                    // not locking
                    if (!_outputReader.ready()) {
                        String line = buffer.toString();
                        // With the default prompt, a buffered "Moca > " ends the line here, while
                        // a partial "Moca" falls through to a blocking read for the rest.
                        if (_promptPattern.matcher(line).matches())
                            stop = 1;
                    }

                    if (stop == 0) {
                        c = _outputReader.read();

                        switch (c) {
                            case -1:
                                stop = 2;
                                break;
                            case '\r':
                                // The character after '\r' is read and dropped whatever it is, so
                                // "\r\n" counts as one line end.
                                c = _outputReader.read();
                                // pad down no break !!!
                            case '\n':
                                stop = 1;
                                break;
                            default:
                                buffer.append((char)c);
                                break;
                        }
                    }
                }
            } catch (IOException ioe) {
                catchException(ioe);
            }

            // Null only when end of stream or STOP comes before any character; an unterminated
            // last fragment is still returned.
            if ((stop == 2) && ((buffer.length() == 0)))
                return null;
            else
                return buffer.toString();
        }

        /*
            Proceed input
            Return int : 0 = stopped, 1 = not completed, 2 = completed
         */ 
        int readInput() {
            // A line such as "Moca > done" stores "done" and reading goes on; only a bare prompt
            // ends the reply with 2, and a null line ends it with 0.
            String line;
            int status = 1;

            Matcher matcher;
            String addPrompt;

            while (status == 1)        {
                line = readInputLine();

                if (line == null) {
                    // reading error
                    status =  0;

                } else if ((matcher = _promptPattern.matcher(line)).matches()) {
                    addPrompt = matcher.group(1);

                    if (addPrompt.length() == 0) {
                        status = 2;
                    } else {
                        if (_results != null)
                            _results.add(addPrompt);
                    }

                } else {
                    // append line
                    if (_results != null) {
                        _results.add(line);
                    }
                }
            }

            return status;
        }

		public void run() {
			// Each READER turn reads one whole reply; PURGE then lets the error thread drain
			// stderr and release the caller.
			while (!waitForState(MocaState.READER)) {
                readInput();

                setState(MocaState.PURGE);
			}

			if (isState(MocaState.STOP)) {
				try {
					_outputReader.close();
                }
				catch (IOException ioe) {
					
                }
			}
		}

	}
    
	/**
	 * Collects stderr lines while stdout is read, drains what is still ready once PURGE is set,
	 * then sets WAIT to end the caller's wait.
	 */
	class MocaError extends Thread {
		
		InputStreamReader _errorReader;
        /**
         * openSession sets this to a synchronized list because this thread adds lines while the
         * caller reads them.
         */
        Collection<String> _results;

		MocaError(InputStream error) {
			super("MocaKonnect-Error");
			
			_errorReader = new InputStreamReader(error);
            _results = null;
		}

        void setMemoriseResult(Collection<String> results) {
            _results = results;
        }

        void clear() {
            if (_results != null)
                _results.clear();
        }

        /**
         * True when stderr gave at least one non-empty line since the last clear, which
         * sendCommand does before each command.
         */
        boolean hasErrors() {
            if (_results != null)
                return !_results.isEmpty();
            else
                return false;
        }

        /**
         * Returns the list itself, so the next sendCommand empties it.
         */
        Collection<String> getErrors() {
            return _results;
        }

        /**
         * Reads only what is ready now, so a line whose rest has not arrived is cut and its rest
         * comes back as a later line. End of stream returns the text read so far, possibly empty.
         */
        String readErrorLine() {
            int stop = 0;
            StringBuffer buffer = new StringBuffer();
            int c;

            try {
                while (stop == 0) {
                    if (isState(MocaState.STOP) || !_errorReader.ready()) {
                        stop = 1;

                    } else if (stop == 0) {
                        c = _errorReader.read();

                        switch (c) {
                            case -1:
                                stop = 2;
                                break;
                            case '\r':
                                // The character after '\r' is taken only if it is already
                                // available.
                                if (_errorReader.ready())
                                    c = _errorReader.read();
                                // pad down no break !!!
                            case '\n':
                                stop = 1;
                                break;
                            default:
                                buffer.append((char)c);
                                break;
                        }
                    }
                }
            } catch (IOException ioe) {
                catchException(ioe);
            }
            
            return buffer.toString();
        }

        /**
         * Runs until STOP or until the PURGE branch has read what is ready; stderr arriving after
         * that drain is read in the next READER turn and counts toward the next command.
         */
        void readError() {
            String line;

            try {
                boolean stop = false;
                
                while (!stop) {
                    if (isState(MocaState.STOP)) {
                        // abort
                        stop = true;

                    } else if (isState(MocaState.READER)) {
                        // Empty lines are dropped, during READER and during PURGE.
                        if (_errorReader.ready()) {
                            line = readErrorLine();

                            if (line.length() > 0) {
                                if (_results != null)
                                    _results.add(line);
                            }
                        } else {
                            // sleep(0) gives no pause, so this loop keeps checking readiness and
                            // state until the output thread sets PURGE.
                            sleep(0);
                        }

                    } else if (isState(MocaState.PURGE)) {
                        if (_results != null) {
                            while (!isState(MocaState.STOP) && _errorReader.ready()) {
                                line = readErrorLine();
                                if (line.length() > 0)
                                    _results.add(line);
                            }
                        } else {
                            // Purge
                            while (!isState(MocaState.STOP) && _errorReader.ready()) {
                                readErrorLine();
                            }
                        }
                        stop = true;
                    }

                }
                
            } catch (IOException ioe) {
                catchException(ioe);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

		public void run() {
			// Also wakes on PURGE, since the output thread may already have finished a short reply
			// before this thread runs.
			while (!waitForState(MocaState.READER, MocaState.PURGE)) {
                readError();

                setState(MocaState.WAIT);
			}

			if (isState(MocaState.STOP)) {
				try {
					_errorReader.close();
                }
				catch (IOException ioe) {
					
                }
			}
		}
	}
	
	/**
	 * Written only through setState, which ignores every change after STOP, so a thread finishing
	 * its turn cannot undo a stop.
	 */
	MocaState _state = MocaState.NONE;

	public synchronized void setState(MocaState value) {
		if (_state != MocaState.STOP)
			_state = value;

		notifyAll();
	}

    /**
     * Returns false when a given state is current, even with an exception recorded, and true when
     * STOP or an exception ends the wait first. An interrupt is recorded as the exception and
     * reported as false.
     */
    public synchronized boolean waitForState(MocaState... states) {
        try {
            while (!isState(states)) {
                if ((_state == MocaState.STOP) || (_exception != null))
                    return true;

                wait();
            }

            return false;

        } catch (InterruptedException e) {
            catchException(e);

            return false;
        }   
    }

	public synchronized boolean isState(MocaState... states) {
		boolean isCurentState = false;

        for (MocaState state: states) {
            if (_state == state) {
                isCurentState = true;
                break;
            }
        }

		return isCurentState;
	}
	
	String _exec;
	
	/**
	 * Passed to Runtime.exec as is: entries in "name=value" form replace the inherited
	 * environment, and null inherits this process's environment.
	 */
	String[] _envp;

	/**
	 * Working directory of the child; null uses this process's directory.
	 */
	File _dir;
	
	String _prompt;
	
	Process _process;
	
	MocaInput _input;
	MocaOutput _output;
	MocaError _error;

	SpyInputStream _spyInput;

    public MocaKonnect(String exec) {
        this(exec, null, null);
    }

	public MocaKonnect(String exec, String[] envp) {
        this(exec, envp, null);
	}

    public MocaKonnect(String exec, File dir) {
        this(exec, null, dir);
	}

	public MocaKonnect(String exec, String [] envp, File dir) {
		_exec = exec;
		_envp = envp;
		_dir = dir;

		_prompt = "Moca > ";

        _process = null;
	}

    /**
     * Before openSession the value is only stored; afterwards the output thread's pattern is
     * recompiled at once.
     */
    public void setPrompt(String value) {
		_prompt = value;

        if (_process != null) {
            _output.definePrompt(_prompt);
		}
	}

    /**
     * Returns false if exec failed, a thread recorded an exception, or the child had already
     * exited once the start-up read finished.
     */
    public boolean openSession() {
        int ret;

        try {
            // Runtime.exec with one string splits the command on whitespace, without shell
            // quoting.
            _process = Runtime.getRuntime().exec(_exec, _envp, _dir);

            _input = new MocaInput(_process.getOutputStream());
            _output = new MocaOutput(_process.getInputStream());
            _error = new MocaError(_process.getErrorStream());

            _output.definePrompt(_prompt);

            // The readers start before the writer, which sends nothing until sendCommand sets
            // WRITER.
            _output.start(); 
            _error.start(); 
            _input.start();

        } catch (Throwable t) {
            catchException(t);
        }

        if (_exception == null) {
            _output.setMemoriseResult(null);
            // Errors printed during start-up stay here until the first sendCommand clears it.
            _error.setMemoriseResult(Collections.synchronizedList(new ArrayList<String>()));

            setState(MocaState.READER);

            // Blocks until the start-up text up to the first bare prompt is read and stderr
            // drained; a child that exits first ends the reply at end of stream, and the exit
            // check below then records its code.
            waitForState(MocaState.WAIT);
        }

        // has it aborted immediately !
        if (_exception == null) {
            try {
                // While the child still runs, exitValue throws IllegalThreadStateException, the
                // expected case, which is ignored.
                ret = _process.exitValue();
                // Recorded through catchException so the waiting threads end; destroy releases
                // the process's streams.
                catchException(new MocaConnectException(ret));
                _process.destroy();
            } catch (IllegalThreadStateException itse) {
            }
        }

        return ( _exception == null);
    }

    /**
     * Call only after openSession returned true, since the threads are created there, and from one
     * caller at a time because the command and result slots are shared.
     */
    public boolean sendCommand(String command, Collection<String> result) {
        boolean stopped;

        _output.setMemoriseResult(result);
        _error.clear();

        _input.setCommand(command);

        setState(MocaState.WRITER);

        stopped = waitForState(MocaState.WAIT);

        // A command that writes anything non-empty to stderr counts as failed even if its output
        // ended at the prompt.
        return (_exception == null) && !hasErrors() && !stopped && !isState(MocaState.STOP);
    }

    public boolean hasErrors() {
        return _error.hasErrors();
    }
    
    public Collection<String> getErrors() {
        return _error.getErrors();
    }

    /**
     * Prints its progress to stderr. The input thread is waiting on the state monitor and wakes on
     * STOP; it gets 250 ms, while the readers are joined without a limit.
     */
    public boolean closeSession() {
        System.err.println("Close session");

        // Nothing was started if the process could not be run.
        if (_process == null)
            return _exception == null;

        setState(MocaState.STOP);

        try {
            _input.join(250);

            // An input thread still running after 250 ms is reported with its last command and
            // current stack trace.
            if (_input.isAlive()) {
                System.err.println("Input not dead");
                System.err.println("Last command : "+ _input._cmd);
                StackTraceElement[] trace = _input.getStackTrace();
                for (int i=0; i< trace.length; i++) 
                    System.err.println(trace[i].toString());
            }
            System.err.println("Input dead");

            _output.join();
            System.err.println("Output dead");

            _error.join();
            System.err.println("Error dead");

        } catch (Exception e) {
            e.printStackTrace();
        }

        _process.destroy();

        _process = null;

        System.err.println("Process destroy");

        // Reports whether any exception was recorded during the whole session, not only during the
        // close.
        return _exception == null;
    }

    /**
     * Passes every call to the wrapped stream and copies each byte read into a StringWriter, whose
     * text toString returns.
     */
    static class SpyInputStream extends InputStream {

        StringWriter  _outputWriter;

        InputStream _delegate;

        SpyInputStream(InputStream delegate) {
            _delegate = delegate;
            _outputWriter = new StringWriter();
        }

        public int read() throws IOException {
            int result = _delegate.read();

            // A single byte from 0 to 255 is written as the char with that code, while the array
            // reads decode with the platform charset.
            if (result >= 0)
                _outputWriter.write(result);

            return result;
        }

        public int read(byte[] arg0) throws IOException {
            int result = _delegate.read(arg0);

            if (result > 0)
                _outputWriter.write(new String(arg0, 0, result));

            return result;
        }

        public int read(byte[] arg0, int arg1, int arg2) throws IOException {
            int result = _delegate.read(arg0, arg1, arg2);

            if (result > 0) {
                _outputWriter.write(new String(arg0, arg1, result));
            }
            return result;
        }

        public int available() throws IOException {
            return _delegate.available();
        }

        public synchronized void mark(int arg0) {
            _delegate.mark(arg0);
        }

        public boolean markSupported() {
            return _delegate.markSupported();
        }

        public synchronized void reset() throws IOException {
            _delegate.reset();
        }

        public long skip(long arg0) throws IOException {
            return _delegate.skip(arg0);
        }

        public void close() throws IOException {
            _delegate.close();
        }

        public String toString() {
            return _outputWriter.toString();
        }

    }
}
