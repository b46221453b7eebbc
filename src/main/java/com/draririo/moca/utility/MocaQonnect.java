package com.draririo.moca.utility;

import java.io.BufferedWriter;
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

public class MocaQonnect
{
  private static final boolean TRACE = false;
  Throwable _exception;
  /**
   * Keeps only the latest failure; an earlier one still stored is printed first so it is not lost
   * silently. notifyAll wakes every waiter so a pending waitForState returns instead of blocking.
   */
  private synchronized void catchException(Throwable exc)
  {
    if (_exception != null)
    {
      System.err.println("Previous exception not clear : ");
      _exception.printStackTrace();
    }
    _exception = exc;
    notifyAll();
  }
  public synchronized Throwable getException()
  {
    return _exception;
  }


  /**
   * The message carries only the process exit code, as set by openSession when the process has
   * already ended.
   */
  class MocaConnectException extends Exception
  {
    private static final long serialVersionUID = -5782774661775830967L;
    public MocaConnectException(int code)
    {
      super(""+code);
    }
  }
  
  /**
   * Hand-off cycle: WRITER (input thread sends the command), READER (output reads stdout up to the
   * prompt while error collects stderr), PURGE (error drains the rest), WAIT (caller resumes).
   * STOP ends every loop.
   */
  enum MocaState { NONE, WRITER, READER, PURGE, WAIT, STOP };
  MocaState _state = MocaState.NONE;
  /**
   * STOP is kept until the next openSession, so threads still running after closeSession cannot
   * restart the cycle.
   */
  public synchronized void setState(MocaState value)
  {
    if(_state != MocaState.STOP)
      _state = value;
    notifyAll();
  }
  /**
   * Returns true when STOP is seen or an exception is recorded; returns false once the state is
   * reached or the wait is interrupted. Worker loops run while this is false.
   */
  public synchronized boolean waitForState(MocaState value)
  {
    try
    {
      while(_state != value)
      {
        if(_state == MocaState.STOP || _exception != null)
          return true;
        wait();
      }
      return false;
    }
    catch (InterruptedException e)
    {
      catchException(e);
      return false;
    }
  }
  /**
   * Same contract as the single-state version, satisfied by either state.
   */
  public synchronized boolean waitForState(MocaState value1, MocaState value2)
  {
    try
    {
      while(_state != value1 && _state != value2)
      {
        if(_state == MocaState.STOP || _exception != null)
          return true;
        wait();
      }
      return false;
    }
    catch (InterruptedException e)
    {
      catchException(e);
      return false;
    }
  }
  public synchronized boolean isState(MocaState state)
  {
    return _state == state;
  }
  
  String _exec;
  String[] _envp;
  File _dir;
  String _prompt;
  Process _process;
  MocaInput _input;
  MocaOutput _output;
  MocaError _error;
  SpyInputStream _spyInput;
  

  class MocaInput extends Thread
  {
    BufferedWriter _inputWriter;
    String _cmd;
    MocaInput(OutputStream output)
    {
      super("MocaQonnect-Input");
      _inputWriter = new BufferedWriter(new OutputStreamWriter(output));
    }
    public void setCommand(String value)
    {
      _cmd = value;
    }
    public void run()
    {
      try
      {
        // Ends when STOP is set or closeSession has cleared the command.
        while(!waitForState(MocaState.WRITER) && _cmd != null)
        {
          _inputWriter.write(_cmd+"\n");
          _inputWriter.flush();
          sleep(0);
          // After the write, READER lets the output and error threads collect the reply.
          setState(MocaState.READER);
        }
      
      }
      catch (IOException ioe)
      {
        catchException(ioe);
      }
      catch (InterruptedException e)
      {
        catchException(e);
      }
    }
  }
  class MocaOutput extends Thread
  {
    InputStreamReader _outputReader;
    Collection<String> _results;
    Pattern _promptPattern;
    MocaOutput(InputStream input)
    {
      super("MocaQonnect-Output");
      _outputReader = new InputStreamReader(input);
      _results = null;
    }
    void setMemoriseResult(Collection<String> results)
    {
      _results = results;
    }
    /**
     * The value is a regular expression anchored at line start, so characters with regex meaning
     * must be escaped. Group 1 is whatever follows the prompt.
     */
    void definePrompt(String value)
    {
      _promptPattern = Pattern.compile("^"+value+"(.*)");
    }
    String readInputLine()
    {
      int stop = 0;
      StringBuffer buffer = new StringBuffer();
      try
      {
        while (stop == 0)
        {
          // The prompt has no trailing newline, so the line ends early when nothing more is ready
          // and the text so far matches the prompt; otherwise read would block.
          if (!_outputReader.ready())
          {
            String line = buffer.toString();
            Matcher matcher = _promptPattern.matcher(line);
            if (matcher.matches()) stop = 1;
          }
          if (stop == 0)
          {
            int c = _outputReader.read();
            switch (c)
            {
              case -1:
                stop = 2;
                break;
              // CR consumes the next character, taken as LF, then falls through to end the line.
              case '\r':
                c = _outputReader.read();
              case '\n':
                stop = 1;
                break;
              default:
                buffer.append((char) c);
                break;
            }
          }
        }
      }
      catch (IOException ioe)
      {
        catchException(ioe);
      }
      // Null only at end of stream with nothing read; a final unterminated line is still returned.
      if (stop == 2 && buffer.length() == 0) return null;
      return buffer.toString();
    }
    /**
     * Returns 0 at end of stream and 2 on a bare prompt. With prompt "Moca > ", "Moca > 42" stores
     * "42" and "Moca > " alone ends the reply.
     */
    int readInput()
    {
      int status = 1;
      while (status == 1)
      {
        String line = readInputLine();
        if (line == null) status = 0;
        else
        {
          Matcher matcher = _promptPattern.matcher(line);
          if(matcher.matches())
          {
            String addPrompt = matcher.group(1);
            if(addPrompt.length() == 0)
            {
              status = 2;
            }
            else
            {
              if(_results != null)
                _results.add(addPrompt);
            }
          }
          else
          {
            if(_results != null)
              _results.add(line);
          }
        }
      }
      return status;
    }

