/*
 * Resolves a SpoolerResourceLocator to a file under the configured base directory and reports its
 * file URL and name. setBaseDir must be called before start, stop or any lookup. delete and getMD5
 * always throw UnsupportedOperationException.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Сервис-потребитель данных спулера из базового каталога локальной файловой системы. */
public class SpoolerResourceConsumerService implements ResourceConsumerService {

  /**
   * Used only by start and stop.
   */
  private Log log = LogFactory.getLog("eoms.invoker.spooler-resource-consumer-service");

  private File baseDir;
  private String systemID;

  public SpoolerResourceConsumerService() {
    super();
  }

  public void setSystemID(String aSystemID) {
    systemID = aSystemID;
  }

  public void setBaseDir(File aBaseDir) {
    baseDir = aBaseDir;
  }

  public void delete(ResourceLocator aResource) throws ResourceConsumerServiceException {
    throw new UnsupportedOperationException();
  }

  public String getMD5(ResourceLocator aResource) throws ResourceConsumerServiceException {
    throw new UnsupportedOperationException();
  }

  public ResourceProperties getResourceProperties(ResourceLocator aResource)
      throws ResourceConsumerServiceException {
    if (aResource == null) {
      throw new IllegalArgumentException("resource-locator can not be NULL");
    }
    try {
      SpoolerResourceLocator resource = (SpoolerResourceLocator) aResource;
      // The path is baseDir, then dataHome, then fileName. For example, /var/spool with job42 and
      // out.pdf gives /var/spool/job42/out.pdf. A null file name throws NullPointerException in
      // the File constructor, which the catch wraps.
      File jobHome = new File(baseDir, resource.getDataHome());
      File resourceFile = new File(jobHome, resource.getFileName());
      // A missing file is reported as an unknown resource instead of returning a URL to nothing.
      if (!resourceFile.exists()) {
        throw new ResourceConsumerServiceException("unknown resource: " + aResource);
      }
      ResourceProperties resourceProperties = new ResourceProperties();
      // Produces a file: URL for the resolved absolute path.
      resourceProperties.put("url", resourceFile.toURI().toURL());
      if (resource.getFileName() != null) {
        resourceProperties.put("file-name", resource.getFileName());
      }
      return resourceProperties;
    } catch (ResourceConsumerServiceException e) {
      // Rethrown unchanged so the unknown-resource message is not nested inside the generic
      // wrapper below.
      throw e;
    } catch (Throwable t) {
      throw new ResourceConsumerServiceException("can not get resource's URL: " + aResource, t);
    }
  }

  public void start() throws Exception {
    // Throws NullPointerException if setBaseDir was never called.
    log.info("started: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "]");
  }

  public void stop() {
    log.info("stopped: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "]");
  }
}
