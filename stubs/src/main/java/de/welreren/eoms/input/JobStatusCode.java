/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input;

public enum JobStatusCode {
    PROCESSING, COMPLETE, ERROR, UNKNOWN
}
