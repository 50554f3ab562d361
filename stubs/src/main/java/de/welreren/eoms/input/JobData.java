/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

import java.io.Serializable;
import java.net.URI;

public class JobData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final URI uri;

    public JobData(String aName, URI aURI) {
        name = aName;
        uri = aURI;
    }

    public String getName() {
        return name;
    }

    public URI getUri() {
        return uri;
    }
}
