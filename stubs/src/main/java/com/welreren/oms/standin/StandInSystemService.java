/*
 * Stand-in for the OMS server (see OMSServerStandIn): part of its in-memory services.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.system.SystemService;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out ids and holds the processing-hold flag.
 */
public class StandInSystemService implements SystemService {
    private final StandInStore store;
    private final List<Listener> listeners = new ArrayList<Listener>();
    private volatile boolean processingOnHold;

    public StandInSystemService(StandInStore aStore) {
        store = aStore;
    }

    public long next() {
        return store.nextID();
    }

    public boolean isProcessingOnHold() {
        return processingOnHold;
    }

    public synchronized void setProcessingOnHold(boolean aProcessingOnHold) {
        processingOnHold = aProcessingOnHold;
        for (Listener listener : listeners) {
            listener.processingHoldUpdated(aProcessingOnHold);
        }
    }

    public synchronized void addListener(Listener aListener) {
        listeners.add(aListener);
    }

    public synchronized void removeListener(Listener aListener) {
        listeners.remove(aListener);
    }
}
