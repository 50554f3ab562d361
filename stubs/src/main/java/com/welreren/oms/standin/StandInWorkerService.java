/*
 * Stand-in for the OMS server (see OMSServerStandIn): part of its in-memory services.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkResponseEntry;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Hands scheduled processes to the worker whose capability names them (a capability without
 * properties takes any process), records the workers'
 * reports and answers each with CONTINUE, or ABORT for a process whose abort was ordered.
 */
public class StandInWorkerService implements WorkerServiceRemote {
    private final StandInStore store;

    public StandInWorkerService(StandInStore aStore) {
        store = aStore;
    }

    public WorkResponse getWork(WorkRequest aRequest) throws WorkerServiceException {
        // a consumer without a worker id (ProcessConsumer) is served too
        if (aRequest.getWorkerID() != null && store.getWorker(aRequest.getWorkerID()) == null) {
            throw new WorkerServiceException("unknown worker[" + aRequest.getWorkerID() + "]");
        }
        Set<WorkResponseEntry> entries = new HashSet<WorkResponseEntry>();
        if (aRequest.getCapabilities() != null) {
            for (WorkerCapability capability : aRequest.getCapabilities()) {
                Properties wanted = capability.getProperties();
                Process process = store.activateMatching(wanted == null ? null : wanted.getProperty("eoms.process"),
                    wanted == null ? "*" : wanted.getProperty("eoms.process.group", "*"), aRequest.getWorkerID());
                if (process != null) {
                    WorkResponseEntry entry = new WorkResponseEntry();
                    entry.setCorrellationID(capability.getCorrellationID());
                    entry.setProcess(process);
                    entries.add(entry);
                    break;
                }
            }
        }
        WorkResponse response = new WorkResponse();
        response.setEntries(entries);
        response.setSleep(1000);
        response.setShouldShutdown(store.isShutdownOrdered());
        return response;
    }

    public UpdateResponse updateStatus(UpdateRequest aRequest) {
        Map<Long, RuntimeProcessAction> actions = new HashMap<Long, RuntimeProcessAction>();
        for (ProcessUpdate update : aRequest.getUpdates()) {
            store.update(update.getProcessID(), update.getProperties(), update.getStatus() == RuntimeProcessStatus.TERMINATED);
            actions.put(update.getProcessID(),
                store.isAbortOrdered(update.getProcessID()) ? RuntimeProcessAction.ABORT : RuntimeProcessAction.CONTINUE);
        }
        UpdateResponse response = new UpdateResponse();
        response.setActions(actions);
        response.setDefaultAction(RuntimeProcessAction.CONTINUE);
        return response;
    }
}
