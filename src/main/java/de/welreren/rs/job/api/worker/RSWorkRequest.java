package de.welreren.rs.job.api.worker;

import java.io.Serializable;
import java.util.Set;

/**
 * <p>
 * Information to get a job from the service.
 * </p>
 */
public class RSWorkRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String worker;
	/**
	 * The set is stored as given, without a copy. RSWorker passes its own internal set here.
	 */
	public final Set<RSWorkerCapability> capabilities;
	
	public RSWorkRequest(String aWorker, Set<RSWorkerCapability> aCapabilities) {
		worker = aWorker;
		capabilities = aCapabilities;
	}
	
}
