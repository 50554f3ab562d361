/*
 * Stand-in for the OMS server (see OMSServerStandIn): part of its in-memory services.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerRegistryException;
import com.welreren.oms.invoker.service.worker.WorkerRegistryListener;

import java.util.List;
import java.util.Properties;

public class StandInWorkerRegistry implements WorkerRegistry {
    private final StandInStore store;

    public StandInWorkerRegistry(StandInStore aStore) {
        store = aStore;
    }

    public WorkerDescriptor register(WorkerDescriptor aDescriptor) {
        return store.register(aDescriptor);
    }

    public WorkerDescriptor update(long aID, Properties aProperties) throws WorkerRegistryException {
        WorkerDescriptor descriptor = store.updateWorker(aID, aProperties);
        if (descriptor == null) {
            throw new WorkerRegistryException("unknown worker[" + aID + "]");
        }
        return descriptor;
    }

    public void unregister(long aID) {
        store.forgetWorker(aID);
    }

    public WorkerDescriptor getByID(long aID) {
        return store.getWorker(aID);
    }

    public List<WorkerDescriptor> getAll() {
        return store.getWorkers();
    }

    public void addListener(WorkerRegistryListener aListener) {
        throw new UnsupportedOperationException("no listeners on the stand-in");
    }

    public void removeListener(WorkerRegistryListener aListener) {
        throw new UnsupportedOperationException("no listeners on the stand-in");
    }

    public boolean hasListener(WorkerRegistryListener aListener) {
        return false;
    }
}
