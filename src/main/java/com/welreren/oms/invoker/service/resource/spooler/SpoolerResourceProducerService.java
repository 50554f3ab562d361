/*
 * Holds the base and temp directories configured for one spooler system and hands out a new
 * SpoolerResourceProducer per request, each bound to the data home named in that request's hints.
 * Producers share these directories but no other state, and start and stop only log the
 * configuration.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerResourceProducerService
implements ResourceProducerService {
    private Log log = LogFactory.getLog("eoms.invoker.spooler-resource-producer-service");

    private String systemID;
    private File baseDir;
    private File tempDir;

    public void setBaseDir(File aBaseDir) { baseDir = aBaseDir; }
    public void setTempDir(File aTempDir) { tempDir = aTempDir; }
    public void setSystemID(String aSystemID) { systemID = aSystemID; }

    public ResourceProducer createProducer(ResourceProducerHints aHints) {
        // The data home is read from the hints' properties under oms.resource.spooler.data-home; a
        // missing or empty value is rejected before any producer is built, since producers resolve
        // their destination as baseDir/dataHome.
        String dataHome = aHints.getProperties().getProperty("oms.resource.spooler.data-home");
        if (dataHome == null || dataHome.length() == 0) {
            throw new IllegalArgumentException("data-home is not defined");
        }

        SpoolerResourceProducer producer = new SpoolerResourceProducer();
        producer.setBaseDir(baseDir);
        producer.setTempDir(tempDir);
        producer.setDataHome(dataHome);
        return producer;
    }

    public ResourceProducerServiceDescriptor createProducerServiceDescriptor()
    throws Exception {
        Map<String,String> props = new HashMap<String,String>();
        // getPath keeps the paths as configured, possibly relative, whereas start and stop log
        // absolute paths.
        props.put("baseDir", baseDir.getPath());
        props.put("tempDir", tempDir.getPath());
        // Identifies the service by its system ID and the fixed type name spooler.
        return new ResourceProducerServiceDescriptor(systemID, "spooler", props);
    }
    public void start() throws Exception {
        log.info("started: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "] temp-dir[" + tempDir.getAbsolutePath() + "]");
    }

    public void stop() {
        log.info("stopped: id[" + systemID + "] base-dir[" + baseDir.getAbsolutePath() + "] temp-dir[" + tempDir.getAbsolutePath() + "]");
    }
}
