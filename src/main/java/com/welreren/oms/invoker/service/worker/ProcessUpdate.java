/*
 * Serializable status report for one process, holding its ID, runtime status, a wait time and a
 * raw property map, and UpdateRequest collects these in a set. Equals and hashCode are inherited
 * from Object, so two reports with the same process ID stay separate set entries.
 */
package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;
import java.util.Map;

public class ProcessUpdate implements Serializable {
    private static final long serialVersionUID = 1L;

    private long processID;
    private RuntimeProcessStatus status;
    private long waitForNextUpdate;
    private Map properties;

    /**
     * Leaves status and properties null and both longs zero until the setters fill them.
     */
    public ProcessUpdate() {}

    public ProcessUpdate(long aProcessID, RuntimeProcessStatus aStatus) {
        this.processID = aProcessID;
        this.status = aStatus;
    }

    public RuntimeProcessStatus getStatus() {
        return status;
    }

    public void setStatus(RuntimeProcessStatus aStatus) {
        this.status = aStatus;
    }

    public long getProcessID() {
        return processID;
    }

    public void setProcessID(long aProcessID) {
        this.processID = aProcessID;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map aProperties) {
        this.properties = aProperties;
    }

    public long getWaitForNextUpdate() {
        return waitForNextUpdate;
    }

    public void setWaitForNextUpdate(long aWaitForNextUpdate) {
        this.waitForNextUpdate = aWaitForNextUpdate;
    }
}
