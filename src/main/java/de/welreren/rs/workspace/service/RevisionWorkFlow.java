/*
 * Defines the revision status workflow by filling the transition map that maps each revision
 * status to the set of statuses it may move to next, starting with EDIT, which can only go to
 * TEST.
 */
package de.welreren.rs.workspace.service;

import de.welreren.rs.workspace.api.RSRevisionStatus;

import java.util.Map;
import java.util.Set;

/**
 * {@link RSRevisionStatus} workflow
 */
public class RevisionWorkFlow extends AbstractWorkFlow<RSRevisionStatus> {
	
	@Override
	protected void initTransitions(
			Map<RSRevisionStatus, Set<RSRevisionStatus>> aTransitions) {
		aTransitions.put(RSRevisionStatus.EDIT, 
				new TargetSet(
						RSRevisionStatus.TEST));
		// TEST branches to ACCEPTED or REJECTED; REJECTED returns to EDIT, and ACCEPTED and
		// DEPRECATED point at each other, so every status listed here has a next status.
		aTransitions.put(RSRevisionStatus.TEST, 
				new TargetSet(
						RSRevisionStatus.ACCEPTED, RSRevisionStatus.REJECTED));
		aTransitions.put(RSRevisionStatus.REJECTED, 
				new TargetSet(
						RSRevisionStatus.EDIT));
		aTransitions.put(RSRevisionStatus.ACCEPTED, 
				new TargetSet(
						RSRevisionStatus.DEPRECATED));
		aTransitions.put(RSRevisionStatus.DEPRECATED, 
				new TargetSet(
						RSRevisionStatus.ACCEPTED));
	}
}
