/*
 * Submits a file to an external executable and returns its parsed answer. submitJob checks the
 * properties against SUBMIT_REQUIRED_MAP and SUBMIT_OPTION_MAP, checks that the file exists and
 * adds its absolute path as "-f". It then takes the timeout from the configured fields, builds the
 * argument list with BuildSubmitCallString, runs it through SubmitCaller and parses the single
 * output line with SubmitResultParser. The setters must be called before submitJob, since each
 * step reads the configured path, command name, version, timeout or sleep interval.
 */
package com.welreren.oms.aki.submit;

import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.AKISubmitResult;
import com.welreren.oms.aki.AKISubmitService;
import com.welreren.oms.aki.util.PropertyCheck;
import com.welreren.oms.aki.util.SettedVariableCheck;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AKISubmitServiceImpl implements AKISubmitService {

  /**
   * These start as empty strings and -1; submitJob passes whatever values are set here on to
   * SettedVariableCheck, SubmitCaller and SubmitResultParser.
   */
  private String version = "";
  private String executePath = "";
  private String executeFileName = "";
  private int timeoutDefault = -1;
  private int sleepInterval = -1;
  private String executeCmdName = "";

  /**
   * Each submitJob call overwrites this with the value SettedVariableCheck returns and hands it to
   * SubmitCaller, which treats it as seconds.
   */
  int timeout;

  Logger logger = Logger.getLogger("oms.aki.submit.Submit-Service-Impl");

  static final int TIMEOUT_MIN_NETXOM = 5;
  static final int TIMEOUT_OFFSET = 5;

  static final String BLANK = " ";

  /**
   * Each map goes from flag to a regex for its value. Flags with an empty pattern, such as -e,
   * reach the command line without a value when their value is empty, because buildArguments skips
   * empty values.
   */
  static final HashMap<String, String> SUBMIT_REQUIRED_MAP = new HashMap<String, String>();
  static final HashMap<String, String> SUBMIT_OPTION_MAP = new HashMap<String, String>();

  static {
    SUBMIT_REQUIRED_MAP.put("-i", ".+");
    SUBMIT_REQUIRED_MAP.put("-r", ".+");
    SUBMIT_REQUIRED_MAP.put("-d", ".+");
    SUBMIT_OPTION_MAP.put("-t", "[0-9]+");
    SUBMIT_OPTION_MAP.put("-m", "[1-2]");
    SUBMIT_OPTION_MAP.put("-n", ".+");
    SUBMIT_OPTION_MAP.put("-s", ".+");
    SUBMIT_OPTION_MAP.put("-p", "[1-9][0-9]?");
    SUBMIT_OPTION_MAP.put("-c", "[0-9]+");
    SUBMIT_OPTION_MAP.put("-u", ".+");
    SUBMIT_OPTION_MAP.put("-j", ".+");
    SUBMIT_OPTION_MAP.put("-k", ".+");
    SUBMIT_OPTION_MAP.put("-x", ".+");
    SUBMIT_OPTION_MAP.put("-z1", "");
    SUBMIT_OPTION_MAP.put("-z2", "");
    SUBMIT_OPTION_MAP.put("-e", "");
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String aVersion) {
    version = aVersion;
  }

  public String getExecutePath() {
    return executePath;
  }

  public void setExecutePath(String aExecutePath) {
    executePath = aExecutePath;
  }

  public String getExecuteFileName() {
    return executeFileName;
  }

  public void setExecuteFileName(String aExecuteFileName) {
    executeFileName = aExecuteFileName;
  }

  public int getTimeoutDefault() {
    return timeoutDefault;
  }

  public void setTimeoutDefault(int aTimeoutDefault) {
    timeoutDefault = aTimeoutDefault;
  }

  public int getSleepInterval() {
    return sleepInterval;
  }

  public void setSleepInterval(int aSleepInterval) {
    sleepInterval = aSleepInterval;
  }

  public String getExecuteCmdName() {
    return executeCmdName;
  }

  public void setExecuteCmdName(String aExecuteCmdName) {
    executeCmdName = aExecuteCmdName;
  }

  @Override
  public AKISubmitResult submitJob(File aFile, Map<String, String> aProperties)
      throws AKIServiceException {
    try {
      logger.info("processing Submit...");
      logger.debug("check submit properties");
      try {
        PropertyCheck pc = new PropertyCheck();
        aProperties = pc.checkProperties(aProperties, SUBMIT_REQUIRED_MAP, SUBMIT_OPTION_MAP);
      } catch (AKIServiceException e) {
        throw new AKIServiceException(e.getMessage());
      } catch (Exception e) {
        // If the check throws, aProperties still refers to the caller's map, so the message shows
        // the input as it was given.
        throw new AKIServiceException("Failure during PropertyCheck : " + aProperties + " / "
            + e.toString());
      }

      logger.debug("check Existence of the File, which is to submit");
      if (aFile == null || !aFile.exists()) {
        String message = "File not found : ";
        if (aFile == null) {
          message += "it is null";
        } else {
          message += aFile.getAbsolutePath();
        }
        throw new AKIServiceException(message);
      }
      // This is added after the property check, so -f is not checked against either map.
      aProperties.put("-f", aFile.getAbsolutePath());

      logger.debug("check Environment Variables");
      timeout = new SettedVariableCheck().checkSettedVariables(aProperties, version, sleepInterval,
          executeCmdName, executePath, executeFileName, timeoutDefault, TIMEOUT_MIN_NETXOM,
          TIMEOUT_OFFSET);

      logger.debug("build Submit Call String");
      BuildSubmitCallString submitCallBuilder = new BuildSubmitCallString(executeCmdName, BLANK);
      // The joined string is only logged; the process is started from the separate argument list.
      String submitCallString = submitCallBuilder.build(aProperties);
      List<String> submitArguments = submitCallBuilder.buildArguments(aProperties);
      logger.debug("Calling with ' " + submitCallString + " '");

      String resultLine =
          new SubmitCaller(executePath, executeFileName, timeout, sleepInterval)
              .executeSubmitCall(submitArguments);
      logger.debug("Result is ' " + resultLine + " '");
      AKISubmitResult submitResult = new SubmitResultParser(version).parseSubmitResult(resultLine);
      logger.info("...end of Submit");
      return submitResult;

    } catch (AKIServiceException e) {
      // Both handlers rebuild the exception from the message or toString only, so callers always
      // receive an AKIServiceException.
      throw new AKIServiceException(e.getMessage());
    } catch (Exception e) {
      throw new AKIServiceException(e.toString());
    }
  }
}
