/*
 * Stand-in for the OMS server (see OMSServerStandIn): part of its in-memory services.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The processes and workers the stand-in knows, and the orders it has for the workers.
 */
public class StandInStore {
    // seeded from the clock, so that ids do not repeat from one start of the stand-in to the next
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Process> processes = new LinkedHashMap<Long, Process>();
    private final Map<Long, WorkerDescriptor> workers = new LinkedHashMap<Long, WorkerDescriptor>();
    private final Set<Long> aborts = new HashSet<Long>();
    private final List<ProcessListener> listeners = new ArrayList<ProcessListener>();
    private volatile boolean shutdown;

    /**
     * Told of every change of a process.
     */
    public interface ProcessListener {
        void processChanged(Process aProcess);
    }

    public long nextID() {
        return ids.incrementAndGet();
    }

    public synchronized Process schedule(int aPriority, Map<?, ?> aProperties) {
        Process process = new Process();
        process.setID(nextID());
        process.setPriority(aPriority);
        process.setCreated(new Date());
        if (aProperties != null) {
            process.getProperties().putAll(aProperties);
        }
        // the process of the script a worker runs: eoms.process, or else the name the caller gave
        if (process.getProperties().get("eoms.process") == null && process.getProperties().get("id") != null) {
            process.getProperties().put("eoms.process", process.getProperties().get("id"));
        }
        processes.put(process.getID(), process);
        changed(process);
        return process;
    }

    public synchronized Process get(long aID) {
        return processes.get(aID);
    }

    public synchronized List<Process> getAll() {
        return new ArrayList<Process>(processes.values());
    }

    /**
     * The first scheduled process whose eoms.process is the given one (any process for null) and,
     * unless the group is "*", whose eoms.process.group is the given group; it becomes active on the
     * worker.
     */
    public synchronized Process activateMatching(String aProcess, String aGroup, Long aWorker) {
        for (Process next : processes.values()) {
            Object group = next.getProperties().get("eoms.process.group");
            if (next.getStatus() == ProcessStatus.SCHEDULED
                && (aProcess == null || aProcess.equals(next.getProperties().get("eoms.process")))
                && ("*".equals(aGroup) || group == null || group.equals(aGroup))) {
                next.setStatus(ProcessStatus.ACTIVE);
                next.setStarted(new Date());
                next.setWorker(aWorker);
                changed(next);
                return next;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public synchronized void update(long aID, Map<?, ?> aProperties, boolean aTerminated) {
        Process process = processes.get(aID);
        if (process == null) {
            return;
        }
        if (aProperties != null) {
            process.getProperties().putAll(aProperties);
        }
        if (aTerminated) {
            process.setStatus(ProcessStatus.TERMINATED);
            process.setTerminated(new Date());
            aborts.remove(aID);
        }
        changed(process);
    }

    public synchronized void orderAbort(long aID) {
        aborts.add(aID);
    }

    public synchronized boolean isAbortOrdered(long aID) {
        return aborts.contains(aID);
    }

    public void orderShutdown(boolean aShutdown) {
        shutdown = aShutdown;
    }

    public boolean isShutdownOrdered() {
        return shutdown;
    }

    public synchronized WorkerDescriptor register(WorkerDescriptor aDescriptor) {
        aDescriptor.setID(nextID());
        aDescriptor.setCreated(new Date());
        aDescriptor.setUpdated(new Date());
        workers.put(aDescriptor.getID(), aDescriptor);
        return aDescriptor;
    }

    /**
     * Null for a worker the stand-in does not know (any more).
     */
    public synchronized WorkerDescriptor updateWorker(long aID, Properties aProperties) {
        WorkerDescriptor descriptor = workers.get(aID);
        if (descriptor != null) {
            descriptor.getProperties().putAll(aProperties);
            descriptor.setUpdated(new Date());
        }
        return descriptor;
    }

    public synchronized WorkerDescriptor getWorker(long aID) {
        return workers.get(aID);
    }

    public synchronized List<WorkerDescriptor> getWorkers() {
        return new ArrayList<WorkerDescriptor>(workers.values());
    }

    public synchronized void forgetWorker(long aID) {
        workers.remove(aID);
    }

    public synchronized void addListener(ProcessListener aListener) {
        listeners.add(aListener);
    }

    private void changed(Process aProcess) {
        for (ProcessListener listener : listeners) {
            listener.processChanged(aProcess);
        }
    }
}
