/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

import java.io.Serializable;

public class JobStatusRequestBody implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String jobID;
    private final RequestBodyStatusDetailed detailedStatus;

    private final JobStatus jobStatus;

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public JobStatusRequestBody(String aJobID, JobStatus aJobStatus, String aDetail) {
        jobID = aJobID;
        jobStatus = aJobStatus;
        detailedStatus = new RequestBodyStatusDetailed(RequestBodyStatus.READY, aDetail);
    }

    public String getJobID() {
        return jobID;
    }

    public RequestBodyStatusDetailed getDetailedStatus() {
        return detailedStatus;
    }
}
