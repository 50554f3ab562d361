/*
 * States stored in RSTXFormContent's status field through setStatus.
 */
package de.welreren.rs.workspace.api.txform;

public enum RSTXFormContentStatus
{
	NEW,
	ANALYZING,
	ANALYZED,
	ERROR,
}
