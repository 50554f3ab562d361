/*
 * Serializable pair of a process and an int correlation ID. WorkResponse returns a set of these,
 * and WorkerCapability in the request carries a correlation ID of the same type.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.process.Process;

import java.io.Serializable;

public class WorkResponseEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    // ID отношения
    private int correllationID;

    // процесс для исполнения
    private Process process;

    public int getCorrellationID() {
        return correllationID;
    }

    public void setCorrellationID(int aCorrellationID) {
        this.correllationID = aCorrellationID;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process aProcess) {
        this.process = aProcess;
    }
}
