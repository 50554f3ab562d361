/*
 * Turns the property map into the command line for the submit executable, both as one string for
 * logging and as an argument list. Both begin with executeCmdName and follow the map's own
 * iteration order.
 */
package com.welreren.oms.aki.submit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BuildSubmitCallString {
  Logger logger = Logger.getLogger("oms.aki.submit.Build-Submit-String");

  private final String executeCmdName;
  private final String blank;

  public BuildSubmitCallString(String aExecuteCmdName, String aBlank) {
    executeCmdName = aExecuteCmdName;
    blank = aBlank;
  }

  public String build(Map<String, String> aProperties) throws Exception {
    StringBuffer submitCall = new StringBuffer(executeCmdName);
    logger.debug("building Submit-Call-String");
    Iterator<String> it = aProperties.keySet().iterator();
    while (it.hasNext()) {
      String propertyKey = it.next();
      // Each pair adds blank, key, blank and value, so the command sub with -i x gives "sub -i x".
      submitCall.append(blank + propertyKey + blank + aProperties.get(propertyKey));
    }
    logger.debug("end of building Submit-Call-String");
    return submitCall.toString();
  }

  public List<String> buildArguments(Map<String, String> aProperties) throws Exception {
    // Splitting on each whitespace character lets executeCmdName carry several arguments; two
    // spaces in a row yield an empty argument.
    List<String> arguments = new ArrayList<String>(Arrays.asList(executeCmdName.split("\\s")));
    logger.debug("building Submit-Call-Arguments");
    Iterator<String> it = aProperties.keySet().iterator();
    while (it.hasNext()) {
      String propertyKey = it.next();
      arguments.add(propertyKey);
      String propertyValue = aProperties.get(propertyKey);
      // Flags with a null or empty value are added on their own.
      if (propertyValue != null && propertyValue.length() > 0) {
        arguments.add(propertyValue);
      }
    }
    logger.debug("end of building Submit-Call-Arguments");
    return arguments;
  }
}
