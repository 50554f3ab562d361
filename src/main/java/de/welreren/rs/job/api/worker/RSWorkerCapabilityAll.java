/*
 * Capability labelled "all" whose match accepts every job, so a worker holding it can take any
 * job.
 */
package de.welreren.rs.job.api.worker;

import de.welreren.rs.job.api.RSJob;

public class RSWorkerCapabilityAll extends RSWorkerCapability {
	private static final long serialVersionUID = 1L;
	
	public RSWorkerCapabilityAll() {
		super("all");
	}

	@Override
	public boolean match(RSJob aJob) {
		return true;
	}

}
