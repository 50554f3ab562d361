/*
 * Runs an external check command against one file and turns its outcome into a pass flag and a
 * short message. The caller sets the command line, work directory and input file, calls execute,
 * and only then reads isCheckOK and getMessage. ExecRuntime exposes the command's standard error
 * and standard output as files, and the first line of each supplies the message; checkOK is only
 * ever set to true here, so it stays false until a passing run.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.exec.ExecRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class UploadDataCheckRuntime
{
  private File workDir;
  private File input;
  private String commandLine;
  private String message = "";
  private boolean checkOK;
  private ExecRuntime exec;
  
  public UploadDataCheckRuntime()
  {

  }

  public void execute() throws Exception
  {
    if (input == null)
      throw new Exception("no file to check");

    // Every {{file}} placeholder becomes the input's absolute path, so "check {{file}}" with input
    // /tmp/a.rs runs "check /tmp/a.rs".
    String cmd = commandLine.replace("{{file}}", input.getAbsolutePath());
    exec = new ExecRuntime(cmd, workDir);
    exec.setTraceExecCommand(false);
    exec.execute();
    
    File errFile = exec.getStandardError();
    File outFile = exec.getStandardOut();

    BufferedReader errorReader = null;
    BufferedReader outReader = null;
    try
    {
      errorReader = new BufferedReader(new FileReader(errFile));
      outReader = new BufferedReader(new FileReader(outFile));
      String errLine = null;
      String outLine = null;
      
      errLine = errorReader.readLine();
      
      // Only the first line of each stream is kept, and a missing line becomes an empty part, so a
      // silent run yields "err: \nout: ".
      message = "err: " + (errLine == null ? "" : errLine);
      
      outLine = outReader.readLine();
      
      message += "\nout: " + (outLine == null ? "" : outLine);
      
      // the check passes only on return code 0 and a first output line starting with "true"
      if (exec.getReturnCode() == 0 && outLine != null && outLine.toLowerCase().startsWith(Boolean.TRUE.toString()))
        checkOK = true;
    }
    finally
    {
      // Close errors are swallowed so they cannot replace an exception thrown while reading.
      if (errorReader != null)
        try { errorReader.close(); } catch (Throwable e) {}
      if (outReader != null)
        try { outReader.close(); } catch (Throwable e) {}

    }

  }
  
  public boolean isCheckOK()
  {
    return checkOK;
  }
  
  public String getMessage()
  {
    return message;
  }
  
  /**
   * @param aCommandLine the commandLine to set
   */
  public void setCommandLine(String aCommandLine)
  {
    commandLine = aCommandLine;
  }
  
  /**
   * @param aWorkDir the workDir to set
   */
  public void setWorkDir(File aWorkDir)
  {
    workDir = aWorkDir;
  }
  
  /**
   * @param aInput the input to set
   */
  public void setInput(File aInput)
  {
    input = aInput;
  }
}
