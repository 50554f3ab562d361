/*
 * Holds the outcome of fetching a production environment: bundle IDs, schema data, working
 * directories, the environment descriptor and one result code for each stage. The object is filled
 * through its setters and later turned into a runnable command by getCommandLine, which fills the
 * descriptor's command-line template with the stored directories. The result codes start at their
 * error values, so a caller must set resultCode to something other than ERROR, and must set the
 * descriptor and the runtime and production homes, before a command can be built. Only getMessage
 * and getCommandLine do more than store or return a field.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import de.welreren.rs.core.util.VersionComparator;
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A serializable carrier with no behaviour beyond building the command line and the binary-bundle
 * query text; every other member stores or returns one value.
 */
public class FetchedProductionEnvironment implements Serializable {

  private final static Log log = LogFactory.getLog("eoms.invoker.rcml.fetch-production-environment");

  private static final long serialVersionUID = 1;

  /**
   * Each group of codes uses one scale: 0 for success, fetched or merged, 4 for a cache hit or a
   * shared environment, 8 for an error and 12 for a binary bundle that was not requested. This
   * class compares them with equals, so they match by value and not by instance.
   */
  public static Integer OK = new Integer(0);
  public static Integer ERROR = new Integer(8);

  public static Integer PRODUCTION_BUNDLE_FETCHED = new Integer(0);
  public static Integer PRODUCTION_BUNDLE_CACHE_HIT = new Integer(4);
  public static Integer PRODUCTION_BUNDLE_ERROR = new Integer(8);

  public static Integer BINARY_BUNDLE_FETCHED = new Integer(0);
  public static Integer BINARY_BUNDLE_CACHE_HIT = new Integer(4);
  public static Integer BINARY_BUNDLE_ERROR = new Integer(8);
  public static Integer BINARY_BUNDLE_NOT_REQUESTED= new Integer(12);

  public static Integer ENVIRONMENT_MERGED = new Integer(0);
  public static Integer ENVIRONMENT_SHARED = new Integer(4);

  private String docxworldContract;
  private String productionBundleLinkName;
  private String productionBundleID;
  private String binaryBundleID;
  private String schemaName;
  private String schemaVersion;

  private File binaryBundleHome;
  private File productionBundleHome;
  private File runtimeHome;
  private File mergeHome;
  private RSProductionBundleEnvironmentDescriptor environmentDescriptor;

  /**
   * A fresh instance reports ERROR for the overall, production and binary results and
   * ENVIRONMENT_MERGED for the runtime, so getCommandLine returns null until a caller sets a
   * non-error resultCode.
   */
  private Integer resultCode = ERROR;
  private Integer productionBundleResultCode = PRODUCTION_BUNDLE_ERROR;
  private Integer binaryBundleResultCode = BINARY_BUNDLE_ERROR;
  private Integer runtimeEnvironmentResultCode = ENVIRONMENT_MERGED;

  private String message;

  private String txApiVersion;

  public String getTxApiVersion() {
    return txApiVersion;
  }

  public void setTxApiVersion(String aTxApiVersion) {
    txApiVersion = aTxApiVersion;
  }

  /**
   * True only when VersionComparator ranks the stored version equal to the argument; what a null
   * on either side yields is up to the comparator.
   */
  public boolean isTxApiVersion(String aVersion) {
    return new VersionComparator().compare(txApiVersion,aVersion)==0;
  }

  /**
   * Replaces placeholders in a fixed order. For example, with runtime home /opt/rt, input
   * /w/in.xml, params "-v" and the template "${home}/run ${inputdata} ${params}", the result is
   * "/opt/rt/run /w/in.xml -v". A null input is only logged, and the literal text null takes its
   * place.
   */
  public String getCommandLine(File aInputData) {
    if(aInputData==null) {
      log.error("requested to build the command-line with NULL input-data -> will replace file-path with 'null' string");
    }
    // Past this guard, runtimeHome and productionBundleHome are dereferenced without checks, so
    // both must be set. The ${prod} replacement does not touch ${production}, because the closing
    // brace must match as well.
    if(environmentDescriptor==null || ERROR.equals(resultCode)) return null;
    String cmd = environmentDescriptor
      .getCommandLine()
      .replace("${home}",runtimeHome.getAbsolutePath())
      .replace("${prod}",productionBundleHome.getAbsolutePath())
      .replace("${production}",productionBundleHome.getAbsolutePath())
      .replace("${inputdata}",aInputData!=null?aInputData.getAbsolutePath():"null")
      .replace("${params}",environmentDescriptor.getParams())
      ;

    // The binary home is read only when the template names it, so it may stay null when no binary
    // bundle was requested. This replacement runs after ${params} is inserted, so placeholders for
    // the binary home inside the params text are filled too.
    if(cmd.contains("${bin}")||cmd.contains("${binary}")) {
      cmd = cmd
        .replace("${bin}",binaryBundleHome.getAbsolutePath())
        .replace("${binary}",binaryBundleHome.getAbsolutePath())
        ;
    }
    return cmd;
  }

