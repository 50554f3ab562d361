/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

import java.io.File;
import java.util.List;

/**
 * Answers the status of a job from its input: COMPLETE once submitted, ERROR (with the reason as the
 * status detail) when a submitted file is empty or cannot be read, UNKNOWN for any other id.
 */
public class JobStatusRequestService {
    private LocalJobStore store;

    public Request<JobStatusRequestBody> createRequest(String aJobID) {
        List<JobData> data = store.getJob(aJobID);
        String error = data == null ? null : unreadable(data);
        JobStatusCode code = data == null ? JobStatusCode.UNKNOWN : error != null ? JobStatusCode.ERROR : JobStatusCode.COMPLETE;
        return store.putRequest(new Request<JobStatusRequestBody>(store.nextID("status"),
            new JobStatusRequestBody(aJobID, new JobStatus(code), error)));
    }

    private static String unreadable(List<JobData> aData) {
        for (JobData next : aData) {
            if ("file".equalsIgnoreCase(next.getUri().getScheme())) {
                File file = new File(next.getUri());
                if (!file.canRead() || file.length() == 0) {
                    return "job data[" + next.getName() + "] is empty or cannot be read";
                }
            }
        }
        return null;
    }

    public Request<JobStatusRequestBody> completeRequest(String aRequestID, String aMessage) {
        return store.removeRequest(aRequestID);
    }

    public void setStore(LocalJobStore aStore) {
        store = aStore;
    }
}
