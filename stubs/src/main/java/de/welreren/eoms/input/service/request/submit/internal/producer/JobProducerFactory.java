/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input.service.request.submit.internal.producer;

import de.welreren.eoms.input.LocalJobStore;

import java.util.Map;

public class JobProducerFactory {
    private LocalJobStore store;

    public JobProducer getProducer(Map<String, String> aProperties) {
        return new JobProducer(store);
    }

    public void setStore(LocalJobStore aStore) {
        store = aStore;
    }
}
