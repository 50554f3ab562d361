/*
 * Contract for supplying an RSWorker; how instances are created is left to implementors.
 */
package de.welreren.rs.job.api.worker;

public interface WorkerFactory {

	public RSWorker getWorker();
	
}
