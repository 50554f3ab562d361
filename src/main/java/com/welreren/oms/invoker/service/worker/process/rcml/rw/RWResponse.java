/*
 * Serializable result of an external run: a return code, priority, locale, message, lists of
 * output files and log files, and a map of string variables. Each collection is created lazily by
 * its getter, so callers can add to it without checking for null, even after a setter stored null.
 * The var, intVar and booleanVar helpers read variables with fallbacks for missing names.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.rw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RWResponse implements Serializable {
  private static final long serialVersionUID = 1L;
  
  /**
   * -1 stays in place when the response document has no result element to set it.
   */
  private int returnCode = -1;
  private String priority = "info";
  private String locale;
  private String message = "";
  private List<RWResponseFile> files;
  private List<RWResponseFile> logFiles;
  private Map<String, String> variables;
  
  public Map<String, String> getVariables() {
    // Lazy creation means getVariables never returns null, and setVariable works right after
    // setVariables(null).
    if (variables == null) {
      variables = new HashMap<String, String>();
    }
    return variables;
  }
  
  public void setVariables(Map<String, String> aVariables) {
    variables = aVariables;
  }
  
  public void setVariable(String aName, String aValue) {
    getVariables().put(aName, aValue);
  }
  
  public String getVariable(String aName) {
    return getVariables().get(aName);
  }
  
  public String var(String aName) {
    return this.getVariable(aName);
  }
  
  public int intVar(String aName) {
    String v = this.getVariable(aName);
    // A missing variable gives 0, but a present non-numeric value, such as "abc", throws
    // NumberFormatException. Example: "42" gives 42.
    return v != null ? Integer.parseInt(v) : 0;
  }

  public boolean booleanVar(String aName) {
    String v = this.getVariable(aName);
    // A missing variable gives false, as does any value other than "true" in any letter case.
    return v != null ? Boolean.parseBoolean(v) : false;
  }

  public int getReturnCode() {
    return returnCode;
  }
  public void setReturnCode(int aReturnCode) {
    returnCode = aReturnCode;
  }
  public String getPriority() {
    return priority;
  }
  public void setPriority(String aPriority) {
    priority = aPriority;
  }
  public String getLocale() {
    return locale;
  }
  public void setLocale(String aLocale) {
    locale = aLocale;
  }

  public String getMessage() {
    return message;
  }
  public void setMessage(String aMessage) {
    message = aMessage;
  }
  public List<RWResponseFile> getFiles() {
    if (files == null) {
      files = new ArrayList<RWResponseFile>();
    }
    return files;
  }
  public void setFiles(List<RWResponseFile> aFiles) {
    files = aFiles;
  }
  /**
   * Either argument may be null when the source document leaves the attribute out.
   */
  public void addFile(String aHref, String aType) {
    getFiles().add(new RWResponseFile().href(aHref).type(aType));
  }
  public List<RWResponseFile> getLogFiles() {
    if (logFiles == null) {
      logFiles = new ArrayList<RWResponseFile>();
    }
    return logFiles;
  }
  public void setLogFiles(List<RWResponseFile> aLogs) {
    logFiles = aLogs;
  }
  public void addLogFile(String aHref, String aType) {
    getLogFiles().add(new RWResponseFile().href(aHref).type(aType));
  }
}
