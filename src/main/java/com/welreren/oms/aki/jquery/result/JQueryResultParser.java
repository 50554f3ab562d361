/*
 * Turns one job-query result line into an AKIJobQueryResult. SplitResult cuts the line into
 * exactly as many values as ALLOWED_JQUERY_RESULT has patterns. Value i is checked against pattern
 * i. It is then handed by reflection to the setter named "set" plus the i-th key of
 * JQUERY_RESULT_FIELD, so the pattern array and the field map must keep the same order and length.
 */
package com.welreren.oms.aki.jquery.result;

import com.welreren.oms.aki.AKIJobQueryResult;
import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.util.SplitResult;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class JQueryResultParser {

  private Logger logger = Logger.getLogger("oms.aki.jquery.result.Result-Parser");

  private final String version;

  /**
   * The insertion order of this map is the order of values in the result line, and each key must
   * name a setter on AKIJobQueryResult that takes the mapped type.
   */
  private static LinkedHashMap<String, Class<?>> JQUERY_RESULT_FIELD =
      new LinkedHashMap<String, Class<?>>();
  private static final int NO_RESULT_REPLACE_VALUE = -1;
  private static final String NO_RESULT_STRING = "-";

  private static final String SETTER = "set";

  /**
   * String.matches needs the whole value to match each regex, so the first value must be exactly
   * 2.00, and "-" is accepted only for fields whose pattern lists it.
   */
  private static final String[] ALLOWED_JQUERY_RESULT =
      {"2\\.00", "[1-8]", "[1-4]", "[1-5]|-", "[1-5]|-", "[0-9]+|-", "[0-9]+|-", "[0-9]+|-", ".+"};
  private static final int JQUERY_RESULT_PARAM_COUNT = ALLOWED_JQUERY_RESULT.length;

  static {
    JQUERY_RESULT_FIELD.put("Version", String.class);
    JQUERY_RESULT_FIELD.put("JobStateCode", int.class);
    JQUERY_RESULT_FIELD.put("ClassCode", int.class);
    JQUERY_RESULT_FIELD.put("AreaCode", int.class);
    JQUERY_RESULT_FIELD.put("ResultCode", int.class);
    JQUERY_RESULT_FIELD.put("QueuePosition", int.class);
    JQUERY_RESULT_FIELD.put("PrintedPages", int.class);
    JQUERY_RESULT_FIELD.put("TimeExpectation", String.class);
    JQUERY_RESULT_FIELD.put("Message", String.class);
  }

  public JQueryResultParser(String aVersion) {
    version = aVersion;
  }

  public AKIJobQueryResult parseJQueryResult(String aResultLine) throws Exception {
    AKIJobQueryResult jQueryResult = new AKIJobQueryResult();
    logger.debug("parsing result line");
    logger.debug(aResultLine);
    String[] results;
    try {
      results = new SplitResult().split(aResultLine, version, JQUERY_RESULT_PARAM_COUNT);
    } catch (AKIServiceException e) {
      throw new AKIServiceException(e.getMessage());
    }

    if (JQUERY_RESULT_FIELD.size() != JQUERY_RESULT_PARAM_COUNT) {
      throw new AKIServiceException(
          "The count of the allow-definitions is different to the count of defined fields"
              + JQUERY_RESULT_PARAM_COUNT + "/" + JQUERY_RESULT_FIELD.size());
    }

    int count = 0;
    Iterator<String> it = JQUERY_RESULT_FIELD.keySet().iterator();
    while (it.hasNext()) {
      String field = "";
      try {
        field = it.next();

        if (!results[count].matches(ALLOWED_JQUERY_RESULT[count])) {
          throw new AKIServiceException(field + " has a not allowed Value : " + results[count]
              + " should match " + ALLOWED_JQUERY_RESULT[count]);
        }

        Method resultSetter =
            AKIJobQueryResult.class.getMethod(SETTER + field, JQUERY_RESULT_FIELD.get(field));
        if (JQUERY_RESULT_FIELD.get(field).equals(int.class)) {
          // A "-" in an int field becomes -1, so AreaCode "-" sets -1; TimeExpectation is a
          // String, so a "-" there is stored as it is.
          if (results[count].equals(NO_RESULT_STRING)) {
            resultSetter.invoke(jQueryResult, NO_RESULT_REPLACE_VALUE);
          } else {
            try {
              resultSetter.invoke(jQueryResult, Integer.parseInt(results[count]));
            } catch (NumberFormatException e) {
              // This is reached when the digits match the pattern but exceed the int range, such
              // as a QueuePosition of 9999999999.
              throw new AKIServiceException(field + " has a not allowed Value : " + results[count]
                  + " should be a Number");
            }
          }
        } else {
          resultSetter.invoke(jQueryResult, results[count]);
        }
      } catch (Exception e) {
        // Every failure in this step, including the pattern check above, is rethrown here with the
        // field name and the whole line.
        throw new AKIServiceException("Error setting Result for field " + field + " in line "
            + aResultLine + " / " + e.toString());
      }
      count++;
    }
    logger.debug("Result parsed");
    return jQueryResult;
  }
}
