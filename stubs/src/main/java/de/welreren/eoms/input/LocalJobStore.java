/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The jobs and requests the local services share (one bean for all of them).
 */
public class LocalJobStore {
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<String, List<JobData>> jobs = new HashMap<String, List<JobData>>();
    private final Map<String, Request<?>> requests = new HashMap<String, Request<?>>();

    public String nextID(String aKind) {
        return aKind + "-" + ids.incrementAndGet();
    }

    public synchronized void putJob(String aJobID, List<JobData> aData) {
        jobs.put(aJobID, aData);
    }

    /**
     * The job's data, or null for a job this service does not know.
     */
    public synchronized List<JobData> getJob(String aJobID) {
        return jobs.get(aJobID);
    }

    public synchronized <T> Request<T> putRequest(Request<T> aRequest) {
        requests.put(aRequest.getID(), aRequest);
        return aRequest;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Request<T> getRequest(String aRequestID) {
        return (Request<T>) requests.get(aRequestID);
    }

    public synchronized <T> Request<T> removeRequest(String aRequestID) {
        Request<T> request = getRequest(aRequestID);
        requests.remove(aRequestID);
        return request;
    }
}
