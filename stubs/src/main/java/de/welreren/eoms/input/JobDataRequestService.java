/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

import de.welreren.eoms.input.service.request.jobdata.InvalidJobDataStatusException;

/**
 * Hands out the data of a submitted job; a job this service does not know has none yet.
 */
public class JobDataRequestService {
    private LocalJobStore store;

    public Request<JobDataRequestBody> createRequest(String aJobID) throws InvalidJobDataStatusException {
        if (store.getJob(aJobID) == null) {
            throw new InvalidJobDataStatusException("job[" + aJobID + "] has no data");
        }
        return store.putRequest(new Request<JobDataRequestBody>(store.nextID("data"),
            new JobDataRequestBody(aJobID, store.getJob(aJobID))));
    }

    public RequestBodyStatusDetailed getRequestBodyStatusDetailed(String aRequestID) {
        Request<JobDataRequestBody> request = store.getRequest(aRequestID);
        return request == null ? new RequestBodyStatusDetailed(null, "unknown request[" + aRequestID + "]")
            : request.getBody().getDetailedStatus();
    }

    public void protractRequest(String aRequestID) {
    }

    public Request<JobDataRequestBody> getByID(String aRequestID) {
        return store.getRequest(aRequestID);
    }

    public Request<JobDataRequestBody> completeRequest(String aRequestID, String aMessage) {
        return store.removeRequest(aRequestID);
    }

    public Request<JobDataRequestBody> abortRequest(String aRequestID, String aMessage) {
        return store.removeRequest(aRequestID);
    }

    public void setStore(LocalJobStore aStore) {
        store = aStore;
    }
}
