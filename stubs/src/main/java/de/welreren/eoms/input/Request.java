/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

import java.io.Serializable;

public class Request<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final T body;

    public Request(String aID, T aBody) {
        id = aID;
        body = aBody;
    }

    public String getID() {
        return id;
    }

    public T getBody() {
        return body;
    }

    @Override
    public String toString() {
        return id;
    }
}
