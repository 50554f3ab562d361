/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input.service.request.submit.internal.producer;

import de.welreren.eoms.input.JobData;
import de.welreren.eoms.input.LocalJobStore;
import de.welreren.eoms.input.Request;
import de.welreren.eoms.input.RequestBodyStatusDetailed;
import de.welreren.eoms.input.SubmitJobRequestBody;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Submits one job: its data are collected, a job is allocated, and completing the request makes
 * the job known to the status and data services.
 */
public class JobProducer {
    private final LocalJobStore store;
    private final List<JobData> data = new ArrayList<JobData>();
    private Request<SubmitJobRequestBody> request;

    JobProducer(LocalJobStore aStore) {
        store = aStore;
    }

    public void addJobData(URI aURI, String aName) {
        data.add(new JobData(aName, aURI));
    }

    public Request<SubmitJobRequestBody> allocateJob() {
        request = new Request<SubmitJobRequestBody>(store.nextID("submit"), new SubmitJobRequestBody(store.nextID("job")));
        return request;
    }

    public RequestBodyStatusDetailed getRequestBodyStatusDetailed() {
        return request.getBody().getDetailedStatus();
    }

    public void protractRequest() {
    }

    public Request<SubmitJobRequestBody> completeRequest(String aName, String aDescription, Map<String, String> aVariables) {
        store.putJob(request.getBody().getJobID(), new ArrayList<JobData>(data));
        return request;
    }

    public void abortRequest(String aMessage) {
        request = null;
    }
}