  /**
   * Builds a lookup key from the descriptor, for example "name[conv] version[2.1]
   * platform[linux]". It is null while no descriptor is set.
   */
  public String getBinaryBundleQuery() {
    return environmentDescriptor==null ? null:"name["+environmentDescriptor.getName()+"] version["+environmentDescriptor.getVersion()+"] platform["+environmentDescriptor.getPlatform()+"]";
  }

  public String getMessage() {
    // Never returns null: a missing message is stored as an empty string on first read.
    if(message==null)message="";
    return message;
  }

  public void setMessage(String aMessage) {
    message = aMessage;
  }

  public String getDocxworldContract() {
    return docxworldContract;
  }

  public void setDocxworldContract(String aDocxworldContract) {
    docxworldContract = aDocxworldContract;
  }

  public String getProductionBundleLinkName() {
    return productionBundleLinkName;
  }

  public void setProductionBundleLinkName(String aProductionBundleLinkName) {
    productionBundleLinkName = aProductionBundleLinkName;
  }

  public String getProductionBundleID() {
    return productionBundleID;
  }

  public void setProductionBundleID(String aProductionBundleID) {
    productionBundleID = aProductionBundleID;
  }

  public Integer getRuntimeEnvironmentResultCode() {
    return runtimeEnvironmentResultCode;
  }

  public void setRuntimeEnvironmentResultCode(Integer aResultCode) {
    runtimeEnvironmentResultCode = aResultCode;
  }

  public Integer getResultCode() {
    return resultCode;
  }

  public void setResultCode(Integer aResultCode) {
    resultCode = aResultCode;
  }

  public Integer getProductionBundleResultCode() {
    return productionBundleResultCode;
  }

  public void setProductionBundleResultCode(Integer aProductionBundleResultCode) {
    productionBundleResultCode = aProductionBundleResultCode;
  }

  public Integer getBinaryBundleResultCode() {
    return binaryBundleResultCode;
  }

  public void setBinaryBundleResultCode(Integer aBinaryBundleResultCode) {
    binaryBundleResultCode = aBinaryBundleResultCode;
  }

  public String getBinaryBundleID() {
    return binaryBundleID;
  }

  public void setBinaryBundleID(String aBinaryBundleID) {
    binaryBundleID = aBinaryBundleID;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String aSchemaName) {
    schemaName = aSchemaName;
  }

  public String getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(String aSchemaVersion) {
    schemaVersion = aSchemaVersion;
  }

  public File getBinaryBundleHome() {
    return binaryBundleHome;
  }

  public void setBinaryBundleHome(File aDir) {
    binaryBundleHome = aDir;
  }

  public File getProductionBundleHome() {
    return productionBundleHome;
  }

  public void setProductionBundleHome(File aDir) {
    productionBundleHome = aDir;
  }

  /**
   * Kept only as an alias; it returns the runtime home.
   */
  @Deprecated
  public File getProductionEnvironmentHome() {
    return getRuntimeHome();
  }

  public File getRuntimeHome() {
    return runtimeHome;
  }

  public void setRuntimeHome(File aDir) {
    runtimeHome = aDir;
  }

  public RSProductionBundleEnvironmentDescriptor getEnvironmentDescriptor() {
    return environmentDescriptor;
  }

  public void setEnvironmentDescriptor(RSProductionBundleEnvironmentDescriptor aEnvironmentDescriptor) {
    environmentDescriptor = aEnvironmentDescriptor;
  }

  public File getMergeHome() {
    return mergeHome;
  }

  public void setMergeHome(File aMergeHome) {
    mergeHome = aMergeHome;
  }

}
