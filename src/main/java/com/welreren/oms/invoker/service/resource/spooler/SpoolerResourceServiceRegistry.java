/*
 * Builds spooler producer and consumer services for a system ID from properties keyed per system,
 * as the hooks required by AbstractResourceServiceRegistry. Each factory returns null instead of a
 * service when a key it needs is absent.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerResourceServiceRegistry
extends AbstractResourceServiceRegistry {
    private Log log = LogFactory.getLog("eoms.invoker.spooler-resource-registry");

    protected Log log() { return log; }

    protected ResourceProducerService createProducer(String aSystemID, Properties aProperties)
    throws Exception {
        // A producer needs both base-dir and temp-dir, because its producers copy into temp-dir
        // before moving the file under base-dir.
        if (!containsKeys(aProperties, aSystemID, "base-dir", "temp-dir")) {
            return null;
        }

        SpoolerResourceProducerService service = new SpoolerResourceProducerService();

        service.setSystemID(aSystemID);
        service.setBaseDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID, "base-dir"))));
        service.setTempDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID, "temp-dir"))));

        return service;
    }

    protected ResourceConsumerService createConsumer(String aSystemID, Properties aProperties)
    throws Exception {
        // A consumer needs only base-dir, so a system configured with base-dir alone gets a
        // consumer but no producer.
        if (!containsKeys(aProperties, aSystemID, "base-dir")) {
            return null;
        }

        SpoolerResourceConsumerService service = new SpoolerResourceConsumerService();

        service.setSystemID(aSystemID);
        service.setBaseDir(new File(aProperties.getProperty(getFullPropertyKey(aSystemID, "base-dir"))));

        return service;
    }
}