    @Override
    public void run()
    {
      while(!waitForState(MocaState.READER))
      {
        readInput();
        // PURGE tells the error thread the reply is complete so it drains stderr and signals WAIT.
        setState(MocaState.PURGE);
      }
    }
  }
  class MocaError extends Thread
  {
    InputStreamReader _errorReader;
    Collection<String> _results;
    MocaError(InputStream error)
    {
      super("MocaQonnect-Error");
      _errorReader = new InputStreamReader(error);
      _results = null;
    }
    void setMemoriseResult(Collection<String> results)
    {
      _results = results;
    }
    void clear()
    {
      if(_results != null ) _results.clear();
    }
    boolean hasErrors()
    {
      if(_results != null )
        return !_results.isEmpty();
      return false;
    }
    Collection<String> getErrors()
    {
      return _results;
    }

    /**
     * Stops as soon as nothing is ready, so a partly written line is returned as is; after CR the
     * next char is read only if already available.
     */
    String readErrorLine()
    {
      int stop = 0;
      StringBuffer buffer = new StringBuffer();
      try
      {
        while (stop == 0)
        {
          if(_errorReader.ready() == false)
          {
            stop = 1;
          }
          else if (stop == 0)
          {
            int c = _errorReader.read();
            switch (c)
            {
              case -1:
                stop = 2;
                break;
              case '\r':
                if (_errorReader.ready() == true)
                  c = _errorReader.read();
              case '\n':
                stop = 1;
                break;
              default:
                buffer.append((char) c);
                break;
            }
          }
        }
      }
      catch (IOException ioe)
      {
        catchException(ioe);
      }
      return buffer.toString();
    }
    /**
     * While READER, polls stderr and yields when empty; on PURGE drains what remains and returns,
     * as it does on any other state (STOP when the session closes).
     */
    void readError()
    {
      try
      {
        boolean stop = false;
        while (stop == false)
        {
          if (isState(MocaState.READER))
          {
            if (_errorReader.ready())
            {
              String line = readErrorLine();
              if (line.length() > 0 && _results != null) _results.add(line);
            }
            else
            {
              sleep(0);
            }
          }
          else if (isState(MocaState.PURGE))
          {
            if (_results != null)
            {
              while (_errorReader.ready())
              {
                String line = readErrorLine();
                if (line.length() > 0) _results.add(line);
              }
            }
            else while (_errorReader.ready())
            {
              readErrorLine();
            }
            stop = true;
          }
          else stop = true;
        }
      }
      catch (IOException ioe)
      {
        catchException(ioe);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    public void run()
    {
      while (!waitForState(MocaState.READER,MocaState.PURGE))
      {
        readError();
        setState(MocaState.WAIT);
      }
    }
  }
  
  /**
   * Create a connection instance with Moca process by exec param path.
   * 
   * @param exec exec path for a Moca process
   */
  public MocaQonnect(String exec)
  {
    this(exec,null,null);
  }
  public MocaQonnect(String exec,String[] envp)
  {
    this(exec,envp,null);
  }
  public MocaQonnect(String exec,File dir)
  {
    this(exec,null,dir);
  }
  public MocaQonnect(String exec,String[] envp,File dir)
  {
    _exec = exec;
    _envp = envp;
    _dir = dir;
    _prompt = "Moca > ";
    _process = null;
  }
  /**
   * Definition of input prompt. This prompt is use to distinguish command output end.
   * 
   * @param value a prompt string (pattern).
   */
  public void setPrompt(String value)
  {
    _prompt = value;
    if (_process != null)
      _output.definePrompt(_prompt);
  }
  /**
   * Open Moca process.
   * Open streams and threads.
   * 
   * @return false if an error occurs in execution.
   */
  public boolean openSession()
  {
    _state = MocaState.NONE;
    try
    {
      _process = Runtime.getRuntime().exec(_exec,_envp,_dir);
      
      _input = new MocaInput(_process.getOutputStream());
      _output = new MocaOutput(_process.getInputStream());
      _error = new MocaError(_process.getErrorStream());
      
      _output.definePrompt(_prompt);
      _output.start();
      _error.start();
      _input.start();
    }
    catch (Throwable t)
    {
      catchException(t);
    }
    if(_exception == null)
    {
      // Startup output is discarded while stderr lines are kept. The list is synchronized because
      // the error thread adds to it while the caller may read it.
      _output.setMemoriseResult(null);
      _error.setMemoriseResult(Collections.synchronizedList(new ArrayList<String>()));
      // READER with no command consumes the startup output up to the first prompt.
      setState(MocaState.READER);
      waitForState(MocaState.WAIT);
    }
    if(_exception == null)
    {
      try
      {
        // exitValue throws while the process runs; if it already returns a code, the session fails
        // with that code, which also ends the threads, and the process's streams are released.
        int ret = _process.exitValue();
        catchException(new MocaConnectException(ret));
        _process.destroy();
      }
      catch(IllegalThreadStateException e)
      {
        // Process is still running
      }
    }
    return _exception == null;
  }
  /**
   * Send a command in process.
   * Wait for response.
   * Return status : succes(true)/fail(false).
   * If error in execution the error collection is valorized.  
   * 
   * @param command a command text to execute
   * @param result a receive result collection
   * @return true if execution is ok
   */
  public boolean sendCommand(String command,Collection<String> result)
  {
    // The result collection must be set before WRITER, since the output thread fills it as soon as
    // the reply arrives.
    _output.setMemoriseResult(result);
    _error.clear();
    _input.setCommand(command);
    setState(MocaState.WRITER);
    boolean stopped = waitForState(MocaState.WAIT);
    // Any stderr line makes the command count as failed, as does a session closed meanwhile.
    return _exception == null && hasErrors() == false && !stopped;
  }
  /**
   * Verify if errors is raize during command execution.
   * 
   * @return true if present
   */
  public boolean hasErrors()
  {
    return _error.hasErrors();
  }
  /**
   * Return errors.
   * 
   * @return error collection
   */
  public Collection<String> getErrors()
  {
    return _error.getErrors();
  }
  /**
   * Close threads, stream, destroy process.
   * 
   * @return false if an error occurs in execution.
   */
  public boolean closeSession()
  {
    // Nothing was started if the process could not be run.
    if (_process == null)
      return _exception == null;
    _output.setMemoriseResult(null);
    _error.clear();
    _error.setMemoriseResult(null);
    // A null command ends the input loop; STOP then wakes every waiting thread.
    _input.setCommand(null);
 
    setState(MocaState.STOP);
    try
    {
      // Each join is bounded to 250 ms so closing does not hang; the error thread is not joined.
      _input.join(250);
      _output.join(250);
      // Closing stdin signals end of input to the process before it is destroyed.
      _process.getOutputStream().close();
    }
    catch (InterruptedException e)
    {
      catchException(e);
    }
    catch (IOException e)
    {
      catchException(e);
    }
    _process.destroy();
    _process = null;
    return _exception == null;
  }
  
  /**
   * Passes reads through to the delegate and keeps a copy of the text read, returned by toString.
   */
  static class SpyInputStream extends InputStream
  {
    StringWriter _outputWriter;
    InputStream _delegate;
    SpyInputStream(InputStream delegate)
    {
      _delegate = delegate;
      _outputWriter = new StringWriter();
    }
    @Override
    public int read() throws IOException
    {
      int result = _delegate.read();
      if(result >= 0)
        _outputWriter.write(result);
      return result;
    }

    @Override
    public int read(byte[] arg0) throws IOException
    {
      int result = _delegate.read(arg0);
      // Only positive counts are copied; bytes are decoded with the platform default charset.
      if(result > 0)
        _outputWriter.write(new String(arg0,0,result));
      return result;
    }

    @Override
    public int read(byte[] arg0, int arg1, int arg2) throws IOException
    {
      int result = _delegate.read(arg0,arg1,arg2);
      if(result > 0)
        _outputWriter.write(new String(arg0,arg1,result));
      return result;
    }
    /* Warning delegate method */
    @Override public int available() throws IOException               { return _delegate.available(); }
    @Override public synchronized void mark(int arg0)                 { _delegate.mark(arg0); }
    @Override public boolean markSupported()                          { return _delegate.markSupported(); }
    @Override public synchronized void reset() throws IOException     { _delegate.reset(); }
    @Override public long skip(long arg0) throws IOException          { return _delegate.skip(arg0); }
    @Override public void close() throws IOException                  { _delegate.close(); }

    public String toString()
    {
      return _outputWriter.toString();
    }
  }
}
