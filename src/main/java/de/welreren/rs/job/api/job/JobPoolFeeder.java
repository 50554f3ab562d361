/*
 * Contract for a component that receives RSJob entity events and has a run step.
 */
package de.welreren.rs.job.api.job;

import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.job.api.RSJob;

public interface JobPoolFeeder {

	public void onEntityEvent(RSEntityEvent<RSJob> anEvent);
	
	public void run();
	
}
