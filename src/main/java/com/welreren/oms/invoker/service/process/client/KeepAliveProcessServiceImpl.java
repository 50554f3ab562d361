/*
 * Keeps a map from process ID to running process and, each time run() is called, reports every
 * registered process's status and newly pushed properties to the remote worker service, then
 * carries out the action the service returns for each process. addProcess, removeProcess and
 * onAbort change the map only while holding the instance lock. run() copies the map under that
 * lock, so the remote call happens without holding it. run() depends on setWorkerService having
 * been called and sends the stored Authentication through the calling thread's SecurityContext.
 * When no process is registered, nothing is sent.
 */
package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class KeepAliveProcessServiceImpl implements KeepAliveProcessService, Runnable {
    /**
     * Fixed logger category, independent of the class name.
     */
    private Log log = LogFactory.getLog("eoms.invoker.keep-alive-process-service");

    private Authentication authentication;
    private WorkerServiceRemote workerService;
    /**
     * Keyed by Process.getID(). Adding a process with an ID already present replaces the earlier
     * runtime. Every access is synchronized on this instance.
     */
    private Map<Long, RuntimeProcessEnvironment> processes;
    /**
     * Milliseconds, default 60000 (60 s). The value is only sent to the worker with each
     * ProcessUpdate; nothing in this class waits on it.
     */
    private long waitForNextUpdate;

    public KeepAliveProcessServiceImpl() {
        processes = new HashMap<Long, RuntimeProcessEnvironment>();
        waitForNextUpdate = 60 * 1000;
    }

    public void setWaitForNextUpdate(long aWaitForNextUpdate) {
        this.waitForNextUpdate = aWaitForNextUpdate;
    }
    public void setWorkerService(WorkerServiceRemote aWorkerService) {
        this.workerService = aWorkerService;
    }

    /**
     * start() and stop() only log; run() is not started from here.
     */
    public void start() throws Exception {
        log.info("started");
    }
    public void stop() {
        log.info("stopped");
    }

    public void setAuthentication(Authentication aAuthentication) {
        this.authentication = aAuthentication;
    }
    public void addProcess(Process aProcess, RuntimeProcessEnvironment aRuntime) {
        synchronized (this) {
            // A second add under the same ID overwrites the first runtime, which then stops being
            // reported.
            processes.put(aProcess.getID(), aRuntime);
        }
    }
    public RuntimeProcessEnvironment removeProcess(Process aProcess) {
        synchronized (this) {
            // Returns null when no runtime is registered under that ID.
            return processes.remove(aProcess.getID());
        }
    }

    /**
     * Removes the process under the lock, then interrupts it outside the lock, so a slow interrupt
     * does not block addProcess, removeProcess or run(). Failures are logged and not propagated.
     * An ID that is unknown or already removed is ignored.
     */
    private void onAbort(Long aProcessID) {
        log.info("abort execution: " + aProcessID); 
        RuntimeProcessEnvironment runtime;
        synchronized (this) {
            runtime = processes.remove(aProcessID);
        }

        if (runtime != null) {
            try {
                runtime.interrupt();
            }
            catch (Throwable t) {
                log.warn("can not abort process: " + aProcessID, t);
            }
        }
    }

    /**
     * The process stays registered and will be reported again on the next run().
     */
    private void onContinue(Long aProcessID) {
        log.info("continue execution: " + aProcessID);
        // nothing else to do
    }

    public void run() {
        final UpdateRequest updateRequest = new UpdateRequest();
        final Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
        updateRequest.setUpdates(updates);
        // prepare all processes
        Map<Long, RuntimeProcessEnvironment> clone;
        synchronized (this) {
            // Snapshot of the map. Processes added or removed during the remote call only show up
            // on the next run().
            clone = new HashMap<Long, RuntimeProcessEnvironment>(processes);
        }
        Iterator<Map.Entry<Long, RuntimeProcessEnvironment>> it = clone.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, RuntimeProcessEnvironment> entry = it.next();
            ProcessUpdate update = new ProcessUpdate(entry.getKey(), entry.getValue().getStatus());
            // popNewProperties drains the runtime's buffer, so each pushed property goes into at
            // most one request.
            update.setProperties(entry.getValue().popNewProperties());
            update.setWaitForNextUpdate(waitForNextUpdate);
            updates.add(update);
        }

        // Nothing registered: no remote call and no change to the thread's security context.
        if (updates.isEmpty()) return;

        try {
            // set authentication
            SecurityContext ctx = SecurityContextHolder.createEmptyContext();
            // The remote worker call reads the caller's identity from the thread-bound
            // SecurityContext, so it is installed on the current thread before the call.
            ctx.setAuthentication(authentication);
            SecurityContextHolder.setContext(ctx);

            // post a new update request
            UpdateResponse updateResponse = workerService.updateStatus(updateRequest);
            // Actions are keyed by process ID. An ID that is not registered here has no local
            // effect.
            Iterator<Map.Entry<Long, RuntimeProcessAction>> it1 = updateResponse.getActions().entrySet().iterator();
            while (it1.hasNext()) {
                Map.Entry<Long, RuntimeProcessAction> entry = it1.next();
                // Only ABORT and CONTINUE are handled; any other action value is ignored.
                switch(entry.getValue()) {
                    case ABORT: onAbort(entry.getKey()); break;
                    case CONTINUE: onContinue(entry.getKey()); break;
                }
            }
        }
        catch (Throwable t) {
            // Any failure, including a missing worker service, is only logged. Registered
            // processes remain, so the next run() reports them again.
            log.error("can not update processes", t);
        }
    }

}
