/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

import java.io.Serializable;
import java.util.List;

public class JobDataRequestBody implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String jobID;
    private final RequestBodyStatusDetailed detailedStatus = new RequestBodyStatusDetailed(RequestBodyStatus.READY, null);

    private final List<JobData> data;

    public List<JobData> getDataAsList() {
        return data;
    }

    public JobDataRequestBody(String aJobID, List<JobData> aData) {
        jobID = aJobID;
        data = aData;
    }

    public String getJobID() {
        return jobID;
    }

    public RequestBodyStatusDetailed getDetailedStatus() {
        return detailedStatus;
    }
}
