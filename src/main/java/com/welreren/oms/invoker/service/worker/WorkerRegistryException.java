/*
 * Checked exception declared by every WorkerRegistry method except the three listener methods,
 * with message-only, cause-only and message-plus-cause constructors.
 */
package com.welreren.oms.invoker.service.worker;

public class WorkerRegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkerRegistryException(String aMessage) {
        super(aMessage);
    }

    public WorkerRegistryException(Throwable aThrowable) {
        super(aThrowable);
    }

    public WorkerRegistryException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

}
