/*
 * Checked exception declared by both WorkerServiceRemote methods, getWork and updateStatus, with
 * message-only, cause-only and message-plus-cause constructors.
 */
package com.welreren.oms.invoker.service.worker;

public class WorkerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkerServiceException(String aMessage) {
        super(aMessage);
    }

    public WorkerServiceException(Throwable aThrowable) {
        super(aThrowable);
    }

    public WorkerServiceException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

}
