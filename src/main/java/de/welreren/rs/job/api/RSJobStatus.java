/*
 * The three values RSJob's status field can hold.
 */
package de.welreren.rs.job.api;

public enum RSJobStatus {
	SCHEDULED,
	ACTIVE,
	TERMINATED;
}
