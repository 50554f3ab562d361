/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

/**
 * Answers the status of a job: COMPLETE once submitted, UNKNOWN for any other id.
 */
public class JobStatusRequestService {
    private LocalJobStore store;

    public Request<JobStatusRequestBody> createRequest(String aJobID) {
        JobStatusCode code = store.getJob(aJobID) != null ? JobStatusCode.COMPLETE : JobStatusCode.UNKNOWN;
        return store.putRequest(new Request<JobStatusRequestBody>(store.nextID("status"),
            new JobStatusRequestBody(aJobID, new JobStatus(code))));
    }

    public Request<JobStatusRequestBody> completeRequest(String aRequestID, String aMessage) {
        return store.removeRequest(aRequestID);
    }

    public void setStore(LocalJobStore aStore) {
        store = aStore;
    }
}
