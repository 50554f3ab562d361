/*
 * Turns the single output line of a submit call into an AKISubmitResult. SplitResult cuts the line
 * into as many values as ALLOWED_SUBMIT_RESULT has patterns. Value i must fully match pattern i
 * and is passed by reflection to the setter "set" plus the i-th key of SUBMIT_RESULT_FIELD, parsed
 * to int where the map says int. The patterns and the field map must therefore keep the same order
 * and length.
 */
package com.welreren.oms.aki.submit;

import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.AKISubmitResult;
import com.welreren.oms.aki.util.SplitResult;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class SubmitResultParser {

  private Logger logger = Logger.getLogger("oms.aki.submit.result.Result-Parser");

  private final String version;

  /**
   * The order here is the order of values in the line: version, class code, area code, spool ID,
   * message.
   */
  private static LinkedHashMap<String, Class<?>> SUBMIT_RESULT_FIELD =
      new LinkedHashMap<String, Class<?>>();
  private static final int NO_RESULT_REPLACE_VALUE = -1;
  private static final String NO_RESULT_STRING = "-";

  private static final String SETTER = "set";

  private static final String[] ALLOWED_SUBMIT_RESULT =
      {"2\\.00", "[1-4]", "[1-5]", ".+", ".+"};
  private static final int SUBMIT_RESULT_PARAM_COUNT = ALLOWED_SUBMIT_RESULT.length;

  static {
    SUBMIT_RESULT_FIELD.put("Version", String.class);
    SUBMIT_RESULT_FIELD.put("ClassCode", int.class);
    SUBMIT_RESULT_FIELD.put("AreaCode", int.class);
    SUBMIT_RESULT_FIELD.put("NtSpoolID", String.class);
    SUBMIT_RESULT_FIELD.put("Message", String.class);
  }

  public SubmitResultParser(String aVersion) {
    version = aVersion;
  }

  public AKISubmitResult parseSubmitResult(String aResultLine) throws Exception {
    AKISubmitResult submitResult = new AKISubmitResult();
    logger.debug("parsing result line");
    logger.debug(aResultLine);
    String[] results;
    try {
      results = new SplitResult().split(aResultLine, version, SUBMIT_RESULT_PARAM_COUNT);
    } catch (AKIServiceException e) {
      throw new AKIServiceException(e.getMessage());
    }
    // This guards the pairing of patterns and fields on every call; it runs after splitting, so a
    // split error is reported first.
    if (SUBMIT_RESULT_FIELD.size() != SUBMIT_RESULT_PARAM_COUNT) {
      throw new AKIServiceException(
          "The count of the allow-definitions is different to the count of defined fields"
              + SUBMIT_RESULT_PARAM_COUNT + "/" + SUBMIT_RESULT_FIELD.size());
    }

    int count = 0;
    Iterator<String> it = SUBMIT_RESULT_FIELD.keySet().iterator();
    while (it.hasNext()) {
      String field = "";
      try {
        field = it.next();

        if (!results[count].matches(ALLOWED_SUBMIT_RESULT[count])) {
          throw new AKIServiceException(field + " has a not allowed Value : " + results[count]
              + " should match " + ALLOWED_SUBMIT_RESULT[count]);
        }

        Method resultSetter =
            AKISubmitResult.class.getMethod(SETTER + field, SUBMIT_RESULT_FIELD.get(field));
        // For the values 2.00, 2, 5, 123 and ok, this gives ClassCode 2 and AreaCode 5 as ints,
        // while NtSpoolID gets the string "123".
        if (SUBMIT_RESULT_FIELD.get(field).equals(int.class)) {
          if (results[count].equals(NO_RESULT_STRING)) {
            resultSetter.invoke(submitResult, NO_RESULT_REPLACE_VALUE);
          } else {
            try {
              resultSetter.invoke(submitResult, Integer.parseInt(results[count]));
            } catch (NumberFormatException e) {
              throw new AKIServiceException(field + " has a not allowed Value : " + results[count]
                  + " should be a Number");
            }
          }
        } else {
          resultSetter.invoke(submitResult, results[count]);
        }
      } catch (Exception e) {
        // Any failure in this step, including the pattern mismatch thrown above, is rethrown with
        // the field name and the full line.
        throw new AKIServiceException("Error setting Result for field " + field + " in line "
            + aResultLine + " / " + e.toString());
      }
      count++;
    }
    logger.debug("Result parsed");
    return submitResult;
  }
}
