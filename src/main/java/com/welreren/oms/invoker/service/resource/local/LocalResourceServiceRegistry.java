/*
 * Builds local producer and consumer services for one system id from a Properties table, filling
 * in the factory hooks of AbstractResourceServiceRegistry. Values are read under keys formed by
 * getFullPropertyKey from the system id and a suffix. A producer needs both "base-dir" and
 * "temp-dir"; a consumer needs only "base-dir". setSystemService must be called before producers
 * are created, since each producer service receives the reference held at that moment.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.system.SystemService;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalResourceServiceRegistry
        extends AbstractResourceServiceRegistry {
    private Log           log = LogFactory.getLog("eoms.invoker.local-resource-registry");
    private SystemService systemService;

    protected Log log() {
        return log;
    }

    protected ResourceProducerService createProducer(String aSystemID,
                                                     Properties aProperties)
            throws Exception {
        // If either key is missing for this system id, the method returns null instead of
        // throwing, and no producer service is built.
        if (!containsKeys(aProperties,
                          aSystemID,
                          "base-dir",
                          "temp-dir")) {
            return null;
        }

        LocalResourceProducerService service = new LocalResourceProducerService();

        service.setSystemID(aSystemID);
        service.setBaseDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID,
                "base-dir"))));
        service.setTempDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID,
                "temp-dir"))));
        service.setSystemService(systemService);

        return service;
    }


    protected ResourceConsumerService createConsumer(String aSystemID,
                                                     Properties aProperties)
            throws Exception {
        if (!containsKeys(aProperties,
                          aSystemID,
                          "base-dir")) {
            return null;
        }

        // The consumer gets no SystemService, since it only resolves existing ids and never issues
        // new ones.
        LocalResourceConsumerService service = new LocalResourceConsumerService();

        service.setSystemID(aSystemID);
        service.setBaseDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID,
                "base-dir"))));

        return service;
    }


    public void setSystemService(SystemService aSystemService) {
        systemService = aSystemService;
    }
}
