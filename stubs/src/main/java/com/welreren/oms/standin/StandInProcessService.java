/*
 * Stand-in for the OMS server (see OMSServerStandIn): part of its in-memory services.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.lock.LockServiceException;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessQueryRequest;
import com.welreren.oms.invoker.service.process.ProcessQueryResponse;
import com.welreren.oms.invoker.service.process.ProcessResource;
import com.welreren.oms.invoker.service.process.ProcessServiceException;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Schedules processes (the priority is the definition id the callers pass), reads and ends them.
 * Sessions are accepted and hold nothing: process changes are published on the JMS topic.
 */
public class StandInProcessService implements ProcessServiceRemote {
    private final StandInStore store;
    private final StandInLockService locks;

    public StandInProcessService(StandInStore aStore, StandInLockService aLocks) {
        store = aStore;
        locks = aLocks;
    }

    public String registerSession() {
        return UUID.randomUUID().toString();
    }

    public void addDestination(String aSessionId, String aDestination) {
    }

    public void removeDestination(String aSessionId, String aDestination) {
    }

    public void getUpdate(String aSessionId, Long aVersion) {
    }

    public void unregisterSession(String aSessionId) {
    }

    public void protractSession(String aSessionId) {
    }

    public void reset(String aSessionId) {
    }

    public Long scheduleProcess(int aDefinitionId, List<String> aBranches, Map aProcessVariables) {
        Process process = store.schedule(aDefinitionId, aProcessVariables);
        if (aBranches != null) {
            for (String next : aBranches) {
                ProcessResource resource = new ProcessResource();
                resource.setResourceID(next);
                process.getResources().add(resource);
            }
        }
        return process.getID();
    }

    /**
     * Activating a process locks each of its resources for a minute.
     */
    public void activateProcess(Long aProcessId) throws ProcessServiceException, LockServiceException {
        Process process = getProcess(aProcessId);
        for (ProcessResource next : process.getResources()) {
            next.setLockID(locks.acqureLock(next.getResourceID(), System.currentTimeMillis() + 60000, 1));
        }
        process.setStatus(ProcessStatus.ACTIVE);
        process.setStarted(new Date());
    }

    public void activateProcess(Long aProcessId, Long aPrevActivityId) throws ProcessServiceException, LockServiceException {
        activateProcess(aProcessId);
    }

    public void activateProcess(Long aProcessId, Long aPrevActivityId, Long aActivityId) throws ProcessServiceException, LockServiceException {
        activateProcess(aProcessId);
    }

    public Process getProcess(Long aProcessId) throws ProcessServiceException {
        Process process = store.get(aProcessId);
        if (process == null) {
            throw new ProcessServiceException("unknown process[" + aProcessId + "]");
        }
        return process;
    }

    public void updateProcess(Long aProcessId, long aRevision, Map aUpdatedProcessVariables) throws ProcessServiceException {
        getProcess(aProcessId);
        store.update(aProcessId, aUpdatedProcessVariables, false);
    }

    public void terminateProcess(Long aProcessId) throws ProcessServiceException {
        terminateProcess(aProcessId, null);
    }

    public void terminateProcess(Long aProcessId, Map aUpdatedProcessVariables) throws ProcessServiceException {
        getProcess(aProcessId);
        store.update(aProcessId, aUpdatedProcessVariables, true);
    }

    public void terminateProcess(Long aProcessId, Map aUpdatedProcessVariables, String aCauseCode) throws ProcessServiceException {
        terminateProcess(aProcessId, aUpdatedProcessVariables);
    }

    public ProcessQueryResponse query(ProcessQueryRequest aRequest) {
        ProcessQueryResponse response = new ProcessQueryResponse();
        for (Process next : store.getAll()) {
            if (aRequest.match(next)) {
                response.getEntries().add(next);
            }
        }
        return response;
    }
}
