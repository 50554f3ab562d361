/*
 * Immutable reply to a work request. It carries either a job together with the capability that
 * matched it, or no job plus a sleep time in milliseconds to wait before asking again.
 */
package de.welreren.rs.job.api.worker;

import de.welreren.rs.job.api.RSJob;

import java.io.Serializable;

/**
 * <p>
 * Response of the service to a work request.
 * </p>
 */
public class RSWorkResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static RSWorkResponse NO_JOB = new RSWorkResponse(null, null, 1000L);
	
	public final RSJob job;
	public final RSWorkerCapability capability;
	public final long sleep;
	
	public RSWorkResponse(RSJob aJob, RSWorkerCapability aCapability, long aSleepTime) {
		job = aJob;
		capability = aCapability;
		sleep = aSleepTime;
	}

	/**
	 * Returns the shared no-job reply with a 1000 ms sleep, or builds an equal one if the static
	 * field is null.
	 */
	public static RSWorkResponse getNoJob() {
		return NO_JOB != null ? NO_JOB : new RSWorkResponse(null, null, 1000L);
	}
	
}
