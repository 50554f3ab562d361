/*
 * Runs the submit executable and returns the first line it writes to standard output. The command
 * is executePath plus executeFileName followed by the arguments, started in executePath. Both
 * output streams are polled every sleepInterval milliseconds until a stdout line arrives, a stderr
 * line arrives or timeout seconds pass. A stderr line or the deadline becomes an
 * AKIServiceException, and once started the process is destroyed rather than waited for.
 */
package com.welreren.oms.aki.submit;

import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.util.AKIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class SubmitCaller {

  private Logger logger = Logger.getLogger("oms.aki.submit.Submit-Caller");

  private final String executePath;
  private final String executeFileName;
  private final int timeout;
  private final int sleepInterval;

  public SubmitCaller(String aExecutePath, String aExecuteFileName, 
      int aTimeout, int aSleepInterval) {
    executePath = aExecutePath;
    executeFileName = aExecuteFileName;
    timeout = aTimeout;
    sleepInterval = aSleepInterval;
  }

  public String executeSubmitCall(String aSubmitCallString) throws Exception {
    // Arguments that contain whitespace cannot be passed through this overload, because they are
    // split apart.
    return executeSubmitCall(Arrays.asList(aSubmitCallString.split("\\s"))); // s=Whitespace
  }

  public String executeSubmitCall(List<String> aSubmitArguments) throws Exception {
    String resultLine = "";
    boolean existResult = false;
    List<String> errorLines = new ArrayList<String>();
    Process proc = null;
    BufferedReader procStdOut = null;
    BufferedReader procErrorOut = null;
    long startTime;
    try {
      logger.debug("start Submit-Process");
      List<String> completeCmd = new ArrayList<String>();
      completeCmd.add(executePath + File.separator + executeFileName);
      completeCmd.addAll(aSubmitArguments);
      ProcessBuilder pb = new ProcessBuilder(completeCmd);
      pb = pb.directory(new File(executePath));
      proc = pb.start();

      procStdOut = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      procErrorOut = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      startTime = System.currentTimeMillis();
      // The deadline is in milliseconds, so timeout 30 gives 30000 ms after start. Stdout is
      // checked first, so stderr is read only in a round where stdout has nothing ready.
      while ((startTime + (timeout * 1000)) >= System.currentTimeMillis() && !existResult) {
        if (procStdOut.ready()) {
          // A null here means stdout ended without a line; existResult stays false and the loop
          // keeps polling until the deadline.
          if ((resultLine = procStdOut.readLine()) != null) {
            existResult = true;
            break;
          }
        } else if (procErrorOut.ready()) {
          errorLines.add(procErrorOut.readLine());
          break;
        }
        Thread.sleep(sleepInterval);
      }
      if (errorLines.size() > 0) {
        procStdOut.close();
        procErrorOut.close();
        proc.destroy();
        logger.debug("complete returned Error : " + errorLines);
        throw new AKIServiceException("There is a returned Error : " + errorLines.get(0)
            + " ...");
      }
      procStdOut.close();
      procErrorOut.close();
      proc.destroy();
      if (!existResult) {
        throw new AKIServiceException("Process timed out");
      }
      logger.debug("Process finished with Result");
    } catch (AKIServiceException e) {
      throw new AKIServiceException(e.getMessage());
    } catch (Exception e) {
      throw new AKIServiceException(e.toString());
    } finally {
      // The cleanup is repeated so the readers and the process are also released when starting,
      // reading or sleeping throws.
      AKIUtil.closeReaderSilently(procStdOut);
      AKIUtil.closeReaderSilently(procErrorOut);
      if (proc != null) {
        proc.destroy();
      }
    }
    return resultLine;
  }

}
