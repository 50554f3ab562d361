package de.welreren.rs.workspace.api;

/**
 * Declaration order fixes ordinal() and compareTo, so reordering constants changes them.
 */
public enum RSRevisionStatus {
	EDIT,		// not created yet... (now pure edit state in designer)
	TEST,		// test state
	ACCEPTED,
	REJECTED,   // results are rejected
	DEPRECATED  // deprecated
}
