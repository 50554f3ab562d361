/*
 * Holds the configuration from which LocalResourceProducer instances are made, and describes
 * itself as a producer service of type "local". createProducer builds a new producer on each call
 * and copies in the current base directory, temp directory and SystemService. All producers from
 * one service therefore share those directories and id source, and later setter calls affect only
 * producers created afterwards. start and stop only log, and need both directories set.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.system.SystemService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalResourceProducerService
        implements ResourceProducerService {
    private Log           log         = LogFactory.getLog("eoms.invoker.local-resource-producer-service");
    private SystemService systemService;
    private File          baseDir;
    private File          tempDir;
    private String        systemID;


    /**
     * aHints is not consulted. Each call yields an independent producer, and producers sharing the
     * temp directory still get distinct temp names from File.createTempFile in transfer.
     */
    public ResourceProducer createProducer(ResourceProducerHints aHints) {
        LocalResourceProducer result = new LocalResourceProducer();

        result.setBaseDir(baseDir);
        result.setTempDir(tempDir);
        result.setSystemService(systemService);

        return result;
    }

    
    public ResourceProducerServiceDescriptor createProducerServiceDescriptor()
    		throws Exception {
    	// The paths are stored as given to the setters (getPath, not the absolute path), under the
    	// keys "baseDir" and "tempDir".
    	Map<String, String>	props = new HashMap<String, String>();
    	
    	props.put("baseDir", baseDir.getPath());
    	props.put("tempDir", tempDir.getPath());
    	
		return new ResourceProducerServiceDescriptor(systemID, "local", props);
    }

    
    public void setBaseDir(File aBaseDir) {
        baseDir = aBaseDir;
    }

    public void setTempDir(File aTempDir) {
        tempDir = aTempDir;
    }

    public void setSystemService(SystemService aSystemService) {
        systemService = aSystemService;
    }

    public void setSystemID(String aSystemID) {
        systemID = aSystemID;
    }


    public void start()
            throws Exception {
        log.info("started: " +
                 "id[" + systemID + "] " +
                 "base-dir[" + baseDir.getAbsolutePath() + "] " +
                 "temp-dir[" + tempDir.getAbsolutePath() + "]");
    }


    public void stop() {
        log.info("stopped: " +
                 "id[" + systemID + "] " +
                 "base-dir[" + baseDir.getAbsolutePath() + "] " +
                 "temp-dir[" + tempDir.getAbsolutePath() + "]");
    }
}
