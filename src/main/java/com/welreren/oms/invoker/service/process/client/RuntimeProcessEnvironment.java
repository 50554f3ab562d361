package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;

import java.util.Map;

/**
 * Per-process handle the keep-alive service polls for status and new properties, and interrupts on
 * an abort action.
 */
public interface RuntimeProcessEnvironment {
    /**
     *  determine the runtime process status
     */
    public RuntimeProcessStatus getStatus();

    /**
     *  the poppedd properties are stored in a map, be sure they are serialyzable
     */
    public Map<String, Object> popNewProperties();

    /**
     *  the pushed properties are stored in a map, be sure they are serialyzable
     */
    public void pushNewProperties(Map<String, Object> aProperties);

    /**
     * The keep-alive service calls this on an abort action and only logs any exception it throws.
     */
    public void interrupt() throws Exception;
}
