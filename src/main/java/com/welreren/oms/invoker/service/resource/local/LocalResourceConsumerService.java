/*
 * Maps locators of locally stored resources onto files below a base directory, and lets callers
 * delete such a file or read its properties. Both operations find the path through
 * LocalResourceUtil.getFile, the same routine LocalResourceProducer.commit uses to place a file,
 * so a consumer set up with the producer's base directory finds what the producer stored.
 * setBaseDir must be called before start or stop, because both call getAbsolutePath on the base
 * directory.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;
import de.welreren.rs.core.util.Files;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalResourceConsumerService
        implements ResourceConsumerService {
    private Log    log = LogFactory.getLog("eoms.invoker.local-resource-consumer-service");
    private File   baseDir;
    private String systemID;


    public void setBaseDir(File aBaseDir) {
        baseDir = aBaseDir;
    }


    public void setSystemID(String aSystemID) {
        systemID = aSystemID;
    }


    /**
     * Removes the file behind the locator. A missing file and a failed delete give different
     * messages, and the second includes the absolute path, so callers can tell an unknown id from
     * a filesystem problem.
     */
    public void delete(ResourceLocator aResource)
            throws ResourceConsumerServiceException {
        // The null check sits outside the try block, so this IllegalArgumentException reaches the
        // caller unwrapped.
        if (aResource == null) {
            throw new IllegalArgumentException("resource-locator can not be NULL");
        }

        try {
            // A locator of any other type fails this cast with ClassCastException, which the
            // Throwable handler below turns into a ResourceConsumerServiceException.
            LocalResourceLocator resource     = (LocalResourceLocator) aResource;
            File                 resourceFile = LocalResourceUtil.getFile(baseDir,
                                                                          resource);

            if (!resourceFile.exists()) {
                throw new ResourceConsumerServiceException("unknown resource: " +
                                                           resource);
            }

            if (!Files.delete(resourceFile)) {
                throw new ResourceConsumerServiceException("can not delete resource: " +
                                                           resource +
                                                           "  data-path: " +
                                                           resourceFile.getAbsolutePath());
            }
        } catch (ResourceConsumerServiceException e) {
            // Rethrown as is, so the specific messages above are not wrapped a second time by the
            // generic handler.
            throw e;
        } catch (Throwable t) {
            throw new ResourceConsumerServiceException("can not delete resource: " +
                                                       aResource, t);
        }
    }


    public ResourceProperties getResourceProperties(ResourceLocator aResource)
            throws ResourceConsumerServiceException {
        if (aResource == null) {
            throw new IllegalArgumentException("resource-locator can not be NULL");
        }

        try {
            LocalResourceLocator resource     = (LocalResourceLocator) aResource;
            File                 resourceFile = LocalResourceUtil.getFile(baseDir,
                                                                          resource);

            if (!resourceFile.exists()) {
                throw new ResourceConsumerServiceException("unknown resource: " +
                                                           resource);
            }

            // On success the result holds "url", built from the file's URI. "file-name" is added
            // only when the locator carries a name, so callers must treat it as optional.
            ResourceProperties resourceProperties = new ResourceProperties();

            resourceProperties.put("url", resourceFile.toURI().toURL());

            if (resource.getFileName() != null) {
                resourceProperties.put("file-name", resource.getFileName());
            }

            return resourceProperties;
        } catch (ResourceConsumerServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ResourceConsumerServiceException("can not get resource's URL: " +
                                                       aResource, t);
        }
    }


    public String getMD5(ResourceLocator aResource)
            throws ResourceConsumerServiceException {
        throw new UnsupportedOperationException();
    }


    /**
     * Only logs; no directory is created or checked here, so a missing base directory first shows
     * up as an unknown resource on lookup.
     */
    public void start()
            throws Exception {
        log.info("started: " +
                 "id[" + systemID + "] " +
                 "base-dir[" + baseDir.getAbsolutePath() + "]");
    }


    public void stop() {
        log.info("stopped: " +
                 "id[" + systemID + "] " +
                 "base-dir[" + baseDir.getAbsolutePath() + "]");
    }
}
