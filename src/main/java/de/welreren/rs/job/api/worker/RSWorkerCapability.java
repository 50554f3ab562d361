/*
 * Abstract job filter that a worker sends with each work request. match decides whether a job
 * fits, and correllation is the label RSWorker logs when it starts.
 */
package de.welreren.rs.job.api.worker;

import de.welreren.rs.job.api.RSJob;

import java.io.Serializable;

public abstract class RSWorkerCapability implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String correllation;
	
	public RSWorkerCapability(String aCorrellation) {
		correllation = aCorrellation;
	}

	public abstract boolean match(RSJob aJob);
	
}
